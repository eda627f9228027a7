package com.dalterix.monitoriot;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalterix.monitoriot.utils.ActivityUtil;
import com.dalterix.monitoriot.utils.Logger;
import com.leon.lfilepickerlibrary.PickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.dalterix.monitoriot.utils.GlobalDefine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives file, chooser, logger and settings requests through the channel and checks the files and
 * replies they leave. Each request returns the page's last reply. Requests that wait on a dialog
 * or another screen are finished by hand, and idle() runs the posted replies. Log rotation and
 * crash logging are checked by reading the app's log files directly.
 */
public class PageRequestsTest extends PageTest {
    private String storagePath(String name) {
        // The test host's external storage root is created first because it may not exist yet.
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        return new File(root, name).getAbsolutePath();
    }

    @Test
    public void filesAreWrittenAndReadBack() throws Exception {
        assertEquals(js(TypeInnerFile, ActionWrite, CODE_RESULT_SUCCESS, ResultSuccess),
                request(TypeInnerFile, ActionWrite, "[\"note.txt\", \"hello\", false]"));
        assertEquals(js(TypeInnerFile, ActionRead, CODE_RESULT_SUCCESS, "hello"),
                request(TypeInnerFile, ActionRead, "[\"note.txt\"]"));
        // The asset read returns the config text, which holds the logLevel key.
        assertTrue(request(TypeAssertFile, ActionRead, "[\"config/global.json\", \"utf8\"]").contains("logLevel"));

        // Granted up front, so storage requests don't wait on a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String text = storagePath("text.txt");
        assertEquals(js(TypeStorageFile, ActionWrite, CODE_RESULT_SUCCESS, ResultSuccess),
                request(TypeStorageFile, ActionWrite, "[\"" + text + "\", \"监控\", false]"));
        // Append true adds to the first write, giving "监控 ok".
        request(TypeStorageFile, ActionWrite, "[\"" + text + "\", \" ok\", true]");
        assertEquals(js(TypeStorageFile, ActionRead, CODE_RESULT_SUCCESS, "监控 ok"),
                request(TypeStorageFile, ActionRead, "[\"" + text + "\"]"));

        String data = storagePath("data.bin");
        String base64 = Base64.encodeToString(new byte[]{0, (byte) 0xff, 42}, Base64.DEFAULT);
        // The write gets the encoding without its trailing newline, while the read is compared
        // with the untrimmed Base64.DEFAULT output.
        request(TypeStorageBase64, ActionWrite, "[\"" + data + "\", \"" + base64.trim() + "\", false]");
        assertEquals(js(TypeStorageBase64, ActionRead, CODE_RESULT_SUCCESS, base64),
                request(TypeStorageBase64, ActionRead, "[\"" + data + "\"]"));

        // Without a charset FileUtil tells gbk from utf-8 by the bytes.
        String gbk = storagePath("gbk.txt");
        try (FileOutputStream out = new FileOutputStream(gbk)) {
            out.write("设备列表".getBytes("GBK"));
        }
        assertEquals(js(TypeStorageFile, ActionRead, CODE_RESULT_SUCCESS, "设备列表"),
                request(TypeStorageFile, ActionRead, "[\"" + gbk + "\"]"));
    }

    @Test
    public void badRequestsAreAnsweredWithTheirCodes() {
        // A missing file fails with the exception text as the message.
        assertTrue(request(TypeInnerFile, ActionRead, "[\"missing.txt\"]")
                .startsWith("window.android.response(\"InnerFile\", \"read\", " + CODE_RESULT_FAILED + ", \"java.io.FileNotFoundException"));
        assertTrue(request(TypeInnerFile, ActionRead, "missing.txt").contains(", " + CODE_PARAMS_ERROR + ", "));
        assertTrue(request(TypeInnerFile, ActionWrite, "[\"note.txt\"]").contains(", " + CODE_PARAMS_ERROR + ", "));
        assertTrue(request(TypeNotify, ActionOpen, "[]").contains(", " + CODE_UNKNOWN_ERROR + ", "));

        page.clear();
        // No permission is granted here, so the read waits on the dialog and the page stays empty.
        request(TypeStorageFile, ActionRead, "[\"" + storagePath("text.txt") + "\"]");
        assertTrue(page.isEmpty());
        ShadowActivity.PermissionsRequest cancelled = shadowOf(browser).getLastRequestedPermission();
        // Empty arrays stand for a dismissed dialog, which is answered as no permission.
        browser.onRequestPermissionsResult(cancelled.requestCode, new String[0], new int[0]);
        idle();
        assertEquals(js(TypeStorageFile, ActionRead, CODE_NO_PERMISSION, "no storage permission"), page.get(0));

        page.clear();
        request(TypeStorageFile, ActionRead, "[\"" + storagePath("text.txt") + "\"]");
        ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
        // Each storage request asks again rather than reusing the last answer.
        assertNotSame(cancelled, asked);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(js(TypeStorageFile, ActionRead, CODE_NO_PERMISSION, "no storage permission"), page.get(0));
    }

