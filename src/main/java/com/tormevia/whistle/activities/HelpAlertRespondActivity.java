/*
 * Shows a responder the live track of someone who raised a help alert, and lets them answer it.
 * onCreate reads the sender's name, phone, date and responded flag from the intent extras, then
 * listens on the Firebase node "Tracking/<phone>-<date>". Each point added there becomes a map
 * marker and a grey segment from the previous point, and starts a background address lookup whose
 * text fills the address view. The button's label picks the action: "Respond" sends a Parse push
 * to the sender and marks the matching AlertsList records responded, and any other label closes
 * the screen. Addresses come from the platform Geocoder, or from the web geocoding JSON service
 * when no geocoder backend is present.
 */
package com.tormevia.whistle.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormevia.whistle.R;
import com.tormevia.whistle.data.TrackLocation;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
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

public class HelpAlertRespondActivity extends Activity implements View.OnClickListener {

	// declare the map variable
	private GoogleMap responseMap;
	private ActionBar actionBar;
	private Button respond;
	/**
	 * Default title, replaced by the "name" extra whenever extras exist, even if that key is
	 * absent.
	 */
	private String name = "Response";
	private String phone;
	private String date;
	/**
	 * True until the first tracked point arrives; that point moves the camera once and seeds the
	 * previous-point fields.
	 */
	private boolean first = true;
	private boolean responded;
	/**
	 * Previous tracked point; drawPolyLine draws from here to each new point and then moves it
	 * forward.
	 */
	private double pLat;
	private double pLon;
	public static final String FIREBASE_URL = "https://tracker-db.example/";
	/**
	 * Only the most recently added marker is kept here; earlier markers stay on the map.
	 */
	private Marker marker;

	TextView mAddress;
	private Firebase ref;
	private Firebase userRef;
	private ChildEventListener trackListener;

