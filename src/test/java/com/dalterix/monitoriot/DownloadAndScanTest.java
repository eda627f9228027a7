package com.dalterix.monitoriot;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import com.dalterix.monitoriot.utils.QuickCode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.dalterix.monitoriot.utils.GlobalDefine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Swaps in the recording shadow for this class's tests.
 */
@Config(shadows = DownloadAndScanTest.QueryShadow.class)
public class DownloadAndScanTest extends PageTest {
    /** Keeps each cursor that a download query hands out. */
    @Implements(DownloadManager.class)
    public static class QueryShadow extends ShadowDownloadManager {
        /**
         * A copy-on-write list lets the test read the cursors while queries keep adding to it.
         */
        static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The parent shadow still answers the query; this only records the cursor.
            Cursor cursor = super.query(query);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void downloadReportsProgressAndPathAndIsCancelledByTheNext() throws Exception {
        DownloadManager manager = (DownloadManager) browser.getSystemService(DownloadManager.class);
        // The host numbers downloads from 0, which HttpUtil reads as none: take id 0 first.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/placeholder")));

        // request returns the last reply: id "1", because id 0 is taken.
        assertEquals(js(TypeHttp, ActionDownload, CODE_RESULT_SUCCESS, "1"),
                request(TypeHttp, ActionDownload, "[\"http://localhost/monitoriot.apk\", \"monitoriot.apk\", \"更新\"]"));
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(manager).getRequest(1));
        download.setTotalSize(100);
        download.setStatus(DownloadManager.STATUS_PENDING);
        // A pending status with a total of 100 makes onStarted report "0/100".
        await(() -> page.contains(js(TypeHttp, ActionDownload, CODE_RESULT_SUCCESS, "0/100")));
        download.setBytesSoFar(40);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        await(() -> page.contains(js(TypeHttp, ActionDownload, CODE_RESULT_SUCCESS, "40/100")));
        download.setBytesSoFar(100);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        String path = new File(browser.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "monitoriot.apk").getAbsolutePath();
        // The completion message is the file's path in the app's external Downloads folder, named
        // by the title; the "100/100" progress comes just before it.
        await(() -> page.contains(js(TypeHttp, ActionDownload, CODE_RESULT_SUCCESS, path)));
        assertEquals(js(TypeHttp, ActionDownload, CODE_RESULT_SUCCESS, "100/100"), page.get(page.size() - 2));

        request(TypeHttp, ActionDownload, "[\"http://localhost/a.apk\", \"a.apk\", \"\"]");
        page.clear();
        // Starting download 3 cancels the running download 2, so the cancel reply comes first and
        // the id "3" second.
        request(TypeHttp, ActionDownload, "[\"http://localhost/b.apk\", \"b.apk\", \"\"]");
        assertEquals(js(TypeHttp, ActionDownload, CODE_RESULT_CANCEL, "新请求取消当前任务"), page.get(0));
        assertEquals(js(TypeHttp, ActionDownload, CODE_RESULT_SUCCESS, "3"), page.get(1));
        // Cancelling by id answers success, and download 3 reports a cancel with the message given
        // in WebChannel.
        assertEquals(js(TypeHttp, ActionCancel, CODE_RESULT_SUCCESS, ResultSuccess), request(TypeHttp, ActionCancel, "[3]"));
        assertEquals(js(TypeHttp, ActionDownload, CODE_RESULT_CANCEL, "用户取消下载"), page.get(2));
        // Both cancelled downloads are gone from the manager.
        assertNull(shadowOf(manager).getRequest(2));
        assertNull(shadowOf(manager).getRequest(3));

        // Removed from outside, the download's polls find no row; each one still closes its cursor.
        request(TypeHttp, ActionDownload, "[\"http://localhost/c.apk\", \"c.apk\", \"\"]");
        manager.remove(4);
        // The cursor count is taken after removal; index removed + 1 is checked once a later query
        // exists, so that poll has finished with its cursor.
        int removed = QueryShadow.cursors.size();
        await(() -> QueryShadow.cursors.size() > removed + 2);
        assertTrue(QueryShadow.cursors.get(removed + 1).isClosed());
    }

