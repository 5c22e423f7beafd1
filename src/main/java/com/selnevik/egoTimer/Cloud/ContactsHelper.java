/*
 * Static helpers that query the Android contacts provider. findLookupKey chains the private
 * queries to turn a raw data value, emails and phone numbers into one contact lookup key.
 * getContactId turns a lookup key into a contact _ID, and getContact reads the data rows of that
 * _ID into a ContactInfo, which hasContactName uses to test for a display name.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Models.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactsHelper {

	/**
	 * Returns "" without contacts permission, null when nothing matches, otherwise a lookup key. A
	 * data lookup that yields exactly one key wins at once; zero or several keys go on to the
	 * email check.
	 */
	public static String findLookupKey(String lookupData, String phoneNumber,
			String emailLookup, Context cont) {
		ContentResolver contentResolver = cont.getContentResolver();

		if (!PermissionHelper.hasContactsPermission(cont)) {
			return "";
		}

		String lookup_key = null;

		// FIND ALL LOOKUP KEYS
		List<String> aListLookUpKeys = null;
		if (lookupData != null && lookupData.length() > 0) {
			aListLookUpKeys = ContactsHelper.getLookupKeys(contentResolver,
					lookupData);
		}
		if (aListLookUpKeys != null && aListLookUpKeys.size() == 1) {
			return aListLookUpKeys.get(0);
		}

		// CHECK ALL EMAILS, IF CONTACT LOOK UP KEY is contained in
		// aListLookUpKeys
		if (emailLookup != null && emailLookup.length() > 0
				&& aListLookUpKeys != null) {
			// Each email's key must also appear among the data lookup keys; when lookupData was
			// empty the list is null and this step is skipped, and an empty list can never match.
			List<String> aListEmails = ContactInfo.splitList(emailLookup);
			for (String aEmail : aListEmails) {
				lookup_key = ContactsHelper.getLookupKeyByEmail(contentResolver,
						aEmail);
				for (String aLK : aListLookUpKeys) {
					if (aLK != null && aLK.equals(lookup_key)) {
						return lookup_key;
					}
				}
			}
		}

		// lookup_key still holds the key of the last email tried, so if that key was non-null but
		// absent from the data lookup list, phones are skipped and that key is returned; e.g. data
		// keys A and B with email key C return C.
		if (lookup_key == null) {
			if (phoneNumber != null && phoneNumber.length() > 0) {
				try {
					List<String> aListPhones = ContactInfo.splitList(phoneNumber);
					// Phones are tried in order and the first number that matches a contact wins.
					for (String aListPhone : aListPhones) {
						lookup_key = ContactsHelper.getLookupKeyByPhoneNumber(
								contentResolver, aListPhone);
						if (lookup_key != null) {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return lookup_key;
	}

	/**
	 * A null contactID gives false without a query; otherwise the whole contact is read just to
	 * test displayName.
	 */
	public static boolean hasContactName(ContentResolver cont_res,
			String contactID) {
		if (contactID != null) {
			ContactInfo aContact = ContactsHelper.getContact(cont_res,
					contactID);
			if (CommonUtils.isNotEmpty(aContact.displayName)) {
				return true;
			}
		}
		return false;
	}

	public static String getContactId(ContentResolver cont_res,
			String lookup_key) {
		Uri uri_contact;
		String contact_id = "";

		// lookupContact resolves the lookup key to a contact URI; the query then takes the first
		// non-null _ID. No row, a null cursor or any exception leaves the result empty rather than
		// null.
		uri_contact = ContactsContract.Contacts.lookupContact(cont_res,
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
						lookup_key));
		String[] projection = new String[] { ContactsContract.Contacts._ID };

		if (cont_res == null) {
			return "";
		}

		try {
			Cursor cursor = cont_res.query(uri_contact, projection, null, null, null);
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					String contactID = "";
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						contactID = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Contacts._ID));
						if (contactID != null) {
							break;
						}
					}
					contact_id = contactID;
				} finally {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			contact_id = "";
		}
		return CommonUtils.nullToEmpty(contact_id);
	}

	public static ContactInfo getContact(ContentResolver cont_res, String contactID) {

		Cursor pCur;
		// Phone.NUMBER, TYPE and LABEL are the generic DATA1, DATA2 and DATA3 columns, so indexes
		// 1 to 3 hold the value, type code and label for every MIME type read below.
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.MIMETYPE,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, };

		String selection = ContactsContract.Data.CONTACT_ID + " = ?";
		String[] selectionArgs = new String[] { contactID };

		pCur = cont_res.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs,
				null);

		ContactInfo aContact = new ContactInfo();

		String mimeType;

		try {
			pCur.moveToFirst();

			CommonUtils.logDebug("getContact by contactID " + pCur.getCount());

			for (; pCur.isAfterLast() == false; pCur.moveToNext()) {

				// Rows with a null value are skipped. Single-valued kinds such as name, nickname
				// and note keep the last row seen; phones, emails and websites accumulate.
				if (!pCur.isNull(1)) {

					mimeType = pCur.getString(0);
					String data = pCur.getString(1);
					CommonUtils.logDebug("getContact_ByContactId mimeType " + mimeType);
					CommonUtils.logDebug("getContact_ByContactId data " + data);

					if (mimeType.equals("vnd.android.cursor.item/name")) {
						aContact.displayName = data;
					} else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
						aContact.phoneNumbers.add(data);
					} else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
						aContact.emails.add(data);
					} else if (mimeType.equals("vnd.android.cursor.item/nickname")) {
						aContact.nickname = data;
					} else if (mimeType.equals("vnd.android.cursor.item/note")) {
						aContact.notes = data;
					} else if (mimeType.equals("vnd.android.cursor.item/website")) {
						aContact.websites.add(data);
					} else if (mimeType.equals("vnd.android.cursor.item/contact_event")) {
						// Column 2 holds the type, column 3 the label
						String label = pCur.getString(3);
						int typeCode = pCur.getInt(2);
						String myEventType = "";
						// Event type codes map to fixed words; any other code is passed on as an
						// empty type.
						if (typeCode == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
							myEventType = "ANNIVERSARY";
						} else if (typeCode == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
							myEventType = "BIRTHDAY";
						} else if (typeCode == ContactsContract.CommonDataKinds.Event.TYPE_OTHER) {
							myEventType = "OTHER";
						} else if (typeCode == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
							myEventType = "CUSTOM";
						}
						aContact.addEvent(data,
								myEventType, label);
					} else if (mimeType.equals("vnd.android.cursor.item/postal-address_v2")) {
						String label = pCur.getString(3);
						// Address type codes: 1 home, 2 work, 3 other, 0 custom.
						int typeCode = pCur.getInt(2);
						String myEventType = "";
						if (typeCode == 1) {
							myEventType = "HOME";
						} else if (typeCode == 2) {
							myEventType = "WORK";
						} else if (typeCode == 0) {
							myEventType = "CUSTOM";
						} else if (typeCode == 3) {
							myEventType = "OTHER";
						}
						aContact.addAddress(data,
								myEventType, label);
					}

				}

			}

		} catch (Exception ex) {
			// A failure part way through is only printed, so the caller gets whatever fields were
			// filled before it.
			ex.printStackTrace();
		} finally {
			pCur.close();
		}

		return aContact;
	}

	private static Cursor queryEmailLookup(ContentResolver contentResolver,
			String email) {
		// Matches the exact email text among contacts in visible groups, newest data row first,
		// and returns the cursor already on its first row.
		Cursor c = contentResolver.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.LOOKUP_KEY },
				ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP + "='1' AND "
						+ ContactsContract.CommonDataKinds.Email.DATA + "=?",
				new String[] { email }, ContactsContract.CommonDataKinds.Phone._ID
						+ " DESC");

		c.moveToFirst();
		return c;

	}

	private static Cursor queryDataLookup(ContentResolver cont, String data1) {
		// DATA1 is compared regardless of MIME type, so the value may match a phone number, email,
		// name or any other kind stored in that column.
		Cursor c = cont.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.LOOKUP_KEY },
				ContactsContract.Data.DATA1 + " = ?", new String[] { data1 },
				ContactsContract.Contacts._ID + " DESC");

		c.moveToFirst();
		return c;

	}

	private static String getLookupKeyByEmail(ContentResolver contentResolver,
			String email) {
		// Returns the first non-null lookup key in the query's order, or null when no row matches.
		Cursor c = queryEmailLookup(contentResolver, email);
		String lookupKey = null;

		if (c != null) {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				lookupKey = c.getString(c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
				if (lookupKey != null) {
					break;
				}
			}
			c.close();
		}

		return lookupKey;
	}

	private static List<String> getLookupKeys(ContentResolver contentResolver,
			String numOrEmail) {
		// Keeps every row's key, nulls and duplicates included, so one contact with the value in
		// two rows yields [K, K], which has size 2 and makes findLookupKey go on to its email
		// step.
		List<String> rslt = new ArrayList<String>();
		String lookupKey = null;

		Cursor c = queryDataLookup(contentResolver, numOrEmail);
		if (c != null) {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				lookupKey = c.getString(c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
				rslt.add(lookupKey);

			}
			c.close();
		}

		return rslt;
	}

	private static String getLookupKeyByPhoneNumber(ContentResolver contentResolver,
			String phoneNumber) {
		// PhoneLookup's filter URI uses the provider's phone-number matching rather than plain
		// text equality; Uri.encode keeps characters such as + or # from breaking the path.
		Cursor c = contentResolver.query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(phoneNumber)),
				new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null,
				null);
		String lookupKey = null;

		if (c != null) {
			c.moveToFirst();
			int index_lookup_key = c.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);

			CommonUtils.logDebug("getLookupKeyByPhoneNumber index_lookup_key " + index_lookup_key);
			if (index_lookup_key != -1) {
				for (; !c.isAfterLast(); c.moveToNext()) {
					lookupKey = c.getString(index_lookup_key);
					if (lookupKey != null) {
						break;
					}
				}
			}
			c.close();
		}

		return lookupKey;
	}

}
