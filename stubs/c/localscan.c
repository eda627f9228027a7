/*
 * Stand-in for the native "localscan" library behind LocalScan.scan, which is not part of these
 * sources. It scans no network: its answer is a JSON text made from its four inputs, naming the
 * device and user asked for, the path given, and whether a login could be tried (a user and a
 * password were both given).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_dalterix_monitoriot_utils_LocalScan_scan(JNIEnv *env, jobject thiz, jstring jname,
        jstring juser, jstring jpasswd, jstring jpath)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
    const char *passwd = (*env)->GetStringUTFChars(env, jpasswd, NULL);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);

    size_t size = strlen(name) + strlen(user) + strlen(path) + 64;
    char *answer = malloc(size);
    snprintf(answer, size, "{\"name\":\"%s\",\"user\":\"%s\",\"login\":%s,\"path\":\"%s\"}",
             name, user, *user && *passwd ? "true" : "false", path);
    jstring result = (*env)->NewStringUTF(env, answer);

    free(answer);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, juser, user);
    (*env)->ReleaseStringUTFChars(env, jpasswd, passwd);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return result;
}
