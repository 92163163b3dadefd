/*
 * Stand-in for the report daemon, the separate renderer that UbiGateway relays report requests
 * to. It renders nothing: per connection it reads one request (UTF-8 text up to char 0x03: "[N]"
 * the request type, then "[TAG]value" fields), answers in the framing UbiGateway.sendResponse
 * reads, with a small body that names the request type, JRFFILE and ARG, and closes.
 */
package com.syroria.report.daemon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class UbiDaemon implements Runnable {

	private static final Pattern FIELD = Pattern.compile("\\[([A-Z]+)\\]");

	/** A blank 1x1 GIF. */
	private static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, '!', (byte) 0xF9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0,
		1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' };

	private final ServerSocket server;

	public UbiDaemon(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getLocalPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6996;
		UbiDaemon daemon = new UbiDaemon(port);
		System.out.println("[I][UbiDaemon stand-in] listening on 127.0.0.1:" + daemon.getLocalPort());
		daemon.run();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException e) {
				if (!server.isClosed()) System.out.println("[E][UbiDaemon stand-in] " + e.getMessage());
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void answer(Socket socket) throws IOException {
		Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
		StringBuffer request = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != 0x03) {
			request.append((char) c);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		int type = parse(request.toString(), fields);
		String text = "UbiDaemon stand-in: request type " + type + ", JRFFILE " + fields.get("JRFFILE") + ", ARG " + fields.get("ARG");
		OutputStream out = socket.getOutputStream();
		if (type == 0 || type == 91) {
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UbiDaemon reqtype=\"").append(type).append("\">\n");
			for (Map.Entry<String, String> e : fields.entrySet()) {
				xml.append("\t<field name=\"").append(e.getKey()).append("\">").append(escape(e.getValue())).append("</field>\n");
			}
			xml.append("</UbiDaemon>\n");
			byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
			if ("gzip".equals(fields.get("URFTYPE"))) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
					gz.write(body);
				}
				body = bos.toByteArray();
			}
			out.write(body);
		} else if (type == 2) {
			byte[] pdf = ("%PDF-1.4\n% " + text + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
			out.write(ByteBuffer.allocate(4).putInt(pdf.length).array());
			out.write(pdf);
		} else if (type == 3) {
			out.write("%IMAGE".getBytes(StandardCharsets.US_ASCII));
			out.write(ByteBuffer.allocate(4).putInt(GIF.length).array());
			out.write(GIF);
		} else if (type == 10) {
			out.write(GIF);
		} else {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		out.flush();
	}

	/** Reads "[N]" and the "[TAG]value" fields; gives the request type (-1 when unreadable). */
	private static int parse(String request, Map<String, String> fields) {
		int type = -1;
		int close = request.indexOf(']');
		if (request.startsWith("[") && close > 0) {
			try {
				type = Integer.parseInt(request.substring(1, close));
			} catch (NumberFormatException e) {
			}
		}
		Matcher m = FIELD.matcher(request);
		String tag = null;
		int start = 0;
		while (m.find(start)) {
			if (tag != null) fields.put(tag, request.substring(start, m.start()));
			tag = m.group(1);
			start = m.end();
		}
		if (tag != null) fields.put(tag, request.substring(start));
		return type;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
