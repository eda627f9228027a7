/*
 * Holds string and integer constants shared by the utilities: message type and action names,
 * intent extra keys, log file names, result codes, and the activity names and class names used in
 * ActivityUtil's registry.
 */
package com.dalterix.monitoriot.utils;

public class GlobalDefine {
    public static final String TypeAssertFile = "AssertFile";
    public static final String TypeInnerFile = "InnerFile";
    public static final String TypeStorageBase64 = "StorageBase64";
    public static final String TypeStorageFile = "StorageFile";
    public static final String TypeHttp = "Http";
    public static final String TypeQrCodeScan = "QrCode";
    public static final String TypeLocalScan = "LocalScan";
    public static final String TypeNotify = "Notify";
    public static final String TypeOpenChooser = "Chooser";
    public static final String TypeLanguage = "Language";
    public static final String TypeDomain = "Domain";
    public static final String TypeMonitor = "Monitor";
    public static final String TypeVNC = "VNC";
    public static final String TypeLogger = "Logger";
    public static final String TypeCommand = "Command";
    public static final String TypeDirection = "Direction";

    public static final String ConfigName = "Config";
    public static final String SystemName = "Main";
    public static final String IntentCommand = "command";
    /**
     * Key of the String[] extra that ActivityUtil.switchTo writes and that getParams and
     * getParamValue read.
     */
    public static final String IntentParam = "params";
    public static final String ChannelName = ".android";
    public static final String LogFilePath = "android.monitoriot.log";
    public static final String LogBakPath = "android.monitoriot.log1";

    public static final String ActionHeart = "heart";
    public static final String ActionCheck = "Check";
    public static final String ActionLogin = "login";
    public static final String ActionRead = "read";
    public static final String ActionWrite = "write";
    public static final String ActionDownload = "download";
    public static final String ActionInstall = "install";
    public static final String ActionExport = "export";
    public static final String ActionSetLevel = "setLevel";
    public static final String ActionOpen = "open";
    public static final String ActionClose = "close";
    public static final String ActionConfig = "config";
    public static final String ActionChooseFile = "chooseFile";
    public static final String ActionChooseFolder = "chooseFolder";
    public static final String ActionQuitQtUtil = "QuitQtUtil";
    public static final String ActionResumeByWeb = "ResumeByWeb";
    public static final String ActionCancel = "cancel";

    // 返回结果类型
    public static final int CODE_PARAMS_ERROR    = -1; // 参数错误
    public static final int CODE_RESULT_FAILED   = -2; // 操作失败
    public static final int CODE_NO_PERMISSION   = -3; // 没有权限
    public static final int CODE_RESULT_CANCEL   = -4; // 取消操作

    /**
     * Failure codes are negative and success is 0, so a sign check separates them; -100 covers
     * errors without a specific code.
     */
    public static final int CODE_RESULT_SUCCESS = 0; // 操作成功
    public static final int CODE_UNKNOWN_ERROR   = -100; // 未定义错误

    /**
     * Text forms of the outcome, alongside the numeric codes above.
     */
    public static final String ResultSuccess = "success";
    public static final String ResultFailed = "failed";

    // Activities
    public static final String MainActivity = "Browser";
    /**
     * ActivityUtil maps the name MainActivity ("Browser") to this class. FileUtil's private-file,
     * asset, picker and install helpers look up that name and fail when it has no live instance.
     */
    public static final String BrowserClass = "com.dalterix.monitoriot.BrowserActivity";
    public static final String BrowserView = "WebView";
    public static final String QtUtilActivity = "QtUtil";
    /**
     * ActivityUtil's constructor passes these class names to Class.forName, so they must be the
     * fully qualified names of the real activity classes; QtUtil is registered under the name
     * QtUtilActivity.
     */
    public static final String QtUtilClass = "com.dalterix.monitoriot.QtUtilActivity";
}
