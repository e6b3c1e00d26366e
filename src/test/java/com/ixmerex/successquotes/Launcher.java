package com.ixmerex.successquotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import quotesserver.QuotesServer;

/**
 * The start. The app's host is Android; here Robolectric is its host, and this does the host's
 * part: it serves a folder of quote images with the quotes server stand-in, starts the activity
 * that the manifest names as launcher, lets the app run and prints which screen is open and what
 * it shows. Usage: Launcher [folder of images].
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) throws Exception {
        System.setProperty("quotes.images", args.length > 0 ? args[0] : "stubs/images");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Lets the app run, its clock keeping pace, until the condition holds or ten seconds pass. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the activity that the intent names, as the host does. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static File copies() {
        return RuntimeEnvironment.getApplication().getDir("com.ixmerex.successquotes", Context.MODE_PRIVATE);
    }

    @Test
    public void start() throws Exception {
        QuotesServer server = new QuotesServer(new File(System.getProperty("quotes.images", "stubs/images")), 0);
        server.useAsProxy();
        Context context = RuntimeEnvironment.getApplication();
        Activity[] open = {start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()))};
        waitFor(() -> {
            Intent next = shadowOf(open[0]).getNextStartedActivity();
            if (next != null) {
                open[0] = start(next);
            }
            ImageView image = open[0].findViewById(R.id.im);
            return open[0].findViewById(R.id.re).getVisibility() == View.VISIBLE
                    || image != null && image.getDrawable() != null && copies().list().length > 0;
        });

        Activity activity = open[0];
        System.out.println("Open screen: " + activity.getClass().getSimpleName());
        Button retry = activity.findViewById(R.id.re);
        if (retry.getVisibility() == View.VISIBLE) {
            System.out.println("It shows the retry button: " + retry.getText());
        }
        ImageView image = activity.findViewById(R.id.im);
        if (image != null && image.getDrawable() != null) {
            String[] served = server.requests.stream().filter(uri -> uri.contains("/images/")).toArray(String[]::new);
            System.out.println("It shows the quote image " + served[served.length - 1] + " ("
                    + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() + ")");
            System.out.println("Local copies: " + Arrays.toString(copies().list()));
        }
        server.stop();
    }
}
