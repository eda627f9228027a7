/*
 * Routes the page's requests to device services and sends the results back. request moves to the
 * main thread, and dispatch parses params as a JSON array and switches on "type/action". Each
 * branch replies through answer or response, which build a JavaScript call and evaluate it in the
 * WebView of the activity registered as MainActivity. Some branches reply at once. File reads, the
 * chooser, the storage permission, downloads and QR scans reply later from callbacks, possibly
 * more than once. Monitor and VNC requests go whole to the Qt activity instead. transferObject and
 * ActivityUtil.direction are settings that the page writes.
 */
package com.dalterix.monitoriot;

import android.Manifest;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dalterix.monitoriot.utils.ActivityUtil;
import com.dalterix.monitoriot.utils.FileUtil;
import com.dalterix.monitoriot.utils.HttpUtil;
import com.dalterix.monitoriot.utils.LocalScan;
import com.dalterix.monitoriot.utils.Logger;
import com.dalterix.monitoriot.utils.Permission;
import com.dalterix.monitoriot.utils.QuickCode;
import com.dalterix.monitoriot.utils.TaskUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import static com.dalterix.monitoriot.utils.GlobalDefine.*;

/**
 * The page's channel to Java. The page calls request(type, action, params), params being a JSON
 * array text; each request is handed on the main thread to the util that serves it, and every
 * result goes back to the page as window.android.response(type, action, error, msg).
 */
public class WebChannel {
    /**
     * Tag for this class's log lines.
     */
    private static final String ModuleName = "WebChannel";
    /**
     * Created lazily by the synchronized Instance, so every caller shares one channel.
     */
    private static WebChannel _instance;

    // The page's texts, set by its Language config
    public static JSONObject transferObject = new JSONObject();

    public static synchronized WebChannel Instance() {
        if(_instance == null) {
            _instance = new WebChannel();
        }
        return _instance;
    }

    /**
     * WebView calls JavaScript interface methods on its own thread, so the work is posted to the
     * main thread before any util runs.
     */
    @JavascriptInterface
    public void request(String type, String action, String params) {
        TaskUtil.runWithMainThread(new TaskUtil.Task(data -> {
            try {
                dispatch(type, action, params);
            } catch (JSONException e) {
                response(type, action, CODE_PARAMS_ERROR, e.getMessage());
            }
        }));
    }

    public void response(String type, String action, int error, String msg) {
        // JSONObject.quote turns each string into a JavaScript string literal, so it's "up"
        // becomes "it's \"up\"". Locale.ROOT keeps the code in ASCII digits.
        String script = String.format(Locale.ROOT, "window%s.response(%s, %s, %d, %s)", ChannelName,
                JSONObject.quote(type), JSONObject.quote(action), error, JSONObject.quote(msg));
        TaskUtil.runWithMainThread(new TaskUtil.Task(data -> {
            // Looked up at each reply; once no browser is registered, the reply is logged and
            // dropped.
            Activity browser = ActivityUtil.getActivity(MainActivity);
            if (browser == null) {
                Logger.warn(ModuleName, "no page for " + script);
                return;
            }
            WebView view = browser.getWindow().getDecorView().findViewWithTag(BrowserView);
            view.evaluateJavascript(script, null);
        }));
    }

    private void answer(String type, String action, boolean ok, String msg) {
        // Maps the flag to the success or failed code and keeps the caller's message.
        response(type, action, ok ? CODE_RESULT_SUCCESS : CODE_RESULT_FAILED, msg);
    }

    private void answer(String type, String action, boolean ok) {
        // For results that carry no text, ResultSuccess or ResultFailed is sent as the message.
        answer(type, action, ok, ok ? ResultSuccess : ResultFailed);
    }

