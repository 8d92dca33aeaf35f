/*
 * Launches the app the way a launcher would, inside Robolectric, after pointing the app's API host
 * at a local VidioServer. Then it runs any started DownloadService work and drains the main
 * looper. Finally it prints the visible widgets of the launched screen as plain lines. The
 * property is set before any activity is built, because ApiHost reads it at each call.
 */
package com.downloader.vidio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import vidio.stub.VidioServer;

/**
 * The start: runs the app's launcher activity under Robolectric, the Android host here, against
 * the stand-in vidio server, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        VidioServer server = VidioServer.start();
        // This must come before buildActivity, or the first requests made while the activity is
        // created would go to the default host.
        System.setProperty("vidio.host", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component, so no screen name is
        // hard-coded; the cast is unchecked, hence the suppression.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Robolectric only records service starts, so without this step downloads started during
        // setup would never run.
        new ServiceHost().deliver(app);
        // Runs the callbacks that setup and the service posted, so the view tree shows their
        // results before printing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + main.getSimpleName() + " (vidio.host=" + server.url() + ")");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are subclasses of TextView, so they are tested before the plain
        // TextView branch, or they would print as text. Toolbar is a ViewGroup, so after its title
        // its children are still walked.
        if (view instanceof Toolbar) {
            System.out.println("title:  " + ((Toolbar) view).getTitle());
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println("field:  [" + edit.getText() + "] hint \"" + edit.getHint() + "\"");
        } else if (view instanceof Button) {
            Button button = (Button) view;
            System.out.println("button: " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("text:   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
