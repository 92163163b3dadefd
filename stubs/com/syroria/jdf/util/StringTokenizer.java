/*
 * Replacement for the maker's com.syroria.jdf.util.StringTokenizer (not published): like
 * java.util.StringTokenizer, but the delimiter is the whole string ("^t", "^n", "#"), and empty
 * pieces are skipped.
 */
package com.syroria.jdf.util;

import java.util.ArrayList;
import java.util.List;

public class StringTokenizer {

	private final List<String> tokens = new ArrayList<String>();
	private int pos = 0;

	public StringTokenizer(String text, String delimiter) {
		if (text == null) {
			return;
		}
		if (delimiter == null || delimiter.length() == 0) {
			if (text.length() > 0) tokens.add(text);
			return;
		}
		int start = 0;
		int idx;
		while ((idx = text.indexOf(delimiter, start)) != -1) {
			if (idx > start) tokens.add(text.substring(start, idx));
			start = idx + delimiter.length();
		}
		if (start < text.length()) tokens.add(text.substring(start));
	}

	public int countTokens() {
		return tokens.size() - pos;
	}

	public boolean hasMoreTokens() {
		return pos < tokens.size();
	}

	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new java.util.NoSuchElementException();
		}
		return tokens.get(pos++);
	}
}
