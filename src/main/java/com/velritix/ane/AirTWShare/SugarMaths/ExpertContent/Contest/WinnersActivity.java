/*
 * Lists the winners of the most recent earlier contest and lets the user applaud one. onCreate
 * takes prev_contests from the intent and, if it is non-empty, asks getWinners for its last entry.
 * The response goes to dataLoaded, which fills mData from the "winners" array and keeps "message"
 * for the empty view. Each row's ViewHolder tags its applause area with the bound JECWinner.
 * onClickApplause then bumps that winner's claps locally, vibrates, and starts SMService with the
 * ids needed to record the clap.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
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

public class WinnersActivity extends FragmentActivity {

    //region Parameters
    private static final String URL_get_winners = "http://www.quizserver.example/app/get_expertcontest_winners_new.php";
    /**
     * Not requested from this activity; it is passed as the "url" extra to SMService in
     * onClickApplause.
     */
    private static final String URL_save_claps = "http://www.quizserver.example/app/update_expertcontest_claps.php";
    private static final String request_tag = "tag_get_winners";

    private int stud_id;
    /**
     * Ids of earlier contests, possibly null. Only the entry at contest_index is fetched or
     * applauded.
     */
    private int[] prev_contests;

    private WinnersAdapter mAdapter;
    /**
     * Taken from the response's "message" field and shown in the empty view when the winners array
     * is empty.
     */
    private String mNoWinnersMessage;

    private ListView mListView;
    private TextView mEmptyView;

    /**
     * Null until a response parses; set back to null when parsing throws.
     */
    private List<JECWinner> mData;

    /**
     * Index into prev_contests of the contest shown, or -1. Rows only exist after getWinners,
     * which runs only once this is set, so onClickApplause never indexes with -1.
     */
    private int contest_index = -1;

    /**
     * Fetched lazily on the first clap by vibrateClaps.
     */
    private Vibrator mVibrator  = null;

    //endregion

    //region Creation and destruction
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_ec_winners);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        prev_contests = intent.getIntArrayExtra("prev_contests");

        mListView = (ListView) findViewById(R.id.listWinners);
        mEmptyView = (TextView) findViewById(R.id.empty);
        mListView.setEmptyView(mEmptyView);

        mAdapter = new WinnersAdapter(this);
        mListView.setAdapter(mAdapter);

        if (prev_contests != null && prev_contests.length > 0) {
            // E.g. prev_contests {5, 8, 11} gives index 2, so contest 11 is fetched.
            contest_index = prev_contests.length - 1;

            getWinners(prev_contests[contest_index]);
        }
        else {
            // With no earlier contests, no request is made and the empty view gets this text
            // directly.
            mEmptyView.setText("Winners not yet declared!");
        }
    }
    //endregion

    //region UI Event Handlers
    public void onTitleClicked(View view) {
        doFinishJob();
        finish();
    }

    private final void doFinishJob() {
    }

    public void onClickShowContest(View view) {
        Utils.showShortToast(this, "Coming up soon...");
    }

    private class WinnersAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public WinnersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.smli_ec_winner, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            JECWinner item = (JECWinner) this.getItem(position);
            holder.populateData(position, item);

            return v;
        }
    }

    private class ViewHolder {
        /**
         * Four circle backgrounds, cycled by row position so neighbouring rows differ.
         */
        private int[] bgs = { R.drawable.circle_yellow_filled, R.drawable.circle_purple_filled, R.drawable.circle_green_filled, R.drawable.circle_maroon_filled };

        public TextView textCircle;
        public TextView textName;
        public TextView textSchoolName;
        public TextView textLocation;
        public TextView textClapsCount;
        public ViewGroup applauseLayout;

        public ViewHolder(View parent) {
            textCircle = (TextView) parent.findViewById(R.id.textCircle);
            textName = (TextView) parent.findViewById(R.id.textName);
            textSchoolName = (TextView) parent.findViewById(R.id.textSchoolName);
            textLocation = (TextView) parent.findViewById(R.id.textLocation);
            textClapsCount = (TextView) parent.findViewById(R.id.textClapsCount);
            applauseLayout = (ViewGroup) parent.findViewById(R.id.applauseLayout);
            // The listener is attached once per inflated row. It reads the winner from the view's
            // tag at click time, so a recycled row reports the winner it was most recently bound
            // to.
            applauseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JECWinner item = (JECWinner) v.getTag();
                    onClickApplause(item);
                }
            });
        }

        public void populateData(int position, JECWinner item) {
            // E.g. position 5 gives 5 % 4 = 1, the purple circle.
            textCircle.setBackgroundResource(bgs[position % 4]);
            // Uses the first character as the initial, so expertname must be non-null and
            // non-empty.
            textCircle.setText(item.expertname.substring(0, 1));
            textName.setText(item.expertname);
            textSchoolName.setText(item.school_name);
            textLocation.setText(item.location);
            // E.g. claps 7 shows "7 Claps".
            textClapsCount.setText(String.valueOf(item.claps) + " Claps");

            // This tag is what the applause click listener casts back to JECWinner.
            applauseLayout.setTag(item);
        }
    }
    //endregion

    //region UI Util Methods
    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }
