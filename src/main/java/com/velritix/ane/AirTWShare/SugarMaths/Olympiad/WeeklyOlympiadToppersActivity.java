/*
 * Shows the weekly olympiad toppers list for one student and contest, and lets that student rename
 * themselves or change school. onCreate reads the student and contest ids from the launching
 * Intent, prepares gender-keyed colours and badge drawables, binds RanksAdapter to the list and
 * calls requestData. requestData posts the ids through Volley; on success processData parses the
 * reply into the shared data field, refreshes the adapter and sets a status line, button and
 * scroll from user_rank. setUserName and the school screen (request code 1, handled in
 * onActivityResult) change server data and then patch or reload what data holds, which
 * RanksAdapter and ViewHolder read for every row.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Olympiad;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JRankData;
import com.velritix.ane.AirTWShare.Models.JRankItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SingleEditDialog;
import com.velritix.ane.AirTWShare.SugarMaths.FindSchoolActivity2;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class WeeklyOlympiadToppersActivity extends FragmentActivity {
    /**
     * Both endpoints receive form-encoded POST parameters built in the getParams override of each
     * request.
     */
    private static final String URL_weekly_olympiad_toppers = "http://www.app-backend.example/api/get_wcontest_toppers.php";

    private static final String URL_update_name = "http://www.app-backend.example/api/update_fzstudentname.php";
    /**
     * The same tag is passed when queuing both the toppers request and the rename request through
     * Extension.
     */
    private static final String request_tag = "tag_request_toppers";

    /**
     * Id of the viewing student, 0 when the Intent lacks the extra; rows whose stud_id equals it
     * are drawn as the user's own row, and the rename patch and scrolls look it up.
     */
    int stud_id = 0;
    String contest_id;

    /**
     * Latest parsed reply, null until the first successful processData; the adapter reports zero
     * rows while it is null, and each reload replaces it whole.
     */
    JRankData data = null;
    RanksAdapter adapter = null;
    ListView listView = null;
    View header = null;


    /**
     * Text colour and rank badge drawable keyed by "M" and "F"; ViewHolder maps every gender onto
     * one of these two keys before looking them up.
     */
    Map<String, Integer> colors = new HashMap<String, Integer>();
    Map<String, Integer> rank_bgs = new HashMap<String, Integer>();

    int colorBoy, colorGirl, colorBG, colorOutline;
    int circleBoy, circleGirl, circleActive;
    /**
     * Created with the activity on the UI thread, so delayed runnables posted here already run on
     * that thread.
     */
    Handler handler = new Handler();

    Button btnMyRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Extension.log("WeeklyOlympiadToppersActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_weekly_olympiad_toppers);
        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        contest_id = intent.getStringExtra("contest_id");

        listView = (ListView) findViewById(R.id.list);

        header = findViewById(R.id.ranking_headerview);
        header.setVisibility(View.VISIBLE);

        TextView empty = (TextView) findViewById(R.id.empty);
        listView.setEmptyView(empty);

        colorBoy = getResources().getColor(R.color.boy);
        colorGirl = getResources().getColor(R.color.girl);

        colorBG = getResources().getColor(R.color.bg);
        colorOutline = getResources().getColor(R.color.outline);

        circleBoy = R.drawable.circle_rank_boy;
        circleGirl = R.drawable.circle_rank_girl;
        circleActive = R.drawable.circle_rank_active;

        colors.put("M", colorBoy);
        colors.put("F", colorGirl);

        rank_bgs.put("M", circleBoy);
        rank_bgs.put("F", circleGirl);

        // The button starts hidden here and is only shown by processData when user_rank is above
        // 100.
        btnMyRank = (Button) findViewById(R.id.btnMyRank);
        btnMyRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnMyRank.setVisibility(View.GONE);
        adapter = new RanksAdapter(this);
        listView.setAdapter(adapter);

        // First load; the list shows its empty view until a reply is parsed.
        requestData(URL_weekly_olympiad_toppers, stud_id, contest_id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload the toppers after a successful school change
        if (requestCode == 1 && resultCode == RESULT_OK) {
            requestData(URL_weekly_olympiad_toppers, stud_id, contest_id);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickEditName(View v) {
        SingleEditDialog dlg = SingleEditDialog.createInstance("Edit Name", "Type your name here...");
        dlg.show(getSupportFragmentManager(), "EDIT_NAME_DIALOG", new SingleEditDialog.SingleEditDialogListener() {
            @Override
            public void onClickAddButton(DialogFragment dialog, String text) {
                setUserName(text);
            }
        });
    }

    public void onClickEditSchool(View v) {
        // The school screen receives the student and country through static fields on Extension
        // rather than Intent extras, so these must be set before it starts.
        com.velritix.ane.AirTWShare.Extension.studentId = String.valueOf(stud_id);
        com.velritix.ane.AirTWShare.Extension.selectedCountry = "India";
        Intent intent = new Intent(this, FindSchoolActivity2.class);
        // Request code 1 is the code onActivityResult checks before reloading the toppers.
        startActivityForResult(intent, 1);
    }

    final void setUserName(final String name) {

        // Without a connection nothing is sent, no spinner is shown and the typed name is dropped.
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
        }
        else {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_update_name,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Extension.log("RESPONSE.SUCCESS: " + response);
                            showBusy(false);

                            // The reply body is not inspected: any success patches the name in the
                            // local copy so the list updates without a reload. If no data has
                            // loaded yet or the student is not among the listed toppers, only the
                            // server copy changes.
                            if (data != null) {
                                int index = data.getIndexForStudId(stud_id);
                                if (index != -1) {
                                    data.toppers.get(index).name = name;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("RESPONSE.ERROR: " + error.getMessage());
                            showToast("Failed to get data from server!");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("cert_name", name);
                    params.put("updatename", "yes");

                    Utils.dumpParams(URL_update_name, params);

                    return params;
                }
            };
            // Queued with the same tag as the toppers request.
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    final void processData(String json) {
        // A null or empty reply leaves data and the list as they were.
        if (TextUtils.isEmpty(json)) {
            Extension.log("RESPONSE IS EMPTY.");
            showToast("No data available.");
        }
        else {
            try {
                // data is replaced before the adapter is notified, so getCount and getView read
                // the new list.
                data = JRankData.parseJson(json);
                adapter.notifyDataSetChanged();

                TextView status = (TextView)findViewById(R.id.tvRankStatus);
                status.setTypeface( Extension.getFont("Montserrat-Regular") );

                // user_rank selects the status: 1 to 100 shows rank out of list size, e.g. rank 7
                // with 100 entries gives "Your rank is 7 out of 100"; above 100 shows the rank
                // alone; 0 prompts to play; a negative rank leaves the status text unchanged.
                if (data.user_rank > 0 && data.user_rank <= 100) {
                    status.setText(String.format(Locale.getDefault(), "Your rank is %d out of %d", data.user_rank, data.toppers.size()));
                    btnMyRank.setVisibility(View.GONE);
                    // The scroll is posted 500 ms after the adapter refresh, so it runs after this
                    // call returns and the list has handled the refresh.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Already on the UI thread via the handler, so runOnUiThread runs this
                            // body straight away.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int index = data.getIndexForStudId(stud_id);
                                    Extension.log("USER RANK IS: " + String.valueOf(data.user_rank) + ", scrolling to position: " + String.valueOf(index));

                                    if (index != -1) {
                                        // Targets two positions past the user's index, capped at
                                        // size+1: with 10 toppers, index 3 scrolls to 5 and the
                                        // last entry, index 9, to 11, which is size+1; index -1
                                        // means the student is not listed and nothing scrolls.
                                        index += 2;
                                        if (index > data.toppers.size())
                                            index = data.toppers.size()+1;

                                        listView.smoothScrollToPosition(index);
                                    }
                                }
                            });
                        }
                    }, 500);
                }
                else if (data.user_rank > 100) {
                    status.setText("Your rank is " + String.valueOf(data.user_rank));

                    // The visibility test runs before the button is shown below, so the first
                    // over-100 reply after onCreate hid it posts no scroll; a later reload, with
                    // the button already visible, posts the same delayed scroll as the top-100
                    // case.
                    if (btnMyRank.getVisibility() == View.VISIBLE) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int index = data.getIndexForStudId(stud_id);
                                        if (index != -1) {
                                            index += 2;
                                            if (index > data.toppers.size())
                                                index = data.toppers.size()+1;

                                            listView.smoothScrollToPosition(index);
                                        }
                                    }
                                });
                            }
                        }, 500);
                    }

                    btnMyRank.setVisibility(View.VISIBLE);
                    // If the first listed entry is itself ranked above 100 the button reads "Top
                    // 100", otherwise "My Rank"; with a null or empty list its label is left as it
                    // was.
                    if (data.toppers != null && data.toppers.size() > 0) {
                        if (data.toppers.get(0).rank > 100) {
                            btnMyRank.setText("Top 100");
                        }
                        else {
                            btnMyRank.setText("My Rank");
                        }
                    }
                }
                else if (data.user_rank == 0) {
                    status.setText("Play and set your rank!");
                }
            }
            catch (JSONException je) {
                Extension.log("JSONException while parsing response in SMRankingActivity: " + je.getMessage());
                showToast("JSON Exception while parsing server response.");
            }
            catch (Exception e) {
                Extension.log("Exception while parsing response in SMRankingActivity: " + e.getMessage());
                showToast("Exception while parsing server response.");
            }
        }
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The spinner is shown when a request starts and dismissed in both the success and error
     * listeners, so each request pairs one show with one dismiss.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    /**
     * The parameters are final because the anonymous getParams reads them when Volley builds the
     * request body.
     */
    final void requestData(final String url, final int studentId, final String contestId) {
        Extension.log("requestData ()");

        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
        }
        else {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Extension.log("RESPONSE.SUCCESS: " + response);
                            showBusy(false);
                            processData(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("RESPONSE.ERROR: " + error.getMessage());
                            showToast("Failed to get data from server!");
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(studentId));
                    params.put("contest_id", contestId);
                    params.put("getcontesttoppers", "true");

                    Utils.dumpParams(url, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    /**
     * Binds one JRankItem to a row view; one holder is created per inflated view and kept in its
     * tag across recycling.
     */
    private class ViewHolder {
        public TextView tvRank;
        public TextView tvName;
        public TextView tvScore;
        public TextView tvDays;
        /**
         * Captured on the holder's first bind, right after inflation and before any own-row
         * recolouring, so a recycled view that last showed the user in white gets the layout's
         * days colour back.
         */
        private ColorStateList daysColors;

        public Button btnEditName;
        public Button btnEditSchool;

        public void
        initControls(View v, JRankItem item) {
            tvRank = (TextView) v.findViewById(R.id.tvRank);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvScore = (TextView) v.findViewById(R.id.tvScore);
            tvDays = (TextView) v.findViewById(R.id.tvDays);
            if (daysColors == null) daysColors = tvDays.getTextColors();

            btnEditName = (Button) v.findViewById(R.id.btnEditName);
            btnEditSchool = (Button) v.findViewById(R.id.btnEditSchool);

            tvRank.setText(String.valueOf(item.rank));
            tvName.setText(item.name);
            // Score is printed with no decimals under the default locale, e.g. 87.6 shows as "88".
            tvScore.setText(String.format(Locale.getDefault(), "%.0f", item.score));
            tvDays.setText(item.days);

            btnEditName.setVisibility((item.stud_id == stud_id) ? View.GONE : View.GONE);
            btnEditSchool.setVisibility((item.stud_id == stud_id) ? View.GONE : View.GONE);

            Typeface font = Extension.getFont("Montserrat-Regular");
            tvRank.setTypeface(font);
            tvName.setTypeface(font);

            tvScore.setTypeface(font);
            tvDays.setTypeface(font);
            String gender = TextUtils.equals(item.gender, "M") ? "M" : "F"; // any other gender is styled as "F", as the own row is
            // Both lookups are unboxed to int, so the key must exist; the line above guarantees
            // "M" or "F".
            tvRank.setBackgroundResource(rank_bgs.get(gender));
            tvRank.setTextColor(colors.get(gender));
            tvName.setTextColor(colors.get(gender));
            // Restores the saved days colour on every bind, undoing the white set for the user's
            // own row if this view showed it before.
            tvDays.setTextColor(daysColors);

            // The user's own row overrides the gender styling with the active badge and white name
            // and days, while the rank text keeps its gender colour.
            if (item.stud_id == stud_id) {
                int clr = getResources().getColor(R.color.white);
                tvRank.setBackgroundResource(circleActive);
                tvName.setTextColor(clr);
                tvDays.setTextColor(clr);
            }
        }
    }

    private class RanksAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public RanksAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // Row count follows the current data, so a reload that changes list size is reflected
            // after notifyDataSetChanged.
            return (data != null) ? data.toppers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (data != null) ? data.toppers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            JRankItem item = (JRankItem) getItem(position);

            ViewHolder holder = null;

            // Only a fresh inflate creates a holder; a recycled view brings its holder in the tag.
            if (v == null) {
                v = inflater.inflate(R.layout.sm_list_item_ranking, parent, false);
                holder = new ViewHolder();
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            // The background is set in both branches because a recycled view may last have shown
            // the user's own row; any gender other than "M" gets the girl shade.
            if (item.stud_id == stud_id) {
                v.setBackgroundColor( (TextUtils.equals(item.gender, "M")) ? getResources().getColor(R.color.boy_rank) : getResources().getColor(R.color.girl_rank) );
            }
            else {
                v.setBackgroundColor(Color.WHITE);
            }
            holder.initControls(v, item);
            return v;

        }
    }
}
