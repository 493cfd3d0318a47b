/*
 * Exercises PreferencesActivity under Robolectric: the settings fragment in its content view, the
 * services it starts and stops, the folders it creates, the one-time notice, the rating prompt and
 * its options menu. Helpers find the fragment, fire a preference's click listener directly, and
 * build a fresh menu to read the current state of each item. Several tests launch the activity
 * more than once within the same test, because the state being checked, such as a shown notice or
 * a clicked tutorial, is expected to persist in preferences between launches.
 */
package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /**
     * Returns the fragment at android.R.id.content; the cast fails if the activity put something
     * else there.
     */
    private static PreferenceFragment settings(PreferencesActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the preference's own click listener and skips the view; a missing key or a missing
     * listener throws a NullPointerException.
     */
    private static void click(PreferencesActivity activity, String key) {
        Preference preference = settings(activity).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Uses the framework's internal MenuBuilder to match the framework menu types and builds it
     * anew, so visibility and action-bar requests reflect the latest clicks.
     */
    private static MenuBuilder menu(PreferencesActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsSettingsStartsTheServiceMakesTheFoldersAndGivesTheNoticeOnce() {
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);

        assertNotNull(settings(activity).findPreference("vine"));
        assertEquals(DownloadModeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Both public folders under the storage root are expected to exist after the first launch.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures").isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies").isDirectory());
        assertEquals(app.getString(R.string.notice), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowToast.reset();
        // A second launch in the same test reads the stored state and must show no notice.
        Robolectric.setupActivity(PreferencesActivity.class);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void eachTutorialIsGoneAfterItsClickAndTheCategoryWithBoth() {
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
        // Clicking a tutorial opens a VIEW intent and is remembered, so the relaunch no longer
        // lists it; the category stays while one tutorial remains.
        click(activity, "instagram");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        activity = Robolectric.setupActivity(PreferencesActivity.class);
        assertNull(settings(activity).findPreference("instagram"));
        assertNotNull(settings(activity).findPreference("tutorials"));
        click(activity, "vine");

        // Once both tutorials are clicked, the whole "tutorials" category is gone.
        assertNull(settings(Robolectric.setupActivity(PreferencesActivity.class)).findPreference("tutorials"));
    }

    @Test
    public void asksForARatingAfterEnoughLaunchesAndDays() {
        // Six launches and a first launch 4 days back (4 × 24 × 60 × 60 × 1000 = 345,600,000 ms)
        // are stored in "apprater" before launch, so the rating dialog is expected during setup.
        // Its positive button opens the market details page of this package.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();

        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);

        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreIsHiddenAndShareDemotedAfterTheirClicks() {
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
        // Before any click, "more" is visible and share asks for an action-bar slot.
        assertTrue(menu(activity).findItem(R.id.more).isVisible());
        assertTrue(((MenuItemImpl) menu(activity).findItem(R.id.share)).requestsActionButton());

        shadowOf(activity).clickMenuItem(R.id.more);
        assertEquals("market://search?q=pub:ExampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());

        // Both items are read from fresh menus, so the assertions see the state the clicks stored.
        assertFalse(menu(activity).findItem(R.id.more).isVisible());
        assertFalse(((MenuItemImpl) menu(activity).findItem(R.id.share)).requestsActionButton());
    }

    @Test
    public void quitAsksThenStopsBothServices() {
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
        // Dequeues the service started at launch; stopped services are read from a separate queue
        // below.
        shadowOf(app).getNextStartedService();

        shadowOf(activity).clickMenuItem(R.id.quit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BackupDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(DownloadModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeExtraStopsBothServicesAndEndsTheApp() {
        // Only create() runs, so stopping the services, finishing and killing the process must all
        // happen in onCreate.
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(app, PreferencesActivity.class).putExtra("close", true)).create().get();

        assertEquals(BackupDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(DownloadModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill of this pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backSendsTheTaskBack() {
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);

        // Back is expected both to finish the activity and to move its task to the back.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
