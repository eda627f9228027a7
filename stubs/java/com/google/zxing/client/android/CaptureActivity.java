package com.google.zxing.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.model.MNScanConfig;

/**
 * Stand-in for MNScanner's camera scan screen, which no registry serves. There is no camera
 * preview: the screen shows the hint text and an album button, and ends with the result codes
 * its callers read: 1 when the device has no camera, 2 on back, 3 without the camera permission
 * (0, success, is set by subclasses that decode a code).
 */
public class CaptureActivity extends Activity {
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_NO_PERMISSION = 3;

    /** Binds a custom view over the scan frame; the stand-in draws no frame, so it is only kept. */
    public interface CustomViewBindCallback {
        void onBindView(View customView);
    }

    private CustomViewBindCallback customViewBindCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_NO_PERMISSION);
            finish();
            return;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setResult(RESULT_FAIL, new Intent().putExtra("INTENT_KEY_RESULT_ERROR", "no camera"));
            finish();
            return;
        }

        MNScanConfig config = (MNScanConfig) getIntent().getSerializableExtra("INTENT_KEY_CONFIG_MODEL");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor(config.getBgColor()));
        TextView hint = new TextView(this);
        hint.setText(config.getScanHintText());
        hint.setTextColor(Color.parseColor(config.getScanColor()));
        Button album = new Button(this);
        album.setText("相册");
        album.setOnClickListener(view -> getImageFromAlbum());
        layout.addView(hint);
        layout.addView(album);
        setContentView(layout);
    }

    /** The stand-in has no album picker of its own; subclasses supply one. */
    public void getImageFromAlbum() {
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCEL);
        finish();
    }

    public void setMnCustomViewBindCallback(CustomViewBindCallback callback) {
        customViewBindCallback = callback;
    }

    /** No camera, so no torch to turn off. */
    public void closeScanLight() {
    }
}
