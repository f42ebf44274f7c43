package common.util;

public final class CommonUtil {

	public static final void log(String msg) {
		System.out.println(msg);
	}
	
	// read a 4-byte big-endian int
	public static final int readInt(byte[] buf, int offset) {
		// Each byte is masked with 0xFF so a negative byte cannot sign-extend into the higher
		// bits. For example, 00 00 01 00 gives 256.
		return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
				| ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
	}
	
	// .ts file name of the segment
	public static final String getTsFileName(int index) {
		// Index 2 gives segment2.ts.
		return "segment" + index + ".ts";
	}
}
