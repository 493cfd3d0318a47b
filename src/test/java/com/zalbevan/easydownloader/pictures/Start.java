/*
 * Starts the app as a launcher would, inside Robolectric, and reports what opened. main runs the
 * launch test through JUnitCore, prints each failure's stack trace and exits with 0 on success or
 * 1 otherwise. launch resolves the MAIN/LAUNCHER intent for this package, builds and sets up that
 * activity by class name, then prints its title, its preference tree and the first started
 * service.
 */
package com.zalbevan.easydownloader.pictures;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher does: the MAIN/LAUNCHER intent is
 * resolved from the manifest and its activity started; then prints what the screen shows and the
 * service that was started. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Phone.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; with no launcher entry, get(0) throws and the run fails.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(info.packageName, info.name);

        // Loads the resolved class by name; the cast is unchecked, which is why the warning is
        // suppressed.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), launcher).setup().get();

        System.out.println("Launcher started " + info.name + ": \"" + activity.getTitle() + "\"");
        print(((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen(), "  ");
        System.out.println("Service started: " + shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Walks the tree depth-first and prints each title, then prints a nested group beneath it with
     * two more spaces, so top-level entries get two spaces and their children four.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            System.out.println(indent + group.getPreference(i).getTitle());
            if (group.getPreference(i) instanceof PreferenceGroup) {
                print((PreferenceGroup) group.getPreference(i), indent + "  ");
            }
        }
    }
}
