/*
 * Holds a user's id, display name, email and picture URL.
 */
package com.selnevik.egoTimer.Models;

public class ProfileInfo {

	public String userId;
	
	public String displayName;
	public String email;
	
	public String pictureUrl;

}
