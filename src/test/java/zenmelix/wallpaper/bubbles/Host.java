/*
 * Builds the host side for tests. It starts a BubbleWallpaper service and wires an engine subclass
 * to a fake SurfaceHolder whose canvases all draw into the one screen Bitmap. It then sends the
 * engine its create, surface and visibility callbacks in the order a live system does. Tests
 * advance the paused main looper with run, read pixels back with count and color, and drive the
 * settings activity through row clicks and dialog lookups.
 */
package zenmelix.wallpaper.bubbles;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as the launcher and the wallpaper picker do it: binds BubbleWallpaper, runs
 * its engine on a surface that draws into a screen-sized Bitmap, and starts the settings.
 */
class Host {
	static final int W = 480, H = 720;
	/**
	 * Every frame draws onto this Bitmap without clearing it first, so after run it shows the
	 * latest frame.
	 */
	final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	/**
	 * Incremented on each lockCanvas, so it counts frames the engine started.
	 */
	int frames;
	final BubbleWallpaper service = Robolectric.setupService(BubbleWallpaper.class);
	final BubbleWallpaper.BubbleEngine engine;

	Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SurfaceHolder holder = new SurfaceHolder() {
			// Each call wraps the same screen Bitmap, so no frame lives in a separate buffer.
			public Canvas lockCanvas() { frames++; return new Canvas(screen); }
			public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
			public void unlockCanvasAndPost(Canvas canvas) {}
			public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
			public Surface getSurface() { return null; }
			public boolean isCreating() { return false; }
			public void addCallback(Callback callback) {}
			public void removeCallback(Callback callback) {}
			public void setType(int type) {}
			public void setFixedSize(int width, int height) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean screenOn) {}
		};
		// The engine asks getSurfaceHolder for its canvas, so overriding it routes all drawing to
		// the fake holder.
		engine = service.new BubbleEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() { return holder; }
		};
		// Order matters: the surface size and visibility are sent after creation, the way the
		// system delivers them. Visibility true is what starts drawing.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		engine.onVisibilityChanged(true);
	}

	static void run(long millis) {
		// Advances the main looper's clock by millis, running every posted callback that falls
		// due; run(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	SharedPreferences prefs() {
		// Mode 0 is private mode, the same file the wallpaper and settings read.
		return service.getSharedPreferences(BubbleWallpaper.SHARED_PREFS_NAME, 0);
	}

	/** Pixels of the screen in that colour. */
	int count(int color) {
		int n = 0;
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if (screen.getPixel(x, y) == color) n++;
		return n;
	}

	/** The solid colour of a placeholder drawable. */
	int color(int drawable) {
		Bitmap b = BitmapFactory.decodeResource(service.getResources(), drawable);
		// Placeholder drawables are one solid colour, so the centre pixel stands for the whole
		// image.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static BubbleWallpaper2Settings settings() {
		return Robolectric.buildActivity(BubbleWallpaper2Settings.class).setup().get();
	}

	/** A tap on the settings row of that key. */
	static void click(BubbleWallpaper2Settings settings, String key) {
		click(settings, settings.findPreference(key));
	}

	static void click(BubbleWallpaper2Settings settings, Preference preference) {
		ListAdapter rows = settings.getListView().getAdapter();
		// Rows are matched by identity with the Preference. If no row matches, nothing is clicked
		// and no error is raised.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == preference) settings.getListView().performItemClick(null, i, i);
	}

	/** Runs the main looper until work of other threads has done what is awaited. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times, 20 ms apart, about 10 seconds. Each round runs due main-looper
		// tasks that other threads may have posted.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			run(0);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A PNG photo on external storage, of vertical bands in those colours; its file:// Uri. */
	static String photo(String name, int width, int height, int... bands) throws IOException {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		for (int i = 0; i < bands.length; i++) {
			paint.setColor(bands[i]);
			// Integer band edges; a 1440-wide photo with three colours gets columns 0-480, 480-960
			// and 960-1440.
			canvas.drawRect(i * width / bands.length, 0, (i + 1) * width / bands.length, height, paint);
		}
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "file://" + file.getAbsolutePath();
	}

	/** The text of the latest dialog when it is the error or info dialog, else "". */
	static String dialogText() {
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.textDialog);
		// Other dialogs lack the textDialog view and yield "".
		return text == null ? "" : text.getText().toString();
	}
}
