/*
 * Tests VideoActivity opened for a clip served by LocalServer, with an uploader name, a post id
 * and an image URL as extras. Before each test the server holds the clip bytes and the launcher
 * icon as the post image, and the activity is fully set up; after each test the server is closed.
 * Save, share, wallpaper and shortcut are driven through menu clicks, and press answers the
 * dialogs. Work done on the app's worker threads is waited for with Phone.await, which idles the
 * main looper every 20 ms for up to 10 seconds.
 */
package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    /**
     * Recreated in setUp for every test; one test overwrites its videoUrl field directly.
     */
    private VideoActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // The image bytes are read from the launcher icon by a relative path, so the tests need
        // the project root as their working directory.
        server = new LocalServer()
                .file("/v/clip.mp4", "video bytes".getBytes())
                .file("/p/display.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        activity = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra("url", server.url("/v/clip.mp4")).putExtra("userName", "anna")
                .putExtra("postUrl", "B1").putExtra("mediaUrl", server.url("/p/display.png"))).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Collects EditTexts depth-first in child order, so in the save dialog index 0 is the folder
     * field and index 1 is the file name.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Idles the main looper after the click so the dialog is showing before its fields are read.
     */
    private List<EditText> openSaveDialog() {
        shadowOf(activity).clickMenuItem(R.id.save_item);
        shadowOf(Looper.getMainLooper()).idle();
        return editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * The framework and AppCompat AlertDialog are unrelated classes, so the button is fetched
     * through whichever type the dialog has; any other Dialog type fails the cast.
     */
    private static void press(Dialog dialog, int button) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheVideoInALoop() {
        VideoView video = activity.findViewById(R.id.vodView1);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(server.url("/v/clip.mp4"), shadow.getVideoURIString());

        // Pausing first and then firing completion shows that the completion handler itself
        // restarts playback, ending in START.
        video.pause();
        shadow.getOnCompletionListener().onCompletion(null);

        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void saveAsksForStorageFirst() {
        // Without the storage permission, saving only requests it and queues nothing.
        shadowOf(activity).clickMenuItem(R.id.save_item);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void saveQueuesIntoThePickedFolderAndRemembersIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<EditText> fields = openSaveDialog();
        // The default folder is the public Movies directory, and the default name is the clip's
        // file name without ".mp4".
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString(), fields.get(0).getText().toString());
        assertEquals("clip", fields.get(1).getText().toString());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        fields.get(0).setText(folder.toString());
        fields.get(1).setText("holiday");

        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The single queued request keeps the source URL and writes into the chosen folder with
        // ".mp4" added back, so "holiday" becomes holiday.mp4.
        DownloadManager.Request request = Phone.downloads().getRequest(0);
        assertEquals(server.url("/v/clip.mp4"), shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(new File(folder, "holiday.mp4")), shadowOf(request).getDestination());
        // Reopening the dialog shows the folder picked last time.
        assertEquals(folder.toString(), openSaveDialog().get(0).getText().toString());
    }

    @Test
    public void cancelledSaveQueuesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSaveDialog();

        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void saveWithTheDownloadManagerDisabledIsTold() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This works because Phone.setUp installed the package; once it is disabled, confirming
        // shows the download_manager toast and queues nothing.
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        openSaveDialog();

        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.download_manager), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void shareSendsTheCachedVideoThroughTheFileProvider() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.share_item);

        // The clip is fetched on a worker thread, so the test waits for a started chooser before
        // reading the shared stream.
        Phone.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri video = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", video.getScheme());
        assertEquals("com.zalbevan.easydownloader.pictures", video.getAuthority());
        // The cached copy in the external cache dir must hold exactly the bytes the server sent.
        assertEquals("video bytes", new String(Files.readAllBytes(new File(activity.getExternalCacheDir(), "clip.mp4").toPath())));
    }

    @Test
    public void aFailedShareDownloadSharesNothing() throws Exception {
        // Points the activity at a path the server never registered.
        activity.videoUrl = server.url("/v/gone.mp4");

        shadowOf(activity).clickMenuItem(R.id.share_item);

        // Waits until that path has been requested once, then gives the worker 300 ms and runs the
        // looper so that a late share would show up; none may start.
        Phone.await(() -> server.served("/v/gone.mp4") == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void setAsWallpaperUsesThePostImageAfterConfirming() throws Exception {
        // A static field, cleared so the wait below ends only on this test's wallpaper.
        WallpaperShadow.wallpaper = null;
        shadowOf(activity).clickMenuItem(R.id.setWallpaper);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        Phone.await(() -> WallpaperShadow.wallpaper != null);
        // The post image is the launcher icon, and the test expects the bitmap set as wallpaper to
        // be 48 pixels wide.
        assertEquals(48, WallpaperShadow.wallpaper.getWidth());
    }

    @Test
    public void homeShortcutIsBroadcastWithTheGivenName() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.shortcut_item);
        List<EditText> name = editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        // The shortcut name defaults to the userName extra.
        assertEquals("anna", name.get(0).getText().toString());
        name.get(0).setText("Anna's post");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        Phone.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Anna's post", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent post = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the post built from the postUrl extra "B1".
        assertEquals("android-app://com.instagram.android/https/instagram.com/p/B1/", post.getDataString());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void settingsOpensMainActivityAndBackOpensInstagram() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Phone.installApp("com.instagram.android");
        // With the package installed, back starts its launcher activity and finishes; the null
        // check then confirms nothing else was started.
        activity.onBackPressed();

        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
