/*
 * Parses the coordinate strings, reads today's day of year and the default zone's current UTC
 * offset, and computes sunrise and sunset once in the constructor. The getters only return those
 * cached strings, so a long-lived instance keeps the day it was built on.
 */
package zenmelix.wallpaper.utility;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Today's sunrise and sunset at a place (latitude north-positive, longitude east-positive, in
 * degrees), in the device's time zone, as "HH:mm"; "null" where the sun does not rise or set that
 * day. This is the usual almanac computation with the official zenith of 90.833 degrees.
 */
public class SunriseSunset2 {

	private static final double ZENITH = 90.833;
	private final String sunrise;
	private final String sunset;

	public SunriseSunset2(String latitude, String longitude) {
		double lat = Double.parseDouble(latitude);
		double lng = Double.parseDouble(longitude);
		Calendar today = Calendar.getInstance();
		// Includes any daylight saving in force now; for example a zone five hours behind UTC
		// gives -5.0, and half-hour zones give fractions such as 5.5.
		double offset = TimeZone.getDefault().getOffset(today.getTimeInMillis()) / 3600000d;
		int dayOfYear = today.get(Calendar.DAY_OF_YEAR);
		sunrise = time(lat, lng, dayOfYear, offset, true);
		sunset = time(lat, lng, dayOfYear, offset, false);
	}

	public String getSunrise() {
		return sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	private static String time(double lat, double lng, int dayOfYear, double offset, boolean rising) {
		double lngHour = lng / 15;
		// Approximate time of the event in days: a 06:00 or 18:00 local guess, shifted by
		// longitude in hours. For longitude -78.47, lngHour is about -5.23.
		double t = dayOfYear + ((rising ? 6 : 18) - lngHour) / 24;
		// Sun's mean anomaly and true longitude
		double m = 0.9856 * t - 3.289;
		double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
		// Right ascension, in the same quadrant as l, in hours
		double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
		// atan returns only a half-turn range, so ra is moved into the same 90-degree quadrant as
		// l and then divided by 15 to become hours.
		ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (cos(ZENITH) - sinDec * sin(lat)) / (cosDec * cos(lat));
		// cosH outside -1..1 means the sun stays above or below the zenith circle all day, so
		// there is no event to report.
		if (cosH > 1 || cosH < -1) return "null";
		double h = Math.toDegrees(Math.acos(cosH));
		// Rising takes the hour angle before noon (360 - h), setting the one after; dividing by 15
		// converts degrees to hours.
		h = (rising ? 360 - h : h) / 15;
		double localMean = h + ra - 0.06571 * t - 6.622;
		// Converts local mean time to UTC by removing lngHour, adds the zone offset, and wraps
		// into 0..24 before rounding to minutes. A value of 23.999 rounds to 1440, which the
		// modulus turns into 00:00.
		int minutes = (int) Math.round(normalize(localMean - lngHour + offset, 24) * 60) % (24 * 60);
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	private static double normalize(double value, double range) {
		// The second modulus makes negative inputs positive; for example -30 with range 360 gives
		// 330.
		return ((value % range) + range) % range;
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}
}
