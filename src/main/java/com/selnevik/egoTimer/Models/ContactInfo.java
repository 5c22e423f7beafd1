/*
 * Builds a contact record from the Android contacts provider. loadContactFromIntent reads the
 * picked contact's row, then fills emails, phones and events through separate queries keyed by
 * that contact id. The add methods fill the same lists by hand. toJson flattens every list into
 * one string. A plain list is joined with ")}%&$(" after each item, and the fields of an event or
 * address are separated by "{{^}}". splitList reverses the plain-list join. One scratch buffer is
 * shared by the three serializers; each clears it first and copies out a String before returning.
 */
package com.selnevik.egoTimer.Models;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.selnevik.egoTimer.Cloud.ContactsHelper;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactInfo {


    public String contactId;
    public String lookupKey;
    public String displayName;
    public String nickname;
    
    
    public List<String> phoneNumbers = new ArrayList<String>();
    public List<String> emails = new ArrayList<String>();
    
    public List<String> websites = new ArrayList<String>();

    public List<ContactEvent> events = new ArrayList<ContactEvent>();

    public List<ContactAddress> addresses = new ArrayList<ContactAddress>();
    
    public String notes;

    public String organization;
    
    
    /**
     * Shared scratch buffer for joinList, serializeAddresses and serializeEvents. Each clears it
     * with setLength(0) and returns toString(), so a returned string is a snapshot that later
     * calls do not change.
     */
    StringBuffer serializeBuffer =  new StringBuffer();

	/**
	 * Returns at most one contact. The list is empty when the query cursor is null or has no rows,
	 * and only the first row is read.
	 */
	public static List<ContactInfo> loadContactFromIntent(Intent data,
			ContentResolver cr) {
		List<ContactInfo> resultName = new ArrayList<ContactInfo>();
        Uri contactData = data.getData();
        Cursor c =  cr.query(contactData, null, null, null, null);
        if (c != null){
        	// On an empty cursor, moveToFirst finds no row, and the getCount check below keeps the
        	// column reads from running.
        	c.moveToFirst();

        	if (c.getCount() > 0) {
        		ContactInfo o = new ContactInfo();
        		String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
        		
        		o.contactId = contactId;
        		o.lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        		o.displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        		
        		// The three follow-up queries use the _ID just read. Nickname, websites,
        		// addresses, notes and organization keep their defaults here.
        		o.emails = queryEmails(contactId, cr);
        		o.phoneNumbers = queryPhones(contactId, cr);
        		o.events = queryEvents(o.contactId, cr);
        		
        		resultName.add(o);

        	}

        	c.close();
        }
        return resultName;
	}

	/**
	 * Returns the non-empty Email.DATA values of every row whose CONTACT_ID equals id, in cursor
	 * order, with duplicates kept.
	 */
	public static List<String> queryEmails(String id, ContentResolver cr) {
		List<String> result =  new ArrayList<String>();
		
		
		String[] PROJECTION = new String[] {
			    Email.DATA};
			
			// The id is bound to the "?" placeholder through selectionArgs rather than
			// concatenated into the selection.
			String contactEmailSelection = Email.CONTACT_ID + " = ?";
			
			String[] selectionArgs = new String[] {id};
			
			Cursor emailCur = cr.query(
				    Email.CONTENT_URI,
				    PROJECTION,          
				    contactEmailSelection,    
				    selectionArgs,        
				    null);
			emailCur.moveToFirst();
			// With zero rows, moveToFirst leaves the cursor after the last row, so the loop body
			// never runs.
			while (emailCur.isAfterLast() == false) {
				
				
				
				String emailAddress = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
				if(emailAddress != null && emailAddress.length() > 0)
				{
					result.add(emailAddress);
				}
						
				
				emailCur.moveToNext();
			}
			emailCur.close();
			
			
			return result;
	}
	
	/**
	 * Writes the delimiter after every item, including the last. For example, ["a","b"] gives
	 * "a)}%&$(b)}%&$(". A null list gives "", and a null item is appended as "null".
	 */
	private String joinList(List<String> lst) {
		String ok = "";
		if (lst != null) {

			serializeBuffer.setLength(0);
			for (String s : lst) {
				serializeBuffer.append(s);
				serializeBuffer.append(")}%&$(");
			}

			ok = serializeBuffer.toString();
		}
		
		return ok;
	}
	
	/**
	 * Reverses joinList. A string with no delimiter becomes a one-item list. Trace for
	 * "a)}%&$(b)}%&$(": the delimiter is found at 1, so "a" is added and s becomes "b)}%&$("; "b"
	 * is added next; then the index 7 reaches the length 7, and [a, b] is returned.
	 */
	public static List<String> splitList(String s) {
		List<String> ok = new ArrayList<String>();
		if (s != null) {
			
			int delimIndex = s.indexOf(")}%&$(", 0);
			if (delimIndex == -1) {
				// only one item in s
				ok.add(s);
			} else {
				try {

					while (true) {

						// A delimiter at position 0 (a leading or doubled delimiter) ends the
						// loop. So does finding no further delimiter.
						if (delimIndex == 0 || delimIndex == -1)
							break;

						String r = s.substring(0, delimIndex);
						if (r.length() > 0)
							ok.add(r);

						// Skips the six-character delimiter. If that reaches the end, the whole
						// string was consumed and the list is returned at once.
						delimIndex += ")}%&$(".length();
						if (delimIndex >= s.length())
							return ok;
						s = s.substring(delimIndex);

						delimIndex = s.indexOf(")}%&$(", 0);
					}

					// trailing item without a delimiter
					if (s.length() > 2) {
						// Text after the last delimiter is kept only when it is longer than two
						// characters.
						ok.add(s);
					}

				} catch (Exception e){
					e.printStackTrace();
				}
			}

		}

		return ok;
	}
	
	/**
	 * Queries the generic Data table, filtered by both contact id and the event MIME type, so only
	 * event rows come back. Rows with an empty start date are skipped.
	 */
	public static  List<ContactEvent> queryEvents(String contactId, ContentResolver cr){
		List<ContactEvent> lst = new ArrayList<ContactEvent>();
		
		String[] PROJECTION = new String[] {
				   ContactsContract.CommonDataKinds.Event.START_DATE,
				   ContactsContract.CommonDataKinds.Event.TYPE, 
					ContactsContract.CommonDataKinds.Event.LABEL
					};

		// The order must match the placeholders: contact id first, then MIME type.
		String[] params = new String[] { contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
		
		Cursor events = cr.query(ContactsContract.Data.CONTENT_URI,
				PROJECTION, 
				ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ", 
				params, 
				null);

		if (events != null) {
			events.moveToFirst();
			
			while(events.isAfterLast() == false){
				
				String startDate = events.getString(events.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
				String eventType = events.getString(events.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
				String eventlabel = events.getString(events.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));

				if (CommonUtils.isNotEmpty(startDate)){
					ContactEvent e =
							new ContactEvent();
					e.startDate = startDate;
					e.eventType = eventType;
					e.eventLabel = eventlabel;
					
					lst.add(e);	
				}
				
				events.moveToNext();
				
			}
			events.close();
		}
		
		return lst;
	}
	
	/**
	 * Returns every Phone.NUMBER for the contact in cursor order. Unlike queryEmails, it does not
	 * filter out null or empty values.
	 */
	public static List<String> queryPhones(String id, ContentResolver cr) {
		List<String> result =  new ArrayList<String>();
		
		
		String[] PROJECTION = new String[] {
				Phone.NUMBER
				};
				String contactPhoneSelection = Phone.CONTACT_ID + " = ?";
				String[] selectionArgs = new String[] {id};
				Cursor phoneCur = cr.query(
					    Phone.CONTENT_URI,
					    PROJECTION,        
					    contactPhoneSelection,       
					    selectionArgs,  
					    null);

				phoneCur.moveToFirst();
				while (phoneCur.isAfterLast() == false) {
					String phoneValue = phoneCur.getString(phoneCur.getColumnIndex(Phone.NUMBER));
					
					result.add(phoneValue);
							
					phoneCur.moveToNext();
				}
				phoneCur.close();
					
			
			return result;
	}
	
	/**
	 * Writes each address as type{{^}}label{{^}}value followed by the list delimiter. For example,
	 * ("x","y","z") gives "x{{^}}y{{^}}z)}%&$(".
	 */
	public String serializeAddresses() {
		String ok = "";
		if (addresses != null) {
			serializeBuffer.setLength(0);
			for (ContactAddress a : addresses) {
				
				serializeBuffer.append(a.type);
				serializeBuffer.append("{{^}}");
				serializeBuffer.append(a.label);
				serializeBuffer.append("{{^}}");
				serializeBuffer.append(a.value);
				serializeBuffer.append(")}%&$(");

			}
			
			ok = serializeBuffer.toString();
		}
		
		
		return ok; 
	}
	
	/**
	 * Ignores null, but still adds empty strings.
	 */
	public void addEmail(String em) {
		if (em != null)
			emails.add(em);

	}
	
	public void addEvent(String startDtValue, String eventType,
			String eventLabel) {
		ContactEvent e = new ContactEvent();
		e.startDate = startDtValue;
		e.eventType = eventType;
		e.eventLabel = eventLabel;
		events.add(e);
	}
	
	/**
	 * Uses the same layout as serializeAddresses, with start date, type and label in that order.
	 */
	public String serializeEvents() {
		String ok = "";
		
		if (events != null) {
			serializeBuffer.setLength(0);
			for(ContactEvent e: events) {
				serializeBuffer.append(e.startDate);
				serializeBuffer.append("{{^}}");
				serializeBuffer.append(e.eventType);
				serializeBuffer.append("{{^}}");
				serializeBuffer.append(e.eventLabel);
				serializeBuffer.append(")}%&$(");
			}
			
			ok = serializeBuffer.toString();
		}
		
		return ok;
	}

	public void addAddress(String type, String label, String value) {
		ContactAddress ca = new ContactAddress();
		ca.type = type;
		ca.label = label;
		ca.value = value;
		addresses.add(ca);

	}
	
	/**
	 * Returns the first non-empty email, or "" when there is none.
	 */
	public String getFirstEmail(){
		String email = "";
		if (emails == null) {
			return "";
		} else {
			for (String em : emails) {
				if (CommonUtils.isNotEmpty(em)) {
					email = em;
					break;
				}
			}
		}
		
		
		return email;
	}
	
	/**
	 * Turns contactId into a provider id through ContactsHelper.getContactId. It then opens that
	 * contact's photo stream under Contacts.CONTENT_URI. It returns null when the id is empty or
	 * the contact has no photo.
	 */
	public static Bitmap loadContactPhoto(Context mContext, String contactId) {
        ContentResolver contentResolver = mContext.getContentResolver();
        if (contentResolver == null){
            contentResolver = mContext.getContentResolver();
        }

        String id = ContactsHelper.getContactId(contentResolver, contactId);
        Log.e("", "getContactImage contactID " + id);

		if (CommonUtils.isNotEmpty(id)) {
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(contentResolver, Uri
							.withAppendedPath(
									ContactsContract.Contacts.CONTENT_URI,
									String.valueOf(id)));
			if (input != null) {
				// The stream is closed after decoding. A close failure is only printed, and the
				// decoded bitmap is still returned.
				BufferedInputStream buf = new BufferedInputStream(input);
				Bitmap my_btmp = BitmapFactory.decodeStream(buf);
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return my_btmp;
			}
			
		}

		return null;
    }
	
	/**
	 * contactId, lookupKey and organization are not written. Any exception from put is printed,
	 * and the partly filled object is returned.
	 */
	public JSONObject toJson(){
		JSONObject result = new JSONObject();
		try {
			result.put("name", CommonUtils.nullToEmpty(displayName));
			result.put("nickname", CommonUtils.nullToEmpty(nickname));
			
			result.put("phone_numbers", joinList(phoneNumbers));
			result.put("email_addresses", joinList(emails));
			result.put("websites", joinList(websites));
			
			result.put("events", serializeEvents());
			result.put("addresses", serializeAddresses());
			
			result.put("notes", CommonUtils.nullToEmpty(notes));
			
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	

}
