package nl.evderio.droidstumbler;

// Stands in for the device's GPS status listeners: Robolectric's ShadowLocationManager refuses
// addGpsStatusListener and removeGpsStatusListener on SDK 35, the device (for the app's target)
// keeps the listeners; here they are kept in the shadow's list (getGpsStatusListeners).

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {
	private Set<GpsStatus.Listener> listeners() {
		return ReflectionHelpers.getField(this, "gpsStatusListeners");
	}

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners().add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners().remove(listener);
	}
}
