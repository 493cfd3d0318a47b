/*
 * Runs as a foreground service that listens for clipboard changes and turns a copied Instagram
 * post link into a viewer screen or a DownloadManager download. onCreate posts the notification
 * and registers ClipboardListener. Each clip change starts a new MyThread when the system
 * downloads component is enabled or in its default state. The worker fetches the copied page and
 * uses Jsoup to take the og:video or og:image URL and the og:description text. Depending on the
 * preferences, it then opens FullScreenImageActivity or VideoActivity and enqueues the file into
 * the public Movies or Pictures folder; workers share the service fields file, dm, enqueue and
 * prefs.
 */
package com.zalbevan.easydownloader.pictures;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.xpereasydownloader.tools.SingleMediaScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Owns the notification, the clipboard listener and the fields that worker threads write when they
 * enqueue downloads.
 */
@SuppressLint("ShowToast")
public class DownloadModeService extends Service {

	private NotificationManager mNM;
	/**
	 * MyThread declares its own br, line, url, url2, is, textToPaste and req, so code inside a
	 * worker uses those thread fields, not these.
	 */
	BufferedReader br;
	String line;
	public static int NOTIFICATION_ID = 666;
	private Thread downloadThread;
	NotificationManager manager;
	SharedPreferences prefs;
	/**
	 * Static and reassigned by each onCreate, so it refers to the thread of the most recently
	 * created instance.
	 */
	public static Handler handler;
	public static final String TAG = "coolek";
	URL url2;
	InputStream is = null;
	Notification notification;
	/**
	 * Path of the most recently enqueued download. Each worker overwrites it just before
	 * enqueueing, and onComplete reads it when any download finishes, so with two downloads in
	 * flight both completions scan the later path.
	 */
	File file;
	String url = "";
	Intent serviceIntent;
	String textToPaste;
	ClipboardManager clipBoard;
	private InterstitialAd interstitialAd;
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	DownloadManager.Request req;
	private DownloadManager dm;
	/**
	 * Id returned by the latest dm.enqueue; each worker overwrites it, and nothing here compares
	 * it with the id carried by a completion broadcast.
	 */
	private long enqueue;
	String kowalik;
	/**
	 * Once registered, it receives every ACTION_DOWNLOAD_COMPLETE broadcast without checking the
	 * download id in the intent. It hands whatever file holds at that moment to
	 * SingleMediaScanner, and it is registered again after each enqueue.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			new SingleMediaScanner(
					DownloadModeService.this.getApplication(), file);

		}
	};

	/**
	 * Returns the interstitial field as it stands.
	 */
	public InterstitialAd getAdObject() {
		return interstitialAd;
	}

	/**
	 * Runs after onCreate for every start request and reloads the default preferences. Workers
	 * read prefs, so they depend on at least one start command having arrived. START_STICKY asks
	 * the system to recreate the service if its process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return START_STICKY;
	}

	/**
	 * Delegates to stop, which ends the whole process rather than only this service.
	 */
	@Override
	public void onDestroy() {
		stop();
	}

