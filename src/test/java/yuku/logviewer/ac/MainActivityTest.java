/*
 * Robolectric tests of MainActivity. Each test builds the activity through Launcher.start, writes
 * entries with Log, presses Read logs and then runs the main looper until the message reaches the
 * adapter. Rows arrive from the reader thread pembacaLogTask through the main looper, so every
 * check on the list first needs idleUntil. tearDown destroys the activity and then waits for that
 * thread, so no reader outlives its test. Stopping, clearing, copying, scrolling to the bottom and
 * sending are each tested after a read.
 */
package yuku.logviewer.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yuku.logviewer.Launcher;
import yuku.logviewer.R;
import yuku.logviewer.model.LogEntry;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String TAG = "MainActivityTest";
	/**
	 * Entries logged by this test come from this JVM, so readLogs expects their pid to equal this
	 * one.
	 */
	static final long PID = ProcessHandle.current().pid();
	/**
	 * One line in the format LogEntry.appendTo writes: date, time with milliseconds, priority
	 * letter E, pid/tag, message and a newline; copy and send match their output against it.
	 */
	static final String ENTRY = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} E " + PID + "/" + TAG + ": disk full\n";

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before public void setUp() {
		controller = Launcher.start();
		activity = controller.get();
	}

	@After public void tearDown() throws InterruptedException {
		// The thread is taken before the lifecycle runs, because the field is cleared once reading
		// stops, as the stop test shows.
		Thread task = activity.pembacaLogTask;
		controller.pause().stop().destroy();
		// The join is bounded at 10 seconds, so a reader that never ends slows a test rather than
		// hanging it.
		if (task != null) task.join(10000);
	}

	/** Runs the main looper until the condition holds, for 10 seconds at the most. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Each pass checks the condition, fails once 10 seconds have passed, runs the posted work
		// and sleeps 20 ms so the reader thread can deliver more.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Presses Read logs and waits until the entry logged last is listed; returns its position. */
	int readUntil(String lastMessage) throws InterruptedException {
		activity.bMulai.performClick();
		// A one-element array lets the lambda hand the position back, since it cannot assign a
		// local variable.
		int[] found = {-1};
		idleUntil(() -> {
			// The search runs from the end because the log also holds entries from earlier tests
			// in this process, such as a second "disk full", and only the newest belongs to this
			// test.
			for (int i = activity.adapter.getCount() - 1; i >= 0; i--) {
				if (lastMessage.equals(activity.adapter.getItem(i).getPesan())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		// This is never -1, since idleUntil fails the test before giving up.
		return found[0];
	}

	void stopReading() throws InterruptedException {
		// A second press on the same button stops reading; it stays disabled until the reader has
		// ended and then turns back on.
		activity.bMulai.performClick();
		assertFalse(activity.bMulai.isEnabled());
		idleUntil(() -> activity.bMulai.isEnabled());
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test public void start() {
		assertEquals("0 entries", activity.getSupportActionBar().getSubtitle());
		assertEquals("Read logs", activity.bMulai.getText().toString());
		assertEquals("Bottom", activity.bMentokBawah.getText().toString());
		assertEquals("Send", activity.bKirim.getText().toString());
		assertEquals(0, activity.lsLog.getCount());
		// The menu is filled through onCreatePanelMenu, as the framework would fill the options
		// panel.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals("Clear", menu.findItem(R.id.menuClear).getTitle());
	}

	@Test public void readLogs() throws InterruptedException {
		long before = System.currentTimeMillis();
		Log.e(TAG, "disk full");
		Log.i(TAG, "héllo wörld ✓");
		int last = readUntil("héllo wörld ✓");
		long after = System.currentTimeMillis();

		assertEquals("Stop", activity.bMulai.getText().toString());
		assertTrue(activity.bMulai.isEnabled());
		assertEquals(activity.adapter.getCount() + " entries", activity.getSupportActionBar().getSubtitle());

		// Both messages were logged one after the other, so "disk full" is expected in the row
		// just above the second one.
		View error = activity.adapter.getView(last - 1, null, activity.lsLog);
		assertEquals(TAG, text(error, R.id.lTag));
		assertEquals("disk full", text(error, R.id.lPesan));
		assertTrue(text(error, R.id.lWaktu).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		// Error rows get an opaque dark red background.
		assertEquals(0xff3f0000, ((ColorDrawable) error.getBackground()).getColor());
		LogEntry entry = activity.adapter.getItem(last);
		// Entry times are in milliseconds, so they must fall between the clock readings taken
		// before logging and after reading.
		assertTrue(entry.getTime() >= before && entry.getTime() <= after);
		assertEquals(PID, entry.getPid());
		// Non-ASCII text in both two- and three-byte UTF-8 forms must come through the decoding
		// intact.
		assertEquals("héllo wörld ✓", text(activity.adapter.getView(last, null, activity.lsLog), R.id.lPesan));
	}

	@Test public void stop() throws InterruptedException {
		Log.i(TAG, "before stop");
		readUntil("before stop");
		stopReading();
		assertEquals("Read logs", activity.bMulai.getText().toString());
		assertNull(activity.pembacaLogTask);
	}

	@Test public void logcatEndingStopsReading() throws InterruptedException {
		Log.i(TAG, "before end");
		readUntil("before end");
		int count = activity.lsLog.getCount();
		// Killing this JVM's child processes ends the log source the activity reads from; the
		// activity must then go back to Read logs without adding rows and show lastErrorDialog.
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		idleUntil(() -> activity.bMulai.isEnabled() && activity.bMulai.getText().toString().equals("Read logs"));
		assertEquals(count, activity.lsLog.getCount());
		assertTrue(activity.lastErrorDialog.isShowing());
		Log.i(TAG, "read again");
		// Reading must be able to start again after the source ended.
		readUntil("read again");
	}

	@Test public void copy() throws InterruptedException {
		Log.e(TAG, "disk full");
		int position = readUntil("disk full");
		// The long-click listener is called directly, with the position also passed as the id and
		// no row view.
		activity.lsLog.getOnItemLongClickListener().onItemLongClick(activity.lsLog, null, position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Copy", shadowOf(dialog).getItems()[0]);
		shadowOf(dialog).clickOnItem(0);

		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
		// The copied text must be the whole entry in logcat format, not just its message.
		assertTrue(copied, copied.matches(ENTRY));
	}

	@Test public void clear() throws InterruptedException {
		Log.i(TAG, "to clear");
		readUntil("to clear");
		stopReading();
		assertTrue(activity.lsLog.getCount() > 0);
		shadowOf(activity).clickMenuItem(R.id.menuClear);
		assertEquals(0, activity.lsLog.getCount());
		assertEquals("0 entries", activity.getSupportActionBar().getSubtitle());
	}

	@Test public void bottom() throws InterruptedException {
		// A hundred lines make the list taller than the screen, so the last row starts out of
		// view.
		for (int i = 0; i < 100; i++) Log.i(TAG, "line " + i);
		readUntil("line 99");
		stopReading();
		int lastRow = activity.lsLog.getCount() - 1;
		assertTrue(activity.lsLog.getLastVisiblePosition() < lastRow);
		activity.bMentokBawah.performClick();
		// The scroll only completes once posted work has run, so the test waits on the looper
		// rather than checking at once.
		idleUntil(() -> activity.lsLog.getLastVisiblePosition() == lastRow);
	}

	@Test public void send() throws Exception {
		// With an empty list, Send must start no activity.
		activity.bKirim.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).peekNextStartedActivity());

		Log.e(TAG, "disk full");
		readUntil("disk full");
		stopReading();
		int count = activity.lsLog.getCount();
		activity.bKirim.performClick();
		// The chooser may only start after posted work runs, so the test idles until one is
		// started.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Map<String, String> files = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(activity.getContentResolver().openInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				files.put(e.getName(), new String(in.readAllBytes(), "utf-8"));
			}
		}
		String[] lines = files.get("logcat.txt").split("\n");
		// logcat.txt must hold exactly one line for each listed entry.
		assertEquals(count, lines.length);
		// (?s) lets .* span newlines, so the error entry may sit anywhere in the file, on a line
		// of its own.
		assertTrue(files.get("logcat.txt"), files.get("logcat.txt").matches("(?s)(.*\n)?" + ENTRY + ".*"));
		assertTrue(files.get("device.txt").contains("build.model="));
		// device.txt must record the SDK level the tests run under.
		assertTrue(files.get("device.txt").contains("version.sdk_int=35"));
	}
}
