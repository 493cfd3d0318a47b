/*
 * Drives MainActivity under Robolectric and checks what it starts, shows and stops, read through
 * the shadows of the application, the activity, toasts and dialogs. Each test runs Phone.setUp
 * first, so storage is mounted and the download provider package exists unless the test changes
 * that. Started and stopped services come from queues that each getNext call empties in order, so
 * the order of the assertions matters. Both quit tests seed the "AdReceived" flag in
 * "myPreferences" before launch and end with assertStoppedAndFinished.
 */
package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.zalbevan.easydownloader.pictures.services.BackupService;
import com.zalbevan.easydownloader.pictures.services.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application Robolectric creates for each test; started and stopped services are read
     * through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears FileProvider's cached roots and remounts storage, so state from an earlier test
        // does not carry over.
        Phone.setUp();
    }

    @Test
    public void startShowsSettingsAndStartsMainService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The settings screen is expected as a PreferenceFragment in the content view; anything
        // else fails the cast, and a missing one gives null. The key "downolad" must match the
        // preference XML exactly as spelled.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(settings.findPreference("downolad"));
        assertNotNull(settings.findPreference("tutorials"));
        // Takes the first queued started service; another call would return the next one or null.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // A null toast confirms that no warning appears while storage is mounted.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unmountedStorageShowsTheWarning() {
        // Overrides the mounted state from Phone.setUp for this test only, and does it before the
        // activity is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        Robolectric.setupActivity(MainActivity.class);

        assertEquals(app.getString(R.string.storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareThanksOnlyTheFirstTimeAndThenLeavesTheActionBar() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shareItem(activity).requestsActionButton());

        // The first share must send a chooser wrapping a plain-text ACTION_SEND, show the thanks
        // toast and drop the item out of the action bar.
        shadowOf(activity).clickMenuItem(R.id.share_item);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        assertFalse(shareItem(activity).requestsActionButton());

        // Clearing the toasts lets the null check below prove that the second share opens the
        // chooser but shows no thanks.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.share_item);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Builds a fresh menu on each call, so the item reflects the activity's current state;
     * requestsActionButton is true only while the item asks for an action-bar slot.
     */
    private static MenuItemImpl shareItem(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return (MenuItemImpl) menu.findItem(R.id.share_item);
    }

    @Test
    public void instagramItemOpensTheAppWhenInstalledElseItsStorePage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Nothing is installed yet, so the click falls back to a VIEW intent for the package's
        // store page.
        shadowOf(activity).clickMenuItem(R.id.instagram_item);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.instagram.android", store.getDataString());

        // Phone.installApp adds a launcher activity for the package, so the next click resolves to
        // that package.
        Phone.installApp("com.instagram.android");
        shadowOf(activity).clickMenuItem(R.id.instagram_item);
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void quitAsksThenStopsBothServicesAndFinishes() {
        // Seeded true because the final check reads it with a default of true, so it passes only
        // if quitting explicitly stores false.
        app.getSharedPreferences("myPreferences", 0).edit().putBoolean("AdReceived", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        shadowOf(activity).clickMenuItem(R.id.quit_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the negative answer and the looper idled, the dialog is gone, the activity keeps
        // running and no service is stopped.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        shadowOf(activity).clickMenuItem(R.id.quit_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStoppedAndFinished(activity);
    }

    @Test
    public void closeExtraQuitsWithoutAsking() {
        app.getSharedPreferences("myPreferences", 0).edit().putBoolean("AdReceived", true).commit();

        // The "close" extra is read during setup, so the activity quits without showing a dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("close", true)).setup().get();

        assertNull(ShadowDialog.getLatestDialog());
        assertStoppedAndFinished(activity);
    }

    /**
     * Stopped services are dequeued in order, so BackupService must stop before MainService.
     */
    private void assertStoppedAndFinished(MainActivity activity) {
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("myPreferences", 0).getBoolean("AdReceived", true));
        assertTrue(activity.isFinishing());
    }
}