	/**
	 * Builds and posts the foreground notification, choosing one of two layouts by whether the
	 * Instagram app is installed, then starts listening to the clipboard. startForeground runs in
	 * both branches before the listener is registered.
	 */
	@Override
	public void onCreate() {

		serviceIntent = new Intent(this, DownloadModeService.class);
		// Worker threads show their toasts through the main thread's handler.
		handler = new Handler();

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = getString(R.string.running);
		CharSequence tickerContent = "";

		// Package name that isPackageInstalled checks; when the package is present, the extra
		// notification action launches it.
		String appName = "com.instagram.android";

		Intent notificationIntent = new Intent(this, getClass());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Opens the system list of downloads; both notification layouts use it as their first
		// action.
		Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Uses request code 0 like the other actions here; they stay apart because their intents
		// differ in action, component or category.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				downloadsIntent, 0);

		Intent nIntent2 = new Intent(this, PreferencesActivity.class);
		nIntent2.putExtra("ad", true);
		nIntent2.addCategory(Intent.CATEGORY_LAUNCHER);
		nIntent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		nIntent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		boolean installed = this.isPackageInstalled(appName, this);

		// When the app is not installed, the notification has two actions, downloads and stop, and
		// a tap on it opens PreferencesActivity.
		if (installed == false) {
			Intent openIntent = new Intent(this, PreferencesActivity.class);
			Intent closeIntent = new Intent(this, PreferencesActivity.class);
			closeIntent.putExtra("close", true);

			// The launcher category makes this intent differ from closeIntent. Extras are ignored
			// when PendingIntents are matched, so without it both would share request code 0 and
			// FLAG_CANCEL_CURRENT would cancel the first.
			openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// setFlags replaces the flag set instead of adding to it, so after the next line only
			// FLAG_ACTIVITY_CLEAR_TOP is set.
			openIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntentOpen = PendingIntent.getActivity(this, 0, openIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			PendingIntent contentIntentStop = PendingIntent.getActivity(this, 0, closeIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// PRIORITY_MAX is the highest notification priority.
			notification = new NotificationCompat.Builder(
					getApplicationContext())
					.setContentTitle(tickerText)
					.setContentText(tickerContent)
					.setSmallIcon(icon)
					.addAction(R.drawable.ic_action_download, "",
							pendingIntent)
					.addAction(android.R.drawable.ic_lock_power_off, "",
							contentIntentStop).setPriority(NotificationCompat.PRIORITY_MAX)
					.setOngoing(false).setContentIntent(contentIntentOpen)
					.build();
			// FLAG_NO_CLEAR keeps clear-all from removing the notification even though
			// setOngoing(false) left it non-ongoing.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Id 1 binds this notification to the service; stopForeground(true) in stop removes
			// it.
			startForeground(1, notification );
		} else {

			// Extra action that opens the Instagram app
			Intent LaunchIntent = getPackageManager()
					.getLaunchIntentForPackage(appName);
			PendingIntent contentIntentInstagram = PendingIntent.getActivity(this, 0, LaunchIntent,
					0);

			Intent closeIntent = new Intent(this, PreferencesActivity.class);
			closeIntent.putExtra("close", true);
			PendingIntent contentIntentStop = PendingIntent.getActivity(this, 0, closeIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			Intent openIntent = new Intent(this, PreferencesActivity.class);
			// Same reason as in the other branch: the category keeps this PendingIntent distinct
			// from the one for closeIntent.
			openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// As in the other branch, setFlags replaces the flags, so the result is SINGLE_TOP
			// plus CLEAR_TOP without REORDER_TO_FRONT.
			openIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntentOpen = PendingIntent.getActivity(this, 0,
					openIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			notification = new NotificationCompat.Builder(
					getApplicationContext())
					.setContentTitle(tickerText)
					.setContentText(tickerContent)
					.setSmallIcon(icon)
					.addAction(R.drawable.ic_action_download, "",
							pendingIntent)
					.addAction(R.drawable.instagram, "",
							contentIntentInstagram)
					.addAction(android.R.drawable.ic_lock_power_off, "",
							contentIntentStop).setPriority(NotificationCompat.PRIORITY_MAX)
					.setOngoing(false).setContentIntent(contentIntentOpen)
					.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(1, notification );
		}

		// The listener stays registered for the life of the process; stop ends it together with
		// the process.
		clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipBoard.addPrimaryClipChangedListener(new ClipboardListener());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Removes the foreground notification, asks the system to stop the service, then kills the
	 * app's own process, which also ends any worker still fetching or enqueueing. onDestroy calls
	 * it as well, so destroying the service ends the process.
	 */
	public void stop() {

		Log.i("onStop", "Stop");
		stopForeground(true);
		stopSelf();
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Returns true when the package manager knows the package, for example "com.instagram.android"
	 * when that app is installed. The NameNotFoundException for an absent package is logged and
	 * mapped to false.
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

	// Turns the author name into a single folder name below the media folder
	private static String folderName(String name) {
		// Replacing both separators keeps the name to a single path level, e.g. "a/b" becomes
		// "a_b".
		String folder = name.replace('/', '_').replace('\\', '_');
		// "." and ".." would still resolve to the current or parent folder, so their dots become
		// underscores, e.g. ".." becomes "__"; other names with dots, such as "a.b", pass through
		// unchanged.
		if (folder.equals(".") || folder.equals("..")) {
			folder = folder.replace('.', '_');
		}
		return folder;
	}

	/**
	 * Registered once in onCreate; each primary-clip change checks the system downloads component
	 * and then starts a worker.
	 */
	class ClipboardListener implements
			ClipboardManager.OnPrimaryClipChangedListener {

		@Override
		public void onPrimaryClipChanged() {
			// Reads the enabled state of the system downloads provider package; a disabled state
			// leads to the else branch instead of a download.
			int state = getPackageManager().getApplicationEnabledSetting(
					"com.android.providers.downloads");

			// The system download manager must be enabled (or in its default state)
			if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				// Each clip change builds a new MyThread, so isAlive() is always false here and
				// every change starts its own thread. Each thread keeps its own text, stream and
				// file stem; they share only the service fields file, dm and enqueue.
				DownloadModeService.this.downloadThread = new MyThread();
				if (!downloadThread.isAlive())
					downloadThread.start();
			} else {
				// Shows the download_manager string, and no worker starts, so this copy is
				// ignored.
				Toast.makeText(DownloadModeService.this,
						getString(R.string.download_manager), Toast.LENGTH_LONG)
						.show();
			}

		}
	}

	// Reads the copied Instagram page and shows or downloads its media
	public class MyThread extends Thread {
		/**
		 * Holds the media URL at index 0 and the og:description text at index 1. It stays empty
		 * unless the page was fetched and parsed, and every later branch checks its size first.
		 */
		List<String> list = new ArrayList<String>();
		// This copy's own text, stream and file stem, so a quick second copy replaces none of them.
		String textToPaste, line, url = "";
		URL url2;
		InputStream is = null;
		BufferedReader br;
		DownloadManager.Request req;

		@SuppressWarnings("deprecation")
		@Override
		public void run() {

			// Any failure in here, such as text that is not a URL or a network error, leaves list
			// empty, so the later steps show and download nothing.
			try {
				// Starts from empty so that a non-text clip leaves nothing to fetch.
				textToPaste = "";

				if (clipBoard.hasPrimaryClip() == true) {
					ClipData clip = clipBoard.getPrimaryClip();
					// Only plain-text clips are read; other MIME types keep textToPaste empty.
					if (clip.getDescription().hasMimeType(
							ClipDescription.MIMETYPE_TEXT_PLAIN)) {
						if (clip != null) {
							try {
								// getText can return null for an item without text; the resulting
								// NullPointerException is swallowed and textToPaste stays empty.
								textToPaste = clip.getItemAt(0).getText().toString();
							} catch (NullPointerException e) {

							}
						}

						else {
							if (prefs.getBoolean("Error23", false) == false) {
								String manufactures = android.os.Build.MANUFACTURER;
								if (manufactures.contains("samsung")) {
									Toast.makeText(DownloadModeService.this,
											"Clipboard error",
											Toast.LENGTH_LONG).show();
									String url = "http://thenextweb.com/mobile/2013/02/21/samsung-galaxy-s3-other-touchwiz-devices-crash-after-copy-feature-used/";
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									startActivity(i);
								}
								SharedPreferences.Editor preferencesEditor = prefs
										.edit();
								preferencesEditor.putBoolean("Error23", true);
								preferencesEditor.commit();
							}
						}
					}

					if (textToPaste != null && textToPaste == "") {

					}
				}

				// The text only has to contain "instagram" somewhere. The whole text must still
				// parse as a URL below; otherwise a MalformedURLException, which is an
				// IOException, ends the fetch.
				if (textToPaste != null
						&& !TextUtils.isEmpty(textToPaste)
						&& textToPaste
								.contains("instagram")) {

					// Because this is a system property, the user-agent string applies to every
					// later URL connection in the process, not just to this fetch.
					System.setProperty(
							"http.agent",
							"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");

					String url = null;
					List<String> records = new ArrayList<String>();

					URL url_1 = new URL(textToPaste);
					url_1.openConnection();

					url2 = new URL(textToPaste);

					is = url2.openStream();
					// Decodes the page with the platform default charset.
					br = new BufferedReader(new InputStreamReader(is));

					// Collects every line; the stream is closed in finally, not here.
					while ((line = br.readLine()) != null) {
						records.add(line);
					}

					// List.toString joins the lines as "[a, b]", e.g. lines "<head>" and "<meta
					// ...>" become "[<head>, <meta ...>]". The brackets and commas become stray
					// text, but the meta tags still parse.
					Document document2 = Jsoup.parse(records.toString());

					// Elements.attr gives the attribute of the first matching element that has it,
					// or "" when none does.
					Elements link = document2
							.select("meta[property=og:video]");

					url = link.attr("content");
					// With no og:video tag, the post is treated as a photo and og:image is used.
					if (url == "") {
						link = document2
								.select("meta[property=og:image]");
						url = link.attr("content");

					}
					Elements link2 = document2
							.select("meta[property=og:description]");
					// The later steps strip the "'s video on Instagram" or "'s photo on Instagram"
					// suffix from this text to name folders, titles and the viewer's userName.
					String name = link2.attr("content");

					// Order matters: everything below reads index 0 as the URL and index 1 as the
					// description.
					list.add(url);
					list.add(name);

					if (list.get(0) != null) {
						list.get(0);
					}

				}
			}

			catch (final SocketTimeoutException ste) {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(
								DownloadModeService.this,
								"error - server not responding"
										+ ste.getMessage(),
								Toast.LENGTH_LONG).show();
						Toast.makeText(DownloadModeService.this,
								"Please check your Internet connection",
								Toast.LENGTH_LONG).show();
					}
				});

			}

			catch (IOException e) {
				Log.e("easydownloader", "jsoup exception: " + e.getMessage());
				e.printStackTrace();
				Log.e("easydownloader", "jsoup exception: " + e.getMessage());

			} finally {
				// Runs on success and on failure; an error while closing is ignored.
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {

				}
			}

			// The keys are read exactly as spelled here, and renaming them would read different
			// stored values. Defaults are downloads on and zoom off, with downolad_folder true,
			// which selects the flat layout below.
			boolean DownloadEnabled = prefs.getBoolean("downolad", true);
			boolean ZoomModeEnabled = prefs.getBoolean("zoom_mode", false);

			boolean DownoladFolder = prefs
					.getBoolean("downolad_folder", true);

			// Without mounted external storage nothing below runs, so the parsed post is neither
			// shown nor saved.
			Boolean isSDPresent = android.os.Environment
					.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED);

			if (isSDPresent) {
				// Zoom mode is checked on its own, so with downloads also enabled a post is both
				// opened in a viewer and enqueued.
				if (list.size() != 0
						&& list.get(0) != ""
						&& list.get(0).contains(
								"http")
						&& ZoomModeEnabled) {
					// ".jpg" is tested first here, while the download branches test ".mp4" first.
					if (list
							.get(0)
							.contains(".jpg")) {
						// NEW_TASK is needed because the activity is started from a service
						// context rather than from an activity.
						Intent myIntent = new Intent(getBaseContext(),
								FullScreenImageActivity.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						myIntent.putExtra("url",
								list.get(0));
						myIntent.putExtra("userName", list.get(1)
								.replaceAll("'s video on Instagram", ""));

						getApplication().startActivity(myIntent);

					} else if (list
							.get(0)
							.contains(
									".mp4")) {
						Intent myIntent = new Intent(getBaseContext(),
								VideoActivity.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						myIntent.putExtra("url",
								list.get(0));
						myIntent.putExtra("userName", list.get(1)
								.replaceAll("'s video on Instagram", ""));

						getApplication().startActivity(myIntent);
					}

				}

				// false saves into one folder per author; true saves straight into Movies or
				// Pictures.
				if (!DownoladFolder) {

					// Save into a sub-folder named after the post's author
					if (DownloadEnabled
							&& list.size() != 0
							&& list.get(0) != ""
							&& list.get(0).contains(
									"http")) {
						android.os.Environment.getExternalStorageDirectory()
								.getAbsolutePath();

						if (list
								.get(0)
								.contains(
										".mp4")) {

							// Creates Movies/<author> under the storage root before the request
							// points its destination there.
							File extStore = android.os.Environment
									.getExternalStorageDirectory();
							File myFile = new File(extStore + "/"
									+ android.os.Environment.DIRECTORY_MOVIES
									+ "/"
									+ folderName(list.get(1).replaceAll(
											"'s video on Instagram", "")));
							myFile.mkdirs();

							// Matches after the last '/' and keeps the stem, e.g.
							// ".../abc_n.mp4?x=1" becomes "/abc_n.mp4?x=1" and gives "abc_n". The
							// '.' in the pattern matches any character. With no match, url stays
							// empty.
							Pattern getTill = Pattern.compile("/(.*?).mp4");
							Matcher matcher = getTill
									.matcher(list
											.get(0)
											.substring(
													list.get(
															0)
															.lastIndexOf("/")));

							if (matcher.find()) {

								url = matcher.group(1);
							}

							String fullPath = Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_MOVIES)
									+ "/"
									+ folderName(list.get(1).replaceAll(
											"'s video on Instagram", ""))
									+ "/" + url + ".mp4";

							String filePath = folderName(list.get(1).replaceAll(
									"'s video on Instagram", ""))
									+ "/" + url + ".mp4";

							// Example: the description "xyz's video on Instagram" with the stem
							// "abc_n" gives ".../Movies/xyz/abc_n.mp4".
							String path = Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_MOVIES
													+ "/" + filePath)
									.getAbsolutePath();

							// Stored in the shared field for onComplete; a later worker may
							// overwrite it before this download completes.
							file = new File(path);

							req = new DownloadManager.Request(
									Uri.parse(list.get(0)));

							dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

							DownloadManager.Request request = new DownloadManager.Request(
									Uri.parse(list.get(0)));

							// VISIBLE_NOTIFY_COMPLETED shows the notification while running and after
							// completion. VISIBLE shows it only while running.
							if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							} else {
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
							}
							// The title is the author name followed by the localized word for
							// video.
							request.setTitle(list.get(1).replaceAll(
									"'s video on Instagram", "")
									+ " " + getString(R.string.video));
							request.setDescription(getString(R.string.howto)
									+ " " + getString(R.string.video));

							// Relative to the public Movies folder, so the saved file matches path
							// above.
							request.setDestinationInExternalPublicDir(
									Environment.DIRECTORY_MOVIES,
											folderName(list.get(1).replaceAll(
													"'s video on Instagram", "")) + "/" + url + ".mp4");

							request.allowScanningByMediaScanner();
							// The id is kept only in the shared field; onComplete handles
							// completion for any download.
							enqueue = dm.enqueue(request);

							// Registered again after every enqueue, on the service context.
							registerReceiver(
									onComplete,
									new IntentFilter(
											DownloadManager.ACTION_DOWNLOAD_COMPLETE));

						} else if (list.get(0)
								.contains(".jpg")) {

							// Mirrors the video branch, with the Pictures folder, the ".jpg" stem
							// and the "'s photo on Instagram" suffix.
							File extStore = android.os.Environment
									.getExternalStorageDirectory();

							File myFile = new File(extStore + "/"
									+ android.os.Environment.DIRECTORY_PICTURES
									+ "/"
									+ folderName(list.get(1).replaceAll(
											"'s photo on Instagram", "")));
							myFile.mkdirs();

							// Example: ".../xyz_n.jpg?ig=1" is cut to "/xyz_n.jpg?ig=1" and yields
							// "xyz_n".
							Pattern getTill = Pattern.compile("/(.*?).jpg");
							Matcher matcher = getTill
									.matcher(list
											.get(0)
											.substring(
													list.get(
															0)
															.lastIndexOf("/")));

							if (matcher.find()) {
								url = matcher.group(1);
							}

							String fullPath = Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_PICTURES)
									+ "/"
									+ folderName(list.get(1).replaceAll(
											"'s photo on Instagram", ""))
									+ "/" + url + ".jpg";

							String filePath = folderName(list.get(1).replaceAll(
									"'s photo on Instagram", ""))
									+ "/" + url + ".jpg";

							String path = Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_PICTURES
													+ "/" + filePath)
									.getAbsolutePath();
							// Shared with onComplete, as in the video branch.
							file = new File(path);

							req = new DownloadManager.Request(
									Uri.parse(list.get(0)));
							dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

							DownloadManager.Request request = new DownloadManager.Request(
									Uri.parse(list.get(0)));

							if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							} else {
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
							}
							request.setTitle(list.get(1).replaceAll(
									"'s photo on Instagram", "")
									+ " " + getString(R.string.photo));
							request.setDescription(getString(R.string.howto)
									+ " " + getString(R.string.photo));

							request.setDestinationInExternalPublicDir(
									Environment.DIRECTORY_PICTURES,
											folderName(list.get(1).replaceAll(
													"'s photo on Instagram", "")) + "/" + url + ".jpg");

							request.allowScanningByMediaScanner();

							enqueue = dm.enqueue(request);

							registerReceiver(
									onComplete,
									new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

						}
					}
				} else if (DownloadEnabled
						&& list.size() != 0
						&& list.get(0) != ""
						&& list.get(0).contains(
								"http")) {

					// Flat layout: no author folder is created, and the file name is the stem
					// alone.
					if (list.get(
							0)
							.contains(".mp4")) {

						Pattern getTill = Pattern.compile("/(.*?).mp4");
						Matcher matcher = getTill
								.matcher(list
										.get(0)
										.substring(
												list.get(
														0)
														.lastIndexOf("/")));

						if (matcher.find()) {
							url = matcher.group(1);
						}

						String fullPath = Environment
								.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_MOVIES)
								+ "/" + url + ".mp4";

						// Example: the stem "abc_n" is saved as Movies/abc_n.mp4 in public
						// storage.
						String filePath = url + ".mp4";

						String path = Environment
								.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_MOVIES + "/"
												+ filePath).getAbsolutePath();

						file = new File(path);

						req = new DownloadManager.Request(
								Uri.parse(list.get(0)));

						dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

						DownloadManager.Request request = new DownloadManager.Request(
								Uri.parse(list.get(0)));

						if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						} else {
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
						}
						request.setTitle(list.get(1).replaceAll(
								"'s video on Instagram", "")
								+ " " + getString(R.string.video));
						request.setDescription(getString(R.string.howto) + " "
								+ getString(R.string.video));

