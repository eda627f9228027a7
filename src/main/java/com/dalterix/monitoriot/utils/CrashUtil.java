/*
 * Installs a process-wide handler for uncaught exceptions on any thread. The handler logs the
 * stack traces of the exception and each cause through Logger.fatal, then kills the process;
 * initialize must be called before the handler takes effect.
 */
package com.dalterix.monitoriot.utils;

import android.content.Context;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashUtil {

    private static CrashUtil _instance;
    private static Context mContext;

    private CrashUtil(){ }

    public static synchronized CrashUtil Instance(){
        if(_instance == null){
            _instance = new CrashUtil();
        }
        return _instance;
    }

    public void initialize(Context context){
        // Keeps only the application context, so the static field holds no activity.
        mContext = context.getApplicationContext();

        //线程捕获
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            handleFileException(e);
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    private void handleFileException(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        //循环着把所有的异常信息写入writer中
        Throwable cause = e;
        // Walks the getCause chain so the trace of each nested exception lands in the same log
        // entry.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        Logger.fatal("Crash", writer.toString());
    }

    private void handleMainThread() {
        while (true){
            try {
                Looper.loop();
            } catch (Throwable e) {
                handleFileException(e);
            }
        }
    }
}
