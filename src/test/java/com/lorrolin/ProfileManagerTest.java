/*
 * Tests ProfileManager, the override rules of Profile.action, and LeftJoin. ProfileManager opens
 * on the profile in its "profile" extra; the expected list is the special rows DEFAULT, PRIVATE
 * and UNKNOWN, then groups with member counts, then contacts, and a tap opens a dialog whose radio
 * buttons set that row's override. The assertions read the database through count() and
 * Profile.action, so what the screen stores is checked directly, not only through its labels.
 */
package com.lorrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileManagerTest extends AppTestCase {
	private ProfileManager open(int profile) {
		return Robolectric.buildActivity(ProfileManager.class, new Intent().putExtra("profile", profile)).setup().get();
	}

	/**
	 * The where clause is pasted into the SQL as given; callers pass fixed literals. moveToFirst
	 * always has a row, since count(*) returns one.
	 */
	private int count(String table, String where) {
		Cursor c = db().rawQuery("select count(*) from " + table + " where " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void overridesAreListedStoredAndCleared() {
		long friends = addGroup("Friends");
		addContact("Bob", "555-9876");
		addContact("Ann", "555-1234", friends);
		ProfileManager a = open(1);
		ListView l = a.getListView();

		// Contacts are expected sorted by name, Ann before Bob though Bob was added first; Friends
		// (1) counts Ann, its only member.
		String[] names = { "DEFAULT", "PRIVATE", "UNKNOWN", "Friends (1)", "Ann", "Bob" };
		assertEquals(names.length, l.getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], rowText(l, i, android.R.id.text1));

		// Row 4 is Ann, still without an override.
		clickItem(l, 4);
		assertEquals("Currently: Clear (not set)", ((TextView)dialog().findViewById(R.id.labelCurrentSetting)).getText().toString());
		// the list redraws another row while the dialog is open
		rowText(l, 5, android.R.id.text1);
		click(dialog().findViewById(R.id.radioReject));
		// The negative button stores the chosen radio; the positive one clears the override.
		press(DialogInterface.BUTTON_NEGATIVE);
		// Ann's 555-1234 matches the caller 5551234 despite the dash.
		assertEquals(Action.REJECT, new Profile(app(), 1).action("5551234"));
		assertEquals("Reject", rowText(l, 4, R.id.text2));

		// Row 3 is the Friends group.
		clickItem(l, 3);
		click(dialog().findViewById(R.id.radioSilent));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Silent", rowText(l, 3, R.id.text2));

		clickItem(l, 4);
		assertEquals("Currently: Reject", ((TextView)dialog().findViewById(R.id.labelCurrentSetting)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// cleared: Ann falls back to her group's override
		assertEquals(Action.SILENT, new Profile(app(), 1).action("5551234"));
	}

	@Test
	public void soundSettingsAndFavouriteAreStored() {
		ProfileManager a = open(1);
		click(withText(a, "Sound Settings"));
		AlertDialog d = dialog();
		assertTrue(((android.widget.RadioButton)d.findViewById(R.id.radioRing)).isChecked());
		click(d.findViewById(R.id.radioVibrate));
		assertFalse(((android.widget.RadioButton)d.findViewById(R.id.radioRing)).isChecked());
		((SeekBar)d.findViewById(R.id.volume_ring)).setProgress(2);
		((SeekBar)d.findViewById(R.id.volume_system)).setProgress(3);
		((SeekBar)d.findViewById(R.id.volume_notif)).setProgress(4);
		press(DialogInterface.BUTTON_POSITIVE);

		// The dialog's action and three volumes land in Normal's row.
		assertEquals(1, count("profile", "_id = 1 and action = " + Action.VIBRATE.ordinal() + " and volume_ring = 2 and volume_system = 3 and volume_notif = 4"));
		assertEquals("Vibrate", text(a, R.id.ring_style));

		// The star toggles favorit to 1 and shows as selected.
		click(a.findViewById(R.id.favorit));
		assertEquals(1, count("profile", "_id = 1 and favorit = 1"));
		assertTrue(a.findViewById(R.id.favorit).isSelected());
	}

	@Test
	public void menuAddsRenamesClearsAndDeletesProfiles() {
		// Menu item 3 removes every override of the open profile.
		addOverride(1, Profile.DEFAULT, Action.SILENT);
		ProfileManager a = open(1);

		shadowOf(a).clickMenuItem(3);
		assertEquals(0, count("contact_override", "profile_id = 1"));

		// Item 1 adds a profile named from the dialog's EditText, with RING and the normal default
		// volumes.
		shadowOf(a).clickMenuItem(1);
		((EditText)shadowOf(dialog()).getView()).setText("Quiet");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count("profile", "name = 'Quiet' and action = " + Action.RING.ordinal() + " and volume_ring = " + ConfigData.DefaultVolumes.vol_ring_norm));

		shadowOf(a).clickMenuItem(4);
		((EditText)shadowOf(dialog()).getView()).setText("Meeting");
		press(DialogInterface.BUTTON_POSITIVE);
		// The rename changed id 2, the profile just added, so adding moves the screen onto it;
		// item 2 then deletes that one and leaves Normal.
		assertEquals(1, count("profile", "name = 'Meeting' and _id = 2"));

		shadowOf(a).clickMenuItem(2);
		assertEquals(0, count("profile", "_id = 2"));
		assertEquals(1, count("profile", "_id = 1"));
	}

	@Test
	public void actionResolvesContactGroupDefaultPrivateAndUnknown() {
		long friends = addGroup("Friends");
		String ann = addContact("Ann", "555-1234", friends);
		addContact("Bob", "555-9876", friends);
		String cat = addContact("Cat", "555-0000");
		addContact("Dan", "555-1111");
		int p = addProfile("Test", Action.VIBRATE, 3, false);
		addOverride(p, ann, Action.REJECT);
		addOverride(p, ProfileManager.GROUP_PREFIX + friends, Action.HANGUP);
		addOverride(p, cat, Action.OVERRIDE_BYPASS);

		// nothing else set: DEFAULT, PRIVATE and UNKNOWN are the profile's own action
		Profile profile = new Profile(app(), p);
		// Spaces in the caller number are ignored too; Ann's own REJECT beats her group's HANGUP.
		assertEquals(Action.REJECT, profile.action("555 1234"));
		// Bob has no own override, so his group's HANGUP applies.
		assertEquals(Action.HANGUP, profile.action("5559876"));
		// Cat's OVERRIDE_BYPASS gives the profile's own action; it still does after DEFAULT is set
		// below.
		assertEquals(Action.VIBRATE, profile.action("5550000"));
		assertEquals(Action.VIBRATE, profile.action("5551111"));
		assertEquals(Action.VIBRATE, profile.action("5552222"));
		assertEquals(Action.VIBRATE, profile.action(""));

		addOverride(p, Profile.DEFAULT, Action.SILENT);
		profile = new Profile(app(), p);
		// DEFAULT now covers a contact with no override and an unlisted number.
		assertEquals(Action.SILENT, profile.action("5551111"));
		assertEquals(Action.SILENT, profile.action("5552222"));
		// A null caller also falls to DEFAULT.
		assertEquals(Action.SILENT, profile.action(null));
		assertEquals(Action.VIBRATE, profile.action("5550000"));

		addOverride(p, Profile.UNKNOWN, Action.RING);
		addOverride(p, Profile.PRIVATE, Action.REJECT);
		profile = new Profile(app(), p);
		// Once UNKNOWN is set, an unlisted number takes it, while Dan, a known contact, keeps
		// DEFAULT.
		assertEquals(Action.RING, profile.action("5552222"));
		// An empty number is treated as private.
		assertEquals(Action.REJECT, profile.action(""));
		assertEquals(Action.SILENT, profile.action("5551111"));
	}

	@Test
	public void leftJoinGivesNothingForALeftRowWithoutARightRowOrARightValue() {
		MatrixCursor left = new MatrixCursor(new String[] { "lookup", "display_name" });
		left.addRow(new Object[] { "a", "Ann" });
		left.addRow(new Object[] { "b", "Bob" });
		left.addRow(new Object[] { "c", "Cat" });
		MatrixCursor right = new MatrixCursor(new String[] { "contact_id", "action_id" });
		right.addRow(new Object[] { "a", 6 });
		right.addRow(new Object[] { "c", null });
		LeftJoin j = new LeftJoin(left, right, "lookup", "contact_id");
		j.requery();
		// Prefixed names with the left columns first: lookup 0, display_name 1, contact_id 2, so
		// action_id is 3.
		int action = j.getColumnIndex(LeftJoin.RIGHT + "action_id");
		assertEquals(3, action);

		// Ann has a matching right row holding 6.
		j.moveToPosition(0);
		assertEquals(6, j.getInt(action));
		assertFalse(j.isNull(action));
		// Bob has no right row: the right column reads as null, and getInt gives 0.
		j.moveToPosition(1);
		assertEquals("Bob", j.getString(j.getColumnIndex(LeftJoin.LEFT + "display_name")));
		assertEquals(0, j.getInt(action));
		assertNull(j.getString(action));
		assertTrue(j.isNull(action));
		// Cat's right row holds null, which reads the same as a missing row in every getter.
		j.moveToPosition(2);
		assertEquals(0, j.getInt(action));
		assertEquals(0, j.getLong(action));
		assertEquals(0, j.getDouble(action), 0);
		assertTrue(j.isNull(action));
	}
}