//endregion

    //region Webservice stack for getting winners
    final void getWinners(int contest_id) {
        // With no connection, nothing is sent and the empty view keeps its layout text.
        if (! Utils.isInternetConnected(this)) {
            Utils.showShortToast(this, "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_get_winners,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);

                        Extension.log("SUCCESS.RESPONSE: " + response);
                        dataLoaded(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);

                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        Utils.showShortToast(WinnersActivity.this, "Error contacting server. Check internet connection and try again.");
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // Only the contest id and the getwinners flag are sent; the student id is not part
                // of this request.
                params.put("contest_id", String.valueOf(contest_id));
                params.put("getwinners", "yes");

                Utils.dumpParams(URL_get_winners, params);

                return params;
            }
        };

        Extension.addToRequestQueue(this, req, request_tag, false);
    }

    /**
     * getString and getJSONArray throw if "message" or "winners" is missing, so either gap fails
     * the whole parse. Winners for which parseJsonObject returns null are skipped.
     */
    final void dataLoaded(String response) {
        try {
            JSONObject root = new JSONObject(response);
            mNoWinnersMessage = root.getString("message");

            JSONArray ar = root.getJSONArray("winners");
            mData = new ArrayList<>();
            for (int i = 0; i < ar.length(); i++) {
                JECWinner winner = JECWinner.parseJsonObject(ar.getJSONObject(i));
                if (winner != null)
                    mData.add(winner);
            }

            // The adapter is refreshed only when at least one winner parsed; otherwise the
            // server's message replaces the empty-view text.
            if (mData.size() > 0)
                mAdapter.notifyDataSetChanged();
            else
                mEmptyView.setText(mNoWinnersMessage);
        }
        catch (JSONException e) {
            e.printStackTrace();

            Utils.showMessage(this, "Error", e.getMessage());

            // Cleared so the adapter reports no rows the next time it is refreshed.
            mData = null;
        }
    }
    //endregion

    //region Clap save operation
    final void onClickApplause(JECWinner item) {
        // The count is raised locally and the list redrawn at once; SMService's outcome is not fed
        // back into this number.
        item.claps++;
        mAdapter.notifyDataSetChanged();

        vibrateClaps();

        // The save runs in SMService, started with the target URL and ids as extras, so this
        // activity waits for no reply.
        Intent intent = new Intent(this, SMService.class);
        intent.putExtra("url", URL_save_claps);
        intent.putExtra("winner_id", item.stud_id);
        intent.putExtra("stud_id", stud_id);
        // The contest id is read through contest_index, the same entry getWinners loaded.
        intent.putExtra("contest_id", prev_contests[contest_index]);
        intent.putExtra("saveclaps", "yes");
        startService(intent);
    }

    final void vibrateClaps() {
        if (mVibrator == null)
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (mVibrator != null && mVibrator.hasVibrator()) {
            // Android reads the pattern as alternating off and on times in milliseconds, starting
            // with a delay: 0 wait, then three 150 ms pulses with 100 ms gaps, then 1 ms off. The
            // -1 passed to vibrate plays it once without repeating.
            long[] pattern = { 0, 150, 100, 150, 100, 150, 1 };
            mVibrator.vibrate(pattern, -1);
        }
    }
    //endregion
}
