package nl.evderio.droidstumbler;

// The start: opens the app from its launcher intent, with Robolectric as the device, and prints
// what the main screen shows. Run it with the start command in README.md.

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/** The app's launcher activity, built from the intent the device's launcher sends. */
	static Activity launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("nl.evderio.droidstumbler");
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		System.out.println(((TextView) screen.findViewById(R.id.output)).getText());
		System.out.println("Access points: " + ((TextView) screen.findViewById(R.id.textView2)).getText());
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 }) {
			Button button = (Button) screen.findViewById(id);
			System.out.println("[" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
		}
	}
}
