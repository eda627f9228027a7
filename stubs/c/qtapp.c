/*
 * Stand-in for the Qt app's native library (the Monitor and VNC views drawn by the Qt side),
 * which is not part of these sources. It implements QtUtilActivity.request and answers through
 * the static QtUtilActivity.response, as the Qt side does: "Main"/"initialize" once the activity
 * is up, "open" as opened (an error when its params are not a JSON array), "close" with "quit",
 * Logger "setLevel" as done. It draws no view.
 */
#include <ctype.h>
#include <jni.h>
#include <string.h>

#define CODE_RESULT_SUCCESS 0
#define CODE_PARAMS_ERROR (-1)
#define CODE_UNKNOWN_ERROR (-100)

static void respond(JNIEnv *env, jobject activity, const char *type, const char *action,
                    int error, const char *msg)
{
    jclass clazz = (*env)->GetObjectClass(env, activity);
    jmethodID response = (*env)->GetStaticMethodID(env, clazz, "response",
            "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, clazz, response, (*env)->NewStringUTF(env, type),
            (*env)->NewStringUTF(env, action), error, (*env)->NewStringUTF(env, msg));
}

static int is_json_array(const char *text)
{
    size_t end = strlen(text);
    while (isspace((unsigned char)*text)) text++, end--;
    while (end > 0 && isspace((unsigned char)text[end - 1])) end--;
    return end >= 2 && text[0] == '[' && text[end - 1] == ']';
}

/* Called by the QtActivity stand-in once onCreate has run: the Qt app reports it is up. */
JNIEXPORT void JNICALL
Java_org_qtproject_qt5_android_bindings_QtActivity_startQtApplication(JNIEnv *env, jobject activity)
{
    respond(env, activity, "Main", "initialize", CODE_RESULT_SUCCESS, "");
}

JNIEXPORT void JNICALL
Java_com_dalterix_monitoriot_QtUtilActivity_request(JNIEnv *env, jobject activity,
        jstring jtype, jstring jaction, jstring jparams)
{
    const char *type = (*env)->GetStringUTFChars(env, jtype, NULL);
    const char *action = (*env)->GetStringUTFChars(env, jaction, NULL);
    const char *params = (*env)->GetStringUTFChars(env, jparams, NULL);

    if (strcmp(type, "Logger") == 0 && strcmp(action, "setLevel") == 0) {
        respond(env, activity, type, action, CODE_RESULT_SUCCESS, params);
    } else if (strcmp(action, "open") == 0) {
        if (is_json_array(params))
            respond(env, activity, type, action, CODE_RESULT_SUCCESS, "opened");
        else
            respond(env, activity, type, action, CODE_PARAMS_ERROR, "params is not a JSON array");
    } else if (strcmp(action, "close") == 0) {
        respond(env, activity, type, "quit", CODE_RESULT_SUCCESS, params);
    } else {
        respond(env, activity, type, action, CODE_UNKNOWN_ERROR, "unknown action");
    }

    (*env)->ReleaseStringUTFChars(env, jtype, type);
    (*env)->ReleaseStringUTFChars(env, jaction, action);
    (*env)->ReleaseStringUTFChars(env, jparams, params);
}
