/*
 * Finds a view by id, cast unchecked to the caller's variable type.
 */
package yuku.afw;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the maker's library yuku.afw, which is not published: looks up views without a cast.
 */
public class V {
	/** The view with that id in the activity, typed to the caller's variable. */
	@SuppressWarnings("unchecked") public static <T extends View> T get(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}
}
