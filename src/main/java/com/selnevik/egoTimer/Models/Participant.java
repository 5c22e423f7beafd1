/*
 * Describes a shared task's attendee with an invite status. The constructor works out whether the
 * attendee is the local user, parseStatus maps server status strings to InviteStatus, and
 * getDisplayLabel picks the text to show.
 */
package com.selnevik.egoTimer.Models;

import com.selnevik.egoTimer.Helpers.CommonUtils;

/**
 * One attendee of a shared task.
 */
public class Participant {

	public enum InviteStatus {
		Uninvited,
		Pending,
		Accepted,
		Me
	}

	public boolean isHost;
	public boolean isMe = false;
	public InviteStatus inviteStatus = InviteStatus.Uninvited;
	public String email;
	public String name;
	public long sinceMillis;

	/**
	 * isMe is set when sinceMillis equals myUserId and both are positive, or when name equals
	 * myName and both are non-empty. For example, 42 and 42 give true, while 0 and 0 do not.
	 */
	public Participant(String email, String name, long sinceMillis, long myUserId,
			String myName, String displayName, InviteStatus inviteStatus) {
		this.email = email;
		this.name = name;
		this.displayName = displayName;
		this.sinceMillis = sinceMillis;
		this.inviteStatus = inviteStatus;
		if (sinceMillis > 0 && myUserId > 0 && sinceMillis == myUserId) {
			isMe = true;
		}
		if (CommonUtils.isNotEmpty(name) && CommonUtils.isNotEmpty(myName) && name.equals(myName)) {
			isMe = true;
		}
	}

	/**
	 * All three PENDING variants map to Pending. Any other string becomes Uninvited, and a null s
	 * throws NullPointerException.
	 */
	public static InviteStatus parseStatus(String s) {
		if (s.equals("PENDING") || s.equals("PENDING_NOUSER") || s.equals("PENDING_SUBITEM")) {
			return InviteStatus.Pending;
		}
		if (s.equals("ACCEPTED")) {
			return InviteStatus.Accepted;
		}
		return InviteStatus.Uninvited;
	}

	String displayName;
	/** for the local user the display name with the name in brackets; otherwise the email, else the name */
	public String getDisplayLabel() {
		if (isMe) {
			String s = displayName;
			if (CommonUtils.isNotEmpty(name)) {
				s += " (";
				s += name;
				s += ") ";
			}
			return s;
		}
		if (CommonUtils.isNotEmpty(email)) {
			return email;
		}
		if (CommonUtils.isNotEmpty(name)) {
			return name;
		}
		return "";
	}
}
