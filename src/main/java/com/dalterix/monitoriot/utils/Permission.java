/*
 * Asks for runtime permissions through the main Activity and delivers the answer to callbacks. A
 * permission already granted, or any permission below API 23, is answered true at once; with no
 * Activity the answer is false. While a request for a permission is outstanding, further requests
 * for it only join its callback list, so the system dialog is shown once.
 */
package com.dalterix.monitoriot.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

public class Permission {
    public interface Callback {
        void onResult(boolean ok);
    }

    /**
     * One request code for all permissions; onRequestResult ignores any other code.
     */
    private static final int mRequestCode = 12000;
    /**
     * A key present in this map means a request for that permission is still outstanding.
     */
    private static HashMap<String, ArrayList<Callback>> mListeners = new HashMap<String, ArrayList<Callback>>();

    public static void request(String permission, Callback callback) {
        Activity activity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        if(activity == null) {
            callback.onResult(false);
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        {
            if(!mListeners.containsKey(permission)) {
                ArrayList<Callback> callbacks = new ArrayList<Callback>();
                callbacks.add(callback);
                mListeners.put(permission, callbacks);
                // Only the first caller triggers the system dialog; its callback is stored before
                // the request is made.
                activity.requestPermissions(new String[]{permission}, mRequestCode);
            }
            else {
                mListeners.get(permission).add(callback);
            }
        }
        else {
            callback.onResult(true);
        }
    }

    /**
     * Must be forwarded from the activity's permission result. Callbacks for each permission are
     * removed after being called, so a later request asks again. An interrupted request comes back
     * with empty arrays: every waiting callback is then answered as not granted.
     */
    public static void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == mRequestCode) {
            if (permissions.length == 0) {
                for (ArrayList<Callback> callbacks : mListeners.values()) {
                    for (Callback callback : callbacks) {
                        callback.onResult(false);
                    }
                }
                mListeners.clear();
            }
            // permissions and grantResults are read by the same index; results for permissions
            // without waiting callbacks are ignored.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if(mListeners.containsKey(permission)) {
                    for (Callback callback : mListeners.get(permission)) {
                        callback.onResult(grantResult == PackageManager.PERMISSION_GRANTED);
                    }
                    mListeners.remove(permission);
                }
            }
        }
    }
}
