package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Earnings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest.ContestActivity;
import com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest.WinnersExActivity;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.EarningsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JContestDetails;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * The contest tab of the earnings: loads the current expert contest and shows whether it is open
 * and how many questions it has. TAKE CONTEST opens the contest, WINNERS the winners of the
 * earlier contests (shown only when there are some).
 */
public class ContestsFragment extends Fragment {

    private static final String request_tag = "tag_request_ec_contest";
    private static final String URL_getcontests = "http://www.quizhost.example/quiz/get_expertcontest_details.php";

    private EarningsListener mListener;

    private TextView textContest;
    private Button btnTakeContest;
    private Button btnWinners;

    private JContestDetails mContest;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EarningsListener) {
            mListener = (EarningsListener) context;
        } else {
            String err = context.toString() + " must implement EarningsListener!";
            Extension.log(err);
            throw new ClassCastException(err);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (EarningsListener) activity;
        } catch (ClassCastException e) {
            String err = activity.toString() + " must implement EarningsListener!";
            Extension.log(err);
            e.printStackTrace();
            throw new ClassCastException(err);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smfr_earnings_contests, container, false);

        textContest = (TextView) view.findViewById(R.id.textContest);

        btnTakeContest = (Button) view.findViewById(R.id.btnTakeContest);
        btnTakeContest.setVisibility(View.GONE);
        btnTakeContest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTakeContest();
            }
        });

        btnWinners = (Button) view.findViewById(R.id.btnWinners);
        btnWinners.setVisibility(View.GONE);
        btnWinners.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWinners();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched on every start, so returning from the contest shows its current state.
        getContest();
    }

    @Override
    public void onStop() {
        Extension.cancelPendingRequests(request_tag);
        super.onStop();
    }

    final void onClickTakeContest() {
        Intent intent = new Intent(getActivity(), ContestActivity.class);
        intent.putExtra("stud_id", mListener.getStudId());
        startActivity(intent);
    }

    final void onClickWinners() {
        Intent intent = new Intent(getActivity(), WinnersExActivity.class);
        intent.putExtra("stud_id", mListener.getStudId());
        intent.putExtra("prev_contests", mContest.prev_contests);
        startActivity(intent);
    }

    final void getContest() {
        if (!Utils.isInternetConnected(getActivity())) {
            Utils.showShortToast(getActivity(), "NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        StringRequest req = new StringRequest(Request.Method.POST, URL_getcontests, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Extension.log("SUCCESS.RESPONSE: " + response);
                dataLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                textContest.setText("Error contacting server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("stud_id", String.valueOf(mListener.getStudId()));
                params.put("getcontestdetails", "yes");

                Utils.dumpParams(URL_getcontests, params);
                return params;
            }
        };

        Extension.addToRequestQueue(getActivity(), req, request_tag, false);
    }

    final void dataLoaded(String response) {
        try {
            mContest = JContestDetails.parseJson(response);

            // For example, "Contest-12: 10 questions, open for answers".
            textContest.setText(String.format(Locale.getDefault(), "Contest-%d: %d questions, %s",
                    mContest.contest_id, mContest.contestquestions.size(),
                    mContest.contest_open ? "open for answers" : "closed"));

            btnTakeContest.setVisibility(View.VISIBLE);
            btnWinners.setVisibility(mContest.prev_contests.length > 0 ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            textContest.setText(e.getMessage());
        }
    }
}
