/*
 * Stand-in for the maker's licence verifier com.syroria.jdf.supporter.LicenseCheck, which is
 * not part of this installation. It always refuses: no key, setting, date or file passes it.
 */
package com.syroria.jdf.supporter;

import java.io.File;

public class LicenseCheck {

	public String product = null;
	public String type = null;
	public String issdate = null;
	public String expiredate = null;
	public String cmmt = null;
	public String errorMessage = null;

	private final String hostname;
	private final File licenseFile;

	public LicenseCheck(String hostname, File licenseFile) {
		this.hostname = hostname;
		this.licenseFile = licenseFile;
	}

	/**
	 * Always false: the licence verifier is not part of this installation.
	 */
	public boolean checkLicense() {
		errorMessage = "ER0102#License verification is not available on " + hostname + " (" + licenseFile.getName() + ").";
		return false;
	}
}
