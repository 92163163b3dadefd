/*
 * Replacement for the maker's com.syroria.jdf.util.base64.BASE64Decoder (not published),
 * handed on to java.util.Base64: base64 text to bytes, line breaks allowed.
 */
package com.syroria.jdf.util.base64;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
