/*
 * Checks the clipboard download service: a post link copied to the clipboard makes it fetch that
 * page from a LocalServer, whose og: meta tags give the media URL and the author's line, and then
 * either queue a DownloadManager request or, in zoom mode, open a viewer. The service is created
 * and started fresh in setUp, and each test changes preferences before its copy. Also covered are
 * a second copy arriving while the first page is still loading, the media scan after a finished
 * download and the foreground notification's stop action.
 */
package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class DownloadModeServiceTest {

    /**
     * Three placeholders: the og: type (image or video), the media path under /media/, and the
     * word in the description; e.g. the photo page points at {base}/media/pic_n.jpg?x=1, and
     * page() fills in {base}.
     */
    private static final String POST = "<html><head>\n<meta property=\"og:%s\" content=\"{base}/media/%s\">\n"
            + "<meta property=\"og:description\" content=\"anna's %s on Instagram\">\n</head></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private DownloadModeService service;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        server = new LocalServer()
                .page("/instagram/p/photo", String.format(POST, "image", "pic_n.jpg?x=1", "photo"))
                .page("/instagram/p/video", String.format(POST, "video", "clip_n.mp4", "video"));
        // The service is started before each test so it is already running when copy() sets the
        // clipboard.
        service = Robolectric.buildService(DownloadModeService.class).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Setting plain text as the primary clip is what the service reacts to; the clip label is left
     * empty.
     */
    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private static File in(String type, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(type), name);
    }

    @Test
    public void copiedPhotoIsQueuedIntoPicturesAndScannedWhenDone() throws Exception {
        copy(server.url("/instagram/p/photo"));

        Phone.await(() -> Phone.downloads().getRequestCount() == 1);
        DownloadManager.Request request = Phone.downloads().getRequest(0);
        // The request keeps the query (?x=1) while the file name drops it, and with default
        // preferences pic_n.jpg goes straight into Pictures; the title is the author, "anna",
        // followed by the photo string.
        assertEquals(server.url("/media/pic_n.jpg?x=1"), shadowOf(request).getUri().toString());
        assertEquals(in(Environment.DIRECTORY_PICTURES, "pic_n.jpg").getPath(), shadowOf(request).getDestination().getPath());
        assertEquals("anna " + app.getString(R.string.photo), shadowOf(request).getTitle().toString());

        // The completion broadcast is sent by hand; after it the service passes the saved path to
        // the media scanner, which ShadowMediaScannerConnection records.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Phone.await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(in(Environment.DIRECTORY_PICTURES, "pic_n.jpg").getPath()));
    }

    @Test
    public void aSecondCopyDuringTheFirstPageLeavesTheFirstWhole() throws Exception {
        // hold() sends the photo page's first byte, counts down photoAsked, then stalls until
        // release reaches zero; the video link is copied in that gap.
        CountDownLatch photoAsked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.hold("/instagram/p/photo", photoAsked, release);

        copy(server.url("/instagram/p/photo"));
        assertTrue(photoAsked.await(10, TimeUnit.SECONDS));
        copy(server.url("/instagram/p/video"));
        // The video is queued while the photo page is still stalled, so the photo request becomes
        // the second one, and its URI and title must still be the photo's, not mixed with the
        // later copy.
        Phone.await(() -> Phone.downloads().getRequestCount() == 1);
        release.countDown();

        Phone.await(() -> Phone.downloads().getRequestCount() == 2);
        assertEquals(server.url("/media/pic_n.jpg?x=1"), shadowOf(Phone.downloads().getRequest(1)).getUri().toString());
        assertEquals("anna " + app.getString(R.string.photo), shadowOf(Phone.downloads().getRequest(1)).getTitle().toString());
    }

    @Test
    public void videoGoesIntoTheAuthorsFolderWhenFolderIsOff() throws Exception {
        // With downolad_folder false the video goes into a folder named after the author under
        // Movies, here Movies/anna/clip_n.mp4.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downolad_folder", false).commit();

        copy(server.url("/instagram/p/video"));

        Phone.await(() -> Phone.downloads().getRequestCount() == 1);
        assertEquals(in(Environment.DIRECTORY_MOVIES, "anna/clip_n.mp4").getPath(),
                shadowOf(Phone.downloads().getRequest(0)).getDestination().getPath());
    }

    @Test
    public void zoomModeOpensTheImageOrTheVideo() throws Exception {
        // With zoom_mode on and downolad off, each copy opens a viewer and queues nothing: the
        // photo goes to FullScreenImageActivity with its URL and the video to VideoActivity with
        // the author name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("zoom_mode", true).putBoolean("downolad", false).commit();

        copy(server.url("/instagram/p/photo"));
        Phone.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent image = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(server.url("/media/pic_n.jpg?x=1"), image.getStringExtra("url"));

        copy(server.url("/instagram/p/video"));
        Phone.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("anna", video.getStringExtra("userName"));
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void foregroundNotificationStopsThroughPreferencesActivity() {
        // The foreground notification has id 1 and two actions; the second action's PendingIntent
        // opens PreferencesActivity with close set to true.
        Notification notification = shadowOf(service).getLastForegroundNotification();

        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(2, notification.actions.length);
        Intent stop = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(PreferencesActivity.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("close", false));
    }
}
