/*
 * Screen where the user enters a profile name, which is restored from the launch extra "UserName"
 * or from saved preferences. Pressing Enter or calling myBackup checks that the system download
 * provider is enabled and that BackupDownloadService is not running. If both hold, it starts
 * BackupAllMedia. That task pages through the profile's JSON media listing and collects each image
 * and video link whose target file does not exist yet, using the same naming rule as the service.
 * onPostExecute then starts the service with the links, the name and the Dropbox checkbox state,
 * or shows a "no files" toast when the list is empty. The field allImages is shared between the
 * task, the click paths and the post step. An interstitial ad is loaded and shown only when the
 * default language is not Polish.
 */
package com.zalbevan.easydownloader.pictures;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupInstagramActivity extends Activity {

    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    DownloadManager dm;
    int liczba = 0;
    String fileName;
    String path1, path2, path3, path4;
    Boolean dropboxCheck;
    EditText EditUserName;
    String userName;
    CheckBox dropbox;
    /**
     * Collects links across all pages. doInBackground returns this same object, so clearing either
     * it or the task's result clears both.
     */
    ArrayList<String> allImages = new ArrayList<String>();
    int media = 0;
    boolean downloaded = false;
    /**
     * Current task, kept so the dialog's cancel listener can cancel it.
     */
    BackupAllMedia allMedia = null;
    private InterstitialAd interstitialAd;


    //backgroun task download all  past photos
    private class BackupAllMedia extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Created when the task is constructed, which happens on the UI thread in the Enter
         * handler or in myBackup.
         */
        ProgressDialog mProgressDialog = new ProgressDialog(BackupInstagramActivity.this);

        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // Reads the field's text from the background thread.
            userName = EditUserName.getText().toString();

            try {
                String id = "";
                JSONArray userMedia;
                JSONArray items;
                JSONObject nextPage;
                JSONObject firstPage;
                JSONObject images;
                JSONObject standardResolution;
                JSONObject videos;
                JSONObject standardResolutionVideos;
                File file;
                // Sets the JVM-wide http.agent property, so every later URL connection in the
                // process sends this fixed browser agent string.
                System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
                // The first page has keys "userMedia" and "moreAvailable". Later pages use "items"
                // and "more_available".
                firstPage = new JSONObject(readUrl("http://instagram.com/" + userName + "?__a=1"));

                userMedia = firstPage.getJSONArray("userMedia");
                for (int i = 0; i < userMedia.length(); i++) {
                    JSONObject childJSONObject = userMedia.getJSONObject(i);
                    String type = childJSONObject.getString("type");

                    if (type.equals("image")) {
                        images = childJSONObject.getJSONObject("images");
                        standardResolution = images.getJSONObject("standard_resolution");
                        // The target path matches the service's rule: the public Pictures folder,
                        // then the user name, then the last 38 characters of the link. Links whose
                        // file already exists are skipped, so a rerun collects only new media.
                        // First-page images are not checked for ".jpg". The service gives such
                        // links no path and skips them.
                        path1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), userName + "/"
                                + standardResolution.getString("url").substring(standardResolution.getString("url").length() - 38)).getAbsolutePath();

                        file = new File(path1);
                        if (!file.isFile()) {
                            allImages.add(standardResolution.getString("url"));
                        }
                    } else if (type.equals("video")) {
                        videos = childJSONObject.getJSONObject("videos");
                        standardResolutionVideos = videos.getJSONObject("standard_resolution");

                        if (standardResolutionVideos.getString("url").endsWith(".mp4")) {
                            path2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), userName + "/"
                                    + standardResolutionVideos.getString("url").substring(standardResolutionVideos.getString("url").length() - 38)).getAbsolutePath();

                            file = new File(path2);
                            if (!file.isFile()) {
                                allImages.add(standardResolutionVideos.getString("url"));
                            }
                        }
                    }
                    // The id of the last item becomes the max_id cursor for the next page request.
                    id = childJSONObject.getString("id");
                }

                boolean more_available = firstPage.getBoolean("moreAvailable");
                while (more_available == true) {
                    // Each page is fetched with the id of the previous page's last item.
                    nextPage = new JSONObject(readUrl("http://instagram.com/" + userName + "/media?max_id=" + id));
                    items = nextPage.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject childJSONObject = items.getJSONObject(i);
                        String type = childJSONObject.getString("type");

                        if (type.equals("image")) {
                            images = childJSONObject.getJSONObject("images");
                            standardResolution = images.getJSONObject("standard_resolution");

                            // Unlike the first page, later pages add images only when the link
                            // ends in ".jpg".
                            if (standardResolution.getString("url").endsWith(".jpg")) {
                                path3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), userName + "/"
                                        + standardResolution.getString("url").substring(standardResolution.getString("url").length() - 38)).getAbsolutePath();

                                file = new File(path3);
                                if (!file.isFile()) {
                                    allImages.add(standardResolution.getString("url"));
                                }
                            }
                        } else if (type.equals("video")) {
                            videos = childJSONObject.getJSONObject("videos");
                            standardResolutionVideos = videos.getJSONObject("standard_resolution");

                            if (standardResolutionVideos.getString("url").endsWith(".mp4")) {
                                path4 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), userName + "/"
                                        + standardResolutionVideos.getString("url").substring(standardResolutionVideos.getString("url").length() - 38)).getAbsolutePath();

                                file = new File(path4);
                                if (!file.isFile()) {
                                    allImages.add(standardResolutionVideos.getString("url"));
                                }
                            }
                        }
                        id = childJSONObject.getString("id");
                    }
                    // Paging stops when the flag is false. Any exception also ends paging, and the
                    // links gathered so far are still returned.
                    more_available = nextPage.getBoolean("more_available");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the shared field itself, not a copy.
            return allImages;
        }

        @Override
        protected void onPostExecute(ArrayList<String> arg) {
            try {
                // Any exception from dismissing is swallowed, and the dialog is always set to
                // null.
                if ((mProgressDialog.isShowing()) && (mProgressDialog != null)) {
                    mProgressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                // Handle or log or ignore
            } catch (final Exception e) {
                // Handle or log or ignore
            } finally {
                this.mProgressDialog = null;
            }

            if (!arg.isEmpty()) {
                Intent backupIntent = new Intent(BackupInstagramActivity.this, BackupDownloadService.class);
                // A copy goes into the intent because the list is cleared a few lines below.
                backupIntent.putStringArrayListExtra("list", new ArrayList<String>(arg));
                backupIntent.putExtra("userName", userName);

                // With the Dropbox option ticked no ad is shown. Otherwise the ad is shown only if
                // the language is not Polish (the only case where interstitialAd is created) and
                // the ad has finished loading.
                if (BackupInstagramActivity.this.dropbox.isChecked()) {
                    dropboxCheck = true;

                } else {
                    boolean polish = Locale.getDefault().getLanguage().equals("pl");
                    if (polish == false) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                    dropboxCheck = false;
                }
                backupIntent.putExtra("dropbox", dropboxCheck);

                // The running check is repeated because the service may have started while the
                // task was running.
                if (!isMyServiceRunning()) {
                    startService(backupIntent);
                } else {
                    Toast.makeText(BackupInstagramActivity.this, R.string.currently_downloading, Toast.LENGTH_SHORT).show();
                }
                // arg and allImages are the same list, so these calls all clear one object.
                arg.clear();
                allImages.clear();
                allImages.removeAll(allImages);
                arg.removeAll(arg);
            } else {
                System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
                arg.clear();
                allImages.clear();
                allImages.removeAll(allImages);
                arg.removeAll(arg);
                Toast.makeText(getApplicationContext(), getString(R.string.no_files), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPreExecute() {
            // The spinner is cancelable. Cancelling calls cancel(true), which interrupts the
            // worker. AsyncTask then calls onCancelled instead of onPostExecute, so no service is
            // started.
            mProgressDialog.setMessage(getString(R.string.take_while));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    allMedia.cancel(true);
                }
            });
            mProgressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);

        boolean polish = Locale.getDefault().getLanguage().equals("pl");
        if (polish == false) {
            // The ad is created and loaded only for non-Polish languages. Other code tests the
            // same condition before using it.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AD_UNIT_ID);
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

        //dropbox checkbox
        dropbox = findViewById(R.id.dropbox);
        // The Dropbox checkbox is visible only if the Dropbox package is installed.
        boolean installed = isPackageInstalled("com.dropbox.android", this);
        if (installed) {
            dropbox.setVisibility(View.VISIBLE);
        } else {
            dropbox.setVisibility(View.GONE);
        }
        EditUserName = findViewById(R.id.user_name);

        // Must run after EditUserName is assigned, because it fills that field.
        LoadPreferences();

        EditUserName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down event of Enter starts work and returns true. The matching
                // key-up event falls through and returns false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    userName = EditUserName.getText().toString();

                    if (userName.isEmpty()) {
                        Toast.makeText(BackupInstagramActivity.this, getString(R.string.user_name), Toast.LENGTH_SHORT).show();
                    } else {
                        // This path checks the running service before the download provider, while
                        // myBackup checks the provider first. Both clear allImages before starting
                        // a new task.
                        if (!isMyServiceRunning()) {
                            allImages.clear();
                            allImages.removeAll(allImages);
                            final PackageManager pm = getPackageManager();
                            // Any state other than enabled or default counts as disabled and only
                            // shows a toast.
                            int isStateOn = pm.getApplicationEnabledSetting("com.android.providers.downloads");

                            if (isStateOn != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && isStateOn != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                                Toast.makeText(BackupInstagramActivity.this, getString(R.string.download_manager), Toast.LENGTH_LONG).show();
                            } else {
                                allMedia = new BackupAllMedia();
                                allMedia.execute();
                            }
                        } else {
                            Toast.makeText(BackupInstagramActivity.this, getString(R.string.currently_downloading), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the name on every stop under "edittext", the key that LoadPreferences reads.
        SavePreferences("edittext", EditUserName.getText().toString());
    }

    private void LoadPreferences() {

        // Launch extras take precedence over the saved name. If extras exist without "UserName",
        // the field is set from null and shows empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            EditUserName.setText(bundle.getString("UserName"));
        } else {
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            EditUserName.setText(settings.getString("edittext", ""));
        }
    }

    private void SavePreferences(String key, String value) {

        SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Same flow as the Enter key: provider check, empty-name toast, then a new task unless the
     * service is running.
     */
    public void myBackup(View view) {
        final PackageManager pm = getPackageManager();
        int isStateOn = pm.getApplicationEnabledSetting("com.android.providers.downloads");

        if (isStateOn != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && isStateOn != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            Toast.makeText(BackupInstagramActivity.this, getString(R.string.download_manager), Toast.LENGTH_LONG).show();
        } else {
            userName = EditUserName.getText().toString();
            if (userName.isEmpty()) {
                Toast.makeText(BackupInstagramActivity.this, getString(R.string.user_name), Toast.LENGTH_SHORT).show();
            } else {
                if (!isMyServiceRunning()) {
                    allImages.clear();
                    allImages.removeAll(allImages);
                    allMedia = new BackupAllMedia();
                    allMedia.execute();
                } else {
                    Toast.makeText(this, getString(R.string.currently_downloading), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share:
                Toast.makeText(this, getString(R.string.thanks), Toast.LENGTH_SHORT).show();
                try {
                    // Shares a plain-text recommendation through the system chooser. Any failure
                    // is only logged.
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "EasyDownloader for Instagram");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.recommend)
                            + "https://play.google.com/store/apps/details?id=com.zalbevan.easydownloader.pictures \n\n");
                    startActivity(Intent.createChooser(i, "Share using:"));
                } catch (Exception e) {
                    Log.e("easydownloader", "exception: " + e.getMessage());
                }
                break;

            case android.R.id.home:
                // The action bar's home button acts like Back.
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    /**
     * The package is installed exactly when getPackageInfo does not throw NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("easydownloader", "exception: " + e.getMessage());

            return false;
        }
    }

    /**
     * Matches running services by the service's class name. On newer platform versions
     * getRunningServices lists only the caller's own services, which still includes this one.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BackupDownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole response into a string in 1024-character chunks with the default charset,
     * and closes the reader in finally. Exceptions reach doInBackground's catch blocks.
     */
    private static String readUrl(String urlString) throws Exception {
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1)
                buffer.append(chars, 0, read);

            return buffer.toString();
        } finally {
            if (reader != null)
                reader.close();
        }
    }
}
