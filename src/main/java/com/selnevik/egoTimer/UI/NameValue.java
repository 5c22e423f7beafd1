package com.selnevik.egoTimer.UI;

import com.selnevik.egoTimer.Helpers.CommonUtils;

public class NameValue {

	public String key;
	public String value;
	
	/**
	 * Returns parseColorNoAlpha applied to key.
	 */
	public int getLength() {
		return CommonUtils.parseColorNoAlpha(key);

	}

}
