/*
 * Drives QtUtilActivity through the page's channel. Each request makes the browser start
 * QtUtilActivity, and switchedTo() hands that intent to the one controller kept in qt. The tests
 * then check the scripts that reached the page and the intent that returns control to the browser.
 * The check tests also start a Python status server on a free port, which reads device states from
 * a temporary JSON file that a test can rewrite to make the view close. served() counts the
 * matching lines in that file's ".requests" companion.
 */
package com.dalterix.monitoriot;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;

import com.dalterix.monitoriot.utils.ActivityUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static com.dalterix.monitoriot.utils.GlobalDefine.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** No test destroys QtUtilActivity: its onDestroy ends the process, as on a device. */
public class QtViewTest extends PageTest {
    /**
     * Built on the first switch and reused by later ones, so every test works with one
     * QtUtilActivity that is only paused and resumed.
     */
    private ActivityController<QtUtilActivity> qt;
    /**
     * Null unless the test called startServer; state is the device file passed to that server.
     */
    private Process server;
    private File state;

    @After
    public void stopServer() {
        // Ends the Python server; tests without one leave server null.
        if (server != null) server.destroy();
    }

    /** Starts QtUtilActivity from the intent that the switch sent, or hands it to the running view. */
    private QtUtilActivity switchedTo() {
        // Pops the next intent the browser started, so each switch uses up one launch; a request
        // that started none fails here with a NullPointerException.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(QtUtilClass, intent.getComponent().getClassName());
        if (qt == null) {
            // setup() runs create, start and resume, so the first switch also starts the Qt side,
            // whose "initialize" report the open test expects first.
            qt = Robolectric.buildActivity(QtUtilActivity.class, intent).setup();
        } else {
            // A later switch reaches the running view the way a running activity gets one: paused,
            // handed the intent through onNewIntent, then resumed.
            qt.pause().newIntent(intent).resume();
        }
        // Runs the main-looper work that the lifecycle and the request posted, so replies are on
        // the page before the caller looks.
        idle();
        return qt.get();
    }

    private QtUtilActivity open(String type, String params) {
        request(type, ActionOpen, params);
        QtUtilActivity view = switchedTo();
        // The open reply must be the newest script, so it comes from the switched view handling
        // the request, not from the request call itself.
        assertEquals(js(type, ActionOpen, CODE_RESULT_SUCCESS, "opened"), page.get(page.size() - 1));
        return view;
    }

