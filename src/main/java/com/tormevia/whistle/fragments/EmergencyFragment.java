/*
 * Shows the current user's emergency contacts and lets them add new ones from the phone's contact
 * picker. At startup the list comes from the server when online, and that copy is cached in shared
 * preferences. When offline, the list is rebuilt from that cache instead. When the list is empty,
 * the fragment switches to the other child of the ViewSwitcher and posts an ongoing reminder
 * notification with id 123. Adding a contact runs in steps: picker result, an editable
 * confirmation dialog, duplicate and own-number checks, server rows for both users, then an SMS
 * invite or a push.
 */
package com.tormevia.whistle.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.adapters.ContactsAdapter;
import com.tormevia.whistle.data.Contacts;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class EmergencyFragment extends Fragment {
	/**
	 * Request code for the contact picker. It is set to 0 in onCreateView, both picker launches
	 * use it, and onActivityResult only handles results that carry it.
	 */
	private int PICK_CONTACT;
	private ListView lvContacts;
	private ArrayList<Contacts> contacts;
	private ContactsAdapter adapter;
	private NotificationManager notificationManger;
	private ViewSwitcher viewSwitcher;
	private RelativeLayout addContactLayout;
	/**
	 * cont links the current user to the picked contact. cont2 is the reverse row, naming the
	 * current user as a contact of the matched registered user. They are fields so the
	 * asynchronous user lookup can fill them in after the dialog handler returns.
	 */
	private ParseObject cont, cont2;
	private Uri uriContact;
	final Context context = this.getActivity();
	SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		
		View v = inflater.inflate(R.layout.emergency_fragment, container, false);
		// The "MyPrefs" cache stores the contact count under contactsNumber. For each index i it
		// stores contactName_i, contactNumber_i and profilepicUrl_i.
		prefs = getActivity().getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);

		PICK_CONTACT = 0;
		
		lvContacts = (ListView) v.findViewById(R.id.lvContacts);

		viewSwitcher = (ViewSwitcher) v.findViewById(R.id.emgParentSwitcher);

		//Inflate some animations
		viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
		viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right));
		
		contacts = new ArrayList<Contacts>();

		// The adapter wraps this same list instance, so every add or remove on contacts must be
		// followed by notifyDataSetChanged.
		adapter = new ContactsAdapter(getActivity(), contacts, lvContacts);
		
		//Pass access of this fragment to adapter
		adapter.setCallback(this);
		
		lvContacts.setAdapter(adapter);
		
		// Online, contacts come from the server and the cache is rewritten. Offline, the list is
		// rebuilt from whatever the last successful online load cached.
		if (WhistleApplication.isNetworkAvailable(this.getActivity())) {
			
			// Selects the Contacts rows whose userName is the current user's username, that is,
			// the rows this user owns.
			ParseQuery<ParseObject> contact_query = ParseQuery.getQuery("Contacts");
			contact_query.whereEqualTo("userName", ParseUser.getCurrentUser()
					.getUsername());

			contact_query.findInBackground(new FindCallback<ParseObject>() {
		
				@SuppressLint("NewApi") public void done(List<ParseObject> objects,
						ParseException e) {
					
					if (e == null) {
						for (ParseObject obj : objects) {
		
		
							contacts.add(new Contacts((obj
									.getString("contactName")),(obj

									.getString("contactNumber")),obj.getString("profilepicUrl")));
							adapter.notifyDataSetChanged();
		
						}
		
						
							

							// No rows came back. The cached count is reset to 0 so an offline
							// start shows nothing, the empty-state child is shown, and the
							// reminder is posted.
							if(contacts.isEmpty()){
								prefs.edit().putInt("contactsNumber", 0).commit();
								viewSwitcher.showNext();
								generateNotification();
							}
							else{
								//Cache the contacts in shared preferences
								SharedPreferences.Editor edit = prefs.edit();
								
									// The count bounds the offline read loop. For example, after 3
									// contacts only indices 0 to 2 are read, even if higher-index
									// keys from an earlier, larger list remain.
									edit.putInt("contactsNumber", contacts.size());
									
								
									for (int i = 0; i < contacts.size(); i++) {
										edit.putString("contactName_"+i, contacts.get(i).getName());
										edit.putString("contactNumber_"+i, contacts.get(i).getPhone());
										edit.putString("profilepicUrl_"+i, contacts.get(i).getImgUrl());
									}
									edit.commit();
									
								//Remove the notification
								if (getActivity() != null) {
									// The callback can arrive after the fragment is detached,
									// hence the getActivity check. Cancelling id 123 removes the
									// reminder that generateNotification posts.
									notificationManger = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
									if (notificationManger != null)
										notificationManger.cancel(123);
								}
							}
						
					}
				}
			});

		}
		else{
			//Get the contacts from preferences
			int size = prefs.getInt("contactsNumber", 0);
			for (int i = 0; i < size; i++){			
				// Keys missing from the cache come back as null fields.
				contacts.add(new Contacts(prefs.getString("contactName_"+i, null), prefs.getString("contactNumber_"+i, null),prefs.getString("profilepicUrl_"+i, null)));
			}
		}

		


		//Set onClickListener for adding contact
		addContactLayout = (RelativeLayout) v
				.findViewById(R.id.addEmgContactLayout);
		addContactLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 // The picker is offered only online, because adding a contact writes rows to the
				 // server.
				 if( WhistleApplication.isNetworkAvailable(getActivity())){
				Intent i = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// Restricting the type to phone entries makes the returned URI point at a phone
				// row, whose NUMBER and DISPLAY_NAME columns retrieveNumber and
				// retrieveContactName read.
				i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				i.putExtra("return-data", true);
				//Send the request code to start the activity
				startActivityForResult(i, PICK_CONTACT);

			} else {
				Toast.makeText(getActivity(), "No Internet", Toast.LENGTH_LONG).show();
			}
		  }

			
		}
		);

		//This returns the view
		return v;
	}
	
	//Called by the adapter after a contact has been deleted
	public void deleteContact() {
		adapter.notifyDataSetChanged();
			
		// The adapter works on the shared list, so this checks it after the removal. Dropping to
		// zero contacts restores the empty state and the reminder.
		if(contacts.isEmpty()) {
			viewSwitcher.showNext();
			generateNotification();
		}
	}

	//This method is necessary to build and display the notifications
	public void generateNotification() {
		Intent viewIntent = new Intent(getActivity(), MainActivity.class);
		viewIntent.setAction("openEmergencyFragment");
		
		// Tapping the notification reopens MainActivity with the openEmergencyFragment action. The
		// request code is 1 and no flags are set.
		PendingIntent viewPendingIntent = PendingIntent.getActivity(getActivity(), 1, viewIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
		
		builder.setContentTitle("Whistle SOS");
		builder.setContentText("You have not added any Emergency Contacts yet, add now... ");
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText("You have not added any Emergency Contacts, add now... "));
		builder.setContentIntent(viewPendingIntent);
		builder.setSmallIcon(R.drawable.icon_small);
		builder.setLargeIcon(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_small));
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		// Ongoing, so the user cannot swipe it away. It only disappears through cancel(123) once a
		// contact exists.
		builder.setOngoing(true);

		Notification notification = builder.build();

		notificationManger =
				(NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 123 must match the cancel calls elsewhere in this class.
		notificationManger.notify(
				123, 
				notification);
	}
	
	//This method opens a dialer chooser for the given number
	public void callNumber(String num) {
		Intent goToDialer = new Intent();
		goToDialer.setAction(Intent.ACTION_DIAL);
		goToDialer.setData(Uri.parse("tel:" + num));

		// ACTION_DIAL only prefills the number; the user still places the call. The chooser lets
		// them pick which dialer app to use.
		startActivity(Intent.createChooser(goToDialer, "Call with..."));
	}
	
	//This method creates text message intent
	public void sendSMS(String num) {
		Intent sms = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", num,
				null));
		// The exit_on_sent extra asks the messaging app to return here after sending.
		sms.putExtra("exit_on_sent", true);
		startActivity(sms);
	}
	
	public void sendInvite(String phoneNo, String msg) {        
	    SmsManager smsManager = SmsManager.getDefault();
	    // The SMS is sent directly without sent or delivery intents, so the toast reports that the
	    // request was made, not that it was delivered.
	    smsManager.sendTextMessage(phoneNo, null, msg, null, null);		 
		Toast.makeText(getActivity(), "Invite sent successfully.", Toast.LENGTH_SHORT).show();
	}	

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code falls through to super.
		if (requestCode == PICK_CONTACT) {
			if (resultCode == Activity.RESULT_OK) {

				uriContact = data.getData();

				if (uriContact != null) {

					String phone = retrieveNumber(data);
					String display_name = retrieveContactName(data);

					// If either value is empty, a dialog offers Cancel or Reselect. Reselect
					// relaunches the picker with the same request code, which brings control back
					// into this method.
					if(phone.isEmpty() || display_name.isEmpty() ) {

						final Dialog dialogAlert = new Dialog(getActivity());
						dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogAlert.setContentView(R.layout.contact_alert_dialog);
						
						Button cancelButton = (Button) dialogAlert.findViewById(R.id.btnContactAlertCancel);
						cancelButton.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								dialogAlert.dismiss();
								
							}
						});
						
						Button reselectButton = (Button) dialogAlert.findViewById(R.id.btnContactAlertReselect);
						reselectButton.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View arg0) {
								dialogAlert.dismiss();
								
								Intent i = new Intent(Intent.ACTION_PICK,
										ContactsContract.Contacts.CONTENT_URI);				
								i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
								i.putExtra("return-data", true);
								
								startActivityForResult(i, PICK_CONTACT);
								
							}
						});
						
						
						dialogAlert.show();
					
					}	else{

					// Strip formatting and keep at most the last 10 digits
					StringBuffer buffer = new StringBuffer(phone.replaceAll(
							"[\\(\\)\\-\\W]", ""));

					final String final_num;
					if (buffer.length() >= 10) {

						// Keeps the last 10 digits by reversing, taking the first 10 and reversing
						// back. For example, "+1 (555) 123-4567" strips to "15551234567" (11
						// digits), reverses to "76543215551", takes "7654321555" and reverses to
						// "5551234567".
						String reverse = buffer.reverse().substring(0, 10);
						StringBuffer buffer1 = new StringBuffer(reverse);
						final_num = buffer1.reverse().toString();

					} else {
						final_num = buffer.toString();

					}

					
					final Dialog dialogAlertd = new Dialog(getActivity());
					dialogAlertd.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogAlertd.setContentView(R.layout.contact_dialog_add);
					
					final EditText tvContactName = (EditText) dialogAlertd.findViewById(R.id.tvContactName);
					tvContactName.setText(display_name);
					
					final EditText tvContactPhoneNumber = (EditText) dialogAlertd.findViewById(R.id.tvContactPhoneNumber);
					tvContactPhoneNumber.setText(final_num);

					
					Button cancelButton = (Button) dialogAlertd.findViewById(R.id.btnContactAlertCancel);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							dialogAlertd.dismiss();
							
						}
					});
					
					Button addButton = (Button) dialogAlertd.findViewById(R.id.btnContactAlertReselect);
					addButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View arg0) {
							
							// Values are re-read from the edit fields, so the user's edits
							// override the picked ones. This final_num shadows the outer one.
							final String final_num = tvContactPhoneNumber.getText().toString();
							final String display_name = tvContactName.getText().toString();

							boolean contactExists = false;
							// Duplicates are detected by exact string equality on the phone
							// number, so "5551234567" and "555-123-4567" count as different.
							for (int i = 0; i < contacts.size(); i++) {
								if (contacts.get(i).getPhone().equals(final_num)) {
									contactExists = true;
								}
							}

							if (contactExists == false) {
								

								// Blocks adding the user's own phone number.
								if (!ParseUser.getCurrentUser().getString("phone").equals(final_num))
								{
									// The contact shows in the list immediately, before any server
									// save finishes. The two-argument constructor supplies no
									// image URL.
									contacts.add(new Contacts(display_name,final_num));

									cont = new ParseObject("Contacts");
									cont.put("userName", ParseUser.getCurrentUser()
											.getUsername());
									
									cont.put("contactName", display_name);
									cont.put("contactNumber", final_num);
									
									cont2 = new ParseObject("Contacts");
									cont2.put("contactName", ParseUser.getCurrentUser().getString("name"));
									cont2.put("contactNumber", ParseUser.getCurrentUser().getString("phone"));
									// cont2 carries the current user's name, phone and picture
									// URL. Its owner is set only if a registered user with the
									// picked number is found.
									if (ParseUser.getCurrentUser().getParseFile("profilepic") != null)
										cont2.put("profilepicUrl", ParseUser.getCurrentUser().getParseFile("profilepic").getUrl());

									//Check if other user exists in the database
									ParseQuery<ParseUser> queryUser = ParseUser.getQuery();
									queryUser.whereEqualTo("phone", final_num);
									queryUser.findInBackground(new FindCallback<ParseUser>() {
										
										public void done(List<ParseUser> objects,
												ParseException e) {
											if (e == null) {
											// The string form "[]" means no user has this phone.
											// Otherwise each match copies its picture into cont
											// and becomes cont2's owner, so the last match wins,
											// and cont2 is saved.
											if(!("[]").equals(objects.toString())){
										for (ParseUser obj : objects) {
														
										if (obj.getParseFile("profilepic") != null)
										cont.put("profilepicUrl",obj.getParseFile("profilepic").getUrl());
										cont2.put("userName", obj.getUsername());
															   }
														cont2.saveInBackground();
										}
														else {

												//Send an invite
								sendInvite(final_num, ParseUser.getCurrentUser().getString("name")+" has added you on whistle. Download the whistle app from http://download.example/app");
														}
														}
														// This sits outside the error check, so it runs
														// after the lookup whatever the outcome. It comes
														// last so a matched user's picture URL is included.
														cont.saveInBackground();
										}
									});
									
									
									
									// Notify the added contact's devices
          						    ParsePush push = new ParsePush();
          							try {
          								JSONObject data;
          								data = new JSONObject();
          								data.put("header", ParseUser.getCurrentUser().getString("name")+" has added you on Whistle. ");
          								data.put("action", "com.tormevia.whistle.UPDATE_STATUS");
          								data.put("titled", "Whistle SOS");
                                          ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
          	                            // device_id holds the phone number that registration
          	                            // stores on the installation. This targets the contact's
          	                            // devices subscribed to the Contacts channel.
          	                            query.whereEqualTo("device_id", final_num);
          	                            query.whereEqualTo("channels", "Contacts");
          	                            push.setQuery(query);
          	                            push.setData(data);
          	                            push.sendInBackground();
          							} catch (JSONException e) {
          								e.printStackTrace();
          							}

									
									adapter.notifyDataSetChanged();

									// A size of 1 means the list just went from empty to one
									// entry, so the list view comes back. The cancel happens only
									// if a manager was obtained earlier.
									if (contacts.size() == 1) {
										viewSwitcher.showPrevious();
										//Remove the notification
										if (notificationManger != null)
											notificationManger.cancel(123);
									}
									dialogAlertd.dismiss();
								} else {
									Toast.makeText(getActivity(), "You can't add your own Number.",
											Toast.LENGTH_LONG).show();
									dialogAlertd.dismiss();
								}
							} else {
								Toast.makeText(getActivity(), "Contact Already Added",
										Toast.LENGTH_LONG).show();
								dialogAlertd.dismiss();
							}

							
							
						}
					});
					
					dialogAlertd.show();	
					
					}
					

				}

				else {

					// The picker returned no URI, so only a generic error dialog with a no-op OK
					// is shown.
					AlertDialog alertdialog = new AlertDialog.Builder(getActivity())
							.create();

					alertdialog.setMessage("Error");

					alertdialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					alertdialog.show();

					

				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the first row of the picked URI and returns "" when the cursor has no rows.
	 */
	public String retrieveNumber(Intent data) {

		String phoneNumber = "";

		Uri uriContact = data.getData();

		Cursor cursor = getActivity().getContentResolver().query(uriContact, null,
				null, null, null);


		if (cursor.moveToFirst()) {

			phoneNumber = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}

		cursor.close();


		return phoneNumber;
	}

	/**
	 * Returns null when the cursor has no rows.
	 */
	private String retrieveContactName(Intent data) {

		String contactName = null;

		Uri uriContact = data.getData();

		Cursor cursor = getActivity().getContentResolver().query(uriContact, null,
				null, null, null);

		if (cursor.moveToFirst()) {

			contactName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}

		cursor.close();


		return contactName;
	}

}
