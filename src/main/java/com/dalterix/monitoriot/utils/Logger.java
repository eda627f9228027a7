/*
 * Sends each message from the static level methods to Android logcat and, when its level is at or
 * above the configured threshold, appends a timestamped line to a private app file. Each line
 * holds the time, [level] and [tag] followed by the message, with times formatted in GMT+08 by the
 * singleton's formatter. The file is rotated when its estimated length would exceed MAX_LENGTH:
 * the old backup is deleted and the current file is renamed to the backup name. export joins the
 * backup and current file, in that order, into one output file. File writing and export both need
 * the main Activity from ActivityUtil.
 */
package com.dalterix.monitoriot.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Logger {
    // 日志文件最大长度
    private final static int MAX_LENGTH = 5120000;
    /**
     * Levels rise with severity; the range check in setLogLevel and the threshold check in
     * PrintLog rely on this order.
     */
    private final static int LOG_DEBUG = 0;
    private final static int LOG_TRAC = 1;
    private final static int LOG_INFO = 2;
    private final static int LOG_WARN = 3;
    private final static int LOG_ERROR = 4;
    private final static int LOG_FATAL = 5;

    private static Logger _instance = null;

    public static synchronized Logger Instance() {
        if(_instance == null) {
            _instance = new Logger();
            _instance.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            _instance.formatter.setTimeZone( TimeZone.getTimeZone("GMT+08") );
        }
        return _instance;
    }

    private int logLevel = LOG_INFO;
    /**
     * Running estimate of the current file's length; 0 means unknown, so the next write reads the
     * size from the file.
     */
    private int logLength = 0;
    private SimpleDateFormat formatter = null;

    /**
     * Values outside DEBUG..FATAL are ignored and the old level is kept.
     */
    public void setLogLevel(int level) {
        if (level <= LOG_FATAL && level >= LOG_DEBUG)
        {
            logLevel = level;
        }
    }

    public int getLogLevel() {
        return logLevel;
    }

    public static void debug(String tag, String msg) { // 调试信息
        PrintLog(LOG_DEBUG, tag, msg);
    }

    public static void trace(String tag, String msg) { // 跟踪信息
        PrintLog(LOG_TRAC, tag, msg);
    }

    public static void info(String tag, String msg) { // 一般信息
        PrintLog(LOG_INFO, tag, msg);
    }

    public static void warn(String tag, String msg) { // 警告信息
        PrintLog(LOG_WARN, tag, msg);
    }

    public static void error(String tag, String msg) { // 错误信息
        PrintLog(LOG_ERROR, tag, msg);
    }

    public static void fatal(String tag, String msg) { // 致命错误
        PrintLog(LOG_FATAL, tag, msg);
    }

    /**
     * Logcat output ignores the threshold. A level outside 0..5 matches no case and also fails the
     * file check, so it produces no output at all.
     */
    public static void PrintLog(int level, String tag, String msg) {
        String levelName = "";
        if (msg == null) msg = "";
        switch (level) {
            case LOG_DEBUG: {
                levelName = "DEBG";
                Log.d(tag, String.format("[%s]", levelName) + msg);
                break;
            }
            case LOG_TRAC: {
                levelName = "TRAC";
                Log.d(tag, String.format("[%s]", levelName) + msg);
                break;
            }
            case LOG_INFO: {
                levelName = "INFO";
                Log.i(tag, String.format("[%s]", levelName) + msg);
                break;
            }
            case LOG_WARN: {
                levelName = "WARN";
                Log.w(tag, String.format("[%s]", levelName) + msg);
                break;
            }
            case LOG_ERROR: {
                levelName = "ERRO";
                Log.e(tag, String.format("[%s]", levelName) + msg);
                break;
            }
            case LOG_FATAL: {
                levelName = "FATL";
                Log.e(tag, String.format("[%s]", levelName) + msg);
                break;
            }
        }
        if (level >= Instance().logLevel && level <= LOG_FATAL) {
            // Only non-fatal messages are cut to 1024 characters in the file; fatal ones are
            // written whole.
            Instance().printLogData(levelName, tag, msg, level != LOG_FATAL);
        }
    }

    private synchronized void printLogData(String level, String tag, String msg, boolean cut) {
        // 新建或打开日志文件
        Activity activity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        if(activity == null) return;
        try {
            File currentFile = activity.getFileStreamPath(GlobalDefine.LogFilePath); // 路径为：data/data/com.xxx.xxx/files
            File oldFile = activity.getFileStreamPath(GlobalDefine.LogBakPath);

            // Happens when no length is known yet, normally on the first write of the process;
            // available() on a new stream gives the file's size in bytes.
            if(logLength == 0 && currentFile.canRead())
            {
                FileInputStream in = activity.openFileInput(GlobalDefine.LogFilePath);
                logLength = in.available();
                in.close();
            }

            // Only the message length is checked, not the header. For example, with logLength
            // 5,119,500 and a 600-character message, 5,119,500 + 600 + 1 = 5,120,101 exceeds
            // 5,120,000, so the file is rotated before writing.
            if(logLength + msg.length() + 1 > MAX_LENGTH) // 超过了最大长度，重置日志文件
            {
                activity.deleteFile(GlobalDefine.LogBakPath);
                currentFile.renameTo(oldFile);
                logLength = 0;
            }

            // 向文件中写入日志
            FileOutputStream fos = activity.openFileOutput(GlobalDefine.LogFilePath, Context.MODE_APPEND);
            // Closed on leaving the block, also when a write fails.
            try (OutputStreamWriter writer = new  OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                String readableTime = formatter.format( new Date( System.currentTimeMillis() ) );
                String header = readableTime
                        + "[" + level + "]"
                        + "[" + tag + "]";
                writer.append(header);

                if(msg.length() > 1024 && cut)
                {
                    writer.append(msg.substring(0, 1024));
                }
                else
                {
                    writer.append(msg);
                }
                writer.append("\n");

                // Adds the full message length even when only 1024 characters were written, and
                // counts characters rather than UTF-8 bytes, so rotation sizes are approximate.
                logLength += (header.length() + msg.length() + 1);

                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites fileName. The backup goes first so that older lines come before newer ones, and a
     * file that cannot be read is skipped. Any I/O error returns false and may leave a partial
     * output file.
     */
    public synchronized boolean export(String fileName) {
        Activity activity = ActivityUtil.getActivity(GlobalDefine.MainActivity);
        if(activity == null) return false;
        try (FileOutputStream output = new FileOutputStream(fileName, false)) {

            File oldFile = activity.getFileStreamPath(GlobalDefine.LogBakPath);
            File currentFile = activity.getFileStreamPath(GlobalDefine.LogFilePath); // 路径为：data/data/com.xxx.xxx/files
            if(oldFile.canRead())
            {
                try (FileInputStream in = activity.openFileInput(GlobalDefine.LogBakPath)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1){
                        output.write(buffer, 0, len);
                    }
                }
            }
            if(currentFile.canRead())
            {
                try (FileInputStream in = activity.openFileInput(GlobalDefine.LogFilePath)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1){
                        output.write(buffer, 0, len);
                    }
                }
            }
            output.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
