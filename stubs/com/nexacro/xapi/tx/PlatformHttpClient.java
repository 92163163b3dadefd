/*
 * Small replacement of the Nexacro X-API PlatformHttpClient (the X-API is not on Maven Central):
 * PlatformXml over HTTP POST. Other data types are refused.
 */
package com.nexacro.xapi.tx;

import com.nexacro.xapi.data.PlatformData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PlatformHttpClient {

	private final HttpURLConnection connection;

	public PlatformHttpClient(String url, String dataType) throws IOException {
		if (!"PlatformXml".equals(dataType)) {
			throw new IOException("Data type not supported: " + dataType);
		}
		connection = (HttpURLConnection) new URL(url).openConnection();
	}

	public void sendData(PlatformData data) throws IOException {
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data.saveXml().getBytes(StandardCharsets.UTF_8));
		}
	}

	public PlatformData receiveData() throws IOException {
		PlatformData data = new PlatformData();
		try (InputStream in = connection.getInputStream()) {
			data.loadXml(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return data;
	}

	public void close() {
		connection.disconnect();
	}
}
