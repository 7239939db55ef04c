// Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes: the
// status codes shared by the APIs.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int SUCCESS = 0;
	public static final int RESOLUTION_REQUIRED = 6;
	public static final int ERROR = 13;

	protected CommonStatusCodes() {
	}
}
