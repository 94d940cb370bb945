/*
 * Sends a firmware image to the connected device over its OAD GATT service in three stages. The
 * user picks a file, onActivityResult reads it whole into mFileBuffer and checks its 16-byte
 * header, and startProgramming hands the transfer to a worker thread. The worker enables
 * notifications, optionally requests new connection parameters, writes the header to the identify
 * characteristic and then writes every 16-byte block in order, passing each write to issue. The
 * volatile mProgramming flag is the only signal from the UI thread to the worker: clearing it
 * (cancel or onDestroy) stops the loop before the next block.
 */
package com.tormevia.whistle.activities;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevia.whistle.R;
import com.tormevia.whistle.data.DeviceDefinitions;
import com.tormevia.whistle.services.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/* Programs a firmware image into the connected SensorTag over TI's OAD service */
public class FwUpdateActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "FwUpdateActivity";
	private static final int SELECT_IMAGE = 1;
	/**
	 * Payload bytes per block write; each write also carries a 2-byte block index, so the value
	 * written is 18 bytes.
	 */
	private static final int OAD_BLOCK_SIZE = 16;
	/**
	 * The header's length field counts flash words of this many bytes.
	 */
	private static final int HAL_FLASH_WORD_SIZE = 4;
	private static final int OAD_IMG_HDR_SIZE = 16;
	/**
	 * Passed to waitIdle after every attempt in issue, which makes at most GATT_RETRIES attempts
	 * per operation.
	 */
	private static final int GATT_WRITE_TIMEOUT = 300; // ms
	private static final int GATT_RETRIES = 10;

	private BluetoothService mService;
	private BluetoothGattCharacteristic mCharIdentify;
	private BluetoothGattCharacteristic mCharBlock;
	private BluetoothGattCharacteristic mCharConnReq;
	private byte[] mFileBuffer;
	private int mBlocks;
	private volatile boolean mProgramming = false;

	private TextView mStatus;
	private TextView mImageInfo;
	private Button mSelect;
	private Button mProgram;
	private Button mCancel;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fw_update);
		mStatus = (TextView) findViewById(R.id.tvFwStatus);
		mImageInfo = (TextView) findViewById(R.id.tvFwImageInfo);
		mSelect = (Button) findViewById(R.id.btnFwSelect);
		mProgram = (Button) findViewById(R.id.btnFwProgram);
		mCancel = (Button) findViewById(R.id.btnFwCancel);
		mProgress = (ProgressBar) findViewById(R.id.pbFwProgress);

		mService = BluetoothService.getInstance();
		BluetoothGattService oadService = BluetoothService.getOadService();
		// Without the OAD service nothing can be sent, so select is disabled and no click
		// listeners are attached; the connection control service is optional, and mCharConnReq
		// stays null without it.
		if (mService == null || oadService == null) {
			mStatus.setText("The connected device has no firmware update (OAD) service");
			mSelect.setEnabled(false);
			return;
		}
		mCharIdentify = oadService.getCharacteristic(DeviceDefinitions.OAD_IMAGE_IDENTIFY);
		mCharBlock = oadService.getCharacteristic(DeviceDefinitions.OAD_IMAGE_BLOCK);
		BluetoothGattService ccService = BluetoothService.getConnControlService();
		if (ccService != null)
			mCharConnReq = ccService.getCharacteristic(DeviceDefinitions.CC_REQUEST_PARAMS);
		mStatus.setText("Select a firmware image");
		mSelect.setOnClickListener(this);
		mProgram.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		mProgramming = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mSelect) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, SELECT_IMAGE);
		} else if (v == mProgram) {
			startProgramming();
		} else if (v == mCancel) {
			mProgramming = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, cancelled picks and missing URIs, which leaves any previously
		// loaded image in place.
		if (requestCode != SELECT_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		// The buffer and the program button are cleared first, so a failed read leaves no earlier
		// image armed for programming.
		mFileBuffer = null;
		mProgram.setEnabled(false);
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			mFileBuffer = out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "Reading image failed: " + e.getMessage());
		}

		// Image header (little-endian): crc0, crc1, ver, len (in 4-byte words), uid[4], res[4]
		if (mFileBuffer == null || mFileBuffer.length < OAD_IMG_HDR_SIZE || u16(6) == 0
				|| u16(6) * HAL_FLASH_WORD_SIZE > mFileBuffer.length) {
			// Reached when the read failed, the file is shorter than a header, the length field is
			// zero, or the length in bytes exceeds the file; the program button stays disabled.
			mImageInfo.setText("");
			mStatus.setText("Not a valid firmware image");
			return;
		}
		int ver = u16(4);
		int len = u16(6);
		// Rounds the image byte length up to whole blocks: a length field of 0x1001 words is 16388
		// bytes, giving (16388 + 15) / 16 = 1025 blocks, the last one starting at byte 16384.
		mBlocks = (len * HAL_FLASH_WORD_SIZE + OAD_BLOCK_SIZE - 1) / OAD_BLOCK_SIZE;
		// The low bit of the version field selects image type B (1) or A (0), and the remaining
		// bits are shown as the version number, so ver 0x0007 reads as version 3, type B.
		mImageInfo.setText("Version: " + (ver >> 1) + "\nLength: " + (len * HAL_FLASH_WORD_SIZE)
				+ " bytes\nImage type: " + ((ver & 1) == 1 ? 'B' : 'A'));
		mStatus.setText("Ready to program");
		mProgram.setEnabled(true);
	}

	private int u16(int offset) {
		// Reads an unsigned little-endian 16-bit value; the masks stop sign extension, so bytes
		// 0x34, 0x12 give 0x1234 and bytes 0xFF, 0xFF give 65535, not -1.
		return (mFileBuffer[offset] & 0xFF) | ((mFileBuffer[offset + 1] & 0xFF) << 8);
	}

	private void startProgramming() {
		mProgramming = true;
		mSelect.setEnabled(false);
		mProgram.setEnabled(false);
		mCancel.setEnabled(true);
		// Progress is counted in blocks, matching the done count that program() posts after each
		// block.
		mProgress.setMax(mBlocks);
		mProgress.setProgress(0);
		mStatus.setText("Programming...");

		// Scanning and data collection stay paused for the whole transfer and are restored in the
		// completion runnable, which runs for every result string program() returns.
		mService.stopScanForUpdate();
		mService.disableDataCollection();

		new Thread(new Runnable() {
			public void run() {
				final String result = program();
				runOnUiThread(new Runnable() {
					public void run() {
						mProgramming = false;
						mStatus.setText(result);
						Toast.makeText(FwUpdateActivity.this, result, Toast.LENGTH_LONG).show();
						mService.enableDataCollection();
						mService.startScanAfterUpdate();
						mSelect.setEnabled(true);
						mProgram.setEnabled(true);
						mCancel.setEnabled(false);
					}
				});
			}
		}).start();
	}

	// Runs on the worker thread; returns the result message
	private String program() {
		// Notification failures are only logged, and the transfer continues.
		if (!issue(mCharIdentify, true))
			Log.w(TAG, "Image identify notifications could not be enabled");
		if (!issue(mCharBlock, true))
			Log.w(TAG, "Image block notifications could not be enabled");

		if (mCharConnReq != null) {
			// Interval 7.5 ms (6 x 1.25 ms) for the transfer, no latency, supervision timeout 500 ms (50 x 10 ms)
			mCharConnReq.setValue(new byte[] {6, 0, 6, 0, 0, 0, 50, 0});
			if (!issue(mCharConnReq, false))
				Log.w(TAG, "Connection parameters could not be requested");
		}

		// The identify write carries header bytes 4 to 15 (version, length and the 8 bytes after
		// them), not the two CRC words; if it fails, no block is sent.
		mCharIdentify.setValue(Arrays.copyOfRange(mFileBuffer, 4, OAD_IMG_HDR_SIZE));
		if (!issue(mCharIdentify, false))
			return "Programming failed";

		for (int block = 0; block < mBlocks; block++) {
			if (!mProgramming)
				return "Programming cancelled";
			byte[] value = new byte[2 + OAD_BLOCK_SIZE];
			// The block index goes first, little-endian in two bytes; the 16-bit length field caps
			// an image at 65535 words, which is at most 16384 blocks, so the index always fits.
			value[0] = (byte) (block & 0xFF);
			value[1] = (byte) ((block >> 8) & 0xFF);
			int offset = block * OAD_BLOCK_SIZE;
			// The copy shrinks for a block that runs past the end of the file, and its unfilled
			// tail stays zero; validation keeps offset below the file length, so the count is
			// never negative.
			System.arraycopy(mFileBuffer, offset, value, 2, Math.min(OAD_BLOCK_SIZE, mFileBuffer.length - offset));
			mCharBlock.setValue(value);
			if (!issue(mCharBlock, false)) {
				Log.e(TAG, "Writing block " + block + " failed");
				return "Programming failed";
			}
			// Copied into a final local so that the posted runnable shows this block's count and
			// not a later one.
			final int done = block + 1;
			runOnUiThread(new Runnable() {
				public void run() {
					mProgress.setProgress(done);
					mStatus.setText("Programming block " + done + " of " + mBlocks);
				}
			});
		}
		return "Programming finished";
	}

	// Issues a notification enable or a write, retrying while the GATT is busy, then waits for it
	private boolean issue(BluetoothGattCharacteristic c, boolean notify) {
		// Every attempt, accepted or refused, is followed by waitIdle before anything else is
		// issued; false means all GATT_RETRIES attempts were refused.
		for (int i = 0; i < GATT_RETRIES; i++) {
			boolean ok = notify ? mService.setCharacteristicNotification(c, true) : mService.writeCharacteristic(c);
			mService.waitIdle(GATT_WRITE_TIMEOUT);
			if (ok)
				return true;
		}
		return false;
	}
}
