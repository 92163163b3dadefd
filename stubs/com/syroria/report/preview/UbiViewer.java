/*
 * Stand-in for the maker's report renderer com.syroria.report.preview.UbiViewer, which is not part
 * of this installation. It renders nothing: loadReport writes the export file as a plain
 * placeholder that names the report, the export type and the argument.
 */
package com.syroria.report.preview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class UbiViewer {

	private String fileUrl, formUrl, dataUrl, jrfDir, jrfName, dataSource;
	private String rowDim, colDim, fontPath;
	private boolean fontRevision, utf8, deflater, unicode, base64;
	private String exportType = null;
	private String exportFile = null;
	private String arg = "";

	public UbiViewer(boolean preview, boolean print) {
	}

	public void setParameters(String fileUrl, String formUrl, String dataUrl, String jrfDir, String jrfName,
			String dataSource, String user, String type) {
		this.fileUrl = fileUrl;
		this.formUrl = formUrl;
		this.dataUrl = dataUrl;
		this.jrfDir = jrfDir;
		this.jrfName = jrfName;
		this.dataSource = dataSource;
	}

	public void setParameters(String fileUrl, String formUrl, String dataUrl, String jrfDir, String jrfName,
			String dataSource, String user, String type, String scale, boolean preview, String printer,
			boolean utf8, boolean deflater, String rowDim, String colDim, boolean unicode, boolean base64) {
		setParameters(fileUrl, formUrl, dataUrl, jrfDir, jrfName, dataSource, user, type);
		this.utf8 = utf8;
		this.deflater = deflater;
		this.rowDim = rowDim;
		this.colDim = colDim;
		this.unicode = unicode;
		this.base64 = base64;
	}

	public void setFontRevision(boolean fontRevision) {
		this.fontRevision = fontRevision;
	}

	public void setUTF8(boolean utf8) {
		this.utf8 = utf8;
	}

	public void setDeflater(boolean deflater) {
		this.deflater = deflater;
	}

	public void setUnicode(boolean unicode) {
		this.unicode = unicode;
	}

	public void setBase64(boolean base64) {
		this.base64 = base64;
	}

	public void setFontPath(String fontPath) {
		this.fontPath = fontPath;
	}

	public void setExportParams(String exportType, String exportFile) {
		this.exportType = exportType;
		this.exportFile = exportFile;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}

	/** Writes the placeholder export file; false when no file was set or it could not be written. */
	public boolean loadReport() {
		if (exportFile == null || exportFile.length() == 0) {
			return false;
		}
		File file = new File(exportFile);
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write("Report: " + jrfDir + jrfName + "\nExport type: " + exportType + "\nArgument: " + arg + "\n");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
