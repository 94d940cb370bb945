/*
 * Shows the signed-in user's incoming alerts, read from the Parse class "AlertsList", in a list
 * they can act on. onCreateView takes a cached location from shared preferences, keeping it only
 * if it is under ten minutes old. It then binds an adapter to the static pushList and calls
 * getPushNotification, which refills that list when the background query returns. Tapping a Panic
 * row opens HelpAlertRespondActivity. Tapping a Location row removes it, deletes its Parse record
 * and runs SendLocationAlert, which turns the cached coordinates into address text, pushes it to
 * the requester and saves a "Shared" record. Swiping a row removes it and deletes its record the
 * same way.
 */
package com.tormevia.whistle.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.activities.HelpAlertRespondActivity;
import com.tormevia.whistle.data.DownloadImageTask;
import com.tormevia.whistle.data.PushAlerts;
import com.tormevia.whistle.data.SwipeDismissListViewTouchListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "ShowToast" })
public class AlertFragment extends Fragment {

	// Static and shared by the fragment, the adapter and the query callbacks; onCreateView
	// replaces it with a new list on every view creation.
	public static ArrayList<PushAlerts> pushList;
	private alertsListAdapter alertsAdapter;
	private ListView alertsListView;
	private LinearLayout backButtonAlerts;
	// Turns an alert's time into a twelve-digit string with a two-digit year, passed under "date"
	// to HelpAlertRespondActivity.
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
	// A value of 0.0 in these two fields means "no location"; they change only when onCreateView
	// finds a fresh cached fix.
	private double curLatitude = 0.0;
	private double curLongitude = 0.0;
	private ImageView refresh;
	LinearLayout noAlertsLayout;
	ProgressBar progressBar1;
	Handler handler;
	Toast toast, toast1;
	private SharedPreferences prefs;
	// Sets both the size of optionArray and the most addresses asked of the Geocoder, which keeps
	// the fill loop within the array.
	static final int numberOptions = 10;
	String[] optionArray = new String[numberOptions];

