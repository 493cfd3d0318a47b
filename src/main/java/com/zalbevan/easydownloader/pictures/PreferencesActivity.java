/*
 * Runs the app's settings screen and its start-up work. On creation it checks Google Play
 * services, may load a one-time interstitial ad, starts the download service, makes sure the
 * Pictures and Movies folders exist and shows the preferences fragment. The "AdReceived" flag in
 * the shared preferences file links the ad steps: the ad listener sets it when an ad opens, and
 * the quit dialog or a launch with the "close" extra clears it so a later session can show an ad
 * again. Menu and tutorial clicks are stored in the same file, and later screens use them to hide
 * or demote those items.
 */
package com.zalbevan.easydownloader.pictures;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.codechimp.apprater.AppRater;

public class PreferencesActivity extends Activity {

	

	final Handler handler = new Handler();

	/**
	 * Kept in a field so the quit dialog and the "close" extra can stop the same service that
	 * onCreate started.
	 */
	Intent downloadModeService;
	MenuItem more;
	ProgressDialog dialog;

	/**
	 * Assigned in onCreate. The ad listener, the menu handlers and the quit dialog all read it, so
	 * they rely on onCreate having run first.
	 */
	SharedPreferences preferences;

	/**
	 * Name of the shared file that holds the ad flag and every click flag; PrefsFragment opens the
	 * same file.
	 */
	public static final String MY_PREFERENCES = "myPreferences";

