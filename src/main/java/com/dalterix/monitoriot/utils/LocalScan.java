/*
 * Singleton around one native scan method implemented in the localscan library, which the static
 * block loads when the class is first initialized.
 */
package com.dalterix.monitoriot.utils;

public class LocalScan {
    static {
        System.loadLibrary("localscan");
    }

    private static LocalScan _instance = null;
    public static synchronized LocalScan Instance() {
        if(_instance == null)
        {
            _instance = new LocalScan();
        }
        return _instance;
    }

    public native String  scan(String name, String user, String passwd, String path);
}
