/*
 * Replacement for the maker's com.syroria.jdf.util.UnicodeFormatter (not published): the
 * \\uXXXX escape form that java.util.Properties reads and writes.
 */
package com.syroria.jdf.util;

public class UnicodeFormatter {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Turns \\uXXXX (and \\t \\n \\r \\f \\\\) escapes back into their characters.
	 */
	public static String loadConvert(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= len) {
				sb.append(c);
				continue;
			}
			c = s.charAt(++i);
			if (c == 'u' && i + 4 < len) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else if (c == 't') {
				sb.append('\t');
			} else if (c == 'n') {
				sb.append('\n');
			} else if (c == 'r') {
				sb.append('\r');
			} else if (c == 'f') {
				sb.append('\f');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes text as java.util.Properties writes it: \\uXXXX outside printable ASCII, the
	 * control escapes, and a backslash before \\ = : # !. escapeSpace escapes every space.
	 */
	public static String saveConvert(String s, boolean escapeSpace) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case ' ':
				if (escapeSpace) sb.append('\\');
				sb.append(' ');
				break;
			case '\t': sb.append("\\t"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\f': sb.append("\\f"); break;
			case '\\': case '=': case ':': case '#': case '!':
				sb.append('\\').append(c);
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append("\\u").append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF]).append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
