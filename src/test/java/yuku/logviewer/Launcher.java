/*
 * Starts MainActivity under Robolectric and prints its action bar title and subtitle, the three
 * button labels and the log rows the list has laid out. start() is also what MainActivityTest uses
 * to build its activity, so both run the activity the same way.
 */
package yuku.logviewer;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yuku.logviewer.ac.MainActivity;

/**
 * Starts the app under Robolectric, as a phone would, and prints its main screen. Kept out of the
 * plain test run; start it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static ActivityController<MainActivity> start() {
		// Touch mode is set before the activity is built so that it is created in touch mode, as
		// on a phone, rather than in the keyboard-focus mode a bare instrumentation starts in.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// setup() takes the activity through create, start, resume and making it visible, so its
		// views exist once this returns.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test public void main() {
		MainActivity activity = start().get();
		ActionBar actionbar = activity.getSupportActionBar();
		System.out.println("[" + actionbar.getTitle() + " | " + actionbar.getSubtitle() + "]");
		for (int id : new int[] {R.id.bMulai, R.id.bMentokBawah, R.id.bKirim}) {
			System.out.print("(" + ((Button) activity.findViewById(id)).getText() + ") ");
		}
		System.out.println();
		ListView lsLog = (ListView) activity.findViewById(R.id.lsLog);
		// Child views are only the rows the ListView has laid out on screen, so adapter items
		// scrolled out of view are not printed.
		for (int i = 0; i < lsLog.getChildCount(); i++) {
			View row = lsLog.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.lWaktu)).getText() + " " + ((TextView) row.findViewById(R.id.lTag)).getText() + ": " + ((TextView) row.findViewById(R.id.lPesan)).getText());
		}
	}
}
