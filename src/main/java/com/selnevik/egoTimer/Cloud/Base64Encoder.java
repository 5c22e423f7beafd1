/*
 * Prepends the stored prefix to each input and returns the UTF-8 bytes of the result as Base64
 * text, or "ERROR" if any step throws.
 */
package com.selnevik.egoTimer.Cloud;

import android.util.Base64;

public class Base64Encoder {
	// Encodes the prefix followed by the given string as Base64
	String prefix;

	public Base64Encoder(String userPrefix) {
		this.prefix = userPrefix;
	}

	public String encode(String toEncode) {
		try {
			String text = prefix + toEncode;
			byte[] toBytes = text.getBytes("UTF-8");
			byte[] encoded = Base64.encode(toBytes, Base64.DEFAULT);
			return new String(encoded, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			return "ERROR";
		}

	}

}
