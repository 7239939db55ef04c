/*
 * Shows the winners of one contest in a list and lets the user applaud a winner. createInstance
 * stores the student id, contest id and page position in the fragment's arguments. onCreateView
 * reads them back, and onActivityCreated attaches the adapter and posts a Volley request for the
 * contest. The reply is parsed into mData, which the adapter reads directly, and it also sets the
 * host's title for this page. Tapping a row's applause area raises that winner's clap count on
 * screen and passes the save to SMService.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECWinner;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinnersFragment extends ListFragment {
    /*_________________________________________________________________________________________________
	|	Member Variables
	|________________________________________________________________________________________________
	*/
    private static final String request_tag = "tag_get_winners";
    /**
     * requestData posts the contest id here; the JSON reply must carry "message", "title" and a
     * "winners" array.
     */
    private static final String URL_get_winners = "http://www.quizserver.example/api/get_expertcontest_winners_new.php";

    /**
     * Passed to SMService as the "url" extra when a clap is saved.
     */
    private static final String URL_save_claps = "http://www.quizserver.example/api/update_expertcontest_claps_new.php";

    /**
     * Shared with WinnersAdapter, which reads it directly; null until the first successful parse
     * and set back to null if parsing fails, so the adapter then reports zero rows.
     */
    private List<JECWinner> mData;

    private int stud_id;
    private int contest_id;
    /**
     * Page index passed to the host's updateTitle so the title lands on this fragment's page.
     */
    private int position;

    private ListView mListView;
    private WinnersAdapter mAdapter;
    private TextView mEmptyView;
    private String mNoWinnersMessage;

    /**
     * The keys written here are the ones onCreateView reads back; values kept in arguments survive
     * when the system recreates the fragment.
     */
    public static WinnersFragment createInstance(int stud_id, int contest_id, int position) {
        WinnersFragment fr = new WinnersFragment();
        Bundle args = new Bundle();
        args.putInt("stud_id", stud_id);
        args.putInt("contest_id", contest_id);
        args.putInt("position", position);
        fr.setArguments(args);
        return fr;
    }

    /*_________________________________________________________________________________________________
	|	Life Cycle Callbacks
	|________________________________________________________________________________________________
	*/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Read here, before onActivityCreated calls requestData, so contest_id is set when the
        // request is built; a missing key reads as 0.
        stud_id = args.getInt("stud_id");
        contest_id = args.getInt("contest_id");
        position = args.getInt("position");

        View view = inflater.inflate(R.layout.smfr_ec_winners, null);
        // ListFragment uses a view with android.R.id.empty as the list's empty view; dataLoaded
        // also puts the server's no-winners message into this TextView.
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = getListView();
        // The adapter must exist before requestData, because dataLoaded calls notifyDataSetChanged
        // on it.
        mAdapter = new WinnersAdapter(getActivity());
        setListAdapter(mAdapter);

        requestData(contest_id);
    }

    /*_________________________________________________________________________________________________
	|	Private Helpers
	|________________________________________________________________________________________________
	*/
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void requestData(final int contest_id) {
        // With no connection only a toast appears and nothing is queued, so the list stays empty
        // until the fragment is created again.
        if (!Utils.isInternetConnected(getActivity())) {
            Utils.showShortToast(getActivity(), "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL_get_winners, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before the null check so it closes even when the
                // fragment has already left its activity.
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                // A null activity means the fragment was detached while the request was in flight;
                // parsing touches the host and views, so the reply is dropped.
                if (getActivity() == null) {
                    return;
                }
                dataLoaded(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                if (getActivity() == null) {
                    return;
                }
                Utils.showShortToast(getActivity(), "Error contacting server. Check internet connection and try again.");
            }
        }) {

            // Volley calls this when it builds the POST body and form-encodes the map; contest_id
            // here is the method's final parameter captured by the anonymous class, not the field.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("contest_id", String.valueOf(contest_id));
                params.put("getwinners", "yes");

                Utils.dumpParams(URL_get_winners, params);
                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), strReq, request_tag, false);
    }

    final void dataLoaded(String response) {

        try {
            JSONObject obj  = new JSONObject(response);

            // getString and getJSONArray throw JSONException when a key is absent, so a reply
            // missing "message", "title" or "winners" goes to the catch block, which sets mData to
            // null.
            mNoWinnersMessage = obj.getString("message");
            // The title is passed with position to the host, which must be a WinnersExActivity or
            // the cast that follows throws ClassCastException.
            String contestName = obj.getString("title");
            ((WinnersExActivity) getActivity()).updateTitle(position, contestName);;

            JSONArray ar = obj.getJSONArray("winners");
            // Each reply replaces the list. Entries that parseJsonObject returns as null are
            // skipped, so a 5-element array with one unparseable entry gives 4 rows.
            mData = new ArrayList<JECWinner>();
            for (int i = 0; i < ar.length(); i++) {
                JECWinner data = JECWinner.parseJsonObject(ar.getJSONObject(i));
                if (data != null) {
                    mData.add(data);
                }
            }

            // With no winners the adapter is not notified, since it already reports zero rows; the
            // empty view shows the server's message instead.
            if (mData.size() > 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                mEmptyView.setText(mNoWinnersMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showMessage(getActivity(), "Error", e.getMessage());
            mData = null;
        }
    }

    /**
     * The count changes in memory and on screen at once, before the service has saved it. The
     * intent carries the winner's id as winner_id and the viewer's own stud_id, so both sides of
     * the clap reach the server.
     */
    final void onClickApplause(JECWinner data) {
        data.claps++;
        mAdapter.notifyDataSetChanged();

        Intent intent = new Intent(getActivity(), SMService.class);
        intent.putExtra("url", URL_save_claps);
        intent.putExtra("winner_id", data.stud_id);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("contest_id", contest_id);
        intent.putExtra("saveclaps", "yes");

        getActivity().startService(intent);
    }

    /**
     * Fetched on first use and then reused.
     */
    private Vibrator mVibrator = null;
    final void vibrateClaps() {
        if (mVibrator == null) {
            mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }

        // hasVibrator covers devices without the hardware; on those the call is skipped without
        // notice.
        if (mVibrator != null && mVibrator.hasVibrator()) {
            // Values alternate off and on durations in milliseconds, starting with off: no delay,
            // three 150 ms pulses with 100 ms pauses between them, then a 1 ms pause. The -1
            // repeat index plays the pattern once.
            long[] pattern = {0, 150, 100, 150, 100, 150, 1};
            mVibrator.vibrate(pattern, -1);
        }
    }

    /*_________________________________________________________________________________________________
	|	Private Inner Classes
	|________________________________________________________________________________________________
	*/
    private class ViewHolder {
        public TextView textCircle;
        public TextView textName;
        public TextView textSchoolName;
        public TextView textLocation;
        public TextView textClapsCount;

        public ViewGroup applauseLayout;

        /**
         * Circle backgrounds, cycled by list position in populateData.
         */
        private int[] bgs = new int[] {R.drawable.circle_yellow_filled, R.drawable.circle_purple_filled, R.drawable.circle_green_filled, R.drawable.circle_maroon_filled};

        public ViewHolder(View parent) {
            textCircle = (TextView) parent.findViewById(R.id.textCircle);
            textName = (TextView) parent.findViewById(R.id.textName);
            textSchoolName = (TextView) parent.findViewById(R.id.textSchoolName);
            textLocation = (TextView) parent.findViewById(R.id.textLocation);
            textClapsCount = (TextView) parent.findViewById(R.id.textClapsCount);

            applauseLayout = (ViewGroup) parent.findViewById(R.id.applauseLayout);
            // The listener is attached once per holder and reads its winner from the view tag,
            // which populateData resets on every bind, so a recycled row applauds the winner it
            // currently shows.
            applauseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JECWinner data = (JECWinner) v.getTag();
                    onClickApplause(data);
                }
            });
        }

        public void populateData(int position, JECWinner data) {
           // position % 4 picks the colour in order; row 5 gives index 1, the purple circle, and
           // row 8 wraps back to yellow.
           textCircle.setBackgroundResource(bgs[position % 4]);
            // The circle shows the first character of the name, so expertname must be non-empty;
            // an empty string makes substring throw.
            textCircle.setText(data.expertname.substring(0, 1));
            textName.setText(data.expertname);
            textSchoolName.setText(data.school_name);
            textLocation.setText(data.location);
            // The label is rebuilt from data.claps on each bind; this is how onClickApplause's
            // increment reaches the screen after notifyDataSetChanged.
            textClapsCount.setText(String.valueOf(data.claps) + " Claps");
            applauseLayout.setTag(data);
        }
    }

    /**
     * Reads the fragment's mData field rather than its own copy, so replacing or editing mData and
     * then calling notifyDataSetChanged refreshes the list.
     */
    private class WinnersAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public WinnersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null mData, before the first load or after a parse error, counts as zero rows.
            return (mData == null ? 0 : mData.size());
        }

        @Override
        public Object getItem(int position) {
            return (mData == null ? null : mData.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View recycling: a new row stores its holder in its tag and a recycled row reuses
            // that holder, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.smli_ec_winner, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JECWinner data = (JECWinner) getItem(position);
            holder.populateData(position, data);
            return convertView;
        }
    }
}
