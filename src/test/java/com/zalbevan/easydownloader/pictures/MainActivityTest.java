package com.zalbevan.easydownloader.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceFragment;

import com.zalbevan.easydownloader.pictures.services.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.withDownloadManager();
    }

    @Test
    public void startShowsSettingsAndStartsMainService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(settings.findPreference("downolad"));
        assertNotNull(settings.findPreference("tutorials"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void unmountedStorageShowsTheWarning() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        Robolectric.setupActivity(MainActivity.class);

        assertEquals(app.getString(R.string.storage), ShadowToast.getTextOfLatestToast());
    }
}
