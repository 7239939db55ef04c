/*
 * Shows the chapters of one publisher's textbook for one subject, lets the user tick chapters and
 * submit the ticked ids to the server, and lets the user add new chapters to the book. The
 * publisher and subject come in through the argument bundle, and onResume fetches the chapter list
 * once while mData is still null. The server's JSON becomes JSMPublisherChapter objects in mData,
 * which ChaptersAdapter shows as checkable rows; ticking a row sets isSelected on the model, and
 * submitChapters reads that flag. Adding a chapter goes through a name dialog, a confirmation, a
 * POST, and then an append to mData. The host activity must implement SchoolworkListener, which
 * supplies the student, subject, book and school values for every request and is told when a
 * submit succeeds.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JPublisher;
import com.velritix.ane.AirTWShare.Models.JSMPublisherChapter;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SingleEditDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.SchoolworkListener;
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

public class SMSchoolWorkPublisherChaptersFragment extends Fragment {

    /**
     * Volley tags that group the requests so onStop can cancel whatever is still pending for each
     * of them.
     */
    private static final String request_tag_submit                  = "assign_request_tag";
    private static final String request_tag_get_publisher_chapters  = "get_publisher_chapters";
    private static final String request_tag_add_chapter             = "add_chapter";

    private static final String URL_get_publisher_chapters          = "https://www.school-portal.example/api/get_publisher_chapters.php";
    private static final String URL_add_chapter                     = "https://www.school-portal.example/api/add_publisher_chapter.php";
    private static final String URL_submit                          = "https://school-portal.example/api/save_school_chaptersdata.php";

    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same key for the
     * arguments to round-trip.
     */
    private static final String KEY_PUBLISHER                   = "publisher";
    private static final String KEY_SUBJECT                     = "subject";

    /**
     * mData stays null until chapters are loaded or one is added, and onResume uses that null to
     * decide whether to fetch. mListener is set in onAttach and is read inside each request's
     * getParams.
     */
    ListView mListView;
    SchoolworkListener mListener;
    List<JSMPublisherChapter> mData;
    JPublisher mPublisher;
    String mSubject;
    /**
     * Stays hidden until the list holds at least one chapter; onChaptersLoaded and onChapterAdded
     * reveal it.
     */
    private Button btnConfirm;

    public SMSchoolWorkPublisherChaptersFragment() { }

    /**
     * Puts the arguments in a Bundle, so the fragment manager can restore them when it recreates
     * the fragment with the empty constructor. The publisher goes in as a Parcelable.
     */
    public static SMSchoolWorkPublisherChaptersFragment newInstance(JPublisher publisher, String subjectName){
        SMSchoolWorkPublisherChaptersFragment fragment = new SMSchoolWorkPublisherChaptersFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PUBLISHER, publisher);
        args.putString(KEY_SUBJECT, subjectName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting to null makes the next onResume load the chapters for this instance.
        mData = null;
        Bundle args = getArguments();
        // Requires the fragment to have been built by newInstance; without arguments, args is null
        // and this line throws.
        mPublisher = args.getParcelable(KEY_PUBLISHER);
        mSubject = args.getString(KEY_SUBJECT);
        // Without this flag the framework would not call onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mListener = (SchoolworkListener) activity;
        }catch (ClassCastException cce){
            String msg = activity.toString() + " must implement SchoolworkListener!";
            Extension.log(msg);
            cce.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same rule as the Activity overload, checked with instanceof instead of catching a failed
        // cast.
        if(!(context instanceof SchoolworkListener)){
            String msg = context.toString() + " must implement SchoolworkListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (SchoolworkListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.smfr_publisher_chapters, container, false);
        mListView = (ListView) v.findViewById(R.id.listPublisherChapters);
        LinearLayout empty = (LinearLayout) v.findViewById(R.id.layoutEmpty);
        TextView textEmpty = (TextView) v.findViewById(R.id.textEmpty);

        // With a publisher named "Alpha" and the subject "Maths", this reads "Your school uses
        // Alpha for Maths. Begin by adding chapters to this text book."
        String formatstr = "Your school uses %s for %s. Begin by adding chapters to this text book.";
        String empty_text = String.format(Locale.getDefault(), formatstr, mPublisher.name, mSubject);
        textEmpty.setText(empty_text);

        Button btnAddPubliserChapters = (Button)v.findViewById(R.id.btnAddPublisherChapters);
        btnAddPubliserChapters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChapter();
            }
        });

        // The ListView shows this layout instead of rows whenever its adapter is missing or has
        // zero items.
        mListView.setEmptyView(empty);

        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        // Confirm starts disabled and gone; it only becomes usable once a chapter list or an added
        // chapter arrives.
        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChapters();
            }
        });
        btnConfirm.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        // Cancels all three tags so no response callback touches the views after the fragment has
        // stopped, and closes any progress dialog left open.
        Extension.cancelPendingRequests(request_tag_submit);
        Extension.cancelPendingRequests(request_tag_get_publisher_chapters);
        Extension.cancelPendingRequests(request_tag_add_chapter);
        Progressor.dismiss(getActivity());
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch happens only when nothing is loaded yet and the publisher reports chapters. If
        // it has none and chapter addition is closed, the user is told so; if addition is open,
        // nothing is shown beyond the empty view that prompts adding.
        if(mData == null){
            if(mPublisher.chapters_found)
                requestPublisherChapters();
            else{
                if(!mPublisher.chapter_addition)
                    showMessage("Info", "This publisher's book is closed. No chapters can be added.");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the host or other fragments, so only this
        // fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.schoolwork_publisher_chapters, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The Add Chapter item is visible only when the publisher allows chapter addition.
        // invalidateOptionsMenu in onChaptersLoaded makes this run again.
        boolean show = mPublisher != null && mPublisher.chapter_addition;
        MenuItem item = menu.findItem(R.id.menuAddChapter);
        item.setVisible(show);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // super is called for every item, so this method returns whatever the base class returns,
        // even after handling Add Chapter.
        if(id == R.id.menuAddChapter){
            addChapter();
        }
        return super.onOptionsItemSelected(item);
    }

    final void addChapter(){

        // An empty name is ignored. The text is not trimmed, so a name of only spaces still
        // reaches the confirmation.
        SingleEditDialog dlg = SingleEditDialog.createInstance( "Add Chapter", "Type chapter name here...");
        dlg.show(getChildFragmentManager(), "ADD_CHAPTER_DIALOG", new SingleEditDialog.SingleEditDialogListener(){
            @Override
            public void onClickAddButton(DialogFragment dialog, String text) {
                if(!text.isEmpty()){
                    confirmAddChapter(text);
                }
            }
        });

    }

    final void confirmAddChapter(final String chapterName){
        // The second dialog exists because, as its message says, an added chapter cannot be
        // deleted later.
        String msg = "\nChapter Name: " + chapterName + " \n\n(Note: Once chapter is added, cannot be deleted later!)\n\nAre you sure to add this chapter?\n";
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes, Add!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        addChapterToServer(chapterName);
                    }
                })
                .create().show();
    }

    final void addChapterToServer(final String chapterName){

        // Each request method checks connectivity first. When offline it only shows a toast and
        // sends nothing.
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {

            // The busy indicator goes up before queuing and is taken down in both the success and
            // the error callback.
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_add_chapter,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onChapterAdded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showMessage("Internet Error", "Error connecting to server.\n\nCheck your internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf( mListener.getStudentId() ));
                    params.put("chapter", chapterName);
                    params.put("book_id", String.valueOf( mListener.getBookId() ) );
                    params.put("subject_id", String.valueOf( mListener.getSubjectId() ) );
                    params.put("addchapter", "yes");
                    Utils.dumpParams(URL_add_chapter, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag_add_chapter, false);

        }

    }

    /**
     * Expects the response root to be a single chapter object, not a "chapters" array. If no list
     * exists yet, for example when a book had no chapters, this starts mData and a new adapter.
     * Otherwise it appends and refreshes the adapter already in place.
     */
    final void onChapterAdded(String jsonResponse){
        try {
            JSONObject root = new JSONObject(jsonResponse);
            JSMPublisherChapter c = JSMPublisherChapter.parseJsonObject(root);
            if(mData == null){
                mData = new ArrayList<>();
                mData.add(c);
                ChaptersAdapter adapter = new ChaptersAdapter(getActivity(), R.layout.smli_school_work_available, mData);
                mListView.setAdapter(adapter);
            }else{
                mData.add(c);
                // The adapter was built over mData itself, so adding to mData and calling
                // notifyDataSetChanged is enough to show the new row.
                ChaptersAdapter adapter = (ChaptersAdapter) mListView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }else{
                    ChaptersAdapter newAdapter = new ChaptersAdapter(getActivity(), R.layout.smli_school_work_available, mData);
                    mListView.setAdapter(newAdapter);
                }
            }

            // The list now holds at least one chapter, so the button is enabled and shown.
            btnConfirm.setEnabled(true);
            btnConfirm.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "JSONException occurred while parsing server response: " + e.getMessage();
            Extension.log(msg);
            showMessage("Error", msg);
        }
    }

    /**
     * Walks the adapter's items, which are mData, and joins the ids of the selected chapters with
     * commas. For example, if chapters 4 and 9 are ticked, sb becomes "4,9" and count becomes 2.
     * This relies on an adapter being set, which is true whenever the Confirm button is visible.
     */
    final void submitChapters(){

        StringBuilder sb = new StringBuilder();
        boolean firstitem = true;
        int count = 0;

        ListAdapter mAdapter = mListView.getAdapter();

        for(int i = 0; i < mAdapter.getCount(); i++){
            JSMPublisherChapter item = (JSMPublisherChapter) mAdapter.getItem(i);
            if(item.isSelected){
                if(!firstitem)
                    sb.append(",");
                sb.append(item.chapter_id);
                firstitem = false;
                count++;
            }
        }

        Extension.log("SELECTED CHAPTER IDS: " + sb.toString());

        // firstitem stays true only when no item was selected, so it doubles as the "nothing
        // chosen" test.
        if(firstitem){
            showMessage("Info","No chapter selected to assign!");
        }else{

            final String chapter_ids = sb.toString();

            // The dialog cannot be cancelled by tapping outside it, so the user must pick Submit
            // or Cancel explicitly.
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle("Assign")
                    .setMessage(String.format(Locale.getDefault(), "You have selected %d chapters to submit.", count))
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
                    }).create().show();
        }

    }

    /**
     * Runs on any successful HTTP response without reading its body. It tells the host to reset
     * the active tab to -1 and reload its data.
     */
    final void onPostSubmit(){
        mListener.setActiveTab(-1);
        mListener.postUpdateData();
    }

    final void sendSubmitData(final String chapter_ids){

        if (!Utils.isInternetConnected(getActivity())) {

            showToast("NO INTERNET!\nPlease check your internet connection and try again.");

        } else {

            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_submit,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onPostSubmit();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error submitting data. Check internet connection and try again.");
                        }
                    })
            { @Override
              protected Map<String, String> getParams() throws AuthFailureError {
                  Map<String, String> params = new HashMap<>();
                  params.put("savedata", "yes" );
                  // schoolId and stud_class come from the listener as strings; the numeric ids are
                  // converted with String.valueOf.
                  params.put("schoolId", mListener.getSchoolId() );
                  params.put("stud_id", String.valueOf( mListener.getStudentId() ));
                  params.put("stud_class", mListener.getStudentClass());
                  params.put("subject_id", String.valueOf( mListener.getSubjectId() ));
                  // The comma-separated id list built in submitChapters, for example "4,9".
                  params.put("chapterlist", chapter_ids);
                  Utils.dumpParams(URL_submit, params);
                  return params;
              }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag_submit, false);

        }
    }

    /**
     * Fetches the publisher's chapter list for the current student and subject. The publisher is
     * identified by its name, not by an id.
     */
    final void requestPublisherChapters(){

        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {

            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_publisher_chapters,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onChaptersLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showMessage("Error", "Request failed. Check internet connection and try again.");
                        }
                    }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf( mListener.getStudentId() ));
                    params.put("subject_id", String.valueOf( mListener.getSubjectId() ) );
                    params.put("publisher", mPublisher.name);
                    params.put("getchapters", "yes" );
                    Utils.dumpParams(URL_get_publisher_chapters, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag_submit, false);
        }
    }

    /**
     * Expects an object with a "chapters" array; entries that parse to null are skipped. If the
     * root or the array cannot be read, mData stays null and Confirm is disabled. If a later
     * element fails to parse, mData already exists, so the chapters parsed before it are still
     * shown.
     */
    final void onChaptersLoaded(String json){

        try {

            JSONObject root = new JSONObject(json);
            JSONArray ar = root.getJSONArray("chapters");
            mData = new ArrayList<>();

            for(int i = 0; i < ar.length(); i++){
                JSONObject obj = ar.getJSONObject(i);
                JSMPublisherChapter chap = JSMPublisherChapter.parseJsonObject(obj);
                if(chap != null)
                    mData.add(chap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            String msg = "JSONException occurred while parsing server response: " + e.getMessage();
            Extension.log(msg);
            showMessage("Error", msg);
        }

        if(mData != null){
            // The old adapter is detached before the new list replaces it.
            mListView.setAdapter(null);
            ChaptersAdapter adapter = new ChaptersAdapter(getActivity(), R.layout.smli_school_work_available, mData);
            mListView.setAdapter(adapter);
            btnConfirm.setEnabled(true);
        }else{
            btnConfirm.setEnabled(false);
        }

        // Visibility depends on whether there are rows, not on whether mData exists. An empty
        // "chapters" array leaves Confirm enabled but gone, and the empty view shows instead.
        if(mListView.getAdapter() != null && ((ChaptersAdapter) mListView.getAdapter()).getCount() > 0){
            btnConfirm.setVisibility(View.VISIBLE);
            if(mPublisher.chapter_addition)
                getActivity().invalidateOptionsMenu();
        }else{
            btnConfirm.setVisibility(View.GONE);
            // Rebuilding the menu re-runs onPrepareOptionsMenu, so the Add Chapter item follows
            // the publisher's chapter_addition flag.
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Shows a cancelable alert with one Ok button; it is used for both information and error
     * messages.
     */
    final void showMessage(String title, String msg){
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    final void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows or hides the shared progress dialog; the show side passes the activity and an empty
     * title.
     */
    final void showBusy(boolean flag){
        if(flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    /**
     * An ArrayAdapter that fills R.id.simpleCheckedTextView in each row from the item's toString.
     * Selection lives in each chapter's isSelected field, not in the ListView's choice mode, which
     * is why submitChapters reads the models.
     */
    public class ChaptersAdapter extends ArrayAdapter<JSMPublisherChapter> {

        Context _context;

        public ChaptersAdapter(Context context, int resource, List<JSMPublisherChapter> objects) {
            super(context, resource, R.id.simpleCheckedTextView, objects);
            _context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The row view may be recycled from another position, so its check state must be reset
            // from this position's model.
            final CheckedTextView simpleCheckedTextView = (CheckedTextView) view.findViewById(R.id.simpleCheckedTextView);
            final JSMPublisherChapter chapter = getItem(position);

            // Recycled views: drop the old listener and restore the check state from the model
            simpleCheckedTextView.setOnClickListener(null);
            simpleCheckedTextView.setChecked(chapter.isSelected);
            simpleCheckedTextView.setCheckMarkDrawable(chapter.isSelected? R.drawable.checked : 0);
            simpleCheckedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the check mark drawable, the checked state and the model flag
                    // together, so a recycled row rebuilt from the model looks the same as before.
                    if(simpleCheckedTextView.isChecked()){
                        simpleCheckedTextView.setCheckMarkDrawable(0);
                        simpleCheckedTextView.setChecked(false);
                        chapter.isSelected = false;
                    }else{
                        simpleCheckedTextView.setCheckMarkDrawable(R.drawable.checked);
                        simpleCheckedTextView.setChecked(true);
                        chapter.isSelected = true;
                    }
                }
            });

            return view;
        }
    }
}
