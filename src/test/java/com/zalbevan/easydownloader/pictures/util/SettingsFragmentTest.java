/*
 * Robolectric tests that start MainActivity, take the PreferenceFragment it places in the content
 * view and fire its preferences' click listeners by key, then check the intent started or the
 * permission requested. openSettings stores the new activity in a field that click reads, so each
 * click inspects the activity built by the latest openSettings call.
 */
package com.zalbevan.easydownloader.pictures.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zalbevan.easydownloader.pictures.MainActivity;
import com.zalbevan.easydownloader.pictures.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Robolectric's application, whose shadow grants permissions to every activity opened
     * afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    private MainActivity activity;

    private PreferenceFragment openSettings() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The cast throws if the content fragment is some other type.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Intent click(PreferenceFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        // Invokes the listener directly instead of a UI click, so a missing key or an unset
        // listener fails with a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Null when the listener started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void privacyOpensItsPage() {
        Intent page = click(openSettings(), "privacy");

        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://sites.example/view/privacy-policy", page.getDataString());
    }

    @Test
    public void openedTutorialIsGoneNextTime() {
        PreferenceFragment settings = openSettings();

        Intent video = click(settings, "instagram");

        assertEquals("https://video.example/watch?v=tutorial", video.getDataString());
        assertNotNull(settings.findPreference("tutorials"));
        // A second openSettings builds a fresh activity, so the missing "tutorials" entry shows
        // the click was recorded somewhere that outlives the first activity.
        assertNull(openSettings().findPreference("tutorials"));
    }

    @Test
    public void downloadBoxAsksForStorageOnlyWithoutIt() {
        PreferenceFragment settings = openSettings();
        // May already hold a request made at start-up; assertNotSame then proves the click made a
        // new one.
        Object askedAtStart = shadowOf(activity).getLastRequestedPermission();

        click(settings, "downolad");
        assertNotSame(askedAtStart, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh activity starts with no recorded request, so a null result on the next click
        // means neither start-up nor the click asked once storage was granted.
        settings = openSettings();
        click(settings, "downolad");
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
