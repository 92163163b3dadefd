package com.syroria.report.gateway;

import com.syroria.drm.manager.UserManager;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A user process that a deployer would hand in: answers hello and the request's name. */
public class EchoProcess extends UserManager {

	private String name;

	public void requestProc(HttpServletRequest request) {
		name = request.getParameter("name");
	}

	public void responseHader(HttpServletResponse response) {
		response.setHeader("X-Process", "echo");
	}

	public void responseData(OutputStream output) throws Exception {
		output.write(("hello " + name).getBytes(StandardCharsets.UTF_8));
	}
}
