/*
 * Asks the package manager for the package's info with no flags and turns the
 * NameNotFoundException thrown for an unknown package into false.
 */
package com.zalbevan.easydownloader.pictures.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstalledAppChecker {

    /**
     * True when the package is installed on the device.
     */
    public static boolean isInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
