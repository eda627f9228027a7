package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Qt for Android's QtActivity, which is not served by any registry. Like Qt, it loads
 * the Qt app's native library when the activity is created and starts the app once onCreate has
 * run; the library (stubs/c/qtapp.c) then reports "Main"/"initialize".
 */
public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("qtapp");
        new Handler(Looper.getMainLooper()).post(this::startQtApplication);
    }

    private native void startQtApplication();
}
