/*
 * Downloads each media link passed in the start intent into Movies/<userName> or
 * Pictures/<userName> under external storage, on one background thread, with one notification
 * showing progress. The start command copies the intent extras "list", "userName" and "dropbox"
 * into fields that the worker thread then reads. For each link the worker builds a target path,
 * records a content URI for it and streams the bytes to disk. When the loop ends, the worker can
 * hand the URIs to the Dropbox share activity, posts a completion notice, asks for a media scan of
 * both folders and empties the lists.
 */
package com.zalbevan.easydownloader.pictures;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.xpereasydownloader.tools.SingleMediaScanner;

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

public class BackupDownloadService extends Service {
	boolean downloaded = false;
	DownloadManager dm;
	NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	ArrayList<String> allImage;
	/**
	 * Content URIs of every accepted target, added before its download runs; used for the share
	 * intent and cleared when the worker ends.
	 */
	ArrayList<Uri> files;
	String fileName = "";
	String path = "";
	String userName;
	boolean dropbox;
	DownloadManager.Request request2;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Compares canonical paths, which have ".." removed and links resolved, against the base path
	 * plus a separator, so "Pictures2" does not count as inside "Pictures". Example: base
	 * /sdcard/Pictures and target /sdcard/Pictures/a/../../x resolve to /sdcard/x, which lacks the
	 * prefix "/sdcard/Pictures/", so the result is false. If resolving fails, the result is false.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart brings no intent, so there is no list to download.
		if (intent == null) {
			stopSelf(startId);
			return Service.START_NOT_STICKY;
		}
		// Each start command replaces the fields that the worker thread reads.
		files = new ArrayList<Uri>();
		allImage = intent.getExtras().getStringArrayList("list");
		userName = intent.getExtras().getString("userName");
		dropbox = intent.getExtras().getBoolean("dropbox");
		Intent openFiles = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media/"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
		// opens the image media view.
		PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0,
				openFiles, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder = new NotificationCompat.Builder(this)
				.setContentIntent(openPendingIntent);

		final File extStore = Environment.getExternalStorageDirectory();

		Thread background = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int incr = 0; incr < allImage.size(); incr++) {
					mNotifyManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					// The "(done/total)" text is skipped when the default language is Arabic.
					// Title and icon are set again on each pass.
					boolean arabic = Locale.getDefault().getLanguage().equals("ar");
					if (arabic == false) {
						mBuilder.setContentText(getString(R.string.progress) + " " + "(" + incr + "/" + allImage.size() + ")");
					}
					mBuilder.setContentTitle(userName)
							.setSmallIcon(R.drawable.ic_launcher);

					// A link with neither ending gets no path, so it overwrites no earlier file.
					path = null;
					// The file name is the last 38 characters of the link, so a link must be at
					// least that long. Links ending in neither .mp4 nor .jpg keep a null path.
					if (allImage.get(incr).endsWith(".mp4")) {
						String candidate = Environment.DIRECTORY_MOVIES + "/" + userName + "/"
								+ allImage.get(incr).substring(allImage.get(incr).length() - 38);
						File baseDir = new File(String.valueOf(extStore) + "/" + Environment.DIRECTORY_MOVIES);
						// The path, folder and URI are accepted only when the resolved target
						// stays inside the Movies base folder.
						if (isInsideFolder(baseDir, new File(String.valueOf(extStore) + "/" + candidate))) {
							path = candidate;
							new File(String.valueOf(extStore) + "/" + Environment.DIRECTORY_MOVIES + "/" + userName).mkdirs();
							// getUriForFile throws IllegalArgumentException if the file lies
							// outside the paths configured for this provider authority.
							Uri fileUri = FileProvider.getUriForFile(BackupDownloadService.this, "com.zalbevan.easydownloader.pictures", new File(extStore + "/" + path));
							files.add(fileUri);
						} else {
							path = null;
						}
					} else if (allImage.get(incr).endsWith(".jpg")) {
						String candidate = Environment.DIRECTORY_PICTURES + "/" + userName + "/"
								+ allImage.get(incr).substring(allImage.get(incr).length() - 38);
						File baseDir = new File(String.valueOf(extStore) + "/" + Environment.DIRECTORY_PICTURES);
						if (isInsideFolder(baseDir, new File(String.valueOf(extStore) + "/" + candidate))) {
							path = candidate;
							new File(String.valueOf(extStore) + "/" + Environment.DIRECTORY_PICTURES + "/" + userName).mkdirs();
							// Same steps as the video branch, but under the Pictures base folder.
							Uri fileUri = FileProvider.getUriForFile(BackupDownloadService.this, "com.zalbevan.easydownloader.pictures", new File(extStore + "/" + path));
							files.add(fileUri);
						} else {
							path = null;
						}
					}

					int count;
					try {
						// A rejected path becomes an IOException, so it skips this item through
						// the same catch as network errors, and the loop goes on to the next link.
						if (path == null) {
							throw new IOException("Invalid target path for " + allImage.get(incr));
						}
						URL url = new URL(allImage.get(incr));
						URLConnection conection = url.openConnection();
						conection.connect();

						int lenghtOfFile = conection.getContentLength();

						InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(String.valueOf(extStore) + "/" + path);

						byte data[] = new byte[1024];

						long total = 0;

						// Copies in 1 KB chunks until read returns -1.
						while ((count = input.read(data)) != -1) {
							total += count;
							output.write(data, 0, count);
						}

						output.flush();
						output.close();
						input.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Progress is computed before the current item counts: with 3 links the bar
					// shows 0, 33 and 66 (1*100/3 = 33 in integer division). The completion notice
					// later removes the bar.
					mBuilder.setProgress(100, incr * 100 / allImage.size(), false);
					// A fixed id makes every notify call update the same notification.
					mNotifyManager.notify(25565, mBuilder.build());
				}
				if (dropbox == true) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					// NEW_TASK is needed to start an activity from a service context.
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
					shareIntent.setClassName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
					startActivity(shareIntent);
				}
				Intent intent = new Intent(getApplicationContext(), BackupDownloadService.class);
				// Stops this service. The worker thread keeps running and still posts the
				// completion notice.
				stopService(intent);

				mBuilder.setContentText(getString(R.string.complete2)).setProgress(0, 0, false);
				mNotifyManager.notify(25565, mBuilder.build());

				File file1 = new File(String.valueOf(extStore) + "/" + Environment.DIRECTORY_PICTURES + "/" + userName);
				File file2 = new File(String.valueOf(extStore) + "/" + Environment.DIRECTORY_MOVIES + "/" + userName);

				// Both user folders are scanned, even when one got no files.
				new SingleMediaScanner(getApplication(), file1);
				new SingleMediaScanner(getApplication(), file2);
				files.clear();
				allImage.clear();
			}
		});
		background.start();

		// A sticky restart arrives with a null intent, which the check at the top handles.
		return Service.START_STICKY;
	}
}
