/*
 * Tests MainService, which reacts to clipboard changes once it has been started. Copied Instagram
 * or Flipagram links are fetched from a LocalServer and become DownloadManager requests, preview
 * activities or toasts. Which outcome happens depends on preferences, storage permission and the
 * download provider's state. The first copy in each test starts the service, later copies only
 * change the clip, and results are awaited through Phone. The foreground-notification cases only
 * create the service and then inspect its actions.
 */
package com.zalbevan.easydownloader.pictures.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zalbevan.easydownloader.pictures.FullScreenImageActivity;
import com.zalbevan.easydownloader.pictures.LocalServer;
import com.zalbevan.easydownloader.pictures.MainActivity;
import com.zalbevan.easydownloader.pictures.Phone;
import com.zalbevan.easydownloader.pictures.R;
import com.zalbevan.easydownloader.pictures.VideoActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creating the service is enough for it to go foreground under id 2. The notification is
     * returned for the action checks.
     */
    private Notification foregroundNotification() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void foregroundNotificationQuitsThroughMainActivityAndOpensDownloads() {
        Notification notification = foregroundNotification();

        // The channel id is the app's package name.
        assertEquals("com.zalbevan.easydownloader.pictures", notification.getChannelId());
        // Without Instagram there are two actions, quit and downloads. Quit sends MainActivity the
        // close extra, and downloads opens the system downloads view.
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.quit), notification.actions[0].title.toString());
        Intent quit = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("close", false));
        assertEquals(app.getString(R.string.downloads), notification.actions[1].title.toString());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void foregroundNotificationOpensInstagramWhenInstalled() throws Exception {
        // Installing Instagram adds a third action in the middle position that launches that
        // package.
        Phone.installApp("com.instagram.android");

        Notification notification = foregroundNotification();

        assertEquals(3, notification.actions.length);
        assertEquals(app.getString(R.string.instagram), notification.actions[1].title.toString());
        assertEquals("com.instagram.android",
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getComponent().getPackageName());
    }

    /**
     * The first %s fills the medium meta, the second chooses og:image or og:video, and the third
     * names the media file under {base}/media. The shared data supplies owner anna, shortcode B1
     * and a display URL.
     */
    private static final String POST = "<html><head><meta name=\"medium\" content=\"%s\">"
            + "<meta property=\"og:%s\" content=\"{base}/media/%s\">"
            + "<script type=\"text/javascript\">window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":"
            + "{\"shortcode_media\":{\"owner\":{\"username\":\"anna\"},\"shortcode\":\"B1\","
            + "\"display_url\":\"{base}/media/display.jpg\"}}}]}};</script></head></html>";

    private LocalServer server;
    /**
     * Records whether the service is running, so copy starts it only once per test.
     */
    private boolean started;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each path carries the site's domain, so the clip reads as that site's link. The
        // Flipagram page offers only a twitter:player:stream meta.
        server = new LocalServer()
                .page("/instagram.com/p/photo", String.format(POST, "image", "image", "photo.jpg"))
                .page("/instagram.com/p/video", String.format(POST, "video", "video", "clip.mp4"))
                .page("/x//flipagram.com/f/1", "<html><head><meta name=\"twitter:player:stream\" "
                        + "content=\"{base}/streams/flip.mp4\"></head></html>");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void copy(String text) {
        if (!started) {
            // The service starts before the first clip is set, so it is already running when the
            // clipboard changes.
            Robolectric.buildService(MainService.class).create().startCommand(0, 1);
            started = true;
        }
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private DownloadManager.Request awaitDownload() throws InterruptedException {
        // Request 0 is the first queued download, and later requests follow in order.
        Phone.await(() -> Phone.downloads().getRequestCount() > 0);
        return Phone.downloads().getRequest(0);
    }

    private static String publicPath(String type, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(type), name).getAbsolutePath();
    }

    @Test
    public void copiedPhotoLinkIsQueuedIntoPictures() throws Exception {
        // The text around the link is ignored. The photo goes into Pictures named after the owner
        // with .jpg, and its title joins the owner with the photo string. No preview opens by
        // default.
        copy("look " + server.url("/instagram.com/p/photo"));

        DownloadManager.Request request = awaitDownload();
        assertEquals(server.url("/media/photo.jpg"), shadowOf(request).getUri().toString());
        assertEquals(publicPath(Environment.DIRECTORY_PICTURES, "anna.jpg"), shadowOf(request).getDestination().getPath());
        assertEquals("anna " + app.getString(R.string.photo), shadowOf(request).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSecondCopyDuringTheFirstIsHandledAfterIt() throws Exception {
        // zoom_mode is on here while downolad keeps its default, so both posts are still queued.
        setPreference("zoom_mode", true);
        CountDownLatch photoAsked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The photo page holds its response from the moment the request arrives until release is
        // counted down, which keeps the first copy busy.
        server.hold("/instagram.com/p/photo", photoAsked, release);

        copy(server.url("/instagram.com/p/photo"));
        assertTrue(photoAsked.await(10, TimeUnit.SECONDS));
        // The video is copied while the photo fetch hangs. The order of the two requests then
        // shows the second clip waited for the first, rather than being lost or running ahead of
        // it.
        copy(server.url("/instagram.com/p/video"));
        Thread.sleep(300);
        release.countDown();

        Phone.await(() -> Phone.downloads().getRequestCount() == 2);
        assertEquals(server.url("/media/photo.jpg"), shadowOf(Phone.downloads().getRequest(0)).getUri().toString());
        assertEquals(server.url("/media/clip.mp4"), shadowOf(Phone.downloads().getRequest(1)).getUri().toString());
    }

    @Test
    public void failedOrLinklessClipsQueueNothingAndCrashNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are collected here, so a crash in the service's
        // background work shows up in the list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            copy(server.url("/instagram.com/p/photo"));
            awaitDownload();
            // Several clips are copied in a row: a link with no scheme, a missing post, a missing
            // Flipagram page and finally a good video.
            copy("see instagram.com/p/photo");
            copy(server.url("/instagram.com/p/gone"));
            copy(server.url("/x//flipagram.com/gone"));
            copy(server.url("/instagram.com/p/video"));

            Phone.await(() -> Phone.downloads().getRequestCount() >= 2);
            assertEquals(server.url("/media/clip.mp4"), shadowOf(Phone.downloads().getRequest(1)).getUri().toString());
            // The count is exactly two and the second request is the video, so none of the bad
            // clips queued anything.
            assertEquals(2, Phone.downloads().getRequestCount());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // The earlier handler is put back so the following tests run with the normal crash
            // behaviour.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void copiedVideoLinkGoesIntoTheUsersMoviesFolderWhenFolderIsOff() throws Exception {
        // With downolad_folder off, the video goes into Movies under a folder named after the
        // owner.
        setPreference("downolad_folder", false);

        copy(server.url("/instagram.com/p/video"));

        DownloadManager.Request request = awaitDownload();
        assertEquals(server.url("/media/clip.mp4"), shadowOf(request).getUri().toString());
        assertEquals(publicPath(Environment.DIRECTORY_MOVIES, "anna/anna.mp4"), shadowOf(request).getDestination().getPath());
        assertEquals("anna " + app.getString(R.string.video), shadowOf(request).getTitle().toString());
    }

    @Test
    public void zoomModeOpensThePreviewOfAPhotoOrAVideo() throws Exception {
        // With zoom_mode on and downolad off, previews open and nothing is queued.
        setPreference("zoom_mode", true);
        setPreference("downolad", false);

        copy(server.url("/instagram.com/p/photo"));
        Phone.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent image = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(server.url("/media/photo.jpg"), image.getStringExtra("url"));
        assertEquals("anna", image.getStringExtra("userName"));
        // The image preview receives the media URL, the owner name and the post's shortcode under
        // postUrl.
        assertEquals("B1", image.getStringExtra("postUrl"));

        copy(server.url("/instagram.com/p/video"));
        Phone.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.url("/media/clip.mp4"), video.getStringExtra("url"));
        // The video preview also receives the post's display picture as mediaUrl.
        assertEquals(server.url("/media/display.jpg"), video.getStringExtra("mediaUrl"));
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void deniedStorageOpensTheAppSettingsAndQueuesNothing() throws Exception {
        // With storage denied, the service shows the writing_permision toast and opens this app's
        // details settings page instead of queueing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        copy(server.url("/instagram.com/p/photo"));

        Phone.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.writing_permision), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void disabledDownloadManagerIsToldAndQueuesNothing() throws Exception {
        // Disabling the download provider's package makes the service warn with the
        // download_manager toast.
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        copy(server.url("/instagram.com/p/photo"));

        Phone.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.download_manager), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void copiedFlipagramLinkQueuesItsStreamIntoMovies() throws Exception {
        // A linkless clip comes first and the Flipagram link second. The single request shows that
        // the first clip queued nothing.
        copy("hello");
        copy(server.url("/x//flipagram.com/f/1"));

        DownloadManager.Request request = awaitDownload();
        assertEquals(1, Phone.downloads().getRequestCount());
        assertEquals(server.url("/streams/flip.mp4"), shadowOf(request).getUri().toString());
        // The stream's file name serves as both the destination in Movies and the request title.
        assertEquals(publicPath(Environment.DIRECTORY_MOVIES, "flip.mp4"), shadowOf(request).getDestination().getPath());
        assertEquals("flip.mp4", shadowOf(request).getTitle().toString());
    }
}
