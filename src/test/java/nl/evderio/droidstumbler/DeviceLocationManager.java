package nl.evderio.droidstumbler;

// Stands in for the device's GPS status listeners: Robolectric's ShadowLocationManager refuses
// addGpsStatusListener on SDK 35, the device (for the app's target) registers it.

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {
	@RealObject
	private LocationManager realLocationManager;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return reflector(LocationManagerReflector.class, realLocationManager).addGpsStatusListener(listener);
	}

	@ForType(LocationManager.class)
	interface LocationManagerReflector {
		@Direct
		boolean addGpsStatusListener(GpsStatus.Listener listener);
	}
}
