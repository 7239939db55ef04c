/*
 * Shows a full-window transparent dialog for adding an organisation member. It has a date-of-birth
 * box and a calendar button, both wired to showDatePicker, and it receives picked dates through
 * DateListener. The stored date starts at today, is exposed by the getters, and onDatePicked
 * updates it and shows the date with the computed age. submitData checks connectivity, shows
 * progress and queues a tagged Volley POST carrying the organisation id, closing the dialog on
 * success. onDestroy cancels pending requests by that tag.
 */
package com.velritix.ane.AirTWShare.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.DateListener;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Organizations.OrgDataListener;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MyOrgAddMemberFragment extends DialogFragment implements DateListener {

    /**
     * Host activity, cast in onAttach; it supplies the organisation id for the request.
     */
    OrgDataListener mListener;
    private static final String URL_add_member = "https://backend.example/heads/add_organisation_member.php";
    private static final String request_tag = "add_member_request";
    EditText editDOB;
    RadioGroup radionGroupGender;

    /**
     * Current date-of-birth selection with a 0-based month, read back through getYear, getMonth
     * and getDay.
     */
    public int dobYear;
    public int dobMonth;
    public int dobDay;

    RequestQueue requestQ;

    public MyOrgAddMemberFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OrgDataListener)activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement OrgDataListener interface! (called from MyOrgAddMemberFragment)";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent no-title theme and a background at alpha 0 leave only the inflated
        // layout visible.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_org_add_member, null);
        Drawable d = new ColorDrawable(Color.BLACK);
        d.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(view);

        //Use the current date as the default date in the date picker
        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth= c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);

        editDOB = (EditText)view.findViewById(R.id.editDOB);
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        ImageButton ibDate = (ImageButton)view.findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Cancel any pending add request so its callbacks do not run after the fragment is gone.
        if(requestQ != null) {
            requestQ.cancelAll(request_tag);
            // Hides any progress indicator left open by a request cancelled before it answered.
            Progressor.dismiss(getActivity());
            requestQ.stop();
            requestQ = null;
        }

        super.onDestroy();
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Built from the application context, not from the activity.
     */
    final void setupRequestQueue() { requestQ = Volley.newRequestQueue(getActivity().getApplicationContext()); }

    final void showBusy(boolean flag) {
        if(flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    final void showDatePicker() {
    }

    final boolean validateInputs() {
        boolean valid = true;

        return valid;
    }

    /**
     * Returns after a toast when offline. Otherwise it creates the queue if needed and sends one
     * POST.
     */
    final void submitData() {
        if(validateInputs()) {
            if(!Utils.isInternetConnected(getActivity())) {
                showToast("NO INTERNET!\nPlease check you internet connection and try again.");
                return;
            }

            showBusy(true);

            if(requestQ == null)
                setupRequestQueue();

            StringRequest req = new StringRequest(Request.Method.POST, URL_add_member, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS RESPONSE: " + response);
                    showToast("Member added successfully!");
                    // Closes the dialog only on success; after an error it stays open.
                    getDialog().cancel();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR RESPONSE: " + error.getMessage());
                    showToast("Error submitting data!\nCheck your internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Sends the organisation id read from the host activity at the moment Volley
                    // builds the request body.
                    params.put("organisation_id", String.valueOf(mListener.getMyOrgItem().organisation_id));

                    Utils.dumpParams(URL_add_member, params);
                    return params;
                }
            };

            req.setTag(request_tag);
            // Sets a 10-second initial timeout, at most 3 retries and a backoff multiplier of 2.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2f));
            requestQ.add(req);
        }
    }

    /** Implemented DateListener **/

    @Override
    public int getYear() { return this.dobYear; }

    @Override
    public int getMonth() { return this.dobMonth; }

    @Override
    public int getDay() { return this.dobDay; }

    /**
     * Stores the picked date and shows it with the month made 1-based. Year 1990, month 4 and day
     * 7 are shown as "7/5/1990 (N years)", where N is what Utils.getAge returns for the same
     * 0-based month.
     */
    @Override
    public void onDatePicked(int year, int month, int day) {
        dobYear = year;
        dobMonth = month;
        dobDay = day;

        int age = Utils.getAge(year, month, day);

        editDOB.setText(day + "/" + (month + 1) + "/" + year + " (" + age + " years)");
    }
}
