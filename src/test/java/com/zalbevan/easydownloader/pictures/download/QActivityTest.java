/*
 * Drives QActivity under Robolectric against a LocalServer that serves Instagram-style,
 * TikTok-style and plain file pages. Links reach the activity through a share intent, or through
 * the clipboard plus the paste button. Each case then waits through Phone and checks one of these:
 * the queued download's source URL and Downloads path, the toast shown, the activity started, or
 * that nothing was queued. MediaParserTest reuses the two page templates.
 */
package com.zalbevan.easydownloader.pictures.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import com.zalbevan.easydownloader.pictures.LocalServer;
import com.zalbevan.easydownloader.pictures.Phone;
import com.zalbevan.easydownloader.pictures.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QActivityTest {

    /**
     * The %s takes the whole shortcode_media object. The tests expect any "{base}" inside it to
     * end up as the server's own address.
     */
    static final String SHARED_DATA = "<html><body><script type=\"text/javascript\">window._sharedData = "
            + "{\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":%s}}]}};</script></body></html>";
    /**
     * The %s is the author name. contentUrl keeps "{base}" for the server or the caller to fill
     * in.
     */
    static final String TIKTOK = "<html><body><script id=\"videoObject\" type=\"application/json\">"
            + "{\"author\":{\"name\":\"%s\"},\"contentUrl\":\"{base}/v/tt.mp4\"}</script></body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private QActivity activity;

    @Before
    public void setUp() throws Exception {
        // Writing to external storage is granted up front, so the permission check never blocks
        // the downloads under test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The evil post's username "../../x" would point the saved file outside Downloads. The PDF
        // path is a bare file link with no media markup at all.
        server = new LocalServer()
                .page("/instagram/p/one", String.format(SHARED_DATA, "{\"owner\":{\"username\":\"anna\"},"
                        + "\"is_video\":false,\"display_url\":\"{base}/m/one.jpg\"}"))
                .page("/instagram/p/evil", String.format(SHARED_DATA, "{\"owner\":{\"username\":\"../../x\"},"
                        + "\"is_video\":false,\"display_url\":\"{base}/m/one.jpg\"}"))
                .page("/tiktok.com/@bob/video/1", String.format(TIKTOK, "bob"))
                .page("/files/report.pdf", "%PDF");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void start(Intent intent) {
        // setup() carries the activity through create, start and resume, so its views and menu
        // exist before any click.
        activity = Robolectric.buildActivity(QActivity.class, intent).setup().get();
    }

    /**
     * The clip is set before the click because the paste handler reads the clipboard at that
     * moment.
     */
    private void paste(String clip) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", clip));
        activity.findViewById(R.id.paste).performClick();
    }

    private static String inDownloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).getAbsolutePath();
    }

    /**
     * The destination must be the full absolute path made from the public Downloads folder and the
     * given name.
     */
    private void assertQueued(long id, String url, String name) {
        assertEquals(url, shadowOf(Phone.downloads().getRequest(id)).getUri().toString());
        assertEquals(inDownloads(name), shadowOf(Phone.downloads().getRequest(id)).getDestination().getPath());
    }

    @Test
    public void sharedPostIsSavedIntoDownloadsAndTheFieldClearsWhenDone() throws Exception {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server.url("/instagram/p/one")));
        EditText field = activity.findViewById(R.id.urlEditText);
        assertEquals(server.url("/instagram/p/one"), field.getText().toString());

        // The clip holds no link, yet the post already in the field is what gets fetched, so the
        // field's text is what is used.
        paste("anything");

        Phone.await(() -> Phone.downloads().getRequestCount() == 1);
        assertQueued(0, server.url("/m/one.jpg"), "anna.jpg");
        // Id 0 is the request just queued, and its completion broadcast is what empties the field.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Phone.await(() -> field.getText().length() == 0);
    }

    @Test
    public void pastedTikTokLinkSavesTheVideoUnderItsAuthor() throws Exception {
        start(new Intent());

        paste(server.url("/tiktok.com/@bob/video/1"));

        Phone.await(() -> Phone.downloads().getRequestCount() == 1);
        assertQueued(0, server.url("/v/tt.mp4"), "bob.mp4");
    }

    @Test
    public void pastedFileLinkSavesTheFileUnderItsName() throws Exception {
        start(new Intent());

        paste(server.url("/files/report.pdf"));

        Phone.await(() -> Phone.downloads().getRequestCount() == 1);
        assertQueued(0, server.url("/files/report.pdf"), "report.pdf");
    }

    @Test
    public void nameOutsideDownloadsIsDropped() throws Exception {
        start(new Intent());

        paste(server.url("/instagram/p/evil"));

        // Waiting until the page has been served proves the fetch ran. The half-second sleep then
        // gives any download time to be queued before the count is checked.
        Phone.await(() -> server.served("/instagram/p/evil") == 1);
        Thread.sleep(500);
        assertEquals(0, Phone.downloads().getRequestCount());
    }

    @Test
    public void clipWithoutALinkIsAWrongUrl() {
        start(new Intent());

        // Plain words and then a clip holding only a content URI each raise a toast. That makes
        // two toasts, and the last one reads wrong_url.
        paste("just words");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("", android.net.Uri.parse("content://media/external/images/1")));
        activity.findViewById(R.id.paste).performClick();

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wrong_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkIsToldAndNothingIsFetched() {
        // With no active network the paste stops before any request, so the server records zero
        // hits on the file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(new Intent());

        paste(server.url("/files/report.pdf"));

        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.served("/files/report.pdf"));
    }

    @Test
    public void menuOpensPrivacyAndInstagramOrItsStorePage() throws Exception {
        start(new Intent());

        shadowOf(activity).clickMenuItem(R.id.privacy);
        assertEquals("https://privacy-policy.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
        // Without Instagram installed, the menu item opens its store page. After the install, the
        // same item launches the app's own package.
        shadowOf(activity).clickMenuItem(R.id.instagram_item);
        assertEquals("http://play.google.com/store/apps/details?id=com.instagram.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        Phone.installApp("com.instagram.android");
        shadowOf(activity).clickMenuItem(R.id.instagram_item);
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
