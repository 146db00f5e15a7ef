/*
 * Activity superclass extending ActionBarSherlock's fragment activity, exposing its simple name as
 * TAG.
 */
package yuku.logviewer.ac.base;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BaseActivity extends SherlockFragmentActivity {
	public static final String TAG = BaseActivity.class.getSimpleName();
}
