/*
 * Shows the list of classes fetched from the server and passes the tapped class to the host.
 * onAttach requires the host to implement DLListener. onCreateView builds the list, then
 * onActivityCreated calls getClasses, which posts a Volley request whose success callback hands
 * the body to dataLoaded. dataLoaded parses the JSON into mData and binds a ClassesAdapter over
 * that same list, so a row position indexes mData directly in onItemClick. A progress indicator is
 * shown before the request and hidden in both callbacks.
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
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLClassesFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private static final String URL_get_classes = "http://www.mathsapp.example/api/get_worksheet_classes.php";
    private static final String request_tag = "request_classes";
    /**
     * Replaced with a new list each time dataLoaded runs, and null before that. Rows can only be
     * tapped once an adapter has been set, and that happens after this field is assigned.
     */
    private List<JDLClass> mData;

    private ListView mListView;
    private ClassesAdapter mAdapter;
    private DLListener mListener;

    /**
     * Takes no arguments because the fragment always asks the server for the full class list.
     */
    public static DLClassesFragment createInstance()
    {
        DLClassesFragment fragment = new DLClassesFragment();
        return fragment;
    }

    /*************************************************************
     * Fragment LifeCycle
     *************************************************************/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu below would never be called, so the menu would not be
        // cleared.
        setHasOptionsMenu(true);
    }

    /**
     * Throws unless the host implements DLListener, so mListener is never set to the wrong type.
     * The support library's onAttach(Context) calls onAttach(Activity) from inside super.onAttach
     * when the host is an activity, so the overload below runs first and both assign the same
     * listener.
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
     * Here the cast itself detects a wrong host. The exception is logged and rethrown with a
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
     * ArrayAdapter's own getView inflates or recycles the row and fills textClass with the item's
     * text; the override then replaces that text.
     */
    private class ClassesAdapter extends ArrayAdapter<JDLClass>
    {

        public ClassesAdapter(@NonNull Context context, @NonNull List<JDLClass> objects)
        {
            super(context, R.layout.smli_dl_class, R.id.textClass, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            TextView clsname = (TextView)v.findViewById(R.id.textClass);

            JDLClass item = getItem(position);
            String class_name = item.class_name;
            // Names shorter than three characters get a prefix, so "7" becomes "Class 7" and "10"
            // becomes "Class 10". A name of three or more characters is shown unchanged.
            if (class_name.length() < 3)
                class_name = "Class " + class_name;

            clsname.setText(class_name);

            return v;
        }
    }

    /*************************************************************
     * Fragment UI
     *************************************************************/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items the host has already put in the menu, so this screen shows no option
        // items.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view is not attached to the container here because the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.smfr_dl_classes, container, false);

        mListView = (ListView)v.findViewById(R.id.listClasses);

        TextView empty = (TextView)v.findViewById(R.id.empty);
        // While there is no adapter or no rows, this text is shown in place of the list, which
        // also covers a failed or skipped load.
        mListView.setEmptyView(empty);

        mListView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The load starts here, after onCreateView has set mListView, because dataLoaded binds to
        // it. Going back from the subjects screen rebuilds this fragment's view, so this runs
        // again and the classes are fetched again.
        getClasses();
    }

    /*************************************************************
     * Methods
     *************************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position indexes mData directly because the adapter was built over this same list.
        JDLClass cls = mData.get(position);

        if (mListener != null)
            mListener.onClassSelected(cls);
    }

    /**
     * Called with true before a request is queued and with false as the first step of both
     * callbacks, so the indicator closes whatever the outcome.
     */
    final void showBusy(boolean flag)
    {
        if (flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void getClasses()
    {
        // When offline, only a toast appears and nothing is queued, so the empty view stays and
        // there is no automatic retry.
        if (!Utils.isInternetConnected(getActivity()))
        {
            Utils.showShortToast(getActivity(), "NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else
        {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_classes, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    showBusy(false);
                    Extension.log("SUCCESS.RESPONSE: "+ response);
                    // The response can arrive after the user has left the screen. Without an
                    // activity and a view, dataLoaded would have nothing to bind to, so the result
                    // is dropped.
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

                            // The toast only needs the activity, so the view is not checked here.
                            if (getActivity() == null)
                                return;
                            Utils.showShortToast(getActivity(), "Error contacting server. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("getclasses", "yes");

                    Utils.dumpParams(URL_get_classes, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(getActivity(), req, request_tag, false);
        }
    }

    final void dataLoaded(String response)
    {
        // A new list is made for each response, so a reload replaces the earlier rows instead of
        // adding to them.
        mData = new ArrayList<>();

        try
        {
            JSONObject data = new JSONObject(response);
            // The body must be a JSON object holding a "classes" array of objects. A missing key,
            // a non-array value or a non-object element throws JSONException and jumps to the
            // catch block.
            JSONArray ar = data.getJSONArray("classes");

            for (int i=0; i<ar.length(); i++)
            {
                JSONObject jC = ar.getJSONObject(i);
                JDLClass c = JDLClass.parseJsonObject(jC);

                // Entries that parseJsonObject rejects with null are skipped, so the list can be
                // shorter than the array. Three elements with one rejected give two rows, at
                // positions 0 and 1.
                if (c != null)
                    mData.add(c);
            }

            mAdapter = new ClassesAdapter(getActivity(), mData);
            mListView.setAdapter(mAdapter);
        }
        catch (JSONException e)
        {
            // When parsing fails, the adapter assignment is skipped, and the exception text is
            // logged and shown in an error dialog.
            String msg = "JSONException occurred while parsing server response (in DLClassesFragment.java): " + e.getMessage();
            Extension.log(msg);
            Utils.showMessage(getActivity(), "Error", msg);
        }
    }
}
