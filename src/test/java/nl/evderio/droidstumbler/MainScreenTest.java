/*
 * Drives the main screen and the Settings screen as a user would: it opens the app through
 * Launcher.launch, clicks buttons and menu items, reads views, and checks the intents started and
 * the preferences stored. Earlier logs are placed in the app's external files folder with chosen
 * modification times, so a test controls which log counts as newest. Service behaviour is
 * triggered through DeviceContext.running() and the static deliverScan and fix helpers of
 * DroidStumblerServiceTest.
 */
package nl.evderio.droidstumbler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same default store the screens use, so values written before a launch or a click change
	 * how the screen behaves.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** An earlier log in the app's files folder, with its contents and modification time. */
	private File log(String name, String contents, long modified) throws IOException {
		File log = new File(app.getExternalFilesDir(null), name);
		Files.write(log.toPath(), contents.getBytes());
		// The time is in milliseconds since the epoch, so these small values set only the files'
		// order.
		log.setLastModified(modified);
		return log;
	}

	/** The intent offered in the chooser that the screen started, checking the chooser's title. */
	private Intent chosen(String title) {
		// Each call consumes one started intent and returns null when none is left, which the
		// intro test uses.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void opensFromLauncherWithIntroAndStartOnly() throws Exception {
		DroidStumbler screen = (DroidStumbler) Launcher.launch();

		assertTrue(((TextView) screen.findViewById(R.id.output)).getText().toString()
				.startsWith("No Scanning Started yet\n"));
		assertTrue(screen.findViewById(R.id.button1).isEnabled());
		assertFalse(screen.findViewById(R.id.button2).isEnabled());
		assertFalse(screen.findViewById(R.id.button4).isEnabled());
		assertFalse(screen.findViewById(R.id.button5).isEnabled());

		// Without any log, Send and Open offer nothing.
		screen.onClickSendLog(null);
		screen.onClickOpenLog(null);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void startAndStopButtonsRunTheService() throws Exception {
		DroidStumbler screen = (DroidStumbler) Launcher.launch();

		screen.findViewById(R.id.button1).performClick();
		// Runs the queued connection callbacks from the click before the button states are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DeviceContext.running().get().getIsRunning());
		assertFalse(screen.findViewById(R.id.button1).isEnabled());
		assertTrue(screen.findViewById(R.id.button2).isEnabled());

		screen.findViewById(R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(DeviceContext.running());
		// Stop also unbinds the screen from the service.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertTrue(screen.findViewById(R.id.button1).isEnabled());
		assertFalse(screen.findViewById(R.id.button2).isEnabled());
	}

	@Test
	public void refreshShowsScanAndGpsEveryIntervalWhileRunning() throws Exception {
		preferences.edit().putInt("updateTimer", 2).commit();
		DroidStumbler screen = (DroidStumbler) Launcher.launch();
		screen.findViewById(R.id.button1).performClick();
		// Two seconds are still short of the 3 s interval, so the intro text remains.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(text(screen, R.id.output).startsWith("No Scanning Started yet"));

		// A scan arrives as the interval of (2 + 1) seconds ends; the refresh runs first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		DroidStumblerServiceTest.deliverScan(
				ShadowScanResult.newInstance("beta", "00:00:00:00:00:01", "[ESS]", -70, 2412),
				ShadowScanResult.newInstance("Alpha", "00:00:00:00:00:02", "[ESS]", -50, 2412));
		shadowOf(Looper.getMainLooper()).runOneTask();
		String output = text(screen, R.id.output);
		assertTrue(output, output.matches("(?s)time  : \\d+\nap #  : 2\ngpsfix: false \\(sattellites: 0\\)\n-+\n"
				+ "Alpha +-50\nbeta +-70\n"));
		// The second field shows the access-point count of the last scan.
		assertEquals("2", text(screen, R.id.textView2));

		// The scan left queued sees nothing.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.<ScanResult>emptyList());
		// AVAILABLE before any location arrived: the satellites are shown.
		DeviceContext.running().get().onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		// Three seconds is one refresh interval for updateTimer 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(text(screen, R.id.output).contains("ap #  : 0\ngpsfix: true (sattellites: 0)\n"));
		DroidStumblerServiceTest.fix(DeviceContext.running().get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Once a location is known, it replaces the satellite count, shown as latitude and
		// longitude with four decimals.
		assertTrue(text(screen, R.id.output).contains("ap #  : 0\ngpsfix: true (52.1000,4.3000)\n"));
	}

	@Test
	public void sendGzipsNewestLogIntoChooser() throws Exception {
		File log = log("ScanResult-2026-01-01-000000.csv", "epoch,msgType\n1,log\n", 1000);
		// An existing archive is placed first; the toast below shows it was deleted before the new
		// one was written.
		File archive = log(log.getName() + ".gz", "old", 1000);
		DroidStumbler screen = (DroidStumbler) Launcher.launch();
		assertTrue(screen.findViewById(R.id.button4).isEnabled());
		assertTrue(screen.findViewById(R.id.button5).isEnabled());

		screen.findViewById(R.id.button4).performClick();
		assertEquals("Deleting old archive: true", ShadowToast.getTextOfLatestToast());
		// The archive now holds the log's contents, gzipped.
		assertEquals("epoch,msgType\n1,log\n", new String(new GZIPInputStream(new FileInputStream(archive)).readAllBytes()));
		Intent send = chosen("Send File");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(Uri.fromFile(archive), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("info@stumbler.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Changed after launch and picked up by the next click, so Send reads these preferences
		// each time.
		preferences.edit().putBoolean("send_by_mail", true).putString("email", "me@example.org").commit();
		screen.findViewById(R.id.button4).performClick();
		send = chosen("Send File");
		assertEquals("message/rfc822", send.getType());
		assertEquals("me@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void openOffersNewestLogToViewer() throws Exception {
		log("ScanResult-2026-01-01-000000.csv", "old", 1000);
		File newest = log("ScanResult-2026-01-02-000000.csv", "new", 2000);
		// The .gz file has the newest time, but Open passes it over for the newest .csv.
		log("ScanResult-2026-01-03-000000.csv.gz", "", 3000);
		DroidStumbler screen = (DroidStumbler) Launcher.launch();

		screen.findViewById(R.id.button5).performClick();
		Intent view = chosen("Open File");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(newest), view.getData());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void settingsShowAndStoreValuesAndReturn() throws Exception {
		DroidStumbler screen = (DroidStumbler) Launcher.launch();
		screen.findViewById(R.id.button3).performClick();
		// Settings is started for a result, which the main screen handles further down.
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), opened.intent.getComponent().getClassName());

		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, opened.intent).setup();
		Settings settings = controller.get();
		EditText email = (EditText) settings.findViewById(R.id.email);
		SeekBar interval = (SeekBar) settings.findViewById(R.id.update_interval);
		assertEquals("info@stumbler.example", email.getText().toString());
		assertFalse(((CheckBox) settings.findViewById(R.id.auto_submit)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.send_by_mail)).isChecked());
		// The interval bar starts at progress 1 when no value is stored.
		assertEquals(1, interval.getProgress());

		email.setText("me@example.org");
		((CheckBox) settings.findViewById(R.id.auto_submit)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.send_by_mail)).setChecked(true);
		interval.setProgress(4);
		settings.findViewById(R.id.go_back).performClick();
		// The preferences are checked after pause, by which point Settings has stored what was
		// entered.
		controller.pause();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertEquals("me@example.org", preferences.getString("email", null));
		assertTrue(preferences.getBoolean("auto_submit", false));
		assertTrue(preferences.getBoolean("send_by_mail", false));
		// Progress 4 is stored as updateTimer 4, unchanged.
		assertEquals(4, preferences.getInt("updateTimer", 0));
		shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		// A canceled result leaves the main screen open.
		assertFalse(screen.isFinishing());

		settings = Robolectric.buildActivity(Settings.class, opened.intent).setup().get();
		assertEquals("me@example.org", ((EditText) settings.findViewById(R.id.email)).getText().toString());
		shadowOf(settings).clickMenuItem(R.id.menu_settings_back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		settings = Robolectric.buildActivity(Settings.class, opened.intent).setup().get();
		shadowOf(settings).clickMenuItem(R.id.menu_settings_home);
		assertTrue(settings.isFinishing());
		shadowOf(screen).receiveResult(opened.intent, shadowOf(settings).getResultCode(), null);
		// The home menu's result code, passed back to the main screen, finishes it as well.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void optionsMenuManagesClosesAndGoesHome() throws Exception {
		DroidStumbler screen = (DroidStumbler) Launcher.launch();
		shadowOf(screen).clickMenuItem(R.id.menu_manage);
		// Manage starts Settings with a plain start, not for a result.
		assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Close stops the running service as well as finishing the screen.
		shadowOf(screen).clickMenuItem(R.id.menu_close);
		assertNull(DeviceContext.running());
		assertTrue(screen.isFinishing());

		screen = (DroidStumbler) Launcher.launch();
		shadowOf(screen).clickMenuItem(R.id.menu_home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void outputViewAddsLinesBeforeAndAfter() throws Exception {
		// The output view is the app's own ScrollView class, which has setText, appendText and
		// prependText.
		ScrollView output = (ScrollView) Launcher.launch().findViewById(R.id.output);
		output.setText("b");
		output.appendText("c");
		output.prependText("a");
		// Each added piece is joined with a single newline, with none before the first or after
		// the last.
		assertEquals("a\nb\nc", output.getText().toString());
	}
}
