/*
 * Runs as a started service that listens for clipboard changes and, for copied links to certain
 * post pages, fetches the page, pulls a media URL out of its meta tags, and either opens a preview
 * activity or hands the URL to the system DownloadManager. onCreate loads the default preferences,
 * optionally posts a foreground notification and registers ClipListener, which passes each clip
 * change to a single-thread executor so page fetches run off the calling thread and one after
 * another. processUrl and parseUsername fill the userName, postUrl, mediaUrl and displayUrl
 * fields, which the preview intents and downloadFile then read, so processUrl must run before
 * downloadFile for the same clip. Links matching the second pattern take a separate path through
 * getStreamUrl and enqueueDownload, which need none of those fields.
 */
package com.zalbevan.easydownloader.pictures.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zalbevan.easydownloader.pictures.FullScreenImageActivity;
import com.zalbevan.easydownloader.pictures.MainActivity;
import com.zalbevan.easydownloader.pictures.R;
import com.zalbevan.easydownloader.pictures.VideoActivity;
import com.zalbevan.easydownloader.pictures.util.InstalledAppChecker;
import com.zalbevan.easydownloader.pictures.util.MediaUrlParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the clipboard for copied post links and either opens a preview or queues a download.
 * Fields set while parsing one clip are read by later steps and overwritten by the next clip, so
 * clips are handled one after another.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MainService extends Service {

    /**
     * Shared between processUrl, parseUsername and downloadFile; only mediaUrl is reset, by each
     * processUrl call.
     */
    String userName, postUrl , mediaUrl ,displayUrl;
    /**
     * Built and kept by showLegacyNotification before it is passed to startForeground; the API 26
     * path leaves it unset.
     */
    Notification noti;
    /**
     * Assigned by both notification builders; only the legacy path uses it to create its channel.
     */
    NotificationManager mNM;
    /**
     * Set in onCreate and read by ClipListener, so no clip can be handled before onCreate has run.
     */
    ClipboardManager clipboardManager;
    String clipText ;
    /**
     * One thread means queued clips run in the order they were copied and never overlap while they
     * write the shared fields above.
     */
    private final ExecutorService clipWorker = Executors.newSingleThreadExecutor();


    /**
     * Returns null, so clients cannot bind; the service only runs in its started form.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Loaded in onCreate and reloaded in onStartCommand; holds the "notification", "zoom_mode",
     * "downolad" and "downolad_folder" switches read later.
     */
    SharedPreferences preferences;
    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
 // The "notification" switch defaults to true, so the notification is posted unless the user
 // turned it off. API 26 and up goes through showForegroundNotification, which creates a channel;
 // older releases use the legacy builder.
 if (preferences.getBoolean("notification", true)) {
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         showForegroundNotification();
     } else {
         showLegacyNotification();
     }
 }
           // The listener is registered whether or not a notification was posted, so clipboard
           // watching does not depend on the "notification" switch.
           clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
           clipboardManager.addPrimaryClipChangedListener(new ClipListener());
    }

    @Override
    public void onDestroy() {
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(new ClipListener());
        }
        // Ends this app's own process, found by its pid.
        Process.killProcess(Process.myPid());
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    /**
     * Checks each clipboard change and hands the clip to clipWorker, so the network work below
     * never runs on the thread that delivers the callback.
     */
    public class ClipListener implements ClipboardManager.OnPrimaryClipChangedListener {


        @Override
        public void onPrimaryClipChanged() {

            ClipData primaryClip = clipboardManager.getPrimaryClip();
            // An empty clip stops here; an item without text, such as one that holds only a URI,
            // returns null from getText and is skipped below.
            if( primaryClip != null && primaryClip.getItemCount() > 0 ) {
                // Get the first clip item's data which is a CharSequence:
                CharSequence item = primaryClip.getItemAt(0).getText();
                if (item != null) {
                    // Check if clipboard contains text and a text type (instead of an image for example)
                    if (clipboardManager.hasPrimaryClip()) {

                        final ClipData clip = clipboardManager.getPrimaryClip();

                        // Only a plain-text MIME type passes; the Runnable below reads this
                        // captured clip, not whatever the clipboard holds by the time it runs.
                        if (clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                            if (clip != null) {
                                // The page fetch must not run on the main thread. Each clipboard
                                // change is queued on one worker thread, after the clips before it.
                                clipWorker.execute(new Runnable() {
                                    @Override
                                    public void run() {



                                        // clipText is a field, set here for this clip only: the
                                        // next clip waits until this one is done.
                                        clipText = clip.getItemAt(0).getText().toString();

                                        // Either site name counts only with an "http" link in the
                                        // text, which processUrl fetches.
                                        if ((clipText.contains("instagram.") ||clipText.contains("ig.me")) && clipText.contains("http") ) {
                                            // The two switches are independent: with zoom_mode on
                                            // and "downolad" at its default of true, the same page
                                            // is fetched twice, once to open the preview and once
                                            // to get the URL to save.
                                            Boolean zoomMode = preferences.getBoolean("zoom_mode", false);
                                            Boolean download = preferences.getBoolean("downolad", true);

                                            if (zoomMode) {
                                                SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                // Compares the current hour of the day (0 to 23)
                                                // with the stored "AdReceivedHour"; a missing key
                                                // defaults to the current hour and so counts as
                                                // equal. For example, stored 14 and now 15 clears
                                                // "AdReceived", while stored 15 and now 15 leaves it
                                                // as it is.
                                                int Hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                                int previous =        prefs.getInt("AdReceivedHour", Hour);

                                                if (Hour != previous){
                                                    editor.putBoolean("AdReceived", false);
                                                    editor.apply();}

                                                // The returned URL is ignored here; this call only
                                                // opens the preview.
                                                processUrl(clipText ,true);
                                            }
                                            if (download) {
                                                int Hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                                SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                int previous =        prefs.getInt("AdReceivedHour", Hour);

                                                if (Hour != previous){
                                                    editor.putBoolean("AdReceived", false);
                                                    editor.apply();}
                                                // This local shadows the mediaUrl field. processUrl
                                                // also stores the same value in the field and fills
                                                // userName, which downloadFile uses for the file
                                                // name.
                                                String   mediaUrl = processUrl(clipText, false);

                                                if (mediaUrl != null) {
                                                        // Looks up the state of the system download provider
                                                        // package. The default and enabled states both count
                                                        // as usable; any other state shows a toast instead
                                                        // of queuing.
                                                        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

                                                        if ((state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
                                                            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                            // Without the storage write permission, the user is
                                                            // sent to this app's details screen in Settings.
                                                            // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                            // activity is started from a service rather than an
                                                            // activity.
                                                            if (permissionCheck == PackageManager.PERMISSION_DENIED) {

                                                                showWritePermissionToast();
                                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));

                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                startActivity(i);
                                                            } else {
                                                                // Nothing is queued for this clip once the settings
                                                                // screen opens, so the link must be copied again
                                                                // after permission is granted.
                                                                downloadFile(mediaUrl);

                                                            }
                                                        } else {
                                                            showDownloadManagerToast();
                                                        }
                                                }
                                            }
                                        }
                                        else if (clipText.contains("//flipagram.") && clipText.contains("http") ){
                                            Boolean download = preferences.getBoolean("downolad", true);

                                            if (download) {
                                                                 // Besides null after a failed fetch, getStreamUrl
                                                                 // can return an empty string when the page has no
                                                                 // stream tag, which is why the check below tests
                                                                 // both.
                                                                 String mediaUrl = getStreamUrl(clipText);
                                                        // A failed fetch or a page without a stream has nothing to queue.
                                                        if (mediaUrl == null || mediaUrl.isEmpty()) {
                                                            // Returning ends only this Runnable; clipWorker
                                                            // moves on to the next queued clip.
                                                            return;
                                                        }

                                                        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

                                                        if ((state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
                                                            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                            if (permissionCheck == PackageManager.PERMISSION_DENIED) {

                                                                showWritePermissionToast();
                                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));

                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                startActivity(i);
                                                            } else {
                                                                // Uses enqueueDownload, which names the file from
                                                                // the URL itself, because no username is parsed on
                                                                // this path.
                                                                enqueueDownload(mediaUrl);
                                                            }
                                                        } else {
                                                            showDownloadManagerToast();
                                                        }

                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Looks through every text/javascript script for one that starts with the window._sharedData
     * assignment and ends with a semicolon, strips both, and parses the rest as JSON. The path
     * entry_data.PostPage[0].graphql.shortcode_media gives the owner's username, which is
     * returned, and the shortcode and display_url, which are stored in postUrl and displayUrl.
     * Returns "" when no script matches; if several match, the last one parsed without error wins.
     */
    public String parseUsername(Document document) {
        String userName ="";
        Elements scriptElements = document.select("script[type=text/javascript]");

        for (int i = 0; i < scriptElements.size(); ++i) {

            String scriptData = scriptElements.get(i).data();

            if (scriptData.contains("window._sharedData") && scriptData.endsWith(";")){

                // Drops only the final character, so "window._sharedData = {...};" becomes
                // "window._sharedData = {...}".
                String jsonStr = scriptData.substring(0, scriptData.length()-1);

                if (jsonStr.startsWith("window._sharedData = ")) {

                    // startsWith has just matched, so the first match of the prefix is at index 0
                    // and what remains is the JSON object text.
                    String mediaString = jsonStr.replaceFirst("window._sharedData = ", "");

                    JSONObject jsonObj = null;

                    try {

                        jsonObj = new JSONObject(mediaString);
                        JSONObject entry_data = jsonObj.getJSONObject("entry_data");

                        JSONArray postPage = entry_data.getJSONArray("PostPage");
                        // Only the first PostPage entry is read.
                        JSONObject media = (JSONObject) postPage.get(0);
                         JSONObject graphql = media.getJSONObject("graphql");
                        JSONObject shortcode_media = graphql.getJSONObject("shortcode_media");
                        JSONObject owner =         shortcode_media.getJSONObject("owner");
                        // The username is taken before shortcode and display_url, so if either of
                        // those keys is missing the username is still returned while postUrl and
                        // displayUrl keep the values they had.
                        userName = owner.get("username").toString();
                        postUrl = shortcode_media.get("shortcode").toString();
                        displayUrl = shortcode_media.get("display_url").toString();


                    } catch (JSONException e) {
                        // The error is only logged; the loop goes on to the next script.
                        e.printStackTrace();

                    }
                }
            }
        }
        return userName;
    }


    /**
     * Fetches the first URL found in the text and reads the page's "medium" meta value. "image"
     * takes og:image and "video" takes og:video. When showPreview is true, the matching preview activity
     * is opened. The mediaUrl field is cleared first, so a page with no match or a failed fetch
     * returns null.
     */
    public String processUrl(final String url , final boolean showPreview) {
        // The field outlives each call, so without this reset a page with no media tag would
        // return the URL found for the previous clip.
        mediaUrl = null;
        try {


            // A new client is made for each call, and execute() blocks until the response arrives,
            // which is why processUrl must run on clipWorker.
            OkHttpClient client = new OkHttpClient();
            // Sets a process-wide system property rather than a header on this request.
            System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1 Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0");


            Request.Builder requestBuilder = new Request.Builder();
            // Only the first URL that MediaUrlParser.extractUrls returns for the copied text is
            // requested.
            requestBuilder.url(MediaUrlParser.extractUrls(url).get(0));

            Request request = requestBuilder.build();

            // Reads the whole response body as one string and parses it with Jsoup; OkHttp follows
            // redirects by default, so the final page's HTML is what gets examined.
            String html = client.newCall(request).execute().body().string();
            Document document = Jsoup.parse(html);


            // The medium meta tag chooses the branch below; a page without it leaves mediaUrl
            // null.
            Element type = document.select("meta[name=medium]").first();

            if (type != null) {


                if (document != null) {
                    // parseUsername runs before the branch so that userName, postUrl and
                    // displayUrl are ready for the preview extras and for a later downloadFile
                    // call.
                    userName = parseUsername(document);
                }


                // For an image, the og:image URL serves as both the preview image and the download
                // URL.
                if (type.attr("content").equals("image")){
                    type = document.select("meta[property=og:image]").first();
                    if(type != null){
                        mediaUrl = type.attr("content");
                if (showPreview) {
                     Intent intent = new Intent(MainService.this, FullScreenImageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    intent.putExtra("imageUrl",mediaUrl );
                    intent.putExtra("url", mediaUrl );
                    intent.putExtra("userName", userName );
                    intent.putExtra("postUrl", postUrl );

                    startActivity(intent);
                }


                }
                } else   if (type.attr("content").equals("video")){
                    // For a video, the preview gets the display_url read by parseUsername as
                    // "mediaUrl" and the og:video address as "url".
                    type = document.select("meta[property=og:video]").first();
                    if(type != null) {
                        mediaUrl = type.attr("content");
                        if (showPreview) {
                        Intent intent = new Intent(MainService.this, VideoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        intent.putExtra("mediaUrl", displayUrl);
                        intent.putExtra("url", mediaUrl);
                        intent.putExtra("userName", userName);
                        intent.putExtra("postUrl", postUrl);

                        startActivity(intent);

                    }
                }
            }

            }
        } catch (UnknownHostException ignored) {

        } catch (HttpStatusException ignored) {

        } catch (IOException e) {
            // Unknown-host and HTTP-status errors are dropped silently by the clauses above, and
            // any other I/O error is logged here. In each case mediaUrl stays null, because it is
            // only set after the page has been read and parsed.
            e.printStackTrace();
        }


        return mediaUrl;
    }



    /**
     * Posts to the main looper because it is called from clipWorker's thread, which has no looper
     * for a Toast.
     */
    public void showWritePermissionToast() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainService.this,getString(R.string.writing_permision), Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Uses the same main-looper hop as showWritePermissionToast and is shown when the download
     * provider is not usable.
     */
    public void showDownloadManagerToast() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainService.this,getString(R.string.download_manager), Toast.LENGTH_LONG).show();
            }
        });

    }





    /**
     * Names the file after the userName from the last processUrl call and picks a folder from the
     * URL: one containing ".mp4" is saved as <user>.mp4 under Movies, and one containing ".jpg" as
     * <user>.jpg under Pictures. With "downolad_folder" off, the file goes into a subfolder named
     * after the user, so user "ab" gives Pictures/ab/ab.jpg; on, its default, gives
     * Pictures/ab.jpg. A URL matching neither gets no destination and keeps DownloadManager's
     * default.
     */
    public void downloadFile( String url){
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Above API 18 the notification stays after the download completes; older releases get the
        // plain visible mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        else
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);




        // The username becomes a single path segment; see toPathSegment.
        String pathSegment = toPathSegment(userName);
        boolean imageFolder = preferences.getBoolean("downolad_folder", true);

        request.setTitle(userName);

        // Uses contains rather than endsWith, so a URL with a query string after ".mp4" still
        // matches.
        if (url.contains(".mp4")){
            String fileName = pathSegment +".mp4";
            String downloadPath =null;

            if (!imageFolder) {
                downloadPath =    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/" +pathSegment).getAbsolutePath();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, pathSegment + "/" + fileName);
            }
            else{
                downloadPath =    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES  , fileName);
            }
            request.setTitle(userName + " " + getString(R.string.video));

            request.setDescription("sdcard/movies/" + fileName);
        }else if (url.contains(".jpg")){
            String fileName = pathSegment + ".jpg";

            String downloadPath =null;

            if (!imageFolder) {
                downloadPath =    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" +pathSegment).getAbsolutePath();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, pathSegment + "/" + fileName);
            }
            else{
                downloadPath =    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES  , fileName);
            }
            request.setTitle(userName + " " + getString(R.string.photo));

            request.setDescription("sdcard/pictures/" + userName);
        }




        // Lets the media scanner index the saved file so it shows up in gallery apps.
        request.allowScanningByMediaScanner();
        manager.enqueue(request);


    }

    /**
     * String.valueOf turns a null name into "null", and both slash kinds become underscores, so
     * "a/b" becomes "a_b". A name that is exactly "." or ".." becomes "_" or "__", so it cannot
     * refer to the current or the parent directory.
     */
    private static String toPathSegment(String name) {
        String segment = String.valueOf(name).replace('/', '_').replace('\\', '_');
        if (segment.equals(".") || segment.equals("..")) {
            segment = segment.replace('.', '_');
        }
        return segment;
    }

    /**
     * Always saves into Movies under the name returned by FilenameUtils.getName(url), which is also used as the
     * title. The MIME type and description are set only for URLs ending in ".mp4".
     */
    public void enqueueDownload( String url){
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        else
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);




        // getName keeps the text after the last slash or backslash, so a query string stays in the
        // name: ".../v.mp4?x=1" gives "v.mp4?x=1", which then fails the endsWith check below.
        String fileName = FilenameUtils.getName(url);
        String downloadPath =null;

        request.setTitle(fileName);

        if (url.endsWith(".mp4")){
            downloadPath =    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            request.setMimeType("video/mp4");
            request.setDescription(downloadPath + "/" +fileName);

        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, fileName);

        request.allowScanningByMediaScanner();
        manager.enqueue(request);


    }



    /**
     * Fetches the page through Jsoup's own connection with a desktop user agent and returns the
     * content of the twitter:player:stream meta tag. Returns null when the fetch fails and "" when
     * the tag is absent, since Elements.attr gives an empty string when no element carries the
     * attribute; if several tags match, the first one with the attribute wins.
     */
    public String getStreamUrl(String url) {
        Element document = null;
        try {
            org.jsoup.Connection connection = Jsoup.connect(url);
            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0");
            document = connection.get();
        } catch (UnknownHostException ignored) {
        } catch (HttpStatusException ignored) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        String mediaUrl = document == null ? null : document.select("meta[name=twitter:player:stream]").attr("content");
        return mediaUrl;
    }

    /**
     * Called only on API 26 and up, where NotificationChannel exists. Creates a channel without
     * sound, lights or vibration, then starts the service in the foreground with actions to quit
     * and view downloads, plus a launch action when com.instagram.android is installed.
     */
    private void showForegroundNotification() {



        Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent downloadsPendingIntent = PendingIntent.getActivity(
                this,
                0,
                downloadsIntent,
                0
        );

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity with skipAd set to true.
        notificationIntent.putExtra("skipAd", true);


        Intent instagramIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        PendingIntent instagramPendingIntent  = instagramIntent == null ? null : PendingIntent.getActivity(this,
                0 , instagramIntent ,0);

        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // setFlags replaces rather than adds, so of these two calls only CLEAR_TOP and SINGLE_TOP
        // remain.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent closeIntent = new Intent(this, MainActivity.class);

        closeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        closeIntent.putExtra("close", true);
        // The last setFlags wins, leaving only CLEAR_TOP on the close intent.
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Both PendingIntents target MainActivity with request code 0, and FLAG_CANCEL_CURRENT
        // cancels any matching earlier one. They stay separate only because notificationIntent
        // carries the launcher category, since intent matching ignores extras and flags.
        PendingIntent closePendingIntent = PendingIntent.getActivity(this, 0,
                closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Application application = getApplication();
        mNM = (NotificationManager) application.getSystemService(NOTIFICATION_SERVICE);

        // CHANNEL_ID and CHANNEL_ONE_ID hold the same string, so the builder posts into the
        // channel created below.
        String CHANNEL_ID = "com.zalbevan.easydownloader.pictures";


        String CHANNEL_ONE_ID = "com.zalbevan.easydownloader.pictures";

        // Low importance together with a null sound keeps the persistent notification silent.
        int importance = NotificationManager.IMPORTANCE_LOW;


        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, "EasyDownloader", importance);
        notificationChannel.setDescription("no sound");
        notificationChannel.setSound(null, null);
        notificationChannel.enableLights(false);
        //Turn off vibration
        notificationChannel.enableVibration(false);
        //Set the color of the indicator light
        notificationChannel.setLightColor(Color.BLUE);

        //Set the display of the Lockscreen
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);





        NotificationCompat.Builder mBuilder;
        String text = getString(R.string.running);

        // The two branches differ only in the extra launch action; the downloads action is added
        // after either one.
        if (InstalledAppChecker.isInstalled("com.instagram.android" , this)) {

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            mBuilder.setOngoing(true);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(text);
            mBuilder.setContentText("");
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setCategory("service");
            mBuilder.addAction(0, getResources().getString(R.string.quit),closePendingIntent);
            mBuilder.addAction(0, getResources().getString(R.string.instagram),instagramPendingIntent);
        }else{
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            mBuilder.setOngoing(true);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(text);
            mBuilder.setContentText("");
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setCategory("service");
            mBuilder.addAction(0, getResources().getString(R.string.quit),closePendingIntent);
        }

              mBuilder.addAction(0, getResources().getString(R.string.downloads),downloadsPendingIntent);

        mBuilder.setContentIntent(pendingIntent);


           // Starts in the foreground with notification id 2, which differs from the id the legacy
           // path uses.
           startForeground(2 , mBuilder.build());
    }


 /**
  * Builds a minimum-priority notification with icon-only actions for downloads and quitting, plus
  * a launch action when com.instagram.android is installed, then starts the service in the
  * foreground with it.
  */
 public void showLegacyNotification() {
    String text = getString(R.string.running);
        Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent downloadsPendingIntent = PendingIntent.getActivity(
                this,
                0,
                downloadsIntent,
                0
        );
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("skipAd", true);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent closeIntent = new Intent(this, MainActivity.class);

        closeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        closeIntent.putExtra("close", true);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent closePendingIntent = PendingIntent.getActivity(this, 0,
                closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Application application = getApplication();
        mNM = (NotificationManager) application.getSystemService(NOTIFICATION_SERVICE);
        if (InstalledAppChecker.isInstalled("com.instagram.android" , this)) {

            String id = "752";
            final CharSequence name = "EasyDownloader";
            String description = "no sound";
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription(description);
                channel.setSound(null,null);
                channel.enableLights(false);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(false);

                mNM.createNotificationChannel(channel);
            }

            Intent instagramIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            PendingIntent instagramPendingIntent  = PendingIntent.getActivity(this,
                    0 , instagramIntent ,0);


            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "9");
            notificationBuilder.setContentTitle(text);
            notificationBuilder.setContentText("");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.addAction(R.mipmap.ic_action_download, "", downloadsPendingIntent);
            notificationBuilder.addAction(R.mipmap.instagram, "", instagramPendingIntent);
            notificationBuilder.addAction(android.R.drawable.ic_lock_power_off , "", closePendingIntent);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
            // Although ongoing is false here, the FLAG_NO_CLEAR added below still keeps the
            // notification from being cleared by the user.
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentIntent(pendingIntent);

            noti = notificationBuilder.build();
        }else{

            String id = "752";
            final CharSequence name = "EasyDownloader";
            String description = "no sound";
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                @SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription(description);
                channel.setSound(null,null);
                channel.enableLights(false);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(false);

                mNM.createNotificationChannel(channel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "9");
            notificationBuilder.setContentTitle(text);
            notificationBuilder.setContentText("");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.addAction(R.mipmap.ic_action_download, "", downloadsPendingIntent);
            notificationBuilder.addAction(android.R.drawable.ic_lock_power_off , "", closePendingIntent);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentIntent(pendingIntent);

            noti = notificationBuilder.build();


        }

        // OR-ing keeps the flags the builder set and adds FLAG_NO_CLEAR.
        noti.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(7524583, noti);
    }


    /**
     * Reloads the default preferences on every start. START_STICKY asks the system to recreate the
     * service after killing it, and the null intent it then passes is never read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences myPreferences = this.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return START_STICKY;
    }

    /**
     * Only defers to the superclass; nothing is released here at any trim level.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

}
