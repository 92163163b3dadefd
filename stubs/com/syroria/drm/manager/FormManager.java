/*
 * Small replacement of the maker's report-repository library: the report form and its common
 * file, written as UbiForm sends them (#report***delimiter***common). A .urf report is sent as it
 * is; another report file is stored deflated and sent inflated.
 */
package com.syroria.drm.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;

public class FormManager {

	private final File report;
	private final File common;

	public FormManager(UbiConfigController controller, String reportId) {
		org.jdom.Element e = controller.report(reportId);
		report = controller.file(e.getAttributeValue("jrf"));
		String commonName = e.getAttributeValue("common");
		common = commonName == null ? null : controller.file(commonName);
	}

	public FormManager(UbiConfigController controller, String jrfFileName, String commonFileName) {
		report = controller.file(jrfFileName);
		common = commonFileName == null || commonFileName.length() == 0 ? null : controller.file(commonFileName);
	}

	public void responseData(Writer writer) throws IOException {
		writer.write("#");
		writer.write(readReport());
		writer.write("***delimiter***");
		if (common != null && common.exists()) {
			writer.write(new String(Files.readAllBytes(common.toPath()), StandardCharsets.UTF_8));
		}
		writer.flush();
	}

	private String readReport() throws IOException {
		if (report.getName().toLowerCase().endsWith(".urf")) {
			return new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		}
		try (InputStream in = new InflaterInputStream(new FileInputStream(report))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
