package com.zalbevan.easydownloader.pictures;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * What a phone has and Robolectric's empty device lacks: the system's download manager package.
 */
final class Phone {

    static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void withDownloadManager() {
        installPackage("com.android.providers.downloads");
    }
}
