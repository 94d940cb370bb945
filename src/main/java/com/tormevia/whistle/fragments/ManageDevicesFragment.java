/*
 * Shows the Bluetooth devices a background service reports through broadcasts, and sends connect,
 * disconnect, delete and manual-search requests back to it as broadcasts limited to this app's
 * package. onCreateView builds the views and the adapter, then registers mReceiver on the
 * activity; onDestroyView unregisters it. The receiver sends each action to addDevice,
 * updateDevice or deleteDevice. These change the single devices list, which the adapter also
 * holds, and flip the ViewSwitcher between the list and its other child. Rows treat the status
 * strings "Connected" and "Disconnected" as the device state that picks button labels and
 * requests. A separate button records the user's interest in a device on the current Parse user.
 */
package com.tormevia.whistle.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.FwUpdateActivity;
import com.tormevia.whistle.data.Device;
import com.tormevia.whistle.receivers.EmergencyReceiver;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Iterator;

public class ManageDevicesFragment extends Fragment {
    public final static String EXTRA_DEVICE = "EXTRA_DEVICE";
    private final static int NO_DEVICE = -1;
    private static final String TAG = "ManageDevicesFragement";
    /**
     * Static, so these three are shared by every instance and hold the most recently created
     * fragment and its activity until another onCreateView replaces them.
     */
    private static ManageDevicesFragment mThis;
    private static Activity mActivity;
    private static Context mContext;
    private ArrayList<Device> devices;
    private ListView lvDevices;
    private ViewSwitcher switcher;
    private TextView getDevice;
    private boolean userInterested = false;
    private IntentFilter mFilter = null;
    /**
     * Counts rows added by addDevice, less deletions. addDevice reads it to spot the first row,
     * and it is reset whenever the list is rebuilt or cleared.
     */
    private int mNumDevs = 0;
    private TextView message;
    private ListView foundDevices;
    private ProgressBar bleSearchProgressBar;
    private ImageView manualSearchButton;
    /**
     * Wraps the same ArrayList object as devices, so edits to either name show in the ListView
     * after notifyDataSetChanged.
     */
    DeviceListAdapter adapter;
    SharedPreferences sharedpreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView()...");

        // Needs a logged-in Parse user, since getBoolean is called on the result directly. A true
        // flag puts the button into its "contacted shortly" state below.
        if(ParseUser.getCurrentUser().getBoolean("isInterested")) {
            userInterested = true;
        }

        mThis = this;
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(mContext);
        View view = inflater.inflate(R.layout.manage_devices_fragment, container, false);
        findViews(view);

        //if the user already asked for a device, show 'You will be contacted shortly'
        if(userInterested){
            getDevice.setText("You will be contacted shortly");
            getDevice.setBackgroundColor(getResources().getColor(R.color.interested));
        }

        setOnClickListeners();

