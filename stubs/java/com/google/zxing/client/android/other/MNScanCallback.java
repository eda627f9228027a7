package com.google.zxing.client.android.other;

import android.content.Intent;

/** Stand-in for MNScanner's result callback: the scan screen's result code and data. */
public interface MNScanCallback {
    void onActivityResult(int resultCode, Intent data);
}
