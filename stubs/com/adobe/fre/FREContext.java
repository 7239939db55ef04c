// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * A context of an extension. The host (AIR, or the start example that plays its part) hands it the
 * activity it owns and receives its status events.
 */
public abstract class FREContext {

	/** What the host does with a status event. */
	public interface StatusEventListener {
		void onStatusEvent(FREContext context, String code, String level);
	}

	private static StatusEventListener statusEventListener;
	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Called by the host: the activity that AIR owns. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/** "type.name", e.g. "layout.activity_mainex", looked up in the app's resources; 0 if none. */
	public int getResourceId(String name) throws IllegalArgumentException {
		int dot = name.indexOf('.');
		if (activity == null || dot < 0) {
			throw new IllegalArgumentException(name);
		}
		return activity.getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot),
				activity.getPackageName());
	}

	public static void setStatusEventListener(StatusEventListener listener) {
		statusEventListener = listener;
	}

	/** Hands the event to the host's listener. */
	public void dispatchStatusEventAsync(String code, String level) throws IllegalArgumentException {
		if (code == null || level == null) {
			throw new IllegalArgumentException("code and level are required");
		}
		StatusEventListener listener = statusEventListener;
		if (listener != null) {
			listener.onStatusEvent(this, code, level);
		}
	}
}
