/*
 * Drives MainActivity under Robolectric. With a network, it must start QuotesList and finish.
 * Without one, it must show the retry button with the network error, hide the progress view and
 * start nothing. A retry click after a connected network appears must then start QuotesList.
 */
package com.ixmerex.successquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void onlineOpensTheQuotesAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper through 500 ms of virtual time, so that work the activity posted or
        // delayed has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(QuotesList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsTheNetworkErrorUntilARetryFindsTheNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, Network.isOnline returns false, which is the offline case
        // here.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Button retry = activity.findViewById(R.id.re);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(activity.getString(R.string.errorNetwork), retry.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
        // getNextStartedActivity gives null here, meaning no screen was started while offline.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A connected Wi-Fi network makes isConnected true, so the click on retry finds a network
        // this time.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(QuotesList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
