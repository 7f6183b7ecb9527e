/*
 * Static settings shared across the app: the density setters switch DIR_SIZE_SCREEN to ldpi or
 * hdpi, and no method here sets it back to mdpi.
 */
package zenmelix.wallpaper.utility;

/**
 * Values shared by the wallpaper and its settings.
 */
public class Global {

	/**
	 * Folder of the web backgrounds for the screen's density; medium screens by default.
	 */
	public static String DIR_SIZE_SCREEN = "mdpi";
	/**
	 * Minimum width of the web backgrounds gallery dialog.
	 */
	public static int MIN_H_ICON_GALLERY = 300;

	public static void setLowDensity() {
		DIR_SIZE_SCREEN = "ldpi";
	}

	public static void setHighDensity() {
		DIR_SIZE_SCREEN = "hdpi";
	}
}
