// Stand-in for Google Play services' GoogleApiClient: signs in as the device's first account (AccountManager).
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connecting posts to the main thread, where the device's first AccountManager account becomes the
 * signed-in name; Play services signs in through its own service instead. With no account on the
 * device, the failure listener gets a result that has no resolution.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			this.failedListener = listener;
			return this;
		}

		// The only service here is the device's account, so the API and scope need no setup.
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private String accountName;

	private GoogleApiClient(Builder b) {
		context = b.context;
		callbacks = b.callbacks;
		failedListener = b.failedListener;
	}

	public void connect() {
		if (connecting || isConnected()) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				Account[] accounts = AccountManager.get(context).getAccounts();
				if (accounts.length > 0) {
					accountName = accounts[0].name;
					if (callbacks != null) {
						callbacks.onConnected(null);
					}
				} else if (failedListener != null) {
					failedListener.onConnectionFailed(new ConnectionResult(null));
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		accountName = null;
	}

	public boolean isConnected() {
		return accountName != null;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** The signed-in account's name, or null when not connected. */
	public String getAccountName() {
		return accountName;
	}
}
