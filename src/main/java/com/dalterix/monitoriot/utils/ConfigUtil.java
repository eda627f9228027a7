/*
 * Holds the app's startup settings, the initial page URL and a debug switch, in a lazily created
 * singleton. On first access it applies the bundled config/global.json, and the same parsing can
 * be rerun on any JSON string through loadFromJson.
 */
package com.dalterix.monitoriot.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtil {
    private static ConfigUtil _instance;
    private static final String ConfigFile = "config/global.json";

    private String initialUrl;
    private boolean supportDebug;

    private ConfigUtil() {
        // Defaults to the bundled index page; the millisecond timestamp makes the URL differ on
        // each process start.
        initialUrl = "file:///android_asset/html/index.html?_t=" + System.currentTimeMillis();
        supportDebug = false;
        loadFromFile();
    }

    public static synchronized ConfigUtil Instance() {
        if(_instance == null) {
            _instance = new ConfigUtil();
        }
        return _instance;
    }

    public void loadFromJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // A missing or empty url keeps the current one, and debug and logLevel change only
            // when their keys are present. Malformed JSON fails at parsing, before any setting
            // changes.
            String url = root.optString("url");
            if(!url.isEmpty()) {
                setInitialUrl(url);
            }

            if(root.has("debug")) {
                setSupportDebug(root.optBoolean("debug"));
            }

            if(root.has("logLevel")) {
                Logger.Instance().setLogLevel(root.optInt("logLevel"));
            }
        } catch (JSONException ignored) {
        }
    }

    private void loadFromFile() {
        // Reads through FileUtil's asset reader, which needs the Browser activity registered;
        // without it the reader returns null and the defaults stay.
        String json = FileUtil.readAssertFile(ConfigFile, null);
        if(json == null) return;
        loadFromJson(json);
    }

    public String getInitialUrl() {
        return initialUrl;
    }

    public void setInitialUrl(String initialUrl) {
        this.initialUrl = initialUrl;
    }

    public boolean isSupportDebug() {
        return supportDebug;
    }

    public void setSupportDebug(boolean supportDebug) {
        this.supportDebug = supportDebug;
    }
}
