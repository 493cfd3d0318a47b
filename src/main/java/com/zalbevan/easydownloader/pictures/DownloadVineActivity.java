/*
 * Takes text shared to it as text/plain, finds a link in it, and hands media from the linked page
 * to the system DownloadManager. If the text contains "vine.", the Download task reads the page's
 * stream and title meta tags and queues one mp4. If instead the subject contains "umblr", the
 * DownloadTumblr task reads every og:image tag and queues one file per image. Both tasks run after
 * onCreate and share the activity's url_video, prefs, dm and enqueue fields. Each reads the
 * "downolad_folder" preference to choose where files go.
 */
package com.zalbevan.easydownloader.pictures;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.xpereasydownloader.tools.SingleMediaScanner;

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

public class DownloadVineActivity extends Activity {

	String url_video;
	private DownloadManager dm;
	private long enqueue;
	Intent myintent;
	File file;

	SharedPreferences prefs;

	/**
	 * On any broadcast it receives, this passes the file field to SingleMediaScanner with the
	 * application context.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			new SingleMediaScanner(getApplication(), file);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		myintent = getIntent();
		String action = myintent.getAction();
		String type = myintent.getType();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String subject = myintent.getStringExtra(Intent.EXTRA_SUBJECT);
		// A missing subject becomes empty so the "umblr" check below cannot throw.
		if (subject == null)
			subject = "";
		// Only ACTION_SEND with type text/plain is handled; any other intent just shows the
		// layout.
		if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {

			Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

			// If Play services are not available, a recovery dialog with request code 10 is shown,
			// but the shared text is still processed below.
			int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
			if (isAvailable != ConnectionResult.SUCCESS) {
				int REQUEST_CODE_RECOVER_PLAY_SERVICES = 10;
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
				dialog.show();
			} else {
				Locale.getDefault().getLanguage().equals("pl");
			}

			url_video = handleSendText(myintent);
			// Shared text without EXTRA_TEXT becomes empty, which matches neither branch below.
			if (url_video == null)
				url_video = "";

			if (url_video.contains("vine.")) {
				// The matcher walks the shared text as it came, so each match is cut from that text.
				String sharedText = url_video;
				Matcher urlMatcher = urlPattern.matcher(sharedText);
				while (urlMatcher.find()) {

					int matchStart = urlMatcher.start(1);
					if (urlMatcher != null) {
						int matchEnd = urlMatcher.end();

						url_video = sharedText.substring(matchStart, matchEnd);
					}

				}

				// Download takes no arguments; it reads the url_video field set just above.
				new Download().execute();

			} else if (subject.contains("umblr")) { // to tumblr

				// The Tumblr task fetches url_video as it came, the whole shared text, with no
				// link cut out of it.
				new DownloadTumblr().execute();

			} else {
				// Text that matches neither site closes through back handling and shows the
				// download_this message.
				super.onBackPressed();
				Toast.makeText(this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled ids return true; anything else goes to the superclass.
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.share:
			Toast.makeText(this, getString(R.string.thanks), Toast.LENGTH_SHORT).show();

			// Any exception while building or starting the chooser is logged, and the menu event
			// still counts as handled.
			try {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, "EasyDownloader for Instagram");
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend)
						+ "https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER \n\n");
				startActivity(Intent.createChooser(i, getString(R.string.share_using)));
			} catch (Exception e) {
				Log.e("easydownloader", "exception: " + e.getMessage());
			}
			break;
		case R.id.more:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev")));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are reloaded on each resume, so the tasks read the current instance.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main2, menu);

		return true;
	}

	/**
	 * This sets url_video as a side effect and returns it, which is null when the intent has no
	 * EXTRA_TEXT.
	 */
	String handleSendText(Intent intent) {
		url_video = intent.getStringExtra(Intent.EXTRA_TEXT);

		return url_video;
	}

