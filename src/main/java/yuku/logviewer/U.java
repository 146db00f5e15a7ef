/*
 * Reads little-endian unsigned integers from a byte array at an offset. getUint32 returns an int,
 * so values from 2^31 upward come out negative.
 */
package yuku.logviewer;

public class U {
	public static final String TAG = U.class.getSimpleName();

	public static int getUint32(byte[] s, int off) {
		// Byte off is the lowest. For example, bytes 01 02 03 04 give 0x04030201. The array needs
		// at least off+4 bytes or indexing throws.
		return s[off] & 0xff | ((s[off + 1] & 0xff) << 8) | ((s[off + 2] & 0xff) << 16) | ((s[off + 3] & 0xff) << 24); 
	}
	
	public static int getUint16(byte[] s, int off) {
		return s[off] & 0xff | ((s[off + 1] & 0xff) << 8);
	}

}
