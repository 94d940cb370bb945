/*
 * Binds each Contacts entry to a list row with a name, call and text buttons, a menu button and an
 * icon that shows whether the contact has an account. Rows are recycled through a ViewHolder kept
 * in the view tag, and each button's tag is reset on every bind so its listener reads the current
 * contact when clicked. The menu can push a location request, resend an invite, or delete the
 * contact from the shared list and the server. Call, text, invite and delete notices go to the
 * EmergencyFragment given to setCallback, which must be set before those buttons are used.
 */
package com.tormevia.whistle.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.data.Contacts;
import com.tormevia.whistle.fragments.EmergencyFragment;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapter extends ArrayAdapter<Contacts>{
	/**
	 * Same list handed to ArrayAdapter, so removing from it and calling notifyDataSetChanged
	 * updates the rows shown.
	 */
	private ArrayList<Contacts> objects;
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	private Context context;
	/**
	 * Null until setCallback is called.
	 */
	private EmergencyFragment callback;
	/**
	 * One flag for the whole adapter, written by every row's lookup, so it holds whichever lookup
	 * finished last.
	 */
	boolean itemResend = false;
	public ContactsAdapter(Context context, ArrayList<Contacts> objects, ListView lvContacts) {
		super(context,R.layout.contact_item, objects);
		this.objects = objects;
		this.context = context;
	} 
    
    @Override    
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	// If we weren't given a view, inflate one
    	View rowView = convertView;
    	final ViewHolder clickHolder;
		
    	// A null convertView means no recycled row is available, so a row is inflated and its
    	// holder is stored in the tag for later reuse.
    	if(convertView == null) {	 
	    	// Get a new instance of the row layout view	    		
	    	rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.contact_item,null,true);
	    			
	    	// Hold pointers to the view objects in the layout
	    	clickHolder = new ViewHolder(rowView);
	    	rowView.setTag(clickHolder);

    	} else {    			
	    	// Get holder back...much faster than inflate
    		clickHolder = (ViewHolder) rowView.getTag();
    			
    	}
    		    		    		
    	// Set all the values for the views in each row
    	clickHolder.tvContactName.setText(objects.get(position).getName());
    	// The phone is kept in the tag, so a recycled row's listener dials the contact bound most
    	// recently.
    	clickHolder.call_button.setTag(objects.get(position).getPhone());
    	clickHolder.call_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.callNumber((String)clickHolder.call_button.getTag());
			}
		});
    	clickHolder.text_Button.setTag(objects.get(position).getPhone());
    	clickHolder.text_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.sendSMS((String)clickHolder.text_Button.getTag());	
			}
		});
    	// Holds the Contacts object itself; the menu actions, the list removal and the
    	// stale-result check in the lookup below all read it from here.
    	clickHolder.delete_confirm.setTag(objects.get(position));
    	clickHolder.delete_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {	
				// The popup only opens with a network connection, because every menu action
				// depends on the server; otherwise a toast is shown.
				if(WhistleApplication.isNetworkAvailable(ContactsAdapter.this.getContext())) {		
				final PopupMenu popup = new PopupMenu(context, clickHolder.delete_confirm);
				popup.getMenuInflater().inflate(R.menu.contact_popup_menu, popup.getMenu());

				// When the icon is hidden, the lookup below runs in the background, so item 0 may
				// be disabled only after the popup is already showing.
				if (clickHolder.appInstalled.getVisibility() == View.VISIBLE) {
					// The first menu item is disabled when this row's user lookup found an account
					// for its phone.
					popup.getMenu().getItem(0).setEnabled(false);
				} else {
					// look for user in parse.com
					ParseQuery<ParseUser> query = ParseUser.getQuery();
					query.whereEqualTo("phone", ((Contacts) clickHolder.delete_confirm.getTag())
							.getPhone());
					query.findInBackground(new FindCallback<ParseUser>() {
						@Override
						public void done(List<ParseUser> objects, ParseException e) {
							if (e == null) {
								if (objects != null) {
							
									// For example, one user with this phone gives a size of 1, and
									// the item is disabled.
									if (objects.size() != 0) {
										// already installed, no need to resend invite
										popup.getMenu().getItem(0).setEnabled(false);						
									} 
								}
							}
						}
					});
				}				

				// popup menu actions
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						// Targets the installations whose device_id equals the contact's phone and
						// which are subscribed to the Alerts channel.
						case R.id.locAsk:
							final Contacts info = (Contacts) clickHolder.delete_confirm.getTag();
							ParsePush push = new ParsePush();
			        		ParseQuery<ParseInstallation> installationQuery = ParseInstallation.getQuery();
			        		installationQuery.whereEqualTo("device_id", info.getPhone());
			        		installationQuery.whereEqualTo("channels", "Alerts");
			        		
	        				// Needs a logged-in current user, whose name is placed in the message.
	        				String messagepush = ParseUser.getCurrentUser().getString("name") + " wants to know your location." ;
	        				
							JSONObject data;
							try {
								data = new JSONObject();
								data.put("header", messagepush);
								data.put("action", "com.tormevia.whistle.UPDATE_STATUS");
								data.put("titled", "LOCATIONREQUEST");
								push.setQuery(installationQuery);
								push.setData(data);
								// An AlertsList record is saved only if the push succeeds; on
								// failure a toast is shown and nothing is stored.
								push.sendInBackground(new SendCallback() {
									
									@Override
									public void done(ParseException e) {
										if (e != null) {
											Toast.makeText(ContactsAdapter.this.getContext(), "Location request not sent", Toast.LENGTH_SHORT).show();
											return;
										}
										Date date = new Date();
										ParseObject message = new ParseObject("AlertsList");
										message.put("userObjectId", ParseUser.getCurrentUser().getObjectId());
										message.put("fromName", ParseUser.getCurrentUser().getString("name"));
										message.put("fromNum", ParseUser.getCurrentUser().getString("phone"));
										message.put("request", "Location");
										message.put("date", date);
										message.put("toNum", info.getPhone());
										// imgUrl is left out when the sender has no profile
										// picture.
										ParseFile prof = ParseUser.getCurrentUser().getParseFile("profilepic");
										if (prof != null) {
											message.put("imgUrl", prof.getUrl());
										} 
										message.saveInBackground();
										Log.i("TEST", "Location Request sent");
										Toast.makeText(ContactsAdapter.this.getContext(), "Location request sent", Toast.LENGTH_SHORT).show();
									}
								});
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
							break;
						case R.id.resendInviteMenu:
							Contacts contact = (Contacts) clickHolder.delete_confirm.getTag();
							callback.sendInvite(contact.getPhone(), "I have added you as an emergency contact on Whistle SOS App. Download the app to become an emergency contact - http://app.example/download");

							break;

						case R.id.deleteMenu:
							// List.remove(Object) removes the entry that equals the tagged
							// contact, and the tag still holds that contact for the query below.
							objects.remove(clickHolder.delete_confirm.getTag());
							ContactsAdapter.this.notifyDataSetChanged();
							
							// Every server record that matches both the current username and the
							// contact's number is deleted, and query errors are ignored.
							ParseQuery<ParseObject> deleteQuery = ParseQuery.getQuery("Contacts");
							deleteQuery.whereEqualTo("userName", ParseUser.getCurrentUser().getUsername());
							deleteQuery.whereEqualTo("contactNumber", ((Contacts) clickHolder.delete_confirm.getTag())
									.getPhone());
							deleteQuery.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> objects,
										ParseException e) {
									if (e == null) {
										for (ParseObject contacts : objects) {
											contacts.deleteInBackground();
										}
									}
								}
							});
							// callback to update list in parent fragment
							if (callback != null) {
								callback.deleteContact();
							}
							break;
						}
						// Returns true for every item, including ids not handled above.
						return true;
					}

				});
								
				popup.show();
				
		    	} else {
		    		Toast.makeText(getContext(), "No Internet", Toast.LENGTH_LONG).show();
		    	}
			}
		});

    	// Runs on every bind, so scrolling a row back into view queries the server again.
    	if(WhistleApplication.isNetworkAvailable(getContext())) {
    		// look for user in parse.com
    		String number = objects.get(position).getPhone();									
    		ParseQuery<ParseUser> query = ParseUser.getQuery();
    		query.whereEqualTo("phone", number);
    		query.findInBackground(new FindCallback<ParseUser>() {
    			public void done(List<ParseUser> users, ParseException e) {
    				// On an error the icon and itemResend keep their previous values, which may
    				// come from another row on a recycled view. A row recycled for another contact
    				// meanwhile is left to that contact's own lookup.
    				if (e == null && users != null && number.equals(((Contacts) clickHolder.delete_confirm.getTag()).getPhone())) {
    					// A non-empty result means an account with this phone exists, so the icon
    					// is shown; an empty result hides it.
    					if (users.size() != 0) {
    						// found friend's profile 
    						clickHolder.appInstalled.setVisibility(View.VISIBLE);
    						itemResend = true;							
    					} else { 
    						clickHolder.appInstalled.setVisibility(View.GONE);
    						itemResend = false;
    					}
    				}
    			}
    		});
    	}
		
    	// Return the view to be displayed
    	return rowView;
    }
    
    // ViewHolder pattern
    class ViewHolder {
    	/**
    	 * Looked up once per inflated row, so later binds skip findViewById.
    	 */
    	TextView tvContactName;
    	ImageButton call_button;
    	ImageButton text_Button;
		ImageButton delete_confirm;
		ImageView appInstalled;
    	
    	public ViewHolder(View rowView) {
    		this.tvContactName = (TextView)rowView.findViewById(R.id.tvContactName);
    		this.call_button = (ImageButton)  rowView.findViewById(R.id.call_button);
    		this.text_Button = (ImageButton) rowView.findViewById(R.id.text_button);
    		this.delete_confirm = (ImageButton)  rowView.findViewById(R.id.btnDeleteConfirm);
    		this.appInstalled = (ImageView)  rowView.findViewById(R.id.appInstalled);
        }      
    }
      
    /**
     * Stores the fragment that receives call, text, invite and delete actions.
     */
    public void setCallback(EmergencyFragment fragment){
    	this.callback = fragment;
    }

	/**
	 * Always returns false, so a ListView using this adapter treats it as non-empty even when it
	 * has no contacts.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}
}
