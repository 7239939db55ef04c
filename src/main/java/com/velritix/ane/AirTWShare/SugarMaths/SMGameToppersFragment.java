/*
 * Fetches and shows a ranked list of game toppers inside a list fragment. onCreate reads the
 * student id, game id and data type from the fragment arguments. onActivityCreated then sends a
 * POST request to the endpoint chosen by getURL, and processData parses the reply into JRankData,
 * which feeds a GameToppersAdapter and a one-line rank status. Edit-name and edit-school taps in
 * the adapter come back through the two listener methods and are passed on to the hosting
 * SMGameToppersActivity, so the fragment has to be hosted by that activity.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.GameToppersAdapter;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * The fragment registers itself with the adapter as the listener for edit taps; processData does
 * this each time it builds a new adapter.
 */
public class SMGameToppersFragment extends ListFragment
        implements GameToppersAdapter.GameToppersAdapterListener {

    private static final String URL_game_toppers = "https://www.learning-app.example/app/get_funzone_toppers_weekly_all.php";
    private static final String URL_daily_toppers = "https://www.learning-app.example/app/get_funzone_toppers_daily.php";
    /**
     * Tag attached to the request queued in requestData.
     */
    private static final String request_tag = "tag_request_game_toppers";

    ListView listView = null;
    View header = null;
    GameToppersAdapter adapter = null;

    /**
     * Set from the arguments in onCreate and passed unchanged to requestData; self_stud_id also
     * goes to the adapter.
     */
    int self_stud_id;
    String funzone_id;
    String data_type;
    TextView tvRankStatus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // The creator of the fragment must supply these argument keys; a missing int key reads as
        // 0 and a missing string key as null.
        self_stud_id = args.getInt("self_stud_id");
        funzone_id = args.getString("funzone_id");
        data_type = args.getString("data_type");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.smfr_game_toppers, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        header = rootView.findViewById(R.id.ranking_headerview);
        // The ranking header is forced visible here rather than being left to the layout.
        header.setVisibility(View.VISIBLE);
        tvRankStatus = (TextView) rootView.findViewById(R.id.tvRankStatus);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts only after onCreateView has run, because processData writes into listView
        // and tvRankStatus, which are looked up there.
        requestData(self_stud_id, funzone_id, data_type);
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * Only a data type equal to daily, ignoring case (for example Daily or DAILY), selects the
     * daily endpoint. Any other value, such as weekly, selects the weekly endpoint. The same
     * string is also sent to the server as displayvar.
     */
    final String getURL(String dataType) {
        if (dataType.equalsIgnoreCase("daily"))
            return URL_daily_toppers;
        else
            return URL_game_toppers;
    }

    final void requestData(final int studentId, final String funzoneId, final String dataType) {
        // When offline, the method toasts and returns before the busy indicator is shown, so there
        // is nothing to dismiss later.
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
            return;
        }

        // Both response listeners hide the busy indicator before doing anything else, so it never
        // stays up after a reply or an error.
        showBusy(true);

        final String url = getURL(dataType);
        StringRequest req = new StringRequest( Request.Method.POST,
                url,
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
                        // The toast is shown only while the fragment is still attached, because
                        // showToast uses getActivity() as its context.
                        if (getActivity() != null)
                            showToast("Failed to get data from server!");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(studentId));
                params.put("game_id", funzoneId);
                params.put("getfunzonetoppers", "true");
                params.put("displayvar", dataType);
                Utils.dumpParams(url, params);
                return params;
            }
        };

        // The request is queued under request_tag through the activity's context.
        Extension.addToRequestQueue(getActivity(), req, request_tag, false);
    }

    /**
     * An empty or null reply only logs and toasts. Any list and status text from an earlier load
     * stay as they were.
     */
    final void processData(String json) {
        if (TextUtils.isEmpty(json)) {
            Extension.log("RESPONSE IS EMPTY.");
            showToast("No data available.");
            return;
        }

        try {
            // A malformed reply throws here and is reported by the JSONException branch below.
            final JRankData data = JRankData.parseJson(json);

            // The fragment is passed twice, once as the fragment and once as the click listener,
            // so both edit callbacks return to this class.
            adapter = new GameToppersAdapter(getActivity(), this, data, self_stud_id, this);
            listView.setAdapter(adapter);

            final ListView lv = listView;
            // The scroll is posted to the list's handler, so it runs on a later pass of the UI
            // thread, after setAdapter, and brings the first row into view.
            lv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    lv.smoothScrollToPosition(0);
                }
            });

            TextView status = tvRankStatus;
            status.setTypeface(Extension.getFont("Montserrat-Regular"));

            // For a rank from 1 to 100 the line shows the rank against toppers.size(); rank 7 with
            // 50 entries gives Your rank is 7 out of 50. A rank of 0 reads as 100+, and -1 clears
            // the line. Any other value leaves the existing text unchanged.
            if (data.user_rank > 0 && data.user_rank <= 100) {
                status.setText(String.format(Locale.getDefault(), "Your rank is %d out of %d", data.user_rank, data.toppers.size()));
            }
            else if (data.user_rank == 0) {
                status.setText("Your rank is 100+");
            }
            else if (data.user_rank == -1) {
                status.setText("");
            }
        } catch (JSONException je) {
            Extension.log("JSONException while parsing response in SMRankingActivity: " + je.getMessage());
            showToast("JSON Exception while parsing server response.");
        } catch (Exception e) {
            Extension.log("Exception while parsing response in SMRankingActivity: " + e.getMessage());
            showToast("Exception while parsing server response.");
        }
    }

    /**
     * The host activity is cast to SMGameToppersActivity, and the fragment, data and position are
     * forwarded to it; context and selfStudId are not used.
     */
    @Override
    public void onClickEditName(Context context, SMGameToppersFragment fragment,
            JRankData data, int position, int selfStudId) {
        final SMGameToppersActivity activity = (SMGameToppersActivity) getActivity();
        activity.onClickEditName(fragment, data, position);
    }

    /**
     * Works the same way as onClickEditName, but forwards to the host's school-editing handler.
     */
    @Override
    public void onClickEditSchool(Context context, SMGameToppersFragment fragment,
            JRankData data, int position, int selfStudId) {
        final SMGameToppersActivity activity = (SMGameToppersActivity) getActivity();
        activity.onClickEditSchool(fragment, data, position);
    }
}
