/*
 * Builds the settings screen from an XML preference resource and attaches click and change
 * handlers to its entries. A flag in the "myPreferences" store records whether the tutorial link
 * was opened, and once it is set, later creations hide that entry and its category. The
 * notification checkbox stays only below Android O, where changing it restarts MainService between
 * two launches of MainActivity. The download entry asks for storage write permission only when it
 * has not been granted.
 */
package com.zalbevan.easydownloader.pictures.util;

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

public class SettingsFragment extends PreferenceFragment {


    SharedPreferences prefs;

    /**
     * Stops and then starts MainService with the same explicit intent, so the service goes through
     * a fresh start. This needs the fragment to be attached, because getActivity() supplies the
     * context for both calls.
     */
    public void restartService() {
        getActivity().stopService(new Intent(getActivity(),MainService.class));
        getActivity().startService(new Intent(getActivity(),MainService.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);


        PreferenceScreen root = getPreferenceScreen();

        getArguments().getBoolean("show_remove_ads_b", true);


        Preference instg = findPreference("instagram");



        PreferenceCategory main = (PreferenceCategory)findPreference("main");

        Preference download= findPreference("downolad");

        prefs = getActivity().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);  // 0 - for private mode
        // One editor is created here and captured by the tutorial click listener, so nothing is
        // written until that entry is clicked.
        final SharedPreferences.Editor editor = prefs.edit();

        PreferenceCategory tuts = (PreferenceCategory)findPreference("tutorials");

        // The flag is read only once, at creation, so clicking the entry leaves it visible until
        // the fragment is created again.
        boolean instagramClicked = prefs.getBoolean("instagramClicked", false);


        findPreference("privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.example/view/privacy-policy"));
                startActivity(i);
                return false;
            }
        });

        // When the flag is set, the entry is first dropped from its category, and the category
        // then leaves the screen in the next step.
        if(instagramClicked){
            tuts.removePreference(instg);
        }


        if(instagramClicked){
            root.removePreference(tuts);
        }

        // On O and later the checkbox is taken out of the main category. The block near the end
        // handles the checkbox only below O, so the two version checks must stay complementary.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            Preference notification= findPreference("notification");
            main.removePreference(notification);
        }


        instg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // apply() stores the flag asynchronously before the video link opens.
                editor.putBoolean("instagramClicked", true);
                editor.apply();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/watch?v=tutorial"));
                startActivity(i);
                return false;
            }
        });



        download.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                {
                    // Because the request goes through the activity, the result for request code
                    // 33 is delivered to the activity, not to this fragment.
                    ActivityCompat.requestPermissions(getActivity(),new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
                }

                return false;
            }
        });



        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The cast relies on the XML declaring "notification" as a checkbox.
            final CheckBoxPreference notification = (CheckBoxPreference) getPreferenceManager().findPreference("notification");




            notification
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Close the main activity, restart the service, then reopen the activity
                            Intent closeIntent = new Intent(getActivity(), MainActivity.class);
                            closeIntent.putExtra("close", true);
                            startActivity(closeIntent);
                            restartService();
                            Intent reopenIntent = new Intent(getActivity(), MainActivity.class);
                            startActivity(reopenIntent);
                            // Returning true lets the preference store the new checked value.
                            return true;
                        }
                    });



        }




    }
}
