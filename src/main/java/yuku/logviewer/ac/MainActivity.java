/*
 * Shows log entries from a PembacaLogTask in a list and lets the user copy one entry, clear the
 * list, jump to the end, or export everything as a zip to send. bMulai starts or stops the reader.
 * The reader reports back through onProgress, whose sedotRepo case moves entries from the reader's
 * repo into LogAdapter. The pembacaLogTask field is the shared state: it is non-null while a
 * reader is active, and both a stop click and a stop report reset it to null. KirimTask writes a
 * snapshot of the adapter to a zip with logcat.txt and device.txt, then offers it through an
 * ACTION_SEND chooser.
 */
package yuku.logviewer.ac;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yuku.afw.V;
import yuku.logviewer.R;
import yuku.logviewer.ac.base.BaseActivity;
import yuku.logviewer.model.LogEntry;
import yuku.logviewer.util.PembacaLogTask;

public class MainActivity extends BaseActivity implements PembacaLogTask.OnProgressListener {
	Button bMulai;
	Button bMentokBawah;
	Button bKirim;
	ListView lsLog;
	LogAdapter adapter;
	ActionBar actionbar;
	/**
	 * Kept so repeated error reports do not stack dialogs. A new one opens only when none is
	 * showing.
	 */
	AlertDialog lastErrorDialog;

	PembacaLogTask pembacaLogTask;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		actionbar = getSupportActionBar();
		bMulai = V.get(this, R.id.bMulai);
		bMentokBawah = V.get(this, R.id.bMentokBawah);
		bKirim = V.get(this, R.id.bKirim);
		lsLog = V.get(this, R.id.lsLog);

		actionbar.setDisplayShowTitleEnabled(true);
		// The subtitle is later kept current by LogAdapter.notifyDataSetChanged.
		actionbar.setSubtitle("0 entries");

