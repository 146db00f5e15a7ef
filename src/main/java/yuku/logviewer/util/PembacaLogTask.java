/*
 * Background thread that runs "logcat -B", parses its binary output into LogEntry objects appended
 * to repo, and reports progress through a Handler to a listener. A run posts start, then one
 * sedotRepo after each batch of entries, and finally stop. If logcat cannot be started, it posts
 * only error. An IOException, including the end of the stream, posts error before stop. berhenti
 * only clears a flag checked between batches, so a thread blocked in read ends only after the next
 * entry arrives or the stream closes.
 */
package yuku.logviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import yuku.logviewer.U;
import yuku.logviewer.model.LogEntry;

public class PembacaLogTask extends Thread {
	private final String TAG = PembacaLogTask.class.getSimpleName();

	/**
	 * Written by this thread under the list's own lock; anyone reading getRepo must synchronize on
	 * it too.
	 */
	private ArrayList<LogEntry> repo = new ArrayList<LogEntry>(1000);
	private ProgressHandler handler;
	/**
	 * Volatile so that berhenti, called from another thread, is seen by the read loop.
	 */
	private volatile boolean lanjut = true;

	public static interface OnProgressListener {
		void onProgress(Progress progress);
	}

	/**
	 * Reused for every record; a 16-bit length never exceeds the 64 KiB payload buffer.
	 */
	byte[] header = new byte[20];
	byte[] payload = new byte[64 * 1024];

	/**
	 * msgCode becomes Message.what; handleMessage ignores it and reads the Progress from obj.
	 */
	public static enum ProgressType {
		start(1),
		stop(2),
		sedotRepo(3),
		error(4),
		;

		public final int msgCode;

		ProgressType(int msgCode) {
			this.msgCode = msgCode;
		}
	}

	public static class Progress {
		public int value;
		public String msg;
		public ProgressType type;

		static Progress start() {
			Progress res = new Progress();
			res.type = ProgressType.start;
			res.value = 0;
			return res;
		}

		static Progress stop() {
			Progress res = new Progress();
			res.type = ProgressType.stop;
			res.value = 0;
			return res;
		}

		static Progress sedotRepo() {
			Progress res = new Progress();
			res.type = ProgressType.sedotRepo;
			res.value = 0;
			return res;
		}

		static Progress error(String msg) {
			Progress res = new Progress();
			res.type = ProgressType.error;
			res.value = 0;
			res.msg = msg;
			return res;
		}
	}

	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper, and
	 * listener callbacks run on that thread.
	 */
	static class ProgressHandler extends Handler {
		private final OnProgressListener listener;

		public ProgressHandler(OnProgressListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			listener.onProgress((Progress) msg.obj);
		}
	}

	/**
	 * Must be constructed on a thread that has a Looper, typically the UI thread.
	 */
	public PembacaLogTask(OnProgressListener listener) {
		super();
		handler = new ProgressHandler(listener);
	}

	@Override
	public void run() {
		Process process;
		try {
			ProcessBuilder pb = new ProcessBuilder("logcat", "-B");
			process = pb.start();
		} catch (Exception e) {
			publishProgress(Progress.error(e.getClass().getName() + ": " + e.getMessage()));
			return;
		}

		InputStream is = process.getInputStream();
		
		publishProgress(Progress.start());
		
		// Blocks for one entry, then drains whatever is already buffered, so a burst of lines
		// triggers a single sedotRepo.
		while (lanjut) {
			try {
				LogEntry e = baca1(is);
				synchronized (repo) {
					repo.add(e);
				}
				
				while (is.available() > 0) {
					LogEntry e1 = baca1(is);
					synchronized(repo) {
						repo.add(e1);
					}
				}
				
				publishProgress(Progress.sedotRepo());
			} catch (IOException e) {
				publishProgress(Progress.error(e.getClass().getName() + ": " + e.getMessage()));
				Log.e(TAG, "error", e);
				break;
			}
		}
		
		// The stream is closed and the process destroyed on both normal stop and error, before
		// stop is posted.
		try {
			is.close();
		} catch (IOException e) {
			// do nothing
		}
		process.destroy();
		
		publishProgress(Progress.stop());
	}

	private void publishProgress(Progress progress) {
		Message.obtain(handler, progress.type.msgCode, progress).sendToTarget();
	}

	public void berhenti() {
		lanjut = false;
		Log.d(TAG, "Stop!");
	}

	/**
	 * The 20-byte header is read one byte at a time; the value at header offset 0 gives the
	 * payload length.
	 */
	private LogEntry baca1(InputStream is) throws IOException {
		for (int i = 0; i < header.length; i++) {
			int b = is.read();
			if (b < 0) throw new EOFException("logcat output ended");
			header[i] = (byte) b;
		}
		
		int len = U.getUint16(header, 0);
		// a single read may return fewer bytes than requested
		int off = 0;
		while (off < len) {
			int n = is.read(payload, off, len - off);
			if (n < 0) throw new EOFException("logcat output ended");
			off += n;
		}
		
		return new LogEntry(header, payload, len);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<LogEntry> getRepo() {
		return repo;
	}
}
