/*
 * Hosts the Qt view screens. Requests arrive as intent parameters in onResume, go to the native
 * `request` method, and come back through the static `response`, which updates the shared
 * `runningType`, `isInitialized` and `isLocalVnc` state and forwards the results to `WebChannel`.
 * Requests that arrive before the Qt side reports it has initialized are held in a `TaskUtil` task
 * until `isInitialized` turns true. While a view is open, a repeating check polls the device
 * status service and asks Qt to close the view when the device goes offline. Screen orientation
 * follows `ActivityUtil.direction`, and a settings observer is used for the "auto" direction.
 */
package com.dalterix.monitoriot;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.dalterix.monitoriot.utils.ActivityUtil;
import com.dalterix.monitoriot.utils.GlobalDefine;
import com.dalterix.monitoriot.utils.HttpUtil;
import com.dalterix.monitoriot.utils.Logger;
import com.dalterix.monitoriot.utils.TaskUtil;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the Qt bindings activity, so the native `request` calls below go into the Qt code loaded
 * by that base class.
 */
public class QtUtilActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
    private final static String ModuleName = "QtUtil";
    private final static String ActionQuit = "quit";
    private final static String ActionInit = "initialize";
    private final static String TypeMain = "Main";
    /**
     * Set in onCreate. The static `response` reaches the activity's state only through this field,
     * so it depends on onCreate having run first.
     */
    private static QtUtilActivity _instance;
    /**
     * Turned true only by a `response` of type "Main" with action "initialize". Until then,
     * onResume queues incoming requests instead of sending them to Qt.
     */
    private boolean isInitialized;

    /**
     * Empty means no view is open. A successful open stores its type here, and a quit or any error
     * clears it. checkDeviceOnline and onResume both read it.
     */
    String runningType = "";
    /**
     * Replaced on every check request. The polling callbacks compare their own device with this
     * task's "device" entry to detect that a newer check has taken over.
     */
    TaskUtil.Task runningTask = null;

    /**
     * Set in onResume from the request options. When true, a successful open is delayed by 100 ms
     * before the orientation is applied.
     */
    private boolean isLocalVnc = false;
    private RotationObserver mRotationObserver;

    /**
     * Reads the system auto-rotate switch. When it is on, the sensor picks the orientation. When
     * it is off, the screen is locked to whatever rotation it has right now.
     */
    private void setScreenOrientation() {
        try {
            // 获取系统自动旋转的开关值，判断横竖屏切换功能是否打开
            int isRotate = Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
            Logger.info(ModuleName, "current isRotate = " + isRotate);
            if (isRotate == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            else {
                // 获得屏幕此时的离自然方向的角度
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                //   Surface.ROTATION_0 = 自然方向
                //   Surface.ROTATION_90 = 手机顺时针旋转90度的方向，也就是手机向右边转动90度
                //   Surface.ROTATION_180 = 就是手机翻转180度后的方向
                //   Surface.ROTATION_270 = 手机顺时针旋转270度的方向，也就是手机向左边转动90度
                if (rotation == Surface.ROTATION_0) {
                    //正常
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else if (rotation== Surface.ROTATION_90) {
                    //横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
                else if (rotation == Surface.ROTATION_180){
                    //反向竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else {
                    // Reached for ROTATION_270 and for any other value, which locks the screen in
                    // reverse landscape.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            // When the setting cannot be read, the current requested orientation is left as it
            // was.
            e.printStackTrace();
        }
    }


    /**
     * Watches only the auto-rotate setting and runs setScreenOrientation again on each change. It
     * must be registered with startObserver, and stopObserver removes it.
     */
    private class RotationObserver extends ContentObserver
    {
        private ContentResolver mResolver;

        public RotationObserver(Context context, Handler handler) {
            super(handler);
            mResolver = context.getContentResolver();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            setScreenOrientation();
        }

        public void startObserver() {
            // The `false` argument means changes to URIs below this one are not reported, so only
            // the auto-rotate flag itself triggers onChange.
            mResolver.registerContentObserver(Settings.System
                    .getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,
                    this);
        }

        public void stopObserver() {
            mResolver.unregisterContentObserver(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopTransition();
        _instance = this;
        ActivityUtil.onCreate(this);

        //获取当前窗体对象
        Window window = getWindow();
        //允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //设置状态栏的颜色，和你的app主题搭配或者跟你的程序的styles.xml中的colorPrimaryDark一致就好了
        window.setStatusBarColor(Color.parseColor("#00A2E9"));

        // The no-argument Handler binds to the thread running onCreate, the main thread, so
        // onChange and the orientation calls it makes run there.
        mRotationObserver = new RotationObserver(this, new Handler());
    }

    /**
     * Passing 0 for both animations removes the window transition. The activity calls this in
     * onCreate, onResume, onPause, onStop and finish.
     */
    public void stopTransition(){
        // 取消系统切换动画
        this.overridePendingTransition(0, 0);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // checks the orientation of the screen: anything but portrait goes full screen
        tryFullScreen(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT);
    }
    /**
     * FLAG_FULLSCREEN is set or cleared with bit operations on the current attributes, so other
     * window flags are kept. LAYOUT_NO_LIMITS is toggled in the same direction.
     */
    private void tryFullScreen(boolean fullScreen) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (fullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Called with the Qt side's answer to a request. For example, ("VNC", open action, 0, msg)
     * records "VNC" as the running type, applies the orientation and forwards the answer. ("Main",
     * "initialize", 0, …) releases the queued requests.
     */
    public static void response(String type, String action, int error, String msg)
    {
        Logger.debug(ModuleName, String.format(Locale.CHINA, "response: %s, %s, %d, %s", type, action, error, msg));

        if (type.equals(TypeMain) && action.equals(ActionInit))
        {
            _instance.isInitialized = true;
        }
        // A quit, or any nonzero error, sends control back to the main activity with the quit
        // action and marks that no view is running. This also ends the online-check task, whose
        // condition needs a matching running type.
        if (action.equals(ActionQuit) || error != 0)
        {
            ActivityUtil.switchTo(GlobalDefine.MainActivity, new String[]{GlobalDefine.ActionQuitQtUtil});
            _instance.runningType = "";
        }
        // The orientation is applied only on a successful open. A failed open has already been
        // routed to the main activity above.
        if (action.equals(GlobalDefine.ActionOpen) && error == 0) {
            _instance.runningType = type;
            if (_instance.isLocalVnc) {
                // 本地VNC打开时稍作延时
                try {
                    // The 100 ms pause blocks whichever thread called response. An interruption is
                    // turned into a RuntimeException.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // "auto" follows the system auto-rotate switch while a view is open. The observer is
            // registered here, removed in onPause and registered again in onResume.
            if (ActivityUtil.direction.equals("auto")) {
                //自动方向
                _instance.mRotationObserver.startObserver();
                _instance.setScreenOrientation();
            }
            else if (ActivityUtil.direction.equals("horizontal")) {
                //强制横向
                _instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
            else if (ActivityUtil.direction.equals("vertical")) {
                //强制纵向
                _instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Every result except a quit is passed on to the web channel, including errors and the
        // initialize answer.
        if (!action.equals(ActionQuit)) {
            WebChannel.Instance().response(type, action, error, msg);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(ModuleName, "---------------QtUtilActivity onNewIntent---------------");
        super.onNewIntent(intent);
        //更新当前Intent
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 全局移除系统默认的动画
        stopTransition();
        ActivityUtil.onResume(this);

        Logger.debug(ModuleName, "---------------QtUtilActivity onResume---------------");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onPause removed the auto-rotate observer; a view still open in "auto" direction takes it
        // back and applies the switch as it stands now.
        if (!runningType.isEmpty() && ActivityUtil.direction.equals("auto")) {
            mRotationObserver.startObserver();
            setScreenOrientation();
        }

        // The intent is kept in a local variable, then replaced with an empty one through
        // onNewIntent. Without the replacement, the next resume would read the same parameters and
        // replay the request.
        Intent intent = getIntent();
        onNewIntent(new Intent());
        // A resume that comes back from the browser carries this marker as its first parameter and
        // sends nothing to Qt.
        if (ActivityUtil.getParamValue(intent, 0).equals(GlobalDefine.ActionResumeByWeb))
        {
            Logger.debug(ModuleName, "----------- resume from browser -----------");
            return;
        }

        String[] params = ActivityUtil.getParams(intent);
        // A request needs type, action and arguments. Anything shorter is ignored.
        if (params.length < 3){
            return;
        }
        try {
            String text = params[2];
            // Takes the second element of the quoted argument list. For `["a","-t","b"]` the split
            // gives `["a`, `-t`, `b"]`, so the option is "-t" and isLocalVnc becomes true. With
            // fewer than two elements the index fails, the exception is caught, and isLocalVnc
            // keeps its old value.
            String option = text.split("\",\"")[1];
            isLocalVnc = option.equals("-t");

        }catch (Exception e){
            e.printStackTrace();
        }

        // A heartbeat is answered at once with error 0 and its own arguments echoed back. It never
        // reaches Qt.
        if (params[1].equals(GlobalDefine.ActionHeart))
        {
            try {
                response(params[0], params[1], 0, params[2]);
                return;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // A check starts the status polling for the running view and is not sent to Qt.
        if (params[1].equals(GlobalDefine.ActionCheck)) {
            checkDeviceOnline(params[0], params[2]);
            return;
        }

        Logger.info(ModuleName, "Qt Activity: params: " + TextUtils.join(", ", params));
        // Once Qt has initialized, the request goes straight through. Otherwise a main-thread task
        // waits for isInitialized, then sends the logger level first and the request after it.
        if (isInitialized)
        {
            Logger.debug(ModuleName, TextUtils.join(",", params));
            request(params[0], params[1], params[2]);
        }
        else
        {
            TaskUtil.Task task = new TaskUtil.Task(new TaskUtil.RunBody() {
                @Override
                public void run(Bundle data) {
                    request(GlobalDefine.TypeLogger, GlobalDefine.ActionSetLevel, String.valueOf(Logger.Instance().getLogLevel()));
                    request(params[0], params[1], params[2]);
                }
            }, null, new TaskUtil.Condition() {
                @Override
                public boolean condition(Bundle data) {
                    return isInitialized;
                }
            });
            TaskUtil.runWithMainThread(task);
        }
    }

    /**
     * Polls the device status service every 10000 ms for the view of the given type. argsJson must
     * be a JSON array of address, session and device. If no view is running, or the array cannot
     * be parsed, nothing starts.
     */
    private void checkDeviceOnline(String type, String argsJson)
    {
        if (TextUtils.isEmpty(runningType))
        {
            Logger.warn(ModuleName, "current running type is " + runningType + " query type is " + type);
            return;
        }

        String address, session, device;
        try {
            JSONArray array = new JSONArray(argsJson);
            address = array.getString(0);
            session = array.getString(1);
            device = array.getString(2);
        } catch (JSONException e) {
            Logger.warn(ModuleName, "Check [" + type + "," + argsJson + "] parse args error: " + e);
            return;
        }

        // The task's own Bundle holds device, session, address and type, plus a round counter that
        // run updates on each pass.
        runningTask = new TaskUtil.Task(new TaskUtil.RunBody() {
            @Override
            public void run(Bundle data) {
                String currentDevice = data.getString("device");
                String currentSession = data.getString("session");
                String currentAddress = data.getString("address");

                Logger.info(ModuleName, "Check online status: " + type + "[" + currentDevice + "]");
                // A newer check may have replaced runningTask with another device. In that case
                // this round does nothing.
                if (!currentDevice.equals(runningTask.getData().getString("device"))) {
                    Logger.info(ModuleName, "Check device is changed: ignore current task!");
                    return;
                }

                // heartbeat is sent every fifth round
                int count = data.getInt("count", 0) % 5;
                // The stored count cycles from 1 to 5. Stored 0 (first round) gives 0 and a
                // heartbeat, then 1 is stored. Stored 1 to 4 send no heartbeat. Stored 5 gives 0
                // again, so a heartbeat goes out on every fifth round.
                if (count == 0) {
                    Logger.info(ModuleName, "Check request heartbeat...");
                    String heartUrl = currentAddress + "/service/device/client/heartbeat?SESSION=" +  currentSession;
                    HttpUtil.Instance().get(heartUrl, new HttpUtil.HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.debug(ModuleName, "Check " + type + " fail: " + e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            response.close();
                        }
                    });
                }
                count++;
                data.putInt("count", count);

                // The status request is sent every round, whether or not a heartbeat went out.
                String url = currentAddress + "/service/device/status/get?SESSION=" + currentSession + "&deviceID=" + currentDevice;
                HttpUtil.Instance().get(url, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.debug(ModuleName, "Check " + type + " fail: " + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String taskDevice = runningTask.getData().getString("device");
                            // The result is dropped if the HTTP code is not 200, the running type
                            // has changed, or a newer check now covers another device. The
                            // response is closed on this path as well.
                            if (response.code() != 200 || !type.equals(runningType) || !taskDevice.equals(device)) {
                                Logger.info(ModuleName, "Check response status, type or device is changed: " + type + ", " + runningType + ", " + device + ", " + taskDevice);
                                response.close();
                                return;
                            }

                            String res = response.body().string();
                            JSONObject object = new JSONObject(res);
                            response.close();
                            if (!object.has("data")) {
                                Logger.info(ModuleName, "Check response status, data is error: " + taskDevice);
                                return;
                            }
                            JSONObject obj = object.getJSONObject("data");
                            // Only an explicit "online": false closes the view. A missing "online"
                            // key does not.
                            if (obj.has("online") &&  !obj.optBoolean("online")){
                                Logger.info(ModuleName, "Check " + type + " device[" + currentDevice + "] is offline, will to close it");
                                String name = type.equals(GlobalDefine.TypeVNC) ? "VNC" : "监控";
                                request(type, GlobalDefine.ActionClose, "设备已掉线，关闭" + name);
                                return;
                            }
                            if (!type.equals(GlobalDefine.TypeVNC)) {
                                Logger.info(ModuleName, "Check response status, type is changed: " + taskDevice + ", " + type);
                                return;
                            }
                            JSONObject vncStatus = obj.optJSONObject("vncStatus");
                            if (vncStatus == null) {
                                Logger.info(ModuleName, "Check response status, vnc status is missing: " + taskDevice);
                                return;
                            }
                            int statusCode = vncStatus.optInt("vncStatus", 0);
                            // For VNC, any status code other than 2 asks Qt to close the view. A
                            // missing vncStatus field reads as 0 and closes it too.
                            if (statusCode != 2) {
                                Logger.info(ModuleName, "Check " + type + " device[" + currentDevice + "] status is " + statusCode + ", will to close it");
                                request(type, GlobalDefine.ActionClose, "设备状态已变化，关闭VNC");
                            }
                        } catch (IOException | JSONException  e) {
                            Logger.debug(ModuleName, "Check " + type + " response error: " + e);
                        }
                    }
                });
            }
        }, new TaskUtil.Callback() {
            @Override
            public void callback(Bundle data) {
                Logger.info(ModuleName, "Task is finished: " + data.getString("type") + ", " + data.getString("device"));
            }
        }, new TaskUtil.Condition() {
            @Override
            public boolean condition(Bundle data) {
                // Returns false as soon as the running view changes type or runningTask switches
                // to another device.
                return runningType.equals(type) && runningTask.getData().getString("device").equals(device);
            }
        });
        // The data is filled in after the task is built, but before runInterval is called, so the
        // first round already sees it.
        Bundle data = runningTask.getData();
        data.putString("device", device);
        data.putString("session", session);
        data.putString("address", address);
        data.putString("type", type);
        TaskUtil.runInterval(runningTask, 10000);
    }

    @Override
    protected void onPause() {
        Logger.debug(ModuleName, "---------------QtUtilActivity onPause---------------");
        super.onPause();
        // 全局移除系统默认的动画
        stopTransition();

        // The observer is removed on every pause, and onResume registers it again only if a view
        // is open with the "auto" direction.
        mRotationObserver.stopObserver();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        Logger.debug(ModuleName, "---------------QtUtilActivity onStop---------------");
        super.onStop();
        stopTransition();
    }

    @Override
    public void finish() {
        Logger.debug(ModuleName, "---------------QtUtilActivity finish---------------");

        super.finish();
        stopTransition();
    }
    @Override
    protected void onDestroy() {
        Logger.debug(ModuleName, "---------------QtUtilActivity onDestroy---------------");
        // Ends the whole process with status 0, which stops the native Qt side along with the
        // activity.
        System.exit(0);
        super.onDestroy();
    }

    /**
     * Implemented in native code. Its answers come back through the static `response` method.
     */
    public native void request(String type, String action, String params);
}
