/*
 * Wraps one shared OkHttp client for asynchronous GET and form POST calls, and the system
 * DownloadManager for one tracked file download at a time. initialize must run with an Activity
 * before download can work: it fetches the DownloadManager and registers a receiver that only logs
 * download broadcasts. download enqueues the request and stores its id in currentID and the
 * listener in callback. runTask then polls the DownloadManager every second on the Timer thread
 * and turns each status into DownloadCallback calls. A failed, finished or cancelled download goes
 * through reset, which stops polling and sets currentID back to 0, while destroyed stops polling
 * and unregisters the receiver.
 */
package com.dalterix.monitoriot.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
    /**
     * Adds nothing to OkHttp's Callback; get and post hand it to Call.enqueue, so its methods run
     * on OkHttp's worker threads, not the UI thread.
     */
    public interface HttpCallback extends Callback {
    }

    /**
     * onStarted, onDownloading and onComplete are called from the Timer thread inside the polling
     * task; onCanceled is called on whichever thread calls cancelDownload or download.
     */
    public interface DownloadCallback {
        public void onComplete(boolean success, String message);
        public void onDownloading(long currentBytes, long totalBytes);
        public void onStarted(long totalBytes);
        public void onCanceled(String message);
    }

    private static HttpUtil _instance = null;
    private OkHttpClient httpClient = null;
    private Activity activity = null;
    private DownloadManager manager = null;
    private DownloadCallback callback = null;
    /**
     * Id of the download being polled; 0 means none, and download also returns 0 when it could not
     * start one.
     */
    private long currentID = 0;

    /**
     * Registered by initialize for completion and notification-click broadcasts, but it only logs
     * the action; progress and completion are read by polling instead.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("BroadcastReceiver", intent.getAction());
        }
    };
    private Timer timer = new Timer();
    private TimerTask task = null;

    /**
     * Synchronized so that concurrent first calls build a single instance and a single OkHttp
     * client.
     */
    public static synchronized HttpUtil Instance() {
        if(_instance == null)
        {
            _instance = new HttpUtil();
            _instance.initHttpClient();
        }
        return _instance;
    }

    /**
     * Takes effect once: after manager is set, or when a is null, the call is ignored. The
     * Activity is kept for getDownloadPath, download and unregistering the receiver.
     */
    public void initialize(Activity a) {
        if(manager == null && a != null) {
            manager = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);

            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            
            activity = a;
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns at once when initialize never stored an Activity. The exception from unregistering a
     * receiver that is not registered is swallowed, so a second call does not throw.
     */
    public void destroyed() {
        if(activity == null) return;

        stopTask();
        timer.cancel();
        try {
            activity.unregisterReceiver(receiver);
        }
        catch (Exception e){
            //Do Nothing
        }
    }

    private void stopTask() {
        if(task != null)
        {
            task.cancel();
            task = null;
        }
    }

    /**
     * Setting currentID to 0 makes any later tick return before querying and makes cancelDownload
     * reject the old id.
     */
    private void reset() {
        stopTask();
        currentID = 0;
    }

    private void runTask()
    {
        stopTask();
        // 每秒轮询一次当前下载任务的状态
        task = new TimerTask()
        {
            public void run()
            {
                // Holds the same lock as download() and cancelDownload(), so a tick never reports
                // one download's end while the UI thread is cancelling it or starting another.
                synchronized (HttpUtil.this) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    if(currentID == 0) return;
                    Cursor cursor = manager.query(query.setFilterById(currentID));
                    if(cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        Logger.info("HttpUtil", "status: " + status);
                        switch (status) {
                            default: {
                                break;
                            }
                            case DownloadManager.STATUS_FAILED: {
                                // reset runs before the callback, so polling has stopped and
                                // currentID is already 0 if the listener starts another download
                                // from inside onComplete.
                                reset();

                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                                callback.onComplete(false, "Failed: " + reason);
                                break;
                            }
                            case DownloadManager.STATUS_PAUSED: {
                                Logger.info("HttpUtil", "reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                                break;
                            }
                            case DownloadManager.STATUS_SUCCESSFUL: {
                                reset();

                                String localUri = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String apkuri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    if (apkuri != null) {
                                        localUri = Uri.parse(apkuri).getPath();
                                    }
                                } else {
                                    localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                }
                                long current = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // One last progress report with the final byte counts comes before
                                // onComplete.
                                callback.onDownloading(current, total);
                                callback.onComplete(true, localUri);
                                break;
                            }
                            case DownloadManager.STATUS_PENDING: {
                                int cause = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // Called on every tick while the download stays pending, so the
                                // listener can receive it several times.
                                callback.onStarted(total);

                                Logger.info("HttpUtil", "reason: " + cause);
                                break;
                            }
                            case DownloadManager.STATUS_RUNNING: {
                                long current = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                callback.onDownloading(current, total);
                                break;
                            }
                        }
                    }
                    if(cursor != null) cursor.close();
                }
            }
        };
        // First run with no delay, then every 1000 ms on the single Timer thread.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Same folder that download writes to, with the title as file name, so getDownloadPath(title)
     * names the downloaded file; needs a prior initialize.
     */
    public String getDownloadPath(String filename)
    {
        return activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename;
    }

    public synchronized boolean cancelDownload(long downloadId, String message)
    {
        // Only the download currently being polled can be cancelled; the manager entry is removed,
        // the stored listener gets onCanceled, then polling stops.
        if(downloadId == currentID)
        {
            manager.remove(currentID);
            callback.onCanceled(message);
            reset();
            return true;
        }
        return false;
    }

    public synchronized long download(String urlString, String title, String message, DownloadCallback callback) {
        if(activity == null) return 0;
        if(manager == null) return 0;

        // The running download is cancelled before callback is replaced, so the previous listener,
        // not the new one, receives onCanceled.
        if(currentID != 0)
        {
            cancelDownload(currentID, "新请求取消当前任务");
        }
        this.callback = callback;

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));
            request.setTitle(title);
            request.setDescription(message);
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            //设置下载的路径
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, title);
            request.setAllowedOverRoaming(false);//漫游网络是否可以下载
         
         //设置文件类型
           request.setMimeType("application/vnd.android.package-archive");

            // currentID is set before runTask so that the first tick, which runs immediately,
            // already queries the new id.
            currentID = manager.enqueue(request);
            runTask();
            return currentID;
        }
        catch (Exception ex) {
            Logger.warn("HttpUtil", ex.toString());
            return 0;
        }
    }


    private void initHttpClient() {
        try{
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            httpClient = builder.build();
        }
        catch(Exception ex)
        {
            Logger.warn("HttpUtil", "OkHttpClient init error:" + ex);
        }
    }

    public void cancelHttp(Call call) {
        call.cancel();
    }

    public Call get(String url, HttpCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // The Call is returned so the caller can later pass it to cancelHttp.
        Call c = httpClient.newCall(request);
        c.enqueue(callback);
        return c;
    }

    public Call post(String url, HashMap<String, String> params, HttpCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Each map entry becomes one url-encoded form field; HashMap gives no fixed field order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        FormBody formBody = body.build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody).build();

        Call c = httpClient.newCall(request);
        c.enqueue(callback);
        return c;
    }
}
