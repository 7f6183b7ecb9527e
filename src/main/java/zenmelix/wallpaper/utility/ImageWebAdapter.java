/*
 * Serves a fixed array of Bitmaps to a Gallery, one ImageView per position. The position doubles
 * as the item id, and views handed back by the Gallery are reused.
 */
package zenmelix.wallpaper.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Gallery adapter of the web backgrounds' thumbnails.
 */
public class ImageWebAdapter extends BaseAdapter {

	private final Context context;
	private final Bitmap[] thumbnails;

	public ImageWebAdapter(Context context, Bitmap[] thumbnails) {
		this.context = context;
		this.thumbnails = thumbnails;
	}

	public int getCount() {
		return thumbnails.length;
	}

	public Object getItem(int position) {
		return thumbnails[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is reused only when it is an ImageView; anything else, null included, gets a
		// fresh view.
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		image.setImageBitmap(thumbnails[position]);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Every view gets wrap-content Gallery params, so each thumbnail takes its own Bitmap's
		// size.
		image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
		return image;
	}

	/**
	 * Recycles every non-null thumbnail not yet recycled. The array still holds the recycled
	 * Bitmaps, so a later getView would hand them to an ImageView.
	 */
	public void clearBitmap() {
		for (Bitmap thumbnail : thumbnails)
			if (thumbnail != null && !thumbnail.isRecycled()) thumbnail.recycle();
	}
}
