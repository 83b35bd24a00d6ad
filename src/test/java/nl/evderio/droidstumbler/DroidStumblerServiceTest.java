/*
 * Runs the real stumbling service inside Robolectric, with DeviceContext standing in for the
 * service manager and DeviceLocationManager keeping GPS status listeners. start() clicks the main
 * screen's Start button so DeviceContext creates the service. Tests then drive it in three ways:
 * they hand scan results straight to its registered receivers (deliverScan, scan), report GPS
 * status and a location (fix), and advance the main looper's clock so the service's 5 second task
 * runs. Both scan and rows idle the main looper, so each call also runs whatever the service
 * queued, such as its next scan. Results are read back through shadows of the wifi, location and
 * notification managers and from the CSV log on disk.
 */
package nl.evderio.droidstumbler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Time;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class DroidStumblerServiceTest {
	/**
	 * Serves two purposes: its action finds the receivers registered for scan results, and
	 * scansStarted counts the broadcasts that carry the same action.
	 */
	private static final Intent SCAN_RESULTS = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	/**
	 * DeviceContext.running() drops any service left from an earlier application, so these
	 * per-instance fields and its state both belong to the current test's application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Set only by start(); tests that click Stop through button2 need it, and it stays null in
	 * tests that launch the screen themselves.
	 */
	private DroidStumbler screen;

	/** Starts the service with the main screen's Start button; its first scan sees nothing. */
	private DroidStumblerService start() throws Exception {
		screen = (DroidStumbler) Launcher.launch();
		screen.findViewById(R.id.button1).performClick();
		// Runs the main-looper work that the click and the service's creation queued, before any
		// test sets scan results.
		shadowOf(Looper.getMainLooper()).idle();
		// Non-null only because the click reached DeviceContext.startService; get() is the service
		// instance itself.
		return DeviceContext.running().get();
	}

	/**
	 * Delivers one scan with these access points and returns the notification text it left; the
	 * scan it starts next sees nothing.
	 */
	private String scan(ScanResult... accessPoints) {
		deliverScan(accessPoints);
		// Read before idling, so the text is the one this delivery produced and not one left by
		// the follow-up scan that the idle runs.
		Notification notification = shadowOf(bar).getNotification(1);
		// Setting an empty list first means the follow-up scan adds no rows; the six-row count in
		// the row test depends on this.
		shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
		shadowOf(Looper.getMainLooper()).idle();
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Hands the registered receivers a scan that saw these access points; it runs nothing else. */
	static void deliverScan(ScanResult... accessPoints) {
		Application app = RuntimeEnvironment.getApplication();
		// Static so MainScreenTest can reuse it. Calling onReceive directly records no broadcast,
		// so scansStarted does not move, and if no receiver is registered, as after Stop, nothing
		// happens.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(accessPoints));
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(SCAN_RESULTS))
			receiver.onReceive(app, SCAN_RESULTS);
	}

	/** The GPS provider reports AVAILABLE and a location at 52.1, 4.3 (accuracy 8) arrives. */
	static Location fix(DroidStumblerService service) {
		// The status goes straight to the service, while the location travels through the shadow
		// LocationManager to its registered GPS listeners, and the start test shows the service is
		// one of them.
		service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.1);
		location.setLongitude(4.3);
		// Accuracy is a float, so it appears as 8.0 in the log rows.
		location.setAccuracy(8);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	private int scansStarted() {
		int scans = 0;
		// Only started scans produce these broadcasts, because deliverScan never sends one.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			scans += broadcast.getAction().equals(SCAN_RESULTS.getAction()) ? 1 : 0;
		return scans;
	}

	/** The log's rows after the header, as flushed to disk by the service's 5 second task. */
	private List<String> rows(DroidStumblerService service) throws Exception {
		// Each call moves the looper clock 5 s further, so repeated calls land at 5, 10 and 15 s,
		// which the watchdog test relies on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		List<String> lines = Files.readAllLines(service.getLogFile().toPath());
		assertEquals(service.csvheader, lines.get(0));
		return new ArrayList<String>(lines.subList(1, lines.size()));
	}

	@Test
	public void startCreatesLogAndTakesRadioGpsAndNotificationBar() throws Exception {
		// The scan result is set and wifi turned off before starting, so the test can see the
		// service switch wifi on and its first scan return this access point.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "00:00:00:00:00:01", "[WPA]", -40, 2412)));
		wifi.setWifiEnabled(false);
		Launcher.launch().findViewById(R.id.button1).performClick();
		DroidStumblerService service = DeviceContext.running().get();

		// The name carries the date and then HHMMSS of the moment the log was created.
		assertTrue(service.getLogFile().getName().matches("ScanResult-\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.csv"));
		assertEquals(app.getExternalFilesDir(null), service.getLogFile().getParentFile());
		assertEquals(Arrays.asList(service.csvheader), Files.readAllLines(service.getLogFile().toPath()));
		assertEquals("epoch,msgType,latitude,longitude,accuracy,SSID,BSSID,level,frequency,capabilities", service.csvheader);
		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		assertNotNull(shadowOf(bar).getNotification(1));
		assertEquals(1, shadowOf(app).getReceiversForIntent(SCAN_RESULTS).size());
		assertEquals(Arrays.asList(service), shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
		assertEquals(Arrays.asList(service), shadowOf(gps).getGpsStatusListeners());

		// The scan started at creation reports to the receiver.
		for (int task = 0; task < 10 && service.getLastScanResult().isEmpty(); task++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Only the scan from creation has been started; nothing has restarted it yet.
		assertEquals(1, scansStarted());
		assertEquals(1, service.getLastScanResult().size());
	}

	@Test
	public void scanResultsBecomeRowsWithPositionOnlyWithFix() throws Exception {
		DroidStumblerService service = start();
		int scans = scansStarted();

		// The SSID contains a comma, which row 0 shows written as a space so it does not split the
		// CSV row.
		assertEquals("GPS:false AP #: 2 AP MAX: 2",
				scan(ShadowScanResult.newInstance("cafe,bar", "00:00:00:00:00:01", "[WPA2]", -50, 2412),
						ShadowScanResult.newInstance("home", "00:00:00:00:00:02", "[ESS]", -70, 5180)));

		// AVAILABLE before any location arrived: the position columns stay empty.
		service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		assertEquals("GPS:true AP #: 0 AP MAX: 2", scan());

		fix(service);
		assertEquals("GPS:true AP #: 1 AP MAX: 2",
				scan(ShadowScanResult.newInstance("home", "00:00:00:00:00:02", "[ESS]", -60, 5180)));

		// BSSID ...02 was seen twice but counts once, giving two distinct access points.
		assertEquals(2, service.getTotalAccessPointCount());
		// Each delivered scan started one more, which saw nothing.
		assertEquals(scans + 2, scansStarted());
		List<String> rows = rows(service);
		// The six rows are the first scan's two access points without position, two gps rows from
		// the AVAILABLE reports made before any location, the later sighting with the location's
		// values, and a gps row holding the position; empty scans add none.
		assertEquals(6, rows.size());
		assertTrue(rows.get(0).endsWith(",data,,,,cafe bar,00:00:00:00:00:01,-50,2412,[WPA2]"));
		assertTrue(rows.get(1).endsWith(",data,,,,home,00:00:00:00:00:02,-70,5180,[ESS]"));
		assertTrue(rows.get(2).endsWith(",gps,,,,,,,,"));
		assertTrue(rows.get(3).endsWith(",gps,,,,,,,,"));
		assertTrue(rows.get(4).endsWith(",data,52.1,4.3,8.0,home,00:00:00:00:00:02,-60,5180,[ESS]"));
		assertTrue(rows.get(5).endsWith(",gps,52.1,4.3,8.0,,,,,"));
	}

	@Test
	public void watchdogRestartsStalledScanAndFlushes() throws Exception {
		DroidStumblerService service = start();

		// The check every 5 seconds compares whole seconds: at 5 s the first scan is not older yet.
		assertEquals(Collections.<String>emptyList(), rows(service));
		// This call reaches 10 s, when the first scan counts as stalled, so the restart row is
		// written and flushed.
		List<String> rows = rows(service);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).endsWith(",log,WIFI_RESTART,,,,,,,"));
		// The restart started a scan, so the check at 15 s finds it recent.
		assertEquals(rows, rows(service));
	}

	@Test
	public void gpsStatusSetsFixFlagAndRefreshesSatellites() throws Exception {
		DroidStumblerService service = start();
		// Kept so the test can check that the satellite event refreshes this same object rather
		// than replacing it.
		GpsStatus status = service.getLocationStatus().gpsStatus;

		Location location = fix(service);
		assertTrue(service.getLocationStatus().active);
		// TEMPORARILY_UNAVAILABLE clears the flag, but the last location is kept, as the last
		// check shows.
		service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		assertFalse(service.getLocationStatus().active);

		service.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertSame(status, service.getLocationStatus().gpsStatus);
		// Robolectric's status reports no satellites.
		assertFalse(status.getSatellites().iterator().hasNext());
		assertEquals(location, service.getLocationStatus().location);
	}

	@Test
	public void stopReleasesReceiverGpsLockAndNotification() throws Exception {
		DroidStumblerService service = start();
		scan(ShadowScanResult.newInstance("home", "00:00:00:00:00:01", "[ESS]", -70, 2412));
		screen.findViewById(R.id.button2).performClick();

		// Rows not yet flushed by the 5 second task are on disk too.
		assertEquals(3, Files.readAllLines(service.getLogFile().toPath()).size());

		assertNull(DeviceContext.running());
		assertTrue(shadowOf(app).getReceiversForIntent(SCAN_RESULTS).isEmpty());
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(gps).getGpsStatusListeners().isEmpty());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertEquals(0, shadowOf(bar).size());
	}

	@Test
	public void logThatCannotBeOpenedLeavesScanningAndStopWorking() throws Exception {
		Time now = new Time();
		now.setToNow();
		// A directory is created with the name the log would get at the current second, so the
		// service cannot open its log as a file.
		assertTrue(new File(app.getExternalFilesDir(null), now.format("ScanResult-%Y-%m-%d-%H%M%S.csv")).mkdir());
		start();

		assertEquals("GPS:false AP #: 1 AP MAX: 1",
				scan(ShadowScanResult.newInstance("home", "00:00:00:00:00:01", "[ESS]", -70, 2412)));
		// Lets the 5 second task run twice with no log to write to, before Stop is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		screen.findViewById(R.id.button2).performClick();
		assertNull(DeviceContext.running());
	}
}
