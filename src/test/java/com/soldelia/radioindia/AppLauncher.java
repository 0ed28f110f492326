package com.soldelia.radioindia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does, with Robolectric as its host, and prints each screen it
 * reaches. Run by the README's start command, not by its test command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Rule
    public final RadioHost host = new RadioHost();

    @Test
    public void start() {
        // The launch intent opens the splash screen first.
        Activity activity = host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        print(activity);
        // Follows each started screen until the station list. This loop does not end if the list
        // is never reached.
        while (!activity.getClass().getSimpleName().equals("StationsActivity")) {
            activity = host.start(host.next());
            print(activity);
        }
        // the server's notices show after the loading wheel
        RadioHost.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        System.out.println("== notice");
        print(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    private static void print(Activity activity) {
        RadioHost.await(() -> true);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped together with everything inside it.
        if (!view.isShown()) {
            return;
        }
        // Only text views with text are printed, indented under their screen.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
