/*
 * Drives the QuotesList screen against a QuotesServer that is set as the JVM's HTTP proxy, so the
 * app's own URLs reach it. Each test opens the screen through open(), or sets server itself.
 * tearDown stops that server, which restores the earlier system properties, and destroys the
 * shared ImageLoader so the next test starts uninitialised. The images in stubs/images are told
 * apart by width, so shows() can tell which one is on screen.
 */
package com.ixmerex.successquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import quotesserver.QuotesServer;

@RunWith(RobolectricTestRunner.class)
public class QuotesListTest {
    /**
     * Each test gets a new empty folder, so a server that serves it counts 0 images until a test
     * copies one in.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * tearDown calls stop() on this without a null check, so every test has to assign it.
     */
    private QuotesServer server;

    /**
     * The proxy properties are set before setup() runs the activity's creation, so requests made
     * while the screen opens already go to this server.
     */
    private QuotesList open(File images) throws Exception {
        server = new QuotesServer(images, 0);
        server.useAsProxy();
        return Robolectric.buildActivity(QuotesList.class).setup().get();
    }

    /** Waits until the screen shows image NN of stubs/images, which is 180 + 20 * NN pixels wide. */
    private static boolean shows(Activity activity, int number) throws Exception {
        ImageView image = activity.findViewById(R.id.im);
        // Image 3 is 180 + 20 * 3 = 240 pixels wide and image 1 is 200. This returns false if
        // Launcher.waitFor's ten seconds pass without a match.
        return Launcher.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 180 + 20 * number);
    }

    /** The gallery takes the first image and refuses to store the second, as a full device does. */
    private static void refuseSecondGalleryInsert(Activity activity) {
        // Only the content URI ending in /2, which the second gallery insert receives, throws. The
        // first insert, at /1, still succeeds.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), () -> {
            throw new SecurityException("refused");
        });
    }

    @After
    public void tearDown() {
        // ImageLoader.getInstance() is a process-wide singleton, so leaving it initialised would
        // carry one test's setup into the next.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        server.stop();
    }

    @Test
    public void opensOnTheLastImageAndShowsItFromItsCopyNextTime() throws Exception {
        // stubs/images holds three images, so the screen opens on image 3, the last one.
        assertTrue(shows(open(new File("stubs/images")), 3));
        // The exact URI can be rebuilt because Util.getRandom() stays the same for the session, as
        // UtilTest checks.
        assertTrue(server.requests.contains("http://www.quotes-server.example/android/successQuotes/images/SuccessQuotes-03.jpg?" + Util.getRandom()));
        File copy = new File(Launcher.copies(), "qc-03.jpg");
        assertTrue(Launcher.waitFor(() -> copy.length() > 0));

        // Clearing the list lets the second screen be checked alone: no /images/ request means
        // image 3 came from its local copy.
        server.requests.clear();
        assertTrue(shows(Robolectric.buildActivity(QuotesList.class).setup().get(), 3));
        assertFalse(server.requests.toString().contains("/images/"));
    }

    @Test
    public void retryTellsWhyTheCountIsMissingAndAsksAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so that it can be put back before the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        File images = temporaryFolder.getRoot();
        QuotesList list = open(images);
        Button retry = list.findViewById(R.id.re);
        assertTrue(Launcher.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        assertEquals(list.getString(R.string.errorNetwork), retry.getText().toString());

        // online, the server counts "0"
        shadowOf(connectivity).setActiveNetworkInfo(online);
        retry.performClick();
        // With the network back and zero images counted, retry shows again, this time with
        // R.string.retry instead of the network error.
        assertTrue(Launcher.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        assertEquals(list.getString(R.string.retry), retry.getText().toString());

        // With one image, the server counts 1, so the next retry shows image 1 (200 pixels wide)
        // and hides the button.
        Files.copy(new File("stubs/images/SuccessQuotes-01.jpg").toPath(), new File(images, "SuccessQuotes-01.jpg").toPath());
        retry.performClick();
        assertTrue(shows(list, 1));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void retryShowsForANonNumberOrNoAnswer() throws Exception {
        // A second server on a free port answers every path with the five bytes "three", which is
        // not a number.
        HttpServer words = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        words.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("three".getBytes());
            exchange.close();
        });
        words.start();
        QuotesList list = open(temporaryFolder.getRoot());
        System.setProperty("http.proxyPort", String.valueOf(words.getAddress().getPort()));
        Button retry = list.findViewById(R.id.re);
        assertTrue(Launcher.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        assertEquals(list.getString(R.string.retry), retry.getText().toString());

        // Once stopped, the server gives no answer at all, and the screen is expected to show the
        // same retry text as for a non-number.
        words.stop(0);
        retry.performClick();
        assertTrue(Launcher.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        assertEquals(list.getString(R.string.retry), retry.getText().toString());
    }

    @Test
    public void leavingTheScreenCancelsItsRequest() throws Exception {
        server = new QuotesServer(new File("stubs/images"), 0);
        server.useAsProxy();
        // The controller is kept, because the test drives pause, stop and destroy itself.
        ActivityController<QuotesList> controller = Robolectric.buildActivity(QuotesList.class).setup();
        // one task at a time, so the answer waits for the destroy
        while (server.requests.isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(50);
        }
        // The looper is not advanced during this sleep, so the server's answer can come back while
        // nothing on the main thread handles it yet.
        Thread.sleep(200);
        controller.pause().stop().destroy();
        // Twenty steps of 20 ms, in both virtual and real time, give any result that was posted
        // after the destroy a chance to run.
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // An empty ImageView shows that nothing was loaded into the destroyed screen.
        assertNull(((ImageView) controller.get().findViewById(R.id.im)).getDrawable());
    }

    @Test
    public void nextAndBackWrapAround() throws Exception {
        QuotesList list = open(new File("stubs/images"));
        // taps before the count has loaded move nothing
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.back).performClick();
        // In this sequence, back counts up and next counts down, wrapping around: back from 3 goes
        // to 1, next from 1 goes to 3, and next from 3 goes to 2.
        assertTrue(shows(list, 3));
        list.findViewById(R.id.back).performClick();
        assertTrue(shows(list, 1));
        list.findViewById(R.id.next).performClick();
        assertTrue(shows(list, 3));
        list.findViewById(R.id.next).performClick();
        assertTrue(shows(list, 2));
    }

    @Test
    public void theSeventhTapShowsTheInterstitialThenTheChosenImage() throws Exception {
        QuotesList list = open(new File("stubs/images"));
        assertTrue(shows(list, 3));
        // The private countAd field is read by reflection, since the screen exposes no count.
        Field countAd = QuotesList.class.getDeclaredField("countAd");
        countAd.setAccessible(true);
        for (int tap = 1; tap <= 7; tap++) {
            list.findViewById(R.id.next).performClick();
        }
        // Seven next taps from 3 go 2, 1, 3, 2, 1, 3, 2. The interstitial closes at once when
        // shown, so image 2 still appears.
        assertEquals(0, countAd.getInt(list));
        assertTrue(shows(list, 2));
    }

    @Test
    public void saveTellsWhetherTheGalleryTookTheImage() throws Exception {
        QuotesList list = open(new File("stubs/images"));
        // A save before the image has loaded is expected to give the errorSave toast.
        list.findViewById(R.id.save).performClick();
        assertEquals(list.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(list, 3));
        list.findViewById(R.id.save).performClick();
        assertEquals(list.getString(R.string.successSave), ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(list.getContentResolver()).getInsertStatements().get(0).getUri());

        // From here on, the second gallery insert throws, so this save must report errorSave.
        refuseSecondGalleryInsert(list);
        list.findViewById(R.id.save).performClick();
        assertEquals(list.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheImageWithTheStoreLink() throws Exception {
        QuotesList list = open(new File("stubs/images"));
        list.findViewById(R.id.share).performClick();
        // A share before the image has loaded gives the same errorSave toast as a save.
        assertEquals(list.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(list, 3));
        list.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(list.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(list.getString(R.string.shareText) + "https://play.google.com/store/apps/details?id=com.ixmerex.successquotes", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared stream is the URI of the first gallery insert, /1.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        refuseSecondGalleryInsert(list);
        list.findViewById(R.id.share).performClick();
        // When the gallery insert is refused, no chooser is started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
