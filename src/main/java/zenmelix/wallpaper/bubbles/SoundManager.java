/*
 * Keeps one process-wide SoundPool with one stream slot per pop sound. getInstance builds it and
 * starts loading all five sounds, and it must run before playSound or stopAll, because those use
 * the static pool and would throw NullPointerException on null.
 */
package zenmelix.wallpaper.bubbles;

import android.content.Context;
import android.media.SoundPool;

/**
 * Plays the five pop sounds of res/raw. The first getInstance loads them into one SoundPool.
 */
public class SoundManager {

	private static SoundManager instance;
	static SoundPool soundPool;
	private static final int[] RAW_SOUNDS = {R.raw.pop1, R.raw.pop2, R.raw.pop3, R.raw.pop4, R.raw.pop5};
	private static final int[] soundIds = new int[RAW_SOUNDS.length];
	// Last stream of each sound, so stopAll can stop what is playing
	private static final int[] streamIds = new int[RAW_SOUNDS.length];

	private SoundManager(Context context) {
		// Five streams, as many as there are sounds, so every pop can sound at the same time.
		soundPool = new SoundPool.Builder().setMaxStreams(RAW_SOUNDS.length).build();
		for (int i = 0; i < RAW_SOUNDS.length; i++)
			soundIds[i] = soundPool.load(context, RAW_SOUNDS[i], 1);
	}

	public static synchronized SoundManager getInstance(Context context) {
		if (instance == null) instance = new SoundManager(context);
		return instance;
	}

	public static void playSound(int index) {
		// index must be 0 to 4. Each play overwrites that sound's stored stream id, so stopAll
		// reaches only the latest stream of each sound.
		streamIds[index] = soundPool.play(soundIds[index], 1f, 1f, 1, 0, 1f);
	}

	public static void stopAll() {
		// Slots never played still hold 0, which is passed to stop as it is.
		for (int streamId : streamIds)
			soundPool.stop(streamId);
	}
}
