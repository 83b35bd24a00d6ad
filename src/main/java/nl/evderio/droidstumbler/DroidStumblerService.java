package nl.evderio.droidstumbler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DroidStumblerService extends Service implements LocationListener,
		GpsStatus.Listener {
	private final static String TAG = "DroidStumblerService";

	private IntentFilter scanResultsFilter = new IntentFilter();

	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	private LocationManager locationManager;
	private boolean activeLocation = false;
	private Location currentLocation;
	private GpsStatus lastGpsStatus;
	private Time now = new Time();

	private OutputStreamWriter output;
	/**
	 * Static, so it keeps the path of the last log created.
	 */
	public static File logFile = null;
	private Boolean isRunning = false;

	private NotificationManager mNotificationManager;
	private String prevContentTitle = "";
	private String prevContentText = "";

	private static final int HELLO_ID = 1;

	HashMap<String, Integer> accesspointCount = new HashMap<String, Integer>();

	/**
	 * This is the object that receives interactions from clients.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the service instance itself, which works only because clients share its process.
		 */
		DroidStumblerService getService() {
			return DroidStumblerService.this;
		}
	}

	/**
	 * Bind on Wireless / GPS scanning service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Empty until the first broadcast, so the activity can show a count of 0 before any scan.
	 */
	private List<ScanResult> wireless = Collections.emptyList();

	public List<ScanResult> getLastScanResult() {
		return wireless;
	}

	public int getTotalAccessPointCount() {
		return accesspointCount.size();
	}

	public File getLogFile() {
		return logFile;
	}

	// Container to transfer GPS data between callback and presentation.
	public class LocationStatus {
		public LocationStatus(Location startLocation, boolean startActive,
				GpsStatus startGpsStatus) {
			location = startLocation;
			active = startActive;
			gpsStatus = startGpsStatus;
		}

		public Location location;
		public boolean active;
		public GpsStatus gpsStatus;
	}

	public LocationStatus getLocationStatus() {
		// A fresh holder on each call, but it shares the service's Location and GpsStatus objects.
		return new LocationStatus(currentLocation, activeLocation,
				lastGpsStatus);
	}

	// Start a new round of scanning.
	private void startScan() {
		lastScanStarted.setToNow();
		mWifiManager.startScan();
	}

	private static final int CHECK_ALIVE_INTERVAL = 5000;
	private Time lastScanStarted = new Time();
	private Handler mHandler = new Handler();
	private Runnable mCheckWirelessTask = new Runnable() {
		public void run() {
			now.setToNow();

			// Scanning sometimes stops unexpectedly when a single AP does
			// not respond. The mWifiLock does not detect this case so
			// we need to reinitiate the scan ourselves when we feel a scan
			// takes too long.
			if (lastScanStarted.toMillis(true) + CHECK_ALIVE_INTERVAL < now
					.toMillis(true)) {
				addLogMessage("WIFI_RESTART");
				startScan();
			}

			try {
				// Flushing each interval keeps the CSV on disk at most about 5 seconds behind.
				if (output != null)
					output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Run again after interval
			mHandler.postDelayed(mCheckWirelessTask, CHECK_ALIVE_INTERVAL);
		}
	};
	private BroadcastReceiver wirelessReceiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			wireless = mWifiManager.getScanResults();

			String latitude = "";
			String longitude = "";
			String accuracy = "";

			// Without a fix or a location yet, the position columns stay empty, but rows are still
			// written.
			if (activeLocation && currentLocation != null) {
				latitude = Double.toString(currentLocation.getLatitude());
				longitude = Double.toString(currentLocation.getLongitude());
				accuracy = Double.toString(currentLocation.getAccuracy());
			}

			now.setToNow();

			// No access points found, only log the position.
			if (wireless.size() == 0) {
				addOutput(now.format("%s"), "gps", latitude, longitude,
						accuracy, "", "", "", "", "");
			}

			for (ScanResult access_point : wireless) {

				String key = access_point.BSSID;

				// Count Access Points
				if (accesspointCount.containsKey(key)) {
					accesspointCount
							.put(key, accesspointCount.get(key) + 1);
				} else {
					accesspointCount.put(key, 1);
				}

				// Commas in SSIDs are replaced so the SSID stays a single CSV column.
				addOutput(now.format("%s"), "data", latitude, longitude,
						accuracy, access_point.SSID.replace(",", " "),
						access_point.BSSID, Integer.toString(access_point.level),
						Integer.toString(access_point.frequency),
						access_point.capabilities);
			}

			//Small improvement in status bar, only update the text. 
			updateNotification(null, "GPS:" + activeLocation + " AP #: "
					+ wireless.size() + " AP MAX: " + getTotalAccessPointCount());

			// Instantly start new scan
			startScan();
		}
	};

	public final String csvheader = "epoch,msgType,latitude,longitude,accuracy,SSID,BSSID,level,frequency,capabilities";

	/**
	 * Message that we have to store in the Journal
	 */
	public void addLogMessage(String msgType) {
		now.setToNow();
		addOutput(now.format("%s"), "log", msgType, "", "", "", "", "", "", "");
	}

	/**
	 * Add row to the Journal
	 */
	public void addOutput(String time, String msgType, String latitude,
			String longitude, String accuracy, String SSID, String BSSID,
			String level, String frequency, String capabilities) {
		// No log when the file could not be opened.
		if (output == null)
			return;

		try {
			output.append(time + "," + msgType + "," + latitude + ","
					+ longitude + "," + accuracy + "," + SSID + "," + BSSID
					+ "," + level + "," + frequency + "," + capabilities
					+ "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Display a icon in the notificationbar
	 */
	public void updateNotification(String contentTitle, String contentText) {
		int icon = R.drawable.icon;
		CharSequence tickerText = "DroidStumbler";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();

		Intent notificationIntent = new Intent(this, DroidStumbler.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// Null keeps the previous text. Any other value replaces it and is remembered for later
		// calls.
		if(contentText == null)
			contentText = prevContentText;
		else
			prevContentText = contentText;
		
		if(contentTitle == null)
			contentTitle = prevContentTitle;
		else
			prevContentTitle = contentTitle;
		
		notification.setLatestEventInfo(context,
				contentTitle, contentText, contentIntent);

		// Marks the notification ongoing, so it stays until cancelAll in onDestroy.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Send the notification.
		mNotificationManager.notify(HELLO_ID, notification);
	}
	
	/**
	 * Passes "", which also becomes the remembered text.
	 */
	public void updateNotification(String contentTitle) {
		updateNotification(contentTitle, "");
	}

	/**
	 * Service started create everything that is needed
	 */
	@Override
	public void onCreate() {
		// Setup logging first so errors can be place into the logs.
		now.setToNow();
		try {
			// Create log file, add a header
			logFile = new File(getExternalFilesDir(null),
					now.format("ScanResult-%Y-%m-%d-%H%M%S.csv"));
			// Each service creation gets a new name with seconds,
			// "ScanResult-YYYY-MM-DD-HHMMSS.csv". The header below is therefore written at the top
			// of the file.
			output = new OutputStreamWriter(new FileOutputStream(logFile, true));
			output.write(csvheader + "\n");
			output.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		scanResultsFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		// Make sure wifi is enabled and hold a scan-only wifi lock so that
		// scanning keeps going even with screen lock.
		mWifiManager.setWifiEnabled(true);
		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY,
				"DroidStumblerService");
		mWifiLock.acquire();

		//Clear last GPS status (empty fix)
		lastGpsStatus = locationManager.getGpsStatus(null);
		
		// scan now, and after will be initiated by the receiver.
		mWifiManager.startScan();

		Toast.makeText(this, "Wireless Scanning Iniating", Toast.LENGTH_LONG)
				.show();

		// When this service is present, showing up in the statusbar is
		// a critical ammenity
		updateNotification("DroidStumber");

		// Schedule background job that restarts stalled scans.
		mHandler.postDelayed(mCheckWirelessTask, CHECK_ALIVE_INTERVAL);
	}

	/**
	 * Clean up after ourselves.
	 */
	@Override
	public void onDestroy() {
		setIsRunning(false);

		mHandler.removeCallbacks(mCheckWirelessTask);

		unregisterReceiver(wirelessReceiver);

		locationManager.removeUpdates(this);
		locationManager.removeGpsStatusListener(this);

		try {
			// Closing writes the rows since the last flush.
			if (output != null)
				output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mWifiLock.release();

		mNotificationManager.cancelAll();

		Toast.makeText(this, "Wireless Scanning Stopped", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Enable scanning and update the intent so that we get the data delivered.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		setIsRunning(true);

		// Registration happens on each start. onDestroy unregisters the receiver.
		registerReceiver(wirelessReceiver, scanResultsFilter);

		// we use every 5 seconds and 5 meters and do this anyway.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				5000, 5, this);
		locationManager.addGpsStatusListener(this);

		Toast.makeText(this, "Wireless Scanning Started", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Location has changed, remember it
	 */
	public void onLocationChanged(Location location) {
		currentLocation = location;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	/**
	 * Indiates if wee have a GPS fix or not
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// The fix flag follows the provider status only. Receiving a location does not set it.
		if (status == LocationProvider.AVAILABLE) {
			activeLocation = true;
		} else {
			activeLocation = false;
		}
	}

	public void onGpsStatusChanged(int event) {
		// Refills the same GpsStatus object in place. Holders returned by getLocationStatus see
		// the new satellites without fetching again.
		locationManager.getGpsStatus(lastGpsStatus);
	}

	public void setIsRunning(Boolean isRunning) {
		this.isRunning = isRunning;
	}

	public Boolean getIsRunning() {
		return isRunning;
	}

}
