/*
 * Turns a gallery position into a fixed file path under external storage and opens an output
 * stream there. For position 3 the path is the storage root followed by bubbles/1473labswall_3.
 */
package zenmelix.wallpaper.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Files of the downloaded web backgrounds on external storage, one per gallery position.
 */
public class SDCardUtility {

	// BubbleWallpaper.getSfondo decodes paths holding this marker as they are
	private static final String FILE_PREFIX = "bubbles/1473labswall_";

	public static FileOutputStream getFileImageonSDCard(Context context, int position) throws FileNotFoundException {
		File file = new File(getNameImage(position));
		// The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
		// constructor throws FileNotFoundException.
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	public static String getNameImage(int position) {
		return new File(Environment.getExternalStorageDirectory(), FILE_PREFIX + position).getAbsolutePath();
	}
}
