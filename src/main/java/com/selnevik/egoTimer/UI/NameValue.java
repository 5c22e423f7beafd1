package com.selnevik.egoTimer.UI;

import com.selnevik.egoTimer.Helpers.CommonUtils;

public class NameValue {

	public String key;
	public String value;
	
	/**
	 * Returns parseColorNoAlpha applied to value, the colour; key is the colour's key.
	 */
	public int getColor() {
		return CommonUtils.parseColorNoAlpha(value);

	}

}
