// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the
// client of the device's Play services app. Here Play services is always present: connect()
// succeeds and onConnected is called on the main looper; enableAutoManage connects when the
// activity starts and disconnects when it stops, as the real auto-manager does.
package com.google.android.gms.common.api;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<Api> apis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
		private FragmentActivity autoManageActivity;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener unresolvedConnectionFailedListener) {
			autoManageActivity = activity;
			failedListeners.add(unresolvedConnectionFailedListener);
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient(context, apis, callbacks, failedListeners);
			if (autoManageActivity != null) {
				client.autoManage(autoManageActivity);
			}
			return client;
		}
	}

	private final Context context;
	private final List<Api> apis;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connected;
	private volatile boolean connecting;

	GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks,
			List<OnConnectionFailedListener> failedListeners) {
		this.context = context;
		this.apis = new ArrayList<Api>(apis);
		this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
	}

	public Context getContext() {
		return context;
	}

	public boolean hasApi(Api api) {
		return apis.contains(api);
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return; // disconnected before the connection came up
				}
				connecting = false;
				connected = true;
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
					c.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	final void autoManage(LifecycleOwner owner) {
		owner.getLifecycle().addObserver(new GenericLifecycleObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
				if (event == Lifecycle.Event.ON_START) {
					connect();
				} else if (event == Lifecycle.Event.ON_STOP) {
					disconnect();
				}
			}
		});
	}
}
