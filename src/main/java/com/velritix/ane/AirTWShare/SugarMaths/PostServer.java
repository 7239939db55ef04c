package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.BuildConfig;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Map;

/**
 * This class posts data to the server as a POST request
 */
public class PostServer {

	/**
	 * Interface to receive callbacks when the server responds on {@link Response.Listener#onResponse(Object)} or
	 * {@link Response.ErrorListener#onErrorResponse(VolleyError)}<br/> Use the {@link PostServer#setListener(ResponseListener)}
	 * to set the ResponseListener
	 */
	public interface ResponseListener {
		
		/**
		 * Called when the server responds without an error
		 * 
		 * @param response
		 */
		void onResponseSuccess(String response);
		
		/**
		 * Called when the server responds with an error
		 * 
		 * @param error
		 */
		void onResponseError(String error);
	}
	
	/**
	 * Set through the chaining setters below; each setter returns this so calls can be chained
	 * before execute.
	 */
	private ResponseListener _listener;
	private String _tag;
	private boolean _shouldCache;
	private Context _context;
	
	private String _url;
	private Map<String, String> _params;

	public PostServer(Context context) {
		_context = context;
	}
	
	public PostServer(Context context, String url) {
		this(context);
		_url = url;
	}
	
	public PostServer setUrl(String url) {
		_url = url;
		return this;
	}
	
	public PostServer setTag(String tag) {
		_tag = tag;
		return this;
	}
	
	public PostServer setCaching(boolean cache) {
		_shouldCache = cache;
		return this;
	}
	
	public PostServer setListener(ResponseListener listener) {
		_listener = listener;
		return this;
	}
	
	public PostServer setParams(Map<String, String> params) {
		_params = params;
		return this;
	}
	
	/*
	 * Show toast message
	 */
	private final void showToast(String msg) {
		Toast.makeText(_context, msg, Toast.LENGTH_LONG).show();
	}
	
	private final void showBusy(boolean flag) {
		if(flag)
			Progressor.show(_context, "", "Please wait...");
		else
			Progressor.dismiss();
	}
	
	private final void showMessage(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(title).setMessage(msg).setCancelable(true)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/*
	 * Cancels any pending request
	 */
	public void cancel() {
		// Cancels every queued request that shares this tag, including requests not started by
		// this instance.
		Extension.cancelPendingRequests(_tag);
	}
	
	protected Map<String, String> getParams() {
		return null;
	}
	
	/**
	 * With no connection only a toast is shown and the listener gets no callback.
	 */
	public void execute() {
		if(!Utils.isInternetConnected(_context)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
		} else {
			
			showBusy(true);
			
			// Make a request to post the data
			// Volley's StringRequest to perform HTTP Request
			StringRequest req = new StringRequest(
					Request.Method.POST,  // This is the HTTP Method (POST in this case)
					_url,   // This is the URL to which to Post the data
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							showBusy(false);
							if(BuildConfig.DEBUG)
								Extension.log("SUCCESS.RESPONSE: " + response);
							if(_listener != null)
								_listener.onResponseSuccess(response);
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showBusy(false);
							if(BuildConfig.DEBUG)
								Extension.log("ERROR.RESPONSE: " + error.getMessage());
							// The toast is shown even when a listener is set. The message passed
							// to the listener comes from VolleyError.getMessage and can be null.
							showToast("Error getting response from server. Check internet connection and try again.");
							if(_listener != null)
								_listener.onResponseError(error.getMessage());
						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// When no params were set, null is returned and Volley sends no form body.
					if(_params != null)
						Utils.dumpParams(_url, _params);
					return _params;
				}
			};
			// Caching stays false unless setCaching(true) was called.
			Extension.addToRequestQueue(_context, req, _tag, _shouldCache);
		}
	}
}
