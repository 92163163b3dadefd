/*
 * Replacement for the maker's com.syroria.jdf.util.StrUtil (not published): the charset, deflate
 * and base64 helpers the gateway calls, handed on to java.nio.charset, java.util.zip and
 * java.util.Base64.
 */
package com.syroria.jdf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class StrUtil {

	/**
	 * The text's bytes in charset from, read as charset to. null gives null; an unknown charset
	 * name throws.
	 */
	public static String convertCharSet(String s, String from, String to) {
		if (s == null) {
			return null;
		}
		return new String(s.getBytes(Charset.forName(from)), Charset.forName(to));
	}

	/**
	 * Inflates zlib data (as DeflaterOutputStream writes it) and reads it as UTF-8.
	 */
	public static String decrypt2(byte[] data) {
		try {
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The ZIP+UNI request form: unicode escapes undone, each char one byte, then as decrypt2.
	 */
	public static String decrypt(String s) {
		if (s == null) {
			return null;
		}
		return decrypt2(UnicodeFormatter.loadConvert(s).getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Deflate of the UTF-8 bytes: the inverse of decrypt2.
	 */
	public static byte[] deflateStringBytes(String s) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(bos);
			out.write(s.getBytes(StandardCharsets.UTF_8));
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static String base64Encript(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64Decript(String s) {
		return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
