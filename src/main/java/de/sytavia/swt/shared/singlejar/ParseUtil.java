package de.sytavia.swt.shared.singlejar;

import java.nio.charset.StandardCharsets;

/**
 * URL path encoding for the keys of "singlejar:" URLs.
 */
class ParseUtil {

	private static final String HEX = "0123456789ABCDEF";

	/** Characters that stand raw in the path of a URL, beside letters and digits. */
	private static final String RAW = "-._~!$&'()*+,;=:@/";

	private ParseUtil() {
	}

	/**
	 * Percent-encodes, as UTF-8, every character that cannot stand raw in the path of a URL (among others space,
	 * '%', '#', '?' and all non-ASCII characters), so the result passes URL parsing unchanged.
	 */
	static String encodePath(String path) {
		StringBuilder sb = new StringBuilder(path.length());
		// Works on UTF-8 bytes, so one non-ASCII character becomes several escapes, e.g. "é" gives
		// "%C3%A9".
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			// The mask maps bytes 0x80 to 0xFF to 128 to 255. Those are never letters or in RAW,
			// so they are always escaped.
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || RAW.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				// Space gives "%20". '/' stays raw, so the path keeps its separators.
				sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
			}
		}
		return sb.toString();
	}
}
