/*
 * Backs up a named account's media from instagram.com into per-account folders under the public
 * Pictures and Movies directories. onStartCommand reads the "userName" and "dropbox" extras,
 * rejects names that would resolve outside either folder, and queues a task on a single-thread
 * executor. That task calls backTrackLinks, which pages through the account's media JSON and
 * returns URLs of files not yet on disk, then downloads each one while updating a progress
 * notification. Afterwards it can share the files to the Dropbox app, asks the media scanner to
 * index them, and stops the service for its own start id.
 */
package com.zalbevan.easydownloader.pictures.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.zalbevan.easydownloader.pictures.MainActivity;
import com.zalbevan.easydownloader.pictures.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupService extends Service {

    /**
     * Name from the latest accepted start; the queued task copies it at creation, so later starts
     * can overwrite it freely.
     */
    String userName;
    /**
     * Reset on each accepted start, but backTrackLinks and the task each declare their own local
     * list with this name.
     */
    static ArrayList<String> downloadQueue;
    /**
     * Assigned inside the backup task, so it stays null until the first task runs.
     */
    NotificationManager notificationManager;
    /**
     * Path of the current item relative to the external storage root, for example
     * "Movies/alice/123_n.mp4"; the task rewrites it for each queued item.
     */
    String relativePath = "";
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Rewritten for every image item in backTrackLinks and used only to test whether that file
     * already exists.
     */
    static String imagePath;
    static String videoPath;
    boolean sendToDropbox;
    /**
     * Fresh list for each accepted start; the task keeps this reference, and it collects the plain
     * file paths written during that run.
     */
    ArrayList<Uri> savedUris;
    // Backups run one after another, so a later start never stops the service under an earlier one.
    private static final ExecutorService backups = Executors.newSingleThreadExecutor();

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first: with base
     * ".../Pictures", child "alice" gives ".../Pictures/alice" and passes, while "../x" gives a
     * path outside base and fails. An empty child equals the base and passes; an IOException
     * counts as a failure.
     */
    private static boolean staysInside(File base, String child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = new File(base.getPath() + "/" + child).getCanonicalPath();
            return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronous GET through a new OkHttp client that returns the whole body as text; it blocks
     * the calling thread, which here is the backup executor.
     */
    private static String Httprequest(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        return client.newCall(builder.build()).execute().body().string();
    }

    /**
     * Shows a notification with id 1414 while it pages, and cancels it on return. Any exception
     * ends the paging early, so the caller gets whatever URLs were collected up to that point.
     */
    public ArrayList<String> backTrackLinks(String userName) {
        ArrayList<String> downloadQueue = new ArrayList<>();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BackupService.this, "");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText(getResources().getString(R.string.take_while));
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(1414, builder.build());
        try {
            // The property is set for the whole process and stays set after this method returns.
            System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
            // An empty cursor fetches the first page; after that the id of the last item read
            // becomes the cursor for the next request.
            String maxId = "";
            boolean more = true;
            while (more) {
                JSONObject page = new JSONObject(Httprequest("https://instagram.com/" + userName + "/media?max_id=" + maxId));
                JSONArray jsonArray = page.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // Example: ".../s320x320/abc.jpg?x=1" becomes ".../s1080x1080/abc.jpg", so
                    // anything after the last ".jpg" is dropped.
                    if (object.getString("type").equals("image")) {
                        JSONObject images = object.getJSONObject("images").getJSONObject("low_resolution");
                        /*
                        * The url is cut after its last ".jpg" and the s320x320 size segment is replaced with s1080x1080
                        * */
                        imagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), userName + "/" + new File(images.getString("url").substring(0, images.getString("url").lastIndexOf(".jpg")).replaceAll("s320x320", "s1080x1080") + ".jpg").getName()).getAbsolutePath();
                        File file = new File(imagePath);
                        // Files already saved are skipped, so running the backup again only queues
                        // new items.
                        if (!file.isFile()) {
                            downloadQueue.add(images.getString("url").substring(0, images.getString("url").lastIndexOf(".jpg")).replaceAll("s320x320", "s1080x1080") + ".jpg");
                        }
                    } else if (object.getString("type").equals("video")) {
                        JSONObject videos = object.getJSONObject("videos").getJSONObject("standard_resolution");
                        // Only URLs ending in ".mp4" are queued, so every entry in the returned
                        // list ends in ".jpg" or ".mp4".
                        if (videos.getString("url").endsWith(".mp4")) {
                            // The file name is the text after the last "/", for example
                            // ".../v/123_n.mp4" gives "123_n.mp4".
                            videoPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), userName + "/" + videos.getString("url").substring(videos.getString("url").lastIndexOf("/") + 1, videos.getString("url").length())).getAbsolutePath();
                            File file = new File(videoPath);
                            if (!file.isFile()) {
                                downloadQueue.add(videos.getString("url"));
                            }
                        }
                    }
                    maxId = object.getString("id");
                }
                // A missing "more_available" key throws a JSONException, which also ends the loop.
                more = page.getBoolean("more_available");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mNM.cancel(1414);
        return downloadQueue;
    }

    /**
     * The service is used only through start commands, so binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (notificationManager != null) {
            super.onDestroy();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; in that case nothing
        // is queued.
        if (intent != null) {
            savedUris = new ArrayList<>();
            sendToDropbox = intent.getExtras().getBoolean("dropbox");
            userName = intent.getExtras().getString("userName");
            File storageRoot = Environment.getExternalStorageDirectory();
            // The name is joined to both folders later, so it must stay inside each of them; a
            // name such as "../x" is refused before any work is queued.
            if (!staysInside(new File(storageRoot, Environment.DIRECTORY_PICTURES), userName)
                    || !staysInside(new File(storageRoot, Environment.DIRECTORY_MOVIES), userName)) {
                // Stops with this start's id and asks not to be recreated for the rejected
                // command.
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // The static queue is reset for every accepted start; each backup collects its own.
            downloadQueue = new ArrayList<>();
            // Tapping the progress notification opens a view of the media images.
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media/"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(BackupService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(BackupService.this, "");
            notificationBuilder.setContentIntent(pendingIntent);
            final File root = Environment.getExternalStorageDirectory();
            backups.execute(new Runnable() {
                // This start's own name, option, uris, notification and queue: a later start sets
                // the service's fields anew while this one waits or runs.
                final String userName = BackupService.this.userName;
                final boolean sendToDropbox = BackupService.this.sendToDropbox;
                final ArrayList<Uri> savedUris = BackupService.this.savedUris;
                final NotificationCompat.Builder notificationBuilder = BackupService.this.notificationBuilder;
                ArrayList<String> downloadQueue;

                @Override
                public void run() {
                    // Runs on the executor thread, so the network paging and file writes stay off
                    // the main thread.
                    downloadQueue = backTrackLinks(userName);
                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationBuilder.setContentTitle(userName);
                    notificationBuilder.setSmallIcon(R.mipmap.ic_action_download);
                    for (int i = 0; i < downloadQueue.size(); i++) {
                        // When the default language is "ar", the count text is not set and the
                        // notification shows only title and progress bar.
                        if (!Locale.getDefault().getLanguage().equals("ar"))
                            notificationBuilder.setContentText(getString(R.string.progress) + " (" + i + "/" + downloadQueue.size() + ")");
                        // The extension chooses the folder; the folder is created before writing,
                        // because FileOutputStream fails if the parent is missing.
                        if (downloadQueue.get(i).endsWith(".mp4")) {
                            relativePath = Environment.DIRECTORY_MOVIES + "/" + userName + "/" + downloadQueue.get(i).substring((downloadQueue.get(i).lastIndexOf("/") + 1), downloadQueue.get(i).length());
                            //the mkdirs is to create folder
                            File videosFolder = new File(root + "/" + Environment.DIRECTORY_MOVIES + "/" + userName);
                            videosFolder.mkdirs();
                            // Parsed without a scheme, so the Uri holds the bare path, which
                            // getPath and String.valueOf return unchanged later.
                            Uri savedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + relativePath);
                            savedUris.add(savedUri);
                        } else if (downloadQueue.get(i).endsWith(".jpg")) {
                            relativePath = Environment.DIRECTORY_PICTURES + "/" + userName + "/" + downloadQueue.get(i).substring((downloadQueue.get(i).lastIndexOf("/") + 1), downloadQueue.get(i).length());
                            //the mkdirs is to create folder
                            File picturesFolder = new File(root + "/" + Environment.DIRECTORY_PICTURES + "/" + userName);
                            picturesFolder.mkdirs();
                            Uri savedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + relativePath);
                            savedUris.add(savedUri);
                        }
                        // A download that fails is logged, and the loop carries on with the next
                        // item.
                        try {
                            URL url = new URL(downloadQueue.get(i));
                            URLConnection ucon = url.openConnection();
                            ucon.connect();
                            InputStream is = new BufferedInputStream(url.openStream());
                            OutputStream os = new FileOutputStream(root + "/" + relativePath);
                            byte data[] = new byte[1024];
                            int count;
                            while ((count = is.read(data)) != -1) {
                                os.write(data, 0, count);
                            }
                            os.flush();
                            os.close();
                            is.close();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Progress is taken before the item counter moves on, so with four items
                        // it shows 0, 25, 50 and 75; the final update below clears the bar.
                        notificationBuilder.setProgress(100, i * 100 / downloadQueue.size(), false);
                        notificationManager.notify(25565, notificationBuilder.build());
                    }
                    // Sharing happens only when the option was set and at least one item was
                    // queued.
                    if (sendToDropbox && !downloadQueue.isEmpty()) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        // A service has no task of its own, so starting an activity from here
                        // needs this flag.
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Other apps open the files through the app's FileProvider; savedUris keep the
                        // paths for the scan below.
                        ArrayList<Uri> sharedUris = new ArrayList<>();
                        for (Uri savedUri : savedUris) {
                            // The authority must match a FileProvider declared for the app, or
                            // getUriForFile throws.
                            sharedUris.add(FileProvider.getUriForFile(BackupService.this, "com.zalbevan.easydownloader.pictures", new File(savedUri.getPath())));
                        }
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
                        // Addresses one specific activity of the Dropbox app by class name instead
                        // of offering a chooser.
                        shareIntent.setClassName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
                        startActivity(shareIntent);
                    }
                    notificationBuilder.setContentText(getString(R.string.complete2));
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(25565, notificationBuilder.build());
                    if (savedUris != null) {
                        String[] uris = new String[savedUris.size()];
                        for (int i = 0; i < savedUris.size(); i++) {
                            // Each value is a bare file path, which is the form scanFile expects.
                            uris[i] = String.valueOf(savedUris.get(i));
                        }
                        MediaScannerConnection.scanFile(getApplicationContext(), uris, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                    }
                    // Both lists belong to this run only, so clearing them does not affect a later
                    // start.
                    savedUris.clear();
                    downloadQueue.clear();
                    // Stops the service after the whole queue of the latest start has been handled.
                    stopSelf(startId);
                }
            });
        }
        // Asks the system to recreate the service if it is killed; the recreated start arrives
        // with a null intent.
        return START_STICKY;
    }
}
