/*
 * Launcher screen that, once Google Play services reports available, warns when the system
 * download provider is disabled or external storage is not mounted, starts MainService unless
 * InstalledAppChecker finds the checked package, and shows SettingsFragment over the content view.
 * The private "myPreferences" file is shared with VideoActivity: "AdReceived" is cleared on exit,
 * and "shareClicked" decides where the share menu item sits. Exit takes the same steps from the
 * quit dialog's yes button and from a starting intent with close=true seen in onResume: clear
 * AdReceived, stop BackupService and the started MainService, then finish.
 */
package com.zalbevan.easydownloader.pictures;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalbevan.easydownloader.pictures.services.BackupService;
import com.zalbevan.easydownloader.pictures.services.MainService;
import com.zalbevan.easydownloader.pictures.util.InstalledAppChecker;
import com.zalbevan.easydownloader.pictures.util.SettingsFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MainActivity extends AppCompatActivity{

	/**
	 * Assigned first in onCreate, so the menu handlers and onResume, which run later, can read and
	 * edit it.
	 */
	private SharedPreferences preferences; 
	/**
	 * Set only when onCreate started MainService and left null otherwise, so both exit paths stop
	 * MainService only if this activity started it.
	 */
	Intent serviceIntent;
	/**
	 * Last exit dialog shown, kept so onDestroy and the close path in onResume can dismiss it
	 * before the activity goes away.
	 */
	AlertDialog activeDialog;

	public void showExitDialog(){

		final SharedPreferences.Editor editor = preferences.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// set dialog title and message
		builder.setTitle(getString(R.string.exit));
		builder.setMessage(getString(R.string.close));

		// yes button "onclick" handling
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Cleared before finishing, so the next launch reads AdReceived as false.
				editor.putBoolean("AdReceived", false);
				editor.apply();
				//stop service
				Intent stopServiceIntent = new Intent(getApplicationContext(), BackupService.class);
				// Stopped by class although this activity does not start it; stopService on a
				// service that is not running has no effect.
				stopService(stopServiceIntent);				
				if (serviceIntent != null)
					stopService(serviceIntent);

				finish();
			}
		});

		// Cancel button "onclick" handling
		builder.setNegativeButton(getString(R.string.no), null);

		activeDialog = builder.show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences("myPreferences", MODE_PRIVATE); 

		setContentView(R.layout.activity_main);
		
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getBaseContext());

		// SUCCESS means the availability check succeeded
		if(result == ConnectionResult.SUCCESS)   {

			final PackageManager pm = getPackageManager();
			// check that the download manager is enabled
			int setting = pm.getApplicationEnabledSetting("com.android.providers.downloads");

			// Only ENABLED and DEFAULT count as usable, so any disabled state, for example one set
			// by the user, triggers the warning.
			if (setting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && 
					setting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				Toast.makeText(this, getString(R.string.download_manager), 
						Toast.LENGTH_LONG).show();
			}

			//run service in background
			if(!InstalledAppChecker.isInstalled("com.adfree.easydownloader.pictures", this)) {
				serviceIntent = new Intent(getApplicationContext(), MainService.class);
				// From Android O a service started while the app may be in the background must use
				// startForegroundService, which requires the service to call startForeground soon
				// after.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(serviceIntent);
				} 
				else {
					startService(serviceIntent);
				}
			}

			PreferenceManager.getDefaultSharedPreferences(this);
			//warn when external storage is not mounted
			if (!Environment.getExternalStorageState().startsWith(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, getString(R.string.storage), 
						Toast.LENGTH_LONG).show();
			}

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			PreferenceFragment main = new SettingsFragment();
			// A fragment's arguments are kept across recreation, so the flag reaches
			// SettingsFragment even after a configuration change.
			Bundle bundle = new Bundle(); // Use bundle to pass data
			bundle.putBoolean("show_remove_ads_b", false);
			main.setArguments(bundle);
			transaction.replace(android.R.id.content, main);
			transaction.commit();
		}
		else {
			//show the error dialog for the failed availability check
			GoogleApiAvailability.getInstance().getErrorDialog(this, result, 10).show();
		}

		// Runs whether or not the Play services check passed; request code 33 is also the code
		// VideoActivity uses for the same permission.
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			//ask permission on Android 6+
			ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
		}  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		//check if share clicked
		if (preferences.getBoolean("shareClicked", false)) {
			MenuItem share_item = menu.findItem(R.id.share_item);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				//move item out of the action bar after sharing  
				share_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		if(activeDialog != null) {
			activeDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences.Editor editor = preferences.edit();
		switch (item.getItemId()) {

		case R.id.share_item:

			// The thanks toast shows only on the first share, and the flag is saved after the try
			// block, so it is set even when the chooser fails to start.
			if (!preferences.getBoolean("shareClicked", false)) {
				Toast.makeText(this, getString(R.string.thanks), Toast.LENGTH_SHORT).show();
			}

			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, "http://share-link.example/app" + " \n\n");

				startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
				overridePendingTransition(R.anim.swap_in_bottom, R.anim.swap_out_bottom);

			} catch (Exception e) {
				e.printStackTrace();
			}

			editor.putBoolean("shareClicked", true);
			editor.apply();
			return true;

		case R.id.instagram_item:

			// Opens the installed app by its package name, or its store page when it is missing.
			if(InstalledAppChecker.isInstalled("com.instagram.android", this)) {

				Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
				startActivity(launchIntent);
			}
			else {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
						.parse("http://play.google.com/store/apps/details?id=" + "com.instagram.android"));
				startActivity(goToMarket);
			}
			return true;

		case R.id.quit_item:

			showExitDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reads the intent that started this activity; close=true runs the same shutdown as the
		// exit dialog's yes button and also dismisses any open dialog first.
		if(getIntent().getExtras() != null) {      
			Bundle bundle = getIntent().getExtras();
			boolean close = bundle.getBoolean("close");		
			if(close) {
				SharedPreferences.Editor editor = preferences.edit();
				if(activeDialog != null) {
					activeDialog.dismiss();
				}
				editor.putBoolean("AdReceived", false);
				editor.apply();
				//stop service
				Intent stopServiceIntent = new Intent(getApplicationContext(), BackupService.class);
				stopService(stopServiceIntent);
				if (serviceIntent != null)
					stopService(serviceIntent);				
				finish();

			}
		}

	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();        
	}
}
