/*
 * Receives text shared to the app, pulls a page link out of it and queues a system download of the
 * media that page names. onCreate stores the shared text in url_video, the one field both
 * background tasks read. Text containing vine. is cut down to a single link and handed to
 * VineTask, a share whose subject contains umblr goes to DownloadTumblr, and anything else gets a
 * hint toast. Each task fetches its page with Jsoup off the main thread and reads meta tags into a
 * list. Its onPostExecute then builds DownloadManager requests whose target path depends on the
 * downolad_folder preference. VineTask closes the activity when it is done; DownloadTumblr leaves
 * it open.
 */
package com.zalbevan.easydownloader.pictures;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.xpereasydownloader.tools.SingleMediaScanner;

public class VineActivity extends AppCompatActivity {

    Intent myintent;
    SharedPreferences prefs;
    /**
     * Holds the raw shared text, then possibly the link cut from it. It is set on the main thread
     * in onCreate before either task starts, and both tasks read it in the background and in
     * onPostExecute.
     */
    String url_video;
    private long enqueue;
    private DownloadManager dm;
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        myintent = getIntent();
        String action = myintent.getAction();
        String type = myintent.getType();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing subject becomes empty so the umblr check below cannot throw.
        String subject = myintent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subject == null)
            subject = "";

        // Only single-item text shares are handled; any other launch leaves the layout showing
        // with no task started.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {

                Pattern p = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                        + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                        + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                // If Play services are missing or outdated, the platform error dialog is shown
                // with request code 10, but handling of the share goes on either way.
                int resultCode = GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(getBaseContext());
                if (resultCode != ConnectionResult.SUCCESS) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 10).show();
                } else {
                    Locale.getDefault().getLanguage().equals("pl");
                }


                url_video = handleSendText(myintent);
                // A share with only a subject carries no text.
                if (url_video == null)
                    url_video = "";

                if (url_video.contains("vine.")) {
                    String sharedText = url_video;
                    Matcher m = p.matcher(sharedText);
                    while (m.find()) {
                        int start = m.start(1);
                        if (m != null) {
                            int end = m.end();
                            url_video = sharedText.substring(start, end);
                        }
                    }
                    new VineTask().execute();
                } else if (subject.contains("umblr")) {
                    // On this path url_video is the raw shared text, not a link cut out by the
                    // pattern.
                    new DownloadTumblr().execute();
                } else {
                    // Unsupported shares go back and show a hint toast.
                    super.onBackPressed();
                    Toast.makeText(this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
                }

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share:
                Toast.makeText(this, getString(R.string.thanks), Toast.LENGTH_SHORT).show();
                // Opens a chooser with a recommendation text; if starting it fails, the error is
                // only logged.
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "EasyDownloader for Instagram");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend)
                            + "https://play.google.com/store/apps/details?id=com.zalbevan.easydownloader.pictures \n\n");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
                } catch (Exception e) {
                    Log.e("easydownloader", "exception: " + e.getMessage());
                }
                return true;
            // This item is consumed with no action.
            case R.id.more:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the default preferences that both tasks' onPostExecute consult for
        // downolad_folder.
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
    }

    /**
     * Passes the file field to SingleMediaScanner each time a broadcast arrives.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {

            new SingleMediaScanner(getApplication(), file);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here; returning true still lets the options menu be shown.
        return true;
    }

    /**
     * Stores EXTRA_TEXT in url_video as well as returning it; the result is null when the share
     * has no text.
     */
    String handleSendText(Intent intent) {
        url_video = intent.getStringExtra(Intent.EXTRA_TEXT);
        return url_video;
    }

    /**
     * Turns a display name into one path segment. Both slash kinds become underscores, and the
     * names . and .. become _ and __, so the value stays a single entry directly under the target
     * directory. Example: a/b\c gives a_b_c, and .. gives __.
     */
    private static String pathComponentOf(String name) {
        String component = name.replace('/', '_').replace('\\', '_');
        if (component.equals(".") || component.equals("..")) {
            component = component.replace('.', '_');
        }
        return component;
    }

    /**
     * Collects the og:image URLs of the page at url_video and queues one picture download per
     * image.
     */
    private class DownloadTumblr extends AsyncTask<String, Integer, List<String>> {

        /**
         * list_out holds the content values handed to onPostExecute; list_url serves only to count
         * the tags.
         */
        List<String> list_out = new ArrayList<>();
        List<String> list_url = new ArrayList<>();

        @SuppressWarnings("deprecation")
        @Override
        protected List<String> doInBackground(String... params) {
            try {
                Document document = Jsoup.connect(url_video).get();
                Elements links = document.select("meta[property=og:image]");

                // list_url gets one entry per og:image tag, so its size equals links.size() and
                // the next loop indexes links within range.
                for (Element link : links) {
                    list_url.add(links.toString());
                }

                for (int i = 0; i < list_url.size(); i++) {
                    list_out.add(links.get(i).attr("content"));
                }


            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("easydownloader", "exception: " + e.getMessage());
            }

            return list_out;
        }

        @SuppressLint({"InlinedApi", "NewApi"})
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(List<String> result) {
            // With the default true the second branch runs. In this task both branches build the
            // same requests, and only the second also logs.
            Boolean folder = prefs.getBoolean("downolad_folder", true);
            Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            if (isSDPresent) {
                if (folder == false) {
                    // Only the first entry is tested for an http link before every entry is
                    // queued.
                    if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {

                        for (int i = 0; i < result.size(); i++) {
                            String title = "";

                            Pattern p = Pattern.compile("http://(.*?).tumblr.com/post/");
                            Matcher m = p.matcher(url_video);
                            if (m.find()) {
                                title = m.group(1);
                            }
                            String ext = "";
                            // Any URL containing .gif keeps that extension; everything else is
                            // saved as .jpg.
                            if (result.get(i).contains(".gif")) {
                                ext = ".gif";
                            } else {
                                ext = ".jpg";
                            }

                            String type = "";
                            Pattern pattern = Pattern.compile("blr.com/(.*?)/tumblr_n0");
                            Matcher matcher = pattern.matcher(result.get(i));
                            if (matcher.find()) {
                                type = matcher.group(1);
                            }


                            // The file name is the download time in whole seconds and the image's
                            // place in the post, e.g. 1500000000_0.gif.
                            long timeStamp = System.currentTimeMillis() / 1000;

                            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.get(i)));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setTitle(title + getString(R.string.picture));
                            request.setDescription("tumblr" + getString(R.string.picture));
                            // DIRECTORY_PICTURES and tumblr are joined with no separator, so the
                            // files land in a public folder named Picturestumblr beside Pictures.
                            // Images queued in the same second still differ by their index i.
                            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "tumblr"), timeStamp + "_" + i + ext)));
                            request.allowScanningByMediaScanner();
                            dm.enqueue(request);
                        }
                    } else {
                        Toast.makeText(VineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {

                        for (int i = 0; i < result.size(); i++) {
                            String title = "";
                            Pattern p = Pattern.compile("http://(.*?).tumblr.com/post/");
                            Matcher m = p.matcher(url_video);
                            if (m.find()) {
                                title = m.group(1);
                            }
                            String ext = "";
                            if (result.get(i).contains(".gif")) {
                                ext = ".gif";
                            } else {
                                ext = ".jpg";
                            }
                            String type = "";
                            Pattern pattern = Pattern.compile("blr.com/(.*?)/tumblr_n0");
                            Matcher matcher = pattern.matcher(result.get(i));
                            if (matcher.find()) {
                                type = matcher.group(1);
                            }
                            Log.i(type, title);


                            long timeStamp = System.currentTimeMillis() / 1000;

                            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.get(i)));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setTitle(title + getString(R.string.picture));
                            request.setDescription("tumblr" + getString(R.string.picture));
                            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "tumblr"), timeStamp + "_" + i + ext)));
                            request.allowScanningByMediaScanner();
                            dm.enqueue(request);
                        }
                    } else {
                        Toast.makeText(VineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sdcard), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Reads the video stream URL and the description from the page's twitter meta tags and queues
     * the video download.
     */
    private class VineTask extends AsyncTask<String, Integer, List<String>> {
        List<String> list = new ArrayList<>();

        @SuppressWarnings("deprecation")
        @Override
        protected List<String> doInBackground(String... params) {
            try {

                list.clear();

                Document doc = Jsoup.connect(url_video)
                        .userAgent("Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16")
                        .get();

                Elements stream = doc.select("meta[property=twitter:player:stream]");
                Elements description = doc.select("meta[property=twitter:description]");

                // Elements.attr returns the first matching element's value, or an empty string
                // when there is none. A page without the tag therefore yields an empty link and
                // leads to the toast path.
                String link = stream.attr("content");

                // Index 0 is the stream URL and index 1 the description; onPostExecute relies on
                // this order. Example: Vine by someone becomes someone. The list ends up with both
                // items or, after an exception, none.
                list.add(link);
                list.add(description.attr("content").replace("Vine by ", ""));


            } catch (IOException | IllegalArgumentException e) {
                Log.e("easydownloader", "exception: " + e.getMessage());
                e.printStackTrace();
            }

            return list;
        }

        @SuppressLint({"InlinedApi", "NewApi"})
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(List<String> result) {
            // When false, each video gets its own subfolder in Movies named after the description.
            // When true, the default, the video is saved straight into Movies.
            Boolean folder = prefs.getBoolean("downolad_folder", true);

            String title = "";
            Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            if (isSDPresent) {

                if (folder == false) {

                    // A non-empty result always has both entries, so get(1) below stays in range.
                    if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {

                        Pattern pattern = Pattern.compile("ideos/(.*?).mp4");
                        Matcher matcher = pattern.matcher(result.get(0));
                        if (matcher.find()) {
                            title = matcher.group(1);
                        }
                        //  direct download
                        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri
                                .parse(result.get(0)));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // Example: the description a/b gives Movies/a_b/a_b.mp4, with the title
                        // a/b plus the video string.
                        String folderName = pathComponentOf(result.get(1));
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, folderName + "/" + folderName + ".mp4");
                        request.allowScanningByMediaScanner();
                        request.setTitle(result.get(1) + " " + getString(R.string.video));
                        dm.enqueue(request);

                    } else {
                        Toast.makeText(VineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {

                        Pattern pattern = Pattern.compile("ideos/(.*?).mp4");
                        Matcher matcher = pattern.matcher(result.get(0));
                        if (matcher.find()) {
                            title = matcher.group(1);
                        }
                        //  direct download
                        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri
                                .parse(result.get(0)));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDescription("" + getString(R.string.video));
                        // Here the same name is saved flat: a/b gives Movies/a_b.mp4.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, pathComponentOf(result.get(1)) + ".mp4");
                        request.allowScanningByMediaScanner();
                        request.setTitle(result.get(1) + " " + getString(R.string.video));
                        dm.enqueue(request);
                    } else {
                        Toast.makeText(VineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
                    }
                }

            } else {

                Toast.makeText(getApplicationContext(), getString(R.string.sdcard), Toast.LENGTH_LONG).show();
            }

            // result is the same object as list. The activity closes whatever the outcome,
            // including after either toast.
            list.clear();
            VineActivity.this.finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }

}
