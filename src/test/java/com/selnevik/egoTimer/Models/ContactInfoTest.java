package com.selnevik.egoTimer.Models;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.selnevik.egoTimer.stubs.DeviceProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The Birthdays screen's contact query against the device contacts' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

	@Test
	public void pickedContactCarriesItsBirthday() {
		DeviceProviders.register();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		insertData(resolver, raw, StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", null);
		insertData(resolver, raw, Event.CONTENT_ITEM_TYPE, "1815-12-10", Event.TYPE_BIRTHDAY);
		Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
				null, null, null);
		c.moveToFirst();
		Uri picked = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
		c.close();
		List<ContactInfo> contacts = ContactInfo.loadContactFromIntent(new Intent().setData(picked), resolver);

		assertEquals(1, contacts.size());
		ContactInfo contact = contacts.get(0);
		assertEquals("Ada Lovelace", contact.displayName);
		ContactEvent birthday = null;
		for (ContactEvent e : contact.events) {
			if (String.valueOf(Event.TYPE_BIRTHDAY).equals(e.eventType)) {
				birthday = e;
			}
		}
		assertEquals("1815-12-10", birthday.startDate);
	}

	private static void insertData(ContentResolver resolver, long raw, String mimetype, String data1, Integer type) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, mimetype);
		v.put(ContactsContract.Data.DATA1, data1);
		v.put(ContactsContract.Data.DATA2, type);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
	}
}
