package com.dalterix.monitoriot;

import android.os.Looper;
import android.webkit.WebView;

import com.dalterix.monitoriot.utils.ActivityUtil;
import com.dalterix.monitoriot.utils.ConfigUtil;
import com.dalterix.monitoriot.utils.GlobalDefine;
import com.dalterix.monitoriot.utils.TaskUtil;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks under Robolectric that the launcher brings up the page with its channel, and how TaskUtil
 * schedules tasks made of a run, a finish and a filter step. The launched browser and the js and
 * idle helpers come from PageTest.
 */
public class BrowserTest extends PageTest {
    @Test
    public void startsFromTheLauncherWithThePageAndItsChannel() {
        assertEquals(BrowserActivity.class.getName(), launch.getComponent().getClassName());
        // WebChannel.response finds the page through this registration.
        assertSame(browser, ActivityUtil.getActivity(GlobalDefine.MainActivity));

        WebView webView = browser.getWindow().getDecorView().findViewWithTag(GlobalDefine.BrowserView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(ConfigUtil.Instance().getInitialUrl(), url);
        // The configured start page is the bundled asset page.
        assertTrue(url.startsWith("file:///android_asset/html/index.html"));
        assertSame(WebChannel.Instance(), shadowOf(webView).getJavascriptInterface("WebChannel"));

        WebChannel.Instance().response("Main", "initialize", 0, "it's \"up\"");
        // response posts its work to the main thread, so idle() is needed before the script shows.
        idle();
        assertEquals(js("Main", "initialize", 0, "it's \"up\""), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void intervalTaskRunsUntilItsFilterFailsThenFinishesOnce() {
        int[] finished = {0};
        TaskUtil.Task task = new TaskUtil.Task(
                data -> data.putInt("runs", data.getInt("runs") + 1),
                data -> finished[0]++,
                data -> data.getInt("runs") < 3);
        assertTrue(TaskUtil.runInterval(task, 100));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, task.getData().getInt("runs"));
        assertEquals(1, finished[0]);
    }

    @Test
    public void waitingTaskRunsOnlyOnceItsFilterHolds() {
        boolean[] ready = {false};
        int[] finished = {0};
        TaskUtil.Task task = new TaskUtil.Task(
                data -> data.putInt("runs", data.getInt("runs") + 1),
                data -> finished[0]++,
                data -> ready[0]);
        TaskUtil.runWithMainThread(task);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, task.getData().getInt("runs"));
        ready[0] = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, task.getData().getInt("runs"));
        assertEquals(1, finished[0]);
    }

    @Test
    public void runIntervalRefusesATaskWithoutAFilter() {
        TaskUtil.Task task = new TaskUtil.Task(data -> data.putBoolean("ran", true));
        assertFalse(TaskUtil.runInterval(task, 100));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(task.getData().getBoolean("ran"));
    }
}
