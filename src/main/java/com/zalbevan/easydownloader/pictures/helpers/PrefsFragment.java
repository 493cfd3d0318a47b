/*
 * Builds the settings screen from R.xml.preferences and wires its items to actions. A private
 * preferences file records whether the tutorial entry has been opened; once it has, the tutorial
 * category is left out whenever the screen is built again. The download entry asks for external
 * storage write permission when it is missing. Before O the notification checkbox restarts
 * MainService and reopens MainActivity on change; from O on that checkbox is removed instead.
 */
package com.zalbevan.easydownloader.pictures.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalbevan.easydownloader.pictures.MainActivity;
import com.zalbevan.easydownloader.pictures.R;
import com.zalbevan.easydownloader.pictures.services.MainService;

public class PrefsFragment extends PreferenceFragment {

    private static final String MY_PREFERENCES = "myPreferences";
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen prefs = getPreferenceScreen();

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle.
        boolean showRemoveAds = getArguments().getBoolean("show_remove_ads_b", true);

        Preference mInstagram = findPreference("instagram");
        PreferenceCategory mCat = (PreferenceCategory) findPreference("main");
        Preference mShow = findPreference("downolad");
        // instagramClicked lives in the separate myPreferences file, not in the default
        // preferences file that this screen's own items use.
        preferences = getActivity().getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        PreferenceCategory mTutorials = (PreferenceCategory) findPreference("tutorials");


        // The default false keeps the tutorials visible on first run.
        boolean instagramClicked = preferences.getBoolean("instagramClicked", false);

        Preference privacy = findPreference("privacy");

        privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/"));
                startActivity(browserIntent);
                return false;
            }
        });

        // The item is removed first and then its whole category, which hides the tutorials section
        // after the first visit.
        if (instagramClicked == true) {
            mTutorials.removePreference(mInstagram);
        }
        if (instagramClicked == true) {
            prefs.removePreference(mTutorials);
        }
        // From O on, the notification item is dropped from the main category, which is why the
        // change listener below is attached only before O, where the item still exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

           Preference p = findPreference("notification");
           mCat.removePreference(p);
        }

        mInstagram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {


                // apply writes the flag asynchronously, and the tutorials disappear only the next
                // time this screen is built.
                editor.putBoolean("instagramClicked", true);
                editor.apply();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=aMvPTdSK-S0"));
                startActivity(browserIntent);

                return false;
            }
        });


        mShow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The answer reaches the hosting activity under request code 33; the click does
                // not wait for it.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    {
                        // Request the permission.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                33);
                    }
                }


                return false;
            }
        });


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The cast requires that the notification key is a CheckBoxPreference in the XML.
            CheckBoxPreference myPref = (CheckBoxPreference) getPreferenceManager().findPreference("notification");
            myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // MainActivity is started with close set to true, the service is stopped and
                    // started again, and MainActivity is then started once more without the extra.
                    // Returning true lets the new checkbox value be stored.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("close", true);
                    startActivity(intent);
                    restartService();
                    Intent reopenIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(reopenIntent);


                    return true;
                }
            });
        }

    }

    /**
     * Stops and then starts MainService, so a fresh start command follows the stop; stopService on
     * a service that is not running just returns false.
     */
    public void restartService() {
        getActivity().stopService(new Intent(getActivity(), MainService.class));

        getActivity().startService(new Intent(getActivity(), MainService.class));
    }

}
