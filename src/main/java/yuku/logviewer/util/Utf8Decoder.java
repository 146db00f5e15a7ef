package yuku.logviewer.util;

public class Utf8Decoder {
	public static char[] buf = new char[1000];
	
	public static synchronized String toString(byte[] ba, int start, int length) {
		if (buf.length < ba.length) {
			// Decoded chars never outnumber the bytes, so this size always fits.
			buf = new char[ba.length + 1000];
		}
		
		int pos = 0;
		
		for (int i = start, len = start + length; i < len; i++) {
			try {
				int b0 = ba[i] & 0xff;
				if (b0 < 0x80) {
					buf[pos++] = (char) b0; // 0xxx xxxx
				} else {
					int b1 = ba[++i] & 0xff;
					if (b0 < 0xe0) {
						buf[pos++] = (char) ((b0 & 0x1f) << 6 | b1 & 0x3f); // 110x xxxx 10xx xxxx
					} else {
						int b2 = ba[++i] & 0xff;
						if (b0 < 0xf0) {
							buf[pos++] = (char) ((b0 & 0x0f) << 12 | (b1 & 0x3f) << 6 | b2 & 0x3f); // 1110 xxxx 10xx xxxx 10xx xxxx
						} else {
							int b3 = ba[++i] & 0xff;
							// 1111 0xxx 10xx xxxx 10xx xxxx 10xx xxxx, beyond 0xFFFF: two chars, a surrogate pair
							int cp = (b0 & 0x07) << 18 | (b1 & 0x3f) << 12 | (b2 & 0x3f) << 6 | b3 & 0x3f;
							buf[pos++] = (char) (0xd800 + ((cp - 0x10000) >> 10));
							buf[pos++] = (char) (0xdc00 + (cp & 0x3ff));
						}
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				break;
			}
		}
		
		return new String(buf, 0, pos);
	}

}