    private void assertBackToBrowser() {
        // The way back carries IntentParam holding only ActionQuitQtUtil, and the view must have
        // set runningType to an empty string.
        Intent back = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserClass, back.getComponent().getClassName());
        assertArrayEquals(new String[]{ActionQuitQtUtil}, back.getStringArrayExtra(IntentParam));
        assertEquals("", qt.get().runningType);
    }

    @Test
    public void openWaitsForTheQtSideAndPushesTheLogLevelFirst() {
        request(TypeDirection, ActionConfig, "[\"horizontal\"]");
        // Direction is set before opening and its reply is dropped, so page holds only what open
        // produces.
        page.clear();
        QtUtilActivity view = open(TypeVNC, "[\"127.0.0.1:5900\",\"-t\",\"secret\"]");

        // Order matters: the Qt side reports initialize, the log level goes out next, and only
        // then is the open answered.
        assertEquals(List.of(js(SystemName, "initialize", CODE_RESULT_SUCCESS, ""),
                js(TypeLogger, ActionSetLevel, CODE_RESULT_SUCCESS, "3"),
                js(TypeVNC, ActionOpen, CODE_RESULT_SUCCESS, "opened")), page);
        assertEquals(TypeVNC, view.runningType);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, view.getRequestedOrientation());
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "isLocalVnc"));
    }

    @Test
    public void autoDirectionFollowsTheRotateSwitchAfterAPause() {
        // With the rotation setting at 0 before auto is chosen, auto starts in PORTRAIT.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        request(TypeDirection, ActionConfig, "[\"auto\"]");
        QtUtilActivity view = open(TypeMonitor, "[\"rtsp://camera/1\",\"-p\",\"main\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, view.getRequestedOrientation());

        // The pause and resume come first, so the view must still follow the setting after being
        // resumed.
        qt.pause().resume();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Sent by hand so that any observer of the rotation setting hears the value written above.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, view.getRequestedOrientation());
    }

    @Test
    public void quitOrErrorReturnsToTheBrowserAndHeartComesStraightBack() {
        open(TypeMonitor, "[\"rtsp://camera/1\",\"-p\",\"main\"]");
        request(TypeMonitor, ActionHeart, "[\"ping\",\"1\"]");
        // Heart also goes through a switch, and its reply repeats the params array as its message.
        switchedTo();
        assertEquals(js(TypeMonitor, ActionHeart, CODE_RESULT_SUCCESS, "[\"ping\",\"1\"]"), page.get(page.size() - 1));

        page.clear();
        request(TypeMonitor, ActionClose, "[]");
        switchedTo();
        assertBackToBrowser();
        // Close returns to the browser without writing any script to the page.
        assertTrue(page.isEmpty());

        // A bare string is not a JSON array: the switch still happens, and the view answers with
        // CODE_PARAMS_ERROR and goes back.
        request(TypeMonitor, ActionOpen, "rtsp://camera/1");
        switchedTo();
        assertBackToBrowser();
        assertEquals(List.of(js(TypeMonitor, ActionOpen, CODE_PARAMS_ERROR, "params is not a JSON array")), page);
    }

    private String startServer(String devices) throws Exception {
        state = File.createTempFile("devices", ".json");
        Files.writeString(state.toPath(), devices);
        int port;
        // Binding port 0 gives a free port number; the socket is closed again so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/status_server.py", String.valueOf(port), state.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect until the server listens, up to 200 tries 50 ms apart, about 10 s in
        // all.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return "http://127.0.0.1:" + port;
    }

    private long served(String part) {
        try {
            // A missing file counts as 0, so a wait for 1 holds until the first request is
            // written; each line that contains part counts once.
            Path noted = Path.of(state + ".requests");
            return Files.exists(noted) ? Files.readAllLines(noted).stream().filter(line -> line.contains(part)).count() : 0;
        } catch (Exception e) {
            // Rethrown unchecked so that served() can be called inside BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** One 10 s round of the check, waiting for its status request to be answered. */
    private void round(String device, long expected) throws InterruptedException {
        idle();
        // Moves the clock one 10 s period so the check's timer fires once; the idle before it runs
        // work that is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> served("deviceID=" + device) == expected);
        // A short pause after the count rises gives the answer time to be handled before the next
        // round or assertion.
        Thread.sleep(100);
    }

    @Test
    public void vncCheckSendsHeartbeatsFollowsTheNewestDeviceAndClosesOnStatusChange() throws Exception {
        String address = startServer("{\"dev1\": {\"online\": true, \"vncStatus\": {\"vncStatus\": 2}},"
                + " \"dev2\": {\"online\": true, \"vncStatus\": {\"vncStatus\": 2}}}");
        open(TypeVNC, "[\"127.0.0.1:5900\",\"-p\",\"secret\"]");
        request(TypeVNC, ActionCheck, "[\"" + address + "\",\"s1\",\"dev1\"]");
        switchedTo();
        // The first check asks for dev1's status and sends a heartbeat for session s1 straight
        // away.
        await(() -> served("deviceID=dev1") == 1 && served("heartbeat?SESSION=s1") == 1);
        for (int round = 2; round <= 5; round++) {
            round("dev1", round);
        }
        // Rounds 2 to 5 add no heartbeat and round 6 brings the second, so a heartbeat goes out
        // every fifth round, 50 s of clock.
        assertEquals(1, served("heartbeat"));
        round("dev1", 6);
        await(() -> served("heartbeat") == 2);

        // A new check for dev2 replaces the one for dev1: after dev2's second round, dev1 still
        // has 6 requests and no activity has been started.
        request(TypeVNC, ActionCheck, "[\"" + address + "\",\"s1\",\"dev2\"]");
        switchedTo();
        await(() -> served("deviceID=dev2") == 1);
        round("dev2", 2);
        assertEquals(6, served("deviceID=dev1"));
        assertNull(shadowOf(browser).getNextStartedActivity());

        // dev2's vncStatus changes from 2 to 1, so the answer to the next round closes the view.
        Files.writeString(state.toPath(), "{\"dev2\": {\"online\": true, \"vncStatus\": {\"vncStatus\": 1}}}");
        round("dev2", 3);
        await(() -> qt.get().runningType.isEmpty());
        assertBackToBrowser();
    }

    @Test
    public void monitorCheckClosesTheViewWhenTheDeviceGoesOffline() throws Exception {
        String address = startServer("{\"cam\": {\"online\": true}}");
        open(TypeMonitor, "[\"rtsp://camera/1\",\"-p\",\"main\"]");
        request(TypeMonitor, ActionCheck, "[\"" + address + "\",\"s1\",\"cam\"]");
        switchedTo();
        await(() -> served("deviceID=cam") == 1);
        // Lets the first answer be handled; an online device keeps the view running.
        Thread.sleep(100);
        assertFalse(qt.get().runningType.isEmpty());

        // Going offline makes the next round close the view and return to the browser.
        Files.writeString(state.toPath(), "{\"cam\": {\"online\": false}}");
        round("cam", 2);
        await(() -> qt.get().runningType.isEmpty());
        assertBackToBrowser();
    }
}
