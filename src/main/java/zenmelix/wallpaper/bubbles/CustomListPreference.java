/*
 * A ListPreference subclass whose only addition is a constructor taking just a Context.
 */
package zenmelix.wallpaper.bubbles;

import android.content.Context;
import android.preference.ListPreference;

/**
 * The list preference used by the settings screen.
 */
public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context) {
		super(context);
	}
}
