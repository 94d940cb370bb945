/*
 * Runs the app's main screen: four swipeable pages bound to action-bar tabs, a panic button, an
 * alert-count badge and a first-run guided tour. onCreate stamps the Parse user and sends the
 * activity to the intro screen when nobody is logged in. Otherwise it builds the pager and tabs,
 * handles notification intents, registers the BLE broadcast receiver and starts the Bluetooth and
 * shake services. Device-data broadcasts reach mReceiver, which calls panicToggle; that runs a
 * ten-second countdown dialog and then broadcasts the alarm start. State is shared through static
 * flags in WhistleApplication, the static check marker and the "appActiveKey" preference, which is
 * set true in onCreate and onResume and false in onPause, onDestroy and on a back-press exit.
 */
package com.tormevia.whistle.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevia.whistle.Manifest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.adapters.MainFragmentPagerAdapter;
import com.tormevia.whistle.data.DeviceDefinitions;
import com.tormevia.whistle.fragments.AlertFragment;
import com.tormevia.whistle.services.BluetoothService;
import com.tormevia.whistle.services.ShakeDetectService;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*This is the main Activity with the map (Home), manage contacts, manage device and Settings*/
@SuppressLint("InflateParams")
public class MainActivity extends FragmentActivity implements
        ActionBar.TabListener, ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener, View.OnClickListener {

    public static boolean isVisible = false;
    /**
     * Set by startBluetoothServiceTask: true when BluetoothService was already running as this
     * activity started, false when this activity launched it.
     */
    public static boolean bluetoothServiceOldInstanceActive = false;
    /**
     * Static so that the static setColor can reach it; it holds the button found by the most
     * recent findViews call.
     */
    public static Button panic;
    /**
     * onBackPressed reads only its parity. An odd value sends the user to the launcher, and an
     * even value lets the activity finish.
     */
    public static int cnt = 0; // counter for onBackPress()
    /**
     * Loaded from "showcaseViewKey", which defaults to true, so a first launch shows the tour.
     * While it is true, alert-button clicks and notification intents are ignored and onClick steps
     * the tour instead. It is cleared and persisted at the tour's last step.
     */
    public static boolean showcaseViewStart;
    /**
     * Loaded from preferences in onCreate, with shake detection off and the sound alarm on by
     * default.
     */
    public static boolean shakeboxbool;
    public static boolean soundalarmbool;
    /**
     * Set to 1 while AlertFragment is on screen and reset to 0 by onBackPressed. The intent
     * handlers open the fragment only when it is 0, so at most one copy is stacked. Because it is
     * static, the value is shared across activity instances.
     */
    static int check = 0;
    private final String TAG = this.getClass().getSimpleName();
    int DisableBackButton = 0;
    TextView countText;
    Menu menu;
    MenuItem menuAddContact;
    ActionBar actionBar;
    MainFragmentPagerAdapter mainPagerAdapter;
    ShowcaseView showcaseView;
    ViewPager pager;
    TextView title;
    ImageButton alertButton;
    // This set the title of the pages in the action bar
    private ArrayList<String> actionBarTitles;
    SharedPreferences sharedpreferences;
    RelativeLayout panicButtonHelp;
    ImageView helpCancel;
    private Intent intent = null;
    private IntentFilter mFilter = null;
    /**
     * Number shown in the alert badge. It is written by the Parse count queries and by
     * AlertFragment.pushList's size, and it is incremented by each UPDATE_STATUS broadcast.
     */
    private int count = 0;
    private int BT_ENABLE_REQUEST_CODE = 0;
    RelativeLayout layoutPanic;
    TextView panicText;
    TextView notificationCount;
    private ProgressBar BleScanProgressBar;
    ParsePushNotificationReceiver receiver;
    /**
     * Current tour step, 0 to 6, used by onClick. After step 6 it is set to -1, so the increment
     * that follows brings it back to 0.
     */
    private int counter = 0;

    // Here will be done most of operations in order to implement most of the
    // functionality
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate()...");

        // Runs before the layout is set. It refreshes the user's "updatedAt" in the background and
        // asks for every Contacts row whose "Contact" equals this user's phone.
        ParseUser newUser = ParseUser.getCurrentUser();
        if (newUser != null) {
            newUser.put("updatedAt", new Date());
            newUser.saveInBackground();

            ParseQuery<ParseObject> query = new ParseQuery<>("Contacts");
            query.whereEqualTo("Contact", ParseUser.getCurrentUser().get("phone"));
            query.findInBackground(new FindCallback<ParseObject>() {

                @Override
                public void done(List<ParseObject> contactList, ParseException e) {
                    // Rows are saved only when the query succeeds and returns at least one row.
                    // Each returned row gets receiveNotification = true, and all rows are saved in
                    // one background batch.
                    if (e == null) {
                        if (contactList.size() > 0) {
                            for(int i=0;i<contactList.size();i++){
                                contactList.get(i).put("receiveNotification",true);
                            }
                            ParseObject.saveAllInBackground(contactList);
                        }
                    }

                }
            });
        }

        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A window feature must be requested before setContentView, which is why this call comes
        // first; requestFeature throws once content has been set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_main);

        // All preference keys used by this activity live in the private "MyPrefs" file.
        sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        shakeboxbool = sharedpreferences.getBoolean("ShakeDetectKey", false);
        soundalarmbool = sharedpreferences.getBoolean("SoundAlarmKey", true);

        // appActiveKey stays true while the activity is in the foreground. onPause, onDestroy and
        // the exiting branch of onBackPressed turn it back to false.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("appActiveKey", true);
        editor.apply();
        Log.i(TAG, "appActiveKey = " + sharedpreferences.getBoolean("appActiveKey", false));

        showcaseViewStart = sharedpreferences.getBoolean("showcaseViewKey", true);

        // Fills pager, actionBar, panic and the other view fields. Every step below that touches
        // them depends on this call running first.
        findViews();

        // check if user is null
        user = ParseUser.getCurrentUser();
        // if user is null, start the intro screen
        if (user == null) {
            // Returns before the receiver registration further down, so mFilter stays null;
            // onDestroy relies on that to skip unregisterReceiver.
            Intent loggedoutintent = new Intent(MainActivity.this, IntroActivity.class);
            startActivity(loggedoutintent);
            MainActivity.this.finish();
            return;
        }

        getActionBar().show(); //always show actionBar when launching app
        getActionBar().setIcon(R.drawable.ic_launcher_white);
        // Initialization
        mainPagerAdapter = new MainFragmentPagerAdapter(
                this.getSupportFragmentManager(), actionBar);
        pager.setAdapter(mainPagerAdapter);
        // Pages are separated by a 10-pixel gap drawn in light grey.
        pager.setPageMargin(10);
        pager.setPageMarginDrawable(new ColorDrawable(Color
                .parseColor("#CCCCCC")));
        // A limit of 6 is larger than the four pages, so every page fragment stays alive while the
        // user swipes between them.
        pager.setOffscreenPageLimit(6);
        // Swipes call onPageSelected, which keeps the selected tab and the custom title in step
        // with the page.
        pager.setOnPageChangeListener(this);

        // Specify that tabs should be displayed in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // adding tabs in tab host and binding with listener, so that onTabSelected
        // is called for every tab selected.
        ActionBar.Tab tab = actionBar.newTab();
        // Tabs are added in the order map, contacts, devices, settings. Positions 0 to 3 must
        // match the adapter's pages, actionBarTitles and the icon switches in onTabSelected and
        // onTabUnselected.
        tab.setIcon(R.drawable.ic_action_map);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        tab = actionBar.newTab();
        tab.setIcon(R.drawable.ic_action_group);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        tab = actionBar.newTab();
        tab.setIcon(R.drawable.ic_action_network_wifi);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        tab = actionBar.newTab();
        tab.setIcon(R.drawable.ic_action_settings);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        LayoutInflater inflator = this.getLayoutInflater();
        // badge_menu supplies the custom action-bar view: the title text, the alert button and the
        // count text looked up below.
        View v = inflator.inflate(R.layout.badge_menu, null, false);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);
        // setDisplayOptions(int) replaces every display flag at once. After this call only the
        // custom view and home are on, whatever the individual setters above had chosen.
        actionBar
                .setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_HOME);

        countText = (TextView) v.findViewById(R.id.actionbar_notifcation_textview);
        alertButton = (ImageButton) v.findViewById(R.id.alertImageButton);
        // Does nothing while the tour runs. Otherwise it slides AlertFragment into
        // fragment_container and pushes it on the back stack, so Back pops it. Setting check to 1
        // tells onBackPressed to show the action bar again and refresh the count.
        alertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!showcaseViewStart) {

                    FragmentTransaction fTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fTransaction.setCustomAnimations(R.anim.slide_up, 0, 0,
                            R.anim.slide_down);
                    fTransaction.replace(R.id.fragment_container,
                            new AlertFragment(), "AlertFragment");
                    fTransaction.addToBackStack(null);
                    fTransaction.commit();
                    check = 1;
                    //keep some delay so that actionbar does not disappear immediately
                    Handler mHandlerTimer1 = new Handler();
                    // The action bar is hidden 250 ms after the commit, not at once.
                    mHandlerTimer1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.hide();
                        }
                    }, 250);

                }
            }
        });

        title = (TextView) v.findViewById(R.id.tvActionbar);
        title.setText("My Location");
        // Handling swiping through viewPager
        actionBarTitles = new ArrayList<>();
        actionBarTitles.add("Home");
        actionBarTitles.add("Emergency Contacts");
        actionBarTitles.add("Manage Devices");
        actionBarTitles.add("Profile Settings");

        actionBar.setTitle(actionBarTitles.get(0));


        // Both views route to this activity's onClick, which treats them differently during the
        // tour.
        panic.setOnClickListener(this);

        helpCancel.setOnClickListener(this);

        // The installation work is done only when a network is reachable.
        if(WhistleApplication.isNetworkAvailable(getApplicationContext())) {

            ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();

            if (user != null) {
                // A stored phone of "00000" sends the user to PictureChooserActivity and finishes
                // this activity. The code after it still runs and ties the Parse installation to
                // that phone value under "device_id".
                if ("00000".equals(user.getString("phone"))) {
                    Intent picintent = new Intent(MainActivity.this, PictureChooserActivity.class);
                    startActivity(picintent);
                    MainActivity.this.finish();
                }
                // Associate the device with a user
                currentInstallation.put("device_id", user.getString("phone"));
                currentInstallation.saveInBackground();
            }

        }

        // The tour starts only when the preference flag is set and the phone is not "00000".
        if(showcaseViewStart && !"00000".equals(user.getString("phone"))){

            showcaseViewfunction();
        }

        //Intent to handle notifications

        Intent intent = getIntent();

        // Three actions are handled. "openAlertFragment" and "openAlertFragmentAndSendLocation"
        // both open AlertFragment the same way, but only when the tour is over and none is open.
        // "openEmergencyFragment" jumps to page 1. onNewIntent repeats this logic for intents that
        // reach an existing instance.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("openAlertFragment")) {
                if (!showcaseViewStart && check == 0) {

                    FragmentTransaction fTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fTransaction.setCustomAnimations(R.anim.slide_up, 0, 0,
                            R.anim.slide_down);
                    fTransaction.replace(R.id.fragment_container,
                            new AlertFragment(), "AlertFragment");
                    fTransaction.addToBackStack(null);
                    fTransaction.commit();
                    check = 1;
                    //keep some delay so that actionbar does not disappear immediately
                    Handler mHandlerTimer1 = new Handler();
                    mHandlerTimer1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.hide();
                        }
                    }, 250);
                }
            } else if (intent.getAction().equals("openEmergencyFragment")) {
                if (!showcaseViewStart) {
                    pager.setCurrentItem(1);
                }
            } else if (intent.getAction().equals("openAlertFragmentAndSendLocation")) {
                if (!showcaseViewStart && check == 0) {

                    FragmentTransaction fTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fTransaction.setCustomAnimations(R.anim.slide_up, 0, 0,
                            R.anim.slide_down);
                    fTransaction.replace(R.id.fragment_container,
                            new AlertFragment(), "AlertFragment");
                    fTransaction.addToBackStack(null);
                    fTransaction.commit();
                    check = 1;
                    //keep some delay so that actionbar does not disappear immediately
                    Handler mHandlerTimer1 = new Handler();
                    mHandlerTimer1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.hide();
                        }
                    }, 250);
                }
            }
        }

        // The panic-button help hint disappears 5 seconds after creation.
        Handler mHandlerTimer = new Handler();
        mHandlerTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                panicButtonHelp.setVisibility(View.GONE);
            }
        }, 5000);


        // register for BLE device data broadcast and scanning status broadcast
        mFilter = new IntentFilter("com.tormevia.whistle.receivers.DEVICE_DATA");
        mFilter.addAction("com.tormevia.whistle.services.BLE_SCAN_ONGOING");
        mFilter.addAction("com.tormevia.whistle.services.BLE_SCAN_FINISHED");
        mFilter.addAction("com.tormevia.whistle.services.STATUS_NOTIFICATION");
        registerReceiver(mReceiver, mFilter, Manifest.permission.DEVICE_DATA, null);

        // When Bluetooth is off it is switched on directly, with no prompt to the user.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter.isEnabled() == false) {
            mBluetoothAdapter.enable();
        }

        // The services are started last, once the receiver for their scan-status and device-data
        // broadcasts is registered.
        startBluetoothServiceTask();
        startShakeServiceTask();
    }

    /**
     * Reads "ShakeDetectKey" fresh from preferences, not the static shakeboxbool. It starts
     * ShakeDetectService only when the key is on and the service is not yet running, and it stops
     * the service when the key is off.
     */
    public void startShakeServiceTask() {
        boolean isShakeEnabled = sharedpreferences.getBoolean("ShakeDetectKey", false);
        if (isShakeEnabled) {
            if (isServiceRunning(ShakeDetectService.class) == false) {
                Log.d(TAG, "ShakeService is not active");
                intent = new Intent(MainActivity.this, ShakeDetectService.class);
                startService(intent);
            } else {
                Log.d(TAG, "ShakeService is active");
            }
        } else {
            stopService(new Intent(MainActivity.this, ShakeDetectService.class));
        }
    }

    // This method starts the Bluetooth Services
    private void startBluetoothServiceTask() {
        // When the service is already running, it is not started again. Instead the flag is set
        // and the old-instance device-update broadcast is sent.
        if (isServiceRunning(BluetoothService.class) == false) {
            Log.d(TAG, "BluetoothService is not active, Starting Bluetooth Service From MainActivity");
            bluetoothServiceOldInstanceActive = false;
            intent = new Intent(MainActivity.this, BluetoothService.class);
            startService(intent);
        } else {
            Log.d(TAG, "BluetoothService is active");
            bluetoothServiceOldInstanceActive = true;
            Intent getOldDevice = new Intent("com.tormevia.whistle.services.ACTION_OLD_INSTANCE_DEVICE_UPDATE");
            sendBroadcast(getOldDevice);
        }
    }

    /**
     * Handles intents delivered to an instance that already exists. setIntent is not called, so
     * getIntent() keeps returning the intent the activity was created with.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent.getAction() != null) {
            if (newIntent.getAction().equals("openAlertFragment")) {
                if (!showcaseViewStart && check == 0) {

                    FragmentTransaction fTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fTransaction.setCustomAnimations(R.anim.slide_up, 0, 0,
                            R.anim.slide_down);
                    fTransaction.replace(R.id.fragment_container,
                            new AlertFragment(), "AlertFragment");
                    fTransaction.addToBackStack(null);
                    fTransaction.commit();
                    check = 1;
                    //keep some delay so that actionbar does not disappear immediately
                    Handler mHandlerTimer1 = new Handler();
                    mHandlerTimer1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.hide();
                        }
                    }, 250);
                }
            } else if (newIntent.getAction().equals("openEmergencyFragment")) {
                if (!showcaseViewStart) {
                    pager.setCurrentItem(1);
                }
            } else if (newIntent.getAction().equals("openAlertFragmentAndSendLocation")) {
                if (!showcaseViewStart && check == 0) {

                    FragmentTransaction fTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    fTransaction.setCustomAnimations(R.anim.slide_up, 0, 0,
                            R.anim.slide_down);
                    fTransaction.replace(R.id.fragment_container,
                            new AlertFragment(), "AlertFragment");
                    fTransaction.addToBackStack(null);
                    fTransaction.commit();
                    check = 1;
                    //keep some delay so that actionbar does not disappear immediately
                    Handler mHandlerTimer1 = new Handler();
                    mHandlerTimer1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.hide();
                        }
                    }, 250);
                }
            }
        }
    }

    /**
     * Resets to the home page, hides the hint and builds the welcome ShowcaseView. This activity
     * is the tour's click listener, so each "Next" press reaches onClick and advances the counter.
     */
    public void showcaseViewfunction() {

        pager.setCurrentItem(0);

        panicButtonHelp.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The button margin is 12 dp turned into pixels; at a density of 2.0 that gives 24 px on
        // each side of the bottom-left button.
        final float scale = getResources().getDisplayMetrics().density;
        int margin = (int) (12 * scale);

        lps.setMargins(margin, margin, margin, margin);

        showcaseView = new ShowcaseView.Builder(this)
                .setContentTitle("Welcome to Whistle SOS")
                .setContentText("Press Next to start the tour.")
                .setOnClickListener(this)
                .setStyle(R.style.CustomShowcaseTheme)
                .build();
        showcaseView.setButtonPosition(lps);
        showcaseView.setButtonText("Next");

    }

    /**
     * Sets the same alpha on every view given. The tour uses it at its end to make all highlighted
     * views fully opaque again.
     */
    private void setAlpha(float alpha, View... views) {
        for (View view : views)
            view.setAlpha(alpha);

    }

    // Initializing the instance variables
    public void findViews() {

        // actionBar is fetched here, so onCreate must call findViews before it configures tabs or
        // the custom view.
        pager = (ViewPager) findViewById(R.id.pager);
        actionBar = this.getActionBar();
        panic = (Button) findViewById(R.id.btnPanic);
        helpCancel = (ImageView) findViewById(R.id.ivPanicHelpCanel);
        panicButtonHelp = (RelativeLayout) findViewById(R.id.flPanicHelp);
        panicText = (TextView) findViewById(R.id.textView1);
        layoutPanic = (RelativeLayout) findViewById(R.id.layoutPanic);
        BleScanProgressBar = (ProgressBar) findViewById(R.id.BleScanProgressBar);
        // The four dummyText views serve only as tour targets, one for each page from Home to
        // Profile Settings.
        dummyText1=(TextView) findViewById(R.id.dummyText1);
        dummyText2=(TextView) findViewById(R.id.dummyText2);
        dummyText3=(TextView) findViewById(R.id.dummyText3);
        dummyText4=(TextView) findViewById(R.id.dummyText4);
    }

    private LocationManager locManager;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * Created only by panicToggle's start branch. onPause, onDestroy and the stop branch cancel it
     * only when WhistleApplication.isTimerActive is set.
     */
    private CountDownTimer timer;
    TextView dummyText1;
    TextView dummyText2;
    TextView dummyText3;
    TextView dummyText4;

    private ParseUser user;

    /**
     * Runs on each return to the foreground, so the toast, the location check and the alert count
     * are all redone every time.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()...");
        super.onResume();
        setVisible(true);

        // check internet connection
        if (WhistleApplication.isNetworkAvailable(this) == true) {
            Toast.makeText(this, "Welcome", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        // get the user again for checking phone number
        user = ParseUser.getCurrentUser();

        // The same "00000" phone check as in onCreate, repeated here because the stored phone can
        // change while the activity is in the background.
        if ("00000".equals(user.getString("phone"))){
            Intent picintent = new Intent(MainActivity.this, PictureChooserActivity.class);
            startActivity(picintent);
            MainActivity.this.finish();
        }

        // A new receiver is registered on every resume and unregistered in onPause, so the two
        // calls must stay paired.
        receiver = new ParsePushNotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tormevia.whistle.UPDATE_STATUS");
        registerReceiver(receiver, filter);

        // Location check. If not enabled, take the user to settings
        locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // ask the user to turn on location if no provider is enabled
        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setMessage("Location Services is not enabled. Please turn it on.");
            dialog.setPositiveButton("Turn on now", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface,
                                    int paramInt) {
                    Intent myIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            Dialog alert = dialog.create();
            alert.show();
        }

        // Resets the count and asks Parse how many AlertsList rows have toNum equal to this user's
        // phone. For example, 3 rows show "3"; 0 rows or a failed query leave the badge text empty
        // or unchanged. Both branches set the same icon and colour.
        if(WhistleApplication.isNetworkAvailable(getApplicationContext())) {
            count = 0;
            ParseQuery<ParseObject> query = ParseQuery.getQuery("AlertsList");
            query.whereEqualTo("toNum", ParseUser.getCurrentUser().getString("phone"));
            query.countInBackground(new CountCallback() {

                @Override
                public void done(int countd, ParseException e) {
                    if (e == null) {
                        count = countd;
                        if (count != 0) {
                            countText.setText(count + "");
                            alertButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_alert_white));
                            countText.setTextColor(getResources().getColor(R.color.paleRed));
                        } else {
                            countText.setText("");
                            alertButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_alert_white));
                            countText.setTextColor(getResources().getColor(R.color.paleRed));
                        }
                    }
                }


            });
        }
        // Turns the flag back on, since onPause turned it off.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("appActiveKey", true);
        editor.apply();
        Log.i(TAG, "appActiveKey = " + sharedpreferences.getBoolean("appActiveKey", false));

        //widget panic button
        Log.i(TAG, "AlarmStatus: " + WhistleApplication.isPanicAlarmActive);
        // Syncs the button with WhistleApplication.isPanicAlarmActive: red with the hint hidden
        // when no alarm is active, and green with the stop hint when one is.
        if(!WhistleApplication.isPanicAlarmActive) {
            panic.setBackgroundResource(R.drawable.round_panic_selector_red);
            panicButtonHelp.setVisibility(View.GONE);
        }
        else {
            panic.setBackgroundResource(R.drawable.round_panic_selector_green);
            panicText.setText("Press the button to stop the alarm");
            panicButtonHelp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Lock orientation to avoid restarting activities
        super.onConfigurationChanged(newConfig);
        // Forces portrait again after any configuration change, matching the orientation set in
        // onCreate.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel a running alarm countdown
        if (WhistleApplication.isTimerActive) {
            Log.i(TAG, "Timer is Active");
            WhistleApplication.isPanicAlarmActive = false;
            WhistleApplication.isTimerActive = false;
            timer.cancel();
            dialog.dismiss();
            WhistleApplication.isKeyPressed = !WhistleApplication.isKeyPressed;
        }
        // unregister broadcast receiver for BLE device, registered unless onCreate left for the intro screen
        if (mFilter != null) {
            unregisterReceiver(mReceiver);
        }
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("appActiveKey", false);
        editor.apply();
        Log.i(TAG, "appActiveKey = " + sharedpreferences.getBoolean("appActiveKey", false));
        Log.d(TAG, "onDestroy()...");
    }

    @Override
    public void onBackPressed() {
        // leaving the alert fragment: show the action bar again and refresh the alert count
        if (check == 1) {
            getActionBar().show();
            check = 0;
            if(WhistleApplication.isNetworkAvailable(getApplicationContext())) {
                if (AlertFragment.pushList.size() != 0) {
                    count = AlertFragment.pushList.size();
                    countText.setText(count + "");
                    alertButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_alert_white));
                    countText.setTextColor(getResources().getColor(R.color.paleRed));
                } else {
                    count = 0;
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("AlertsList");
                    query.whereEqualTo("toNum", ParseUser.getCurrentUser().getString("phone"));
                    query.countInBackground(new CountCallback() {

                        @Override
                        public void done(int countd, ParseException e) {
                            if (e == null) {
                                count = countd;
                                if (count != 0) {
                                    countText.setText(count + "");
                                    alertButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_alert_white));
                                    countText.setTextColor(getResources().getColor(R.color.paleRed));
                                } else {
                                    countText.setText("");
                                    alertButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_alert_white));
                                    countText.setTextColor(getResources().getColor(R.color.paleRed));
                                }
                            }
                        }


                    });

                }
            }
            super.onBackPressed();
        }
        else {
            // on an odd counter, send the user to the home screen instead of closing
            if (cnt % 2 != 0) {
                Intent backtoHome = new Intent(Intent.ACTION_MAIN);
                backtoHome.addCategory(Intent.CATEGORY_HOME);
                backtoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(backtoHome);

            } else {
                super.onBackPressed();

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("appActiveKey", false);
                editor.apply();
                Log.i(TAG, "appActiveKey = " + sharedpreferences.getBoolean("appActiveKey", false));
            }
        }

    }

    /**
     * Handles the tab selection in ActionBar, shows the corresponding page.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {

    }

    /**
     * Shows the dark icon for the selected position and refreshes the options menu. Then the pager
     * moves to the page that matches. onPageSelected selects the tab again, and an
     * already-selected tab goes to the empty onTabReselected, so this round trip ends.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        int tabPosition = tab.getPosition();
        if (tabPosition == 0) {
            tab.setIcon(R.drawable.ic_action_map_dark);
        } else if (tabPosition == 1) {
            tab.setIcon(R.drawable.ic_action_group_dark);
        } else if (tabPosition == 2) {
            tab.setIcon(R.drawable.ic_action_network_wifi_dark);
        } else if (tabPosition == 3) {
            tab.setIcon(R.drawable.ic_action_settings_dark);
        }
        invalidateOptionsMenu();

        pager.setCurrentItem(tabPosition);

    }

    /**
     * Restores the light icon for the tab that lost selection, so exactly one tab shows a dark
     * icon.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {

        int tabPosition = tab.getPosition();
        if (tabPosition == 0) {
            tab.setIcon(R.drawable.ic_action_map);
        } else if (tabPosition == 1) {
            tab.setIcon(R.drawable.ic_action_group);
        } else if (tabPosition == 2) {
            tab.setIcon(R.drawable.ic_action_network_wifi);
        } else if (tabPosition == 3) {
            tab.setIcon(R.drawable.ic_action_settings);
        }
    }

    /**
     * The matching counterpart of onResume: it unregisters the push receiver and clears
     * appActiveKey. A countdown still running is cancelled the same way as in onDestroy, so
     * leaving the screen never lets the alarm start later.
     */
    @Override
    protected void onPause() {

        Log.d(TAG, "onPause()...");
        super.onPause();
        setVisible(false);

        unregisterReceiver(receiver);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("appActiveKey", false);
        editor.apply();

        // Cancel a running alarm countdown
        if (WhistleApplication.isTimerActive) {
            Log.i(TAG, "Timer is Active");
            WhistleApplication.isPanicAlarmActive = false;
            WhistleApplication.isTimerActive = false;
            timer.cancel();
            dialog.dismiss();
            WhistleApplication.isKeyPressed = !WhistleApplication.isKeyPressed;
        }

        Log.i(TAG, "appActiveKey = " + sharedpreferences.getBoolean("appActiveKey", false));
    }


    @Override
    public void onClick(View view) {

        // while the tour runs, each click advances it to the next step
        if (showcaseViewStart) {
            if (view.getId() != R.id.btnPanic) {
                panicButtonHelp.setVisibility(View.GONE);
                // Steps 0 to 4 highlight the panic button and then each page's dummy target,
                // moving the pager to that page. Step 5 highlights the alert button and relabels
                // the button "Close". Step 6 ends the tour.
                switch (counter) {
                    case 0:
                        pager.setCurrentItem(0);
                        showcaseView.setShowcase(new ViewTarget(panic), true);
                        showcaseView.setContentTitle("Panic Button");
                        showcaseView.setContentText("Press this panic button in case of any emergency.");
                        break;
                    case 1:
                        pager.setCurrentItem(0);
                        showcaseView.setShowcase(new ViewTarget(dummyText1), true);
                        showcaseView.setContentTitle("Home Page");
                        showcaseView.setContentText("Shows you your location, Police stations and Hospitals around you. You can click on the markers to get details about the place.");
                        break;
                    case 2:
                        pager.setCurrentItem(1);
                        showcaseView.setShowcase(new ViewTarget(dummyText2), true);
                        showcaseView.setContentTitle("Emergency Contacts");
                        showcaseView.setContentText("You can add emergency contacts here, they will be alerted when you press the Panic button.");
                        break;
                    case 3:
                        pager.setCurrentItem(2);
                        showcaseView.setShowcase(new ViewTarget(dummyText3), true);
                        showcaseView.setContentTitle("Devices");
                        showcaseView.setContentText("You can trigger the Panic alarm through wearable devices like a necklace pendant, smart watches, keychains, Google glass etc... ");
                        break;
                    case 4:
                        pager.setCurrentItem(3);
                        showcaseView.setShowcase(new ViewTarget(dummyText4), true);
                        showcaseView.setContentTitle("Profile Settings");
                        showcaseView.setContentText("You can change your Name, Profile picture, Phone Number and do other miscellaneous settings in here.");
                        break;
                    case 5:
                        showcaseView.setShowcase(new ViewTarget(alertButton), true);
                        showcaseView.setContentTitle("Alerts");
                        showcaseView.setContentText("Clicking on this will take you to the alerts page where you can check all the alerts.");
                        showcaseView.setButtonText("Close");
                        break;
                    // commit() writes the flag synchronously, so the tour does not come back on
                    // the next launch. counter is set to -1 so that the increment below resets it
                    // to 0.
                    case 6:
                        pager.setCurrentItem(0);
                        showcaseViewStart = false;
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("showcaseViewKey", false);
                        editor.commit();
                        showcaseView.hide();
                        panicButtonHelp.setVisibility(View.VISIBLE);
                        setAlpha(1f, panic, dummyText1, dummyText2, dummyText3, dummyText4, alertButton);
                        counter = -1;
                        break;
                }
                counter++;

            }
        } else {
            switch (view.getId()) {
                case R.id.btnPanic:
                    // After the tour, the panic button sends the device-data notify broadcast with
                    // the key-press characteristic UUID as its extra.
                    Intent intent = new Intent("com.tormevia.whistle.services.ACTION_DEVICE_DATA_NOTIFY");
                    intent.putExtra("com.tormevia.whistle.services.EXTRA_UUID", DeviceDefinitions.KeyPressCharacteristic.toString());
                    sendBroadcast(intent);
                    break;

                case R.id.ivPanicHelpCanel:
                    panicButtonHelp.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The countdown dialog. Like timer, it is touched only while WhistleApplication.isTimerActive
     * is true.
     */
    private Dialog dialog;
    // Starts the panic alarm countdown or stops the alarm, depending on cmd
    public void panicToggle(String cmd) {
        Log.i(TAG, "panicToggle()");
        if(cmd.equals("StartAlarm") && !WhistleApplication.isPanicAlarmActive) {
            Log.d(TAG, "Panicalarm not active, startalarm");
            // Both flags are raised before the dialog appears, so the alarm counts as active
            // during the ten-second countdown.
            WhistleApplication.isPanicAlarmActive = true;
            WhistleApplication.isTimerActive = true;
            dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.countdown_dialog);
            dialog.setCancelable(false);

            final TextView time = (TextView) dialog.findViewById(R.id.tvCountDownTime);
            // Counts down 10000 ms and ticks every 1000 ms.
            timer = new CountDownTimer(10000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the fraction, and the pattern pads to two digits. For
                    // example, 7300 ms left gives 7, which shows as "00:07".
                    DecimalFormat formatter = new DecimalFormat("#00.###");
                    time.setText("00:" + formatter.format(millisUntilFinished / 1000));

                }

                @Override
                public void onFinish() {
                    // When the countdown finishes, the timer flag is cleared, the dialog closes,
                    // the alarm-start broadcast goes out and the button turns green with the stop
                    // hint.
                    WhistleApplication.isTimerActive = false;
                    Log.d(TAG, "Panicalarm started");
                    dialog.dismiss();

                    // start alarm by sending this broadcast.
                    Intent emergencyAlarmIntent = new Intent("com.tormevia.whistle.receivers.PANIC_ALARM_START");
                    sendBroadcast(emergencyAlarmIntent);

                    panic.setBackgroundResource(R.drawable.round_panic_selector_green);
                    panicText.setText("Press the button to stop the alarm");
                    panicButtonHelp.setVisibility(View.VISIBLE);

                }


            }.start();

            Button btnStopTimer = (Button) dialog.findViewById(R.id.btnCountDownStop);
            // Cancelling in the dialog clears both flags, so the alarm is never broadcast. It also
            // toggles isKeyPressed.
            btnStopTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WhistleApplication.isPanicAlarmActive = false;
                    WhistleApplication.isTimerActive = false;
                    WhistleApplication.isKeyPressed = !WhistleApplication.isKeyPressed;
                    timer.cancel();
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        else if(cmd.equals("StopAlarm") && WhistleApplication.isPanicAlarmActive) {
            Log.d(TAG, "Panicalarm stopped");
            // If the countdown is still running, cancelling it is enough, because the start
            // broadcast has not been sent yet. Only an alarm that has really started needs the
            // stop broadcast.
            if (WhistleApplication.isTimerActive) {
                timer.cancel();
                dialog.dismiss();
                WhistleApplication.isTimerActive = false;
                Log.d(TAG, "Timer Cancelled");
            } else {
                // stop alarm by sending this broadcast.
                Intent emergencyAlarmIntent = new Intent("com.tormevia.whistle.receivers.PANIC_ALARM_STOP");
                sendBroadcast(emergencyAlarmIntent);
                Log.d(TAG, "Service Stopped");
            }

            // In both cases the flag is cleared and the button goes back to red with the hint
            // hidden.
            WhistleApplication.isPanicAlarmActive = false;

            panic.setBackgroundResource(R.drawable.round_panic_selector_red);
            panicButtonHelp.setVisibility(View.GONE);

        } else {
            Log.e(TAG, "Unknown command " + cmd + " received!");
        }
    }

    /**
     * Receives "com.tormevia.whistle.UPDATE_STATUS" only between onResume and onPause. Each
     * broadcast adds one to the badge count and switches to the red icon with white text.
     */
    private class ParsePushNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            alertButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_alert_red));
            count++;
            countText.setText(count + "");
            countText.setTextColor(getResources().getColor(R.color.white));

        }
    }

    @Override
    public void onPageScrollStateChanged(int pos) {

    }

    @Override
    public void onPageScrolled(int pos, float posOffset, int posOffsetpixels) {

    }

    /**
     * Hides the soft keyboard, which may still be open from the previous page. Then it updates the
     * tab selection, the action-bar title from actionBarTitles and the custom title text for
     * positions 0 to 3.
     */
    @Override
    public void onPageSelected(int pos) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);

        actionBar.setTitle(actionBarTitles.get(pos));
        actionBar.setSelectedNavigationItem(pos);

        switch (pos) {
            case 0:
                title.setText("My Location");
                break;
            case 1:
                title.setText("Emergency Contacts");
                break;
            case 2:
                title.setText("Devices");
                break;
            case 3:
                title.setText("Profile settings");
                break;
        }

    }

    /**
     * Switches the action bar to tabs when the drawer closes and to standard navigation while it
     * is open.
     */
    @Override
    public void onDrawerClosed(View arg0) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    }

    @Override
    public void onDrawerOpened(View arg0) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    }

    @Override
    public void onDrawerSlide(View arg0, float arg1) {

    }

    @Override
    public void onDrawerStateChanged(int arg0) {

    }

    /**
     * Static, so it works through the static panic field, the button of the most recently created
     * instance.
     */
    public static void setColor() {
        panic.setBackgroundResource(R.drawable.round_panic_selector_green);
    }

    /**
     * Scans every running service the ActivityManager reports and returns true when one has the
     * given class's fully qualified name.
     */
    private boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }

        }
        return false;
    }

    /**
     * Registered in onCreate and unregistered only in onDestroy, so it keeps handling broadcasts
     * while the activity is paused.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Scan-ongoing and scan-finished broadcasts show and hide the progress bar.
            if (action.equals("com.tormevia.whistle.services.BLE_SCAN_ONGOING")) {
                BleScanProgressBar.setVisibility(View.VISIBLE);
            } else if (action.equals("com.tormevia.whistle.services.BLE_SCAN_FINISHED")) {
                BleScanProgressBar.setVisibility(View.GONE);
            } else if (action.equals("com.tormevia.whistle.receivers.DEVICE_DATA")) {
                String data = intent.getStringExtra("com.tormevia.whistle.receivers.DATA");
                // "ON_OFF" asks for a panic start and "OFF_ON" for a stop; any other value is
                // ignored. Starting and stopping both go through panicToggle's guards.
                if (data.equals("ON_OFF")) {
                    panicToggle("StartAlarm");
                }else if(data.equals("OFF_ON")) {
                    panicToggle("StopAlarm");
                }
            } else if (action.equals("com.tormevia.whistle.services.STATUS_NOTIFICATION")) {
                // The status broadcast's "NOTIFICATION" extra is shown as a short toast.
                Toast.makeText(context, intent.getExtras().getString("NOTIFICATION"), Toast.LENGTH_SHORT).show();
            }
        }
    };

}
