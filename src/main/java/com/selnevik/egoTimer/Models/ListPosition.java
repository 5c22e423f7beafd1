package com.selnevik.egoTimer.Models;

/**
 * Indexes are -1 until they are set.
 */
public class ListPosition {

	public int order;
	public String label;
	public String value;
	
	public int startIndex = -1;
	public int endIndex = -1;
	
	/**
	 * @param startOrEnd if true then endIndex, otherwise startIndex
	 */
	public int pickIndex(boolean startOrEnd){
		int ok = startIndex;
		if (startOrEnd){
			ok = endIndex;
		} 
		
		return ok;
	}
}