    private void dispatch(String type, String action, String params) throws JSONException {
        Logger.debug(ModuleName, "request: " + type + ", " + action + ", " + params);
        if (type.equals(TypeMonitor) || type.equals(TypeVNC)) {
            // The Qt view reads its params itself, so they are passed on unchanged.
            if (!ActivityUtil.switchTo(QtUtilActivity, new String[]{type, action, params})) {
                // switchTo returning false means the Qt screen was not started, so the page gets a
                // failure now.
                answer(type, action, false);
            }
            return;
        }

        // String.valueOf turns null params into "null", which is not an array, so it is answered
        // as a params error.
        JSONArray args = new JSONArray(String.valueOf(params));
        // Shared by the read branches; forwards FileUtil's flag and its text, either the file
        // content or an error message such as a FileNotFoundException.
        FileUtil.Callback reader = (ok, text) -> answer(type, action, ok, text);
        // A local scan has one action, so it is routed by its type alone.
        switch (type.equals(TypeLocalScan) ? type : type + "/" + action) {
            case TypeAssertFile + "/" + ActionRead:
                // Index 0 is required; a missing charset at index 1 reads as "".
                FileUtil.readAssertFile(args.getString(0), args.optString(1), reader);
                break;
            case TypeInnerFile + "/" + ActionRead:
                FileUtil.readDataFile(args.getString(0), args.optString(1), reader);
                break;
            case TypeInnerFile + "/" + ActionWrite:
                // Args are [name, text, append], and append is false when absent.
                answer(type, action, FileUtil.writeDataFile(args.getString(0), args.getString(1), args.optBoolean(2)));
                break;
            case TypeStorageFile + "/" + ActionRead:
            case TypeStorageFile + "/" + ActionWrite:
            case TypeStorageBase64 + "/" + ActionRead:
            case TypeStorageBase64 + "/" + ActionWrite:
                // All four need the storage permission first, which storage asks for.
                storage(type, action, args, reader);
                break;
            case TypeOpenChooser + "/" + ActionChooseFile:
            case TypeOpenChooser + "/" + ActionChooseFolder: {
                JSONArray filter = args.optJSONArray(1);
                // Without a filter array the chooser gets zero extensions.
                String[] extensions = new String[filter == null ? 0 : filter.length()];
                for (int i = 0; i < extensions.length; i++) {
                    extensions[i] = filter.getString(i);
                }
                boolean opened = FileUtil.openChooser(args.getString(0), action.equals(ActionChooseFolder), extensions,
                        (ok, path) -> response(type, action, ok ? CODE_RESULT_SUCCESS : CODE_RESULT_CANCEL, path));
                // No chooser started means no callback will come, so the page is answered here.
                if (!opened) {
                    answer(type, action, false);
                }
                break;
            }
            case TypeLogger + "/" + ActionSetLevel:
                Logger.Instance().setLogLevel(args.getInt(0));
                answer(type, action, true);
                break;
            case TypeLogger + "/" + ActionExport:
                answer(type, action, Logger.Instance().export(args.getString(0)));
                break;
            case TypeLanguage + "/" + ActionConfig:
                transferObject = args.getJSONObject(0);
                answer(type, action, true);
                break;
            case TypeDirection + "/" + ActionConfig:
                ActivityUtil.direction = args.getString(0);
                answer(type, action, true);
                break;
            case TypeHttp + "/" + ActionDownload:
                // Args are [url, title, message], and the message may be left out.
                download(type, action, args.getString(0), args.getString(1), args.optString(2));
                break;
            case TypeHttp + "/" + ActionCancel:
                // HttpUtil hands this text to the download's onCanceled, so the page gets a cancel
                // reply for the download as well as this answer.
                answer(type, action, HttpUtil.Instance().cancelDownload(args.getLong(0), "用户取消下载"));
                break;
            case TypeHttp + "/" + ActionInstall: {
                String path = args.optString(0);
                // An empty or missing path fails without calling FileUtil; the tests show a valid
                // path reaching the installer as a content URI.
                answer(type, action, !path.isEmpty() && FileUtil.installApk(FileUtil.getInstallApkUri(path)));
                break;
            }
            case TypeQrCodeScan + "/" + ActionOpen:
                // QuickCode's success and no-permission codes are GlobalDefine's; fail and cancel differ.
                QuickCode.scan((code, text) -> response(type, action,
                        code == QuickCode.RESULT_FAIL ? CODE_RESULT_FAILED
                                : code == QuickCode.RESULT_CANCEL ? CODE_RESULT_CANCEL : code, text));
                break;
            case TypeLocalScan: {
                // Needs four strings, else it is a params error; a null result is sent as a
                // failure.
                String result = LocalScan.Instance().scan(args.getString(0), args.getString(1), args.getString(2), args.getString(3));
                answer(type, action, result != null, result);
                break;
            }
            default:
                // For example, Notify/open, which no case handles.
                response(type, action, CODE_UNKNOWN_ERROR, "unknown request: " + type + ", " + action);
        }
    }

    private void storage(String type, String action, JSONArray args, FileUtil.Callback reader) throws JSONException {
        // Params are read before asking for the permission, so a malformed request fails at once
        // rather than after the dialog.
        String path = args.getString(0);
        boolean write = action.equals(ActionWrite);
        // Reads take [path, charset], writes [path, text, append].
        String text = write ? args.getString(1) : args.optString(1);
        boolean append = args.optBoolean(2);
        // Until Permission reports back, the page gets no reply; a denial and a dismissed dialog
        // both end as CODE_NO_PERMISSION.
        Permission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, granted -> {
            if (!granted) {
                response(type, action, CODE_NO_PERMISSION, "no storage permission");
            } else if (!write) {
                // Base64 reads pass "base64" as the charset; text reads pass the page's charset,
                // or "", which the tests show lets FileUtil detect GBK.
                FileUtil.readExternFile(path, type.equals(TypeStorageBase64) ? "base64" : text, reader);
            } else if (type.equals(TypeStorageBase64)) {
                answer(type, action, FileUtil.writeExternFileBase64(path, text, append));
            } else {
                answer(type, action, FileUtil.writeExternFile(path, text, append));
            }
        });
    }

    private void download(String type, String action, String url, String title, String message) {
        // Progress replies are successes carrying "current/total", such as "40/100".
        long id = HttpUtil.Instance().download(url, title, message, new HttpUtil.DownloadCallback() {
            @Override
            public void onStarted(long totalBytes) {
                // The start is reported as zero bytes of the total, for example "0/100".
                onDownloading(0, totalBytes);
            }

            @Override
            public void onDownloading(long currentBytes, long totalBytes) {
                response(type, action, CODE_RESULT_SUCCESS, currentBytes + "/" + totalBytes);
            }

            @Override
            public void onComplete(boolean success, String message) {
                // On success the tests show the message is the saved file's path.
                answer(type, action, success, message);
            }

            @Override
            public void onCanceled(String message) {
                response(type, action, CODE_RESULT_CANCEL, message);
            }
        });
        // The id comes first: the page cancels with it.
        answer(type, action, id != 0, String.valueOf(id));
    }
}
