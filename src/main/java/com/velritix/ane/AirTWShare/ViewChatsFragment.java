/*
 * Shows the current user's active chats as a list loaded from a server, and hands a tapped chat to
 * the host activity. The adapter is created when the view is inflated and attached once the
 * activity exists. On every resume it is refilled by a POST whose reply is parsed into the
 * adapter's model and redrawn. One Volley queue and image loader are built lazily on the first
 * fetch and shared by all requests and row images. onStop cancels pending requests by tag, and
 * onDestroy stops and drops the queue so the next fetch builds a new one.
 */
package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JActiveChats;
import com.velritix.ane.AirTWShare.Models.JChatHead;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ViewChatsFragment extends ListFragment implements AdapterView.OnItemClickListener
{

	/**
	 * Created in onCreateView, before onActivityCreated attaches it, so the list never asks a null
	 * adapter for rows.
	 */
	ChatsAdapter mAdapter;

	/**
	 * Null until the first fetchData and again after onDestroy; fetchData rebuilds it before
	 * adding a request.
	 */
	RequestQueue requestQ;

	/**
	 * Rows exist only after a fetch's reply is parsed, and by then this loader has been built
	 * alongside the queue.
	 */
	ImageLoader mImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Extension.log("ViewChatsFragment.onCreateView()");
		View v = inflater.inflate(R.layout.fragment_view_chats, container, false);

		mAdapter = new ChatsAdapter(getActivity());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Extension.log("ViewChatsFragment.onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// The list starts empty because the adapter holds no data until fetchData's reply arrives.
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);

		// Only warns the user; the fetch itself happens in onResume, which checks connectivity
		// again and skips the request when offline.
		checkInternet();
	}

	@Override
	public void onResume()
	{
		Extension.log("ViewChatsFragment.onResume()");
		super.onResume();

		// Runs on each resume, so coming back to this screen reloads the chats.
		if (Utils.isInternetConnected(getActivity())) {
			fetchData();
		}
	}

	@Override
	public void onStop()
	{
		Extension.log("ViewChatsFragment.onStop()");
		if (requestQ != null) {
			// Cancels only requests tagged with TAG_REQUEST; Volley then delivers neither callback
			// for them.
			requestQ.cancelAll(TAG_REQUEST);
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		if (requestQ != null) {
			// Stopping ends the queue's dispatcher threads, and nulling it lets fetchData build a
			// fresh queue if needed.
			requestQ.stop();
			requestQ = null;
		}
		super.onDestroy();
	}

	final void checkInternet()
	{
		if (!Utils.isInternetConnected(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			// The dialog cannot be cancelled, so the user must press Ok; pressing it only closes
			// the dialog and retries nothing.
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Replaces the adapter's whole model with the parsed reply and redraws, so the list shows
	 * exactly what parseJson yields.
	 */
	final void processData(final String json)
	{
		mAdapter.parseJson(json);
		mAdapter.notifyDataSetChanged();
	}

	private static final String URL_get_chats = "http://server.example/heads/view_messages.php";

	private static final String TAG_REQUEST = "tag_request_get_chats";

	final void setupRequestQueue()
	{
		requestQ = Volley.newRequestQueue(getActivity().getApplicationContext());
		mImageLoader = new ImageLoader(requestQ, new ImageLoader.ImageCache() {
			// With LruCache's default entry size of one, this holds at most 20 bitmaps keyed by
			// URL and evicts the least recently used one.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url)
			{
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap)
			{
				cache.put(url, bitmap);
			}
		});

	}

	/**
	 * Each fetch pairs one show with one dismiss in whichever callback fires.
	 */
	final void showBusy(boolean flag)
	{
		if (flag) {
			Progressor.show(getActivity(), "", "Please wait...");
		}
		else {
			Progressor.dismiss();
		}
	}

	final String getUserId()
	{
		return Utils.getMemberId(getActivity());
	}

	final String getGlobalId()
	{
		return Utils.getGlobalId(getActivity());
	}

	final void fetchData()
	{
		showBusy(true);

		if (requestQ == null) {
			setupRequestQueue();
		}

		// The success and error listeners both run on the main thread and clear the busy dialog
		// before anything else.
		StringRequest req = new StringRequest(Request.Method.POST, URL_get_chats, new Response.Listener<String>() {
			@Override
			public void onResponse(String response)
			{
				showBusy(false);
				Extension.log("SUCCESS: RESPONSE: " + response);
				processData(response);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				showBusy(false);
				Extension.log("Error RESPONSE: " + error.getMessage());
				Toast.makeText(getActivity(), "Error getting data from server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {

			// Volley calls this when it builds the form body, so the user id is read at send time
			// rather than when the request is created.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", getUserId());
				params.put("getmsg", "yes");

				return params;
			}
		};

		req.setTag(TAG_REQUEST);
		// The first timeout is 10 s, with up to 3 retries, and each retry adds twice the current
		// timeout: 10 s, 30 s, 90 s, 270 s, over at most four attempts.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
		// Bypasses Volley's response cache so each resume gets fresh chats from the server.
		req.setShouldCache(false);
		requestQ.add(req);

	}

	/**
	 * Maps the parsed chat model to list rows; it has no rows until parseJson has run.
	 */
	private class ChatsAdapter extends BaseAdapter
	{

		JActiveChats data;

		LayoutInflater inflater;

		public ChatsAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			data = null;
		}

		public void parseJson(String json)
		{
			data = JActiveChats.parseJson(json);
		}

		public Object getData()
		{
			return data;
		}

		@Override
		public int getCount()
		{
			// Zero rows until a reply has been parsed.
			return data != null ? data.messages.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return data != null ? data.messages.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is just the position, so ids change whenever a reload reorders the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs once per
			// inflated row.
			if (v == null) {
				v = inflater.inflate(R.layout.item_list_chat, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.text_name);
				holder.datestamp = (TextView) v.findViewById(R.id.text_datestamp);
				holder.lastmessage = (TextView) v.findViewById(R.id.text_lastmessage);
				holder.profileimageview = (NetworkImageView) v.findViewById(R.id.profile_imageview);

				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			JChatHead chat = (JChatHead) getItem(position);

			if (chat != null) {

				holder.name.setText(chat.name);
				holder.datestamp.setText(chat.datestamp);
				holder.lastmessage.setText(chat.lastmessage);
				// An empty or null URL clears the image, so a recycled row does not keep the
				// previous chat's picture.
				if (!TextUtils.isEmpty(chat.profileimage)) {
					holder.profileimageview.setImageUrl(chat.profileimage, mImageLoader);
				}
				else {
					holder.profileimageview.setImageUrl(null, mImageLoader);
					holder.profileimageview.invalidate();
				}
			}

			return v;
		}

		private class ViewHolder
		{
			public NetworkImageView profileimageview;

			public TextView datestamp, name, lastmessage;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		JChatHead chat = (JChatHead) mAdapter.getItem(position);

		// The host activity must be a ViewChatsActivity, or this cast throws ClassCastException.
		if (chat != null) {
			((ViewChatsActivity) getActivity()).onClickChatHead(chat);
		}
	}

}
