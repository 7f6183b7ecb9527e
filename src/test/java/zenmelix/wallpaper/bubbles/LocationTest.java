/*
 * Tests the location dialog that opens from the EnableLocalization row. They cover a GPS fix from
 * the LocationManager, a city chosen by hand from two spinners, and the refusal and cancel paths.
 * Each checks what lands in the shared preferences: the location text, coordinates, and sunrise
 * and sunset as HH:mm. The sun times depend on the default time zone, so tests set it and the
 * After method puts back the zone saved at construction.
 */
package zenmelix.wallpaper.bubbles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {
	final TimeZone zone = TimeZone.getDefault();
	BubbleWallpaper2Settings settings;
	Dialog dialog;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void locatorFixGivesTheSunTimesOfThePlace() {
		// UTC makes the zone offset 0, so the stored times are plain solar times at longitude 0.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.0);
		fix.setLongitude(0.0);
		// The fix must carry a time, because Locator picks between providers by time.
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		openDialog();
		assertEquals("lat. 1.0 long. 0.0", ((TextView) dialog.findViewById(R.id.Textlocation)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		// Near the equator the sun rises about 06:00 and sets about 18:00 all the year round
		assertStored("lat. 1.0 long. 0.0", "1.0", "0.0", 5 * 60 + 55, 18 * 60 + 3);
		assertTrue(((CheckBoxPreference) settings.findPreference("EnableLocalization")).isChecked());
	}

	@Test
	public void manualCityGivesItsNameEastLongitudeAndSunTimes() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/Guayaquil"));
		openDialog();
		((CheckBox) dialog.findViewById(R.id.checkboxManually)).setChecked(true);
		((Spinner) dialog.findViewById(R.id.allcity)).setSelection(3);
		// Lets the selection callback run, which fills the cities spinner for the chosen group.
		Host.run(0);
		Spinner cities = dialog.findViewById(R.id.cities);
		assertEquals("Quito", cities.getAdapter().getItem(3));
		// Index 3 of that group is asserted to be Quito just above, so the stored values below
		// belong to it.
		cities.setSelection(3);
		Host.run(0);
		dialog.findViewById(R.id.ok).performClick();
		// Quito, five hours behind UTC, lies 78.47 degrees west: the sun runs 14 minutes late
		assertStored("Quito", "-0.18", "-78.47", 6 * 60 + 10, 18 * 60 + 18);
	}

	@Test
	public void manualWithoutCityIsRefusedAndCancelTurnsLocalizationOff() {
		openDialog();
		((CheckBox) dialog.findViewById(R.id.checkboxManually)).setChecked(true);
		dialog.findViewById(R.id.ok).performClick();
		// OK with the manual box ticked and no city chosen shows the error dialog and stores
		// nothing.
		assertEquals("Set a valid Location manually.", Host.dialogText());
		assertFalse(prefs().contains("sunrise"));
		assertFalse(prefs().contains("location"));

		// Cancelling turns localization off both in the checkbox and in the stored boolean.
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(((CheckBoxPreference) settings.findPreference("EnableLocalization")).isChecked());
		assertFalse(prefs().getBoolean("EnableLocalization", true));
	}

	void openDialog() {
		settings = Host.settings();
		// Clicking the row opens the dialog; the Textlocation check confirms the latest dialog is
		// the location one.
		Host.click(settings, "EnableLocalization");
		dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.Textlocation));
	}

	static Context context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences(BubbleWallpaper.SHARED_PREFS_NAME, 0);
	}

	/** The stored location, and sunrise and sunset within 20 minutes of those minutes of the day. */
	static void assertStored(String location, String latitude, String longitude, int sunrise, int sunset) {
		SharedPreferences prefs = prefs();
		assertEquals(location, prefs.getString("location", ""));
		assertEquals(latitude, prefs.getString("latitude", ""));
		assertEquals(longitude, prefs.getString("longitude", ""));
		int[] minutes = {sunrise, sunset};
		String[] times = {prefs.getString("sunrise", ""), prefs.getString("sunset", "")};
		for (int i = 0; i < 2; i++) {
			String[] hm = times[i].split(":");
			// The delta form of assertEquals allows 20 minutes either way; for example a stored
			// "05:58" is 358 minutes and passes against 355.
			assertEquals(times[i], minutes[i], Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]), 20);
		}
	}
}
