package com.dalterix.monitoriot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here: Robolectric resolves the launcher intent and brings that
 * activity up as Android would, then this prints what came up. Run with
 * mvn test -Dtest=Launcher (see the README); it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * The activity comes from the manifest's launcher entry, so this follows whichever activity is
     * marked there.
     */
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        System.out.println("Launched " + activity.getClass().getName() + " from " + launch);
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Prints the view tree depth first, two more spaces per level. A WebView line adds its last
     * loaded URL and its WebChannel interface.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            line += " url=" + shadowOf(web).getLastLoadedUrl()
                    + " channel=" + shadowOf(web).getJavascriptInterface("WebChannel");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
