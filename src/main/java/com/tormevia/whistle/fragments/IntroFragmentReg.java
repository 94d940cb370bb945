/*
 * Registers a new account from the sign-up form. Input is validated first; then a default profile
 * picture is uploaded as a file, and only after that upload succeeds is the user signed up with
 * the file attached. On success the installation records the phone number as device_id, the host
 * is sent to the login page, and the session is logged out so the user must log in after verifying
 * their email. A checkbox toggles password visibility.
 */
package com.tormevia.whistle.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.tormevia.whistle.R;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;

public class IntroFragmentReg extends Fragment {

	/**
	 * The host implements this to switch to the login page. setCallback must be called before a
	 * sign-up can succeed, because the success path calls it.
	 */
	public interface IntroScreenSlideCallback {
		void showLoginPage();
	}

	private IntroScreenSlideCallback callback;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_register, container, false);
		Button button = (Button) v.findViewById(R.id.btnStartWhistlrReg);
		final EditText pwd = (EditText) v.findViewById(R.id.etPasswordReg);
		final EditText name = (EditText) v.findViewById(R.id.etNameReg);
		final EditText phone = (EditText) v.findViewById(R.id.etPhoneReg);
		final EditText email = (EditText) v.findViewById(R.id.etEmailReg);

		final CheckBox cbPass = (CheckBox) v.findViewById(R.id.cbTogglePass);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before validation messages and the progress dialog
				// appear.
				imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);

				final String mailid = email.getText().toString();
				final String pass = pwd.getText().toString();
				final String fullname = name.getText().toString();
				final String contact_num = phone.getText().toString();

				// Each empty field gets its own error marker, but the toast is shown only once.
				if (mailid.isEmpty() || pass.isEmpty() || fullname.isEmpty()
						|| contact_num.isEmpty()) {

					if (mailid.isEmpty())
						email.setError("Please fill your Email");

					if (pass.isEmpty())
						pwd.setError("Password field should not be empty");

					if (fullname.isEmpty())
						name.setError("Please fill your name");

					if (contact_num.isEmpty())
						phone.setError("Please fill your Contact Number");

					Toast.makeText(getActivity(), "Account can't be created",
							Toast.LENGTH_SHORT).show();

				} else if((contact_num.length() != 10) || !contact_num.matches("[0-9]+"))
				{
					// Only the length error is shown when both checks fail. For example, "98765
					// 43210" (11 characters) gets the length error, while "98765-4321" (10
					// characters) gets "Invalid phone number".
					if(contact_num.length() != 10)
						phone.setError("Phone number should of 10 digits");
					
					else if (contact_num.matches("[0-9]+") == false)
						phone.setError("Invalid phone number");
					
				}
				
				else {

					final ProgressDialog progress = new ProgressDialog(getActivity());
					progress.setCancelable(false);
					progress.setMessage("Creating Whistle account");
					progress.show();
					// Every new account starts with the same default picture, compressed to JPEG
					// at quality 50.
					Bitmap profilepicture = BitmapFactory.decodeResource(IntroFragmentReg.this.getResources(), R.drawable.default_profilepic);
					
					//Compress the default picture to JPEG bytes
					ByteArrayOutputStream blob=new ByteArrayOutputStream();
	                profilepicture.compress(Bitmap.CompressFormat.JPEG, 50, blob);
	                byte[] bytearray=blob.toByteArray();
	               
	                if(bytearray!= null){
	                	
	                	final ParseFile pprofilepic = new ParseFile("profilepic.jpeg",bytearray);
	                    // The file is saved first because the user record refers to it. A failed
	                    // upload dismisses the progress dialog and skips sign-up.
	                    pprofilepic.saveInBackground(new SaveCallback() {

							public void done(ParseException e) {
								if ( e == null ) {
									ParseUser user = new ParseUser();
									// The email serves as both username and email.
									user.setUsername(mailid);
									user.setPassword(pass);
									user.setEmail(mailid);
									user.put("name", fullname);
									user.put("phone", contact_num);
									user.put("profilepic", pprofilepic);

									//Sign up in background
									user.signUpInBackground(new SignUpCallback() {

										public void done(ParseException e) {
											
											progress.dismiss();
											if(e==null){
												email.setText("");
												pwd.setText("");
												name.setText("");
												phone.setText("");
												// Save the current Installation to Parse.
	                                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
	                                            // EmergencyFragment targets push notifications by
	                                            // matching this device_id against a contact's phone
	                                            // number.
	                                            installation.put("device_id", contact_num);
												installation.saveInBackground();	
												
												callback.showLoginPage();
												Toast.makeText(getActivity(), "Account created successfully. Verify your email address and start whistling", Toast.LENGTH_LONG).show();
												// Logs out right after sign-up, so the login page
												// requires explicit credentials.
												ParseUser.logOut();
											}
											else {
												Log.e("Parse Register", e.toString());
												Toast.makeText(getActivity(), "Server Error", Toast.LENGTH_SHORT).show();
											}
										}
									});
								} else {
									progress.dismiss();
									Toast.makeText(getActivity(), "Server Error", Toast.LENGTH_SHORT).show();
								}
							}					               
	                               
	                    });
	                 }
		}

			}
		});
		
		cbPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked masks the password; checked shows it as plain text.
				if (isChecked == false) {
					pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				
			}
		});

		return v;
	}
	
	public void setCallback(IntroScreenSlideCallback callback) {
		this.callback = callback;
	}
}
