/*
 * Shows a full-window transparent dialog where the user adds up to five text fields, names them,
 * and posts the names to a server for the organisation supplied by the hosting activity. The Add
 * and Remove buttons grow and shrink the view container and the customFields list together, so
 * list index i always matches the field labelled i + 1, and fieldCount equals the list size. Save
 * validates every name, checks connectivity, shows a progress indicator and queues a tagged Volley
 * POST built from the list. onDestroy cancels pending requests by that tag.
 */
package com.velritix.ane.AirTWShare.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Organizations.OrgDataListener;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddCustomFieldsFragment extends DialogFragment {

    /**
     * Hosting activity, cast in onAttach; the save request reads the organisation id from it.
     */
    OrgDataListener mListener;
    LinearLayout mFieldContainer;
    TextView tvEmpty;
    /**
     * Number of fields currently shown, from 0 to 5; it is also the suffix of the newest row's
     * view id, which is how removeField finds that row.
     */
    private int fieldCount = 0;
    /**
     * Set on each save request so onDestroy can cancel every pending one in a single call.
     */
    private static final String request_tag = "save_custom_fields_request";
    private static final String URL_save_custom_fields = "https://backend.example/heads/addcustomfields.php";

    View.OnClickListener addFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addField();
        }
    };

    View.OnClickListener removeFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeField();
        }
    };

    View.OnClickListener saveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitFields();
        }
    };

    /**
     * Created on the first submit and torn down in onDestroy.
     */
    RequestQueue requestQ;
    /**
     * EditTexts in the order they were added; created in onCreateDialog, so addField must not run
     * before it.
     */
    private List<EditText> customFields;


    public AddCustomFieldsFragment() {
        // Required empty public constructor
    }

    /**
     * Fails fast with a logged ClassCastException if the host does not implement OrgDataListener,
     * because the save request later calls getMyOrgItem on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OrgDataListener)activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement OrgDataListener interface! (called from AddCustomFieldsFragment)";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent no-title theme and a background at alpha 0 leave only the inflated
        // layout visible, with no dialog frame drawn behind it.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_org_custom_fields, null);
        Drawable d = new ColorDrawable(Color.BLACK);
        d.setAlpha(0);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(view);

        mFieldContainer = (LinearLayout)view.findViewById(R.id.field_container);
        tvEmpty = (TextView)view.findViewById(R.id.empty_custom_fields);

        Button btnAddField = (Button)view.findViewById(R.id.btnAddCustomField);
        Button btnRemoveField = (Button)view.findViewById(R.id.btnRemoveCustomField);
        Button btnSaveFields = (Button)view.findViewById(R.id.btnSaveCustomFields);

        btnAddField.setOnClickListener(addFieldListener);
        btnRemoveField.setOnClickListener(removeFieldListener);
        btnSaveFields.setOnClickListener(saveBtnListener);

        dialog.setCanceledOnTouchOutside(true);
        // Resets the counter and the list together whenever the dialog is rebuilt, so both match
        // the empty container.
        fieldCount = 0;
        customFields = new ArrayList<EditText>();
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Cancel any pending save so its callbacks do not run after the fragment is gone.
        if(requestQ != null) {
            requestQ.cancelAll(request_tag);
            // Hides the progress indicator that showBusy(true) may have left open when a request
            // is cancelled before it answers.
            Progressor.dismiss(getActivity());
            // Stopping and nulling the queue means a later submit builds a fresh one through
            // setupRequestQueue.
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

    /**
     * Shows the empty-state text only when no fields remain.
     */
    final void updateEmptyView() {
        this.tvEmpty.setVisibility(fieldCount > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Stops at five fields. fieldCount is pre-incremented before the row is built, so the new row
     * takes the next number: with two fields present, the third is labelled No. 3, its row gets id
     * 3 + 1999 = 2002 and its EditText gets id 3 + 999 = 1002.
     */
    final void addField() {
        if(fieldCount >= 5) {
            showToast("You cannot add more than 5 custom fields!");
        } else {
            this.tvEmpty.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            LinearLayout field = createField(++fieldCount);
            field.setId(fieldCount + 1999);
            mFieldContainer.addView(field, layoutParams);
            mFieldContainer.requestLayout();
            updateEmptyView();
        }
    }

    /**
     * Builds a vertical row holding a label and a single-line, word-capitalised text box limited
     * to 30 characters. It also appends the box to customFields as a side effect, so every call
     * must be matched by adding the row to the container.
     */
    LinearLayout createField(int fieldno) {
        LinearLayout field = new LinearLayout(getActivity());
        field.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams labelLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.setMargins(10, 15, 10, 0);

        LinearLayout.LayoutParams editLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        editLayoutParams.setMargins(10, 10, 10, 10);

        TextView label = new TextView(getActivity());
        label.setLayoutParams(labelLayoutParams);
        label.setText("Custom Field No. " + fieldno);

        EditText editText = new EditText(getActivity());
        editText.setId(fieldno + 999);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        editText.setLayoutParams(editLayoutParams);
        editText.setHint("Type field name here");

        field.addView(label);
        field.addView(editText);
        customFields.add(editText);

        return field;
    }

    /**
     * Removes only the newest row, found by the same fieldCount + 1999 id that addField set; with
     * three fields it looks up id 2002. The counter and the list are trimmed only when that row is
     * found, so they stay aligned with what is shown.
     */
    final void removeField() {
        if (fieldCount < 1) {
            showToast("No fields added!\nTap on Add Field to add a new custom field.");
        } else {
            LinearLayout layout = (LinearLayout)mFieldContainer.findViewById(fieldCount + 1999);
            if(layout != null) {
                mFieldContainer.removeView(layout);
                fieldCount--;
                // Drops the last EditText, which belongs to the row just removed, since both the
                // list and the container grow at the end.
                customFields.remove(customFields.size() - 1);
                mFieldContainer.requestLayout();
                showToast("Most recent field was removed!");
                updateEmptyView();
            }
        }
    }

    /**
     * Rejects an empty form. Otherwise it checks names in order and stops at the first blank or
     * whitespace-only one, reporting its 1-based number; for example, names "Age" and " " report
     * field # 2.
     */
    final boolean validateInputs() {
        boolean valid = true;
        if(fieldCount >= 1) {
            for (int i = 0; i < customFields.size(); i++) {
                EditText editText = customFields.get(i);
                String str = editText.getText().toString().trim();
                if(TextUtils.isEmpty(str)) {
                    showToast("Please enter a name for field # " + (i + 1));
                    return false;
                }
            }
        } else {
            showToast("Nothing to save!");
            valid = false;
        }

        return valid;
    }

    /**
     * Does nothing beyond a toast when validation or the connectivity check fails. Otherwise it
     * makes sure a queue exists and sends one POST.
     */
    final void submitFields() {
        if(validateInputs()) {
            if(!Utils.isInternetConnected(getActivity())) {
                showToast("NO INTERNET!\nPlease check you internet connection and try again.");
                return;
            }

            // Shown before the request is queued; the success and error callbacks both hide it
            // again.
            showBusy(true);

            if(requestQ == null)
                setupRequestQueue();

            StringRequest req = new StringRequest(Request.Method.POST, URL_save_custom_fields, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS RESPONSE: " + response);
                    showToast("Custom fields saved successfully!");
                    // Closes the dialog only on success; after an error it stays open so the user
                    // can try again.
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
                    params.put("organisation_id", String.valueOf(mListener.getMyOrgItem().organisation_id));
                    params.put("totalfields", String.valueOf(customFields.size()));

                    for (int i = 0; i < customFields.size(); i++) {
                        String key = String.format(Locale.US, "field%d_title", (i + 1));
                        String value = customFields.get(i).getText().toString().trim();
                        params.put(key, value);
                    }

                    params.put("updatecustomfields", "yes");
                    Utils.dumpParams(URL_save_custom_fields, params);
                    return params;
                }
            };

            req.setTag(request_tag);
            // Sets a 10-second initial timeout, at most 3 retries and a backoff multiplier of 2.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2f));
            requestQ.add(req);
        }
    }
}
