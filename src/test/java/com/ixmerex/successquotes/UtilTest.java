/*
 * Checks Util's text, random and image-saving helpers, along with Network.get. Before each test, a
 * QuotesServer serving stubs/images is set as the JVM's HTTP proxy, and after each test it is
 * stopped. Each test therefore starts with an empty server.requests to count against.
 */
package com.ixmerex.successquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

import quotesserver.QuotesServer;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Only a path, no host, because saveImage is handed the path of the image it fetches.
     */
    private static final String IMAGE = "/android/successQuotes/images/SuccessQuotes-01.jpg";

    private final Context context = RuntimeEnvironment.getApplication();
    private QuotesServer server;

    @Before
    public void setUp() throws Exception {
        server = new QuotesServer(new File("stubs/images"), 0);
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void isNullTakesBlankAndNullLikeTexts() {
        // Each value counts as null: blank text, and "null", "undefined" or "NaN" in any case or
        // padded with spaces. Text such as "0" does not.
        for (String text : new String[] {null, "", "  ", "null", " NULL ", "undefined", "NaN"}) {
            assertTrue(text, Util.isNull(text));
        }
        assertFalse(Util.isNull("0"));
    }

    @Test
    public void getPostfixKeepsTheExtensionWithoutQuery() {
        // Surrounding spaces and the query are dropped. The next check shows that only the last
        // dot counts, not a dot in a folder name.
        assertEquals(".jpg", Util.getPostfix(" /a/b-01.jpg?x=1 "));
        assertEquals(".png", Util.getPostfix("/a.b/c.png"));
    }

    @Test
    public void getRandomStaysForTheSession() {
        String random = Util.getRandom();
        assertEquals(random, Util.getRandom());
        assertTrue(Long.parseLong(random) <= 100000);
    }

    @Test
    public void saveImageDownloadsOnlyWhenToldOrMissing() {
        // With "0" as the last argument, an image is downloaded only when no copy exists. The
        // request counts go 1, then 1 again because the copy is reused, then 2 when "1" forces a
        // download.
        assertEquals("1", Util.saveImage(context, "qc", "01", IMAGE, "0"));
        assertTrue(new File(Launcher.copies(), "qc-01.jpg").length() > 0);
        assertEquals(1, server.requests.size());

        assertEquals("1", Util.saveImage(context, "qc", "01", IMAGE, "0"));
        assertEquals(1, server.requests.size());
        assertEquals("1", Util.saveImage(context, "qc", "01", IMAGE, "1"));
        assertEquals(2, server.requests.size());

        // A "null" number and an image the server answers with 404 each return "0".
        assertEquals("0", Util.saveImage(context, "qc", "null", IMAGE, "1"));
        assertEquals("0", Util.saveImage(context, "qc", "09", "/android/successQuotes/images/SuccessQuotes-09.jpg", "1"));
        // an answer that is no image, which a device decodes to null, leaves no copy to be taken
        // as saved later
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // count.jsp answers with "3", which is text and not an image.
        assertEquals("0", Util.saveImage(context, "qc", "04", "/android/successQuotes/count.jsp", "1"));
        assertFalse(new File(Launcher.copies(), "qc-04.jsp").exists());
    }

    @Test
    public void networkGetReturnsTheServersAnswer() throws Exception {
        // stubs/images holds three images, and an empty JSONArray means no body is posted.
        assertEquals("3", Network.get(context, "http://www.quotes-server.example/android/successQuotes/count.jsp", new JSONArray()));
    }
}
