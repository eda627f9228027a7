/*
 * Tracks the app's two known activities by name so other code can find a live instance, start one
 * with string arguments, and tell which one is in front. A lazily created singleton holds two
 * maps, both seeded in the constructor: one from name to class, and one from class to live
 * instance. The activities must call the lifecycle hooks onCreate, onResume and onDestroy to fill
 * and clear the instance slots and to update the two weak references. switchTo reads this state to
 * decide whether to launch, and the static lastActivityArgs remembers the joined arguments of the
 * last launch.
 */
package com.dalterix.monitoriot.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityUtil {
    private static final String ModuleName = "ActivityUtil";
    private static ActivityUtil _instance;
    public static String direction = "";
    private static String lastActivityArgs = "";

    /**
     * Maps the name constants from GlobalDefine to activity classes; a lookup by any other name
     * returns null.
     */
    private WeakHashMap<String, Class> activityClass;
    /**
     * Keys are only the classes seeded in the constructor; a null value means that activity has no
     * live instance.
     */
    private WeakHashMap<Class, Activity> activities;
    /**
     * Set by onCreate and by switchTo, which sets it to the target even while the target is still
     * null; isRunning compares against it.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Holds the activity last passed to onResume; switchTo uses it to see whether the current
     * activity is really in front.
     */
    private WeakReference<Activity> reallyActivity;

    private ActivityUtil() {
        activityClass = new WeakHashMap<>();
        activities = new WeakHashMap<>();
        currentActivity = new WeakReference<>(null);
        reallyActivity = new WeakReference<>(null);
        try {
            // Both classes are loaded before any put, so if either name fails to resolve, no entry
            // is registered and every lookup returns null.
            Class qtutil = Class.forName(GlobalDefine.QtUtilClass);
            Class browser = Class.forName(GlobalDefine.BrowserClass);
            activityClass.put(GlobalDefine.QtUtilActivity, qtutil);
            activityClass.put(GlobalDefine.MainActivity, browser);
            activities.put(qtutil, null);
            activities.put(browser, null);
        } catch (ClassNotFoundException e) {
            Logger.debug(ModuleName, e.toString());
        }
    }

    public static synchronized ActivityUtil Instance() {
        if(_instance == null) {
            _instance = new ActivityUtil();
        }
        return _instance;
    }

    public static void quitSystem() {
        // 关闭所有Activity并退出应用
        for(Map.Entry<Class, Activity> item : Instance().activities.entrySet()) {
            Activity activity = item.getValue();
            if(activity != null) {
                activity.finish();
            }
        }
        System.exit(0);
    }

    public static Activity getActivity(String name) {
        Class type = Instance().activityClass.get(name);
        if(type == null) return null;
        return Instance().activities.get(type);
    }

    public static boolean isRunning(String name) {
        return getActivity(name) == Instance().currentActivity.get();
    }

    public static boolean isRunning(Activity activity) {
        return activity == Instance().currentActivity.get();
    }

    public static String getParamValue(Intent intent, int index) {
        String[] params = intent.getStringArrayExtra(GlobalDefine.IntentParam);
        // Gives "" for a missing array or an index outside it; with params {"a","b"}, index 1
        // gives "b" and index 2 gives "".
        if(index < 0 || params == null || index >= params.length) {
            return "";
        }

        return params[index];
    }

    public static String[] getParams(Intent intent) {
        String[] params = intent.getStringArrayExtra(GlobalDefine.IntentParam);
        if(params == null || params.length == 0) {
            return new String[0];
        }

        return params;
    }

    public static boolean switchTo(String name, String[] args) {
        try {
            Activity current = Instance().currentActivity.get();
            Activity target = getActivity(name);
            Class clazz = Instance().activityClass.get(name);
            if(clazz == null) {
                Logger.debug("WebView","not find class of " + name);
                return false;
            }

            // Null and empty arrays both join to "", so they count as the same arguments;
            // {"a","b"} joins to "a,b".
            String joinedArgs = args == null || args.length == 0 ? "" : TextUtils.join(",", args);
            // The launch is skipped only when the wanted activity is already current, is also the
            // last resumed one, and gets the same joined arguments as last time.
            if(current == target &&
                    current == Instance().reallyActivity.get() &&
                    joinedArgs.equals(lastActivityArgs)) {
                Logger.debug("WebView", "ignore, switch args is same");
                return true;
            }

            lastActivityArgs = joinedArgs;
            Intent intent = new Intent(current, clazz);
            intent.putExtra(GlobalDefine.IntentParam, args);
            // Set before starting; if the target has no instance yet, this becomes null until a
            // later onCreate sets it.
            Instance().currentActivity = new WeakReference<>(target);
            current.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(ModuleName, e.toString());
            return false;
        }
    }

    private static void setExcludeFromRecents(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager == null) return;
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        // Acts only when the app has exactly two tasks: the first stays in the recents list and
        // the second is hidden from it.
        if(tasks != null && tasks.size() == 2) {
            tasks.get(0).setExcludeFromRecents(false);
            tasks.get(1).setExcludeFromRecents(true);
        }
    }

    // activity生命周期变化
    public static void onResume(Activity activity) {
        setExcludeFromRecents(activity);
        Instance().reallyActivity = new WeakReference<>(activity);
    }

    public static void onCreate(Activity activity) {
        Class type = activity.getClass();
        // Only classes seeded in the constructor are recorded, so other activities never enter the
        // map.
        if(Instance().activities.containsKey(type)) {
            Instance().activities.put(type, activity);
        }

        setExcludeFromRecents(activity);
        Instance().currentActivity = new WeakReference<>(activity);
    }

    public static void onDestroy(Activity activity) {
        for(Map.Entry<Class, Activity> item : Instance().activities.entrySet()) {
            // Clears only the first slot that holds this activity; the class key stays, so a later
            // onCreate can fill it again.
            if(activity.equals(item.getValue())) {
                item.setValue(null);
                break;
            }
        }
    }
}
