package com.google.zxing.client.android.other;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

/**
 * Stand-in for MNScanner's ActResultRequest, which no registry serves: starts an activity for
 * result through a headless fragment on the given activity and hands the result code and data to
 * the callback.
 */
public class ActResultRequest {
    private static final int REQUEST_CODE = 1;
    private final Activity activity;

    public ActResultRequest(Activity activity) {
        this.activity = activity;
    }

    public void startForResult(Intent intent, MNScanCallback callback) {
        ResultFragment fragment = new ResultFragment();
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class ResultFragment extends Fragment {
        private MNScanCallback callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onActivityResult(resultCode, data);
        }
    }
}