	/**
	 * Forward and back slashes become underscores, so a title or id cannot add directory levels.
	 * "." becomes "_" and ".." becomes "__". An empty name stays empty.
	 */
	private String pathComponent(String name) {
		String component = name.replace('/', '_').replace('\\', '_');
		if (component.equals(".") || component.equals("..")) {
			component = component.replace('.', '_');
		}
		return component;
	}

	/**
	 * The result holds [stream URL, title] after a fetch. It stays empty when the fetch throws
	 * IOException or IllegalArgumentException, and onPostExecute then shows the download_this
	 * message.
	 */
	private class Download extends AsyncTask<String, Integer, List<String>> {

		List<String> list = new ArrayList<String>();

		protected List<String> doInBackground(String... urls) {
			try {

				// The request presents itself as mobile Safari on an iPhone.
				Document document = Jsoup.connect(url_video).userAgent("Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16").get();

				Elements stream = document.select("meta[property=twitter:player:stream]");
				Elements title = document.select("meta[property=twitter:title]");

				// Jsoup's Elements.attr gives an empty string when no element has the attribute,
				// so a page without these tags yields two empty entries.
				list.add(stream.attr("content"));
				// "Sam's post on Vine" becomes "Sam"; this title names the folder and the
				// download.
				list.add(title.attr("content").replace("'s post on Vine", ""));

			} catch (IOException | IllegalArgumentException e) {
				Log.e("easydownloader", "exception: " + e.getMessage());
				e.printStackTrace();
			}
			return list;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(List<String> result) {
			// When the preference is missing it counts as true, which puts videos straight into
			// Movies.
			boolean DownoladFolder = prefs.getBoolean("downolad_folder", true);
			// Nothing is queued unless external storage is mounted.
			Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

			if (isSDPresent) {

				if (!DownoladFolder) {

					if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {
						String url = "";
						// This captures the text between "ideos/" and the next ".mp4". For
						// ".../videos/abc123.mp4?v=1" it gives "abc123"; with no match the file
						// name is just ".mp4".
						Pattern pattern2 = Pattern.compile("ideos/(.*?).mp4");
						Matcher matcher2 = pattern2.matcher(result.get(0));
						if (matcher2.find()) {
							url = matcher2.group(1);
						}

						dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.get(0)));
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

						// With the preference off, the path is Movies/<title>/<id>.mp4, for
						// example Movies/Sam/abc123.mp4.
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, pathComponent(result.get(1)) + "/" + pathComponent(url) + ".mp4");
						request.allowScanningByMediaScanner();
						request.setTitle(result.get(1) + " " + getString(R.string.video));
						request.setMimeType("video/*");

						// The id of the queued download is kept in the shared enqueue field,
						// replacing any earlier one.
						enqueue = dm.enqueue(request);

					} else {
						Toast.makeText(DownloadVineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
					}
				} else {

					if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {
						String url = "";
						Pattern pattern2 = Pattern.compile("ideos/(.*?).mp4");
						Matcher matcher2 = pattern2.matcher(result.get(0));
						if (matcher2.find()) {
							url = matcher2.group(1);
						}

						dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.get(0)));
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

						request.setDescription("" + getString(R.string.video));
						// With the preference on, the path is Movies/<id>.mp4, with no title
						// folder.
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, pathComponent(url) + ".mp4");
						request.allowScanningByMediaScanner();
						request.setTitle(result.get(1) + " " + getString(R.string.video));
						request.setMimeType("video/*");

