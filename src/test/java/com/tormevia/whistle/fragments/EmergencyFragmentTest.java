/*
 * Drives the Emergency Contacts page of MainActivity under Robolectric against a live backend
 * reached through the AppTest helpers. Each test seeds users and Contacts rows over REST, signs
 * in, builds MainActivity and waits for the list to load. It then acts through the real views, the
 * phone-picker result, row buttons and popup menus. Results are checked both on screen (rows, the
 * empty view, toasts, notification 123) and on the server (Contacts, AlertsList, pushes, SMS). The
 * helpers share the activity, list and page fields, so open() must run before any helper that
 * reads them.
 */
package com.tormevia.whistle.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ViewSwitcher;

import com.parse.ParseUser;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.data.Contacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmergencyFragmentTest extends AppTest {

	/**
	 * Three fresh numbers per test, since JUnit builds a new instance for each test method; every
	 * account and row below is keyed by them, so data left by earlier tests does not match.
	 */
	private final String me = newPhone(), friend = newPhone(), other = newPhone();
	private MainActivity activity;
	private ListView list;
	private ViewSwitcher page;


	/** A user with a profile picture (and, with device, a phone signed in as them). */
	private static void user(String phone, boolean device) throws Exception {
		// The account's email is the phone plus "@example.com", the key Contacts rows use as
		// userName. The objectId from the create call addresses the follow-up PUT, which attaches
		// a Parse File pointer named pic-<phone>.png; the first test later matches that name
		// through profilepicUrl.
		String id = createUser(phone + "@example.com", "secret", "User " + phone, phone).getString("objectId");
		rest("PUT", "users/" + id, new JSONObject().put("profilepic",
				new JSONObject().put("__type", "File").put("name", "pic-" + phone + ".png")));
		// Only a user with device gets an installation. Its deviceToken "gcm-<phone>" is the
		// string the push assertions look for among recorded pushes.
		if (device)
			rest("POST", "installations", new JSONObject().put("installationId", UUID.randomUUID().toString())
					.put("deviceType", "android").put("pushType", "gcm").put("deviceToken", "gcm-" + phone)
					.put("device_id", phone).put("channels", new JSONArray().put("Alerts").put("Contacts")));
	}

	private static void contact(String owner, String phone) throws Exception {
		// A Contacts row belongs to its owner through the owner's email in userName, not through a
		// user pointer.
		rest("POST", "classes/Contacts", new JSONObject().put("userName", owner + "@example.com")
				.put("contactName", "Name " + phone).put("contactNumber", phone));
	}

	private void withAFriend() throws Exception {
		// The signed-up user has no device and exactly one contact, so the page must show a single
		// row before the test goes on.
		user(me, false);
		contact(me, friend);
		open(1);
	}

	/** Opens the Emergency Contacts page of the main screen and waits for its contacts. */
	private void open(int contacts) throws Exception {
		// Logs in only when no user is signed in, so a second open() in the same test reuses the
		// session.
		if (ParseUser.getCurrentUser() == null)
			ParseUser.logIn(me + "@example.com", "secret");
		// Committed before the activity is built, so the value is already stored when MainActivity
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
				.putBoolean("showcaseViewKey", false).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		list = (ListView) activity.findViewById(R.id.lvContacts);
		page = (ViewSwitcher) activity.findViewById(R.id.emgParentSwitcher);
		// With zero contacts there are no rows to count, so the wait is for the switcher's second
		// child, the view the deletion test also expects when the list is empty.
		idleUntil("the contacts", () -> contacts == 0 ? page.getDisplayedChild() == 1 : list.getChildCount() == contacts);
	}

	/** Adds a contact picked in the phone's contact picker; returns the dialog shown. */
	private Dialog pick(final String number, final String name) {
		activity.findViewById(R.id.addEmgContactLayout).performClick();
		return answer(number, name);
	}

	/** The contact picker answers the app's latest request with this phone number. */
	private Dialog answer(final String number, final String name) {
		// A single data row. The cursor registered for this URI answers any lookup: Phone.NUMBER
		// maps to column 0 and every other column to 1, and getString returns the number or the
		// name accordingly.
		Uri uri = Uri.parse("content://com.android.contacts/data/1");
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return Phone.NUMBER.equals(column) ? 0 : 1;
			}

			public String getString(int column) {
				return column == 0 ? number : name;
			}

			public void close() {
			}
		});
		// The cursor is installed before the result is delivered, because the activity reads the
		// picked row while handling receiveResult. The request taken here is the one started by
		// the latest click, whether from the add button or from a reselect button.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Phone.CONTENT_TYPE, intent.getType()); // a phone number, not a whole contact
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
		// The dialog is whatever dialog was shown last. For an empty number it is a reselect
		// prompt without the phone field.
		return ShadowDialog.getLatestDialog();
	}

	private View row(String phone) {
		// Has no end condition, so the phone must be in the list. Position i is used as a child
		// index, which assumes every row is laid out starting from the first.
		for (int i = 0; ; i++)
			if (((Contacts) list.getItemAtPosition(i)).getPhone().equals(phone))
				return list.getChildAt(i);
	}

	private PopupMenu menu(String phone) {
		// The row's delete button opens the popup menu that carries resend, location request and
		// delete.
		row(phone).findViewById(R.id.btnDeleteConfirm).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static String lastSms() {
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Null until some SMS has been sent in this test.
		return sms == null ? null : sms.getDestinationAddress();
	}

	private Object emptyNotification() {
		// Id 123 is the notification that asks the user to add emergency contacts; the boot test
		// reads the same id.
		return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(123);
	}

	@Test
	public void addsAUserAndANonUser() throws Exception {
		user(friend, true);
		user(me, false);
		open(0);
		// With no contacts yet the reminder notification is present.
		assertNotNull(emptyNotification());

		// The picker returns the friend's number with a +91 prefix and punctuation, and the dialog
		// is expected to show only the bare number. For example 5550001234 arrives as "+91 (555)
		// 000-1234" and must appear as 5550001234.
		Dialog add = pick("+91 (" + friend.substring(0, 3) + ") " + friend.substring(3, 6) + "-" + friend.substring(6), "Friend");
		assertEquals(friend, ((EditText) add.findViewById(R.id.tvContactPhoneNumber)).getText().toString());
		add.findViewById(R.id.btnContactAlertReselect).performClick();
		// Adding an app user also creates the reverse row: a Contacts row owned by the friend that
		// lists me, with my picture URL.
		idleUntil("the reverse row", () -> find("Contacts", new JSONObject().put("userName", friend + "@example.com")
				.put("contactNumber", me).put("profilepicUrl", new JSONObject().put("$regex", "pic-" + me))).size() == 1);
		// Other has no account, so adding them sends an SMS invite instead of a push.
		pick(other, "Other").findViewById(R.id.btnContactAlertReselect).performClick();
		idleUntil("the invite", () -> other.equals(lastSms()));
		idleUntil("my rows", () -> find("Contacts", new JSONObject().put("userName", me + "@example.com")).size() == 2);
		idleUntil("the push to the friend's phone", () -> pushes("User " + me + " has added you").toString()
				.contains("gcm-" + friend));
		// Once contacts exist the reminder is gone and the list, not the empty view, is displayed.
		assertNull(emptyNotification());
		assertEquals(0, page.getDisplayedChild());
		// Only the friend, who has an installation, gets the app-installed mark.
		idleUntil("the app mark", () -> row(friend).findViewById(R.id.appInstalled).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(other).findViewById(R.id.appInstalled).getVisibility());
	}

	@Test
	public void rowsCallTextAskLocationAndResendInvite() throws Exception {
		user(friend, true);
		user(me, false);
		contact(me, other);
		contact(me, friend);
		open(2);
		// Loading the list stores the contact count in preferences.
		assertEquals(2, activity.getSharedPreferences("MyPrefs", 0).getInt("contactsNumber", 0));

		row(friend).findViewById(R.id.call_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Calling goes through a chooser, so the tel: URI is on the wrapped EXTRA_INTENT, while
		// texting starts the sms: intent directly.
		assertEquals("tel:" + friend, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		row(friend).findViewById(R.id.text_button).performClick();
		assertEquals("sms:" + friend, shadowOf(activity).getNextStartedActivity().getDataString());

		PopupMenu popup = menu(friend);
		// For a contact who has the app, the first menu item (resend invite) ends up disabled.
		idleUntil("resend disabled", () -> !popup.getMenu().getItem(0).isEnabled());
		popup.getMenu().performIdentifierAction(R.id.locAsk, 0);
		idleUntil("the request", () -> find("AlertsList", new JSONObject().put("toNum", friend).put("fromNum", me)
				.put("request", "Location")).size() == 1);
		assertEquals(1, pushes("User " + me + " wants to know your location.").size());
		assertEquals("Location request sent", ShadowToast.getTextOfLatestToast());

		PopupMenu second = menu(other);
		assertTrue(second.getMenu().getItem(0).isEnabled());
		second.getMenu().performIdentifierAction(R.id.resendInviteMenu, 0);
		assertEquals(other, lastSms());

		// With the session ended the location request is refused, and the AlertsList count stays
		// at the one row made earlier.
		endSession();
		menu(friend).getMenu().performIdentifierAction(R.id.locAsk, 0);
		idleUntil("the failure", () -> "Location request not sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, find("AlertsList", new JSONObject().put("toNum", friend)).size());
	}

	@Test
	public void addsAUserWhenNeitherHasAPicture() throws Exception {
		// createUser alone sets no profilepic, so both rows must be written without a picture URL.
		createUser(friend + "@example.com", "secret", "Friend", friend);
		createUser(me + "@example.com", "secret", "Me", me);
		open(0);
		pick(friend, "Friend").findViewById(R.id.btnContactAlertReselect).performClick();
		idleUntil("my row", () -> find("Contacts", new JSONObject().put("userName", me + "@example.com")).size() == 1);
		idleUntil("the reverse row", () -> find("Contacts", new JSONObject().put("userName", friend + "@example.com")).size() == 1);
	}

	@Test
	public void refusesDuplicateOwnAndMissingNumbers() throws Exception {
		withAFriend();
		pick(friend, "Again").findViewById(R.id.btnContactAlertReselect).performClick();
		assertEquals("Contact Already Added", ShadowToast.getTextOfLatestToast());
		pick(me, "Me").findViewById(R.id.btnContactAlertReselect).performClick();
		assertEquals("You can't add your own Number.", ShadowToast.getTextOfLatestToast());
		// Neither the duplicate nor my own number adds a row.
		assertEquals(1, list.getCount());

		Dialog reselect = pick("", "Nobody");
		// An empty number yields the reselect prompt, which has no phone field. Its button
		// restarts the picker, so the next answer goes to that new request without another click
		// on the add button.
		assertNull(reselect.findViewById(R.id.tvContactPhoneNumber));
		reselect.findViewById(R.id.btnContactAlertReselect).performClick();
		answer(other, "Other").findViewById(R.id.btnContactAlertReselect).performClick();
		assertEquals(2, list.getCount());
	}

	@Test
	public void offlineTheListComesFromTheCache() throws Exception {
		withAFriend();
		// With no active network the second open() must load the list from the local cache, and
		// the row's delete button only shows a toast.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		open(1);
		assertEquals(0, rebindChanges(list)); // binding the rows again changes no data
		assertEquals("Name " + friend, ((Contacts) list.getItemAtPosition(0)).getName());
		row(friend).findViewById(R.id.btnDeleteConfirm).performClick();
		assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingTheLastContactShowsTheEmptyView() throws Exception {
		withAFriend();
		menu(friend).getMenu().performIdentifierAction(R.id.deleteMenu, 0);
		// Deleting the only contact updates the page at once: the list is empty, the empty view
		// shows, the reminder comes back, and the server rows are removed afterwards.
		assertEquals(0, list.getCount());
		assertEquals(1, page.getDisplayedChild());
		assertNotNull(emptyNotification());
		idleUntil("the rows deleted", () -> find("Contacts", new JSONObject().put("userName", me + "@example.com")).isEmpty());
	}
}
