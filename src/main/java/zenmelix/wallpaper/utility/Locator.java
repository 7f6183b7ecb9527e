/*
 * Asks the LocationManager once, at construction, for the last known fix of the GPS and then the
 * network provider. It keeps the coordinates of whichever fix has the later timestamp.
 */
package zenmelix.wallpaper.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The newest last known location of the GPS and network providers; 0, 0 when there is none.
 */
public class Locator {

	private double latitude = 0;
	private double longitude = 0;

	public Locator(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location location = manager.getLastKnownLocation(provider);
			// The comparison is strict, so on equal times the GPS fix, checked first, is kept.
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		if (newest != null) {
			latitude = newest.getLatitude();
			longitude = newest.getLongitude();
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
