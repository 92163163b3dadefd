/*
 * Replacement for the maker's com.syroria.jdf.db.JDFCallableStatement (not published): the
 * "{call ...}" side of a JDFStatement.
 */
package com.syroria.jdf.db;

public class JDFCallableStatement {

	private final JDFStatement owner;

	JDFCallableStatement(JDFStatement owner) {
		this.owner = owner;
	}

	/** Whether parameter idx already holds a value. */
	public boolean checkPreSetObject(int idx) {
		return owner.setIndexes.contains(idx);
	}
}
