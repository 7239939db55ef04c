/*
 * Lets the user pick which chapters make up one exam's portion and sends that choice to the
 * server. Each time the view is created, the list starts out empty. onStart then fetches the
 * chapters for the subject and student whenever the adapter has no rows. dataLoaded marks as
 * selected each chapter whose name appears in the portion passed in the arguments. Submit joins
 * the ids of the checked chapters with commas, asks for confirmation, and posts them with the exam
 * id; on success it hands the checked chapter names to the host through PortionListener. Both
 * requests are queued under tags, so onStop can cancel whatever is still pending.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.velritix.ane.AirTWShare.Models.JSMExamChapter;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.PortionsAdapter;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement PortionListener, and the arguments must carry the exam, student and
 * subject ids plus the current portion as a list of chapter names, under the KEY_ constants.
 */
public class SMExamPortionDialog extends DialogFragment {
    private static final String URL_submit_portion = "https://www.portal.example/api/update_school_examportion.php";
    public static final String KEY_EXAM_ID = "key_exam_id";
    public static final String KEY_STUDENT_ID = "key_stud_id";
    public static final String KEY_SUBJECT_ID = "key_subject_id";
    public static final String KEY_PORTION = "key_portion";
    private static final String URL_get_chapters = "https://portal.example/api/get_exam_chaptersdata.php";
    /**
     * onStop cancels requests by these two tags, so a request queued under any other tag would
     * outlive the dialog.
     */
    private static final String request_tag_chapters = "chapters_request_tag";
    private static final String request_tag_submit = "assign_request_tag";

    PortionListener mListener;
    private Context _context;
    PortionsAdapter mAdapter;
    ListView mListView;
    List<JSMExamChapter> mData;
    private int exam_id;
    private int stud_id;
    private int subject_id;
    /**
     * Chapter names already in the portion. They are compared with chapter_name by exact string
     * equality, so any difference in case or spacing leaves a chapter unselected.
     */
    private ArrayList<String> portion;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getContext();
        Bundle bundle = getArguments();
        exam_id = bundle.getInt(KEY_EXAM_ID);
        stud_id = bundle.getInt(KEY_STUDENT_ID);
        subject_id = bundle.getInt(KEY_SUBJECT_ID);
        portion = bundle.getStringArrayList(KEY_PORTION);
        Extension.log("portion is " + (portion == null ? "NULL" : "NOT NULL"));
        for(String item : portion)
            Extension.log("PORTION: " + item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PortionListener)
            mListener = (PortionListener) context;
        else
        {
            String msg = context.toString() + " must implement PortionListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (PortionListener) activity;
        }catch (ClassCastException ex) {
            String msg = activity.toString() + " must implement PortionListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is bound to a new empty adapter every time the view is created, so rows are not
        // kept when the view is recreated; onStart refetches them because the adapter is empty.
        View v = inflater.inflate(R.layout.smac_portions, container, false);
        mListView = (ListView) v.findViewById(android.R.id.list);
        TextView textEmpty = (TextView) v.findViewById(android.R.id.empty);
        // The empty TextView shows while the adapter has no rows, for example before the chapter
        // request returns or when it returns no chapters.
        mListView.setEmptyView(textEmpty);
        mData = new ArrayList<>();
        mAdapter = new PortionsAdapter(_context, R.layout.smli_portion, R.id.simpleCheckedTextView, mData);
        mListView.setAdapter(mAdapter);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnSUbmit = (Button) v.findViewById(R.id.btnSubmit);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        btnSUbmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChapters();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setTitle("EDIT PORTION");
        // Loads only when the adapter has no rows, so restarting a dialog whose list is already
        // filled neither refetches nor duplicates rows.
        if (mAdapter.isEmpty())
            requestData();
    }

    @Override
    public void onStop() {
        // Cancelling both tags stops late responses from calling dataLoaded or onPostSubmit after
        // the dialog has stopped.
        Extension.cancelPendingRequests(request_tag_chapters);
        Extension.cancelPendingRequests(request_tag_submit);
        super.onStop();
    }

