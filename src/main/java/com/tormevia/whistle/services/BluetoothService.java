/*
 * Runs as a foreground Android service that scans for Bluetooth LE devices, keeps a list of the
 * devices it has seen, holds one GATT connection at a time and reports everything to the app
 * through package-scoped broadcasts. On first start, onStartCommand gets the adapter, registers
 * three receivers and starts a scan loop. The loop scans for 10 s and pauses for 30 s, driven by
 * mStopRunnable and mStartRunnable posted on mHandler. onLeScan filters results by name and
 * connects automatically to the saved device, or to any device while none is saved. mGattCallback
 * then saves the address, discovers services and enables key notifications, which are debounced
 * and rebroadcast. UI commands arrive as broadcasts in BluetoothServiceReceiver, and the mBusy
 * flag allows only one outstanding GATT write through checkGatt.
 */
package com.tormevia.whistle.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tormevia.whistle.Manifest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.receivers.EmergencyReceiver;
import com.tormevia.whistle.receivers.PanicAlarmReceiver;

import static com.tormevia.whistle.data.DeviceDefinitions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementing LeScanCallback lets the service itself be passed to startLeScan and stopLeScan, so
 * every scan result arrives in onLeScan below.
 */
@TargetApi(18)
public class BluetoothService extends Service implements
		BluetoothAdapter.LeScanCallback {

	/**
	 * Intent actions shared with the rest of the app: DEVICE_CONNECT, DEVICE_DISCONNECT,
	 * DEVICE_DELETE, OLD_INSTANCE_DEVICE_UPDATE and MANUAL_SEARCH are handled by
	 * BluetoothServiceReceiver, while the detected/connected/disconnected, data and scan-state
	 * actions are sent out by this service.
	 */
	public static final String ACTION_DATA_NOTIFY = "com.tormevia.whistle.services.ACTION_DATA_NOTIFY";
	public static final String ACTION_DATA_WRITE = "com.tormevia.whistle.services.ACTION_DATA_WRITE";
	public static final String ACTION_DEVICE_CONNECT = "com.tormevia.whistle.services.ACTION_DEVICE_CONNECT";
	public static final String ACTION_DEVICE_CONNECTED = "com.tormevia.whistle.services.ACTION_DEVICE_CONNECTED";
	public static final String ACTION_DEVICE_DATA_NOTIFY = "com.tormevia.whistle.services.ACTION_DEVICE_DATA_NOTIFY";
	public static final String ACTION_DEVICE_DATA_READ = "com.tormevia.whistle.services.ACTION_DEVICE_DATA_READ";
	public static final String ACTION_DEVICE_DATA_WRITE = "com.tormevia.whistle.services.ACTION_DEVICE_DATA_WRITE";
	public static final String ACTION_DEVICE_DELETE = "com.tormevia.whistle.services.ACTION_DEVICE_DELETE";
	public static final String ACTION_DEVICE_DETECTED = "com.tormevia.whistle.services.ACTION_DEVICE_DETECTED";
	public static final String ACTION_DEVICE_DISCONNECT = "com.tormevia.whistle.services.ACTION_DEVICE_DISCONNECT";
	public static final String ACTION_DEVICE_DISCONNECTED = "com.tormevia.whistle.services.ACTION_DEVICE_DISCONNECTED";
	public static final String ACTION_DEVICE_FAILURE_DISCONNECTED = "com.tormevia.whistle.services.ACTION_DEVICE_FAILURE_DISCONNECTED";
	public static final String ACTION_MANUAL_SEARCH = "com.tormevia.whistle.services.ACTION_MANUAL_SEARCH";
	public static final String ACTION_OLD_INSTANCE_DEVICE_UPDATE = "com.tormevia.whistle.services.ACTION_OLD_INSTANCE_DEVICE_UPDATE";
	public static final String ACTION_SERVICES_DISCOVERED = "com.tormevia.whistle.services.ACTION_SERVICES_DISCOVERED";
	public static final String BLE_SCAN_FINISHED = "com.tormevia.whistle.services.BLE_SCAN_FINISHED";
	public static final String BLE_SCAN_ONGOING = "com.tormevia.whistle.services.BLE_SCAN_ONGOING";
	/**
	 * EXTRA_STATUS carries STATE_CONNECTED or STATE_DISCONNECTED on device intents, and the GATT
	 * status, or 0 for notifications, on data intents.
	 */
	public static final String EXTRA_ADDRESS = "com.tormevia.whistle.services.EXTRA_ADDRESS";
	public static final String EXTRA_DATA = "com.tormevia.whistle.services.EXTRA_DATA";
	public static final String EXTRA_NAME = "com.tormevia.whistle.services.EXTRA_NAME";
	public static final String EXTRA_STATUS = "com.tormevia.whistle.services.EXTRA_STATUS";
	public static final String EXTRA_UUID = "com.tormevia.whistle.services.EXTRA_UUID";
	public static final String STATUS_NOTIFICATION = "com.tormevia.whistle.services.STATUS_NOTIFICATION";

	/**
	 * Message codes for mHandler; they only need to differ from each other.
	 */
	private static final int MSG_CLEAR = 301;
	private static final int MSG_DISMISS = 202;
	private static final int MSG_KEYS = 101;
	private static final int MSG_PROGRESS = 201;

	private static final String TAG = "BluetoothService";

	/**
	 * Set in onStartCommand. While it stays null, no receivers are registered and mDevices is
	 * never created.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The only GATT client the service tracks; every connect replaces it, and the previous client
	 * is only told to disconnect.
	 */
	private BluetoothGatt mConnectedGatt = null;
	/**
	 * Devices that passed the name filter, in discovery order; entries are removed on disconnect,
	 * failure or delete, so a later scan reports them as new again.
	 */
	private ArrayList<BluetoothDevice> mDevices = null;
	/**
	 * Device last chosen for a connection; disconnect callbacks leave it set, and both the
	 * connect-command branches and the manual reconnect in onLeScan compare against it.
	 */
	private BluetoothDevice mCurrentBluetoothDevice = null;
	private EmergencyReceiver mEmergencyRcvr = null;
	private PanicAlarmReceiver mPanicAlarmRcvr = null;
	private static ProgressDialog mProgress = null; 
	/**
	 * Debounce flag: cleared after a forwarded key event and set again BUTTON_PRESS_DELAY ms
	 * later.
	 */
	private boolean canDataBeForwarded = true;
	/**
	 * Guards the one-time setup in onStartCommand; later start commands only log.
	 */
	private boolean isServiceActive = false;
	/**
	 * Names from the device_filter resource array; an empty array lets every named device through
	 * checkDeviceFilter.
	 */
	private String[] mDeviceFilter = null;
	/**
	 * Replaced by the GATT's service list in displayServices and then searched by checkOad.
	 */
	private List<BluetoothGattService> mServiceList = new ArrayList<BluetoothGattService>();
	private IntentFilter mFilter = null;
	
	private static int indexOfConnectedDevice = 0;
	
	public static String mConnectedDeviceType = null;
	/**
	 * Refreshed from the "appActiveKey" preference, with a default of true, each time
	 * mStartRunnable runs.
	 */
	private static boolean mIsAppActive = false;
	
	/**
	 * True once DEVICE_DETECTED has been broadcast for devices; mStartRunnable resends the whole
	 * list only while it is false, and onDestroy resets it.
	 */
	private static boolean mClientUpdated = false; 

	/**
	 * Set as soon as a connection attempt starts and cleared on any disconnect, so it really means
	 * "connecting or connected"; onLeScan connects only while it is false.
	 */
	private static boolean mServicesReady = false;

	// === Scanning ===
	private static boolean mScanning = false;
	/**
	 * When true, onLeScan skips auto-connect and instead reconnects to mCurrentBluetoothDevice
	 * when a scan sees it again.
	 */
	private static boolean mManualConnect = false;
	// Stops scanning after 10 seconds.
	private static final int PERIOD = 10000;

	/**
	 * Preferences file "MyPrefs"; "myDeviceKey" holds the saved device address, and the string
	 * "EMPTY" means no device is saved.
	 */
	private static SharedPreferences sharedPreferences = null;

	// OAD
	private static BluetoothGattService mOadService = null;
	/**
	 * Both are set by checkOad after service discovery and returned by the static getters; they
	 * are null when the connected device lacks the service.
	 */
	private static BluetoothGattService mConnControlService = null;

	// Singleton class
	private static BluetoothService mThis = null;

	// Notification variables
	private NotificationManager notificationManger;
	
	/**
	 * Kept separate from mHandler so that removing the scan runnables there never cancels a
	 * pending debounce reset.
	 */
	private Handler switchDelayHandler = new Handler();
	
	/**
	 * Debounce window in milliseconds for key notifications.
	 */
	private long BUTTON_PRESS_DELAY = 500;
	
	/**
	 * The same id is used for startForeground and for notify in cancelForegroundNotification, so
	 * the later notify replaces the foreground notification in place.
	 */
	public static final int NOTIFICATION_FOREGROUND = 34876;
	/**
	 * App-level values sent in EXTRA_STATUS: 0 connected, 1 disconnected. They are not the
	 * BluetoothProfile constants.
	 */
	private static final int STATE_CONNECTED = 0;
	private static final int STATE_DISCONNECTED = 1;

	/**
	 * Set before each write and cleared by onDescriptorWrite, onDescriptorRead and
	 * broadcastUpdate; checkGatt refuses new writes while it is set. It is volatile because GATT
	 * callbacks and waitIdle run on threads other than the caller.
	 */
	private volatile boolean mBusy = false;



	/**
	 * Posted by startScan PERIOD ms ahead. stopScan then posts mStartRunnable 30 s ahead, which
	 * calls startScan again, so the loop alternates 10 s of scanning with 30 s of pause.
	 */
	private Runnable mStopRunnable = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	Notification.Builder mNotificationBuilder;
	
	/**
	 * Before the next scan round, resends DEVICE_DETECTED for every listed device if that has not
	 * been done yet, then restarts scanning.
	 */
	private Runnable mStartRunnable = new Runnable() {
		@Override
		public void run() {
			mIsAppActive = sharedPreferences.getBoolean("appActiveKey", true);
			// Example: with devices A, the current one, and B listed, this sends A with status 0
			// and B with status 1, then sets mClientUpdated so later rounds skip the resend.
			if(mClientUpdated == false && mDevices.size() > 0)
			{
				for (BluetoothDevice btDevice : mDevices) {
					int lDeviceState = 0; 
					if (btDevice.getAddress().equals(mCurrentBluetoothDevice.getAddress())) {
						lDeviceState = STATE_CONNECTED;
					} else {
						lDeviceState = STATE_DISCONNECTED;
					}
					updateDeviceInfo(ACTION_DEVICE_DETECTED,
							btDevice.getName(),
							btDevice.getAddress(), lDeviceState);
				}
				mClientUpdated = true;
			}else{
				Log.d(TAG, "Client does need an update!");
			} 
			startScan();
		}
	};

	/**
	 * Runs on the thread that created the service. MSG_KEYS moves key values off the GATT callback
	 * thread before they are broadcast as ACTION_DEVICE_DATA_NOTIFY; the handler also carries the
	 * scan runnables.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				mProgress.setMessage((String) msg.obj);
				if( ! mProgress.isShowing() )
					mProgress.show();
				break;
			case MSG_DISMISS:
				mProgress.hide();
				break;
				
			case MSG_CLEAR :
				clearDisplayValues();
				break;	
			
			case MSG_KEYS:
				// The message holds the characteristic object itself, so its value is read when
				// the message is handled, not when it was posted.
				BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) msg.obj;
			
				// A characteristic with no value yet produces no broadcast.
				if (c.getValue() == null) {
					Log.w(TAG, "Error obtaining keys value");
					return;
				}
				updateDeviceData(
						ACTION_DEVICE_DATA_NOTIFY,
						c, 0);
				break;
			
			}
			
		
		}
	};

	/**
	 * Shared by every connectGatt call in this class, so each callback acts on whichever client it
	 * is given, which may differ from mConnectedGatt.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.d(TAG,
					"Connection State Change: " + status + " -> "
							+ connectionState(newState));

			// Saving the address here makes deviceIsMyDevice accept only this device from now on.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				/*
				 * Once successfully connected, we must next discover all the
				 * services on the device before we can read and write their
				 * characteristics.
				 */
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("myDeviceKey", gatt.getDevice().getAddress());
				// commit writes synchronously, so the saved address is in place before discovery
				// starts.
				editor.commit();
				Log.i(TAG, "Normal connection - " + gatt.getDevice().getName()
						+ " (" + gatt.getDevice().getAddress() + ")");
				updateDeviceInfo(ACTION_DEVICE_CONNECTED,
						gatt.getDevice().getName(), gatt.getDevice()
								.getAddress(), STATE_CONNECTED);
				// Set again here because a connect started from BluetoothServiceReceiver does not
				// set it.
				mServicesReady = true;
				gatt.discoverServices();

			} else if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_DISCONNECTED) {
				/*
				 * If at any point we disconnect, send a message to clear the
				 * device UI
				 */
				Log.i(TAG, "Normal disconnection - " + gatt.getDevice().getName()
						+ " (" + gatt.getDevice().getAddress() + ")");
				// A normal disconnect broadcasts the change, clears the display, drops the device
				// from mDevices so the next scan reports it as new, and closes the client to
				// release it.
				updateDeviceInfo(ACTION_DEVICE_DISCONNECTED,
						gatt.getDevice().getName(), gatt.getDevice().getAddress(), STATE_DISCONNECTED);
				// Clear the sensor data
				mHandler.sendEmptyMessage(MSG_CLEAR);
				mServicesReady = false;
				
				// An iterator is used so entries can be removed during the loop; every entry with
				// this address is removed, not just the first.
				Iterator<BluetoothDevice> iterator = mDevices.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().getAddress().equals(
							gatt.getDevice().getAddress())) {
						iterator.remove();
					}
				}
				
				
				gatt.close();
				
			} else if (status != BluetoothGatt.GATT_SUCCESS) {
				/*
				 * If there is a failure at any stage, simply disconnect
				 */
				Log.i(TAG, "Disconnect due to failure - " + gatt.getDevice().getName()
						+ " (" + gatt.getDevice().getAddress() + ")");
				// Any non-success status ends up here whatever newState is; it disconnects and
				// then does the same list cleanup and close as a normal disconnect. A success
				// status with a connecting or disconnecting state matches no branch.
				updateDeviceInfo(ACTION_DEVICE_FAILURE_DISCONNECTED,
						gatt.getDevice().getName(), gatt.getDevice().getAddress(), STATE_DISCONNECTED);
				// Clear the sensor data
				mHandler.sendEmptyMessage(MSG_CLEAR);
				mServicesReady = false;
				gatt.disconnect();
				
				Iterator<BluetoothDevice> iterator = mDevices.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().getAddress().equals(
							gatt.getDevice().getAddress())) {
						iterator.remove();
					}
				}
				
				gatt.close();
				
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// The order matters: the service list is cached before checkOad searches it,
			// notifications are enabled next, and the firmware revision read comes last. The
			// status value is only logged.
			Log.d(TAG, "Services Discovered: " + status);
			displayServices(gatt);
			checkOad();
		  	enableNotifications(gatt);
		  	getFirmwareRevison(gatt);
		}
		
		
		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt,
				final BluetoothGattDescriptor descriptor, int status) {
			// Completing a descriptor write frees the single write slot that checkGatt enforces.
			mBusy =false;
		}


		@Override
		public void onDescriptorRead(final BluetoothGatt gatt,
				final BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicRead");
			// Only key characteristics are passed on after a read; other reads, such as the
			// firmware revision, are only logged.
			if (ST_KEYS_DATA.equals(characteristic.getUuid()) ||
					KeyPressCharacteristic.equals(characteristic.getUuid())) {
				mHandler.sendMessage(Message.obtain(null, MSG_KEYS, characteristic));
			}
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicWrite");
			// broadcastUpdate clears mBusy as well as reporting the write and its status.
			broadcastUpdate(ACTION_DATA_WRITE, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			// Every change is broadcast raw as ACTION_DATA_NOTIFY first; only the key path below
			// is debounced.
			broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, 0);
			Log.i(TAG, "onCharacteristicChanged");
			// Example: key notifications at 0, 200 and 600 ms forward the ones at 0 and 600 ms,
			// because the flag is set again at 500 ms.
			if ((ST_KEYS_DATA.equals(characteristic.getUuid()) || KeyPressCharacteristic
					.equals(characteristic.getUuid()))&& canDataBeForwarded == true) {
				// Send the information to the receiver objects
				mHandler.sendMessage(Message.obtain(null, MSG_KEYS, characteristic));
				
				// Prevent the sending of data for BUTTON_PRESS_DELAY ms
				canDataBeForwarded = false;
				switchDelayHandler.postDelayed(new Runnable() 
				{

					@Override
					public void run() {
						canDataBeForwarded = true;
					}
				}, BUTTON_PRESS_DELAY);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "Remote RSSI: " + rssi);
		}

		/*
		 * Convenience method for display description of current state
		 */
		private String connectionState(int status) {
			// Used only for log text; states it does not know are printed as their number.
			switch (status) {
			case BluetoothProfile.STATE_CONNECTED:
				return "Connected";
			case BluetoothProfile.STATE_DISCONNECTED:
				return "Disconnected";
			case BluetoothProfile.STATE_CONNECTING:
				return "Connecting";
			case BluetoothProfile.STATE_DISCONNECTING:
				return "Disconnecting";
			default:
				return String.valueOf(status);
			}
		}
	};

	// Broadcast receiver for getting messages from the main activity
	BroadcastReceiver BluetoothServiceReceiver = new BroadcastReceiver() {
		// Handles commands that other parts of the app send as broadcasts; onStartCommand
		// registers it, not exported on Android 13 and later.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Rebuilds the list to hold just the current GATT's device and announces it as
			// detected and connected; with no client the list is simply left empty.
			if (action.equals(ACTION_OLD_INSTANCE_DEVICE_UPDATE)) {
				mDevices.clear();
				if (mConnectedGatt != null) {
					mDevices.add(mConnectedGatt.getDevice()); //Add the currently connected device back to mDevices
					updateDeviceInfo(ACTION_DEVICE_DETECTED,
							mConnectedGatt.getDevice().getName(), mConnectedGatt
									.getDevice().getAddress(), STATE_CONNECTED);
				}

			} else if (action.equals(ACTION_DEVICE_CONNECT)) {
				// The loop keeps the last index that matches, and -1 means the device is not
				// listed.
				String address = intent.getStringExtra(EXTRA_ADDRESS);
				int index = -1;
				for(int i = 0; i<mDevices.size(); i++)
				{
					if(mDevices.get(i).getAddress().equals(address))
						index = i;
				}
				
				Log.d(TAG, "Address: "+address+" is located at index "+index);
				// A disconnect drops the device from mDevices while the Devices page still lists it
				if (index == -1) {
					mDevices.add(mBluetoothAdapter.getRemoteDevice(address));
					index = mDevices.size() - 1;
				}

				// Each branch makes the chosen device current and opens a new client with
				// autoConnect false, which attempts a direct connection. The old client is only
				// disconnected, and its later disconnect callback removes that address from
				// mDevices and closes it.
				if (mCurrentBluetoothDevice == null) 
				{
					Log.i(TAG, "No Connected Devices");
					mCurrentBluetoothDevice = mDevices.get(index);
					if (mConnectedGatt != null)
						mConnectedGatt.disconnect();
					mConnectedGatt = mCurrentBluetoothDevice.connectGatt(context, false, mGattCallback);
				}
				else if (mCurrentBluetoothDevice.getAddress().equals(address)) 
				{
					Log.i(TAG, "Address: "+address+" is associated with current device " + mCurrentBluetoothDevice.getName());
					mCurrentBluetoothDevice = mDevices.get(index);
					mConnectedGatt.disconnect();
					mConnectedGatt = mCurrentBluetoothDevice.connectGatt(context,
							false, mGattCallback);
				} 
				else 
				{
					Log.i(TAG, "Address: " + address + " is not associated with current device "
							+ mCurrentBluetoothDevice.getName());
					mCurrentBluetoothDevice = mDevices.get(index);
					mConnectedGatt.disconnect();
					mConnectedGatt = mCurrentBluetoothDevice.connectGatt(context,
							false, mGattCallback);
				}

			} else if (action.equals(ACTION_DEVICE_DISCONNECT)) {
				// The index is only logged. Disconnecting the current device lets the GATT
				// callback do the cleanup; with no current device, disconnect() acts on whatever
				// client is held.
				String address = intent.getStringExtra(EXTRA_ADDRESS);
				int index = -1;
				for(int i = 0; i<mDevices.size(); i++)
				{
					if(mDevices.get(i).getAddress().equals(address))
						index = i;
				}
				
				Log.d(TAG, "Address: "+address+" is located at index "+index);
				
				if (mCurrentBluetoothDevice != null) 
				{
					if (mCurrentBluetoothDevice.getAddress().equals(address)) 
					{
						Log.i(TAG, "Address: "+address+" is associated with current device " + mCurrentBluetoothDevice.getName());
						mConnectedGatt.disconnect();
					
					} else 
					{
						Log.i(TAG, "Address: " + address + " is not associated with current device "
								+ mCurrentBluetoothDevice.getName());
					}
				} else 
				{
					Log.d(TAG, "Device Disconnected");
					disconnect();
				}
				
				// Resetting the saved address to "EMPTY" makes deviceIsMyDevice accept any device
				// again, so the next scan may connect automatically to another one.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("myDeviceKey", "EMPTY");
				editor.commit();

			} else if (action.equals(ACTION_DEVICE_DELETE)) {
				String address = intent.getStringExtra(EXTRA_ADDRESS);
				// The disconnect's callback may drop the device from mDevices, so the index is
				// looked up after it.
				if (mCurrentBluetoothDevice != null && mCurrentBluetoothDevice.getAddress().equals(address)) 
				{
					Log.i(TAG, "Address: "+address+" is associated with current device " + mCurrentBluetoothDevice.getName());
					mConnectedGatt.disconnect();
					
				}
				int index = -1;
				for(int i = 0; i<mDevices.size(); i++)
				{
					if(mDevices.get(i).getAddress().equals(address))
						index = i;
				}
				
				Log.d(TAG, "Address: "+address+" is located at index "+index);
				
				// Only the last entry with this address is removed.
				if(mDevices.size() > 0 && index >= 0)
				{
					mDevices.remove(index);
					Log.d(TAG, " Devices: "+mDevices);
				}
				
				// As with disconnect, a deleted device no longer restricts automatic connection.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("myDeviceKey", "EMPTY");
				editor.commit();
				
				
			}else if (action.equals(ACTION_MANUAL_SEARCH)) {
				
				// A manual search reuses startScan, which also queues its own stop after PERIOD;
				// any restart already queued from an earlier stop stays queued.
				if(mScanning)
				{
					Toast.makeText(BluetoothService.this, "Scan already ongoing...", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(BluetoothService.this, "Scan Started", Toast.LENGTH_SHORT).show();
					startScan();
				}
				
			} else if (action.equals("CANCEL_NOTIFICATION")) 
			{
				// Adds the cancel-alarm action to the running foreground notification.
				Log.i(TAG,"CANCEL_NOTIFICATION");
				cancelForegroundNotification();
			}
		}
	};
	

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Published for getInstance, so other components can call the public methods without
		// binding.
		mThis = this; 
		Log.i(TAG, "BluetoothService - OnCreate()");
		// Loaded here because the GATT callback, the receivers and the scan code all read it.
		sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		mNotificationBuilder = new Notification.Builder(BluetoothService.this);
		startForegroundService();
	}
	
	/**
	 * Builds an ongoing notification that the user cannot dismiss and promotes the service to the
	 * foreground with it.
	 */
	private void startForegroundService() {
		 
	      mNotificationBuilder.setContentTitle("TITLE")
	          .setContentText("CONTENT")
	          .setWhen(System.currentTimeMillis())
	          .setAutoCancel(false)
	          .setOngoing(true)
	          .setPriority(Notification.PRIORITY_DEFAULT);
	    	  
		Notification mNotification = mNotificationBuilder.build();
		// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
	    startForeground(NOTIFICATION_FOREGROUND, mNotification);
	}
	
	private void cancelForegroundNotification()
	{
		// The button broadcasts STOP_ALARM within this package, one of the actions registered for
		// PanicAlarmReceiver.
		Intent alarmIntent = new Intent("com.tormevia.whistle.receivers.STOP_ALARM");
		alarmIntent.setPackage(getPackageName());

		// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent for request code 0 and
		// creates a new one.
		mNotificationBuilder.addAction(R.drawable.ic_stat_ic_launcher_white, "Cancel Alarm",
				PendingIntent
		        .getBroadcast(BluetoothService.this, 0, alarmIntent,
		                PendingIntent.FLAG_CANCEL_CURRENT));
		

		NotificationManager mNotificationManager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(NOTIFICATION_FOREGROUND, mNotificationBuilder.build());
	}
	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// not read here, so a null intent on restart does no harm.
		Log.i(TAG, "BluetoothService - OnStartCommand(), isServiceActive: "
				+ isServiceActive + " mDevices: " + mDevices);

		// Create a instance of the Bluetooth Manager
		if (isServiceActive == false) 
		{
			Log.i(TAG, "Bluetooth Service First Start");

			final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = manager.getAdapter();
			if(mBluetoothAdapter != null)
			{
				mDevices = new ArrayList<BluetoothDevice>();
				// Loaded before scanning starts, because onLeScan reads its length.
				mDeviceFilter = getResources().getStringArray(R.array.device_filter);
				
				// Initialize the Broadcast Receiver
				mFilter = new IntentFilter(ACTION_DEVICE_CONNECT);
				mFilter.addAction(ACTION_DEVICE_DELETE);
				mFilter.addAction(ACTION_DEVICE_DISCONNECT);
				mFilter.addAction(ACTION_OLD_INSTANCE_DEVICE_UPDATE);
				mFilter.addAction(ACTION_MANUAL_SEARCH);
				mFilter.addAction("CANCEL_NOTIFICATION");
				mFilter.addAction("NORMAL_NOTIFICATION");
				registerAppReceiver(BluetoothServiceReceiver, mFilter);
				
				// Initialize the emergency button handler
				mEmergencyRcvr = new EmergencyReceiver();
				// EmergencyReceiver listens to this service's own device-state and key-data
				// broadcasts, plus the panic start and stop actions.
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_DEVICE_DETECTED);
				filter.addAction(ACTION_DEVICE_CONNECTED);
				filter.addAction(ACTION_DEVICE_DISCONNECTED);
				filter.addAction(ACTION_DEVICE_FAILURE_DISCONNECTED);
				filter.addAction(ACTION_DEVICE_DATA_NOTIFY);
				filter.addAction("com.tormevia.whistle.receivers.PANIC_ALARM_START");
				filter.addAction("com.tormevia.whistle.receivers.PANIC_ALARM_STOP");
				registerAppReceiver(mEmergencyRcvr, filter);
				
				//Initialize the panic pager
				mPanicAlarmRcvr = new PanicAlarmReceiver();
				IntentFilter panicAlarmRcvrFilter = new IntentFilter();
				panicAlarmRcvrFilter.addAction("com.tormevia.whistle.receivers.START_ALARM");
				panicAlarmRcvrFilter.addAction("com.tormevia.whistle.receivers.STOP_ALARM");
				registerAppReceiver(mPanicAlarmRcvr, panicAlarmRcvrFilter);
	
				// Starts the 10 s on, 30 s off scan loop.
				startScan();
			}
			else
	   		{
				Log.w(TAG, "Bluetooth is not support by the device!");
	   		}
			isServiceActive = true;

		} else {
			Log.i(TAG, "Bluetooth Service Restart");
		}

		return Service.START_STICKY;
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 on, the export flag is passed explicitly; before, the app's signature
		// permission keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Manifest.permission.DEVICE_DATA, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "BluetoothService - OnDestory()");
		// Without an adapter onStartCommand registered no receivers and made no device list.
		if (mBluetoothAdapter == null) {
			stopForeground(true);
			return;
		}

		// Remove the broadcast receivers for proper closure
		unregisterReceiver(BluetoothServiceReceiver);
		unregisterReceiver(mEmergencyRcvr);
		unregisterReceiver(mPanicAlarmRcvr);
		
		// Removing both runnables stops the scan loop from restarting after destroy; stopLeScan is
		// called whether or not a scan is running.
		mHandler.removeCallbacks(mStopRunnable);
		mHandler.removeCallbacks(mStartRunnable);
		mBluetoothAdapter.stopLeScan(this);

		if (mConnectedGatt != null) 
		{
			// Key notifications are turned off on the device before the link is dropped.
			disableNotifications(mConnectedGatt);
			mConnectedGatt.disconnect();
			mConnectedGatt = null;
		}

		// The static flags outlive this instance within the process, so they are reset for the
		// next onStartCommand.
		mDevices.clear();
		mServicesReady = false;
		mClientUpdated = false;
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers use broadcasts or getInstance.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	// Clears the displayed values
	private static void clearDisplayValues() {
	}

	/**
	 * A scan starts only if none is running, but a stop is always posted, so each extra call
	 * queues another stop and, through stopScan, another 30 s restart.
	 */
	private void startScan() {

		
		if( !mScanning ) {
			
			// The scan-state broadcast is limited to this package, like every broadcast here.
			Intent showScanProgressBar = new Intent(BLE_SCAN_ONGOING);
			showScanProgressBar.setPackage(getPackageName());
			sendBroadcast(showScanProgressBar);
			mBluetoothAdapter.startLeScan(this);
			mScanning = true;
		}
		// Stop scanning after the PERIOD time elapses
		
		mHandler.postDelayed(mStopRunnable, PERIOD);
	}

	/**
	 * Posts the next start even when no scan was running, which keeps the loop going.
	 */
	private void stopScan() {

		if( mScanning ) {
			Intent hideScanProgressBar = new Intent(BLE_SCAN_FINISHED);
			hideScanProgressBar.setPackage(getPackageName());
			sendBroadcast(hideScanProgressBar);
			mBluetoothAdapter.stopLeScan(this);
			mScanning = false;
		}
		mHandler.postDelayed(mStartRunnable, 30000); // When scan stops, start again after 30 seconds
	}

	private void stopScanWithoutNextStart() {

		if( mScanning ) {
			Intent hideScanProgressBar = new Intent(BLE_SCAN_FINISHED);
			hideScanProgressBar.setPackage(getPackageName());
			sendBroadcast(hideScanProgressBar);
			mBluetoothAdapter.stopLeScan(this);
			mScanning = false;
		}
		mHandler.postDelayed(mStartRunnable, 30000); // When scan stops, start again after 30 seconds
	}

	/**
	 * Picks the key service if it exists and otherwise the other one; if both exist, only the
	 * first is set up. Enabling works in two steps: setCharacteristicNotification turns on local
	 * delivery, and the descriptor write tells the device to send notifications.
	 */
	private void enableNotifications(BluetoothGatt gatt) {
		Log.d(TAG, "Enable keys");	
		BluetoothGattService st_serv = gatt.getService(ST_KEYS_SERVICE);
		BluetoothGattService tt_serv = gatt.getService(TreasureTagService);
		BluetoothGattCharacteristic characteristic;

		if(st_serv != null && st_serv.getUuid().equals(ST_KEYS_SERVICE))
		{
			characteristic = gatt.getService(ST_KEYS_SERVICE).getCharacteristic(ST_KEYS_DATA);
			Log.d(TAG, "Characteristic: " + characteristic.getUuid());
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor desc = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
			desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(desc);
		}else if(tt_serv != null && tt_serv.getUuid().equals(TreasureTagService))
		{
			// Set the nokia characteristic
			Log.d(TAG, "Set Nokia Application to 2");
			// Writes the single byte 2 to this characteristic before enabling key notifications.
			characteristic = gatt.getService(TreasureTagService).getCharacteristic(NokiaApplicationCharacteristic);
			characteristic.setValue(new byte[]{2});
			
			gatt.writeCharacteristic(characteristic);
			Log.d(TAG, "Enable Key Press Notification");	
			characteristic = gatt.getService(TreasureTagService).getCharacteristic(KeyPressCharacteristic);
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor desc = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
			desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(desc);
		}

	}
	
	/**
	 * Undoes enableNotifications for the same service it would have chosen, with the key service
	 * checked first.
	 */
	private void disableNotifications(BluetoothGatt gatt) {
		Log.d(TAG, "Disable keys");	
		BluetoothGattService st_serv = gatt.getService(ST_KEYS_SERVICE);
		BluetoothGattService tt_serv = gatt.getService(TreasureTagService);
		BluetoothGattCharacteristic characteristic;
		if(st_serv != null && st_serv.getUuid().equals(ST_KEYS_SERVICE))
		{
			characteristic = gatt.getService(ST_KEYS_SERVICE).getCharacteristic(ST_KEYS_DATA);
			Log.d(TAG, "Characteristic: " + characteristic.getUuid());
			gatt.setCharacteristicNotification(characteristic, false);
			BluetoothGattDescriptor desc = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
			desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(desc);
		}else if(tt_serv != null && tt_serv.getUuid().equals(TreasureTagService))
		{
			Log.d(TAG, "Enable Key Press Notification");	
			characteristic = gatt.getService(TreasureTagService).getCharacteristic(KeyPressCharacteristic);
			gatt.setCharacteristicNotification(characteristic, false);
			BluetoothGattDescriptor desc = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
			desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(desc);
		}

	}

	/**
	 * Checks if the device passes the device filter. If no devices are in the
	 * filter, then it accepts all by default.
	 */
	private boolean checkDeviceFilter(BluetoothDevice device) {
		// Devices without a name are rejected even when the filter is empty. Matching is exact and
		// case-sensitive and stops at the first hit; for example, with filter {"A","B"} the name
		// "B" matches at i=1.
		if (device == null || device.getName() == null){
			return false;
		}
		Log.i(TAG, "checkDevicefilter() - device: " + device.getName());
		boolean has_access = false;
		int length = mDeviceFilter.length;
		if (length > 0) {
			for (int i = 0; i < length && has_access == false; i++) {
				try {
					has_access = device.getName().equals(mDeviceFilter[i]);
				} catch (NullPointerException e) {
					Log.e(TAG, "NullPointerException caught!!!");
					e.printStackTrace();
				}
			}
		} else {
			has_access = true; // no devices in the filter, allow all
		}
		return has_access;
	}

	/*
	 * Checks if the device info exists already in mDevices
	 */
	private boolean deviceInfoExists(String address) 
	{	
		// Looks up the address with a linear scan, skipping null entries and null addresses; a
		// null address never matches, so the method returns false.
		Log.i(TAG, "deviceInfoExists()");
		try
		{
			if(mDevices.isEmpty())
			{
				Log.w(TAG, "mDevices is empty!");
				return false;
			}
			Log.d(TAG, "Number of devices: " + mDevices.size());
			for(int i = 0 ; i < mDevices.size(); i++)
			{
				if(mDevices.get(i) != null)
				{
					if(mDevices.get(i).getAddress() != null)
					{
						if(address != null)
						{
							if (mDevices.get(i).getAddress().equals(address))
							{
								Log.i(TAG,"Device Info Exists" + mDevices);
								return true;
							}
							Log.d(TAG, "New device detected");
						}else{
							Log.e(TAG, "address is null!");
						}
					}else{
						Log.e(TAG, "Device address is null!");
					}
				}else{
					Log.e(TAG, "Unable to get the device from list!!");
				}
	
			}
		}catch(NullPointerException e)
		{
			Log.e(TAG, "NullPointerException #2 caught!!!");
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
		// Only filtered devices are handled. A new device is listed, may be auto-connected and is
		// announced; a known device can only trigger the manual reconnect.
		if(checkDeviceFilter(device)){
			Log.i(TAG, "checkDeviceFilter: true");
			if (deviceInfoExists(device.getAddress()) == false) {
				Log.i(TAG, "deviceInfoExists: false");
				mDevices.add(device);

				Log.i(TAG,"New LE Device: " + device.getName() + " @ " + rssi + "Service State: " + mServicesReady);
				// If this is the selected service and connection is not in
				// progress (with other devices)

				if (mServicesReady == false) { 
					// Auto-connect needs manual mode off and either no saved device or a matching
					// saved address; setting mServicesReady right away keeps later scan results
					// from starting a second connection.
					if ( !mManualConnect && deviceIsMyDevice(device)) {
						Log.i(TAG, "deviceIsMyDevice Passed");
						// When deviceIsMyDevice passed, auto connect
						Log.i(TAG, "Connecting to " + device.getName());
						mConnectedGatt = device.connectGatt(this, false,mGattCallback);
						if (mConnectedGatt != null) {
							indexOfConnectedDevice = 0;
							mServicesReady = true;
							mCurrentBluetoothDevice = device;
						}
					} 
					
				}
				
				int lDeviceState = 0;
				// The device just added is the last list entry; if it has just become current, it
				// is reported as connected even though the link is still being set up.
				if (mCurrentBluetoothDevice != null && mDevices.get(mDevices.size()-1).getAddress().equals(mCurrentBluetoothDevice.getAddress())) {
					lDeviceState = STATE_CONNECTED;
				} else {
					lDeviceState = STATE_DISCONNECTED;
				}
				updateDeviceInfo(ACTION_DEVICE_DETECTED, device.getName(),
						device.getAddress(),lDeviceState);
				// Marks the client as informed, so the next mStartRunnable skips resending the
				// full list.
				mClientUpdated = true;
			} else if (mServicesReady == false && mManualConnect == true
					&& device.getAddress().equals(mCurrentBluetoothDevice.getAddress())) {
					// A known device seen again while nothing is connecting and manual mode is on
					// is reconnected only if it is the current device; the index then points at
					// the last list position.
					Log.i(TAG,"Manually connecting to " + device.getName());
					mConnectedGatt = device.connectGatt(this, false, mGattCallback);
					if (mConnectedGatt != null) {
						if (indexOfConnectedDevice != mDevices.size() - 1) {
							indexOfConnectedDevice = mDevices.size() - 1;
						}
						mServicesReady = true;
					}
				
			}
		}
	}
	/**
	 * First user device protocol: accepts any device while none is saved,
	 * otherwise only the saved device.
	 * 
	 * @param device
	 * @return
	 */

	private boolean deviceIsMyDevice(BluetoothDevice device) {
		// Example: with "EMPTY" saved, every device passes; with a saved address, only a device
		// with exactly that address string passes.
		if (sharedPreferences.getString("myDeviceKey", "EMPTY").equals("EMPTY")) { // Initial setup (first time)
			return true;
		} else {
			if (device.getAddress().equals(
					sharedPreferences.getString("myDeviceKey", "EMPTY"))) {
				return true;
			} else {
				return false;
			}

		}
	}
	
	private void getFirmwareRevison(BluetoothGatt gatt) {
		// Query firmware revision number
		BluetoothGattService serv = gatt.getService(UUID_DEVINFO_SERV);
		// Devices without the device-information service get no firmware read.
		if (serv == null)
			return;
		BluetoothGattCharacteristic charFwrev = serv.getCharacteristic(UUID_DEVINFO_FWREV);
		gatt.readCharacteristic(charFwrev);
		// Blocks the calling callback thread for up to about 240 ms while mBusy is set; the read
		// result arrives in onCharacteristicRead.
		waitIdle(250);
	}

	// === OAD ===

	private void checkOad() {
		// Both are cleared first so a device without them leaves null, and the loop stops early
		// once both are found.
		mOadService = null;
		mConnControlService = null;
		for (int i = 0; i < mServiceList.size() && (mOadService == null || mConnControlService == null); i++) {
			BluetoothGattService srv = mServiceList.get(i);
			if (srv.getUuid().equals(OAD_SERVICE_UUID)) {
				mOadService = srv;
			}
			if (srv.getUuid().equals(CC_SERVICE_UUID)) {
				mConnControlService = srv;
			}
		}

	}
	
	private void displayServices(BluetoothGatt gatt) {
		// If getServices throws, the list stays cleared, so checkOad then finds nothing.
		mServiceList.clear();
		try {
			mServiceList = gatt.getServices();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateDeviceInfo(String state, String name, String address,
			int status) {

		// The state argument becomes the intent action, so callers choose which ACTION_DEVICE_*
		// constant is sent.
		Intent intent = new Intent(state);

		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_STATUS, status);
		intent.setPackage(getPackageName());

		sendBroadcast(intent);

	}
	private void updateDeviceData(String state,
			BluetoothGattCharacteristic characteristic, int status) {

		Log.e(TAG, "Value: " + characteristic.getValue());
		// Sends the raw characteristic bytes and UUID string, with the same extras as
		// broadcastUpdate, but leaves mBusy untouched.
		Intent intent = new Intent(state);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		intent.setPackage(getPackageName());

		sendBroadcast(intent);

	}

	/**
	 * 
	 * @param Notification
	 *            This is a string message that prompts the main activity to
	 *            notify the user with an alert dialog of a specific scenario
	 */
	private void sendStatusNotification(String Notification) {
		// The message travels in the "NOTIFICATION" extra of a package-scoped STATUS_NOTIFICATION
		// broadcast.
		Intent sendNotification = new Intent(STATUS_NOTIFICATION);
		sendNotification.putExtra("NOTIFICATION", Notification);
		sendNotification.setPackage(getPackageName());
		sendBroadcast(sendNotification);

	}

	// *********************For Singleton Creation ******************************//

	public static BluetoothService getInstance() {
		// Returns the most recently created instance, or null before the first onCreate.
		return mThis;
	}

	// *************************************************************************//

	// ***************************** OAD ***********************//

	public static BluetoothGattService getOadService() {
		// Valid for the current connection only after onServicesDiscovered has run checkOad.
		return mOadService;
	}

	public static BluetoothGattService getConnControlService() {
		return mConnControlService;
	}

	// === BluetoothGatt comm ===
	public void disconnect() {
		// Only requests the disconnect; list cleanup and close happen later in
		// onConnectionStateChange.
		if (mConnectedGatt != null)
			mConnectedGatt.disconnect();
	}
	
	/**
	 * Returns false without changing the characteristic when checkGatt fails. Otherwise it sets a
	 * one-byte value and marks busy, and onCharacteristicWrite clears busy through
	 * broadcastUpdate.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte b) {
		boolean result = false;
		
		if (checkGatt()) {
			byte[] val = new byte[1];
			val[0] = b;
			characteristic.setValue(val);
			mBusy = true;
			result = mConnectedGatt.writeCharacteristic(characteristic);
		}
		return result;
	}

	
	/**
	 * Writes whatever value the caller already stored in the characteristic, under the same busy
	 * rule.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean result = false;
		if (!checkGatt()) {
			result = false;
		} else {
			mBusy = true;
			result = mConnectedGatt.writeCharacteristic(characteristic);
		}
		return result;
	}

	/**
	 * Returns true only when local delivery was switched, the CLIENT_CHARACTERISTIC_CONFIG
	 * descriptor exists, its value was set and the write was queued. Without the descriptor the
	 * result is false, but local delivery stays switched.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {

		boolean result = false;
		if (!checkGatt()) {
		} else if (mConnectedGatt.setCharacteristicNotification(characteristic, enable)) {
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig != null) {
				if (enable) {
					result = clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					result = clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
				if (result) {
					mBusy = true;
					result = mConnectedGatt.writeDescriptor(clientConfig);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Allows a new operation only with an adapter, a client and no write in flight.
	 */
	private boolean checkGatt() {
		if (mBluetoothAdapter == null || mConnectedGatt == null)  
			return false;
		else if(mBusy)
			return false;
		return true;
	}
	
	private void broadcastUpdate(String action,
			BluetoothGattCharacteristic characteristic, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		// Clearing busy here covers both write completions and incoming notifications, since both
		// paths call this method.
		mBusy = false;
	}

	
	public void disableDataCollection()
	{
		// Does nothing when no client exists.
		if(mConnectedGatt != null)
			disableNotifications(mConnectedGatt);
	}
	
	public void enableDataCollection()
	{
		if(mConnectedGatt != null)
			enableNotifications(mConnectedGatt);
	}
	
	// Waits up to the given time in ms while a GATT operation is busy
	public boolean waitIdle(int i) {
		// Converts the milliseconds to 10 ms ticks, and the pre-decrement gives one fewer poll.
		// For example, 250 gives 25 ticks and at most 24 sleeps. The method returns true if busy
		// cleared in time and false on timeout, and any value below 20 returns false at once.
		i /= 10;
		while (--i > 0) {
			if (mBusy)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			else
				break;
		}
		return i > 0;
	}

	public void stopScanForUpdate() {
		// Removing both runnables halts the loop but does not stop a scan already running, so
		// mScanning may stay true.
		mHandler.removeCallbacks(mStartRunnable);
		mHandler.removeCallbacks(mStopRunnable);
	}

	public void startScanAfterUpdate() {
		// Restarts the loop; if a scan is still running, this only posts its stop.
		startScan();
	}

}
