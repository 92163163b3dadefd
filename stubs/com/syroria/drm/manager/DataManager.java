/*
 * Small replacement of the maker's report-repository library: runs each query of a report on the
 * repository data source it names (or on its dburl) and writes the rows as #sqlid#" then each cell
 * followed by ^t and each row by ^n, then ". A query is SQL#TYPE#value#TYPE#value..., with a # inside
 * the SQL written as \b\b; type sql returns rows, any other type only executes.
 */
package com.syroria.drm.manager;

import com.syroria.report.gateway.util.Utility;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Element;

public class DataManager {

	private final UbiConfigController controller;
	private final String[] type, sqlid, dataSource, qry, dburl;

	public DataManager(UbiConfigController controller, String reportId, String[] dbid, String[] dbtype, String[] type,
			String[] sqlid, String[] dbCharset, String[] dataSource, String[] qry, String[] dburl) {
		this.controller = controller;
		this.type = type;
		this.sqlid = sqlid;
		this.dataSource = dataSource;
		this.qry = qry;
		this.dburl = dburl;
	}

	public void responseData(Writer writer) throws IOException, SQLException, ClassNotFoundException {
		for (int i = 0; i < qry.length; i++) {
			try (Connection con = connect(i)) {
				String[] parts = qry[i].split("#");
				PreparedStatement ps = con.prepareStatement(parts[0].replace("\b\b", "#"));
				for (int p = 1; p + 1 < parts.length; p += 2) {
					ps.setObject((p + 1) / 2, Utility.getValue(parts[p], parts[p + 1]));
				}
				if (!"sql".equals(type[i])) {
					ps.execute();
					continue;
				}
				writer.write("#" + sqlid[i] + "#\"");
				ResultSet rs = ps.executeQuery();
				int cols = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					for (int c = 1; c <= cols; c++) {
						String value = rs.getString(c);
						writer.write((value == null ? "" : value) + "^t");
					}
					writer.write("^n");
				}
				writer.write("\"");
			}
		}
		writer.flush();
	}

	private Connection connect(int i) throws SQLException, ClassNotFoundException {
		if (dburl != null && i < dburl.length && dburl[i] != null && dburl[i].length() > 0) {
			return DriverManager.getConnection(dburl[i]);
		}
		Element ds = controller.dataSource(dataSource[i]);
		Class.forName(ds.getAttributeValue("driver"));
		return DriverManager.getConnection(ds.getAttributeValue("url"), ds.getAttributeValue("user"), ds.getAttributeValue("password"));
	}
}
