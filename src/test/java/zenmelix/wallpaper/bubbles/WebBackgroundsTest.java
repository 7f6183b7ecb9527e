/*
 * Robolectric tests that drive the settings screen's web_backgrounds preference against a local
 * HTTP server listening on the http.proxyPort system property. Each test keeps its server in the
 * shared server field, and stopServer shuts it down after every test. openGallery clicks the
 * preference and waits until the thumbnail gallery replaces the progress dialog. The tests then
 * click thumbnails, stop or restart the server to force failures, and check the dialog text, the
 * saved file and the preferences.
 */
package zenmelix.wallpaper.bubbles;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.preference.CheckBoxPreference;
import android.widget.Gallery;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import zenmelix.wallpaper.utility.SDCardUtility;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebBackgroundsTest {
	/**
	 * Read once when the class loads; if the property is unset, Integer.getInteger gives null and
	 * unboxing it to int throws, so the JVM must be started with -Dhttp.proxyPort.
	 */
	static final int PORT = Integer.getInteger("http.proxyPort");
	HttpServer server;

	@After
	public void stopServer() {
		// Tests that stop the server themselves set the field to null, so it is skipped here.
		if (server != null) server.stop(0);
	}

	@Test
	public void tappedThumbnailBecomesTheWallpaper() throws Exception {
		server = StubServer.start(PORT, new File("stubs/www"));
		Host host = new Host();
		BubbleWallpaper2Settings settings = Host.settings();
		((CheckBoxPreference) settings.findPreference("EnableLocalization")).setChecked(true);
		Gallery gallery = openGallery(settings);
		assertEquals(3, gallery.getAdapter().getCount());
		// Position 1 is the second thumbnail, so the bytes must match bubble2.png and the image
		// stored in SDCardUtility slot 1.
		gallery.performItemClick(null, 1, 1);
		Host.await(() -> Host.dialogText().startsWith("The wallpaper has been stored on the SDCard.\n"));
		assertTrue(Host.dialogText().endsWith("The localization will be disabled."));
		File image = new File(SDCardUtility.getNameImage(1));
		byte[] served = Files.readAllBytes(new File("stubs/www/topic1/wall/bubble/mdpi/bubble2.png").toPath());
		assertArrayEquals(served, Files.readAllBytes(image.toPath()));
		assertEquals("file://" + image.getAbsolutePath(), host.prefs().getString("photo_path", ""));
		assertFalse(host.prefs().getBoolean("EnableLocalization", true));
		Host.run(50);
		// More than half of the W×H pixels must share the served image's top-left colour, showing
		// that the stored image is what gets drawn.
		assertTrue(host.count(BitmapFactory.decodeByteArray(served, 0, served.length).getPixel(0, 0)) > Host.W * Host.H / 2);
	}

	@Test
	public void missingDescriptorOrServerShowsTheError() throws Exception {
		// An empty folder makes every request get a 404, which must give the File Not Found
		// message.
		server = StubServer.start(PORT, Files.createTempDirectory("empty").toFile());
		Host.click(Host.settings(), "web_backgrounds");
		Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("File Not Found. Please contact support at support@studio.example", Host.dialogText());
		// With no server running, the connection itself fails, and this must give the
		// not-connected message instead.
		server.stop(0);
		server = null;
		Host.click(Host.settings(), "web_backgrounds");
		Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("Cannot show the backgrounds from the web, because the phone is not connected to the internet",
				Host.dialogText());
	}

	@Test
	public void failedDownloadShowsTheError() throws Exception {
		server = StubServer.start(PORT, new File("stubs/www"));
		Gallery gallery = openGallery(Host.settings());
		server.stop(0);
		server = null;
		gallery.performItemClick(null, 0, 0);
		// The failure text is not fixed here, so the test waits for any non-empty shown dialog and
		// only checks that it is not the success message.
		Host.await(() -> ShadowDialog.getLatestDialog().isShowing() && !Host.dialogText().isEmpty());
		String failed = Host.dialogText();
		assertFalse(failed.startsWith("The wallpaper has been stored"));
		// after a download's info, the error shown again still closes with its Ok
		server = StubServer.start(PORT, new File("stubs/www"));
		gallery.performItemClick(null, 1, 1);
		Host.await(() -> Host.dialogText().startsWith("The wallpaper has been stored"));
		server.stop(0);
		server = null;
		// A second failure, after a successful download, must show the same text, and its Ok
		// button must still close it.
		gallery.performItemClick(null, 0, 0);
		Host.await(() -> Host.dialogText().equals(failed));
		Dialog error = ShadowDialog.getLatestDialog();
		error.findViewById(R.id.buttDialog).performClick();
		assertFalse(error.isShowing());
	}

	static Gallery openGallery(BubbleWallpaper2Settings settings) throws Exception {
		Host.click(settings, "web_backgrounds");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.gallery) != null);
		assertFalse(progress.isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.gallery);
	}
}
