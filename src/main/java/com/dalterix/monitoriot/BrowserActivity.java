/*
 * Hosts the page in a WebView and connects it to the Java side. On create it registers itself with
 * ActivityUtil and starts crash and HTTP handling. It then builds a WebView with JavaScript on,
 * tags it BrowserView, binds WebChannel under the name "WebChannel" and loads the configured
 * initial URL. WebChannel later finds the view by that tag to send replies. Chooser and permission
 * results are forwarded to FileUtil and Permission, which reach the callbacks the page's requests
 * left with them.
 */
package com.dalterix.monitoriot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dalterix.monitoriot.utils.ActivityUtil;
import com.dalterix.monitoriot.utils.ConfigUtil;
import com.dalterix.monitoriot.utils.CrashUtil;
import com.dalterix.monitoriot.utils.FileUtil;
import com.dalterix.monitoriot.utils.GlobalDefine;
import com.dalterix.monitoriot.utils.HttpUtil;
import com.dalterix.monitoriot.utils.Permission;

/**
 * The launcher screen: a WebView showing the page, which talks to Java through WebChannel.
 */
public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.onCreate(this);
        CrashUtil.Instance().initialize(this);
        HttpUtil.Instance().initialize(this);

        // ConfigUtil reads its file through this activity, so it is asked only after the
        // registration above.
        ConfigUtil config = ConfigUtil.Instance();
        // Remote debugging of WebView contents is a process-wide static switch, turned on only
        // when the config asks for it.
        if (config.isSupportDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebView webView = new WebView(this);
        // WebChannel.response and the tests find this view by this tag, so changing it stops every
        // reply to the page.
        webView.setTag(GlobalDefine.BrowserView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Bound before loadUrl so the interface is present when the page first loads; page scripts
        // call it by this name.
        webView.addJavascriptInterface(WebChannel.Instance(), "WebChannel");
        webView.loadUrl(config.getInitialUrl());
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtil.onResume(this);
    }

    @Override
    protected void onDestroy() {
        HttpUtil.Instance().destroyed();
        ActivityUtil.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of choosers started by FileUtil.openChooser arrive here and go on to the page's
        // callback.
        FileUtil.onChooserResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A dismissed dialog arrives with empty arrays, which the tests show is reported as not
        // granted.
        Permission.onRequestResult(requestCode, permissions, grantResults);
    }
}
