/*
 * Tests the settings activity against a running Host. They check its categories and keys, the
 * bubble-count dialog, the size, speed and background lists, the gallery photo pick with its fit
 * modes, and the market links. Most tests change a preference and then check the engine's fields
 * or count pixels of known colours in the next frame. That works because the engine follows the
 * shared preferences while it runs.
 */
package zenmelix.wallpaper.bubbles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	@Test
	public void opensWithEveryCategoryAndPreference() {
		BubbleWallpaper2Settings settings = Host.settings();
		PreferenceScreen root = settings.getPreferenceScreen();
		// Titles are compared by position, so the screen's category order is part of what is
		// tested.
		String[] categories = {"Bubbles", "Background", "Shake", "Sound",
				"Other Example Studio Live Wallpapers", "Other Example Studio Applications"};
		assertEquals(categories.length, root.getPreferenceCount());
		for (int i = 0; i < categories.length; i++)
			assertEquals(categories[i], root.getPreference(i).getTitle());
		for (String key : new String[] {"num_list_preference", "cube2_shape", "speed_list_preference",
				"back_list_preference", "photo_path", "opt_Foto", "enable_swipe_preference", "EnableLocalization",
				"location_city", "web_backgrounds", "Shake", "enable_sound_preference"})
			assertNotNull(key, settings.findPreference(key));
	}

	@Test
	public void numberOfBubblesDialogStoresTheCountTheEngineDraws() {
		Host host = new Host();
		BubbleWallpaper2Settings settings = Host.settings();
		Dialog dialog = bubblesDialog(settings);
		// The seek bar shows the count minus one: progress 9 for the default of 10 bubbles.
		assertEquals(9, ((SeekBar) dialog.findViewById(R.id.seekrotate)).getProgress());
		dialog.findViewById(R.id.buttonok).performClick();
		assertEquals(10, host.prefs().getInt("num_bubble", 0));

		// Progress 4 stores 5 bubbles, and the engine's point array shrinks at once.
		bubblesDialog(settings, 4).findViewById(R.id.buttonok).performClick();
		assertEquals(5, host.prefs().getInt("num_bubble", 0));
		assertEquals(5, host.engine.mOriginalPoints.length);
		Host.run(50);
		// After one frame, none of the colours of bubbles 6 to 15 remains on screen.
		for (int i = 5; i < WallpaperTest.BUBBLES.length; i++)
			assertEquals(0, host.count(host.color(WallpaperTest.BUBBLES[i])));

		// Close discards the seek bar change, so the stored count stays 5.
		bubblesDialog(settings, 12).findViewById(R.id.buttonclose).performClick();
		assertEquals(5, host.prefs().getInt("num_bubble", 0));
		// Progress 7 gives 8, both as points and as NUMBER.
		bubblesDialog(settings, 7).findViewById(R.id.buttonok).performClick();
		assertEquals(8, host.engine.mOriginalPoints.length);
		assertEquals(8, host.engine.NUMBER);
		// slots past 15, from a count not set here, share the first 15 bitmaps: cutting them keeps those
		host.prefs().edit().putInt("num_bubble", 20).commit();
		host.prefs().edit().putInt("num_bubble", 14).commit();
		// Every shared bitmap must still be usable after the count drops from 20 to 14.
		for (Bitmap bubble : host.service.bolle)
			assertFalse(bubble.isRecycled());
	}

	@Test
	public void sizeSpeedAndBackgroundListsChangeTheRunningWallpaper() {
		Host host = new Host();
		BubbleWallpaper2Settings settings = Host.settings();
		((ListPreference) settings.findPreference("cube2_shape")).setValue("80");
		// Setting the list value writes the preference, and the running engine picks it up without
		// a restart.
		assertEquals(80, host.engine.MAX_SIZE);
		((ListPreference) settings.findPreference("speed_list_preference")).setValue("S");
		// Speed codes map to fixed steps: S gives 0.007 and F gives 0.05.
		assertEquals(0.007f, host.engine.SPEED, 0);
		((ListPreference) settings.findPreference("speed_list_preference")).setValue("F");
		assertEquals(0.05f, host.engine.SPEED, 0);
		((ListPreference) settings.findPreference("back_list_preference")).setValue("sfondo5");
		Host.run(50);
		// More than a third of the screen must show sfondo5's colour once a frame has been drawn.
		assertTrue(host.count(host.color(R.drawable.sfondo5)) > Host.W * Host.H / 3);

		CheckBoxPreference localization = (CheckBoxPreference) settings.findPreference("EnableLocalization");
		localization.setChecked(true);
		// With localization on, opening the background list shows the warning dialog and switches
		// localization off.
		Host.click(settings, "back_list_preference");
		assertEquals("The localization will be disabled", Host.dialogText());
		assertFalse(localization.isChecked());
		assertFalse(host.prefs().getBoolean("EnableLocalization", true));
	}

	@Test
	public void galleryPhotoIsPickedStoredAndFitted() throws Exception {
		Host host = new Host();
		BubbleWallpaper2Settings settings = Host.settings();
		Host.click(settings, "photo_path");
		// The photo row starts a content pick for images, expecting a result back.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// 1440x720 with three bands of 480 columns each.
		String photo = Host.photo("bands.png", 1440, 720, Color.RED, Color.BLUE, Color.GREEN);
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(photo)));
		assertEquals(photo, host.prefs().getString("photo_path", ""));
		Host.run(50);
		// 1 stretches all three bands over the screen
		assertTrue(host.count(Color.RED) > 0 && host.count(Color.BLUE) > 0 && host.count(Color.GREEN) > 0);
		// With the photo stretched over the screen, no pixel is left black.
		assertEquals(0, host.count(Color.BLACK));
		// 2 scales it into the screen's width, centred over black
		host.prefs().edit().putString("opt_Foto", "2").commit();
		Host.run(50);
		// 1440x720 scaled to the 480 width becomes 480x240, leaving 480 of the 720 rows black.
		// That is 230400 pixels, more than a third.
		assertTrue(host.count(Color.BLACK) > Host.W * Host.H / 3);
		assertTrue(host.count(Color.RED) > 0);
		// 3 crops its middle to the screen
		host.prefs().edit().putString("opt_Foto", "3").commit();
		Host.run(50);
		// The photo is already 720 high, so its middle 480 columns are exactly the blue band. Blue
		// fills all but the bubbles, and no red or black shows.
		assertTrue(host.count(Color.BLUE) > Host.W * Host.H / 2);
		assertEquals(0, host.count(Color.RED) + host.count(Color.BLACK));
		// a photo as high as the screen and wider is cut too, and one of the screen's size fills it in 1
		host.prefs().edit().putString("photo_path", Host.photo("wider.png", 2 * Host.W, Host.H, Color.RED, Color.GREEN)).commit();
		Host.run(50);
		// A 960x720 photo cut to its middle 480 columns spans columns 240 to 720, half red and
		// half green, 172800 pixels each.
		assertTrue(host.count(Color.RED) > Host.W * Host.H / 3 && host.count(Color.GREEN) > Host.W * Host.H / 3);
		host.prefs().edit().putString("opt_Foto", "1").commit();
		host.prefs().edit().putString("photo_path", Host.photo("screen.png", Host.W, Host.H, Color.BLUE)).commit();
		Host.run(50);
		// With mode 1, a single-colour photo of the screen's size covers all but the bubbles.
		assertTrue(host.count(Color.BLUE) > Host.W * Host.H / 2);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		String later = "file://" + Environment.getExternalStorageDirectory() + "/later.png";
		host.prefs().edit().putString("photo_path", later).commit();
		Host.run(50);
		// While storage is unmounted, the frame is mostly black with some white pixels.
		assertTrue(host.count(Color.BLACK) > Host.W * Host.H / 2);
		assertTrue(host.count(Color.WHITE) > 0);
		Host.photo("later.png", Host.W, Host.H, Color.GREEN);
		// Once the file exists and storage is mounted again, the next frame shows the photo
		// without the preference changing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.run(50);
		assertTrue(host.count(Color.GREEN) > Host.W * Host.H / 2);
	}

	@Test
	public void linksToOtherAppsOpenTheirMarketPage() {
		BubbleWallpaper2Settings settings = Host.settings();
		PreferenceScreen root = settings.getPreferenceScreen();
		// Categories 4 and 5 are the two link groups; the first link of each is tapped.
		for (int category = 4; category <= 5; category++) {
			PreferenceGroup links = (PreferenceGroup) root.getPreference(category);
			Host.click(settings, links.getPreference(0));
			Intent market = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals(links.getPreference(0).getIntent().getData(), market.getData());
			// The link must open a market details page of a zenmelix package.
			assertTrue(market.getDataString().startsWith("market://details?id=zenmelix."));
		}
	}

	/**
	 * Clicking the count row opens the dialog, which is taken as the latest one shown.
	 */
	static Dialog bubblesDialog(BubbleWallpaper2Settings settings) {
		Host.click(settings, "num_list_preference");
		return ShadowDialog.getLatestDialog();
	}

	static Dialog bubblesDialog(BubbleWallpaper2Settings settings, int progress) {
		Dialog dialog = bubblesDialog(settings);
		((SeekBar) dialog.findViewById(R.id.seekrotate)).setProgress(progress);
		return dialog;
	}
}
