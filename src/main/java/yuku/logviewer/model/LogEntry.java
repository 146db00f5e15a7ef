/*
 * Holds one binary logcat record as private copies of its header and payload bytes, and parses
 * them only when first needed. Every getter and appendTo calls decode first, which fills pid,
 * time, priority, tag and message and then drops the raw arrays. appendTo prints one line as "date
 * priority pid/tag: message".
 */
package yuku.logviewer.model;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import yuku.logviewer.U;
import yuku.logviewer.util.Utf8Decoder;

public class LogEntry {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter, and a reusable
	 * Date below.
	 */
	private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
	};
	
	private static ThreadLocal<Date> tmpDate = new ThreadLocal<Date>() {
		@Override
		protected Date initialValue() {
			return new Date();
		}
	};
	
	private byte[] header;
	private byte[] payload;
	
	/**
	 * Indexed by the priority byte; a value outside 0..8 is printed as a number instead.
	 */
	static char[] parahLabel = new char[] {'0', '1', 'V', 'D', 'I', 'W', 'E', 'A', '8'};
	
	private boolean decoded = false;
	private long time;
	private int pid;
	
	private int parah;
	
	private String tag;
	private String pesan;

	/**
	 * Copies the arrays because the reader reuses its buffers for the next record; only the first
	 * payload_len payload bytes are kept.
	 */
	public LogEntry(byte[] header, byte[] payload, int payload_len) {
		this.header = new byte[header.length];
		System.arraycopy(header, 0, this.header, 0, header.length);
		
		this.payload = new byte[payload_len];
		System.arraycopy(payload, 0, this.payload, 0, payload_len);
	}
	
	/**
	 * Synchronized with the decoded flag so parsing runs once; a second run would fail because the
	 * raw arrays are nulled at the end.
	 */
	private synchronized void decode() {
		if (decoded) {
			return;
		}
		
		pid = U.getUint32(header, 4);
		int sec = U.getUint32(header, 0x0c);
		int nsec = U.getUint32(header, 0x10);
		
			
		// Seconds plus nanoseconds to milliseconds, e.g. sec=100, nsec=250000000 gives 100250.
		time = sec * 1000L + nsec / 1000000;
		
		// A byte is signed, so values of 0x80 and above become negative and print numerically.
		parah = payload[0];
		
		// The tag ends at the first NUL after the priority byte; with no NUL, sampe stays 1 and
		// the tag is empty.
		int sampe = 1;
		for (int i = 1, len = payload.length; i < len; i++) {
			if (payload[i] == 0) {
				sampe = i;
				break;
			}
		}
		
		tag = Utf8Decoder.toString(payload, 1, sampe - 1);
		
		// With no second NUL, sampe2 equals sampe, the length passed is -1, and the message is
		// empty.
		int sampe2 = sampe;
		for (int i = sampe + 1, len = payload.length; i < len; i++) {
			if (payload[i] == 0) {
				sampe2 = i;
				break;
			}
		}
		
		pesan = Utf8Decoder.toString(payload, sampe + 1, sampe2 - sampe - 1);
		
		header = null;
		payload = null;
		
		decoded = true;
	}

	public void appendTo(PrintWriter pw) {
		decode();
		
		Date tmpDate = LogEntry.tmpDate.get();
		tmpDate.setTime(time);
		SimpleDateFormat dateFormat = LogEntry.dateFormat.get();
		
		pw.print(dateFormat.format(tmpDate));
		pw.print(' ');
		pw.print(parah >= 0 && parah < parahLabel.length? String.valueOf(parahLabel[parah]): String.valueOf(parah));
		pw.print(' ');
		pw.print(pid);
		pw.print('/');
		pw.print(tag);
		pw.print(':');
		pw.print(' ');
		pw.println(pesan);
	}

	public long getTime() {
		decode();
		return time;
	}

	public int getParah() {
		decode();
		return parah;
	}

	public int getPid() {
		decode();
		return pid;
	}

	public String getTag() {
		decode();
		return tag;
	}

	public String getPesan() {
		decode();
		return pesan;
	}
}
