/*
 * Adapts the shared organisation message list to member messages by supplying the JSON array name
 * and the fetch parameters. It decides whether the user may load messages at all and lets users
 * post new ones. Officials and approved members may load messages. Other users see either a notice
 * that their join request is pending or an offer to send a join request through the listener.
 * Posting reads text from a dialog and sends a tagged Volley POST on the inherited request queue;
 * onStop cancels that tag.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgMessage;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MyOrgMemberMsgsFragment extends MyOrgMsgsFragment {

	/**
	 * Tag on post requests so onStop can cancel them without touching other requests in the shared
	 * queue.
	 */
	private final static String REQUEST_TAG = "official_msgs_request";
	private final static String URL_post_msg = "http://api.orgserver.example/heads/post_membermsg.php";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The posting flag is passed before the superclass's onActivityCreated runs; only official
		// users get posting enabled.
		super.enableMessagePosting( mOrgItem.is_official );
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStop() {
		// The queue is created lazily in postMsg, so it can still be null here if nothing was
		// posted.
		if( requestQ != null )
			requestQ.cancelAll( REQUEST_TAG );
		super.onStop();
	}
	
	@Override
	protected String getJsonArrayName() {
		return "member_messages";
	}
	
	@Override
	protected void onClickPostMsg() {
		readMessage();
	}
	
	@Override
	protected boolean canFetchMessages() {
		// join_status 3: approved member, 2: join request pending
		if( mOrgItem.is_official || mOrgItem.join_status == 3 )
			return true;
		
		// Any status other than approved or pending, such as 1 for a non-official user, leads to
		// the join offer; every path without access returns false.
		if( mOrgItem.join_status == 2 )
			showRequestPendingDialog();
		else
			showAskJoinDialog();
		
		return false;
	}
	
	@Override
	protected void onFinishLoadingMessages() {
		
	}
	
	@Override
	protected Map<String, String> getLoadMessagesParams() {
		Map<String, String>  params = new HashMap<String, String>();
		params.put( "organisation_id", String.valueOf( mOrgItem.organisation_id ) );
		params.put( "get", "membermsgs" );
		// The "get" value selects member messages, in contrast to the "matprofiles" value used by
		// the profile list screen.
		return params;
	}
	
	@Override
	protected void onClickedMessage(JOrgMessage msg) {
		
	}
	
	final void showRequestPendingDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Request Pending" );
		builder.setMessage( "Your request to join this organisation is still pending!");
		builder.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	final void showAskJoinDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "JOIN" );
		builder.setMessage( String.format( "You have to be a member to view messages!\n\n%s\n%s\n\nJoin this organization?", mOrgItem.organisation_name, mOrgItem.address ) );
		
		builder.setPositiveButton( "Request to Join", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.cancel();
				// Sending the join request is left to the host through mListener.
				mListener.sendJoinRequest();
			}
		});
		builder.setNegativeButton( "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	final void readMessage() {
		View v = LayoutInflater.from( getActivity() ).inflate( R.layout.read_message, null );
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setView( v );
		
		final EditText editMsg = (EditText) v.findViewById( R.id.edit_msg );
		// Back presses and taps outside do not close the dialog; only Cancel or Post do, and
		// AlertDialog buttons dismiss it after their listener runs.
		builder.setCancelable( false );
		
		builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {

			}
		} );
		builder.setPositiveButton( "Post", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				// The text is trimmed before it is sent.
				final String msg = editMsg.getText().toString().trim();
				postMsg( msg );
			}
		} );
		
		builder.create().show();
	}
	
	final String getUserId() {
		return Utils.getMemberId( getActivity() );
	}
	
	final void postMsg(final String msg) {
		// With no connection nothing is queued and the busy indicator is never shown.
		if( Utils.isInternetConnected( getActivity() ) == false ) {
			showToast( "NO INTERNET!\nPlease check your internet connection and try again." );
			return;
		}
		
		showBusy( true );
		StringRequest req = new StringRequest( StringRequest.Method.POST, URL_post_msg,
												new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Extension.log( "SUCCESS RESPONSE: " + response );
				onMessagePosted(response);
				showBusy( false );
			} 
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Extension.log( "ERROR RESPONSE: " + error.getMessage() );
				showBusy( false );
				showToast( "Error while posting message!" );
			}
		} ) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<String, String> ();
				params.put( "user_id", getUserId() );
				params.put( "organisation_id", String.valueOf( mOrgItem.organisation_id ) );
				params.put( "message", msg );
				params.put( "postmsg", "yes" );
				Utils.dumpParams(URL_post_msg, params);
				return params;
			}
		};
		
		req.setTag( REQUEST_TAG );
		// Zero retries means one attempt with a 10-second timeout, so Volley never resends a post.
		req.setRetryPolicy( new DefaultRetryPolicy( 10*1000, 0, 2.0f ) );
		// The request queue is set up lazily on the first post if the superclass has not created
		// it yet.
		if( requestQ == null )
			setupRequestQueue();
		requestQ.add( req );
	}
}
