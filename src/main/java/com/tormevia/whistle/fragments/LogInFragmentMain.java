/*
 * Landing screen of the login flow, offering email sign-up, email sign-in or sign-in with a
 * Google+ account. The first two replace this fragment in FrameLayout1 with IntroFragmentReg or
 * IntroFragmentTwo and push the change on the back stack. The Google+ path connects a
 * GoogleApiClient; a failed connection that has a resolution launches it under RC_SIGN_IN,
 * onActivityResult reconnects, and onConnected starts SignInToParseUsingGPlusTask. That task logs
 * in or creates the Parse user whose username is the Google account email, then opens MainActivity
 * for an existing user or PictureChooserActivity for a new one.
 */
package com.tormevia.whistle.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.LogInActivity;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.activities.PictureChooserActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class LogInFragmentMain extends Fragment implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code for the resolution activity, matched in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 0;

	/**
	 * One password for every account created or logged in through Google+; the logIn below
	 * succeeds only for accounts that were made with it.
	 */
	private static final String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";

	// Google Plus details
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution activity is showing, so further connection failures do not launch a
	 * second one.
	 */
	private boolean mIntentInProgress;
	ProgressDialog gplusConnectionProgressDialog;

	Button signUpWithGoogleButton, signUpWithEmailButton;

	TextView signInNowTextView;

	String TAG="google";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getActivity().getActionBar().hide();

		View view = inflater.inflate(R.layout.fragment_login_main, container,
				false);
		Log.d("google", "create");

		// Built here but not connected until the Google+ button is tapped.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

		findViews(view);
		
		String signInWithGoogle = "<font color=#ffffff>Connect via </font><font color=#ffffff><b>Google+</b></font>";
		signUpWithGoogleButton.setText(Html.fromHtml(signInWithGoogle));
		
		String signUpWithEmail = "<font color=#ffffff>Sign up with </font><font color=#ffffff><b>Email</b></font>";
		signUpWithEmailButton.setText(Html.fromHtml(signUpWithEmail));
		
		String signInNow = "Already have an account? <b>Sign in now</b>";
		signInNowTextView.setText(Html.fromHtml(signInNow));

		signUpWithGoogleButton.setOnClickListener(this);
		signUpWithEmailButton.setOnClickListener(this);
		signInNowTextView.setOnClickListener(this);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		signOutFromGplus();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void findViews(View v) {

		signUpWithEmailButton = (Button) v
				.findViewById(R.id.signUpWithEmailButton);
		signInNowTextView = (TextView) v.findViewById(R.id.signInNowTextView);
		signUpWithGoogleButton = (Button) v
				.findViewById(R.id.signUpWithGoogleButton);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.signUpWithEmailButton) {

			FragmentTransaction fTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			IntroFragmentReg signUp = new IntroFragmentReg();
			// The host must be LogInActivity, which receives the sign-up fragment's callbacks.
			signUp.setCallback((LogInActivity) getActivity());
			fTransaction.replace(R.id.FrameLayout1,
					signUp,
					"LogInFragmentSignUp");
			// Added to the back stack so Back returns to this screen.
			fTransaction.addToBackStack(null);
			fTransaction.commit();

		}
		if (v.getId() == R.id.signInNowTextView) {

			FragmentTransaction fTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			fTransaction.replace(R.id.FrameLayout1,
					new IntroFragmentTwo(),
					"LogInFragmentSignIn");
			fTransaction.addToBackStack(null);
			fTransaction.commit();

		}
		if (v.getId() == R.id.signUpWithGoogleButton) {
			Log.d("google", "pressed");
			// showing indeterminate progress bar
			gplusConnectionProgressDialog = new ProgressDialog(getActivity());
			gplusConnectionProgressDialog.setMessage("Loading...");
			gplusConnectionProgressDialog.setCancelable(false);
			gplusConnectionProgressDialog.show();

			// connecting to gplus
			mGoogleApiClient.connect();

		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The flag is set before launching, so a failure reported while the resolution is showing
		// takes the else branch; the outcome returns through onActivityResult under RC_SIGN_IN.
		if (!mIntentInProgress && result.hasResolution()) {
			try {
				mIntentInProgress = true;
				startIntentSenderForResult(
						result.getResolution().getIntentSender(), RC_SIGN_IN,
						null, 0, 0, 0, null);
				Log.d("google", "onConnectFailed try");
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Attempt to connect
				// to get an up to date connection result.
				mIntentInProgress = false;
				Log.d("google", "onConnectFailed catch");
				mGoogleApiClient.connect();
			}
		} else {
			// Nothing to resolve (no account to sign in with) or a resolution already under way: stop waiting
			gplusConnectionProgressDialog.dismiss();
		}
	}

	/************ START: Google+ Login Methods *************/
	@Override
	public void onConnected(Bundle arg0) {
		Log.d(TAG, "successfully connected to googlePlus");
		
		// Guarded because onActivityResult may already have dismissed it before the reconnect
		// finishes.
		if (gplusConnectionProgressDialog.isShowing()) {
			gplusConnectionProgressDialog.dismiss();
		}
		
		// The task's Parse calls block, so they run off the main thread.
		new SignInToParseUsingGPlusTask().execute();


	}
	@Override
	public void onConnectionSuspended(int arg0) {
		Log.d("google", "googlePlus connection suspended");

	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		// On RESULT_OK the flag is cleared and a connect starts unless one is already running, so
		// onConnected or onConnectionFailed follows.
		if (requestCode == RC_SIGN_IN) {
			if (responseCode == getActivity().RESULT_OK) {
				mIntentInProgress = false;

				if (!mGoogleApiClient.isConnecting()) {
					Log.d(TAG, "onActivityResult RESULT_OK");
					mGoogleApiClient.connect();
				}
				
				gplusConnectionProgressDialog.dismiss();
				return;
			}
		}
		// A cancel only clears the flag; other result codes leave it set. The dialog is dismissed
		// on every path, including request codes other than RC_SIGN_IN.
		if (requestCode == RC_SIGN_IN) {
			if (responseCode == getActivity().RESULT_CANCELED) {
				Log.d(TAG, "onActivityResult RESULT_CANCELLED");
				mIntentInProgress = false;
			}
		}
		gplusConnectionProgressDialog.dismiss();
	}

	private void signOutFromGplus() {
		// Acts only while connected; called from onDestroy.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			Log.d(TAG, "signed out from google plus");

		}
	}

	private void revokeGplusAccess() {
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			// Revokes the app's granted access as well as disconnecting.
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			Log.d(TAG, "revoked access from google plus");

		}
	}

	/************ END: Google+ Login Methods *************/

	/*
	 * After successful account creation we will take you to the appropriate
	 * starting activity
	 */
	public void startAppropriateActivity(final ParseUser user) {
			// Finishing the host after the transition keeps Back from returning to the login
			// screens.
			Intent goToMainScreen = new Intent(getActivity(),
					MainActivity.class);
			startActivity(goToMainScreen);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.scale_out);
			getActivity().finish();
	}
	
	 /**
	  *  In this method we will sign in through Google Plus account
	  *  If not available we will create new user in parse
	  */
	private class SignInToParseUsingGPlusTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progressDialog;
		String personName;
		ParseUser signedInUser; // an existing user, or null for a new one

		@Override
		protected void onPreExecute() {
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Signing in...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Runs on a background thread, which is why the blocking Parse calls find, logIn,
			// signUp and save can be used.
			Person currentPerson = Plus.PeopleApi
					.getCurrentPerson(mGoogleApiClient);
			// A null person skips everything and the task returns false.
			if (currentPerson != null) {

				personName = currentPerson.getDisplayName();
				currentPerson.getImage().getUrl();
				currentPerson.getAboutMe();
				String personEmail = Plus.AccountApi
						.getAccountName(mGoogleApiClient);

				ParseQuery<ParseUser> query = ParseUser.getQuery();
				// Existence is decided by a username match on the account email, the same value
				// given as username to new accounts below.
				query.whereEqualTo("username", personEmail);

				try {
					List<ParseUser> userList = query.find();

					// signedInUser is set only on this path, and onPostExecute uses it to choose
					// MainActivity.
					if (userList.size() > 0) {
						// Log in using the parse user
						signedInUser = ParseUser.logIn(personEmail,
								DEFAULT_PASSWORD);

					} else {
						ParseUser newUser = new ParseUser();

						newUser.setUsername(personEmail);
						newUser.setEmail(personEmail);
						newUser.setPassword(DEFAULT_PASSWORD);

						// signUp creates the account first; name and phone are then written by a
						// second save. A failure of either call is caught below and the task
						// returns false.
						newUser.signUp();
						
						if (personName != null) {
							newUser.put("name", personName);
						}
						
						newUser.put("phone", "00000"); // no phone yet: MainActivity sends the user to PictureChooserActivity
						newUser.save();

					}
					return true;
				} catch (ParseException e) {
					// Both catch blocks fall through to return false, which shows a failure toast.
					e.printStackTrace();
					Log.e(TAG, "Sign in with gplus failed: " + e.getMessage());
				} catch (NullPointerException npe) {
					npe.printStackTrace();
					Log.e(TAG, "Sign in with gplus failed: " + npe.getMessage());
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			progressDialog.dismiss();
			// Example: a known email returns true with signedInUser set and opens MainActivity; a
			// new email returns true with signedInUser null and opens PictureChooserActivity.
			if (result) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Signed in as: " + personName,
						Toast.LENGTH_LONG).show();
				// navigate here, on the UI thread, once the dialog is gone
				if (signedInUser != null) {
					startAppropriateActivity(signedInUser);
				} else {
					// Starting Picture chooser activity now
					Intent goToPictureChooser = new Intent(getActivity(),
							PictureChooserActivity.class);
					startActivity(goToPictureChooser);
					
					getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.scale_out);
					getActivity().finish();
				}
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						"Sign in with Google+ failed", Toast.LENGTH_LONG).show();
				mGoogleApiClient.disconnect(); // so that the next press connects again
			}

		}

	}
}