	// Set ID for add
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	// Add
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The result is used twice: here it decides whether an ad is created, and at the end of
		// onCreate it chooses between the error dialog and the ad listener.
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());

		// Load an interstitial ad unless one was already shown or the locale is Polish
		preferences = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
		// When services are unavailable, interstitialAd stays null and no listener is attached.
		if (status == ConnectionResult.SUCCESS) {
			interstitialAd = new InterstitialAd(PreferencesActivity.this);
			interstitialAd.setAdUnitId(AD_UNIT_ID);
			
			// Once an ad has opened, the flag is true, so no new request is made until the quit
			// dialog or the "close" extra resets it.
			if(!preferences.getBoolean("AdReceived", false)){
				if(!Locale.getDefault().getLanguage().equals("pl")){
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			
				}
			}

		}

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// Warn if external storage is not mounted
		if (!Environment.getExternalStorageState().startsWith(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(PreferencesActivity.this,
					getString(R.string.storage), Toast.LENGTH_LONG).show();

		}
		// Create an intent for use download mode while program is closed
		downloadModeService = new Intent(getApplicationContext(),
				DownloadModeService.class);
		// Runs on every creation. The service is stopped only by the quit dialog or the "close"
		// extra; pressing back does not stop it.
		startService(downloadModeService);

		String baseDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		// mkdir creates only the last folder of the path, and its result is ignored, so a failure
		// here passes silently.
		File pictures = new File(baseDir + "/Pictures");
		if (!pictures.exists()) {
			pictures.mkdir();
		}
		File movies = new File(baseDir + "/Movies");
		if (!movies.exists()) {
			movies.mkdir();
		}

		// Set preferences view by fragment
		FragmentManager mFragmentManager = getFragmentManager();
		// Replacing into android.R.id.content lets the fragment fill the activity without a layout
		// file. Because this runs on every onCreate, a new fragment replaces any restored one.
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		PrefsFragment mPrefsFragment = new PrefsFragment();
		mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
		mFragmentTransaction.commit();

		// This will show ask for rate in google play if user need it.
		AppRater.app_launched(this);

		// First run flag
		SharedPreferences settings = getSharedPreferences("MyApp",
				Context.MODE_PRIVATE);
		boolean firstrun = settings.getBoolean("firstrun", true);
		if (firstrun) {
			// Mark the first run is done.
			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("firstrun", false);
			e.commit();
		}

		// First run notice
		SharedPreferences settings2 = getSharedPreferences("MyApp",
				Context.MODE_PRIVATE);
		boolean firstrun2 = settings2.getBoolean("firstrun2", true);
		// The notice toast appears only on the first launch, because the flag is written false
		// before the toast is shown.
		if (firstrun2) {
			// Mark the first run is done.
			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("firstrun2", false);
			e.commit();
			Toast.makeText(getApplicationContext(), getString(R.string.notice),
					Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), getString(R.string.notice),
					Toast.LENGTH_LONG).show();
		}

		// Google Play services check
		if (status != ConnectionResult.SUCCESS) {
			// The error dialog may start a resolution screen and report back under this request
			// code.
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					requestCode);
			dialog.show();

		} else {
			// The callbacks below drive the whole ad display: load, then a delayed show, then the
			// flag is recorded when the ad opens.
			interstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					// Checks the locale and the flag again, because the flag may have changed
					// since the request was made. It shows a progress dialog, waits on a worker
					// thread, then shows the ad on the UI thread.
					ProgressDialog progress = null;
					boolean isPolish = Locale.getDefault().getLanguage().equals("pl");
					if(!isPolish){
					if (!preferences.getBoolean("AdReceived", false)) {
						if (interstitialAd.isLoaded()) {
							final ProgressDialog finalProgress;

							// A dialog must not be attached to a finishing activity. In that case
							// progress stays null and nothing is shown.
							if (!isFinishing()) {
								progress = ProgressDialog.show(
										PreferencesActivity.this, "",
										getString(R.string.load_ds), true,
										false);

							}

							// The anonymous thread can only capture a final variable, so the
							// possibly null dialog is copied here.
							finalProgress = progress;
							Thread welcomeThread = new Thread() {

								@Override
								public void run() {
									try {
										super.run();

										// The interstitial appears about 1200 ms after the
										// progress dialog. An interrupted sleep is swallowed, and
										// the finally block still dismisses the dialog and tries
										// to show the ad.
										sleep(1200);
									} catch (Exception e) {

									} finally {
										if (finalProgress != null) {
											finalProgress.dismiss();
										}

										PreferencesActivity.this
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														// The ad is shown only when the activity is not
														// finishing and sits between onStart and onStop,
														// because onStop clears the static reference.
														if (!isFinishing())
															if (sForegroundActivity != null)
																interstitialAd
																		.show();

													}
												});

									}
								}
							};

							welcomeThread.start();
						}

					}
				}}

				@Override
				public void onAdOpened() {
					// Setting the flag here stops onCreate and onAdLoaded from offering another ad
					// in later sessions.
					SharedPreferences.Editor preferencesEditor = preferences
							.edit();

					preferencesEditor.putBoolean("AdReceived", true);

					preferencesEditor.commit();
				}

				// Load failures leave the flag false, so the next creation of the activity
				// requests an ad again.
				@Override
				public void onAdFailedToLoad(int errorCode) {

				}
			});
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A launch intent whose "close" extra is true clears the ad flag, stops both
				// services, finishes and ends the process. This branch is reached only when Play
				// services are available.
				if (extras.getBoolean("close")) {
					SharedPreferences.Editor preferencesEditor = preferences
							.edit();

					preferencesEditor.putBoolean("AdReceived", false);

					preferencesEditor.commit();
					Intent backupIntent = new Intent(getApplicationContext(),
							BackupDownloadService.class);
					stopService(backupIntent);
					stopService(downloadModeService);
					finish();
					// Ends the whole process right after finish, so nothing after this call runs.
					android.os.Process.killProcess(android.os.Process.myPid());

				}

			}

		}
	}

	/**
	 * Uses two flags from MY_PREFERENCES. A click on "more" hides that icon from then on. A click
	 * on "share" moves its icon into the overflow menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Get action bar and enable the home button
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getMenuInflater().inflate(R.menu.main, menu);

		// Get more menu item
		more = menu.findItem(R.id.more);
		// Get shared preference to check if the user already clicked more or
		// share icon
		SharedPreferences clicked = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
		boolean clickedBoolean = clicked.getBoolean("moreClicked", false);
		boolean ShareBoolean = clicked.getBoolean("shareClicked", false);
		if (clickedBoolean) {
			// Hide More icon if user already clicked it
			more.setVisible(false);

		}
		if (ShareBoolean) {
			// Move Share icon to the overflow menu if user already clicked it
			MenuItem item = menu.findItem(R.id.share);
			// setShowAsActionFlags exists only from API 14. On older devices the share icon stays
			// where the menu file places it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;

	}

	// Check if package is installed on user device.
	private boolean isPackageInstalled(String packagename, Context context) {
		// Returns true when the package lookup succeeds. A NameNotFoundException is logged and the
		// method returns false.
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("easydownloader", "exception: " + e.getMessage());
		}
		return false;
	}

	// Handle item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// Up behaves like back, so the task is moved to the background and this activity
			// finishes.
			onBackPressed();
			// Animation for action bar
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			return true;
		case R.id.instagram

		:
			// Open instagram if possible
			if (isPackageInstalled("com.instagram.android", this)) {
				Intent LaunchIntent = getPackageManager()
						.getLaunchIntentForPackage("com.instagram.android");
				// NEW_TASK makes the other app open in its own task instead of on top of this one.
				LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(LaunchIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else {
				// otherwise open its Play Store page
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id=com.instagram.android"));
				// Fallback when the package is not installed: opens the app's store page through
				// ACTION_VIEW.
				startActivity(intent);

			}
			return true;
		case R.id.more

		:
			// Open developer page.
			Intent morePointer = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:ExampleDeveloper"));
			startActivity(morePointer);
			// Animation for action bar
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// Saved so that the next onCreateOptionsMenu hides the "more" icon.
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			preferencesEditor.putBoolean("moreClicked", true);

			preferencesEditor.commit();

			return true;
		case R.id.share

		:
			// Share app to user wants.
			Toast.makeText(this, getString(R.string.thanks), Toast.LENGTH_SHORT)
					.show();

			// Any failure to start the chooser is logged. The shareClicked flag below is still
			// written afterwards.
			try {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, "EasyDownloader for Instagram");
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend)
						+ " https://play.google.com/store/apps/details?id=com.zalbevan.easydownloader.pictures \n\n");
				startActivity(Intent.createChooser(i,
						getString(R.string.share_using)));

				// Animation for action bar
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} catch (Exception e) {
				Log.e("easydownloader", "exception: " + e.getMessage());

			}

			SharedPreferences.Editor shareEditor = preferences.edit();

			shareEditor.putBoolean("shareClicked", true);

			shareEditor.commit();

			return true;

		// The positive button stops both services, finishes and clears the ad flag so the next
		// launch may show an ad. Unlike the "close" extra, it does not end the process.
		case R.id.quit

		:
			// Quit
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.exit))
					.setMessage(getString(R.string.close))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Intent backupIntent = new Intent(
											getApplicationContext(),
											BackupDownloadService.class);
									stopService(backupIntent);
									stopService(downloadModeService);
									finish();
									// This commit still runs after finish(), because finish only
									// schedules the teardown.
									SharedPreferences.Editor preferencesEditor = preferences
											.edit();

									preferencesEditor.putBoolean("AdReceived",
											false);

									preferencesEditor.commit();

								}
							}).setNegativeButton(getString(R.string.no), null)
					.show();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	// when back pressed put activity to back and call garbage collector
	@Override
	public void onBackPressed() {

		// The services are not stopped here, so downloads can go on after back is pressed.
		moveTaskToBack(true);
		finish();
		System.gc();
		// Animation for action bar
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	/**
	 * onPreExecute schedules a progress dialog 2500 ms later. doInBackground returns true at once.
	 * onPostExecute dismisses the dialog only if the timer has already created it.
	 */
	private class RetrieveDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					// The Timer fires on its own thread, so the dialog is created through
					// runOnUiThread.
					PreferencesActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog = ProgressDialog.show(
									PreferencesActivity.this, "In progress",
									"Loading");

						}
					});

				}
			}, 2500);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}

	
	/**
	 * Static, so it keeps no implicit reference to the activity; it reaches the shared file
	 * through getActivity(). Each tutorial entry is removed once its click flag is set.
	 */
	public static class PrefsFragment extends PreferenceFragment {

		SharedPreferences preferences;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// Get add preferences.xml to preferencefragment
			addPreferencesFromResource(R.xml.preferences);
			PreferenceScreen screen = getPreferenceScreen();

			// Set content of preferences

			Preference instagramPreferencesVideo = findPreference("instagram");
			Preference vinePreferencesVideo = findPreference("vine");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("tutorials");
			preferences = getActivity().getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
			boolean clickedInstagramBoolean = preferences.getBoolean(
					"instagramClicked", false);
			if (clickedInstagramBoolean) {
				// Hide Instagram tutorial if user already clicked it
				mCategory.removePreference(instagramPreferencesVideo);

			}
			boolean clickedVineBoolean = preferences.getBoolean("vineClicked",
					false);
			if (clickedVineBoolean) {
				// Hide Vine tutorial if user already clicked it
				mCategory.removePreference(vinePreferencesVideo);

			}
			// When both entries are gone, the category is removed as well, so no empty heading is
			// left.
			if (clickedInstagramBoolean && clickedVineBoolean) {
				screen.removePreference(mCategory);

			}

			// Each tutorial click records its flag before opening the video, so the entry is
			// hidden the next time the fragment is created. Returning false leaves the click to
			// the preference's default handling.
			instagramPreferencesVideo
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {

							SharedPreferences.Editor preferencesEditor = preferences
									.edit();

							preferencesEditor.putBoolean("instagramClicked",
									true);

							preferencesEditor.commit();
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.youtube.com/watch?v=aMvPTdSK-S0"));
							startActivity(browserIntent);
							return false;
						}
					});

			vinePreferencesVideo
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {

							SharedPreferences.Editor preferencesEditor = preferences
									.edit();

							preferencesEditor.putBoolean("vineClicked", true);

							preferencesEditor.commit();
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.youtube.com/watch?v=ucj-PZdsRR8"));
							startActivity(browserIntent);
							return false;
						}
					});

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Set here and cleared in onStop, so a non-null value means the activity is started. The
		// delayed ad show relies on this.
		sForegroundActivity = this;
	}

	@Override
	public void onStop() {
		super.onStop();
		sForegroundActivity = null;
	}

	/**
	 * Static, and only this class writes it.
	 */
	protected static Activity sForegroundActivity;
}