						// The destination is directly in Movies, with no author folder.
						request.setDestinationInExternalPublicDir(
								Environment.DIRECTORY_MOVIES, url + ".mp4");
						request.allowScanningByMediaScanner();

						enqueue = dm.enqueue(request);
						registerReceiver(onComplete, new IntentFilter(
								DownloadManager.ACTION_DOWNLOAD_COMPLETE));

					} else if (list.get(0)
							.contains(".jpg")) {
						// Same stem extraction for photos, e.g. "/xyz_n.jpg" gives "xyz_n".
						Pattern getTill2 = Pattern.compile("/(.*?).jpg");
						Matcher matcher2 = getTill2
								.matcher(list
										.get(0)
										.substring(
												list.get(
														0)
														.lastIndexOf("/")));

						if (matcher2.find()) {
							url = matcher2.group(1);
						}

						String fullPath = Environment
								.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_PICTURES)
								+ "/" + url + ".jpg";
						String filePath = url + ".jpg";

						String path = Environment
								.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_PICTURES + "/"
												+ filePath).getAbsolutePath();

						// Shared with onComplete like the other branches, so a later worker may
						// replace it first.
						file = new File(path);

						req = new DownloadManager.Request(
								Uri.parse(list.get(0)));
						dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

						DownloadManager.Request request = new DownloadManager.Request(
								Uri.parse(list.get(0)));

						if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						} else {
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
						}
						request.setTitle(list.get(1).replaceAll(
								"'s photo on Instagram", "")
								+ " " + getString(R.string.photo));
						request.setDescription(getString(R.string.howto) + " "
								+ getString(R.string.photo));

						// Saved as Pictures/<stem>.jpg in public storage.
						request.setDestinationInExternalPublicDir(
								Environment.DIRECTORY_PICTURES, url + ".jpg");
						request.allowScanningByMediaScanner();
						enqueue = dm.enqueue(request);

						registerReceiver(onComplete, new IntentFilter(
								DownloadManager.ACTION_DOWNLOAD_COMPLETE));

					}
				}
			}
		}
	}
}
