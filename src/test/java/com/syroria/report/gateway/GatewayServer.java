package com.syroria.report.gateway;

import com.syroria.jdf.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the webapp in an embedded Jetty on 127.0.0.1 the way web.xml joins the servlets, with
 * propertyPath pointing at a temporary folder.
 */
public class GatewayServer implements AutoCloseable {

	public final File appDir;
	public final File propDir;
	private final Server server;
	private final WebAppContext webapp;
	private final String base;

	public GatewayServer(File root) throws Exception {
		appDir = new File(root, "app");
		propDir = new File(root, "conf");
		appDir.mkdirs();
		propDir.mkdirs();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
		webapp.setResourceBase(appDir.getAbsolutePath());
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		for (ServletHolder holder : webapp.getServletHandler().getServlets()) {
			holder.setInitParameter("propertyPath", propDir.getAbsolutePath());
		}
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	/**
	 * Writes ubigateway.property: the default request flags, logs, licence and cache under the
	 * property folder, then the given lines (a later key wins).
	 */
	public File property(String... lines) throws Exception {
		StringBuffer sb = new StringBuffer("isDeflater=true\nisBase64=true\nisUnicode=false\nutfData=false\n");
		sb.append("logPath=").append(new File(propDir, "log").getAbsolutePath()).append("\n");
		sb.append("licensePath=").append(new File(propDir, "license").getAbsolutePath()).append("\n");
		sb.append("cachePath=").append(new File(propDir, "cache").getAbsolutePath()).append("\n");
		for (String line : lines) {
			sb.append(line).append("\n");
		}
		File f = new File(propDir, "ubigateway.property");
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** The servlet instance that web.xml maps under this name (made on first use). */
	public Object servlet(String name) throws Exception {
		ServletHolder holder = webapp.getServletHandler().getServlet(name);
		Object servlet = holder.getServlet();
		return servlet instanceof ServletHolder.Wrapper ? ((ServletHolder.Wrapper) servlet).getWrapped() : servlet;
	}

	public WebAppContext webapp() {
		return webapp;
	}

	/** Tests begin behind the licence check: the servlet's validLicense is set by reflection. */
	public void license(String name, boolean valid) throws Exception {
		Object servlet = servlet(name);
		Field f = servlet.getClass().getDeclaredField("validLicense");
		f.setAccessible(true);
		f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : servlet, valid);
	}

	public HttpURLConnection get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.getResponseCode();
		return c;
	}

	public HttpURLConnection post(String path, Map<String, String> params) throws Exception {
		java.util.List<String> pairs = new java.util.ArrayList<String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(e.getKey());
			pairs.add(e.getValue());
		}
		return post(path, pairs.toArray(new String[0]));
	}

	/** A POST of name, value pairs; a name may come again for a multi-valued parameter. */
	public HttpURLConnection post(String path, String... pairs) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pairs.length; i += 2) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		c.getResponseCode();
		return c;
	}

	public static byte[] body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? new byte[0] : in.readAllBytes();
		}
	}

	public static String text(HttpURLConnection c) throws Exception {
		return new String(body(c), StandardCharsets.UTF_8);
	}

	/** The default request encoding (isDeflater=true, isBase64=true): base64 of deflated UTF-8. */
	public static String encode(String s) {
		return Base64.getEncoder().encodeToString(StrUtil.deflateStringBytes(s));
	}

	/** An int of the answer streams, in the order UbiNetworkUtil.GetBytes writes it. */
	public static int readInt(java.io.DataInputStream in) throws Exception {
		byte[] b = new byte[4];
		in.readFully(b);
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	/** A length-prefixed block of the answer streams. */
	public static byte[] readBlock(java.io.DataInputStream in) throws Exception {
		byte[] b = new byte[readInt(in)];
		in.readFully(b);
		return b;
	}

	/**
	 * The deflated stream of a UbiFormFile or UbiDataFile answer: byte 1, byte 7 and the inflated
	 * length are checked, the inflated bytes are returned to read on.
	 */
	public static java.io.DataInputStream deflatedStream(HttpURLConnection c) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(body(c)));
		org.junit.jupiter.api.Assertions.assertEquals(1, in.read());
		org.junit.jupiter.api.Assertions.assertEquals(7, in.read());
		int length = readInt(in);
		byte[] data = inflate(in.readAllBytes());
		org.junit.jupiter.api.Assertions.assertEquals(length, data.length);
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
	}

	public static byte[] inflate(byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new InflaterInputStream(new java.io.ByteArrayInputStream(data)).transferTo(bos);
		return bos.toByteArray();
	}

	public static String inflateText(HttpURLConnection c) throws Exception {
		return new String(inflate(body(c)), StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
