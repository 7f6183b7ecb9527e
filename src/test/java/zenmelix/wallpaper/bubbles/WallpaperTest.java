/*
 * Tests the running engine through a Host. They cover frames every 50 ms while visible, popping a
 * touched bubble with its fade, regrowth and sound, shake speed-up with sensor listener handling,
 * scrolling a wide photo, and picking the background by time of day. The helpers at the end touch
 * the screen and search the engine's points for popped, biggest or clear places. Tests that change
 * the default time zone restore it after each run.
 */
package zenmelix.wallpaper.bubbles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * Placeholder drawables of the fifteen bubbles, each a solid colour that count can find on
	 * screen.
	 */
	static final int[] BUBBLES = {R.drawable.bolla1, R.drawable.bolla2, R.drawable.bolla3, R.drawable.bolla4,
			R.drawable.bolla5, R.drawable.bolla6, R.drawable.bolla7, R.drawable.bolla8, R.drawable.bolla9,
			R.drawable.bolla10, R.drawable.bolla11, R.drawable.bolla12, R.drawable.bolla13, R.drawable.bolla14,
			R.drawable.bolla15};
	static final int[] POPS = {R.raw.pop1, R.raw.pop2, R.raw.pop3, R.raw.pop4, R.raw.pop5};
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void drawsBackgroundAndBubblesEvery50msWhileVisible() {
		Host host = new Host();
		Host.run(1000);
		// 1000 ms at one frame per 50 ms is 20 frames plus the one drawn when the surface became
		// visible, so 21, give or take 1.
		assertEquals(21, host.frames, 1);
		assertTrue(host.count(host.color(R.drawable.sfondo1)) > Host.W * Host.H / 3);
		int bubblePixels = 0;
		for (int bubble : BUBBLES)
			bubblePixels += host.count(host.color(bubble));
		assertTrue(bubblePixels > 0);
		host.engine.onVisibilityChanged(false);
		int frames = host.frames;
		Host.run(1000);
		// Once hidden, the engine must not lock the canvas any more.
		assertEquals(frames, host.frames);
	}

	@Test
	public void touchPopsTheTopBubbleWhichFadesAndRegrowsWithASound() {
		Host host = new Host();
		host.prefs().edit().putBoolean("enable_sound_preference", true).commit();
		// The static pool exists once SoundManager.getInstance has run.
		ShadowSoundPool pool = shadowOf(SoundManager.soundPool);
		// Plays left over from earlier are cleared, so only this test's pops are counted.
		pool.clearPlayed();
		Rect biggest = biggest(host);
		int x = biggest.centerX(), y = biggest.centerY();
		// The biggest bubble's centre is touched, and exactly one bubble must pop there.
		BubbleWallpaper.ThreeDPoint popped = touch(host, x, y);
		assertTrue(popped.rect.contains(x, y));
		assertEquals(1, played(pool));
		Host.run(50);
		assertEquals(245, popped.alphaBoom);
		// Alpha drops 10 per frame: 255, then 245 after one frame, then 5 after 24 more.
		Host.run(24 * 50);
		assertTrue(popped.isBoom);
		assertEquals(5, popped.alphaBoom);
		Host.run(50);
		// The next frame ends the pop; the bubble restarts at size 1 and grows by 1 each frame.
		assertFalse(popped.isBoom);
		assertEquals(1, popped.size);
		Host.run(50);
		assertEquals(2, popped.size);
	}

	@Test
	public void withoutSoundAPopIsSilentAndATouchBesideTheBubblesPopsNone() {
		Host host = new Host();
		// Sound stays off here; getInstance only makes the static pool exist so its plays can be
		// counted.
		SoundManager.getInstance(host.service);
		ShadowSoundPool pool = shadowOf(SoundManager.soundPool);
		pool.clearPlayed();
		Rect biggest = biggest(host);
		assertNotNull(touch(host, biggest.centerX(), biggest.centerY()));
		assertEquals(0, played(pool));

		host = new Host();
		// Scans a 10-pixel grid for a point at least 20 pixels clear of every bubble, and touches
		// the first one found.
		for (int x = 0; x < Host.W; x += 10)
			for (int y = 0; y < Host.H; y += 10)
				if (clear(host, x, y)) {
					assertNull(touch(host, x, y));
					return;
				}
		fail("no place without a bubble");
	}

	@Test
	public void shakeSpeedsTheBubblesUpUntilTheyCalmDown() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Host host = new Host();
		assertTrue(shadowOf(sensors).hasListener(host.engine));
		// Sideways jolts of 20 on x with gravity on z. After the first jolt speed is still 0.02;
		// after the second it becomes 1 and the listener is removed.
		float[] jolts = {0, 20, 0, 0, 20, 0};
		for (int i = 0; i < jolts.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {jolts[i], 0, 9.8f}).setTimestamp(i + 1).build());
			if (i == 2) assertEquals(0.02f, host.engine.SPEED, 0);
		}
		assertEquals(1f, host.engine.SPEED, 0);
		assertFalse(shadowOf(sensors).hasListener(host.engine));
		// About six seconds later the speed is back to 0.02 and the listener is registered again.
		Host.run(6000);
		assertEquals(0.02f, host.engine.SPEED, 0);
		assertTrue(shadowOf(sensors).hasListener(host.engine));
		// After onDestroy, a speed change must not register the listener again.
		host.engine.onDestroy();
		host.prefs().edit().putString("speed_list_preference", "F").commit();
		assertFalse(shadowOf(sensors).hasListener(host.engine));
	}

	@Test
	public void swipeScrollsAPhotoTwoScreensWideWithinItsEdges() throws Exception {
		Host host = new Host();
		host.prefs().edit().putString("photo_path", Host.photo("wide.png", 2 * Host.W, Host.H, Color.RED, Color.BLUE)).commit();
		// Mode 4 lets the photo scroll with the home screen offsets.
		host.prefs().edit().putString("opt_Foto", "4").commit();
		host.prefs().edit().putString("speed_list_preference", "S").commit();
		Host.run(50);
		// At the starting offset only the left, red half is visible.
		assertEquals(0, host.count(Color.BLUE));
		// Full offset shows the right, blue half.
		host.engine.onOffsetsChanged(1f, 0, 0.5f, 0, -700, 0);
		assertEquals(0, host.count(Color.RED));
		// Halfway shows the seam, so both colours appear.
		host.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		assertTrue(host.count(Color.RED) > 0 && host.count(Color.BLUE) > 0);
		// one smaller than two screens, most of all in height, is stretched over them
		host.prefs().edit().putString("photo_path", Host.photo("small.png", 400, 100, Color.GREEN, Color.BLUE)).commit();
		Host.run(50);
		assertTrue(host.count(Color.GREEN) > Host.W * Host.H / 2);
	}

	@Test
	public void localizationShowsTheBackgroundOfTheTimeOfDay() {
		// A zone where it is now between noon and one, so that the times below keep their meaning
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// For example, at 09 UTC this gives GMT+03:00, making the local hour 12. %+03d pads the
		// sign and two digits, as in -05.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
		Host host = new Host();
		// Each sunrise and sunset pair places the current local hour, between 12 and 13,
		// differently. Each pair expects the background at the same index.
		String[][] times = {{"12:30", "20:00"}, {"03:00", "12:30"}, {"06:00", "20:00"}, {"16:00", "22:00"}};
		int[] backgrounds = {R.drawable.sfondo1, R.drawable.sfondo2, R.drawable.sfondo4, R.drawable.sfondo3};
		for (int i = 0; i < times.length; i++) {
			host.prefs().edit().putBoolean("EnableLocalization", true)
					.putString("sunrise", times[i][0]).putString("sunset", times[i][1]).commit();
			Host.run(50);
			assertTrue(times[i][0], host.count(host.color(backgrounds[i])) > Host.W * Host.H / 3);
		}
	}

	/** A touch and the next frame; the bubble that popped, or null. */
	static BubbleWallpaper.ThreeDPoint touch(Host host, int x, int y) {
		// Down, one frame, then up. A pop is judged after the frame in between.
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.run(50);
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		BubbleWallpaper.ThreeDPoint popped = null;
		for (BubbleWallpaper.ThreeDPoint p : host.engine.mOriginalPoints)
			if (p.isBoom) {
				// At most one bubble may pop per touch.
				assertNull(popped);
				popped = p;
			}
		return popped;
	}

	static Rect biggest(Host host) {
		BubbleWallpaper.ThreeDPoint biggest = host.engine.mOriginalPoints[0];
		for (BubbleWallpaper.ThreeDPoint p : host.engine.mOriginalPoints)
			if (p.size > biggest.size) biggest = p;
		return biggest.rect;
	}

	static boolean clear(Host host, int x, int y) {
		for (BubbleWallpaper.ThreeDPoint p : host.engine.mOriginalPoints) {
			Rect around = new Rect(p.rect);
			// A negative inset grows the rect by 20 pixels on each side.
			around.inset(-20, -20);
			if (around.contains(x, y)) return false;
		}
		return true;
	}

	static int played(ShadowSoundPool pool) {
		int n = 0;
		// Counts plays of all five pop sounds together.
		for (int pop : POPS)
			n += pool.getResourcePlaybacks(pop).size();
		return n;
	}
}
