/*
 * Single-screen activity that takes a page URL, either from a share intent or from the clipboard
 * via the paste button, fetches the page with OkHttp and passes the resulting download to the
 * system DownloadManager. The paste handler picks a parser by substring of the URL text: Instagram
 * pages go through MediaParser.extractMediaLinks, TikTok pages through extractTikTokMedia, and any
 * other URL is downloaded directly under its last path segment. startDownload checks storage
 * permission and that the target stays inside the public Downloads directory, then records the
 * enqueued id. downloadReceiver, registered in onCreate and unregistered in onDestroy, clears the
 * clipboard on each completion and empties the URL field when the id matches. An interstitial ad
 * may be shown after a fetch starts, with a progress dialog that the ad listener dismisses.
 */
package com.zalbevan.easydownloader.pictures.download;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zalbevan.easydownloader.pictures.R;
import com.zalbevan.easydownloader.pictures.util.InstalledAppChecker;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;

public class QActivity extends AppCompatActivity {

    // Declaring variables
    EditText urlEditText;
    /**
     * Holds only the id of the latest enqueue; when a post gives several downloads, earlier ids
     * are overwritten, so only the last one's completion clears the URL field.
     */
    private long downloadId;
    private InterstitialAd interstitialAd;
    ProgressDialog progressDialog;
    /**
     * Becomes false after the first ad opens, so later fetches in this activity instance show no
     * ad.
     */
    boolean shouldShowAd = true;

    // Creating log tag
    private static final String TAG = QActivity.class.getSimpleName();

