/*
 * Replacement for the maker's text helper com.syroria.jdf.util.Convert (not published):
 * only the members the gateway calls, written from their callers.
 */
package com.syroria.jdf.util;

public class Convert {

	/**
	 * Replaces every literal occurrence of from in src by to. An empty from leaves src as it is.
	 */
	public static String replace(String src, String from, String to) {
		if (src == null || from == null || from.length() == 0) {
			return src;
		}
		return src.replace(from, to == null ? "" : to);
	}

	/**
	 * The number left-padded with pad to len characters.
	 */
	public static String lpad(int value, int len, String pad) {
		StringBuffer sb = new StringBuffer(String.valueOf(value));
		while (sb.length() < len && pad != null && pad.length() > 0) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}
}