	public static final String FIREBASE_URL = "https://alerts-db.example/";
	public static final String BROADCAST_ACTION = "LOCATION_UPDATE";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_activity, container, false);
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		findViews(view);
		// Stays visible until a query callback or the offline branch of getPushNotification hides
		// it.
		progressBar1.setVisibility(View.VISIBLE);
		prefs = getActivity().getSharedPreferences(
				"SharedPreferences", Context.MODE_PRIVATE);
		
	    Date currentDate = new Date(System.currentTimeMillis());
	    Double latitude = 0.0;
	    Double longitude = 0.0;
	    Long lastUpdate = 0l;
	      
	    // Both coordinates are stored as strings; the longitude is parsed only when the latitude
	    // is non-empty, so the two are expected to be saved together.
	    String lat = prefs.getString("Latitude", "");
        String lon = prefs.getString("Longitude", "");
	    
	    if(!"".equals(lat)){
	      latitude = Double.parseDouble(lat);
	      longitude = Double.parseDouble(lon);
	    }
	      
	    // Traced: a fix saved at time T gives T + 600000 ms after the next line, so one saved five
	    // minutes ago (now = T + 300000) is used and one saved twelve minutes ago is not. With no
	    // saved time the limit is 600000 ms after the epoch, always in the past, so the cache is
	    // ignored.
	    lastUpdate = prefs.getLong("LatLongUpdateTime", 0);
	    
	    lastUpdate += (60000*10); //set TTL of 10 minutes for retrieved Lat & Long 
	    
	    // A zero latitude or longitude counts as missing, so a fix lying exactly on the equator or
	    // the prime meridian is dropped.
	    if ((latitude != 0.0) && (longitude != 0.0) && (currentDate.getTime() < lastUpdate)){
	      curLatitude = latitude;
	      curLongitude = longitude;
	    }
		handler = new Handler();
		// Both toasts are built here on the UI thread and only shown later, from
		// SendLocationAlert.
		toast = Toast.makeText(getActivity(), "Location Shared",
				Toast.LENGTH_SHORT);
		toast1 = Toast.makeText(getActivity(), "Connection not available",
				Toast.LENGTH_SHORT);
		
		refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh fills the same list and adapter again; only the query callback updates
				// the rows.
				getPushNotification(pushList, alertsAdapter);
			}

		});

		backButtonAlerts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		// The list must exist before the adapter that wraps it. The query below returns at once,
		// so rows only appear when its callback runs.
		pushList = new ArrayList<PushAlerts>();
		alertsAdapter = new alertsListAdapter(getActivity(),
				R.layout.help_response_item, pushList);
		pushList.clear();
		getPushNotification(pushList, alertsAdapter);
		alertsAdapter.notifyDataSetChanged();

		alertsListView.setAdapter(alertsAdapter);

		alertsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter wraps pushList, so the same position indexes both; the bundle below
				// reads from pushList.
				final PushAlerts alert = alertsAdapter.getItem(position);
				Log.i("TEST", alert.getRequest());
				if ("Panic".equals(alert.getRequest())) {
					Bundle bundle = new Bundle();
					bundle.putString("name", pushList.get(position).getName());
					bundle.putString("phone", pushList.get(position).getPhone());
					bundle.putString("date",
							dateFormat.format(pushList.get(position).getTime()));
					bundle.putBoolean("responded", pushList.get(position)
							.getResponse());

					Intent intent = new Intent(getActivity(),
							HelpAlertRespondActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.slide_in_left, R.anim.scale_out);
				} else if ("Location".equals(alert.getRequest())) {
					// Without a cached location from onCreateView nothing is shared and the request
					// stays.
					if (curLatitude == 0.0 && curLongitude == 0.0) {
						Toast.makeText(getActivity(), "Location not available", Toast.LENGTH_SHORT).show();
						return;
					}
					// The row is removed before any network work, so it disappears even if sending
					// later fails.
					alertsAdapter.remove(alert);
					alertsAdapter.notifyDataSetChanged();
					// The coordinates sent are the cached ones from onCreateView.
					new SendLocationAlert(getActivity(), alert).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Double[] {
									curLatitude, curLongitude });
					// Every record to this user from the sender's phone matches; only the one
					// whose date equals the alert's time is deleted, so other alerts from that
					// sender remain.
					ParseQuery<ParseObject> delRequest = ParseQuery
							.getQuery("AlertsList");
					delRequest.whereEqualTo("toNum", ParseUser.getCurrentUser()
							.getString("phone"));
					delRequest.whereEqualTo("fromNum", alert.getPhone());
					delRequest.findInBackground(new FindCallback<ParseObject>() {

						@Override
						public void done(List<ParseObject> objects,
								ParseException e) {
							if (e == null) {
								for (ParseObject delObj : objects) {
									if (delObj.getDate("date") != null
											&& delObj.getDate("date").equals(
													alert.getTime())) {
										Log.i("TEST",
												"Location response Deleted from parse"
														+ delObj.toString());
										delObj.deleteInBackground();
									}
								}
							}
						}
					});
				} else
					Log.i("TEST", "Clicked");

			}
		});
		// Every row may be swiped away; each dismissal removes the row locally and then deletes
		// the matching Parse record in the background.
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				alertsListView,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						return true;
					}

					@Override
					public void onDismiss(ListView listView,
							int[] reverseSortedPositions) {
						// Positions arrive highest first, so removing one item does not shift the
						// indexes of those still to be removed.
						for (int position : reverseSortedPositions) {
							final PushAlerts alert = alertsAdapter
									.getItem(position);
							alertsAdapter.remove(alert);
							ParseQuery<ParseObject> delRequest = ParseQuery
									.getQuery("AlertsList");
							delRequest.whereEqualTo("toNum",
									ParseUser.getCurrentUser()
											.getString("phone"));
							delRequest.whereEqualTo("fromNum", alert.getPhone());
							delRequest
									.findInBackground(new FindCallback<ParseObject>() {

										@Override
										public void done(
												List<ParseObject> objects,
												ParseException e) {
											if (e == null) {
												for (ParseObject delObj : objects) {
													if (delObj
															.getDate("date") != null
															&& delObj
																	.getDate(
																			"date")
																	.equals(alert
																			.getTime())) {
														Log.i("TEST",
																"Location response Deleted from parse"
																		+ delObj.toString());
														delObj.deleteInBackground();
													}
												}
											}
										}
									});
						}
						// The list is told to redraw once, after all the swiped rows are gone.
						alertsAdapter.notifyDataSetChanged();
					}
				});
		alertsListView.setOnTouchListener(touchListener);
		alertsListView.setOnScrollListener(touchListener.makeScrollListener());

		return view;
	}

	// Must run before any listener or visibility call in onCreateView, since those fields stay
	// null until it does.
	public void findViews(View view) {
		alertsListView = (ListView) view.findViewById(R.id.lvHelpAlerts);
		backButtonAlerts = (LinearLayout) view.findViewById(R.id.backButton);
		noAlertsLayout = (LinearLayout) view.findViewById(R.id.noAlertsLayout);
		refresh = (ImageView) view.findViewById(R.id.refresh);
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only warns when offline; the list is not reloaded on resume.
		if(!WhistleApplication.isNetworkAvailable(this.getActivity()))
			Toast.makeText(this.getActivity(), "Please check your network connection and try later", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration conf) {

	    super.onConfigurationChanged(conf);

	        // Sets portrait again after each configuration change, matching the request in
	        // onCreateView.
	        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	// Keeps its own reference to the list passed in, the same list the fragment clears and fills,
	// so getView always reads the current contents.
	class alertsListAdapter extends ArrayAdapter<PushAlerts> {

		private Context context;
		private ArrayList<PushAlerts> objects;
		private int resource;

		public alertsListAdapter(Context context, int resource,
				ArrayList<PushAlerts> objects) {
			super(context, resource, objects);
			this.context = context;
			this.objects = objects;
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View rowView = convertView;
			SimpleDateFormat df1 = new SimpleDateFormat("hh:mm a");
			SimpleDateFormat day = new SimpleDateFormat("dd");
			SimpleDateFormat month = new SimpleDateFormat("MM");
			SimpleDateFormat year = new SimpleDateFormat("yyyy");
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MM\nhh:mm a");
			if (rowView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				// Inflated with no parent, so the layout's root parameters come from the ListView
				// when the row is added.
				rowView = inflater.inflate(resource, null, true);
				holder = new ViewHolder(rowView);
				// The holder is stored as the row's tag so a recycled row reuses its looked-up
				// views instead of searching again.
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			holder.tvHelpAlertName.setText(objects.get(position).getName());
			// The image URL is kept as the view's tag; the download task started below is given
			// only the context and the view.
			holder.ivPushProfilePic.setTag(objects.get(position).getImgUrl());
			Calendar c = Calendar.getInstance();
			int dayCal = c.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH counts from zero, so in March it gives 2, and the +1 makes 3,
			// matching the "MM" text "03" parsed as 3.
			int monthCal = c.get(Calendar.MONTH) + 1;
			// Day of month, month and year must all match for the "Today" label.
			if (Integer.parseInt(day.format(objects.get(position).getTime())) == dayCal
					&& Integer.parseInt(month.format(objects.get(position)
							.getTime())) == monthCal
					&& Integer.parseInt(year.format(objects.get(position)
							.getTime())) == c.get(Calendar.YEAR)) {
				// Alerts from today show "Today" and "hh:mm a"; older ones show "dd-MM" above the
				// time.
				holder.tvTime
						.setText("Today\n"
								+ df1.format(objects.get(position).getTime()));
			} else
				holder.tvTime
						.setText(df2.format(objects.get(position).getTime()));
			// The request type picks the message and time colour; any other type leaves both as a
			// recycled row last set them.
			if ("Location".equals(objects.get(position).getRequest())) {
				holder.Message.setText("Wants to know your Location, Click to Share.");
				holder.tvTime.setTextColor(getResources().getColorStateList(
						R.color.vineGreen));
			} else if ("Panic".equals(objects.get(position).getRequest())) {
				holder.Message.setText("Needs help, Click to view Location.");
				holder.tvTime.setTextColor(getResources().getColorStateList(
						R.color.darkRed));
			} else if ("Shared".equals(objects.get(position).getRequest())) {
				holder.Message.setText(objects.get(position).getMessageResponse());
				// The hint is appended straight after the response text; geocoded addresses end in
				// a newline, which puts it on its own line.
				holder.Message.append("Swipe to Dismiss.");
				holder.tvTime.setTextColor(getResources().getColorStateList(
						R.color.darkGray4));
			}
			// A new download task starts for every getView call, including rows that are only
			// scrolled back into view.
			new DownloadImageTask(context, holder.ivPushProfilePic)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			return rowView;
		}

		class ViewHolder {
			TextView tvHelpAlertName, tvTime, Message;
			ImageView ivPushProfilePic;

			public ViewHolder(View view) {
				tvHelpAlertName = (TextView) view.findViewById(R.id.tvPushName);
				ivPushProfilePic = (ImageView) view
						.findViewById(R.id.ivPushProfilePic);
				tvTime = (TextView) view.findViewById(R.id.tvHelpAlertTime);
				Message = (TextView) view.findViewById(R.id.tvPushTime);
			}
		}
	}

	// Fills pushes from Parse with every "AlertsList" record addressed to the current user's
	// phone, newest first, and toggles the empty-state layout and progress bar as results arrive.
	public void getPushNotification(final ArrayList<PushAlerts> pushes,
			final alertsListAdapter adapter) {
		// When offline nothing is queried; the progress bar is hidden, and an empty list shows
		// the empty-state layout.
		if (WhistleApplication.isNetworkAvailable(getActivity())) {
			progressBar1.setVisibility(View.VISIBLE);
			ParseQuery<ParseObject> query = ParseQuery.getQuery("AlertsList");
			query.whereEqualTo("toNum", ParseUser.getCurrentUser().getString(
					"phone"));
			query.addDescendingOrder("createdAt");
			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					// A failed query passes null objects and shows the empty state, leaving the
					// existing entries in the list.
					if (objects != null) {
						// Clearing first replaces the old contents instead of appending duplicates
						// after a refresh.
						pushes.clear();
						for (ParseObject obj : objects) {
							pushes.add(new PushAlerts(obj.getString("fromName"),
									obj.getString("fromNum"), obj
											.getDate("date"), obj
											.getString("imgUrl"), obj.getBoolean("responded"), obj.getString("request"), obj.
											getString("responseData")));
							adapter.notifyDataSetChanged();
							noAlertsLayout.setVisibility(View.GONE);
							progressBar1.setVisibility(View.INVISIBLE);
						}
						// No records means the empty-state layout is shown over an empty list.
						if (objects.size() == 0) {
							noAlertsLayout.setVisibility(View.VISIBLE);
							progressBar1.setVisibility(View.INVISIBLE);
						}
					} else {
						noAlertsLayout.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.INVISIBLE);
					}

				}
			});
		} else {
			progressBar1.setVisibility(View.INVISIBLE);
			// When offline, entries already loaded stay on screen; the empty state shows only if
			// there are none.
			if (pushes.isEmpty())
				noAlertsLayout.setVisibility(View.VISIBLE);
		}
	}

	// doInBackground turns the coordinates into address text off the UI thread; onPostExecute then
	// sends that text as a push and records the share in Parse.
	private class SendLocationAlert extends AsyncTask<Double, Void, String> {
		PushAlerts alert;
		Context mContext;

		public SendLocationAlert(Context aContext, PushAlerts alert) {
			mContext = aContext;
			this.alert = alert;
		}

		@Override
		protected void onPostExecute(final String address) {
			if (WhistleApplication.isNetworkAvailable(getActivity())) {
				ParseQuery<ParseInstallation> locQuery = ParseInstallation
						.getQuery();
				// Targets installations whose "device_id" is the requester's phone and that are
				// subscribed to the "Alerts" channel.
				locQuery.whereEqualTo("device_id", alert.getPhone());
				locQuery.whereEqualTo("channels", "Alerts");
				try {
					JSONObject data = new JSONObject();
					// The address text travels under "header", with an "UPDATE_STATUS" action and
					// a title naming the current user.
					data.put("header", address);
					data.put("action", "com.tormevia.whistle.UPDATE_STATUS");
					data.put("titled", ParseUser.getCurrentUser().getString("name")
							+ " has shared their location.");
					ParsePush push = new ParsePush();
					push.setQuery(locQuery); // Set our Installation query
					push.setData(data);

					push.sendInBackground(new SendCallback() {

						@Override
						public void done(ParseException e) {
							// Runs whether or not the push failed, since the exception is not
							// checked; the toast and the saved record follow either way.
							toast.show();
							// Saved with toNum set to the requester and request "Shared", so it
							// appears in the requester's list with the address as responseData.
							ParseObject push = new ParseObject("AlertsList");
							push.put("userObjectId", ParseUser.getCurrentUser()
									.getObjectId());
							push.put("fromName", ParseUser.getCurrentUser().getString("name"));
							push.put("fromNum", ParseUser.getCurrentUser().getString(
								"phone"));
							push.put("toNum", alert.getPhone());
							// Reuses the original request's date rather than the current time.
							push.put("date", alert.getTime());
							push.put("responseData", address);
							push.put("request", "Shared");
							ParseFile prof = ParseUser.getCurrentUser()
									.getParseFile("profilepic");
							// imgUrl is set only when the user has a profile picture; otherwise
							// the field is left out.
							if (prof != null) {
								push.put("imgUrl", prof.getUrl());
								Log.i("TEST", "Location Response saved");
							}
							push.saveInBackground();
						}
					});
				} catch (JSONException e2) {
					e2.printStackTrace();
				}

			} else
				toast1.show();
		}

		@Override
		protected String doInBackground(Double... params) {
			String returnString = "";
			// When offline, the text "Connection not available" is returned in place of an
			// address.
			if (WhistleApplication.isNetworkAvailable(getActivity())) {
				boolean omitCountry = false;
				Geocoder gcoder = new Geocoder(mContext, Locale.getDefault());
				double latitude = params[0];
				double longitude = params[1];
				List<Address> results = null;
				try {
					// With no Geocoder backend the web lookup is used, and plain coordinates are
					// sent if it gives nothing.
					if (!Geocoder.isPresent()) {
						String loc = getCurrentLocationViaJSON(latitude,
								longitude);
						if (loc != null)
							return loc;
						else
							return "Lat:" + latitude + " Long:" + longitude;
					}

					// At most numberOptions addresses are requested, one for each slot of
					// optionArray, so opCount stays within its bounds.
					results = gcoder.getFromLocation(latitude, longitude, numberOptions);

					Iterator<Address> locations = results.iterator();
					int opCount = 0;
					String country;
					String city;
					while (locations.hasNext()) {

						Address location = locations.next();
						country = location.getCountryName();
						country = (country == null) ? "" : ", " + country;
						city = location.getLocality();
						city = (city == null) ? "" : ", " + city;

						optionArray[opCount] = location.getAddressLine(0)
								+ (location.getAddressLine(1) == null ? "" : ", " + location.getAddressLine(1)) + city
								+ country + "\n";

						// Only the first result becomes the returned text; later results are only
						// stored in optionArray.
						if (opCount == 0) {

							if (omitCountry)
								returnString = location.getAddressLine(0)
										+ ", " + location.getAddressLine(1)
										+ "\n";
							else
								returnString = optionArray[opCount];

						}
						opCount++;
					}
					Log.d("TEST", "location Sent");
				} catch (IOException e) {
					e.printStackTrace();

				}

				// An IOException leaves results null, so the coordinates are sent instead, for
				// example "Lat:12.5 Long:-3.25".
				if (results == null || results.size() == 0) {
					returnString = "Lat:" + latitude + " Long:" + longitude;
				}
			} else {
				returnString = "Connection not available";

			}

			return returnString;
		}
	}

	// Two null names count as equal; otherwise equality follows String.equals.
	private boolean isSameProvider(String provider1, String provider2) {

		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	// Sends a blocking HTTP GET to a reverse-geocoding JSON service for the coordinates and parses
	// the body; it must not run on the UI thread.
	public static JSONObject getLocationInfo(double lat, double lng) {

		HttpGet httpGet = new HttpGet(
				"http://maps.googleapis.com/maps/api/geocode/json?latlng="
						+ lat + "," + lng + "&sensor=true");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			// Reads one character at a time until the stream ends; protocol and I/O errors are
			// caught silently, leaving whatever text was read so far.
			Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
			int b;
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// The connection manager is shut down after each call, so no connections are reused
		// between lookups.
		client.getConnectionManager().shutdown();

		JSONObject jsonObject = new JSONObject();
		try {
			// If nothing was read, parsing throws, the error is printed and the empty object
			// created above is returned.
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return jsonObject;
	}

	// Returns a short place text for the coordinates, or null when the reply has no "status", a
	// status other than OK, or malformed results.
	public static String getCurrentLocationViaJSON(double lat, double lng) {

		JSONObject jsonObj = getLocationInfo(lat, lng);

		Log.i("JSON string =>", jsonObj.toString());

		// Returned only when the status is OK but no result has a usable first type.
		String currentLocation = "Lat:" + lat + ",Long:" + lng;

		try {

			String status = jsonObj.getString("status");
			Log.i("status", status);

			if (status.equalsIgnoreCase("OK")) {
				JSONArray results = jsonObj.getJSONArray("results");
				int i = 0;
				String street_address = null;
				String postal_code = null;
				String route = null;
				// Scans results by their first type. Setting i to the length stops the loop once a
				// street address and a postal code, or a route, are known; an empty results array
				// makes getJSONObject(0) throw, which ends in null.
				do {
					JSONObject r = results.getJSONObject(i);
					JSONArray typesArray = r.getJSONArray("types");
					String types = typesArray.getString(0);
					if (types.equalsIgnoreCase("street_address")) {
						// Keeps only the text before the first comma of the formatted address.
						street_address = r.getString("formatted_address")
								.split(",")[0];
						Log.i("street_address", street_address);
					} else if (types.equalsIgnoreCase("postal_code")) {
						postal_code = r.getString("formatted_address");
						Log.i("postal_code", postal_code);
					} else if (types.equalsIgnoreCase("route")) {
						route = r.getString("formatted_address");
						Log.i("route", route);
					}
					if (street_address != null && postal_code != null) {
						// A street "A" and a postal code "B" give "A,B"; a route alone ends the
						// scan as soon as it is found while that pair is incomplete.
						currentLocation = street_address + "," + postal_code;
						i = results.length();
					} else if (route != null) {
						currentLocation = route;
						i = results.length();
					}
					i++;
				} while (i < results.length());
				Log.i("JSON Geo Locatoin =>", currentLocation);
				return currentLocation;

			}
		} catch (JSONException e) {
			Log.e("testing", "Failed to load JSON");
			e.printStackTrace();
		}

		return null;
	}
}