    //Creating broadcast receiver
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs before the id check, so every completion broadcast received empties the
            // clipboard, even one whose id differs from downloadId; a later paste then finds no
            // URL there.
            ClipboardManager clipboard = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", "");
            clipboard.setPrimaryClip(clip);

            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == id) {
                urlEditText.setText("");
            }
        }
    };

    // Method to start downloading files
    private void startDownload(String url, String fileName) {
        // Without the permission nothing is enqueued and the request dialog is shown;
        // onRequestPermissionsResult starts no download, so the user must tap paste again.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File outFile = new File(downloadsDir, fileName);
            // A name such as "../x.jpg" resolves outside Downloads, and the download is dropped
            // without any message.
            if (!isInsideDirectory(downloadsDir, outFile)) {
                return;
            }
            // The notification shows the file name and stays visible after completion; metered and
            // roaming networks are both allowed.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(fileName)
                    .setDescription("Downloading")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(outFile))
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true);

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the id that downloadReceiver later compares against the broadcast's
            // extra.
            downloadId = manager.enqueue(request);
        } else {
            requestStoragePermission();
        }
    }

    // Checks that a file resolves to a location within the given directory
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Adding the separator stops a sibling like Downloads2 from matching the prefix
            // Downloads, and the file itself, being equal to the directory, does not match either.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside.
            return false;
        }
    }

    // Permissions request for the project
    private void requestStoragePermission() {
        // Checked again so no dialog appears when the permission is already held.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
        }
    }

    // Method to check the availability of the network
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as
        // unavailable.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q);

        String myInterstitialUnitId = getString(R.string.interstitial_ad_unit_no_1);

        // Registered before any download can be enqueued and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Access to UI Elements
        urlEditText = findViewById(R.id.urlEditText);
        urlEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        urlEditText.setTextIsSelectable(true);
        Button paste = findViewById(R.id.paste);

        // Initialize the Google Mobile Ads SDK for interstitials ads
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
            }
        });

        // Create an ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(myInterstitialUnitId);
        // The ad loads in the background; isLoaded stays false until it finishes, so a paste
        // before then shows no ad.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        // Getting URL that is sent by share button
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            setUrlFromIntent(intent);
        }

        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Getting clipboard data
                ClipboardManager clipboardManager = Objects.requireNonNull(getSystemService(ClipboardManager.class));
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    // Only the first clip item is used.
                    ClipData.Item clipItem = clipData.getItemAt(0);
                    if (clipItem != null) {
                        // A non-text item, such as a copied image, gives its URI as text.
                        String textToPaste = clipItem.coerceToText(QActivity.this).toString();
                        // Checks if the url field is empty and will insert the url from clipboard
                        if (urlEditText.getText().length() == 0) {
                            urlEditText.setText(textToPaste);
                        }
                        // If neither the clipboard text nor the URL field contains a url, it shows the toast message that url is wrong
                        if (!textToPaste.contains("http") && !urlEditText.getText().toString().contains("http")) {
                            Toast.makeText(QActivity.this, R.string.wrong_url, Toast.LENGTH_SHORT).show();
                        } else {
                            // Having correct URL inputed, start to copy it.
                            if (urlEditText.getText().toString().equals("")) {
                                return;
                            }
                            if (isNetworkAvailable()) {

                                //**** Start parsing through callback

                                OkHttpClient client = new OkHttpClient();
                                Request.Builder builder = new Request.Builder();
                                builder.url(String.valueOf(urlEditText.getText()));
                                // A fixed User-Agent header is sent with every page request.
                                builder.addHeader("User-Agent",
                                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:72.0) Gecko/20100101 Firefox/72.0");
                                client.newCall(builder.build())
                                        .enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                // try-with-resources closes the body after parsing;
                                                // string() reads the whole page into memory first.
                                                try (ResponseBody responseBody = response.body()) {
                                                    MediaParser mediaParser = new MediaParser();
                                                    String urlPageCode = Objects.requireNonNull(Objects.requireNonNull(responseBody).string());

                                                    // Parsing replies

                                                    if (urlEditText.getText().toString().contains("instagram")) {
                                                        // Extracting Instagram Reply

                                                        // keySet() return names
                                                        for (String fileName : mediaParser.extractMediaLinks(urlPageCode).keySet()) {
                                                            // get() returns the urls stored under the name
                                                            for (String urlToDownload : mediaParser.extractMediaLinks(urlPageCode).get(fileName)) {
                                                                // Each call overwrites downloadId with the newest
                                                                // enqueue.
                                                                startDownload(urlToDownload, fileName);
                                                            }
                                                        }
                                                    } else if (urlEditText.getText().toString().contains("tiktok.com")) {
                                                        // Extracting TikTok Reply

                                                        // The "url" entry is the url to download
                                                        startDownload(mediaParser.extractTikTokMedia(urlPageCode).get("url"),

                                                        // The "name" entry is the file name
                                                                mediaParser.extractTikTokMedia(urlPageCode).get("name"));
                                                    } else {
                                                        // Extracting other links

                                                        String filename = org.apache.commons.io.FilenameUtils.getName(new URL(urlEditText.getText().toString()).getPath());
                                                        startDownload(urlEditText.getText().toString(), filename);
                                                    }
                                                } catch (JSONException e) {
                                                    // JSON failures are only logged: no download starts
                                                    // and the screen shows nothing.
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                // */End of Callback

                                // Show the interstitial ad if it is loaded.
                                if (interstitialAd.isLoaded() && shouldShowAd) {
                                    // The indeterminate dialog stays up until the ad listener
                                    // dismisses it when the ad opens or closes.
                                    progressDialog = ProgressDialog.show(QActivity.this, "", getString(R.string.load_ads), true);
                                    interstitialAd.show();
                                }
                            } else {
                                Toast.makeText(QActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
        // Listener for interstitial ad events
        interstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            // Dismisses on close too, covering the case where no open event dismissed it first.
            public void onAdClosed() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onAdOpened() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Only set when the dialog exists, which is the case for ads shown from the
                    // paste handler.
                    shouldShowAd = false;
                }
            }

            public void onAdLeftApplication() {
            }
        });
    }

    //   ******************************************************************************************
    //      Getting URL from another app, and setting an EdittText field with the obtained URL
    //   ******************************************************************************************

    void setUrlFromIntent(Intent intent) {
        // The whole shared text goes into the field, so any words around the link are kept and
        // later used as the request URL.
        String linkFromShareEntry = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (linkFromShareEntry != null) {
            urlEditText.setText(linkFromShareEntry);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_q, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle menu item selection
        switch (item.getItemId()) {
            // Opens the privacy page in a viewer app; break then falls through to the superclass
            // call, whose result is returned.
            case R.id.privacy:
                Intent openPrivacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/app"));
                startActivity(openPrivacyIntent);
                break;
            case R.id.instagram_item:
                // Open Instagram if installed, otherwise its Google Play page
                final String packageName = "com.instagram.android";
                // Launches the installed app, otherwise opens its store listing.
                Intent intent = InstalledAppChecker.isInstalled(packageName, this)
                        ? getPackageManager().getLaunchIntentForPackage(packageName)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
                // Returning true marks this item handled without reaching the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 33 matches the request code used in requestStoragePermission; the grant is read, but no
        // download is retried here.
        if (requestCode == 33) {
            if (grantResults.length > 0) {
                boolean storage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }
}
