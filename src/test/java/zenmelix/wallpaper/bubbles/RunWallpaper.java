/*
 * Runs a Host for five simulated seconds, advancing the main looper one second before each frame
 * is saved. It then takes the settings activity's decor view and draws it into a Bitmap of the
 * same size.
 */
package zenmelix.wallpaper.bubbles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the wallpaper (mvn -B test -Dtest=RunWallpaper). It runs the engine
 * for five seconds, writing a frame a second to target/run/, then opens the settings screen and
 * writes it to target/run/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunWallpaper {

	@Test
	public void run() throws IOException {
		// write opens files in target/run and does not create the folder, so it must exist first.
		new File("target/run").mkdirs();
		Host host = new Host();
		for (int second = 1; second <= 5; second++) {
			Host.run(1000);
			write(host.screen, "frame" + second);
		}
		View window = Host.settings().getWindow().getDecorView();
		// The decor view already has a size because Host.settings has run the activity through
		// setup.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		write(shot, "settings");
	}

	static void write(Bitmap bitmap, String name) throws IOException {
		try (FileOutputStream out = new FileOutputStream("target/run/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints each path so the run shows where its images went.
		System.out.println("wrote target/run/" + name + ".png");
	}
}