        // Left-slide animations are used for every showNext flip, whichever direction the switch
        // goes.
        switcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
        switcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right));
        devices = new ArrayList<>();
        mNumDevs = 0;
        // getView inflates its own row layout, so the resource id passed here only reaches the
        // ArrayAdapter base class.
        adapter = new DeviceListAdapter(getActivity(), R.layout.found_device_item, devices);
        adapter.setCallback(this);
        lvDevices.setAdapter(adapter);

        // switch to the empty view when there are no devices
        if (devices.isEmpty()){
            // Runs on every creation because the list was just made empty, leaving the switcher on
            // its second child until the first device arrives.
            switcher.showNext();
        }

        //set up the listView of found BLE devices
        adapter.notifyDataSetChanged();

        //setup a filter / receiver to get bluetooth devices from service
        mFilter = new IntentFilter("com.tormevia.whistle.receivers.DEVICE_DETECTED");
        // Detection, connection changes and scan progress all go to one receiver. It is registered
        // without a handler, so onReceive runs on the main thread and can touch views directly.
        mFilter.addAction("com.tormevia.whistle.receivers.DEVICE_CONNECTED");
        mFilter.addAction("com.tormevia.whistle.receivers.DEVICE_DISCONNECTED");
        mFilter.addAction("com.tormevia.whistle.receivers.DEVICE_FAILURE_DISCONNECTED");
        mFilter.addAction("com.tormevia.whistle.services.BLE_SCAN_ONGOING");
        mFilter.addAction("com.tormevia.whistle.services.BLE_SCAN_FINISHED");
        // The receiver is registered on the activity and unregistered from the same mActivity in
        // onDestroyView, so the two calls must stay paired on that field.
        mActivity.registerReceiver(mReceiver, mFilter);

        return view;
    }

    private void setOnClickListeners() {
        getDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the flag is set, later taps do nothing. The local field is not set here, so
                // the guard only takes effect after the view is rebuilt from the saved user.
                if(!userInterested){
                    //update the User's 'isInterested' to true
                    ParseUser user = ParseUser.getCurrentUser();
                    user.put("isInterested",true);
                    // The save runs in the background and its result is not checked; the label
                    // changes at once either way.
                    user.saveInBackground();
                    getDevice.setText("You will be contacted shortly");
                    getDevice.setBackgroundColor(getResources().getColor(R.color.interested));
                }
            }
        });

        manualSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent manualSearchIntent = new Intent("com.tormevia.whistle.services.ACTION_MANUAL_SEARCH");
                // Setting the package keeps the broadcast inside this app, and the same pattern is
                // used for every request this class sends.
                manualSearchIntent.setPackage(mActivity.getPackageName());
                mActivity.sendBroadcast(manualSearchIntent);
            }
        });
    }

    /**
     * Must run before setOnClickListeners and the switcher setup, which use these fields.
     */
    public void findViews(View view) {
        lvDevices = (ListView) view.findViewById(R.id.lvDevices);
        foundDevices = (ListView) view.findViewById(R.id.foundDevices);
        switcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcherDevice);
        getDevice = (TextView) view.findViewById(R.id.getDevice);
        manualSearchButton = (ImageView) view.findViewById(R.id.manualSearchBLE);
        bleSearchProgressBar = (ProgressBar) view.findViewById(R.id.bleSearchProgressBar);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()...");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()...");
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so the receiver cannot touch views of a
        // destroyed layout.
        super.onDestroyView();
        // unregister the Bluetooth Receiver
        mActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()...");

        // Clears the list the adapter shares, so a later onCreateView starts from an empty list.
        devices.clear();
        mNumDevs = 0;

        Log.i(TAG, "manage device fragment destroyed");
    }

    /*
 * Bluetooth devices management --------------------------------------------------------
 */
    private boolean deviceExists(String address) {
        // Returns true only for a non-null device whose address equals the given one. An empty
        // list, or a null address, gives false.
        Log.i(TAG, "deviceExists()");

        try {
            if (!devices.isEmpty()) {
                for (Device device : devices) {
                    if(device != null && device.getAddress() != null && address != null) {
                        if (device.getAddress().equals(address)) {
                            return true;
                        }
                    }
                }
            } else {
                Log.w(TAG, "mDevices is empty!");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException caught!!!");
            e.printStackTrace();
        }

        return false;

    }

    private void addDevice(String name, String address, String status) {

        Log.i(TAG, "addDevice - " + name + " (" + address + ")");
        // Devices are keyed by address, so a repeated DEVICE_DETECTED for the same address is
        // ignored. A device without an address is not added.
        if (address != null && !deviceExists(address)) { // Add device only if it  does not exists already
            // The count goes up before the check below, so after the first device it reads 1 and
            // the switcher flips from the empty view to the list. Later additions leave the view
            // alone.
            mNumDevs++;
            Device d = new Device(name, address, status);
            devices.add(d);
            adapter.notifyDataSetChanged();

            Log.i(TAG, "" + mNumDevs + " devices");

            if (mNumDevs == 0 || mNumDevs == 1)
                switcher.showNext();

            // The stored address is only read for logging. It does not change whether or how the
            // device is added.
            sharedpreferences= mActivity.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
            String tempAddress = sharedpreferences.getString("deviceAddressKey", "");
            if(!tempAddress.isEmpty()){
                Log.d(TAG, "device address has been set!");
            }
        }
    }

    /**
     * Updates the status of every row whose address matches. Addresses not in the list are
     * ignored, so a connect event for an undetected device adds no row. The name parameter is
     * unused.
     */
    private void updateDevice(String name, String address, String status) {
        Log.i(TAG, "updateDevice");
        for (Device d : devices) {
            if (d.getAddress().equals(address)) {
                d.setStatus(status);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void deleteDevice(String name, String address, String status) {
        Log.i(TAG, "deleteDevice");
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<Device> iterator = devices.iterator();
        while (iterator.hasNext()) {
            Device d = iterator.next();
            if (d.getAddress().equals(address)) {
                iterator.remove();
                adapter.notifyDataSetChanged();
                // Goes down once per matching row, keeping the count in step with addDevice's
                // increments.
                mNumDevs--;
            }
        }
        // Flips back to the empty view once the last device is gone, unless it already shows.
        if (devices.isEmpty() && switcher.getCurrentView() == lvDevices)
            switcher.showNext();
    }

    /**
     * Called by the adapter after a row is deleted from its menu. Unlike deleteDevice, it flips
     * without checking which child is showing.
     */
    public void deleteDevices()
    {
        adapter.notifyDataSetChanged();
        if (devices.isEmpty())
            switcher.showNext();
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Scan start and end only toggle the progress bar. The device actions below each read
            // the name, address and status extras in the same way and differ only in which list
            // method they call.
            if (action.equals("com.tormevia.whistle.services.BLE_SCAN_ONGOING")) {
                bleSearchProgressBar.setVisibility(View.VISIBLE);
            } else if (action.equals("com.tormevia.whistle.services.BLE_SCAN_FINISHED")) {
                bleSearchProgressBar.setVisibility(View.GONE);
            } else if (action.equals("com.tormevia.whistle.receivers.DEVICE_DETECTED")){
                final String name = intent.getStringExtra("com.tormevia.whistle.receivers.NAME");
                final String address = intent.getStringExtra("com.tormevia.whistle.receivers.ADDRESS");
                // A missing STATUS extra gives STATE_UNKNOWN, which maps to "Disconnected"; only
                // STATE_CONNECTED means "Connected".
                final int status = intent.getIntExtra("com.tormevia.whistle.receivers.STATUS", EmergencyReceiver.STATE_UNKNOWN);
                String connectionStatus;

                if (status == EmergencyReceiver.STATE_CONNECTED)
                    connectionStatus = "Connected";
                else
                    connectionStatus = "Disconnected";

                Log.i(TAG, "name = " + name + ", address = " + address + ", status = " + connectionStatus);

                // A toast appears for every detection, including repeats that addDevice then
                // ignores.
                Toast.makeText(getActivity(), "Device " + connectionStatus, Toast.LENGTH_SHORT).show();

                addDevice(name, address, connectionStatus);
            } else if (action.equals("com.tormevia.whistle.receivers.DEVICE_CONNECTED") || action.equals("com.tormevia.whistle.receivers.DEVICE_DISCONNECTED")){
                final String name = intent.getStringExtra("com.tormevia.whistle.receivers.NAME");
                final String address = intent.getStringExtra("com.tormevia.whistle.receivers.ADDRESS");
                final int status = intent.getIntExtra("com.tormevia.whistle.receivers.STATUS", EmergencyReceiver.STATE_UNKNOWN);
                String connectionStatus;

                if (status == EmergencyReceiver.STATE_CONNECTED)
                    connectionStatus = "Connected";
                else
                    connectionStatus = "Disconnected";

                Log.i(TAG, "name = " + name + ", address = " + address + ", status = " + connectionStatus);

                Toast.makeText(getActivity(), "Device " + connectionStatus, Toast.LENGTH_SHORT).show();

                updateDevice(name, address, connectionStatus);
            } else if (action.equals("com.tormevia.whistle.receivers.DEVICE_FAILURE_DISCONNECTED")){
                final String name = intent.getStringExtra("com.tormevia.whistle.receivers.NAME");
                final String address = intent.getStringExtra("com.tormevia.whistle.receivers.ADDRESS");
                final int status = intent.getIntExtra("com.tormevia.whistle.receivers.STATUS", EmergencyReceiver.STATE_UNKNOWN);
                String connectionStatus;

                if (status == EmergencyReceiver.STATE_CONNECTED)
                    connectionStatus = "Connected";
                else
                    connectionStatus = "Disconnected";

                Log.i(TAG, "name = " + name + ", address = " + address + ", status = " + connectionStatus);

                Toast.makeText(getActivity(), "Device " + connectionStatus, Toast.LENGTH_SHORT).show();

                deleteDevice(name, address, connectionStatus);
            }
        }
    };

    /*
 * Device list adapter --------------------------------------------------------
 */
    public class DeviceListAdapter extends ArrayAdapter<Device> {
        /**
         * The same list instance passed to super, so index lookups here match the positions
         * ArrayAdapter reports.
         */
        private ArrayList<Device> objects;
        private Context context;
        /**
         * Used only to tell the fragment after a menu delete so it can update the switcher; null
         * skips that step.
         */
        private ManageDevicesFragment callback;

        public void setCallback(ManageDevicesFragment callback) {
            this.callback = callback;
        }

        public DeviceListAdapter(Context context, int textViewResourceId,
                                 ArrayList<Device> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to a local variable
            View v = convertView;

            ViewHolder holder = null;

            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            if (v == null) {
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.device_item, null, true);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            // Every row shows the same fixed name; the device's own name is only consulted for the
            // firmware menu.
            holder.tvDeviceName.setText("WhistleSOS Device");
            // The position is saved on the holder so click listeners on a reused row view read the
            // row it currently shows, not the row it was first made for.
            holder.position = position;

            // Any status other than "Disconnected" is drawn as connected, for example a status of
            // "Connecting" would show "Disconnect".
            if(objects.get(holder.position).getStatus().equals("Disconnected")) {
                holder.btnConnect.setText("Connect");
                holder.tvDeviceStatus.setText("Disconnected");
            } else {
                holder.btnConnect.setText("Disconnect");
                holder.tvDeviceStatus.setText("Connected");
            }

            // The anonymous listeners need a final reference, and holder is reassigned above so it
            // cannot be captured itself.
            final ViewHolder boundHolder = holder;

            holder.btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a connect request for "Disconnected" and a disconnect request for
                    // "Connected"; any other status sends nothing. The row's status itself changes
                    // only when the service broadcasts back.
                    if (objects.get(boundHolder.position).getStatus().equals("Disconnected")) {
                        Toast.makeText(getActivity(), "Connecting...", Toast.LENGTH_SHORT).show();
                        Intent deviceConnect = new Intent("com.tormevia.whistle.services.ACTION_DEVICE_CONNECT");
                        deviceConnect.putExtra("com.tormevia.whistle.services.EXTRA_ADDRESS", objects.get(boundHolder.position).getAddress());
                        deviceConnect.setPackage(mActivity.getPackageName());
                        mActivity.sendBroadcast(deviceConnect);
                    } else if (objects.get(boundHolder.position).getStatus().equals("Connected")) {
                        Toast.makeText(getActivity(), "Disconnecting...", Toast.LENGTH_SHORT).show();
                        Intent deviceDisconnect = new Intent("com.tormevia.whistle.services.ACTION_DEVICE_DISCONNECT");
                        deviceDisconnect.putExtra("com.tormevia.whistle.services.EXTRA_ADDRESS", objects.get(boundHolder.position).getAddress());
                        deviceDisconnect.setPackage(mActivity.getPackageName());
                        mActivity.sendBroadcast(deviceDisconnect);
                    }

                    // Redraws the list, but the label stays the same until a DEVICE_CONNECTED or
                    // DEVICE_DISCONNECTED updates the status.
                    notifyDataSetChanged();
                }
            });
            // The tag holds the Device object for this position, which the delete case removes by
            // identity.
            holder.btnDelete.setTag(objects.get(position));
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //create the popup menu
                    PopupMenu popup = new PopupMenu(context, boundHolder.btnDelete);
                    // The firmware-update entry is offered only for a connected device named
                    // exactly "SensorTag"; putting the literal first keeps a null name from
                    // throwing.
                    if(objects.get(boundHolder.position).getStatus().equals("Connected") && "SensorTag".equals(objects.get(boundHolder.position).getName())) {
                        //if the SensorTag is connected, show the allow-update menu also
                        popup.getMenuInflater().inflate(R.menu.device_popup_menu_firmware_update, popup.getMenu());
                    } else {
                        // create the popup menu without the firmware update
                        popup.getMenuInflater().inflate(R.menu.device_popup_menu, popup.getMenu());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.deleteMenu :{
                                    //first tell the service to delete the device
                                    Intent deviceDelete = new Intent("com.tormevia.whistle.services.ACTION_DEVICE_DELETE");
                                    // The address is read before the row is removed below, so the
                                    // request names the device the menu was opened for.
                                    deviceDelete.putExtra("com.tormevia.whistle.services.EXTRA_ADDRESS",objects.get(boundHolder.position).getAddress());
                                    deviceDelete.setPackage(mActivity.getPackageName());
                                    mActivity.sendBroadcast(deviceDelete);
                                    //also remove from array list and notify the adapter
                                    devices.remove(boundHolder.position);
                                    // Keeps the count in step with the removal, as deleteDevice
                                    // does for broadcast removals.
                                    mNumDevs--;
                                    objects.remove(boundHolder.btnDelete.getTag());
                                    notifyDataSetChanged();

                                    //if the devices are empty now, Update the switcher
                                    if(callback!=null){
                                        callback.deleteDevices();
                                    }
                                }
                                break;

                                case R.id.updateFirmware : {
                                    // The firmware screen is started with no extras, so it
                                    // receives no device from this list.
                                    Intent goToFirmwareUpdateActivity = new Intent(getActivity(), FwUpdateActivity.class);
                                    startActivity(goToFirmwareUpdateActivity);
                                }
                                break;
                            }
                            // Returns true for every item, marking the click as handled even for
                            // ids not matched above.
                            return true;
                        }
                    });
                    // this allows the menu to show
                    popup.show();
                }
            });
            return v;
        }

        // this is used so you only ever have to do
        // inflation and finding by ID once ever per View
        class ViewHolder {
            TextView tvDeviceName;
            TextView tvDeviceStatus;
            Button btnConnect;
            ImageButton btnDelete;
            /**
             * Starts as NO_DEVICE (-1) and is overwritten by getView before any listener can read
             * it.
             */
            int position;

            public ViewHolder(View v) {
                tvDeviceName = (TextView) v.findViewById(R.id.tvDeviceName);
                tvDeviceStatus = (TextView) v.findViewById(R.id.tvDeviceStat);
                btnConnect = (Button) v.findViewById(R.id.btnDeviceConnect);
                btnDelete = (ImageButton) v.findViewById(R.id.btnDeviceSettings);
                position = NO_DEVICE;
            }
        }
    }
}
