/*
 * Tests LogEntry, which decodes one binary logcat -B record from a 20-byte header and a payload
 * laid out as a priority byte, a NUL-ended tag and a NUL-ended message, and Utf8Decoder, which
 * turns a byte range into a String.
 */
package yuku.logviewer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import yuku.logviewer.util.Utf8Decoder;

public class LogEntryTest {
	/** A logcat -B header: payload length, unused, pid, tid, sec, nsec, each little-endian. */
	static byte[] header(int len, int pid, int sec, int nsec) {
		ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		// The pid is written into the tid field too; the unused field is zero.
		return b.putShort((short) len).putShort((short) 0).putInt(pid).putInt(pid).putInt(sec).putInt(nsec).array();
	}

	@Test public void decodesTagMessageAndTime() {
		byte[] payload = {4, 'a', 'b', 0, 'h', 'i', 0, 'x', 'x'};
		byte[] header = header(7, 1234, 10, 2500000);
		// The length 7 covers the payload only up to the second NUL, so the trailing 'x' bytes are
		// ignored.
		LogEntry entry = new LogEntry(header, payload, 7);
		// the reader reuses its buffers for the next entry
		Arrays.fill(header, (byte) 0);
		Arrays.fill(payload, (byte) 0);

		assertEquals(4, entry.getParah());
		assertEquals("ab", entry.getTag());
		assertEquals("hi", entry.getPesan());
		assertEquals(1234, entry.getPid());
		// The time is seconds times 1000 plus nanoseconds divided by 1,000,000: 10 * 1000 +
		// 2500000 / 1000000 = 10002 ms.
		assertEquals(10002, entry.getTime());
	}

	@Test public void payloadWithoutSecondZeroHasEmptyMessage() {
		byte[] payload = {6, 't', 0, 'x', 'y'};
		// Within the length of 5 no second NUL follows the tag, so the message comes out empty
		// rather than as "xy".
		LogEntry entry = new LogEntry(header(5, 1, 0, 0), payload, 5);
		assertEquals("t", entry.getTag());
		assertEquals("", entry.getPesan());
	}

	@Test public void appendsInLogcatFormatWithPriorityLetter() {
		byte[] payload = {2, 'T', 0, 'm', 0};
		StringWriter sw = new StringWriter();
		new LogEntry(header(5, 42, 0, 0), payload, 5).appendTo(new PrintWriter(sw));
		// Priority 2 prints as V, and a time of 0 s and 0 ns gives .000; the date depends on the
		// local time zone, so only its pattern is checked.
		assertTrue(sw.toString(), sw.toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.000 V 42/T: m\n"));
	}

	@Test public void utf8DecoderReadsTwoThreeAndFourByteSequences() {
		byte[] bytes = {'-', 'a', (byte) 0xc3, (byte) 0xa9, (byte) 0xe2, (byte) 0x9c, (byte) 0x93, (byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x80, 'z', '-'};
		// Offset 1 and length 11 skip both dashes: 'a' (1 byte), é (2), ✓ (3), the 4-byte emoji,
		// which becomes a surrogate pair, and 'z' (1).
		assertEquals("aé✓\uD83D\uDE00z", Utf8Decoder.toString(bytes, 1, 11));
	}
}
