/*
 * A Robolectric shadow of Activity that forwards showDialog to the real Activity method through a
 * reflector. Managed dialogs then go through the framework's own create-then-prepare order. Tests
 * reach the bubble-count and location dialogs through this path.
 */
package zenmelix.wallpaper.bubbles;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: Robolectric's showDialog skips Dialog.onCreate before onPrepareDialog, which Android
 * runs, so managed dialogs show here through Activity's own showDialog.
 */
@Implements(Activity.class)
public class ShowDialogAsAndroid extends ShadowActivity {
	@RealObject Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// The reflector binds to the real activity object held in the RealObject field.
		return reflector(ActivityShowDialog.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityShowDialog {
		/**
		 * Direct calls the real method body rather than the shadowed one, so the call does not
		 * loop back into this shadow.
		 */
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
