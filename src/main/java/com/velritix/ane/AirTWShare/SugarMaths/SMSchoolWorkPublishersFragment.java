/*
 * Shows the publisher (book) list for one student's subject, loaded from a server, and lets the
 * user either pick a listed book or add a new one by name, each only after a confirmation dialog.
 * onResume calls getPublishers, whose response onPublishersLoaded parses into mData and binds to
 * the list. Tapping a row runs confirmPublisher, then sendConfirmationToServer, then
 * onPublisherConfirmed. The add button runs addPublisher, then confirmAddPublisher,
 * addPublisherToServer and onPublisherAdded, which feeds the same onPublisherConfirmed step. Every
 * request reads the ids stored from the arguments in onCreate, and the final step reports back
 * through the SchoolworkListener set in onAttach.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.velritix.ane.AirTWShare.Models.JPublisher;
import com.velritix.ane.AirTWShare.Models.JPublisherData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SingleEditDialog;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.SchoolworkListener;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSchoolWorkPublishersFragment extends Fragment
{
    /**
     * Volley tags attached to queued requests so onStop can cancel them as a group.
     */
    private static final String request_tag_get_publishers = "get_publishers_tag";
    private static final String request_tag_confirm_publisher = "confirm_publisher";
    private static final String request_tag_add_publisher = "add_publisher";

    /**
     * Endpoints that receive POST form parameters; the two confirm and add responses share one
     * JSON shape, parsed in onPublisherConfirmed.
     */
    private static final String URL_get_publishers = "https://www.app-backend.example/api/get_publishers.php";
    private static final String URL_confirm_publisher_expert = "https://www.app-backend.example/api/confirm_expert_publisher.php";
    private static final String URL_add_publisher_expert = "https://www.app-backend.example/api/add_subject_expert_publisher.php";

    /**
     * Copied from the fragment arguments in onCreate and sent with every request; Bundle.getInt
     * yields 0 for a missing key and getString yields null.
     */
    private int stud_id;
    private int subject_id;
    private String stud_class;
    private String school_id;

    ListView mListView;
    SchoolworkListener mListener;
    /**
     * Parsed result of the last successful load; it stays null until the first response parses,
     * and row positions index into its publishers list.
     */
    private JPublisherData mData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        Bundle args = getArguments();
        stud_id = args.getInt("stud_id");
        subject_id = args.getInt("subject_id");
        school_id = args.getString("school_id");
        stud_class = args.getString("stud_class");
        // Without this flag the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity is the only route back to the rest of the screen, so a host that
        // doesn't implement the listener fails fast with a logged message.
        try
        {
            mListener = (SchoolworkListener) activity;
        }
        catch (ClassCastException cce)
        {
            String msg = activity.toString() + " must implement SchoolworkListener!";
            Extension.log(msg);
            cce.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Same contract as the Activity overload, checked with instanceof before the cast instead
        // of catching the exception.
        if (!(context instanceof SchoolworkListener))
        {
            String msg = context.toString() + " must implement SchoolworkListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (SchoolworkListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.smfr_publishers, container, false);
        mListView = (ListView) v.findViewById(R.id.listPublishers);
        TextView textEmpty = (TextView) v.findViewById(R.id.textEmpty);
        // When the adapter is empty or not yet set, the list view shows textEmpty in its place.
        mListView.setEmptyView(textEmpty);

        Button btnAddPublisher = (Button) v.findViewById(R.id.btnAddPublisher);
        btnAddPublisher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                addPublisher();
            }
        });

        // Rows exist only after onPublishersLoaded has assigned mData and set the adapter, so a
        // click never reaches confirmPublisher while mData is null.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                confirmPublisher(position);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        // Cancelling in Volley stops the listeners from being delivered, so no callback later
        // touches the views, dialogs or getActivity() of a stopped fragment.
        Extension.cancelPendingRequests(request_tag_get_publishers);
        Extension.cancelPendingRequests(request_tag_confirm_publisher);
        Extension.cancelPendingRequests(request_tag_add_publisher);
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, so returning from the snaps activity or another screen
        // refreshes the list from the server.
        getPublishers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The item comes from a menu inflated elsewhere; it is only made visible when that menu
        // actually contains it.
        MenuItem item = menu.findItem(R.id.menu_images);
        if(item != null)
            item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        if(item.getItemId() == R.id.menu_images)
        {
            // The snaps screen gets the student and subject ids plus the subject name, which is
            // taken from the host listener rather than the arguments.
            Intent intent = new Intent(getActivity(), SMPublisherSnapsActivity.class);
            intent.putExtra("stud_id", stud_id);
            intent.putExtra("subject_id", subject_id);
            intent.putExtra("subject_name", mListener.getSubjectName());
            startActivity(intent);
            consumed = true;
        }
        else
            consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    //UTILITY FUNCTIONS
    final void showMessage(String title, String msg)
    {
        // Modal message with a single OK button that closes it; used here for parse failures.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    final void showToast(String msg)
    {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag)
    {
        // Each request calls this with true before it is queued and with false in both its success
        // and error listeners, so the progress indicator closes on either outcome.
        if(flag)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void getPublishers()
    {
        // With no connection only a toast is shown and no request is queued, so the busy indicator
        // is never opened.
        if(!Utils.isInternetConnected(getActivity()))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else
        {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_get_publishers,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onPublishersLoaded(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error getting data. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls getParams when it builds the POST body, so the field values are
                    // read at send time, not when the request object is created.
                    Map<String, String> params = new HashMap<>();

                    //ADD PARAMETERS
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("subject_id", String.valueOf(subject_id));
                    params.put("getpublishers", "yes");

                    Utils.dumpParams(URL_get_publishers, params);
                    return params;
                }
            };

            //Make request
            Extension.addToRequestQueue(getActivity(), req, request_tag_get_publishers, false);
        }
    }

    final void onPublishersLoaded(String json)
    {
        try
        {
            // If parsing throws, mData and the adapter keep their previous values and only the
            // error dialog appears.
            mData = JPublisherData.parseJson(json);

            // The adapter shows names from getPublisherNames, while row clicks index
            // mData.publishers, so the two lists must keep the same order and length.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, mData.getPublisherNames());
            mListView.setAdapter(adapter);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            String msg = "JSONException occurred while parsing response from server: " +e.getMessage();
            showMessage("Error", msg);
        }
    }

    //ADD PUBLISHER
    final void addPublisher()
    {
        SingleEditDialog dlg = SingleEditDialog.createInstance("Add Book", getResources().getString(R.string.placeholder_publisher));

        dlg.show(getChildFragmentManager(), "ADD_PUBLISHER_DIALOG", new SingleEditDialog.SingleEditDialogListener() {
            @Override
            public void onClickAddButton(DialogFragment dialog, String text)
            {
                // An empty string is dropped without feedback; a whitespace-only name is not empty
                // and passes on to the confirmation.
                if(!text.isEmpty())
                    confirmAddPublisher(text);
            }
        });
    }

    final void confirmAddPublisher(final String publisherName)
    {
        // Not cancelable, because the choice cannot be undone later; the user has to press No or
        // Yes rather than dismiss the dialog with back.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage("\nBook: " + publisherName + "\n\n(Note: This book will be assigned as your subject syllabus book. This cannot be changed later!)\n\nAdd this book?\n")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes, Add!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        addPublisherToServer(publisherName);
                    }
                })
                .create()
                .show();
    }

    final void addPublisherToServer(final String publisherName)
    {
        if(!Utils.isInternetConnected(getActivity()))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else
        {
            showBusy(true);

            // Sends the typed name as "publisher" together with the student, school, subject and
            // class, flagged with addpublisher=yes.
            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_add_publisher_expert,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onPublisherAdded(publisherName, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error connecting to server. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    //ADD PARAMETERS
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("schoolId", school_id);
                    params.put("subject_id", String.valueOf(subject_id));
                    params.put("publisher", publisherName);
                    params.put("addpublisher", "yes");
                    params.put("stud_class", stud_class);

                    Utils.dumpParams(URL_add_publisher_expert, params);
                    return params;
                }
            };

            //Make request
            Extension.addToRequestQueue(getActivity(), req, request_tag_confirm_publisher, false);
        }
    }

    final void onPublisherAdded(String publisherName, String jsonResponse)
    {
        //Add dummy publisher object and send for confirmation
        JPublisher publisher = new JPublisher(0, publisherName, false, true);
        // Sending it through the same handler as a picked publisher means both paths need the same
        // response fields.
        onPublisherConfirmed(publisher, jsonResponse);
    }

    //CONFIRM PUBLISHER
    final void confirmPublisher(int position)
    {
        // The row position is used directly as an index, so it relies on mData still being the
        // list bound to the adapter; a reload replaces both together.
        final JPublisher pub = mData.publishers.get(position);
        // String.format fills %s with the book name; the default locale only affects formatting
        // and not the text itself.
        String msg = String.format(Locale.getDefault(), "\nYou have selected this book:\n\n%s\n\n(Note: If you confirm, this book will be assigned as your subject syllabus book. This cannot be changed later!\n\nAre you sure to select this book?\n", pub.name);
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes, I Confirm!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog is closed before the request starts so it doesn't sit behind
                        // the progress indicator.
                        dialog.dismiss();
                        sendConfirmationToServer(pub);
                    }
                })
                .create()
                .show();
    }

    final void sendConfirmationToServer(final JPublisher publisher)
    {
        if(!Utils.isInternetConnected(getActivity()))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else
        {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST,
                    URL_confirm_publisher_expert,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onPublisherConfirmed(publisher, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error connecting to server. Check internet connection and try again.");
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    //ADD PARAMETERS
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("schoolId", school_id);
                    params.put("subject_id", String.valueOf(subject_id));
                    // Only the name identifies the chosen book on the server; the JPublisher's
                    // other fields are not sent.
                    params.put("publisher", publisher.name);
                    params.put("confirmpublisher", "yes");
                    params.put("stud_class", stud_class);

                    Utils.dumpParams(URL_confirm_publisher_expert, params);
                    return params;
                }
            };

            //Make request
            Extension.addToRequestQueue(getActivity(), req, request_tag_confirm_publisher, false);
        }
    }

    final void onPublisherConfirmed(JPublisher publisher, String jsonResponse)
    {
        try
        {
            // A successful reply must be a JSON object with an integer book_id and a boolean
            // chapter_addition; for example {"book_id": 12, "chapter_addition": true} leads to
            // onClickPublisher(publisher, 12, true).
            JSONObject root = new JSONObject(jsonResponse);

            int book_id = root.getInt("book_id");
            boolean chapter_addition = root.getBoolean("chapter_addition");

            onClickPublisher(publisher, book_id, chapter_addition);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            String msg = "JSONException occurred while parsing server response: " + e.getMessage();
            showMessage("Error", msg);
            Extension.log(msg);
        }
    }

    final void onClickPublisher(JPublisher pub, int bookId, boolean chapterAddition)
    {
        // Tells the host to set its active tab to -1 and then to refresh its data.
        mListener.setActiveTab(-1);
        mListener.postUpdateData();
    }
}
