package com.selnevik.egoTimer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts, android.provider.
 * ContactsContract), which Robolectric lacks. Raw contacts and their data rows (names, phone numbers,
 * e-mail and postal addresses, events such as birthdays, photos) are kept in SQLite; each raw contact
 * makes one contact, named by its structured name. It answers the contacts, lookup, photo, data,
 * phones, e-mails, postal addresses and phone-lookup queries the app runs, and takes inserts of raw
 * contacts and data. Registered by DeviceProviders.register().
 */
public class ContactsProviderStub extends ContentProvider {

	private static final int CONTACTS = 1, CONTACTS_ID = 2, LOOKUP = 3, LOOKUP_ID = 4, PHOTO = 5, RAW_CONTACTS = 6,
			DATA = 7, DATA_ID = 8, PHONES = 9, EMAILS = 10, POSTALS = 11, PHONE_LOOKUP = 12;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(a, "contacts/#/photo", PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/postals", POSTALS);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts_provider_stub.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup, display_name,"
						+ " photo_id INTEGER, in_visible_group INTEGER DEFAULT 1, starred INTEGER DEFAULT 0,"
						+ " has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name, account_type, deleted INTEGER DEFAULT 0)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER, mimetype, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0");
				for (int i = 1; i <= 15; i++) {
					data.append(", data").append(i);
				}
				db.execSQL(data.append(")").toString());
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
						+ " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
						+ " contacts.lookup AS lookup, contacts.display_name AS display_name, contacts.photo_id AS photo_id,"
						+ " contacts.in_visible_group AS in_visible_group, contacts.starred AS starred"
						+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
						+ " JOIN contacts ON raw_contacts.contact_id = contacts._id WHERE raw_contacts.deleted = 0");
				db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, lookup, display_name, photo_id,"
						+ " in_visible_group, starred, data1 AS number, data2 AS type, data3 AS label, _id AS data_id"
						+ " FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the device's contacts provider, which returns the URI's
		// MIME type, such as ContactsContract.Contacts.CONTENT_TYPE.
		return null;
	}

	private static String and(String condition, String selection) {
		return selection == null || selection.length() == 0 ? condition : condition + " AND (" + selection + ")";
	}

	private static String[] args(String[] first, String[] rest) {
		if (rest == null) {
			return first;
		}
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		List<String> path = uri.getPathSegments();
		String table;
		String where = selection;
		String[] whereArgs = selectionArgs;
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				table = "contacts";
				break;
			case CONTACTS_ID:
				table = "contacts";
				where = and("_id=?", selection);
				whereArgs = args(new String[]{path.get(1)}, selectionArgs);
				break;
			case LOOKUP:
				table = "contacts";
				where = and("lookup=?", selection);
				whereArgs = args(new String[]{path.get(2)}, selectionArgs);
				break;
			case LOOKUP_ID:
				table = "contacts";
				where = and("_id=?", selection);
				whereArgs = args(new String[]{path.get(3)}, selectionArgs);
				break;
			case PHOTO:
				table = "view_data";
				where = and("contact_id=? AND mimetype=?", selection);
				whereArgs = args(new String[]{path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, selectionArgs);
				break;
			case DATA:
				table = "view_data";
				break;
			case DATA_ID:
				table = "view_data";
				where = and("_id=?", selection);
				whereArgs = args(new String[]{path.get(1)}, selectionArgs);
				break;
			case PHONES:
			case EMAILS:
			case POSTALS:
				table = "view_data";
				int match = MATCHER.match(uri);
				where = and("mimetype=?", selection);
				whereArgs = args(new String[]{match == PHONES ? Phone.CONTENT_ITEM_TYPE : match == EMAILS
						? Email.CONTENT_ITEM_TYPE : StructuredPostal.CONTENT_ITEM_TYPE}, selectionArgs);
				break;
			case PHONE_LOOKUP:
				table = "view_phone_lookup";
				List<String> ids = matchingNumbers(db, path.get(1));
				StringBuilder in = new StringBuilder("data_id IN (");
				for (int i = 0; i < ids.size(); i++) {
					in.append(i == 0 ? "?" : ",?");
				}
				where = and(in.append(")").toString(), selection);
				whereArgs = args(ids.toArray(new String[0]), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		if (sortOrder != null) {
			// The device's SQLite knows the LOCALIZED collation; here names are sorted without case.
			sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		}
		Cursor c = db.query(table, projection, where, whereArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/** Phone data rows whose number matches, comparing digits and at least the last seven of them. */
	private static List<String> matchingNumbers(SQLiteDatabase db, String number) {
		String wanted = number.replaceAll("[^0-9]", "");
		List<String> ids = new ArrayList<>();
		Cursor c = db.query("data", new String[]{"_id", "data1"}, "mimetype=?", new String[]{Phone.CONTENT_ITEM_TYPE},
				null, null, null);
		while (c.moveToNext()) {
			String digits = c.getString(1) == null ? "" : c.getString(1).replaceAll("[^0-9]", "");
			int common = Math.min(digits.length(), wanted.length());
			if (common > 0 && (digits.equals(wanted) || (common >= 7 && digits.endsWith(wanted.substring(wanted.length() - common))
					&& wanted.endsWith(digits.substring(digits.length() - common))))) {
				ids.add(c.getString(0));
			}
		}
		c.close();
		return ids;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		ContentValues v = new ContentValues(values);
		long id;
		if (match == RAW_CONTACTS) {
			ContentValues contact = new ContentValues();
			long contactId = db.insert("contacts", "display_name", contact);
			contact.put("lookup", "0r" + contactId);
			db.update("contacts", contact, "_id=?", new String[]{Long.toString(contactId)});
			v.put("contact_id", contactId);
			id = db.insert("raw_contacts", null, v);
		} else if (match == DATA) {
			id = db.insert("data", null, v);
			String contactId = contactOf(db, v.getAsString("raw_contact_id"));
			ContentValues contact = new ContentValues();
			String mimetype = v.getAsString("mimetype");
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				String name = v.getAsString(StructuredName.DISPLAY_NAME);
				if (name == null) {
					String given = v.getAsString(StructuredName.GIVEN_NAME);
					String family = v.getAsString(StructuredName.FAMILY_NAME);
					name = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
				}
				contact.put("display_name", name);
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
				contact.put("has_phone_number", 1);
			} else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
				contact.put("photo_id", id);
			}
			if (contact.size() > 0 && contactId != null) {
				db.update("contacts", contact, "_id=?", new String[]{contactId});
			}
		} else {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	private static String contactOf(SQLiteDatabase db, String rawContactId) {
		Cursor c = db.query("raw_contacts", new String[]{"contact_id"}, "_id=?", new String[]{rawContactId}, null, null, null);
		String id = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return id;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always throws, unlike the device's contacts provider, which updates the matching rows
		// and returns their count.
		throw new UnsupportedOperationException("The app does not change contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws, unlike the device's contacts provider, which deletes the matching rows
		// and returns their count.
		throw new UnsupportedOperationException("The app does not delete contacts");
	}
}
