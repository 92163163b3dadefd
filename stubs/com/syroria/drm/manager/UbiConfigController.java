/*
 * Small replacement of the maker's report-repository library (com.syroria.drm.manager), which is
 * not part of this installation. The repository is one XML file:
 *
 *   <Repository>
 *     <DataSource name="report" driver="org.h2.Driver" url="jdbc:h2:mem:report" user="sa" password=""/>
 *     <Report id="R1" jrf="sales.jrf" common="common.xml">info text</Report>
 *     <UserProcess id="ECHO" class="com.example.EchoProcess"/>
 *   </Repository>
 *
 * Relative file names are taken from the repository file's folder.
 */
package com.syroria.drm.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UbiConfigController {

	private final File file;
	private Map<String, Element> dataSources = new HashMap<String, Element>();
	private Map<String, Element> reports = new HashMap<String, Element>();
	private Map<String, String> processes = new HashMap<String, String>();

	/** A blank path (drmConfigFilePath unset) gives an empty repository, as an unreadable file does. */
	public UbiConfigController(String path) {
		file = new File(path == null ? "" : path);
	}

	/** (Re)reads the repository file; a file that cannot be read leaves the repository empty. */
	public void makeRepository() {
		Map<String, Element> newDataSources = new HashMap<String, Element>();
		Map<String, Element> newReports = new HashMap<String, Element>();
		Map<String, String> newProcesses = new HashMap<String, String>();
		try {
			Document doc = new SAXBuilder().build(file);
			for (Iterator it = doc.getRootElement().getChildren().iterator(); it.hasNext();) {
				Element e = (Element) it.next();
				if (e.getName().equals("DataSource")) newDataSources.put(e.getAttributeValue("name"), e);
				else if (e.getName().equals("Report")) newReports.put(e.getAttributeValue("id"), e);
				else if (e.getName().equals("UserProcess")) newProcesses.put(e.getAttributeValue("id"), e.getAttributeValue("class"));
			}
		} catch (Exception e) {
			System.out.println("[E][REPOSITORY] " + file + " : " + e.getMessage());
		}
		dataSources = newDataSources;
		reports = newReports;
		processes = newProcesses;
	}

	/** The info text of a report, null for an unknown id. */
	public String getReportInfoString(String reportId) {
		Element report = reports.get(reportId);
		return report == null ? null : report.getTextTrim();
	}

	Element report(String reportId) {
		Element report = reports.get(reportId);
		if (report == null) throw new IllegalArgumentException("Unknown report id: " + reportId);
		return report;
	}

	Element dataSource(String name) {
		Element ds = dataSources.get(name);
		if (ds == null) throw new IllegalArgumentException("Unknown data source: " + name);
		return ds;
	}

	String processClass(String processId) {
		return processes.get(processId);
	}

	File file(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File(file.getAbsoluteFile().getParentFile(), name);
	}
}