    /**
     * A one-button alert built on the stored context, used here when Submit is pressed with
     * nothing selected.
     */
    final void showMessage(String title, String msg) {
        new AlertDialog.Builder(_context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    final void showToast(String msg) {
        Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Progressor is dismissed through a static call with no handle, so each showBusy(true) must be
     * paired with one showBusy(false); both request callbacks make that call first.
     */
    final void showBusy(boolean flag) {
        if(flag)
            Progressor.show(_context, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * With no connection, only a toast is shown and nothing is queued, so the list stays empty
     * until onStart runs again.
     */
    final void requestData() {
        if (!Utils.isInternetConnected(_context))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_chapters, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    dataLoaded(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error getting data. Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("subject_id", String.valueOf(subject_id));
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("get", "chaptersdata");
                    Utils.dumpParams(URL_get_chapters, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(_context, req, request_tag_chapters, false);
        }
    }

    /**
     * Expects a JSON object whose chapters array holds one object per chapter, and skips any entry
     * for which parseJsonObject returns null. For example, with portion [Algebra] and chapters
     * Algebra and Geometry, only Algebra starts out with isSelected true. A malformed response is
     * only logged.
     */
    final void dataLoaded(String jsonResponse) {
        mData = new ArrayList<>();
        try {
            JSONArray ar = new JSONObject(jsonResponse).getJSONArray("chapters");
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMExamChapter chap = JSMExamChapter.parseJsonObject(obj);
                if (chap != null) {
                    // chapters already in the portion start out selected
                    if(existsInList(chap.chapter_name))
                        chap.isSelected = true;
                    mData.add(chap);
                }
            }
            // Rows reach the adapter only after the whole array has parsed, so a JSONException
            // partway through adds none of them and leaves the existing rows as they were.
            if (mData.size() > 0) {
                mAdapter.addAll(mData);
                mAdapter.notifyDataSetChanged();
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing server response (in SMSchoolWorkActivity" +
                    ".java): " + jex.getMessage());
        }
    }

    /**
     * A linear, exact-match scan of portion, run once for every chapter loaded.
     */
    final boolean existsInList(String chapname) {
        boolean exists = false;
        for(String item: portion) {
            if(chapname.equals(item)){
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Walks every adapter row, joining the ids of selected chapters with commas and counting them;
     * firstitem stays true only if nothing was selected. For example, selected ids 4 and 9 give
     * "4,9" with a count of 2.
     */
    final void submitChapters() {
        StringBuilder sb = new StringBuilder();
        JSMExamChapter item;
        boolean firstitem = true;
        int count = 0;
        for(int i = 0; i < mAdapter.getCount(); i++) {
            item = mAdapter.getItem(i);
            if(item.isSelected) {
                if(!firstitem) sb.append(",");
                sb.append(item.chapter_id);
                firstitem = false;
                count++;
            }
        }
        if(firstitem)
            showMessage("Info", "No chapter selected!");
        else {
            final String chapter_ids = sb.toString(); // this is reused in the confirmation dialog
            // This confirmation cannot be closed by tapping outside it, so the user must choose;
            // only Submit sends the ids.
            new AlertDialog.Builder(_context)
                    .setCancelable(false)
                    .setTitle("Assign")
                    .setMessage(String.format(Locale.getDefault(), "You have selected %d chapters.", count))
                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendSubmitData(chapter_ids);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Posts the comma-separated ids with the exam id and updateportion=yes. The response body is
     * only logged, so any success response leads on to onPostSubmit.
     */
    final void sendSubmitData(String chapter_ids) {
        if (!Utils.isInternetConnected(_context))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_submit_portion, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: " + response);
                    onPostSubmit();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Error submitting data. Check internet connection and try again.");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("exam_id", String.valueOf(exam_id));
                    params.put("chapterlist", chapter_ids);
                    params.put("updateportion", "yes");
                    Utils.dumpParams(URL_submit_portion, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(_context, req, request_tag_submit, false);
        }
    }

    /**
     * Re-reads the adapter instead of the submitted ids, collecting the names of rows still
     * selected in list order. Nothing here dismisses the dialog.
     */
    final void onPostSubmit() {
        ArrayList<String> selection = new ArrayList<>();
        JSMExamChapter chapter;
        String chaptername;
        for(int i=0; i<mAdapter.getCount(); i++){
            chapter = mAdapter.getItem(i);
            if(chapter.isSelected) {
                chaptername = chapter.chapter_name;
                selection.add(chaptername);
            }
        }
        mListener.onPortionSubmitted(this, selection);
    }

    /**
     * Implemented by the host, which receives this dialog and the selected chapter names after a
     * successful submit.
     */
    public interface PortionListener {
        void onPortionSubmitted(SMExamPortionDialog dialog, ArrayList<String> chapterNames);
    }
}
