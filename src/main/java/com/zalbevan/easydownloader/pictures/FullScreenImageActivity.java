/*
 * Shows one image URL full screen in a WebView and offers a long-press menu that acts on that
 * image: save it through the system download service, open a backup screen for its user, run a
 * timed slideshow of that user's images, share it to one of two other apps, or set it as
 * wallpaper. The URL and user name come from the launching intent's extras. The url field is the
 * shared state that menu actions read and that the slideshow overwrites on each slide. Image
 * actions fetch the bitmap off the UI thread through downloadImage and use it in onPostExecute.
 * The slideshow runs GetPhotourl, which pages through JSON read by readUrl, then starts a Timer
 * that swaps the WebView content on the UI thread.
 */
package com.zalbevan.easydownloader.pictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenImageActivity extends Activity {

	/**
	 * GetPhotourl fills this list and returns the same list object, which the slideshow timer then
	 * empties one entry per slide. It is never cleared here, so a later run appends to whatever is
	 * left.
	 */
	ArrayList<String> allImages = new ArrayList<String>();
	ArrayList<String> lcationArray = new ArrayList<String>();
	ArrayList<String> allVideos = new ArrayList<String>();
	String url, photoId, userName;
	/**
	 * Static, but onCreate replaces it with a fresh list before adding this instance, so it holds
	 * only the most recently created instance until onDestroy removes it.
	 */
	static ArrayList<Activity> activities;
	int i = 0;
	/**
	 * Slide interval in seconds, taken from the slideshow dialog; only a value above zero starts a
	 * slideshow.
	 */
	int timeBetweenSlides;
	/**
	 * Kept as a field so the progress dialog's cancel listener can reach the running task.
	 */
	GetPhotourl getPhotoTask = null;
	WebView webView;
	private DownloadManager downloadManager;
	FrameLayout mWebContainer;
	ProgressDialog mProgressDialog2;

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private InterstitialAd interstitialAd;
	/**
	 * Slideshow timer; null until the first slideshow starts, and cancelled by onPreExecute and by
	 * the pause, stop and destroy callbacks.
	 */
	Timer mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the intent to carry extras. url must be non-null, because the lifecycle
		// callbacks call contains on it.
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		userName = bundle.getString("userName");
		activities = new ArrayList<Activity>();
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zoom);
		activities.add(this);

		mProgressDialog2 = new ProgressDialog(this);
		mProgressDialog2.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {

			}
		});
		interstitialAd = new InterstitialAd(this);
		// The unit id can be set only once, so it is set here, and the ad is loaded for the end of
		// a slideshow.
		interstitialAd.setAdUnitId(AD_UNIT_ID);
		interstitialAd.loadAd(new AdRequest.Builder().build());

		// Keeps the screen awake while an image or a slideshow is on display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Immersive sticky mode exists only from KitKat on, so the swipe hint is tied to the same
		// check and shown once, guarded by the "firstrun1" flag.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			SharedPreferences settings = getSharedPreferences("Cool", MODE_PRIVATE);
			boolean firstrun = settings.getBoolean("firstrun1", true);
			if (firstrun) {
				// commit writes the flag synchronously, so the hint is not shown again on the next
				// launch.
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("firstrun1", false);
				e.commit();
				Toast.makeText(getApplicationContext(), getString(R.string.swipe), Toast.LENGTH_LONG).show();
			}
		}
		// A separate first-run flag, checked on every API level, guards the one-time context-menu
		// hint.
		SharedPreferences settings = getSharedPreferences("Cool12", MODE_PRIVATE);
		boolean firstrun = settings.getBoolean("firstrun112", true);
		if (firstrun) {
			SharedPreferences.Editor e1 = settings.edit();
			e1.putBoolean("firstrun112", false);
			e1.commit();
			Toast.makeText(getApplicationContext(), getString(R.string.context), Toast.LENGTH_LONG).show();
		}

		webView = findViewById(R.id.webView);
		// The URL is HTML-escaped before it goes into the src attribute, so quotes or ampersands
		// in it cannot end the attribute early.
		String html = "<html><body> <style type=\"text/css\">html, body,table,div  {margin: 0px;padding: 0px;}</style><div><table width=\"100%\" height=\"100%\" align=\"center\" valign=\"center\"><tr><td><img src=\" "
				+ TextUtils.htmlEncode(url) + " \" width=\"100%\" alt=\"foo\"  /</td></tr></table></div></body></html>";
		String mimeType = "<!DOCTYPE html><html><body style = \"text-align:center\"><img src=\" " + TextUtils.htmlEncode(url)
				+ "  \" alt=\"pageNo\" width=\"100%\"></body></html>";
		// The base URL is null, so the image src must be an absolute URL to load.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

		WebSettings settings1 = webView.getSettings();
		// Wide viewport plus overview mode start the page zoomed out to fit the width; pinch zoom
		// stays on while the on-screen zoom buttons are hidden.
		settings1.setUseWideViewPort(true);
		settings1.setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setLongClickable(true);
		// Long press on the WebView then opens the menu inflated in onCreateContextMenu.
		this.registerForContextMenu(webView);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// SYSTEM_UI_FLAG_VISIBLE means the system bars came back, so the hiding flags
							// are applied again.
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
								getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Snapshot of url. During a slideshow url changes with each slide, so actions apply to the
		// image shown when the item was chosen.
		final String webUrl = this.url;

		switch (item.getItemId()) {
		case R.id.save:
			PackageManager pm = getPackageManager();
			// Download only when the system downloads provider is in its default or enabled state;
			// in any other state a toast is shown instead.
			int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
					|| state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {

				downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(webUrl));
				// Above HONEYCOMB_MR2 the notification stays after the download completes;
				// otherwise it is visible only while the download runs.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

				} else {
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				}
				request.setTitle(getString(R.string.picture));
				request.setDescription(getString(R.string.howto));
				// The file name is the last 38 characters of the URL, so the URL must be at least
				// 38 characters long or substring throws; a 120-character URL yields characters 82
				// to 119.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, webUrl.substring(webUrl.length() - 38));
				request.allowScanningByMediaScanner();
				downloadManager.enqueue(request);
			} else
				Toast.makeText(this, getString(R.string.download_manager), Toast.LENGTH_LONG).show();
			return true;

		case R.id.backup:
			Intent myIntent = new Intent(this, BackupInstagramActivity.class);
			// userName must be non-null; the literal suffix is removed, so "someone's photo on
			// Instagram" becomes "someone".
			myIntent.putExtra("UserName", userName.replaceAll("'s photo on Instagram", ""));
			startActivity(myIntent);
			return true;

		case R.id.slideShow:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.time));
			final EditText input = new EditText(this);
			// The number input type gives a digits-only keyboard; the field starts at 3 seconds.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setText("3");
			alert.setView(input);
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable input1 = input.getText();
					if (input1 != null) {
						String valueString = input1.toString();
						if (!valueString.equals("")) {
							// The number input type allows only digits; a value past the int range
							// starts no slideshow.
							try {
								timeBetweenSlides = Integer.parseInt(valueString);
							} catch (NumberFormatException e) {
								timeBetweenSlides = 0;
							}
							// An empty, zero or unparsable value leaves the dialog without
							// starting anything.
							if (timeBetweenSlides > 0) {
								getPhotoTask = new GetPhotourl();
								getPhotoTask.execute();
							}
						}
					}
				}
			});
			alert.show();
			return true;

		case R.id.goggles:
			// The share target must be installed; otherwise a toast is shown and its store page is
			// opened.
			if (isPackageInstalled("com.google.android.apps.unveil", this)) {
				new AsyncTask<String, Void, Bitmap>() {
					// The anonymous task captures url when it is created, so a later slide change
					// does not alter which image is fetched.
					String webUrl = url;

					@Override
					protected Bitmap doInBackground(String... params) {
						Bitmap bmp = null;
						try {
							// An IOException is printed and null returned, and onPostExecute then
							// does nothing.
							bmp = downloadImage(webUrl);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return bmp;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						if (result != null) {
							// Creates DCIM/Camera if it is missing; mkdir creates only that last
							// directory level.
							File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
							File dir = new File(sdCard.getAbsolutePath(), "Camera");
							if (dir.exists() == false) {
								dir.mkdir();
							}

							// insertImage stores the bitmap in the media store and returns its
							// content URI as a string, or null when the insert fails, which leads
							// to the toast below.
							String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), result, "", null);
							if (pathofBmp != null) {
								Uri bmpUri = Uri.parse(pathofBmp);
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								// The explicit class name sends the image to that one component
								// only, without a chooser.
								shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
								shareIntent.setClassName("com.google.android.apps.unveil",
										"com.google.android.apps.unveil.ShareActivity");
								shareIntent.setType("image/*");
								startActivity(shareIntent);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							} else
								Toast.makeText(FullScreenImageActivity.this, "Make sure you have \"/sdcard/DCIM/Camera\" folder on your device", Toast.LENGTH_LONG).show();
						}

					}
				}.execute(webUrl);
			} else {
				Toast.makeText(this, getString(R.string.googles), Toast.LENGTH_SHORT).show();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.unveil")));

			}
			return true;

		case R.id.rePost:
			if (isPackageInstalled("com.instagram.android", this)) {
				new AsyncTask<String, Void, Bitmap>() {
					String webUrl = url;

					@Override
					protected Bitmap doInBackground(String... params) {
						Bitmap bmp = null;
						try {
							bmp = downloadImage(webUrl);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return bmp;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						if (result != null) {
							// Watermark position: x = 5 px from the left edge, and y = 35 px is
							// the text baseline, so 35 px text sits in the top-left corner.
							Point p = new Point(5, 35);
							File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
							File dir = new File(sdCard.getAbsolutePath(), "Camera");
							if (dir.exists() == false) {
								dir.mkdir();
							}
							// Watermark text is "@" followed by the user name. setAlpha(100) in
							// mark replaces the colour's own alpha with 100 of 255.
							String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(),
									mark(result, "@" + userName.replaceAll("'s photo on Instagram", ""), p, 11, 100, 35, false), "", null);
							if (pathofBmp != null) {
								Uri bmpUri = Uri.parse(pathofBmp);
								final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
								shareIntent.setClassName("com.instagram.android", "com.instagram.android.activity.MainTabActivity");
								shareIntent.setType("image/jpg");
								startActivity(shareIntent);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							} else
								Toast.makeText(FullScreenImageActivity.this, "Make sure you have \"/sdcard/DCIM/Camera\" folder on your device", Toast.LENGTH_LONG).show();

						}

					}
				}.execute(webUrl);
			}else
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.instagram.android")));
			return true;

		case R.id.setWallpaper:
			new AsyncTask<String, Void, Bitmap>() {
				String webUrl = url;

				@Override
				protected Bitmap doInBackground(String... params) {
					Bitmap bmp = null;
					try {
						bmp = downloadImage(webUrl);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return bmp;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						// Sets the downloaded bitmap as the system wallpaper; a failure is only
						// printed.
						WallpaperManager mWallpaperManager = WallpaperManager.getInstance(getBaseContext());
						try {
							mWallpaperManager.setBitmap(result);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}.execute(webUrl);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/***
	 * Stamps a watermark on a bitmap image.
	 *
	 * @param src
	 *            -- source image
	 * @param watermark
	 *            -- the watermark text
	 * @param location
	 *            -- where to place the watermark
	 * @param color
	 *            -- the color of the watermark
	 * @param alpha
	 *            -- the alpha value of the watermark
	 * @param size
	 *            -- the font size of the watermark
	 * @param underline
	 *            -- if true, the text is underlined
	 * @return the watermarked image
	 */
	public static Bitmap mark(Bitmap src, String watermark, Point location, int color, int alpha, int size,
			boolean underline) {
		// The result has the source's size and pixel config; the source is drawn first at the
		// origin so the text lands on a copy and src itself is untouched.
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);

		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setUnderlineText(underline);
		// drawText treats y as the baseline, not as the top of the text.
		canvas.drawText(watermark, location.x, location.y, paint);

		return result;
	}

	private Bitmap downloadImage(String fileUrl) throws IOException {
		Bitmap imgBitmap = null;
		try {

			// A malformed URL throws MalformedURLException, an IOException, to the caller; a URI
			// syntax error or an IllegalArgumentException is printed and the method returns null.
			HttpGet httpRequest = new HttpGet(new URL(fileUrl).toURI());
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			// The buffered entity reads the whole body into memory before decoding; decodeStream
			// returns null when the bytes are not a decodable image.
			BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(response.getEntity());
			imgBitmap = BitmapFactory.decodeStream(bufferedHttpEntity.getContent());

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return imgBitmap;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
		// The timer is cancelled here only when the current url contains ".jpg"; during a
		// slideshow url holds the last slide's address.
		if (url.contains(".jpg"))
			if (mTask != null)
				mTask.cancel();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The WebView is destroyed on detach under the same ".jpg" condition.
		if (url.contains(".jpg"))
			if (webView != null)
				webView.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (url.contains(".jpg"))
			if (mTask != null)
				mTask.cancel();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (url.contains(".jpg"))
			if (mTask != null)
				mTask.cancel();
	}

	@Override
	public void onBackPressed() {
		// The launch intent is null when the Instagram package is not installed; then the activity
		// just finishes.
		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
		if (LaunchIntent != null) {
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(LaunchIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		this.finish();
	}

	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Any package info found means installed; NameNotFoundException is logged and gives
			// false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("easydownloader", "exception: " + e.getMessage());
			return false;
		}
		return true;
	}

	private class GetPhotourl extends AsyncTask<String, Void, ArrayList<String>> {
		/**
		 * Created together with the task, shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog mProgressDialogGetPhotourl = new ProgressDialog(FullScreenImageActivity.this);

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			try {
				String id = "";
				// This system property sets the default user agent for URL connections opened
				// afterwards anywhere in the process, including the ones in readUrl.
				System.setProperty("http.agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
				// The first page comes from the profile URL with "?__a=1" and uses the keys
				// "userMedia" and "moreAvailable".
				JSONObject firstObject = new JSONObject(
						readUrl("http://instagram.com/" + userName.replaceAll("'s photo on Instagram", "") + "?__a=1"));
				JSONArray firstItem = firstObject.getJSONArray("userMedia");

				for (int i = 0; i < firstItem.length(); i++) {

					JSONObject childItems = firstItem.getJSONObject(i);

					// Only entries typed "image" are kept, but id still advances past the other
					// entries.
					if (childItems.getString("type").equals("image")) {
						JSONObject standardResolution = childItems.getJSONObject("images")
								.getJSONObject("standard_resolution");
						allImages.add(standardResolution.getString("url"));
					}
					// After the loop, id holds the last entry's id, which is sent as max_id to
					// fetch the next page.
					id = childItems.getString("id");
				}
				boolean moreAvailablefirst = firstObject.getBoolean("moreAvailable");
				while (moreAvailablefirst) {
					// Later pages use the keys "items" and "more_available"; paging continues
					// while that flag is true.
					JSONObject object = new JSONObject(readUrl("http://instagram.com/"
							+ userName.replaceAll("'s photo on Instagram", "") + "/media?max_id=" + id));
					JSONArray items = object.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject childItems = items.getJSONObject(i);

						if (childItems.getString("type").equals("image")) {
							JSONObject standardResolution = childItems.getJSONObject("images")
									.getJSONObject("standard_resolution");
							allImages.add(standardResolution.getString("url"));
						}
						id = childItems.getString("id");
					}
					moreAvailablefirst = object.getBoolean("more_available");
				}
			} catch (JSONException e) {
				// Any exception ends paging, and the images gathered so far are still returned.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Slides play in the reverse of the order received: [a, b, c] plays as c, b, a.
			Collections.reverse(allImages);
			return allImages;
		}

		@Override
		protected void onPostExecute(final ArrayList<String> result) {
			if (mProgressDialogGetPhotourl.isShowing())
				mProgressDialogGetPhotourl.dismiss();
			// Delay and period are both timeBetweenSlides * 1000 ms; a value of 3 shows the first
			// slide after 3000 ms and then a new one every 3000 ms. Ticks run on the timer thread,
			// so WebView work is posted to the UI thread.
			mTask = new Timer();
			mTask.schedule(new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// Each tick shows the head of the list and removes it. Once the list
							// is empty, every later tick calls show on the interstitial unless the
							// language is "pl", because the timer keeps running until it is
							// cancelled.
							if (result.size() != 0) {
								url = result.get(0);
								String html = "<html><body> <style type=\"text/css\">html, body,table,div  {margin: 0px;padding: 0px;}</style><div><table width=\"100%\" height=\"100%\" align=\"center\" valign=\"center\"><tr><td><img src=\" "
										+ TextUtils.htmlEncode(url) + " \" width=\"100%\" alt=\"foo\"  /</td></tr></table></div></body></html>";
								webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
								result.remove(0);
							} else {
								final boolean isPolish = Locale.getDefault().getLanguage().equals("pl");
								if (!isPolish) {
									interstitialAd.show();
								}
							}
						}
					});
				}
			}, timeBetweenSlides * 1000, timeBetweenSlides * 1000);
		}

		@Override
		protected void onPreExecute() {
			// A slideshow started again stops the running one before the list is read anew.
			if (mTask != null)
				mTask.cancel();
			// The dialog is cancellable, and cancelling it cancels the task; onPostExecute then
			// does not run, so no timer starts.
			mProgressDialogGetPhotourl.setMessage(getString(R.string.take_while));
			mProgressDialogGetPhotourl.setIndeterminate(false);
			mProgressDialogGetPhotourl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialogGetPhotourl.setCancelable(true);
			mProgressDialogGetPhotourl.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					getPhotoTask.cancel(true);
				}
			});
			mProgressDialogGetPhotourl.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			getPhotoTask.cancel(true);
		}
	}

	/**
	 * Reads the whole response body into a string, 1024 chars per read, decoded with the platform
	 * default charset. The reader is closed in finally even when a read throws, and every
	 * exception propagates to the caller.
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
