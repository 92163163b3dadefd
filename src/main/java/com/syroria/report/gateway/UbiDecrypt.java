/*
 * Declares one decryption call whose inputs and result are all Strings.
 */
package com.syroria.report.gateway;

public interface UbiDecrypt {
	String DecryptStr(String sKey, String sIV, String sSalt, String sEnData, String sState, String sCharendian);
}
