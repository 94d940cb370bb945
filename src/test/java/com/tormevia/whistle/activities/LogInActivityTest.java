/*
 * Tests LogInActivity's sign-up and sign-in pages, the password reset dialog and Google+ sign-in
 * against the local Parse server. open starts a new activity, clicks a first-page button and
 * returns the page fragment found by its tag. type and error read and write the page's EditTexts,
 * and signIn fills and submits the sign-in form. Outcomes are checked through toasts, field errors
 * and dialogs, through users, installations and mails read back from the server, and through the
 * activity started next.
 */
package com.tormevia.whistle.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogInActivityTest extends AppTest {

	/**
	 * Set by open and connectGooglePlus; page() reads from it, so one of them must run first.
	 */
	private LogInActivity activity;

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the login screen and opens one of its pages from the first page. */
	private View open(int button, String tag) {
		activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		activity.findViewById(button).performClick();
		// Lets the fragment transaction commit; before that the page's tag cannot be found.
		idle();
		return page(tag);
	}

	private View page(String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Null while the fragment is absent or has no view yet, which lets idleUntil poll for a
		// page to appear.
		return fragment == null ? null : fragment.getView();
	}

	private static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private static CharSequence error(View page, int id) {
		// Null when the field shows no error.
		return ((EditText) page.findViewById(id)).getError();
	}

	private void signIn(View page, String email, String password) {
		type(page, R.id.etUserLogin, email);
		type(page, R.id.etPassword, password);
		// Submits the form through btnStartMajhe.
		page.findViewById(R.id.btnStartMajhe).performClick();
	}

	@Test
	public void signUpCreatesTheUserAndShowsTheSignInPage() throws Exception {
		// newPhone is random, so each run uses a new email and phone and does not collide with
		// users left on the server.
		String phone = newPhone(), email = phone + "@example.com";
		View page = open(R.id.signUpWithEmailButton, "LogInFragmentSignUp");
		type(page, R.id.etNameReg, "Asha Rao");
		type(page, R.id.etEmailReg, email);
		type(page, R.id.etPasswordReg, "secret");
		type(page, R.id.etPhoneReg, phone);
		page.findViewById(R.id.btnStartWhistlrReg).performClick();

		// Sign-up ends on the sign-in page without a current user, so sign-up alone does not sign
		// in.
		idleUntil("the sign-in page", () -> page("LogInFragmentSignIn") != null);
		assertNull(ParseUser.getCurrentUser());
		List<JSONObject> users = find("_User", new JSONObject().put("username", email));
		assertEquals("Asha Rao", users.get(0).getString("name"));
		assertEquals(phone, users.get(0).getString("phone"));
		// endsWith allows a prefix before the saved picture's file name.
		assertTrue(users.get(0).getJSONObject("profilepic").getString("name").endsWith("profilepic.jpeg"));
		// The first mail to the new address is of kind verify.
		assertEquals("verify", mails(email).get(0).getString("kind"));
		// The installation's device_id is set after sign-up completes, so it is polled.
		idleUntil("the installation's device_id", () -> phone.equals(ParseInstallation.getCurrentInstallation().getString("device_id")));
	}

	@Test
	public void signUpWithTheServerUnreachableSaysSo() throws Exception {
		View page = open(R.id.signUpWithEmailButton, "LogInFragmentSignUp");
		ParseTestReset.reset(); // the network is down: nothing answers
		Parse.initialize(new Parse.Configuration.Builder(activity).applicationId("whistle-local")
				.clientKey("whistle-client-key").server("http://localhost:9/parse/").build());
		// Through reflection, cuts Parse's first retry delay to 1 ms so the failing request gives
		// up quickly. The finally block sets it back to 1000 ms because the static would otherwise
		// carry into later tests.
		Method retryDelay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
		retryDelay.setAccessible(true);
		retryDelay.invoke(null, 1L);
		try {
			type(page, R.id.etNameReg, "Asha Rao");
			type(page, R.id.etEmailReg, "asha@example.com");
			type(page, R.id.etPasswordReg, "secret");
			type(page, R.id.etPhoneReg, newPhone());
			page.findViewById(R.id.btnStartWhistlrReg).performClick();
			idleUntil("the toast", () -> "Server Error".equals(ShadowToast.getTextOfLatestToast()));
			// The progress dialog is gone once the error is shown.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			retryDelay.invoke(null, 1000L);
		}
	}

	@Test
	public void signUpRefusesEmptyFieldsAndBadPhones() {
		View page = open(R.id.signUpWithEmailButton, "LogInFragmentSignUp");
		// An empty submit marks all four fields and refuses with a toast.
		page.findViewById(R.id.btnStartWhistlrReg).performClick();
		assertEquals("Please fill your Email", error(page, R.id.etEmailReg));
		assertEquals("Password field should not be empty", error(page, R.id.etPasswordReg));
		assertEquals("Please fill your name", error(page, R.id.etNameReg));
		assertEquals("Please fill your Contact Number", error(page, R.id.etPhoneReg));
		assertEquals("Account can't be created", ShadowToast.getTextOfLatestToast());

		type(page, R.id.etNameReg, "Asha Rao");
		type(page, R.id.etEmailReg, "asha@example.com");
		type(page, R.id.etPasswordReg, "secret");
		// Five digits fail the 10-digit length check; the next input has 10 characters but
		// contains letters, so it fails the digit check.
		type(page, R.id.etPhoneReg, "12345");
		page.findViewById(R.id.btnStartWhistlrReg).performClick();
		assertEquals("Phone number should of 10 digits", error(page, R.id.etPhoneReg));
		type(page, R.id.etPhoneReg, "12345abcde");
		page.findViewById(R.id.btnStartWhistlrReg).performClick();
		assertEquals("Invalid phone number", error(page, R.id.etPhoneReg));
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void signInNeedsAVerifiedEmail() throws Exception {
		String phone = newPhone(), email = phone + "@example.com";
		// Posted directly, with no emailVerified update as createUser does, so this user stays
		// unverified.
		rest("POST", "users", new JSONObject().put("username", email).put("email", email)
				.put("password", "secret").put("name", "Ravi").put("phone", phone));
		// The device account makes its email the first suggestion of the user field.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
		View page = open(R.id.signInNowTextView, "LogInFragmentSignIn");
		AutoCompleteTextView user = (AutoCompleteTextView) page.findViewById(R.id.etUserLogin);
		assertEquals(email, user.getAdapter().getItem(0));

		signIn(page, email, "secret");
		idleUntil("the verify dialog", () -> "Please verify your email before whistling".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		// Opening the verify link from the mail marks the email verified on the server, so the
		// second sign-in goes through to MainActivity.
		HttpURLConnection link = (HttpURLConnection) new URL(mails(email).get(0).getString("link")).openConnection();
		assertEquals(200, link.getResponseCode());
		signIn(page, email, "secret");
		idleUntil("the main screen", () -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInRefusesEmptyFieldsAndWrongPasswords() throws Exception {
		String phone = newPhone(), email = phone + "@example.com";
		createUser(email, "secret", "Ravi", phone);
		View page = open(R.id.signInNowTextView, "LogInFragmentSignIn");
		// An empty submit marks both fields.
		page.findViewById(R.id.btnStartMajhe).performClick();
		assertEquals("Please enter your email id", error(page, R.id.etUserLogin));
		assertEquals("Password field is empty", error(page, R.id.etPassword));

		// A wrong password shows a toast and leaves no one signed in.
		signIn(page, email, "wrong");
		idleUntil("the toast", () -> "Email or password don't match".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ParseUser.getCurrentUser());
	}

	/**
	 * Opens the forgot-password dialog from the sign-in page, submits the email, and returns the
	 * dialog so callers can check whether it closed.
	 */
	private Dialog resetPassword(String email) {
		View page = open(R.id.signInNowTextView, "LogInFragmentSignIn");
		page.findViewById(R.id.tvForgotPassword).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etForgetEmail)).setText(email);
		dialog.findViewById(R.id.bForgetReset).performClick();
		return dialog;
	}

	@Test
	public void forgotPasswordSendsTheResetMail() throws Exception {
		String phone = newPhone(), email = phone + "@example.com";
		createUser(email, "secret", "Ravi", phone);
		resetPassword(email);
		idleUntil("the toast", () -> "Check your mail".equals(ShadowToast.getTextOfLatestToast()));
		// Other mails may go to the same address, so the test looks for any mail of kind reset.
		idleUntil("the reset mail", () -> mails(email).stream().anyMatch(m -> "reset".equals(m.optString("kind"))));
	}

	@Test
	public void forgotPasswordForAnUnknownEmailReportsTheRefusal() {
		Dialog dialog = resetPassword(newPhone() + "@example.com");
		// For an email with no user, the refusal shows as a connection error and the dialog
		// closes.
		idleUntil("the toast", () -> "Error in connection".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
	}

	/**
	 * Returns the controller so a test can drive the activity's lifecycle after the click.
	 */
	private ActivityController<LogInActivity> connectGooglePlus() {
		ActivityController<LogInActivity> controller = Robolectric.buildActivity(LogInActivity.class).setup();
		activity = controller.get();
		activity.findViewById(R.id.signUpWithGoogleButton).performClick();
		return controller;
	}

	@Test
	public void googlePlusSignsUpANewPersonThenLogsThemIn() throws Exception {
		String email = newPhone() + "@example.com";
		// The only Google account is an email with no user yet.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
		ActivityController<LogInActivity> controller = connectGooglePlus();
		idleUntil("the picture chooser", () -> activity.isFinishing());
		controller.pause().stop().destroy(); // as Android does after finish
		idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureChooserActivity.class.getName(), next.getComponent().getClassName());
		JSONObject user = find("_User", new JSONObject().put("username", email)).get(0);
		assertEquals(email, user.getString("email"));
		assertEquals(email.substring(0, email.indexOf('@')), user.getString("name"));
		assertEquals("00000", user.getString("phone")); // no phone yet

		ParseUser.logOut();
		// After logging out, the same Google account finds the existing user and logs in, so this
		// time MainActivity is started.
		connectGooglePlus();
		idleUntil("the main screen", () -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(email, ParseUser.getCurrentUser().getUsername());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); // the next start
		// For this user, MainActivity's start opens PictureChooserActivity.
		assertEquals(PictureChooserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void googlePlusForAnEmailSignUpSaysItFailedEachTime() throws Exception {
		String phone = newPhone(), email = phone + "@example.com";
		// The user already exists from an email sign-up with a password, so Google+ with that
		// email fails.
		createUser(email, "secret", "Ravi", phone);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
		connectGooglePlus();
		idleUntil("the toast", () -> "Sign in with Google+ failed".equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast record, so the second wait can only pass on a new toast.
		ShadowToast.reset();
		activity.findViewById(R.id.signUpWithGoogleButton).performClick(); // it connects again
		idleUntil("the toast again", () -> "Sign in with Google+ failed".equals(ShadowToast.getTextOfLatestToast()));
		// After the second failure the progress dialog is closed and no one is signed in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void googlePlusWithoutAnAccountSignsNobodyIn() {
		// With no Google account on the device, nothing signs in and the activity stays open.
		connectGooglePlus();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(ParseUser.getCurrentUser());
		assertFalse(activity.isFinishing());
	}
}
