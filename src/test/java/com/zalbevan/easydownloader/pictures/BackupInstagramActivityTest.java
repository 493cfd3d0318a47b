/*
 * Drives the backup screen and its download service under Robolectric against a LocalServer that
 * answers for the profile site through the JVM proxy, so the activity's HTTP requests reach the
 * pages set up in setUp. The activity pages through the profile listing, leaves out media already
 * on disk or with other endings, and puts the remaining URLs in an intent for
 * BackupDownloadService. The service tests then run such intents themselves and check the files on
 * external storage, the final notification and the share to Dropbox. Other tests cover the toasts,
 * the running-service guard, the Enter key, the remembered name and the share menu.
 */
package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupInstagramActivityTest {

    /** The code names each file after the last 38 characters of its URL. */
    private static final String ONE = "photo_one_0123456789abcdefghijklm.jpg";
    private static final String TWO = "video_two_0123456789abcdefghijklm.mp4";
    private static final String OLD = "photo_old_0123456789abcdefghijklm.jpg";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer site;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // Two-page listing: the first page says more is available and the second says not, and in
        // every listing here the next page's max_id equals the id of the last item on the page
        // before (1 here). OLD's media file serves "new", so a test can tell whether a stored copy
        // was overwritten; "/empty" lists nothing.
        site = LocalServer.routeSite()
                .page("/anna?__a=1", "{\"moreAvailable\":true,\"userMedia\":[" + item("1", "image", "images", "{base}/m/" + ONE) + "]}")
                .page("/anna/media?max_id=1", "{\"more_available\":false,\"items\":["
                        + item("2", "video", "videos", "{base}/m/" + TWO) + "," + item("3", "image", "images", "{base}/m/" + OLD) + "]}")
                .page("/m/" + ONE, "one").page("/m/" + TWO, "two").page("/m/" + OLD, "new")
                .page("/empty?__a=1", "{\"moreAvailable\":false,\"userMedia\":[]}");
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    /**
     * Builds one listing entry; kind is the key the URL sits under ("images" or "videos"), and a
     * {base} in url is replaced with the server address by page().
     */
    private static String item(String id, String type, String kind, String url) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"" + kind + "\":{\"standard_resolution\":{\"url\":\"" + url + "\"}}}";
    }

    /**
     * Where the service is expected to put a file: a folder named after the user inside the public
     * directory of the given type.
     */
    private static File saved(String type, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(type), "anna/" + name);
    }

    private static BackupInstagramActivity open(Intent intent) {
        return Robolectric.buildActivity(BackupInstagramActivity.class, intent).setup().get();
    }

    /**
     * Clicks the third child of the first view in the content frame, so reordering the top-level
     * children of the backup layout breaks every test that calls this.
     */
    private static void pressBackup(BackupInstagramActivity activity) {
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(2).performClick();
    }

    @Test
    public void backupListsTheUsersNewMediaAndTheServiceSavesThem() throws Exception {
        // OLD is on disk before the backup, so the expected list holds only ONE and TWO even
        // though the listing returns all three.
        saved(Environment.DIRECTORY_PICTURES, OLD).getParentFile().mkdirs();
        Files.write(saved(Environment.DIRECTORY_PICTURES, OLD).toPath(), "old".getBytes());
        BackupInstagramActivity activity = open(new Intent(app, BackupInstagramActivity.class).putExtra("UserName", "anna"));

        pressBackup(activity);

        // The service start is awaited rather than checked straight after the click, since the
        // click returns before the listing has been fetched.
        Phone.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals(BackupDownloadService.class.getName(), backup.getComponent().getClassName());
        assertEquals("anna", backup.getStringExtra("userName"));
        assertEquals(java.util.Arrays.asList(site.url("/m/" + ONE), site.url("/m/" + TWO)), backup.getStringArrayListExtra("list"));

        // The captured intent is run in a service built by Robolectric, because the shadowed
        // application only records startService calls and does not run the service.
        Robolectric.buildService(BackupDownloadService.class, backup).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The run counts as finished once the notification with id 25565 shows the text of
        // R.string.complete2; only then are the files read.
        Phone.await(() -> {
            Notification n = shadowOf(notifications).getNotification(25565);
            return n != null && app.getString(R.string.complete2).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // Images land under Pictures and videos under Movies; OLD was never listed, so its stored
        // copy still reads "old" and not the server's "new".
        assertEquals("one", new String(Files.readAllBytes(saved(Environment.DIRECTORY_PICTURES, ONE).toPath())));
        assertEquals("two", new String(Files.readAllBytes(saved(Environment.DIRECTORY_MOVIES, TWO).toPath())));
        assertEquals("old", new String(Files.readAllBytes(saved(Environment.DIRECTORY_PICTURES, OLD).toPath())));
    }

    @Test
    public void linksWithAnotherEndingAreLeftOutAndTheRestListed() throws Exception {
        // Of four items over two pages only the .jpg and .mp4 links are kept, in listing order,
        // and the .mov and .png ones are dropped; the second page is asked for with max_id=2, the
        // id of the first page's last item.
        site.page("/cara?__a=1", "{\"moreAvailable\":true,\"userMedia\":[" + item("1", "video", "videos", "{base}/m/clip.mov")
                        + "," + item("2", "image", "images", "{base}/m/" + ONE) + "]}")
                .page("/cara/media?max_id=2", "{\"more_available\":false,\"items\":[" + item("3", "image", "images", "{base}/m/photo.png")
                        + "," + item("4", "video", "videos", "{base}/m/" + TWO) + "]}");
        BackupInstagramActivity activity = open(new Intent(app, BackupInstagramActivity.class).putExtra("UserName", "cara"));

        pressBackup(activity);

        Phone.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(Arrays.asList(site.url("/m/" + ONE), site.url("/m/" + TWO)), shadowOf(app).getNextStartedService().getStringArrayListExtra("list"));
    }

    @Test
    public void serviceOverwritesNothingForAnotherEndingAndHandsDropboxOpenableFiles() throws Exception {
        // The intent is built by hand with the dropbox flag and lists one .jpg and one .png link;
        // the .png is served too, so any skipping comes from the service and not from a 404.
        Intent backup = new Intent(app, BackupDownloadService.class).putExtra("userName", "anna").putExtra("dropbox", true)
                .putStringArrayListExtra("list", new ArrayList<>(Arrays.asList(site.url("/m/" + ONE), site.url("/m/photo.png"))));
        site.page("/m/photo.png", "png");

        Robolectric.buildService(BackupDownloadService.class, backup).create().startCommand(0, 1);

        // The share for Dropbox starts an activity once the run is done; its ClipData holds a
        // single item, the .jpg, whose URI opened through the content resolver gives the saved
        // bytes.
        Phone.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("one", new String(Files.readAllBytes(saved(Environment.DIRECTORY_PICTURES, ONE).toPath())));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(1, share.getClipData().getItemCount());
        try (InputStream in = app.getContentResolver().openInputStream(share.getClipData().getItemAt(0).getUri())) {
            assertEquals("one", new String(in.readAllBytes()));
        }
    }

    @Test
    public void serviceRestartedWithoutAnIntentStopsItself() {
        BackupDownloadService service = Robolectric.buildService(BackupDownloadService.class).create().get();

        // Calls onStartCommand directly with a null intent and the retry flag, the case where
        // there is no list and no user name to read.
        service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1);

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void enterKeyStartsTheBackupToo() throws Exception {
        BackupInstagramActivity activity = open(new Intent(app, BackupInstagramActivity.class).putExtra("UserName", "anna"));

        ((EditText) activity.findViewById(R.id.user_name)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        Phone.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(BackupDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void emptyNameAndNothingNewAreTold() throws Exception {
        // An empty UserName extra leaves the field blank, and the click only shows the
        // R.string.user_name toast.
        BackupInstagramActivity activity = open(new Intent(app, BackupInstagramActivity.class).putExtra("UserName", ""));
        pressBackup(activity);
        assertEquals(app.getString(R.string.user_name), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.user_name)).setText("empty");
        pressBackup(activity);
        // The empty listing has no items, so the activity toasts no_files and starts no service;
        // the toast is awaited because it only follows the fetch.
        Phone.await(() -> app.getString(R.string.no_files).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRunningBackupIsNotStartedAgain() {
        // Faking a running BackupDownloadService in the ActivityManager's list makes the click
        // toast currently_downloading before any request, so the profile page's served count stays
        // 0.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackupDownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        BackupInstagramActivity activity = open(new Intent(app, BackupInstagramActivity.class).putExtra("UserName", "anna"));

        pressBackup(activity);

        assertEquals(app.getString(R.string.currently_downloading), ShadowToast.getTextOfLatestToast());
        assertEquals(0, site.served("/anna?__a=1"));
    }

    @Test
    public void remembersTheLastNameAndShowsDropboxOnlyWhenInstalled() throws Exception {
        // The first instance starts with no Dropbox package, so that view is GONE; the name typed
        // before pause and stop comes back in a fresh instance.
        ActivityController<BackupInstagramActivity> first = Robolectric.buildActivity(BackupInstagramActivity.class).setup();
        assertEquals(View.GONE, first.get().findViewById(R.id.dropbox).getVisibility());
        ((EditText) first.get().findViewById(R.id.user_name)).setText("anna");
        first.pause().stop();

        // Installing the package between the two instances turns the view VISIBLE, so the check is
        // made when the activity is set up.
        Phone.installPackage("com.dropbox.android");
        BackupInstagramActivity second = Robolectric.buildActivity(BackupInstagramActivity.class).setup().get();

        assertEquals("anna", ((EditText) second.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.dropbox).getVisibility());
    }

    @Test
    public void shareItemRecommendsTheApp() {
        BackupInstagramActivity activity = open(new Intent(app, BackupInstagramActivity.class));

        // The started intent wraps an ACTION_SEND in EXTRA_INTENT, and the item also toasts
        // R.string.thanks.
        shadowOf(activity).clickMenuItem(R.id.share);

        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
    }
}
