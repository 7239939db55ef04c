/*
 * Shows the subjects of the class passed in by the host and reports the tapped subject through
 * DLListener. createInstance stores the class in the arguments, onCreateView reads it back into
 * mClass, and onActivityCreated passes it to getSubjects, which posts the class id to the server.
 * The success callback hands the body to dataLoaded, which fills mData and binds a SubjectsAdapter
 * over that same list, so a tapped position indexes mData directly. The screen reuses the classes
 * layouts for both the list and its rows.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLSubject;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLSubjectsFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private static final String URL_get_subjects = "http://www.mathsapp.example/api/get_worksheet_subjects.php";
    private static final String request_tag = "request_subjects";

    private ListView mListView;
    private SubjectsAdapter mAdapter;
    private DLListener mListener;

    private List<JDLSubject> mData;
    /**
     * Read from the arguments in onCreateView, so it is ready by the time onActivityCreated uses
     * it. The arguments are kept when the fragment is recreated, so the class comes back with it.
     */
    private JDLClass mClass;

    /**
     * The class goes into the arguments bundle as a Parcelable so the fragment manager can rebuild
     * the fragment with it after the activity is recreated.
     */
    public static DLSubjectsFragment createInstance(JDLClass selectedClass)
    {
        DLSubjectsFragment fragment = new DLSubjectsFragment();

        Bundle args = new Bundle();
        args.putParcelable("class", selectedClass);
        fragment.setArguments(args);

        return fragment;
    }

    /*************************************************************
     * Fragment LifeCycle
     *************************************************************/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu below to be called at all.
        setHasOptionsMenu(true);
    }

    /**
     * Throws unless the host implements DLListener. For an activity host, super.onAttach calls
     * onAttach(Activity), so the cast below runs first and both assign the same listener.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (!(context instanceof DLListener))
        {
            String msg = context.toString() + " must implement DLListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }

        mListener = (DLListener)context;
    }

    /**
     * The cast failing is what reveals a wrong host. The exception is logged and rethrown with a
     * readable message.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mListener = (DLListener)activity;
        }
        catch (ClassCastException e)
        {
            String msg = activity.toString() + " must implement ECSubjectsListener!";
            Extension.log(msg);
            e.printStackTrace();

            throw new ClassCastException(msg);
        }
    }

    /**
     * There is no getView override, so ArrayAdapter fills textClass with each subject's
     * toString(), and that method decides what each row shows.
     */
    private class SubjectsAdapter extends ArrayAdapter<JDLSubject>
    {
        public SubjectsAdapter(@NonNull Context context, @NonNull List<JDLSubject> objects)
        {
            super(context, R.layout.smli_dl_class, R.id.textClass, objects);
        }
    }

    /*************************************************************
     * Fragment UI
     *************************************************************/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Empties the menu so none of the host's option items appear on this screen.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The fragment must be built through createInstance, since that is where the "class"
        // argument is set.
        mClass = getArguments().getParcelable("class");

        View v = inflater.inflate(R.layout.smfr_dl_classes, container, false);

        mListView = (ListView)v.findViewById(R.id.listClasses);

        TextView empty = (TextView)v.findViewById(R.id.empty);
        // The empty text is shown whenever the list has no adapter or no rows, for example after a
        // failed load.
        mListView.setEmptyView(empty);

        mListView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so both mClass and mListView are ready. It runs again when the
        // view is rebuilt on returning from the chapters screen, which fetches the subjects again.
        getSubjects(mClass);
    }

    /*************************************************************
     * Methods
     *************************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // mData and the adapter share one list, so the row position is a direct index.
        JDLSubject subject = mData.get(position);

        if (mListener != null)
            mListener.onSubjectSelected(subject);
    }

    /**
     * Called with true before queueing and with false first in both callbacks, so the indicator
     * closes on success and on error.
     */
    final void showBusy(boolean flag)
    {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void getSubjects(final JDLClass selectedClass)
    {
        // When offline, only a toast is shown and no request is made, so the empty view remains.
        if (!Utils.isInternetConnected(getActivity()))
        {
            Utils.showShortToast(getActivity(), "NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else
        {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_subjects, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: "+ response);
                    // A response that arrives after the user has left is dropped, since dataLoaded
                    // needs both the activity and the list view.
                    if (getActivity() == null || getView() == null)
                        return;
                    dataLoaded(response);
                }
            },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());

                            // Only the activity is needed for the toast, so the view is not
                            // checked.
                            if (getActivity() == null)
                                return;
                            Utils.showShortToast(getActivity(), "Error contacting server. Check internet connection and try again.");
                        }
                    })
            {
                // Volley calls this to build the POST form body. selectedClass is final so this
                // anonymous class can read its id, which is sent beside a flag asking for
                // subjects.
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("class_id", String.valueOf(selectedClass.class_id));
                    params.put("getsubjects", "yes");

                    Utils.dumpParams(URL_get_subjects, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag, false);
        }
    }

    final void dataLoaded(String response)
    {
        // A fresh list for each response, so a reload replaces the old rows.
        mData = new ArrayList<>();

        try
        {
            JSONObject data = new JSONObject(response);
            // Expects a JSON object with a "subjects" array of objects; anything else throws
            // JSONException and goes to the catch block.
            JSONArray ar = data.getJSONArray("subjects");

            for (int i=0; i<ar.length(); i++)
            {
                JSONObject jS = ar.getJSONObject(i);
                JDLSubject subject = JDLSubject.parseJsonObject(jS);

                // Null results from parseJsonObject are dropped, so an array of four with one
                // rejected subject gives three rows, at positions 0 to 2.
                if (subject != null)
                    mData.add(subject);
            }

            mAdapter = new SubjectsAdapter(getActivity(), mData);
            mListView.setAdapter(mAdapter);
        }
        catch (JSONException e)
        {
            // On a parse failure no adapter is set, and the exception text is logged and shown in
            // an error dialog.
            String msg = "JSONException occurred while parsing server response (in DLSubjectsFragment.java): " + e.getMessage();
            Extension.log(msg);
            Utils.showMessage(getActivity(), "Error", msg);
        }
    }
}
