package nl.evderio.droidstumbler;

// Stands in for the device's service manager, which Robolectric does not run: startService creates
// and starts the real DroidStumblerService (onCreate and onStartCommand with nothing run between, so
// the first scan's results reach the receiver), a binding made before that waits for it (bind flags
// 0), and stopService destroys it. The device's compat changes follow the app's target (30 or less).

import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContext extends ShadowContextImpl {
	private static Application owner;
	private static ServiceController<DroidStumblerService> running;
	private static final Map<ServiceConnection, Intent> bindings = new LinkedHashMap<ServiceConnection, Intent>();

	/** The running service, or null; state left by an earlier application is dropped. */
	static ServiceController<DroidStumblerService> running() {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			running = null;
			bindings.clear();
		}
		return running;
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		ComponentName name = super.startService(intent);
		if (running() == null) {
			Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
				public boolean isChangeEnabled(long changeId) {
					return false;
				}
			});
			running = Robolectric.buildService(DroidStumblerService.class, intent);
			running.get().onCreate();
			shadowOf(owner).setUnbindServiceCallsOnServiceDisconnected(false);
			shadowOf(owner).setComponentNameAndServiceForBindService(name, running.get().onBind(intent));
			for (Map.Entry<ServiceConnection, Intent> binding : bindings.entrySet())
				super.bindService(binding.getValue(), binding.getKey(), 0);
		}
		running.get().onStartCommand(intent, 0, 1);
		return name;
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		boolean stopped = super.stopService(intent);
		if (running() != null) {
			running.destroy();
			running = null;
		}
		return stopped;
	}

	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		running();
		bindings.put(connection, intent);
		return running == null || super.bindService(intent, connection, flags);
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		running();
		bindings.remove(connection);
		super.unbindService(connection);
	}
}
