package nl.evderio.droidstumbler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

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
}