						enqueue = dm.enqueue(request);

					} else {
						Toast.makeText(DownloadVineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
					}
				}

			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.sdcard), Toast.LENGTH_LONG).show();
			}
			// The activity closes after every outcome here: queued, rejected or no storage.
			finish();
		}
	}

	/**
	 * The result has one content value per og:image meta tag, in page order. list_url gets one
	 * entry per tag, so the second loop reads every tag's content.
	 */
	private class DownloadTumblr extends AsyncTask<String, Integer, List<String>> {

		List<String> list_out = new ArrayList<String>();
		List<String> list_url = new ArrayList<String>();

		protected List<String> doInBackground(String... urls) {
			try {
				Document tumblrDocument = Jsoup.connect(url_video).get();
				Elements links = tumblrDocument.select("meta[property=og:image]");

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

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Unlike Download, this does not call finish, so the activity stays open afterwards.
		 */
		protected void onPostExecute(List<String> result) {

			boolean DownoladFolder = prefs.getBoolean("downolad_folder", true);
			Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

			if (isSDPresent) {

				// Both preference branches build the same requests; only the second also logs.
				if (!DownoladFolder) {

					// The whole batch is queued only if the first image URL contains "http".
					if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {
						for (int i = 0; i < result.size(); i++) {

							String title = "";
							Pattern pattern2 = Pattern.compile("http://(.*?).tumblr.com/post/");
							Matcher matcher2 = pattern2.matcher(url_video);
							if (matcher2.find()) {
								title = matcher2.group(1);
							}

							String ext;
							// Any URL containing ".gif" is saved as a gif; every other image is
							// saved as a jpg.
							if (result.get(i).contains(".gif")) {
								ext = ".gif";
							} else {
								ext = ".jpg";
							}
							String url = "";
							Pattern pattern = Pattern.compile("blr.com/(.*?)/tumblr_n0");
							Matcher matcher = pattern.matcher(result.get(i));
							if (matcher.find()) {
								url = matcher.group(1);
							}

							// Files are named by whole seconds since the epoch and the image's place in
							// the post.
							long unixTime = System.currentTimeMillis() / 1000L;

							dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.get(i)));
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

							request.setTitle(title + getString(R.string.picture));

							request.setDescription("tumblr" + getString(R.string.picture));

							// The folder name joins Pictures and "tumblr" with no separator,
							// giving a folder Picturestumblr beside Pictures. At second 12345, the
							// third image is saved as 12345_2.jpg, so images in one batch differ
							// by index.
							request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "tumblr"), unixTime + "_" + i + ext)));

							request.allowScanningByMediaScanner();

							// One download is queued per image, and enqueue ends up with the id of
							// the last one.
							enqueue = dm.enqueue(request);

						}
					} else {
						Toast.makeText(DownloadVineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
					}
				} else {
					if (result.size() != 0 && result.get(0) != "" && result.get(0).contains("http")) {
						for (int i = 0; i < result.size(); i++) {

							String title = "";
							Pattern pattern2 = Pattern.compile("http://(.*?).tumblr.com/post/");
							Matcher matcher2 = pattern2.matcher(url_video);
							if (matcher2.find()) {
								title = matcher2.group(1);
							}

							String ext;
							if (result.get(i).contains(".gif")) {
								ext = ".gif";
							} else {
								ext = ".jpg";
							}
							String url = "";
							Pattern pattern = Pattern.compile("blr.com/(.*?)/tumblr_n0");
							Matcher matcher = pattern.matcher(result.get(i));
							if (matcher.find()) {
								url = matcher.group(1);
							}

							// The path captured between "blr.com/" and "/tumblr_n0" is used as the
							// log tag, with the blog name as the message.
							Log.i(url, title);

							long unixTime = System.currentTimeMillis() / 1000L;
							dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.get(i)));
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

							request.setTitle(title + getString(R.string.picture));

							request.setDescription("tumblr" + getString(R.string.picture));

							request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "tumblr"), unixTime + "_" + i + ext)));

							request.allowScanningByMediaScanner();

							enqueue = dm.enqueue(request);
						}
					} else {
						Toast.makeText(DownloadVineActivity.this, getString(R.string.download_this), Toast.LENGTH_LONG).show();
					}
				}

			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.sdcard), Toast.LENGTH_LONG).show();
			}
		}

	}

}
