package com.dalterix.monitoriot;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the Browser from its launcher intent, as Android does, and keeps every script that
 * reaches its page. Each test class runs in a JVM of its own (see the pom), so the app's
 * singletons live through a class's tests as they would through one run of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.PageShadow.class)
public abstract class PageTest {
    /**
     * Static because Robolectric creates the shadows, which have no link to the test;
     * copy-on-write because scripts may be added while a test reads the list.
     */
    protected static final List<String> page = new CopyOnWriteArrayList<>();
    protected Application app;
    protected Intent launch;
    protected BrowserActivity browser;

    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // Recorded before delegating, so ShadowWebView still keeps its own record of the last
            // script.
            page.add(script);
            super.evaluateJavascript(script, resultCallback);
        }
    }

    @Before
    public void startBrowser() {
        // The list is static and outlives each test, so it is emptied before the next one.
        page.clear();
        app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry decides which intent this is, so the test starts the
        // Browser the way a home screen would.
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        browser = Robolectric.buildActivity(BrowserActivity.class, launch).setup().get();
    }

    /** What the page sees for one response. */
    protected static String js(String type, String action, int error, String msg) {
        // JSONObject.quote escapes and double-quotes each string, while the error code stays a
        // bare number: js("a", "b", 0, "") gives window.android.response("a", "b", 0, "").
        return "window.android.response(" + JSONObject.quote(type) + ", " + JSONObject.quote(action) + ", "
                + error + ", " + JSONObject.quote(msg) + ")";
    }

    /** Calls the channel as the page does and returns the last response that reached the page. */
    protected String request(String type, String action, String params) {
        WebChannel.Instance().request(type, action, params);
        idle();
        // The list is not cleared here, so a request that sends no response returns the previous
        // one; null only when nothing has reached the page yet.
        return page.isEmpty() ? null : page.get(page.size() - 1);
    }

    protected static void idle() {
        // Runs only tasks already due; delayed ones wait until the clock is moved on with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries of 50 ms, about 10 s, before the assertion below fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
