/*
 * Exercises the full-screen image viewer: setUp opens it on a picture served by a routed
 * LocalServer, and each test picks a context-menu item through onContextItemSelected and checks
 * the download request, started intent, toast, wallpaper or page content that follows. shown()
 * reads the WebView's last loadDataWithBaseURL data to tell which image is on screen. The
 * slideshow tests use the profile listing of the user named in the userName text and rotate
 * through its images on a Timer kept in mTask.
 */
package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullScreenImageActivityTest {

    /** Saved pictures are named after the last 38 characters of their URL. */
    private static final String PICTURE = "/m/picture_0123456789abcdefghijklmnop.png";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer site;
    private FullScreenImageActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // The launcher icon, read by a path relative to the module directory, gives real PNG bytes
        // for the served images.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // The listing names 1.png and 2.png, but only 2.png has a file, so /m/1.png answers 404;
        // the slideshow test only checks that each URL reaches the WebView.
        site = LocalServer.routeSite().file(PICTURE, png).file("/m/2.png", png)
                .page("/anna?__a=1", "{\"moreAvailable\":false,\"userMedia\":[" + image("{base}/m/1.png") + "," + image("{base}/m/2.png") + "]}");
        // userName carries the whole description line; the backup test shows only "anna", the part
        // before 's, being passed on.
        activity = Robolectric.buildActivity(FullScreenImageActivity.class, new Intent(app, FullScreenImageActivity.class)
                .putExtra("url", site.url(PICTURE)).putExtra("userName", "anna's photo on Instagram")).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    private static String image(String url) {
        return "{\"id\":\"1\",\"type\":\"image\",\"images\":{\"standard_resolution\":{\"url\":\"" + url + "\"}}}";
    }

    /**
     * Feeds a RoboMenuItem straight into the handler without opening a context menu.
     */
    private void choose(int item) {
        activity.onContextItemSelected(new RoboMenuItem(item));
    }

    private String shown() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsTheImageAndSavesItIntoPictures() {
        assertTrue(shown().contains(site.url(PICTURE)));

        // The request is read without waiting, so the save item queues it during the call;
        // PICTURE.substring(3) drops the "/m/" prefix, leaving the bare file name under Pictures.
        choose(R.id.save);

        DownloadManager.Request request = Phone.downloads().getRequest(0);
        assertEquals(site.url(PICTURE), shadowOf(request).getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PICTURE.substring(3)).getPath(),
                shadowOf(request).getDestination().getPath());
    }

    @Test
    public void backupOpensTheUsersBackup() {
        choose(R.id.backup);

        Intent backup = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackupInstagramActivity.class.getName(), backup.getComponent().getClassName());
        assertEquals("anna", backup.getStringExtra("UserName"));
    }

    private void startSlideshow(String seconds) {
        choose(R.id.slideShow);
        // Types the interval in seconds into the dialog's EditText, presses OK and idles the main
        // looper so work posted by the click runs before the caller checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(seconds);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slideshowShowsTheUsersImagesInTurn() throws Exception {
        startSlideshow("1");

        // With a one-second interval the WebView must show 2.png and, later, 1.png from the
        // listing.
        Phone.await(() -> shown().contains(site.url("/m/2.png")));
        Phone.await(() -> shown().contains(site.url("/m/1.png")));
    }

    @Test
    public void slideshowStartedAgainStopsTheFirst() throws Exception {
        startSlideshow("1");
        // mTask is read straight from the activity, so the field must stay visible to this
        // package.
        Phone.await(() -> activity.mTask != null);
        java.util.Timer first = activity.mTask;

        startSlideshow("1");

        Phone.await(() -> activity.mTask != first);
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows the
        // first timer was cancelled when the second slideshow started.
        assertThrows(IllegalStateException.class, () -> first.schedule(new java.util.TimerTask() {
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void slideshowOfZeroSecondsStartsNone() throws Exception {
        // Zero seconds starts nothing: after 300 ms the listing was never fetched and the first
        // picture is still shown.
        startSlideshow("0");

        Thread.sleep(300);
        assertEquals(0, site.served("/anna?__a=1"));
        assertTrue(shown().contains(site.url(PICTURE)));
    }

    @Test
    public void gogglesAndRepostOpenTheStoreWhenTheAppIsMissing() {
        // Without the target app each item opens that app's store details page; the goggles item
        // also toasts R.string.googles.
        choose(R.id.goggles);
        assertEquals(app.getString(R.string.googles), ShadowToast.getTextOfLatestToast());
        assertEquals("http://play.google.com/store/apps/details?id=com.google.android.apps.unveil",
                shadowOf(activity).getNextStartedActivity().getDataString());

        choose(R.id.rePost);
        assertEquals("http://play.google.com/store/apps/details?id=com.instagram.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void repostSharesTheWatermarkedImageWithInstagram() throws Exception {
        Phone.installApp("com.instagram.android");

        choose(R.id.rePost);

        // The share is awaited; it is an ACTION_SEND bound to the app's package with the image as
        // EXTRA_STREAM.
        Phone.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getComponent().getPackageName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void gogglesGetsTheImageWhenInstalled() throws Exception {
        Phone.installPackage("com.google.android.apps.unveil");

        choose(R.id.goggles);

        Phone.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // When the package is installed, the image goes to its ShareActivity as an EXTRA_STREAM.
        assertEquals("com.google.android.apps.unveil.ShareActivity", share.getComponent().getClassName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void setAsWallpaperUsesTheImage() throws Exception {
        // WallpaperShadow.wallpaper is static and outlives a test, so it is cleared first; the
        // bitmap it then records must be 48 pixels wide.
        WallpaperShadow.wallpaper = null;

        choose(R.id.setWallpaper);

        Phone.await(() -> WallpaperShadow.wallpaper != null);
        assertEquals(48, WallpaperShadow.wallpaper.getWidth());
    }

    @Test
    public void backOpensInstagramAndFinishes() throws Exception {
        Phone.installApp("com.instagram.android");

        // With the app installed, back launches it and finishes the viewer.
        activity.onBackPressed();

        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }
}
