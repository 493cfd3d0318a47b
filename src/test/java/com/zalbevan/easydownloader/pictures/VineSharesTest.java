/*
 * Tests the two plain-text share targets, DownloadVineActivity and VineActivity, against pages
 * served by LocalServer. A page with stream, title and description meta tags should yield one
 * request into the public Movies folder, and a post page with several og:image tags should yield
 * one request per image. share builds the ACTION_SEND intent and sets up the target. queuedTo
 * waits until the download manager holds the given number of requests and returns the newest one's
 * destination. Turning off the "downolad_folder" preference through folderOff moves files into a
 * subfolder.
 */
package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The older share targets: DownloadVineActivity and VineActivity. */
@RunWith(RobolectricTestRunner.class)
public class VineSharesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated for each test; the tests expect a "{base}/..." link in a page to be queued as
     * server.url of the same path.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        server = new LocalServer()
                .page("/vine.co/v/abc", "<html><head><meta property=\"twitter:player:stream\" content=\"{base}/videos/clip7.mp4?v=1\">"
                        + "<meta property=\"twitter:title\" content=\"Al's post on Vine\">"
                        + "<meta property=\"twitter:description\" content=\"Vine by Bo\"></head></html>")
                .page("/post/1", "<html><head><meta property=\"og:image\" content=\"{base}/tumblr_n0a.gif\">"
                        + "<meta property=\"og:image\" content=\"{base}/tumblr_n0b.png\">"
                        + "<meta property=\"og:image\" content=\"{base}/tumblr_n0c.png\"></head></html>");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * A null text or a null subject stands for a share that carries only the other extra.
     */
    private Activity share(Class<? extends Activity> target, String text, String subject) {
        return Robolectric.buildActivity(target, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject)).setup().get();
    }

    private Activity shareVine(Class<? extends Activity> target) {
        // The words around the link check that it is picked out of free text.
        return share(target, "look at this " + server.url("/vine.co/v/abc") + " so good", null);
    }

    /**
     * count is 1-based, so request count - 1 is the newest; the wait fails after 10 seconds if
     * that many requests are never queued.
     */
    private String queuedTo(int count) throws InterruptedException {
        Phone.await(() -> Phone.downloads().getRequestCount() == count);
        return shadowOf(Phone.downloads().getRequest(count - 1)).getDestination().getPath();
    }

    private static String movies(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name).getPath();
    }

    private void folderOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downolad_folder", false).commit();
    }

    @Test
    public void downloadVineQueuesTheStreamIntoMoviesAndCloses() throws Exception {
        Activity activity = shareVine(DownloadVineActivity.class);

        // The file is named after the stream's file name with the query dropped, so
        // ".../clip7.mp4?v=1" becomes clip7.mp4. The title is "Al", taken from "Al's post on
        // Vine", followed by the video string.
        assertEquals(movies("clip7.mp4"), queuedTo(1));
        assertEquals(server.url("/videos/clip7.mp4?v=1"), shadowOf(Phone.downloads().getRequest(0)).getUri().toString());
        assertEquals("Al " + app.getString(R.string.video), shadowOf(Phone.downloads().getRequest(0)).getTitle().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadVineUsesTheTitlesFolderWhenFolderIsOff() throws Exception {
        // With the folder preference off, the file goes into a folder named after the title's
        // author, Al.
        folderOff();

        shareVine(DownloadVineActivity.class);

        assertEquals(movies("Al/clip7.mp4"), queuedTo(1));
    }

    @Test
    public void vineQueuesTheStreamUnderItsAuthorInEitherFolder() throws Exception {
        // VineActivity names the file after the description's author: "Vine by Bo" gives Bo.mp4,
        // or Bo/Bo.mp4 with the folder preference off.
        Activity activity = shareVine(VineActivity.class);
        assertEquals(movies("Bo.mp4"), queuedTo(1));
        // Waits for the first activity to finish before changing the preference, so only the
        // second share sees the change.
        Phone.await(activity::isFinishing);

        folderOff();
        shareVine(VineActivity.class);
        assertEquals(movies("Bo/Bo.mp4"), queuedTo(2));
    }

    @Test
    public void aShareWithTwoLinksTakesTheLastOne() throws Exception {
        // The server does not serve the first link's path; the test expects both targets to use
        // the last link.
        String text = "first " + server.url("/vine.co/v/old") + " then " + server.url("/vine.co/v/abc");

        share(DownloadVineActivity.class, text, null);
        assertEquals(movies("clip7.mp4"), queuedTo(1));
        share(VineActivity.class, text, null);
        assertEquals(movies("Bo.mp4"), queuedTo(2));
    }

    @Test
    public void aSubjectWithoutTextGivesTheHint() throws Exception {
        // A subject without text is expected to give the download_this hint; the toasts can arrive
        // late, so the test waits for two.
        share(DownloadVineActivity.class, null, "Tumblr post");
        share(VineActivity.class, null, "Tumblr post");

        Phone.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.download_this), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void tumblrShareQueuesEveryImage() throws Exception {
        for (Class<? extends Activity> target : java.util.Arrays.asList(DownloadVineActivity.class, VineActivity.class)) {
            // The download manager shadow keeps requests across shares, so it is reset for each
            // target to make the counts start at zero.
            ShadowDownloadManager.reset();

            share(target, server.url("/post/1"), "Tumblr post");

            // Three og:image tags give three requests. The expected folder name is
            // DIRECTORY_PICTURES with the suffix appended directly, with no separator. The png
            // images get ".jpg" names that differ from each other, and the gif keeps ".gif".
            File png = new File(queuedTo(3));
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "tumblr"), png.getParentFile());
            assertTrue(png.getName().endsWith(".jpg"));
            assertNotEquals(shadowOf(Phone.downloads().getRequest(1)).getDestination().getPath(), png.getPath());
            assertTrue(shadowOf(Phone.downloads().getRequest(0)).getDestination().getPath().endsWith(".gif"));
        }
    }

    @Test
    public void otherTextGivesTheHintAndCloses() {
        // Plain text without a link gives the hint and finishes at once, with no waiting.
        Activity activity = share(VineActivity.class, "hello", null);

        assertEquals(app.getString(R.string.download_this), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(share(DownloadVineActivity.class, "hello", null).isFinishing());
    }

    @Test
    public void unmountedStorageIsTold() throws Exception {
        // Overrides the mounted state from Phone.setUp; the sdcard toast is expected and nothing
        // is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        shareVine(DownloadVineActivity.class);

        Phone.await(() -> app.getString(R.string.sdcard).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void downloadVineMenuSharesTheAppAndOpensTheStore() {
        Activity activity = share(DownloadVineActivity.class, "hello", null);

        // The menu's share opens a chooser around an ACTION_SEND, and "more" opens a market
        // search.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).clickMenuItem(R.id.more);
        assertEquals("market://search?q=pub:ExampleDev", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