    @Test
    public void installHandsTheInstallerAContentUri() throws Exception {
        // An empty apk in the Downloads folder is enough for the installer intent to be built.
        File apk = new File(browser.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "monitoriot.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();

        assertEquals(js(TypeHttp, ActionInstall, CODE_RESULT_SUCCESS, ResultSuccess),
                request(TypeHttp, ActionInstall, "[\"" + apk.getAbsolutePath() + "\"]"));
        Intent install = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The path is turned into a content URI under the file provider's "download" path.
        assertEquals("content://com.dalterix.monitoriot.fileProvider/download/monitoriot.apk", install.getData().toString());
        // Empty params give an empty path, which fails.
        assertEquals(js(TypeHttp, ActionInstall, CODE_RESULT_FAILED, ResultFailed), request(TypeHttp, ActionInstall, "[]"));
    }

    private ShadowActivity.IntentForResult openScanner() {
        // The language texts are set first because the scanner shows its tip and not-found toast
        // from them.
        request(TypeLanguage, ActionConfig, "[{\"qrCodeTip\": \"对准二维码\", \"notFoundQrcode\": \"未发现二维码\"}]");
        page.clear();
        request(TypeQrCodeScan, ActionOpen, "[]");
        // QuickCode.scan starts the scanner for a result from the browser.
        return shadowOf(browser).getNextStartedActivityForResult();
    }

    private String scanResult(ShadowActivity.IntentForResult asked, Activity scanner) {
        // Hands the scanner's result back as the system would; idle() runs the posted reply, which
        // is the last page entry.
        shadowOf(browser).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        return page.get(page.size() - 1);
    }

    /**
     * Draws the text as a QR code, or leaves the image white when text is null, on a 240×240 PNG
     * in the cache folder, and returns its file URI for an album pick.
     */
    private Uri image(String text, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        File file = new File(browser.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void qrCodePickedFromTheAlbumComesBackAsItsText() throws Exception {
        // Camera and storage are granted and a camera is present, so the scanner opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowActivity.IntentForResult asked = openScanner();
        QuickCode.CaptureQRActivity scanner = Robolectric.buildActivity(QuickCode.CaptureQRActivity.class, asked.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);

        // The second child of the scanner's layout is the album button.
        screen.getChildAt(1).performClick(); // the album button
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image(null, "blank.png")));
        // A blank image shows the notFoundQrcode toast, and the scanner stays open.
        await(() -> "未发现二维码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(scanner.isFinishing());

        screen.getChildAt(1).performClick();
        pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image("monitoriot://device/42", "code.png")));
        await(scanner::isFinishing);
        // The decoded text comes back as a success.
        assertEquals(js(TypeQrCodeScan, ActionOpen, CODE_RESULT_SUCCESS, "monitoriot://device/42"), scanResult(asked, scanner));
    }

    @Test
    public void qrScanCancelAndMissingCameraPermissionComeBackWithTheirCodes() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowActivity.IntentForResult asked = openScanner();
        Activity scanner = Robolectric.buildActivity(QuickCode.CaptureQRActivity.class, asked.intent).setup().get();
        // Going back counts as a cancel, and the page gets the cancel code with the scanner's
        // cancel message.
        scanner.onBackPressed();
        assertEquals(js(TypeQrCodeScan, ActionOpen, CODE_RESULT_CANCEL, "用户取消操作"), scanResult(asked, scanner));

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        asked = openScanner();
        scanner = Robolectric.buildActivity(QuickCode.CaptureQRActivity.class, asked.intent).setup().get();
        // Without the camera permission the scanner finishes at once and reports
        // CODE_NO_PERMISSION.
        assertTrue(scanner.isFinishing());
        assertEquals(js(TypeQrCodeScan, ActionOpen, CODE_NO_PERMISSION, "未授权摄像头权限"), scanResult(asked, scanner));
    }

    @Test
    public void localScanAnswersThePage() {
        // The scan result is a JSON text that is sent as the message; the reply quotes it.
        assertEquals(js(TypeLocalScan, "scan", CODE_RESULT_SUCCESS,
                        "{\"name\":\"cam-01\",\"user\":\"admin\",\"login\":true,\"path\":\"/sdcard/scan\"}"),
                request(TypeLocalScan, "scan", "[\"cam-01\", \"admin\", \"secret\", \"/sdcard/scan\"]"));
        // Params that are not an array are a params error.
        assertTrue(request(TypeLocalScan, "scan", "cam-01").contains(", " + CODE_PARAMS_ERROR + ", "));
    }
}
