/*
 * Provides file helpers over three locations: any filesystem path (the Extern methods), the app's
 * private files reached through the Browser activity (the Data methods), and bundled assets
 * (readAssertFile). Each operation returns its outcome, and if a Callback is given it also reports
 * a success flag and a message, which is the error text or the text read; reads return null on
 * failure. Text reads with no charset check for UTF-8 and otherwise fall back to GBK. A file or
 * folder picker is started through LFilePicker, and its result arrives only when the host activity
 * passes its activity result to onChooserResult.
 */
package com.dalterix.monitoriot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FileUtil {
    /**
     * The two request codes let onChooserResult tell folder picks from file picks and ignore
     * unrelated results.
     */
    private static final int RequestCodeFile = 12100;
    private static final int RequestCodeFolder = 12200;
    /**
     * Listener from the most recent openChooser call; a newer call replaces it before the older
     * one reports.
     */
    private static Callback mListener;

    public interface Callback {
        void onResult(boolean result, String info);
    }

    public static boolean writeExternFile(String path, String text, boolean append) {
        // Encodes the text as UTF-8 bytes before writing.
        return writeExternFile(path, text.getBytes(StandardCharsets.UTF_8), append, null);
    }

    public static boolean writeExternFileBase64(String path, String base64, boolean append) {
        return writeExternFile(path, Base64.decode(base64, Base64.DEFAULT), append, null);
    }

    public static boolean writeExternFile(String path, byte[] data, boolean append, Callback listener) {
        boolean result = false;
        String msg = "";
        try {
            // With append false an existing file is truncated; with append true the data is added
            // to its end.
            FileOutputStream outputStream = new FileOutputStream(path, append);
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            result = true;
            msg = "";
        } catch (Exception e) {
            msg = e.toString();
        } finally {
            // The callback runs in finally, with an empty message on success or the exception text
            // on failure.
            if(listener != null) {
                listener.onResult(result, msg);
            }
        }
        return result;
    }

    public static boolean writeDataFile(String path, String text, boolean append) {
        return writeDataFile(path, text, append, null);
    }

    public static boolean writeDataFile(String path, String text, boolean append, Callback listener) {
        Activity mainActivity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        boolean result = false;
        // This default message is what the callback gets when no Browser activity is registered.
        String msg = "MainActivity未启动";

        if (mainActivity != null) {
            // MODE_APPEND adds to the private file, while MODE_PRIVATE replaces its content.
            int mode = append ? Context.MODE_APPEND : Context.MODE_PRIVATE;

            try {
                FileOutputStream outputStream = mainActivity.openFileOutput(path, mode);
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                writer.append(text);
                writer.flush();
                writer.close();
                result = true;
            } catch (Exception e) {
                msg = e.toString();
            }
        }

        if(listener != null) {
            listener.onResult(result, msg);
        }

        return result;
    }

    // 检查数据是否符合UTF-8编码规范
    private static boolean _IsUtf8Data(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            byte b0 = buffer[i];
            // 统计首字节头部1的个数
            byte n;
            // Counts the leading 1 bits of the byte: 0x41 gives 0, 0xC3 gives 2 and 0xE4 gives 3.
            // The shift works on the sign-extended int, so bit 0x80 of b0 << n is bit 7 - n of the
            // original byte.
            for (n = 0; ((b0 << n) & 0x80) != 0 && n < 8; n++) { }
            if (n == 0) {
                // 单字节ASCII字符
                continue;
            }
            if (n == 1 || n == 8) {
                // 后续字节出现在首位或错误数据
                return false;
            }
            // 后续字节头部必须为1
            for (byte b = 1; b < n; b++) {
                // For C3 A9 the lead byte gives n = 2, so only A9 is checked, and it passes; a
                // sequence cut off at length fails.
                i++;
                if (i >= length || (buffer[i] & 0x80) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String readExternFile(String path, String charset) {
        return readExternFile(path, charset, null);
    }

    public static String readExternFile(String path, String charset, Callback listener) {
        boolean result = false;
        String data = "";
        byte[] buffer;

        try {
            FileInputStream stream = new FileInputStream(path);
            // The buffer is sized from available() and filled by one read, so only the length
            // bytes actually read are checked and decoded.
            buffer = new byte[stream.available()];
            int length = stream.read(buffer);
            // A null or empty charset is replaced by a guess: "utf8" if the bytes pass the UTF-8
            // check, otherwise "gbk".
            if (charset == null || charset.isEmpty()) {
                if (_IsUtf8Data(buffer, length)) {
                    charset = "utf8";
                } else {
                    charset = "gbk";
                }
            }

            stream.close();
            // "base64" returns the raw bytes encoded as Base64 text instead of decoding them. It
            // applies only when passed explicitly, since detection yields utf8 or gbk.
            if (charset.equals("base64")) {
                data = new String(Base64.encode(buffer, Base64.DEFAULT));
            } else {
                data = new String(buffer, 0, length, charset);
            }
            result = true;
        } catch (Exception e) {
            // On failure the callback gets the exception text, while the caller gets null.
            data = e.toString();
        }

        if(listener != null) {
            listener.onResult(result, data);
        }

        return !result ? null : data;
    }

    public static String readDataFile(String path, String charset) {
        return readDataFile(path, charset, null);
    }

    public static String readDataFile(String path, String charset, Callback listener) {
        Activity mainActivity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        boolean result = false;
        String data = "";
        byte[] buffer;

        if (mainActivity != null) {
            try {
                // openFileInput resolves path inside the app's private files directory.
                FileInputStream stream = mainActivity.openFileInput(path);
                buffer = new byte[stream.available()];
                int size = stream.read(buffer);
                if (charset == null || charset.isEmpty()) {
                    if (_IsUtf8Data(buffer, size)) {
                        charset = "utf8";
                    } else {
                        charset = "gbk";
                    }
                }
                stream.close();
                result = true;
                data = new String(buffer, 0, size, charset);
                result = true;
            } catch (Exception e) {
                data = e.toString();
            }
        } else {
            data = "MainActivity未启动";
        }

        if(listener != null) {
            listener.onResult(result, data);
        }

        return !result ? null : data;
    }

    public static String readAssertFile(String path, String charset) {
        return readAssertFile(path, charset, null);
    }

    public static String readAssertFile(String path, String charset, Callback listener) {
        Activity mainActivity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        boolean result = false;
        String data = "";
        byte[] buffer;

        if (mainActivity != null) {
            try {
                // Opens path relative to the APK's assets folder; ConfigUtil reads
                // config/global.json this way.
                InputStream stream = mainActivity.getResources().getAssets().open(path);
                buffer = new byte[stream.available()];
                int size = stream.read(buffer);
                if (charset == null || charset.isEmpty()) {
                    if (_IsUtf8Data(buffer, size)) {
                        charset = "utf8";
                    } else {
                        charset = "gbk";
                    }
                }
                stream.close();
                data = new String(buffer, 0, size, charset);
                result = true;
            } catch (Exception e) {
                data = e.toString();
            }
        } else {
            data = "MainActivity未启动";
        }

        if(listener != null) {
            listener.onResult(result, data);
        }

        return !result ? null : data;
    }

    public static boolean deleteExternFile(String path) {
        return deleteExternFile(path, null);
    }

    public static boolean deleteExternFile(String path, Callback listener) {
        boolean result = false;
        String msg = "";
        try {
            File f = new File(path);
            // Only an existing regular file is deleted; a missing path or a directory gives false
            // with an empty message.
            if (f.exists() && f.isFile()) {
                result = f.delete();
            }
            msg = "";
        } catch (Exception e) {
            msg = e.toString();
        }

        if(listener != null) {
            listener.onResult(result, msg);
        }

        return result;
    }

    public static boolean deleteDataFile(String path) {
        return deleteDataFile(path, null);
    }

    public static boolean deleteDataFile(String path, Callback listener) {
        Activity mainActivity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        boolean result = false;
        String msg = "MainActivity未启动";
        if (mainActivity != null) {
            try {
                // Context.deleteFile removes a file from the app's private files directory and
                // returns false if nothing was deleted.
                result = mainActivity.deleteFile(path);
            } catch (Exception e) {
                msg = e.toString();
            }
        }

        if(listener != null) {
            listener.onResult(result, msg);
        }

        return result;
    }

    public static void onChooserResult(int requestCode, int resultCode, Intent data) {
        // Returns early for other request codes, so the host can forward every activity result
        // here.
        if(requestCode != RequestCodeFolder && requestCode != RequestCodeFile) {
            return;
        }

        String path = "";
        if (resultCode == Activity.RESULT_OK && data != null) {

            if (requestCode == RequestCodeFolder) {
                // Folder mode reads a single "path" extra, while file mode takes the first entry
                // of the "paths" list.
                path = data.getStringExtra("path");
            } else {
                ArrayList<String> pathList = data.getStringArrayListExtra("paths");
                if (pathList != null && !pathList.isEmpty()) {
                    path = pathList.get(0);
                }
            }
        }

        // A cancelled pick, a missing intent or an empty path all report false.
        boolean success = path != null && !path.isEmpty();
        mListener.onResult(success, path);
    }

    public static boolean openChooser(String title, boolean chooseFolder, String[] fileExt, Callback listener) {
        // Returns false without starting anything when no Browser activity is registered.
        Activity mainActivity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        if(mainActivity == null) {
            return false;
        }

        LFilePicker picker = new LFilePicker();
        mListener = listener;
        // Allows a single selection, and chooseFolder switches the picker to folder mode. The size
        // passed is 100 * 1024 * 1024 = 104,857,600 bytes.
        picker.withActivity(mainActivity)
                .withRequestCode(chooseFolder ? RequestCodeFolder : RequestCodeFile)
                .withTitle(title)
                .withMutilyMode(false)
                .withIsGreater(false)
                .withFileSize(100 * 1024 * 1024) // 100M
                .withChooseMode(!chooseFolder);

        // 文件过滤
        if(!chooseFolder) {
            // Extension filtering applies only when picking files.
            picker.withFileFilter(fileExt);
        }

        picker.start();

        return true;
    }

    public static Uri getInstallApkUri(String path) {
        // Parses the path as given; a plain path such as /sdcard/a.apk yields a URI without a
        // scheme, and its getPath returns the same path.
        return Uri.parse(path);
    }

    public static boolean installApk(Uri uri) {
        Activity activity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        if(activity == null) return false;

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // From Android 7.0 (API 24), file URIs cannot be handed to other apps. The file is
        // therefore wrapped in a FileProvider content URI with the authority package name +
        // ".fileProvider", which must match a provider declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //适配安卓7.0
            File apkFile = new File(uri.getPath());
            String authority = activity.getPackageName() + ".fileProvider";
            uri = FileProvider.getUriForFile(activity, authority, apkFile);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is set in both branches, so the installer opens in its own task.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(installIntent);
        return true;
    }
}
