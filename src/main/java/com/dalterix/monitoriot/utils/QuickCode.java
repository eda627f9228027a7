/*
 * Opens a QR scanner screen, CaptureQRActivity, styled with fixed settings and a hint text from
 * WebChannel.transferObject. It turns the screen's numeric result into one of the RESULT_ codes
 * and a message for CallBack. CaptureQRActivity extends the library's CaptureActivity so that
 * picking a photo from the album first checks storage permission. It then decodes the image on a
 * background thread and returns the text with the same success code and extra key a live scan
 * uses.
 */
package com.dalterix.monitoriot.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.model.MNScanConfig;
import com.google.zxing.client.android.other.ActResultRequest;
import com.google.zxing.client.android.other.MNScanCallback;
import com.google.zxing.client.android.utils.ImageUtils;
import com.google.zxing.client.android.utils.ZXingUtils;
import com.google.zxing.client.android.view.ProgressDialog;
import com.dalterix.monitoriot.WebChannel;

import org.json.JSONException;

public class QuickCode {
    public interface CallBack {
        void onResult(int code, String text);
    }

    /**
     * Codes handed to CallBack.onResult; only RESULT_SUCCESS comes with the decoded text, the
     * others with an error or status message.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_CANCEL = -2;
    public static final int RESULT_NO_PERMISSION = -3;

    /**
     * A null config falls back to defaults. The config travels as an intent extra under
     * INTENT_KEY_CONFIG_MODEL, which finishSuccess reads back for its exit animation;
     * ActResultRequest routes the result to callback.
     */
    public static void startScan(Activity activity, MNScanConfig config, MNScanCallback callback) {
        if (config == null) {
            config = new MNScanConfig.Builder().builder();
        }
        Intent intent = new Intent(activity.getApplicationContext(), CaptureQRActivity.class);
        intent.putExtra("INTENT_KEY_CONFIG_MODEL", config);
        ActResultRequest request = new ActResultRequest(activity);
        request.startForResult(intent, callback);
        activity.overridePendingTransition(config.getActivityOpenAnime(), android.R.anim.fade_out);
    }

    /**
     * If the hint text cannot be read from transferObject, the JSONException is printed and
     * callback is not called.
     */
    public static void scan(CallBack callback) {
        try {
            MNScanConfig config = new MNScanConfig.Builder()
                    .setScanColor("#22CE6B")
                    .setLaserStyle(MNScanConfig.LaserStyle.Grid)
                    .setScanHintText(WebChannel.transferObject.getString("qrCodeTip"))
                    .setBgColor("#22FF0000")
                    .setGridScanLineColumn(30)
                    .setGridScanLineHeight(0)
                    .setScanFrameHeightOffsets(0)
                    .setFullScreenScan(true)
                    .isShowResultPoint(true)
                    .setResultPointConfigs(36, 12, 3, "#FFFFFFFF", "#CC22CE6B")
                    .setStatusBarConfigs("#00000000", true)
                    .setSupportMultiQRCode(true)
                    .builder();

            // Checked after the config is built; without the main Activity the callback gets
            // RESULT_FAIL and no screen opens.
            Activity activity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
            if(activity == null) {
                callback.onResult(RESULT_FAIL, "未启动视图");
                return;
            }

            startScan(activity, config, (resultCode, data) -> {
                int result = RESULT_FAIL;
                String message = "";
                // 扫码页结果码：0 成功，1 失败，2 取消，其他为无权限
                switch (resultCode) {
                    case 0:
                        message = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                        result = RESULT_SUCCESS;
                        break;
                    case 1:
                        message = data.getStringExtra("INTENT_KEY_RESULT_ERROR");
                        result = RESULT_FAIL;
                        break;
                    case 2:
                        message = "用户取消操作";
                        result = RESULT_CANCEL;
                        break;
                    default:
                        message = "未授权摄像头权限";
                        result = RESULT_NO_PERMISSION;
                        break;
                }
                callback.onResult(result, message);
            });
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scanner screen launched by startScan; it overrides album picking and reports album results
     * through finishSuccess.
     */
    public static class CaptureQRActivity extends CaptureActivity {
        //相册请求码
        private static final int REQUEST_CODE_PICK_IMAGE = 11011;
        //权限请求码
        private static final int REQUEST_CODE_PERMISSION_STORAGE = 10012;

        @Override
        public void getImageFromAlbum() {
            // When storage permission is missing, checkStoragePermission only requests it and the
            // picker is not opened; the user has to pick again after granting.
            if (checkStoragePermission()) {
                Intent innerIntent = new Intent();
                innerIntent.setAction(Intent.ACTION_PICK);
                innerIntent.setType("image/*");
                startActivityForResult(innerIntent, REQUEST_CODE_PICK_IMAGE);
            }
        }

        //检查内存权限
        private boolean checkStoragePermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only write permission is checked, but read and write are requested together.
                if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }


        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a successful album pick is handled here; other results are left to the parent's
            // onActivityResult.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                    if (data == null) {
                        return;
                    }
                    // The image path is resolved on the UI thread; decoding, the slow part, runs
                    // on a new thread while the progress dialog shows.
                    ProgressDialog.show(this);
                    //获取选中图片的路径
                    final String imagePath = ImageUtils.getImageAbsolutePath(this, data.getData());
                    //异步解析
                    new Thread(() -> {
                        String result = null;
                        try{
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;  // 先获取原大小
                            BitmapFactory.decodeFile(imagePath, options);
                            options.inJustDecodeBounds = false;
                            // The starting sample size is height/400 rounded down to an even
                            // number, and it drops by 2 on each try. For a 2000-pixel-high image,
                            // 2000/400 = 5, rounded to 4, so the tries use 4, 2 and then 1; a
                            // 300-pixel image gives 0 and one full-size try.
                            int sampleSize = (int) (options.outHeight / 400f);
                            sampleSize = sampleSize / 2 * 2;
                            //尝试解析，不行的话缩小参数继续解析
                            while (TextUtils.isEmpty(result) && sampleSize >= 0) {
                                // inSampleSize 0 is mapped to 1 so that the last try decodes at
                                // full size.
                                options.inSampleSize = sampleSize == 0 ? 1 : sampleSize;
                                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                                result = ZXingUtils.syncDecodeQRCode(bitmap);
                                sampleSize -= 2;
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // Copied into an effectively final variable so the UI-thread lambda can
                        // use it; the dialog is dismissed whether or not a code was found.
                        String finalResult = result;
                        runOnUiThread(() -> {
                            ProgressDialog.dismissDialog();
                            if (TextUtils.isEmpty(finalResult)) {
                                try {
                                    Toast.makeText(CaptureQRActivity.this, WebChannel.transferObject.getString("notFoundQrcode"), Toast.LENGTH_SHORT).show();
                                }
                                catch(JSONException ex){
                                    ex.printStackTrace();
                                }
                            } else {
                                finishSuccess(finalResult);
                            }
                        });
                    }).start();
                }
            }
        }

        /**
         * Sends the text under the same extra key and result code that scan reads for
         * RESULT_SUCCESS, then finishes with the config's exit animation.
         */
        private void finishSuccess(String result) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_KEY_RESULT_SUCCESS", result);
            MNScanConfig config = (MNScanConfig) getIntent().getSerializableExtra("INTENT_KEY_CONFIG_MODEL");
            // 扫码结果码 0 表示成功
            setResult(0, intent);
            setMnCustomViewBindCallback(null);
            closeScanLight();
            finish();
            overridePendingTransition(0, config.getActivityExitAnime());
        }
    }
}
