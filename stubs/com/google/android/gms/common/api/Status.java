// Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code
// (0 = success), a message, and an optional resolution the user can be sent to.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class Status implements Result {
	public static final Status RESULT_SUCCESS = new Status(0);

	private final int statusCode;
	private final String statusMessage;
	private final PendingIntent resolution;

	public Status(int statusCode) {
		this(statusCode, null, null);
	}

	public Status(int statusCode, String statusMessage) {
		this(statusCode, statusMessage, null);
	}

	public Status(int statusCode, String statusMessage, PendingIntent resolution) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.resolution = resolution;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	/** Starts the resolution's activity for a result, as Play services does; without one there is nothing to start. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + ", resolution=" + resolution + "}";
	}
}