    @Test
    public void chooserHandsThePickedFileOrACancelToThePage() throws Exception {
        String report = storagePath("report.TXT");
        new FileOutputStream(report).close();
        new FileOutputStream(storagePath("photo.png")).close();
        new File(storagePath("logs")).mkdirs();

        request(TypeOpenChooser, ActionChooseFile, "[\"选择文件\", [\"txt\"]]");
        ShadowActivity.IntentForResult asked = shadowOf(browser).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, asked.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Only report.TXT is listed next to a .png and a folder, so the "txt" filter matches
        // regardless of case.
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(browser).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // The picked file's path comes back as a success.
        assertEquals(js(TypeOpenChooser, ActionChooseFile, CODE_RESULT_SUCCESS, report), page.get(page.size() - 1));

        request(TypeOpenChooser, ActionChooseFolder, "[\"选择目录\"]");
        asked = shadowOf(browser).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(PickerActivity.class, asked.intent).setup().get();
        picker.onBackPressed();
        shadowOf(browser).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // Leaving the picker gives the cancel code with an empty message.
        assertEquals(js(TypeOpenChooser, ActionChooseFolder, CODE_RESULT_CANCEL, ""), page.get(page.size() - 1));
    }

    @Test
    public void logLevelComesFromTheConfigThenFromThePage() throws Exception {
        // At level 3, set by config/global.json, info is dropped and warn is kept; after the page
        // sets 1, trace lines are kept.
        assertEquals(3, Logger.Instance().getLogLevel()); // config/global.json
        Logger.info("Test", "info below the level");
        Logger.warn("Test", "warn at the level");
        assertEquals(js(TypeLogger, ActionSetLevel, CODE_RESULT_SUCCESS, ResultSuccess),
                request(TypeLogger, ActionSetLevel, "[1]"));
        Logger.trace("Test", "trace now kept");

        String log = read(browser.getFileStreamPath(LogFilePath));
        assertFalse(log.contains("info below the level"));
        assertTrue(log.contains("[WARN][Test]warn at the level\n"));
        assertTrue(log.contains("[TRAC][Test]trace now kept\n"));
    }

    @Test
    public void logRotatesPastItsSizeAndExportsTheBackupFirst() throws Exception {
        // The first line of about 5.12 million characters lets the second write push the log past
        // its size limit, so the old content moves to the backup and the current file starts anew.
        Logger.error("Test", "first " + "x".repeat(5_119_000));
        Logger.error("Test", "second " + "y".repeat(1_000));
        assertTrue(read(browser.getFileStreamPath(LogBakPath)).contains("[ERRO][Test]first xxx"));
        String current = read(browser.getFileStreamPath(LogFilePath));
        assertTrue(current.contains("[ERRO][Test]second yyy"));
        assertFalse(current.contains("first "));

        String exported = storagePath("export.log");
        assertEquals(js(TypeLogger, ActionExport, CODE_RESULT_SUCCESS, ResultSuccess),
                request(TypeLogger, ActionExport, "[\"" + exported + "\"]"));
        String all = read(new File(exported));
        // Export writes the backup before the current log, so "first" comes before "second".
        assertTrue(all.indexOf("first ") >= 0 && all.indexOf("first ") < all.indexOf("second "));
    }

    @Test
    public void uncaughtErrorIsLoggedAsFatal() throws Exception {
        // The uncaught exception on a plain thread is logged as FATL under the Crash tag, by the
        // handler set up in BrowserActivity.onCreate.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("device table broken");
        });
        thread.start();
        thread.join();
        assertTrue(read(browser.getFileStreamPath(LogFilePath))
                .contains("[FATL][Crash]java.lang.IllegalStateException: device table broken"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void settingsReachTheirReaders() throws Exception {
        request(TypeLanguage, ActionConfig, "[{\"qrCodeTip\": \"对准二维码\", \"notFoundQrcode\": \"未发现二维码\"}]");
        // The Language config replaces transferObject with the page's object.
        assertEquals("对准二维码", WebChannel.transferObject.getString("qrCodeTip"));
        assertEquals("未发现二维码", WebChannel.transferObject.getString("notFoundQrcode"));

        assertEquals(js(TypeDirection, ActionConfig, CODE_RESULT_SUCCESS, ResultSuccess),
                request(TypeDirection, ActionConfig, "[\"horizontal\"]"));
        // The Direction config stores the page's string in ActivityUtil.direction.
        assertEquals("horizontal", ActivityUtil.direction);
    }
}
