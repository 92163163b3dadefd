package com.syroria.report.gateway.util.stream;

import com.syroria.report.gateway.util.UbiNetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the parts of the gateway's binary answer stream: one-byte markers, four-byte integers in
 * the order UbiNetworkUtil.GetBytes gives, UTF-8 strings with their length, and files.
 */
public class UbiStreamSupporter {

	private static final int BUFSIZE		= 8192;

	public static final int KEY_INFO		= 8;	// marker before a key

	public static void write(OutputStream os, int b) throws IOException {
		os.write(b);
	}

	public static void writeInt(OutputStream os, int v) throws IOException {
		os.write(UbiNetworkUtil.GetBytes(v));
	}

	public static void writeString(OutputStream os, String s) throws IOException {
		byte[] bytes = (s == null ? "" : s).getBytes("UTF-8");
		writeInt(os, bytes.length);
		os.write(bytes);
	}

	public static void writeErrorInfo(OutputStream os, String msg) throws IOException {
		write(os, 9);
		writeString(os, msg);
	}

	public static void writeKeyInfo(OutputStream os, String key) throws IOException {
		write(os, KEY_INFO);
		writeString(os, key);
	}

	public static void writeFileInfo(OutputStream os, int type, File f) throws IOException {
		write(os, type);
		writeInt(os, (int) f.length());
		writeFile(os, f);
	}

	/**
	 * The data info for no rows and no columns.
	 */
	public static void writeEmptyDataInfo(OutputStream os) throws IOException {
		write(os, 3);
		write(os, 9);
		writeInt(os, 0);
		writeInt(os, 0);
	}

	public static void writeFile(OutputStream os, File f) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		try {
			writeFileWidthLen(os, in);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the stream and returns the number of bytes written.
	 */
	public static int writeFileWidthLen(OutputStream os, InputStream in) throws IOException {
		byte[] buf = new byte[BUFSIZE];
		int total = 0;
		int len;
		while ((len = in.read(buf)) != -1) {
			os.write(buf, 0, len);
			total += len;
		}
		return total;
	}
}
