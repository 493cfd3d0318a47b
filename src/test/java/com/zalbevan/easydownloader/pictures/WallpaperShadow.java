package com.zalbevan.easydownloader.pictures;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's own wallpaper shadow needs a class that SDK 35 lacks; this one keeps the bitmap. */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    static volatile Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }
}
