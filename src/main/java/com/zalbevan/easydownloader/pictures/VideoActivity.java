/*
 * Plays the video from the "url" extra in a looping VideoView and offers menu actions on it: save,
 * share, set the "mediaUrl" image as wallpaper, add a home screen shortcut, or return to settings.
 * Saving first requires WRITE_EXTERNAL_STORAGE; on newer versions FolderPickerDialog asks for a
 * folder and calls back downloadToFolder or onSavePathCancelled, and on older ones downloadVideo
 * picks a Movies path itself, both handing the transfer to DownloadManager. Network work for
 * sharing, wallpaper and shortcut icons runs in AsyncTasks: fetchBitmap and downloadToCache block
 * and return null on failure, and their callers then skip the action. The last chosen folder is
 * kept under "videoPath" in "myVideoPreferences".
 */
package com.zalbevan.easydownloader.pictures;

import android.Manifest;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalbevan.easydownloader.pictures.util.FolderPickerDialog;

import org.apache.commons.io.FilenameUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoActivity extends AppCompatActivity implements FolderPickerDialog.FolderPickerListener, MediaPlayer.OnPreparedListener{

	/**
	 * Attached to videoView at the end of onCreate and anchored to it in onPrepared.
	 */
	MediaController mediaController; 
	private VideoView videoView;
	private ProgressBar progressBar;
	/**
	 * Filled from intent extras in onCreate and null when absent. videoUrl is played, saved and
	 * shared; mediaUrl is the image for wallpaper and shortcut icon; postUrl goes into the
	 * shortcut link; userName titles downloads and the action bar.
	 */
	String videoUrl, postUrl, mediaUrl, userName;
	/**
	 * Kept so the picker callbacks can dismiss it; they expect showSavePathDialog to have assigned
	 * it first.
	 */
	private FolderPickerDialog savePathDialog;
	private SharedPreferences videoPreferences;
	SharedPreferences defaultPreferences;

	/**
	 * Reads the whole response into memory before decoding, so the result is null on any
	 * connection or read failure and also when BitmapFactory cannot decode the bytes. It blocks,
	 * so callers run it off the main thread.
	 */
	public static Bitmap fetchBitmap(String url) {
		Bitmap bm = null;

		URL img;
		URLConnection ucon;
		InputStream is;
		BufferedInputStream bis;
		ByteArrayOutputStream baf;

		// get image from downloaded url
		try {
			img = new URL(url);
			ucon = img.openConnection();
			is = ucon.getInputStream();
			bis = new BufferedInputStream(is, 8192);
			baf = new ByteArrayOutputStream();

			byte[] buff = new byte[1024];

			while(true){
				int bytesRead = bis.read(buff); // read into buff
				if (bytesRead == -1) break; // check for end of data
				baf.write(buff, 0, bytesRead); // write to store buffer
			}

			baf.close();
			bis.close();

			byte[] imageData = baf.toByteArray(); // get byte array from outputstream
			bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

		} catch (IOException e1) {
			return null; // bad connection return null
		}

		return bm;
	}
	// show save path dialog fragment
	private void showSavePathDialog() {
		// The picker opens at the folder last saved under "videoPath", or at the public Movies
		// directory the first time, and receives videoUrl as well.
		savePathDialog = FolderPickerDialog.newInstance("", videoPreferences.getString("videoPath", 
				String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES))), videoUrl);
		savePathDialog.show(getFragmentManager(), null); 

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput with HIDE_IMPLICIT_ONLY hides only a keyboard that was not shown by an
		// explicit request.
		inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}
	/**
	 * Blocking download into the external cache, named after the URL's last path segment, so the
	 * same name overwrites an earlier copy. file is null when the URL is malformed or any I/O
	 * error stops the download, so nothing partial is shared.
	 */
	public File downloadToCache(String url) { 
		// save video to external cache and return the file for sharing
		File file = null;

		try {

			URL link = new URL(url);
			// getName keeps everything after the last slash, query included: ".../v/clip.mp4?x=1"
			// gives "clip.mp4?x=1".
			String fileName = FilenameUtils.getName(url);
			file = new File(getExternalCacheDir() + "/" + fileName);

			URLConnection urlConnection = link.openConnection();
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];

			int bufferLength = 0;
			// read to buffer
			while ((bufferLength = bufferedInputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, bufferLength);
			}

			fileOutputStream.flush();
			fileOutputStream.close();

			inputStream.close();

		} catch (IOException e) {
			// on failure there is no file to share
			file = null;
		}

		return file;
	}

	// save video with submitted save path
	@Override
	public void downloadToFolder(String path, String name) { 

		// Same download-provider check as downloadVideo; a disabled provider gets a toast and no
		// download, and the dialog still closes below.
		int setting = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

		if (setting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && 
				setting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {

			Toast.makeText(this, getString(R.string.download_manager), 
					Toast.LENGTH_LONG).show(); 
		}
		else {	

			DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request( Uri.parse(videoUrl));
			// At API 13 and below the notification is VISIBLE; above that it also stays after the
			// download completes.
			request.setNotificationVisibility(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 ? DownloadManager.Request.VISIBILITY_VISIBLE 
					: DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setTitle( userName + " " + getString(R.string.video));
			request.setDescription(path + "/" + name + ".mp4"); 
			// The file is name plus ".mp4" inside path: path "/storage/x/Movies" and name "clip"
			// give "/storage/x/Movies/clip.mp4", the same text used as the description.
			request.setDestinationUri(Uri.fromFile(new File(path, name + ".mp4")));
			request.allowScanningByMediaScanner();

			// get download service and enqueue file
			dm.enqueue(request);
			// The folder is remembered only after enqueueing, so a disabled provider leaves the
			// earlier "videoPath" unchanged.
			SharedPreferences.Editor editor = videoPreferences.edit();
			editor.putString("videoPath", path);
			editor.apply();
		}
		//close dialog fragment 
		savePathDialog.dismiss();
	}
	/**
	 * Builds the VIEW intent for intentUri, then fetches the icon off the main thread; the
	 * INSTALL_SHORTCUT broadcast is sent only when the icon loads, so a failed fetch adds no
	 * shortcut.
	 */
	public void addHomeShortcut(final String intentUri, final String imageUrl, final String name){

		final Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		// NO_HISTORY together with NEW_TASK and CLEAR_TASK opens the link in a fresh task that
		// does not stay in the back stack.
		viewIntent.setFlags(viewIntent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		viewIntent.setData(Uri.parse(intentUri));

		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				//fetch the shortcut icon bitmap
				return VideoActivity.fetchBitmap(imageUrl);
			}
			@Override
			protected void onPostExecute(Bitmap originalImage) {
				if(originalImage != null) {
					Intent shortcutIntent = new Intent();
					shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", viewIntent);
					shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", name);
					shortcutIntent.setFlags(shortcutIntent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					//resize bitmap for the launcher icon
					originalImage = Bitmap.createScaledBitmap(originalImage, 128, 128, false);
					shortcutIntent.putExtra("android.intent.extra.shortcut.ICON", originalImage); 
					shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					getApplicationContext().sendBroadcast(shortcutIntent);

				}
			}
		}.execute(imageUrl);
	}	
	// cancel save path dialog fragment
	@Override
	public void onSavePathCancelled() {
		savePathDialog.dismiss();
	}

	// ask for a shortcut name and add a home screen shortcut
	public void showShortcutDialog() {

		// With no video URL from the intent, no dialog is shown.
		if (videoUrl != null) {

			AlertDialog.Builder  builder =
					new AlertDialog.Builder(VideoActivity.this);
			builder.setMessage(getResources().getString(R.string.shortcut_name));
			builder.setCancelable(false);

			final EditText nameField = new EditText(VideoActivity.this);

			builder.setView(nameField);
			// userName is the default name and is fully selected, so typing replaces it.
			nameField.setText(userName);
			nameField.setSelectAllOnFocus(true);

			builder.setPositiveButton(getResources().getString(R.string.ok) ,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					String shortcutName = nameField.getText().toString();
					// postUrl becomes one path segment: "abc" gives ".../p/abc/".
					String intentUri = "android-app://com.instagram.android/https/instagram.com/p/" + postUrl + "/";
					addHomeShortcut(intentUri, mediaUrl, shortcutName);

					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// deny button "onclick" handling
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					dialog.dismiss();

				}
			});


			builder.show();
		}
	}
	@Override
	public void onBackPressed() {
		// Back goes to the launch screen of the package named here rather than to the previous
		// activity, and this activity finishes.
		Intent i = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
		i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out); 
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video);

		mediaController = new MediaController(this);
		videoPreferences = getSharedPreferences("myVideoPreferences", MODE_PRIVATE);
		progressBar = findViewById(R.id.progressBar1);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this); 
		//set up intent extras
		if (getIntent().getExtras() != null) {
			videoUrl = getIntent().getExtras().getString("url");
			userName = getIntent().getExtras().getString("userName");
			postUrl = getIntent().getExtras().getString("postUrl");
			mediaUrl = getIntent().getExtras().getString("mediaUrl");
		}

		videoView = findViewById(R.id.vodView1);
		videoView.requestFocus();

		videoView.setVideoURI(Uri.parse(videoUrl)); 

		progressBar.setVisibility(View.VISIBLE); 
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// restart video after completion
				videoView.seekTo(0);
				videoView.start();
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The spinner made visible before preparation hides once playback can start.
				progressBar.setVisibility(View.GONE);
				videoView.start(); 
			}
		});
		videoView.setMediaController(mediaController);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_video, menu);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(userName);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:

			onBackPressed(); 
			return true;

		case R.id.save_item:
			//save video
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);

			} else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
				
				showSavePathDialog(); 
			}
			else {
				downloadVideo();
			}

			return true; 

		case R.id.setWallpaper:

			AlertDialog.Builder  builder =
					new AlertDialog.Builder(VideoActivity.this);
			builder.setMessage(getResources().getString(R.string.set_as));
			builder.setCancelable(false);

			builder.setPositiveButton(getResources().getString(R.string.ok) ,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
					setAsWallpaper();
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// deny button "onclick" handling
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					dialog.dismiss();

				}
			});
			builder.show();
			return true;

		case R.id.settings:

			// Math.random() * 3 truncates to 0, 1 or 2, so about one settings tap in three clears
			// AdReceived; for example 0.7 * 3 = 2.1 gives 2.
			int random = (int) (Math.random() * 3d + 0);
			if(random == 2) {  
				SharedPreferences preferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("AdReceived", false);
				editor.apply();
			}
			returnToMain();
			return true;
		case R.id.share_item:

			shareVideo();

			return true;
		case R.id.shortcut_item: 

			showShortcutDialog();

			return true;	

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Paired with start in onResume, so playback stops while the activity is hidden and
		// resumes when it returns.
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		mediaController.setAnchorView(videoView);
		mediaController.setMediaPlayer(videoView);
	}

	@Override
	protected void onResume() {
		videoView.start();

		super.onResume();
	}
	public void downloadVideo() {
		// download video to device

		int setting = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

		if (setting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && 
				setting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {

			Toast.makeText(this, getString(R.string.download_manager), 
					Toast.LENGTH_LONG).show(); 
		}
		else {		
			final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			final DownloadManager.Request request = new DownloadManager.Request( Uri.parse(videoUrl));
			// Key spelled "downolad_folder" as stored; the default true means the plain Movies
			// folder.
			final boolean defaultFolder = defaultPreferences.getBoolean("downolad_folder", true);
			request.setNotificationVisibility(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 ? DownloadManager.Request.VISIBILITY_VISIBLE 
					: DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// A per-user subfolder is used only when the setting is off and Movies/userName
			// resolves inside Movies; a name such as "../x" resolves outside and falls back to
			// Movies.
			if(!defaultFolder && isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), String.valueOf(userName))) {
				// Removing ".mp4" and appending it again gives one extension either way:
				// "clip.mp4" and "clip" both become "clip.mp4".
				request.setDestinationInExternalPublicDir((Environment.DIRECTORY_MOVIES + "/" + userName), FilenameUtils.getName(videoUrl).replace(".mp4", "") + ".mp4");
			}
			else {
				//download to the movies folder
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, FilenameUtils.getName(videoUrl).replace(".mp4", "") + ".mp4");
			}
			request.setTitle( userName + " " + getString(R.string.video));
			request.setDescription("sdcard/movies/" + FilenameUtils.getName(videoUrl).replace(".mp4", "") + ".mp4"); 
			request.allowScanningByMediaScanner();

			// get download service and enqueue file
			dm.enqueue(request);
		}
	}
	/**
	 * Canonical paths resolve ".." and symbolic links, and appending the separator keeps "Movies2"
	 * from counting as inside "Movies"; an I/O error counts as outside.
	 */
	private static boolean isInsideFolder(File base, String child) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = new File(base, child).getCanonicalPath();
			return childPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Sets the mediaUrl image, not the video, as wallpaper off the main thread; a null bitmap or
	 * an IOException from setBitmap leaves the wallpaper as it was.
	 */
	public void setAsWallpaper() {

		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getBaseContext());
				// set device wallpaper to bitmap
				try {
					Bitmap wallpaper = fetchBitmap(mediaUrl);
					if(wallpaper != null) {
						myWallpaperManager.setBitmap(wallpaper);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute(mediaUrl);
	}

	public void shareVideo() {

		new AsyncTask<String, Void, File>() {

			@Override
			protected File doInBackground(String... params) {

				return downloadToCache(videoUrl);
			}
			@Override
			protected void onPostExecute(File file) {
				if(file != null) {
					// The authority string must match a FileProvider declared under this name
					// whose paths cover the external cache, or getUriForFile throws.
					Uri videoUri = FileProvider.getUriForFile(getApplicationContext(), "com.zalbevan.easydownloader.pictures", file);
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, videoUri);
					intent.setType("video/*");
					// Lets the app chosen in the chooser read the content URI without storage
					// permission.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent, "Share via:"));
				}
				super.onPostExecute(file);
			}
		}.execute("");
	}

	public void returnToMain() {

		// This task moves to the back before MainActivity starts for a result with request code 1.
		moveTaskToBack(true);
		Intent settingsIntent = new Intent(this, MainActivity.class);
		settingsIntent.putExtra("ads", true);
		startActivityForResult(settingsIntent, 1);
	}
}