	private String TAG = "HelpAlertRespondActivity";
	/**
	 * Geocoder is asked for at most this many results, which keeps opCounter inside optionArray.
	 */
	static final int numberOptions = 10;
	String[] optionArray = new String[numberOptions];
	/**
	 * Gives two digits each for year, month, day, hour, minute and second; onClick formats
	 * AlertsList dates with it to compare against the "date" extra.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setting protrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.help_reponse_activity);
		// Must run before the action bar and map are used below, since it fills those fields.
		findViews();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			name = b.getString("name");
			phone = b.getString("phone");
			date = b.getString("date");
			responded = b.getBoolean("responded");
		}
		actionBar.setIcon(R.drawable.ic_launcher_white);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(name);
		responseMap.setMyLocationEnabled(true);
		ref = new Firebase(getString(R.string.firebase_url));
		// The node key joins the sender's phone and the alert date with a hyphen; the same date
		// string is matched against AlertsList rows in onClick.
		userRef = ref.child("Tracking/" + phone + "-" + date);
		Log.i("TEST", userRef.toString());
		// The returned listener is kept so onDestroy can detach exactly this one.
		trackListener = userRef.addChildEventListener(new ChildEventListener() {
			@Override
			public void onCancelled(FirebaseError arg0) {
			}

			@Override
			public void onChildAdded(DataSnapshot snap, String arg1) {
				// Each child is read as a TrackLocation; its date's toString() becomes the marker
				// snippet.
				TrackLocation loc = snap.getValue(TrackLocation.class);
				double lat = loc.getLat();
				double lon = loc.getLon();
				String date = loc.getDate().toString();
				// The first point seeds pLat/pLon with itself, so drawPolyLine finds old equal to
				// new and draws no segment for it; the camera jumps there at zoom 13.
				if (first == true) {
					pLat = lat;
					pLon = lon;
					first = false;
					responseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pLat, pLon), 13));
				}
				marker = responseMap.addMarker(new MarkerOptions().title(name).position(new LatLng(lat, lon))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_dot)).snippet(date));
				drawPolyLine(responseMap, lat, lon);

				// A point with a zero latitude or zero longitude gets no lookup. Each other point
				// starts its own task, and the view shows whichever task posts its result last.
				if ((lat != 0) && (lon != 0)) {
					new GetAddress(HelpAlertRespondActivity.this).execute(lat, lon);
				}
			}

			@Override
			public void onChildChanged(DataSnapshot snap, String arg1) {
				TrackLocation loc = snap.getValue(TrackLocation.class);
				double lat = loc.getLat();
				double lon = loc.getLon();
				String date = loc.getDate().toString();
			}

			@Override
			public void onChildMoved(DataSnapshot arg0, String arg1) {
			}

			@Override
			public void onChildRemoved(DataSnapshot arg0) {
			}

		});
		respond.setOnClickListener(this);
		// onClick chooses its action by this label, so the text also sets the behaviour: an alert
		// already answered gets "Back" and only closes the screen.
		if (responded == false) {
			respond.setText("Respond");
			respond.setBackgroundResource(R.drawable.pale_red_selector);
		} else {
			respond.setText("Back");
			respond.setBackgroundResource(R.drawable.vine_color_selector);
		}
	}

	/**
	 * Reads the map from its fragment and the widgets from the layout, so it must follow
	 * setContentView.
	 */
	public void findViews() {
		responseMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.responseMap)).getMap();
		actionBar = getActionBar();
		respond = (Button) findViewById(R.id.btnRespond);
		mAddress = (TextView) findViewById(R.id.friendLocInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Detaches the tracking listener so Firebase stops calling into this closed screen.
		userRef.removeEventListener(trackListener);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait is requested again after every configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		switch (item.getItemId()) {

		// The action-bar home arrow closes the screen with the slide animation and consumes the
		// event.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.scale_out);
			flag = true;
			break;

		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}

		return flag;
	}

	/*
	 * When user press back button on phone
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.slide_out_right_rit);
	}

	/**
	 * Draws a 5-pixel light grey segment from the previous point to the new one, then moves the
	 * previous point forward. For example, previous (1,1) and new (1,2) draw one segment and leave
	 * (1,2) as the previous point. A repeated (1,2) draws nothing and changes nothing.
	 */
	public void drawPolyLine(GoogleMap map, double latid, double longid) {
		LatLng _old = new LatLng(pLat, pLon);
		LatLng _new = new LatLng(latid, longid);
		if (!(_old.equals(_new))) {
			map.addPolyline(new PolylineOptions().add(_old, _new).width(5).color(Color.LTGRAY));
			pLat = latid;
			pLon = longid;
		}
	}

	@Override
	public void onClick(View v) {
		// The clicked view is always the respond button; matches("Respond") holds only for that
		// exact label, so "Back" takes the else branch.
		Button b = (Button) v;
		final String button = (String) b.getText();
		if (button.matches("Respond")) {
			ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();

			// The push reaches installations whose device_id equals the sender's phone and that
			// are subscribed to the "Alerts" channel.
			pushQuery.whereEqualTo("device_id", phone);
			pushQuery.whereEqualTo("channels", "Alerts");
			ParsePush push = new ParsePush();
			JSONObject data;

			try {
				data = new JSONObject();
				// Payload: a header naming the current user, the action string the receiver acts
				// on, and the title under the key "titled".
				data.put("header", ParseUser.getCurrentUser().getString("name") + " has responded to your request.");
				data.put("action", "com.tormevia.whistle.UPDATE_STATUS");
				data.put("titled", "Whistle SOS");
				push.setQuery(pushQuery);
				push.setData(data);
				push.sendInBackground();
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			// The label switches to "Back" at once, without waiting for the push or the record
			// update.
			respond.setText("Back");
			respond.setBackgroundResource(R.drawable.vine_color_selector);

			// Finds AlertsList rows sent from the sender's phone to the current user's phone; only
			// rows whose formatted date equals the "date" extra are changed below.
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("AlertsList");
			parseQuery.whereEqualTo("toNum", ParseUser.getCurrentUser().get("phone"));
			parseQuery.whereEqualTo("fromNum", phone);
			parseQuery.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> arg0, ParseException e) {
					// mark the matching alert as responded
					if (e == null) {
						for (ParseObject pushes : arg0) {
							Date dt = pushes.getDate("date");
							// Each matching row is saved in turn with save(); a failed save is
							// printed and the loop goes on to the next row.
							if (date.matches(dateFormat.format(dt)) == true) {
								pushes.put("responded", true);
								try {
									pushes.save();
								} catch (ParseException e1) {
									e1.printStackTrace();
								}

							}
						}
					}
				}

			});
		} else {
			// Any label other than "Respond" just closes the screen.
			finish();
			overridePendingTransition(R.anim.activity_open_scale, R.anim.slide_out_right_rit);
		}
	}

	// address Location
	public static JSONObject getLocationInfo(double lat, double lng) {

		// Builds a reverse-geocoding GET for the coordinates. The body is read one character at a
		// time as UTF-8, and network errors are swallowed, leaving the builder empty.
		HttpGet httpGet = new HttpGet("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng
				+ "&sensor=true");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
			int b;
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// The connection manager is shut down whether or not the request succeeded.
		client.getConnectionManager().shutdown();

		// An empty or unparsable body makes the JSONObject constructor throw, so an empty object
		// is returned instead.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Returns "street,postal code" when a street address and a postal code are both found, or a
	 * route when one is found first. With status OK but no such match it returns
	 * "Lat:<lat>,Long:<lng>". It returns null when status is not OK or the JSON lacks fields; the
	 * empty object from a failed request has no "status" key and also ends at null.
	 */
	public static String getCurrentLocationViaJSON(double lat, double lng) {

		JSONObject jsonObj = getLocationInfo(lat, lng);

		Log.i("JSON string =>", jsonObj.toString());

		String currentLocation = "Lat:" + lat + ",Long:" + lng;

		String status;
		try {
			status = jsonObj.getString("status");

			Log.i("status", status);
			String streetNumber = null;
			String postal_code = null;
			String route = null;
			// Only the first entry of each result's types array is checked.
			if (status.equalsIgnoreCase("OK")) {
				JSONArray results = jsonObj.getJSONArray("results");
				int i = 0;
				// A do-while reads index 0 before checking the length, so an OK response with an
				// empty results array throws JSONException and the method returns null.
				do {
					JSONObject r = results.getJSONObject(i);
					JSONArray types = r.getJSONArray("types");
					String typeStr = types.getString(0);

					if (typeStr.equalsIgnoreCase("street_address")) {
						// Only the part before the first comma of a street address is kept: a
						// formatted_address of "X, Y" yields "X".
						streetNumber = r.getString("formatted_address").split(",")[0];
						Log.i("street_address", streetNumber);
					} else if (typeStr.equalsIgnoreCase("postal_code")) {

						postal_code = r.getString("formatted_address");
						Log.i("postal_code", postal_code);

					} else if (typeStr.equalsIgnoreCase("route")) {
						route = r.getString("formatted_address");
						Log.i("route", route);
					}

					// Both parts together win over a route found in the same pass. Setting i to
					// the length makes the i++ below end the loop.
					if (streetNumber != null && postal_code != null) {
						currentLocation = streetNumber + "," + postal_code;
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

	/**
	 * Turns one coordinate pair into display text off the UI thread; onPostExecute then puts the
	 * text into mAddress.
	 */
	private class GetAddress extends AsyncTask<Double, Void, String> {

		Context mContext;

		public GetAddress(Context aContext) {
			mContext = aContext;
		}

		@Override
		protected String doInBackground(Double... params) {
			boolean useAddressLine = false;
			String addressString = "";
			Geocoder gcoder = new Geocoder(mContext, Locale.getDefault());
			List<Address> addresses = null;
			// params[0] is the latitude and params[1] the longitude, in the order passed to
			// execute.
			double latitude = params[0];
			double longitude = params[1];
			try {
				// without a geocoder backend, fall back to the web geocoding service
				if (!Geocoder.isPresent()) {
					// A null result from the JSON lookup becomes the raw coordinates rather than
					// being shown as text.
					String jsonAddress = getCurrentLocationViaJSON(latitude, longitude);
					if (jsonAddress == null) {
						jsonAddress = "Lat:" + latitude + " Long:" + longitude;
					}
					return jsonAddress;
				}
				// getFromLocation() returns an array of Addresses for the
				// specified latitude and longitude
				addresses = gcoder.getFromLocation(latitude, longitude, numberOptions);
				Iterator<Address> itera = addresses.iterator();

				String rawStr = "\nRaw String:\n";
				int opCounter = 0;
				while (itera.hasNext()) {
					Address mAddress = itera.next();
					// format the address please
					String country = mAddress.getCountryName() == null ? "" : ", " + mAddress.getCountryName();
					String city = mAddress.getLocality() == null ? "" : ", " + mAddress.getLocality();

					rawStr += mAddress + "\n";
					optionArray[opCounter] = mAddress.getAddressLine(0)
							+ (mAddress.getAddressLine(1) == null ? "" : ", " + mAddress.getAddressLine(1)) + city
							+ country + "\n";
					if (opCounter == 0) {
						if (useAddressLine) {
							addressString = mAddress.getAddressLine(0) + ", " + mAddress.getAddressLine(1) + "\n";
						} else {
							addressString = optionArray[opCounter];
						}
					}
					opCounter++;
				}
				Log.d(TAG, "Async Mapper Loaded");
			} catch (IOException e) {
				Log.e(TAG, "I/O Failure", e);
			}
			// No addresses at all yields "Lat:<lat> Long:<lon>"; a first address that formats to
			// only whitespace yields "Location not available".
			if (addresses == null || addresses.size() == 0) {
				return "Lat:" + latitude + " Long:" + longitude;
			}
			if (addressString.trim().matches("")) {
				return "Location not available";
			} else {
				return addressString;
			}
		}

		@Override
		protected void onPostExecute(String fullAddressString) {
			// Runs on the UI thread; trim drops the trailing newline added by the formatting.
			mAddress.setText(fullAddressString.trim());
		}

	}

}
