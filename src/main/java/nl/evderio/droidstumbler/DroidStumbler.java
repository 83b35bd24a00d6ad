package nl.evderio.droidstumbler;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DroidStumbler extends Activity {
	final static int SETTING_REQUEST = 0;
	/** Back has been pressed */
	static final int RESULT_BACK = 0;
	/** Home has been pressed */
	static final int RESULT_HOME = 1;

	private static final String TAG = "DroidStumbler";

	// used to print various info
	// total number of access points found.
	private TextView mAccessPointCount;
	private TextView mCallbackText;
	/**
	 * Placeholder until onResume reads the preference.
	 */
	private int updateTimer = 1000;
	private Handler mHandler = new Handler();

	private Time time = new Time();
	// this is the interesting part, where we take care of the service
	private boolean mIsBound = false;

	private DroidStumblerService mService;

	private SharedPreferences app_preferences;

	private File lastLogFile = null;
	private File latestLogFile = null;
	private Button mButtonSend;
	private Button mButtonOpen;
	private Button mButtonStart;
	private Button mButtonStop;
	private Button mButtonSettings;

	/**
	 * This function updates the "text" view and prints the scan results to it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			// Rescheduling first keeps the refresh loop alive on every run. Only removeCallbacks
			// in updateUI ends it.
			mHandler.postDelayed(mUpdateTimeTask, updateTimer);

			time.setToNow();

			// If connected to the DroidStumberService print scan results,
			// otherwise leave the text as it is
			if (mService != null) {
				// Fetch the last scan results from the service
				List<ScanResult> scanResult = mService.getLastScanResult();
				DroidStumblerService.LocationStatus locationStatus = mService.getLocationStatus();

				// Use an anonymous class to sort the Array by SSID
				Collections.sort(scanResult, new Comparator<ScanResult>() {
					public int compare(ScanResult access_point1,
							ScanResult access_point2) {
						return access_point1.SSID
								.compareToIgnoreCase(access_point2.SSID);
					}
				});

				String output = "";
				// "%s" prints seconds since the epoch.
				output += "time  : " + time.format("%s") + "\n";
				output += "ap #  : " + scanResult.size() + "\n";
				output += "gpsfix: " + locationStatus.active + " ";
				// Without a fix or a location yet, the satellite count is shown instead of
				// coordinates.
				if (!locationStatus.active || locationStatus.location == null) {
					int satellitecount = 0;
					for (GpsSatellite satellite : locationStatus.gpsStatus
							.getSatellites()) {
						satellitecount += 1;
					}
					output += String.format("(sattellites: %s)", satellitecount);
				} else {
					output += String.format("(%.4f,%.4f)",
							locationStatus.location.getLatitude(),
							locationStatus.location.getLongitude());
				}
				output += "\n";
				output += "--------------------------\n";

				for (ScanResult access_point : scanResult) {
					// Commas in SSIDs become spaces and the name is padded to 30 columns,
					// left-aligned, before the signal level.
					output += String.format("%-30s %s\n", access_point.SSID
							.replace(",", " ").trim(), access_point.level);
				}

				mCallbackText.setText(output);

				// Number of distinct BSSIDs the service has seen since it was created.
				mAccessPointCount.setText(Integer.toString(mService
						.getTotalAccessPointCount()));
			}
		}
	};

	/**
	 * Called when we get bound to the service
	 * 
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has
			// been established, giving us the service object we can use
			// to interact with the service. The service runs in our own
			// process, so the binder gives us the service directly.
			mService = ((DroidStumblerService.LocalBinder) service)
					.getService();

			Log.d(TAG, "onServiceConnected()");

			Log.d(TAG, "mService" + mService);

			// The service's current log replaces the newest file found at startup, so Send and
			// Open target the active scan.
			latestLogFile = mService.getLogFile();
			// updateUI
			updateUI();
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected()");
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mService = null;

			// updateUI
			updateUI();
		}
	};

	/*
	 * this function only updates the UI so it matches the current state of the
	 * service.
	 */
	public void updateUI() {

		Log.d(TAG, "updateUI()");
		Log.d(TAG, "mIsBound: " + mIsBound);
		Log.d(TAG, "mService: " + mService);

		if (mService != null) {
			Log.d(TAG, "mService.getIsRunning(): " + mService.getIsRunning());
		}

		// The refresh runs and Stop is enabled only while bound, connected and the service reports
		// running. Any other state enables Start and halts the refresh.
		if (mIsBound && mService != null && mService.getIsRunning()) {
			// Connected to a running service, start refreshing the output

			mHandler.removeCallbacks(mUpdateTimeTask);
			// Remove before posting, so repeated updateUI calls never leave two refresh chains
			// running at once.
			mHandler.postDelayed(mUpdateTimeTask, updateTimer);

			mButtonStop.setEnabled(true);
			mButtonStart.setEnabled(false);

		} else {
			// Service does not seem to be running..
			mHandler.removeCallbacks(mUpdateTimeTask);

			mButtonStop.setEnabled(false);
			mButtonStart.setEnabled(true);
		}
	}

	/**
	 * Create a ZIP file containing a file on disk.
	 */
	public static void zipFile(File sourceFile, File destFile)
			throws IOException {
		FileInputStream fis = new FileInputStream(sourceFile);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile));
		// The entry carries only the file name, without directories.
		ZipEntry ze = new ZipEntry(sourceFile.getName());
		zos.putNextEntry(ze);
		byte[] buf = new byte[4096];
		int bytes_read;
		while ((bytes_read = fis.read(buf)) != -1)
			zos.write(buf, 0, bytes_read);
		fis.close();
		zos.closeEntry();
		zos.close();
	}

	/**
	 * Create a GZIP file containing a file on disk.
	 */
	public static void gzipFile(File sourceFile, File destFile)
			throws IOException {
		FileInputStream fis = new FileInputStream(sourceFile);
		GZIPOutputStream fos = new GZIPOutputStream(new FileOutputStream(
				destFile));
		byte[] buf = new byte[4096];
		int bytes_read;
		while ((bytes_read = fis.read(buf)) != -1)
			fos.write(buf, 0, bytes_read);
		fis.close();
		// Closing the GZIP stream writes its trailer. A file left unclosed is not a complete
		// archive.
		fos.close();
	}

	/**
	 * Find newest CSV file in dir
	 */
	public static File latestFile(File dir) {
		// Storage might be unavailable
		if (dir == null)
			return null;
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File item) {
				return item.getName().endsWith(".csv");
			}
		});
		// listFiles returns null when the directory cannot be read.
		if (files == null)
			return null;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// Sorted newest first by modification time, so files[0] is the most recent CSV.
				return Long.valueOf(o2.lastModified()).compareTo(
						o1.lastModified());
			}
		});
		// An existing directory with no CSV files gives an empty array, and this returns null.
		if (files.length == 0)
			return null;
		return files[0];
	}

	/**
	 * Send logs
	 */
	public void onClickSendLog(View v) {
		// No logs found
		if (lastLogFile == null && latestLogFile == null)
			return;

		// Use active scanning log, else use previously scanned log
		File targetLogFile = lastLogFile != null ? lastLogFile : latestLogFile;

		// Delete archive if it exists
		File archiveLogFile = new File(targetLogFile.getPath() + ".gz");
		// The archive sits next to the log as "<log>.csv.gz". The toast shows whether delete()
		// succeeded.
		if (archiveLogFile.exists())
			Toast.makeText(this,
					"Deleting old archive: " + archiveLogFile.delete(),
					Toast.LENGTH_SHORT).show();

		// Send log via sendto ..
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		try {
			gzipFile(targetLogFile, archiveLogFile);
			// Only a successful gzip switches the attachment. On IOException the uncompressed CSV
			// is sent.
			targetLogFile = archiveLogFile;
		} catch (IOException e) {
			// Fallback to original log
			e.printStackTrace();
		}

		// Configure mimetype
		if (app_preferences.getBoolean("send_by_mail", false))
			sendIntent.setType("message/rfc822");
		else
			sendIntent.setType("text/plain");

		// Message
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Scan results - "
				+ targetLogFile.getName());
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				"Best regards,\nYour Friendly DroidStumbler");
		// The recipient comes from the "email" preference, with the default address when unset.
		sendIntent.putExtra(
				Intent.EXTRA_EMAIL,
				new String[] { app_preferences.getString("email",
						"info@stumbler.example") });
		sendIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(targetLogFile));

		// Let user choose application for processing file
		// (mail, bluetooth, dropbox, vip, txt editor etc etc etc)
		startActivity(Intent.createChooser(sendIntent, "Send File"));
	}

	/**
	 * View logs.
	 */
	public void onClickOpenLog(View v) {
		// No logs found
		if (lastLogFile == null && latestLogFile == null)
			return;

		// Use active scanning log, else use previously scanned log
		File targetLogFile = lastLogFile != null ? lastLogFile : latestLogFile;

		// Open file with a viewer chosen by the user
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(Uri.fromFile(targetLogFile), "text/plain");
		startActivity(Intent.createChooser(viewIntent, "Open File"));
	}

	/**
	 * Stop scan
	 */
	private void stopScan() {
		// Unbinding first clears mIsBound, so updateUI shows Start enabled after the stop.
		doUnbindService();
		stopService(new Intent(this, DroidStumblerService.class));
		updateUI();
	}

	/**
	 * Start scan
	 */
	private void startScan() {
		// Unbinding first clears mIsBound, so doBindService below issues a fresh bind after
		// startService instead of skipping it.
		doUnbindService();
		startService(new Intent(this, DroidStumblerService.class));
		doBindService();
		updateUI();
	}

	/**
	 * Configure settings
	 */
	private void viewSettings() {
		startActivityForResult(new Intent(Intent.ACTION_MAIN, null, this,
				Settings.class), SETTING_REQUEST);
	}

	/** Called when a sub activity exits */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_BACK shares the value 0 with Activity.RESULT_CANCELED. Only an explicit
		// RESULT_HOME from Settings closes this screen.
		if (requestCode == SETTING_REQUEST && resultCode == RESULT_HOME) {
			// we want to leave the home screen
			finish();
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Use our own Layout
		setContentView(R.layout.main);

		// Load default shared preferences
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

		mButtonStart = (Button) findViewById(R.id.button1);
		mButtonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScan();
			}
		});
		mButtonStop = (Button) findViewById(R.id.button2);
		mButtonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopScan();
			}
		});
		mButtonSettings = (Button) findViewById(R.id.button3);
		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewSettings();
			}
		});
		mButtonSend = (Button) findViewById(R.id.button4);
		mButtonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSendLog(v);
			}
		});
		mButtonOpen = (Button) findViewById(R.id.button5);
		mButtonOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickOpenLog(v);
			}
		});

		// Define our output area
		mCallbackText = (TextView) findViewById(R.id.output);
		mCallbackText.setText("No Scanning Started yet\n"
				+ "-------------------\n"
				+ "DroidStumbler by Example Foundation\n"
				+ "-------------------\n"
				+ "License (BSDLike): http://project.example/LICENSE\n"
				+ "Source code at   : http://svn.project.example/code/DroidStumber\n");

		mAccessPointCount = (TextView) findViewById(R.id.textView2);

		// Search for old journals
		latestLogFile = latestFile(getExternalFilesDir(null));

		// Allow user to send existing logs
		if (latestLogFile != null) {
			// Send and Open are enabled here only when an earlier CSV exists.
			mButtonSend.setEnabled(true);
			mButtonOpen.setEnabled(true);
		}

		Log.d(TAG, "onCreate()");
	}

	@Override
	protected void onResume() {

		Log.d(TAG, "onResume()");

		super.onResume();

		// Get our update timer
		// Cached changes that are not updated with OnSharedPreferenceChange
		updateTimer = (app_preferences.getInt("updateTimer", 10) + 1) * 1000;

		// Bind the Service to screen
		doBindService();
	}

	@Override
	protected void onPause() {
		// Only unbinds. The started service keeps scanning while this screen is hidden.
		super.onPause();

		// Unbind the service from screen (not stopping it)
		doUnbindService();

		Log.d(TAG, "onPause()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Log.d(TAG, "onRestart()");
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d(TAG, "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy()");
	}

	// This is used to map our code to the service
	private void doBindService() {

		Log.d(TAG, "doBindService()");

		Log.d(TAG, "mIsBound: " + mIsBound);
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		if (!mIsBound) {
			// Flag 0 means binding does not create the service. The connection only delivers a
			// service that startService has started. mIsBound keeps bindService's return value so
			// doUnbindService only unbinds a real binding.
			mIsBound = bindService(new Intent(this, DroidStumblerService.class),
					mConnection, 0);
		}

		Log.d(TAG, "mIsBound: " + mIsBound);

		updateUI();

	}

	void doUnbindService() {

		Log.d(TAG, "doUnbindService()");

		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}

		updateUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
		case R.id.menu_manage:
			viewSettings();
			return true;
		case R.id.menu_close:
			stopScan();
			finish();
			return true;
		case R.id.menu_home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
