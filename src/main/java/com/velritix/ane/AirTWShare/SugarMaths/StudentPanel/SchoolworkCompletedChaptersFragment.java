/*
 * Shows the host activity's completed chapters in a list, where each row can rename its chapter or
 * open its lessons screen. The host must implement SchoolworkListener, or attaching fails with a
 * ClassCastException. Chapter data is pulled from the host on every resume and bound through
 * setData. A rename shows a dialog, POSTs the new name, and on success updates the chapter object
 * in place. Opening a chapter starts SchoolworkLessonsActivity for a result, and RESULT_OK makes
 * the host refresh through postUpdateData.
 */
package com.velritix.ane.AirTWShare.SugarMaths.StudentPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.SchoolworkListener;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolworkCompletedChaptersFragment extends Fragment {

    private static final String URL_save_chapter = "https://www.learning-app.example/app/edit_chaptername.php";
    /**
     * Attached to the rename request so onDestroy can cancel it if it is still pending.
     */
    private static final String request_tag = "tag_save_chapter";
    /**
     * Identifies the lessons screen started from a row, so onActivityResult reacts only to that
     * result.
     */
    private static final int REQUEST_CODE_STUDENT_CONTENT = 36004;

    ListView mListView;
    LinearLayout mEmptyView;
    Button btnEmptyAddChapters;
    Button btnAddChapters;
    /**
     * Host activity cast in onAttach; it supplies the chapter list and the student details and
     * handles the learn and worksheet actions.
     */
    SchoolworkListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called at all and can hide the images item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The images item belongs to the host's menu and may be absent, hence the null check.
        MenuItem item = menu.findItem(R.id.menu_images);
        if(item != null) {
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        // This Activity overload also fails fast with a ClassCastException that names the host
        // when the host does not implement SchoolworkListener.
        super.onAttach(activity);
        try {
            mListener = (SchoolworkListener) activity;
        } catch (ClassCastException cce) {
            String msg = activity.toString() + " must implement SchoolworkListener!";
            Extension.log(msg);
            cce.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The type is checked before casting so that the thrown message names the host.
        if (!(context instanceof SchoolworkListener)) {
            String msg = context.toString() + " must implement SchoolworkListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (SchoolworkListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_schoolwork_completed_chapters, container, false);
        mListView = (ListView) v.findViewById(R.id.listSchoolWork);
        mEmptyView = (LinearLayout) v.findViewById(R.id.layoutEmpty);
        // The empty view stays hidden until setData is given a null or empty list.
        mEmptyView.setVisibility(View.GONE);
        btnEmptyAddChapters = (Button) mEmptyView.findViewById(R.id.btnEmptyAddChapters);
        btnAddChapters = (Button) v.findViewById(R.id.btnAddChapters);
        // Both add buttons start hidden, and only updateButtons can show them.
        btnEmptyAddChapters.setVisibility(View.GONE);
        btnAddChapters.setVisibility(View.GONE);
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
    public void onDestroy() {
        // Cancels any rename still in flight so its callbacks do not run against a destroyed
        // fragment.
        Extension.cancelPendingRequests(request_tag);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data is fetched on each resume, so coming back from the lessons screen shows
        // whatever the host holds at that point. With null the current adapter and empty view are
        // left as they are, and the list is only redrawn.
        List<JSMChapterEx1> chapters = mListener.getCompletedData();
        if (chapters == null) {
            mListView.refreshDrawableState();
        } else {
            setData(chapters);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the lessons screen started by a row's manage-content button makes
        // the host refresh; any other request code or result is passed straight to super.
        if (requestCode == REQUEST_CODE_STUDENT_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                mListener.postUpdateData();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every network call in this fragment pairs showBusy(true) before sending with showBusy(false)
     * in both its success and error listeners.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    public void setData(List<JSMChapterEx1> data){
        // The adapter is detached first, so a null or empty list leaves no stale rows behind and
        // shows the empty view in their place.
        mListView.setAdapter(null);

        if(data != null && data.size() > 0) {
            ChaptersAdapter adapter = new ChaptersAdapter(getActivity(), R.layout.smli_student_schoolwork_completed, data);
            mListView.setAdapter(adapter);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons get the same visibility: the one inside the empty view and the one shown
     * alongside the list.
     */
    public void updateButtons(boolean canAddChapters) {
        int nVisibility = canAddChapters ? View.VISIBLE : View.GONE;
        btnEmptyAddChapters.setVisibility(nVisibility);
        btnAddChapters.setVisibility(nVisibility);
    }

    /**
     * Returns false when no adapter is set, which is the state after clearData and after setData
     * with an empty list.
     */
    public boolean hasData() {
        boolean retval = false;
        ChaptersAdapter adapter = (ChaptersAdapter) mListView.getAdapter();
        if(adapter != null) {
            retval = (adapter.getCount() > 0);
        }

        return retval;
    }

    /**
     * The empty view's visibility is not touched here, so after clearing it keeps whatever state
     * setData left.
     */
    public void clearData(){
        ChaptersAdapter adapter = (ChaptersAdapter) mListView.getAdapter();
        if(adapter != null) {
            adapter.clear();
        }
        mListView.setAdapter(null);
    }

    final void doEditChapterNameDialog(final JSMChapterEx1 chapter) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_edit_chapter, null);
        final EditText edit = (EditText) v.findViewById(R.id.editChapter);
        // The prefix up to and including the first ". " is set aside. For "3. Fractions", indexOf
        // gives 1, so number is "3. " and the field shows "Fractions".
        final String number = chapter.chapter_name.substring(0, chapter.chapter_name.indexOf(". ") + 2);

        String chapname = chapter.chapter_name.substring(number.length());
        edit.setText(chapname);
        // Selecting all the text lets the user's first keystroke replace the old name.
        edit.selectAll();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(v);
        // Set up the buttons
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The prefix travels with the new text so that onChapterSaved can rebuild the full
                // name.
                saveChapterName(edit.getText().toString(), number, chapter);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Checks connectivity first and then rejects an empty name, each with a toast, before any busy
     * dialog appears. Only then is the POST queued under request_tag.
     */
    final void saveChapterName(final String newChapterName, final String number, final JSMChapterEx1 chapter) {

        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        if (newChapterName == null || newChapterName.length() < 1) {
            showToast("Please enter a valid chapter name!");
            return;
        }

        showBusy(true);

        StringRequest req = new StringRequest(Request.Method.POST, URL_save_chapter,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        onChapterSaved(response, newChapterName, number, chapter);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                showToast("Error communicating with server. Check internet connection and try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                // The server gets only the edited text, without the number prefix.
                params.put("chapter_id", String.valueOf(chapter.chapter_id));
                params.put("chapter", newChapterName);
                params.put("updatechapter", "yes");

                Utils.dumpParams(URL_save_chapter, params);

                return params;
            }

        };

        // The tag is what links this request to the cancellation in onDestroy.
        Extension.addToRequestQueue(getActivity(), req, request_tag, false);
    }

    /**
     * The response body is not inspected; any successful response counts as saved, and the list is
     * redrawn from the same chapter object.
     */
    final void onChapterSaved(String json, String newChapterName, String number, JSMChapterEx1 chapter) {
        // For example, "3. " plus "Ratios" becomes "3. Ratios".
        chapter.chapter_name = number + newChapterName;
        ChaptersAdapter adapter = (ChaptersAdapter) mListView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    final void onClickLearn(final JSMChapterEx1 chapter) {
        mListener.onLearnChapter(chapter);
    }

    final void onClickCreateWorksheet(final JSMChapterEx1 chapter) {
        mListener.onCreateWorksheet(chapter);
    }

    /**
     * An ArrayAdapter that fills textChapterName with each chapter's toString text and then wires
     * the row's edit and manage-content buttons.
     */
    private class ChaptersAdapter extends ArrayAdapter<JSMChapterEx1> {

        Context _context;

        public ChaptersAdapter(Context context, int resource, List<JSMChapterEx1> objects) {
            super(context, resource, R.id.textChapterName, objects);
            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView may reuse convertView, so the listeners are rebound on every call to
            // keep a recycled row tied to its current chapter.
            View view = super.getView(position, convertView, parent);
            final JSMChapterEx1 chapter = getItem(position);

            ImageView btnEdit = (ImageView) view.findViewById(R.id.btnEdit);
            btnEdit.setClickable(true);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doEditChapterNameDialog(chapter);
                }
            });
            // The edit icon shows only when the student's class number is below 6: class 5 shows
            // it, class 6 hides it.
            btnEdit.setVisibility(mListener.getStudentClassNo() < 6 ? View.VISIBLE : View.GONE);

            Button btnManageContent = (Button) view.findViewById(R.id.btnManageContent);
            btnManageContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These extra keys must match the ones SchoolworkLessonsActivity reads in
                    // onCreate. Starting it from the fragment sends its result back to this
                    // fragment's onActivityResult.
                    Intent contentIntent = new Intent(getActivity(), SchoolworkLessonsActivity.class);
                    contentIntent.putExtra("stud_id", mListener.getStudentId());
                    contentIntent.putExtra("chapter", chapter);
                    contentIntent.putExtra("subject_name", mListener.getSubjectName());
                    startActivityForResult(contentIntent, REQUEST_CODE_STUDENT_CONTENT);
                }
            });
            return view;
        }
    }
}
