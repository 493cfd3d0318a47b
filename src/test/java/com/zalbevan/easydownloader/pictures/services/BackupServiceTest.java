/*
 * Runs BackupService for one user against a routed LocalServer that serves paged media lists and
 * the files those lists point to. It then checks what lands under Pictures/<user> and
 * Movies/<user>, the final notification and the Dropbox share. Phone.setUp prepares the device
 * before each case, and Phone.await polls until the service stops itself. The server is closed
 * only when a case created one, since the refusal case builds none.
 */
package com.zalbevan.easydownloader.pictures.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.zalbevan.easydownloader.pictures.LocalServer;
import com.zalbevan.easydownloader.pictures.Phone;
import com.zalbevan.easydownloader.pictures.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer site;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    @After
    public void tearDown() throws Exception {
        if (site != null) {
            site.close();
        }
    }

    /**
     * Builds one media-list item in the JSON shape the service pages through. Images carry a
     * low_resolution URL and videos a standard_resolution URL.
     */
    private static String image(String id, String url) {
        return "{\"id\":\"" + id + "\",\"type\":\"image\",\"images\":{\"low_resolution\":{\"url\":\"" + url + "\"}}}";
    }

    private static String video(String id, String url) {
        return "{\"id\":\"" + id + "\",\"type\":\"video\",\"videos\":{\"standard_resolution\":{\"url\":\"" + url + "\"}}}";
    }

    /**
     * Expected files sit in a folder named after the user inside the given public directory.
     */
    private static File saved(String type, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(type), "anna/" + name);
    }

    @Test
    public void pagesTheUsersMediaIntoPicturesAndMoviesSkippingWhatExists() throws Exception {
        // The first page reports more_available and ends with id 2, so the next request must be
        // max_id=2. Images listed at s320x320 are expected to be fetched from the s1080x1080 path,
        // and the ?sig query must not reach the file name.
        site = LocalServer.routeSite()
                .page("/anna/media?max_id=", "{\"more_available\":true,\"items\":["
                        + image("1", "{base}/s320x320/one.jpg?sig=1") + "," + video("2", "{base}/v/two.mp4") + "]}")
                .page("/anna/media?max_id=2", "{\"more_available\":false,\"items\":["
                        + image("3", "{base}/s320x320/three.jpg") + "," + video("4", "{base}/v/four.mp4") + "]}")
                .page("/s1080x1080/one.jpg", "one").page("/v/two.mp4", "two").page("/s1080x1080/three.jpg", "new")
                .page("/v/four.mp4", "four");
        // A three.jpg already on disk containing "old" must survive the run, which shows existing
        // files are skipped rather than overwritten.
        saved(Environment.DIRECTORY_PICTURES, "three.jpg").getParentFile().mkdirs();
        Files.write(saved(Environment.DIRECTORY_PICTURES, "three.jpg").toPath(), "old".getBytes());
        Intent start = new Intent(app, BackupService.class).putExtra("userName", "anna").putExtra("dropbox", false);

        BackupService service = Robolectric.buildService(BackupService.class, start).create().startCommand(0, 1).get();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("one", new String(Files.readAllBytes(saved(Environment.DIRECTORY_PICTURES, "one.jpg").toPath())));
        assertEquals("two", new String(Files.readAllBytes(saved(Environment.DIRECTORY_MOVIES, "two.mp4").toPath())));
        assertEquals("four", new String(Files.readAllBytes(saved(Environment.DIRECTORY_MOVIES, "four.mp4").toPath())));
        assertEquals("old", new String(Files.readAllBytes(saved(Environment.DIRECTORY_PICTURES, "three.jpg").toPath())));
        // The service's notification under id 25565 must end with the complete2 text.
        Notification done = shadowOf(notifications).getNotification(25565);
        assertEquals(app.getString(R.string.complete2), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void userWithNoMediaEndsAfterOnePageWithTheCompletionIcon() throws Exception {
        site = LocalServer.routeSite().page("/anna/media?max_id=", "{\"more_available\":false,\"items\":[]}");
        Intent start = new Intent(app, BackupService.class).putExtra("userName", "anna").putExtra("dropbox", false);

        BackupService service = Robolectric.buildService(BackupService.class, start).create().startCommand(0, 1).get();

        Phone.await(() -> shadowOf(service).isStoppedBySelf());
        // Exactly one list request shows that more_available false ends the paging even when there
        // are no items.
        assertEquals(1, site.served("/anna/media?max_id="));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.mipmap.ic_action_download, shadowOf(notifications).getNotification(25565).getSmallIcon().getResId());
    }

    @Test
    public void aSecondBackupStartedDuringTheFirstLeavesTheFirstWhole() throws Exception {
        site = LocalServer.routeSite()
                .page("/anna/media?max_id=", "{\"more_available\":false,\"items\":[" + image("1", "{base}/s320x320/one.jpg") + "]}")
                .page("/bob/media?max_id=", "{\"more_available\":false,\"items\":[" + video("2", "{base}/v/bob.mp4") + "]}")
                .page("/s1080x1080/one.jpg", "one").page("/v/bob.mp4", "bob");
        Intent anna = new Intent(app, BackupService.class).putExtra("userName", "anna").putExtra("dropbox", false);
        Intent bob = new Intent(app, BackupService.class).putExtra("userName", "bob").putExtra("dropbox", false);
        // Anna's backup starts with start id 1, and Bob's is then delivered as id 2 straight
        // through onStartCommand.
        BackupService service = Robolectric.buildService(BackupService.class, anna).create().startCommand(0, 1).get();

        service.onStartCommand(bob, 0, 2);

        // A stop with id 2 means the last start was handled. Both users' files must then be
        // complete, so the second start did not cut the first one short.
        Phone.await(() -> shadowOf(service).getStopSelfId() == 2);
        assertEquals("one", new String(Files.readAllBytes(saved(Environment.DIRECTORY_PICTURES, "one.jpg").toPath())));
        assertEquals("bob", new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "bob/bob.mp4").toPath())));
    }

    @Test
    public void dropboxIsHandedFilesItCanOpen() throws Exception {
        site = LocalServer.routeSite()
                .page("/anna/media?max_id=", "{\"more_available\":false,\"items\":[" + image("1", "{base}/s320x320/one.jpg") + "]}")
                .page("/s1080x1080/one.jpg", "one");
        // With dropbox set to true, the service ends by starting a share activity.
        Intent start = new Intent(app, BackupService.class).putExtra("userName", "anna").putExtra("dropbox", true);

        BackupService service = Robolectric.buildService(BackupService.class, start).create().startCommand(0, 1).get();

        Phone.await(() -> shadowOf(service).isStoppedBySelf());
        Intent share = shadowOf(app).getNextStartedActivity();
        // The shared URI must open through the app's content resolver and return the saved bytes.
        try (InputStream in = app.getContentResolver().openInputStream(share.getClipData().getItemAt(0).getUri())) {
            assertEquals("one", new String(in.readAllBytes()));
        }
    }

    @Test
    public void userNameThatLeavesTheFoldersIsRefused() {
        Intent start = new Intent(app, BackupService.class).putExtra("userName", "../x").putExtra("dropbox", false);
        // Only create() runs, so that onStartCommand can be called directly and its return value
        // checked.
        BackupService service = Robolectric.buildService(BackupService.class, start).create().get();

        // A user name of "../x" would leave the media folders, so the service returns
        // START_NOT_STICKY and stops itself at once.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
