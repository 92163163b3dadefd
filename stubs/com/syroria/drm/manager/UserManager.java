/*
 * Small replacement of the maker's report-repository library: a user process, a class that the
 * deployer hands in and the repository names for a process id (<UserProcess id="..." class="..."/>).
 */
package com.syroria.drm.manager;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class UserManager {

	protected UbiConfigController controller;

	/** Makes the class the repository names for processID; an unknown id throws, naming it. */
	public static UserManager createInstance(String processID, UbiConfigController controller) throws Exception {
		String className = controller.processClass(processID);
		if (className == null) {
			throw new IllegalArgumentException("Unknown process id: " + processID);
		}
		UserManager manager = (UserManager) Class.forName(className).getDeclaredConstructor().newInstance();
		manager.controller = controller;
		return manager;
	}

	public abstract void requestProc(HttpServletRequest request) throws Exception;

	public abstract void responseHader(HttpServletResponse response) throws Exception;

	public abstract void responseData(OutputStream output) throws Exception;
}
