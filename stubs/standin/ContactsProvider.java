/*
 * Stand-in for the phone's contacts database (a device part): a ContentProvider for authority
 * com.android.contacts that answers the queries the app makes (groups summary, contacts, phone
 * lookup by number, data rows) from what was put into it through insert; it has no contacts of its
 * own. A test or a run registers it with Robolectric.setupContentProvider; the app's manifest does
 * not declare it.
 *
 * insert(Groups.CONTENT_URI, title) gives the group's uri; insert(Contacts.CONTENT_URI,
 * display_name) gives a uri that ends in the contact's lookup key; insert(Data.CONTENT_URI,
 * lookup, mimetype, data1) adds a phone number or a group membership to that contact.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {
	private static final int GROUPS = 1;
	private static final int GROUPS_SUMMARY = 2;
	private static final int CONTACTS = 3;
	private static final int PHONE_LOOKUP = 4;
	private static final int DATA = 5;

	private static final UriMatcher _matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		_matcher.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
		_matcher.addURI(ContactsContract.AUTHORITY, "groups_summary", GROUPS_SUMMARY);
		_matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		_matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		_matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
	}

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		_db.execSQL("create table groups (_id integer primary key autoincrement, title text)");
		_db.execSQL("create table contacts (_id integer primary key autoincrement, lookup text, display_name text, has_phone_number integer default 0)");
		_db.execSQL("create table data (_id integer primary key autoincrement, lookup text, mimetype text, data1 text)");
		// summ_phones counts the members of each group that have a phone number
		_db.execSQL("create view groups_summary as select _id, title, (select count(*) from data join contacts using (lookup)"
				+ " where data.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' and data.data1 = groups._id"
				+ " and contacts.has_phone_number = 1) as summ_phones from groups");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (_matcher.match(uri)) {
		case GROUPS_SUMMARY:
			return _db.query("groups_summary", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACTS:
			return _db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONE_LOOKUP:
			// the contacts that have this number, however it is written
			String where = DatabaseUtils.concatenateWhere("lookup in (select lookup from data where mimetype = ? and data1 = ?)", selection);
			// Numbers match only when they are equal once normalized, unlike the real provider's
			// looser phone lookup.
			String[] args = { Phone.CONTENT_ITEM_TYPE, PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment()) };
			if (selectionArgs != null) args = DatabaseUtils.appendSelectionArgs(args, selectionArgs);
			return _db.query("contacts", projection, where, args, null, null, sortOrder);
		case DATA:
			return _db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (_matcher.match(uri)) {
		case GROUPS:
			return ContentUris.withAppendedId(uri, _db.insert("groups", null, values));
		case CONTACTS:
			long id = _db.insert("contacts", null, values);
			_db.execSQL("update contacts set lookup = 'lookup-' || _id where _id = ?", new Object[] { id });
			return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "lookup-" + id);
		case DATA:
			ContentValues d = new ContentValues(values);
			if (Phone.CONTENT_ITEM_TYPE.equals(d.getAsString("mimetype"))) {
				d.put("data1", PhoneNumberUtils.normalizeNumber(d.getAsString("data1")));
				_db.execSQL("update contacts set has_phone_number = 1 where lookup = ?", new Object[] { d.getAsString("lookup") });
			}
			return ContentUris.withAppendedId(uri, _db.insert("data", null, d));
		default:
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and returns 0, unlike the real contacts provider, which updates rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and returns 0, unlike the real contacts provider.
		return 0;
	}
}
