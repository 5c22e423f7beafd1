/*
 * Wraps a list of names so it can be passed as Serializable.
 */
package com.selnevik.egoTimer.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StringListHolder implements Serializable {

	public List<String> names = new ArrayList<String>();
	

}
