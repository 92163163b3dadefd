/*
 * Small replacement of the Nexacro X-API PlatformData (the X-API is not on Maven Central): the
 * datasets of a PlatformXml message (Root, Dataset id, ColumnInfo/Column id+type, Rows/Row/Col id),
 * read and written with the JDK's XML parser.
 */
package com.nexacro.xapi.data;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlatformData {

	private final List<DataSet> dataSets = new ArrayList<DataSet>();

	/** Reads the datasets of a PlatformXml text; blank text gives empty data. */
	public void loadXml(String xml) {
		dataSets.clear();
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			for (Element ds : children(doc.getDocumentElement(), "Dataset")) {
				DataSet dataSet = new DataSet(ds.getAttribute("id"));
				for (Element info : children(ds, "ColumnInfo")) {
					for (Element column : children(info, "Column")) {
						dataSet.columns.add(column.getAttribute("id"));
						dataSet.types.add(column.getAttribute("type"));
					}
				}
				for (Element rows : children(ds, "Rows")) {
					for (Element row : children(rows, "Row")) {
						String[] values = new String[dataSet.columns.size()];
						for (Element col : children(row, "Col")) {
							int idx = dataSet.indexOfColumn(col.getAttribute("id"));
							if (idx >= 0) values[idx] = col.getTextContent();
						}
						dataSet.rows.add(values);
					}
				}
				dataSets.add(dataSet);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a PlatformXml message: " + e.getMessage(), e);
		}
	}

	/** The named dataset, null when the data holds none of that name. */
	public DataSet getDataSet(String name) {
		for (DataSet ds : dataSets) {
			if (ds.name.equals(name)) return ds;
		}
		return null;
	}

	/** The data as a PlatformXml text. */
	public String saveXml() {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n");
		for (DataSet ds : dataSets) {
			sb.append("<Dataset id=\"").append(escape(ds.name)).append("\">\n<ColumnInfo>\n");
			for (int i = 0; i < ds.columns.size(); i++) {
				sb.append("<Column id=\"").append(escape(ds.columns.get(i))).append("\" type=\"").append(escape(ds.types.get(i))).append("\"/>\n");
			}
			sb.append("</ColumnInfo>\n<Rows>\n");
			for (String[] row : ds.rows) {
				sb.append("<Row>");
				for (int i = 0; i < row.length; i++) {
					if (row[i] != null) sb.append("<Col id=\"").append(escape(ds.columns.get(i))).append("\">").append(escape(row[i])).append("</Col>");
				}
				sb.append("</Row>\n");
			}
			sb.append("</Rows>\n</Dataset>\n");
		}
		return sb.append("</Root>\n").toString();
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && name.equals(localName(n))) list.add((Element) n);
		}
		return list;
	}

	private static String localName(Node n) {
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
