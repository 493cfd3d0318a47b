package com.zalbevan.easydownloader.pictures.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Intent;

import com.zalbevan.easydownloader.pictures.MainActivity;
import com.zalbevan.easydownloader.pictures.Phone;
import com.zalbevan.easydownloader.pictures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Notification foregroundNotification() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void foregroundNotificationQuitsThroughMainActivityAndOpensDownloads() {
        Notification notification = foregroundNotification();

        assertEquals("com.zalbevan.easydownloader.pictures", notification.getChannelId());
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
        Phone.installApp("com.instagram.android");

        Notification notification = foregroundNotification();

        assertEquals(3, notification.actions.length);
        assertEquals(app.getString(R.string.instagram), notification.actions[1].title.toString());
        assertEquals("com.instagram.android",
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getComponent().getPackageName());
    }
}