		bMulai.setOnClickListener(bMulai_click);
		bMentokBawah.setOnClickListener(bMentokBawah_click);
		bKirim.setOnClickListener(bKirim_click);
		// adapter must be assigned before any notifyDataSetChanged call, because that override
		// reads this field.
		lsLog.setAdapter(adapter = new LogAdapter());
		lsLog.setOnItemLongClickListener(lsLog_itemLongClick);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		
		if (pembacaLogTask != null) {
			pembacaLogTask.berhenti();
		}
	}
	
	AdapterView.OnItemLongClickListener lsLog_itemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			new AlertDialog.Builder(MainActivity.this).setItems(new String[] {"Copy"}, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// position was captured at long-click time. If the list was cleared
						// meanwhile, getItem returns null instead of throwing, hence the check.
						LogEntry entry = adapter.getItem(position);
						if (entry != null) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							// Uses the same appendTo text format as the exported logcat.txt.
							entry.appendTo(pw);
							copy(sw.toString());
						}
					}
				}
				
				private void copy(String s) {
					ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cm.setText(s);
				}
			}).show();
			
			return false;
		}
	};

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuClear:
			adapter.hapusSemua();
			return true;
		}
		return false;
	}

	View.OnClickListener bMulai_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The button stays disabled until onProgress reports start or stop, which re-enables
			// it and relabels it, so repeated clicks cannot start a second reader.
			bMulai.setEnabled(false);
			if (pembacaLogTask == null) {
				adapter.hapusSemua();
				pembacaLogTask = new PembacaLogTask(MainActivity.this);
				pembacaLogTask.start();
			} else {
				// The field is cleared at once, so later sedotRepo reports from this reader are
				// ignored. The stop report will restore the button.
				pembacaLogTask.berhenti();
				pembacaLogTask = null;
			}
		}
	};

	View.OnClickListener bMentokBawah_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// Selecting the count, one past the last index, scrolls to the end of the list.
			lsLog.setSelection(adapter.getCount());
		}
	};

	View.OnClickListener bKirim_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (adapter.getCount() != 0) {
				// getCopy snapshots under the adapter lock, so entries added or cleared during the
				// background write do not affect it.
				new KirimTask().execute(adapter.getCopy());
			}
		}
	};

	public class KirimTask extends AsyncTask<ArrayList<LogEntry>, Object, String> {
		private ProgressDialog pd;

		@Override protected void onPreExecute() {
			pd = new ProgressDialog(MainActivity.this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("Preparing log...");
			pd.setCancelable(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					KirimTask.this.cancel(false);
				}
			});
			pd.show();
		}

		@Override protected void onProgressUpdate(Object... values) {
			// Values are either (Integer index, Integer total) from the write loop or a single
			// Exception from the catch block.
			if (values[0] instanceof Integer) {
				pd.setMax((Integer) values[1]);
				pd.setProgress((Integer) values[0]);
			} else if (values[0] instanceof Exception) {
				Exception e = (Exception) values[0];
				new AlertDialog.Builder(MainActivity.this).setTitle("Error").setMessage(e.getClass().getName() + ": " + e.getMessage()).setPositiveButton(android.R.string.ok, null).show();
			}
		}

		@Override protected String doInBackground(ArrayList<LogEntry>... params) {
			final ArrayList<LogEntry> list = params[0];
			
			// The millisecond timestamp gives each export its own file in the external storage
			// root.
			final String outFilename = new File(Environment.getExternalStorageDirectory(), "logcat-" + System.currentTimeMillis() + ".zip").getAbsolutePath();
			// try-with-resources closes the zip stream, which writes its directory, even when the
			// loop returns early on cancel.
			try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename))) {
				
				out.putNextEntry(new ZipEntry("logcat.txt"));
				{
				// The PrintWriter is never closed, because closing it would close the zip stream.
				// Flushing before closeEntry pushes the buffered text into this entry.
				final PrintWriter pw = new PrintWriter(new PrintStream(out, false, "utf-8"));
				int len = list.size();
				for (int i = 0; i < len; i++) {
					// A cancelled AsyncTask goes to onCancelled rather than onPostExecute, so
					// nothing is sent.
					if (isCancelled()) {
						return null;
					}
					
					final LogEntry e = list.get(i);
					e.appendTo(pw);
					// Reports every tenth entry. For example, 25 entries report at i = 0, 10 and
					// 20.
					if (i % 10 == 0) {
						publishProgress(i, len);
					}
				}
				pw.flush();
				out.closeEntry();
				}
				
				out.putNextEntry(new ZipEntry("device.txt"));
				{
				// Same pattern as above: the stream is not closed, only flushed before closeEntry.
				final PrintStream ps = new PrintStream(out, false, "utf-8");
				{
					ps.println("build.board=" + android.os.Build.BOARD);
					ps.println("build.brand=" + android.os.Build.BRAND);
					ps.println("build.cpu_abi=" + android.os.Build.CPU_ABI);
					ps.println("build.device=" + android.os.Build.DEVICE);
					ps.println("build.display=" + android.os.Build.DISPLAY);
					ps.println("build.fingerprint=" + android.os.Build.FINGERPRINT);
					ps.println("build.host=" + android.os.Build.HOST);
					ps.println("build.id=" + android.os.Build.ID);
					ps.println("build.manufacturer=" + android.os.Build.MANUFACTURER);
					ps.println("build.model=" + android.os.Build.MODEL);
					ps.println("build.product=" + android.os.Build.PRODUCT);
					ps.println("build.tags=" + android.os.Build.TAGS);
					ps.println("build.time=" + android.os.Build.TIME);
					ps.println("build.type=" + android.os.Build.TYPE);
					ps.println("build.user=" + android.os.Build.USER);
					ps.println("version.codename=" + android.os.Build.VERSION.CODENAME);
					ps.println("version.incremental=" + android.os.Build.VERSION.INCREMENTAL);
					ps.println("version.release=" + android.os.Build.VERSION.RELEASE);
					ps.println("version.sdk_int=" + android.os.Build.VERSION.SDK_INT);
				}
				ps.flush();
				out.closeEntry();
				}
			} catch (IOException e) {
				// The exception is shown on the UI thread by onProgressUpdate. The partial file is
				// deleted, and returning null means nothing is sent.
				publishProgress(e);
				new File(outFilename).delete();
				return null;
			}
			
			return outFilename;
		}

		@Override protected void onPostExecute(String outFilename) {
			// A null name means the export failed and there is no file to offer.
			pd.dismiss();
			if (outFilename != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/zip");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Logcat");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(outFilename)));
				
				try {
					startActivity(Intent.createChooser(intent, "Send to"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MainActivity.this, "No applications found to send this file", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public class LogAdapter extends BaseAdapter {
		/**
		 * Indexed by getParah. Entries 0 to 2 are 0, which leaves the row transparent.
		 */
		int[] warnaBg = new int[] {
			0,
			0,
			0,
			0xff00003f,
			0xff003f00,
			0xff3f3f00,
			0xff3f0000,
			0xff3f003f,
			0xff000000,
		};
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		/**
		 * Reused for every row to avoid allocation. sdf and tmpDate are only touched inside the
		 * synchronized getView.
		 */
		Date tmpDate = new Date();

		/**
		 * Guarded by the adapter's monitor. Every method that reads or changes it is synchronized.
		 */
		ArrayList<LogEntry> dfLog = new ArrayList<LogEntry>();

		@Override public synchronized int getCount() {
			return dfLog.size();
		}

		public synchronized void hapusSemua() {
			dfLog.clear();
			notifyDataSetChanged();
		}

		@Override public synchronized LogEntry getItem(int position) {
			// Positions past the end give null instead of throwing. Negative positions still
			// throw.
			return position >= dfLog.size() ? null : dfLog.get(position);
		}

		@Override public synchronized long getItemId(int position) {
			return position;
		}

		@Override public synchronized View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list supplies one.
			final View res = convertView != null? convertView: getLayoutInflater().inflate(R.layout.item_logentry, null);

			final LogEntry e = getItem(position);
			final int parah = e.getParah();
			// A parah outside the table falls back to one fixed color.
			if (parah >= 0 && parah < warnaBg.length) {
				res.setBackgroundColor(warnaBg[parah]);
			} else {
				res.setBackgroundColor(0xff000088); // sangat mencolok
			}

			tmpDate.setTime(e.getTime());
			TextView lWaktu = (TextView) res.findViewById(R.id.lWaktu);
			lWaktu.setText(sdf.format(tmpDate));

			TextView lTag = (TextView) res.findViewById(R.id.lTag);
			lTag.setText(e.getTag());

			TextView lPesan = (TextView) res.findViewById(R.id.lPesan);
			lPesan.setText(e.getPesan());

			return res;
		}

		public synchronized void tambah(LogEntry e) {
			dfLog.add(e);
			notifyDataSetChanged();
		}

		public synchronized ArrayList<LogEntry> getCopy() {
			return new ArrayList<LogEntry>(dfLog);
		}

		/**
		 * Runs after every tambah and hapusSemua. For example, three stored entries set the
		 * subtitle to "3 entries".
		 */
		@Override public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			actionbar.setSubtitle(adapter.getCount() + " entries");
		}
	}

	/**
	 * Handles reports from PembacaLogTask. Only the start and stop cases re-enable bMulai.
	 */
	@Override public void onProgress(PembacaLogTask.Progress progress) {
		switch (progress.type) {
		case start:
			bMulai.setEnabled(true);
			bMulai.setText("Stop");
			break;
		case stop:
			bMulai.setEnabled(true);
			bMulai.setText("Read logs");
			// The reader has finished, so a later click starts a fresh one.
			pembacaLogTask = null;
			break;
		case sedotRepo:
			// Null once the user has clicked stop, so reports arriving late are dropped.
			if (pembacaLogTask != null) {
				final ArrayList<LogEntry> repo = pembacaLogTask.getRepo();
				// Holds the repo's monitor while copying every entry into the adapter and then
				// clearing the repo, so each entry is moved once.
				synchronized (repo) {
					int len = repo.size();
					for (int i = 0; i < len; i++) {
						final LogEntry e = repo.get(i);
						adapter.tambah(e);
					}

					repo.clear();
				}
			}
			break;
		case error:
			// Errors that arrive while a dialog is still open are dropped instead of shown.
			if (lastErrorDialog == null || !lastErrorDialog.isShowing()) {
				lastErrorDialog = new AlertDialog.Builder(this).setTitle("Error").setMessage(progress.msg).setPositiveButton(android.R.string.ok, null).show();
			}
			break;
		}
	}
}
