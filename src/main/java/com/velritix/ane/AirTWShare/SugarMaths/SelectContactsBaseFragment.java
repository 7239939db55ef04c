package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the phone contacts of the device (one row per number) for the contact picker screens.
 * In single mode a tap picks the contact; otherwise rows are checked and the send button hands
 * the checked names and numbers, each comma-separated, to the host. The WhatsApp button shares the
 * host's message of its type through WhatsApp. The host activity must implement
 * OnBaseContactsInteractionListener.
 */
public class SelectContactsBaseFragment extends ListFragment {

    private static final String URL_get_whatsapp_message = "https://www.learnapp.example/api/get_whatsapp_message.php";
    private static final String request_tag = "tag_request_whatsapp_message";

    private OnBaseContactsInteractionListener mListener;

    private final List<ContactItem> mAllContacts = new ArrayList<>();
    private final List<ContactItem> mShownContacts = new ArrayList<>();
    private ArrayAdapter<ContactItem> mAdapter;
    private String mSearchQuery = null;

    private Button btnSend;
    private Button btnWhatsapp;

    /**
     * One phone number of a contact.
     */
    protected static class ContactItem {
        long contactId;
        String name;
        String number;
        boolean selected;

        ContactItem(long contactId, String name, String number) {
            this.contactId = contactId;
            this.name = name;
            this.number = number;
        }

        @Override
        public String toString() {
            return name + "\n" + number;
        }
    }

    //region listener hooks (AddStudentsFragment answers them from its own listener)

    protected void attachListener(Context context) {
        if (!(context instanceof OnBaseContactsInteractionListener)) {
            String msg = context.toString() + " must implement OnBaseContactsInteractionListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (OnBaseContactsInteractionListener) context;
    }

    protected boolean isSelectSingleContact() {
        return mListener.isSelectSingleContact();
    }

    /**
     * The most rows that can be checked at once; 0 means no limit.
     */
    protected int getMaxSelectContacts() {
        return 0;
    }

    protected String getSendButtonTitle() {
        return mListener.getSendButtonTitle();
    }

    protected boolean showWhatsappButton() {
        return mListener.showWhatsappButton();
    }

    protected void onContactSelected(Uri contactUri, String displayName) {
        mListener.onContactSelected(contactUri, displayName);
    }

    protected void onMultipleContactsSelected(String namesArray, String numbersArray) {
        mListener.onMultipleContactsSelected(namesArray, numbersArray);
    }

    protected void onSelectionCleared() {
        mListener.onSelectionCleared();
    }

    //endregion

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getActivity();
        int pad = Utils.dpToPx(8);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // ListFragment finds the list and its empty view by these framework ids.
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView empty = new TextView(context);
        empty.setId(android.R.id.empty);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(pad, pad, pad, pad);
        empty.setText("No contacts found.");
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(pad, pad, pad, pad);
        buttons.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        btnWhatsapp = new Button(context);
        btnWhatsapp.setText("WhatsApp");
        buttons.addView(btnWhatsapp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWhatsapp();
            }
        });

        btnSend = new Button(context);
        buttons.addView(btnSend, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSend();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean single = isSelectSingleContact();
        getListView().setChoiceMode(single ? AbsListView.CHOICE_MODE_NONE : AbsListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<>(getActivity(),
                single ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice,
                mShownContacts);
        setListAdapter(mAdapter);

        btnSend.setText(getSendButtonTitle());
        btnSend.setVisibility(single ? View.GONE : View.VISIBLE);
        btnWhatsapp.setVisibility(showWhatsappButton() ? View.VISIBLE : View.GONE);

        loadContacts();
    }

    @Override
    public void onStop() {
        Extension.cancelPendingRequests(request_tag);
        Progressor.dismiss(getActivity());
        super.onStop();
    }

    /**
     * Shows only contacts whose name or number contains the query (case ignored); null or empty
     * shows all.
     */
    public void setSearchQuery(String query) {
        mSearchQuery = query;
        if (mAdapter != null)
            applyFilter();
    }

    /**
     * Unchecks every contact and tells the host.
     */
    public void clearSelection() {
        for (ContactItem item : mAllContacts)
            item.selected = false;
        if (mAdapter != null) {
            getListView().clearChoices();
            mAdapter.notifyDataSetChanged();
        }
        onSelectionCleared();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ContactItem item = mAdapter.getItem(position);
        if (isSelectSingleContact()) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.contactId);
            onContactSelected(contactUri, item.name);
            return;
        }

        boolean checked = l.isItemChecked(position);
        int max = getMaxSelectContacts();
        if (checked && max > 0 && getSelectedContacts().size() >= max) {
            l.setItemChecked(position, false);
            showToast(String.format(Locale.getDefault(), "You can select up to %d contacts.", max));
            return;
        }
        item.selected = checked;
    }

    final List<ContactItem> getSelectedContacts() {
        List<ContactItem> selected = new ArrayList<>();
        for (ContactItem item : mAllContacts)
            if (item.selected)
                selected.add(item);
        return selected;
    }

    final void onClickSend() {
        List<ContactItem> selected = getSelectedContacts();
        if (selected.size() < 1) {
            showToast("Select at least one contact.");
            return;
        }

        // e.g. "Ann,Bob" and "98450 12345,99000 11111"; commas inside a name are dropped so the
        // lists stay aligned.
        StringBuilder names = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < selected.size(); i++) {
            if (i > 0) {
                names.append(",");
                numbers.append(",");
            }
            names.append(selected.get(i).name.replace(",", " "));
            numbers.append(selected.get(i).number.replace(",", ""));
        }
        onMultipleContactsSelected(names.toString(), numbers.toString());
    }

    /**
     * Gets the host's message of its type from the server and shares it through WhatsApp.
     */
    final void onClickWhatsapp() {
        if (!Utils.whatsappInstalled(getActivity())) {
            Utils.showMessage(getActivity(), "Info", "Whats App is not installed! Install Whats App and try again.");
            return;
        }
        if (!Utils.isInternetConnected(getActivity())) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        final String teacherId = mListener.getTeacherId();
        final String messageType = mListener.getMessageType();

        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_whatsapp_message,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Extension.log("SUCCESS.RESPONSE: " + response);
                        shareOnWhatsapp(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        showToast("Error connecting to server. Check internet connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("teacher_id", teacherId == null ? "" : teacherId);
                params.put("msg_type", messageType);
                params.put("getmessage", "yes");
                Utils.dumpParams(URL_get_whatsapp_message, params);
                return params;
            }
        };
        Extension.addToRequestQueue(getActivity(), req, request_tag, false);
    }

    final void shareOnWhatsapp(String message) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.setPackage(Utils.getWhatsAppPackageName());
        startActivity(share);
    }

    /**
     * Reads every phone number of the device's contacts, sorted by name.
     */
    final void loadContacts() {
        mAllContacts.clear();
        String[] projection = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER};
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI, projection, null, null,
                    Phone.DISPLAY_NAME + " ASC");
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(Phone.CONTACT_ID);
                int nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                int numberIdx = cursor.getColumnIndex(Phone.NUMBER);
                while (cursor.moveToNext()) {
                    String number = cursor.getString(numberIdx);
                    if (number == null || number.trim().length() < 1)
                        continue;
                    String name = cursor.getString(nameIdx);
                    mAllContacts.add(new ContactItem(cursor.getLong(idIdx), name == null ? number : name, number.trim()));
                }
            }
        } catch (SecurityException sex) {
            Extension.log("No permission to read contacts: " + sex.getMessage());
            showToast("Allow the app to read your contacts and try again.");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        applyFilter();
    }

    final void applyFilter() {
        mShownContacts.clear();
        String q = mSearchQuery == null ? "" : mSearchQuery.trim().toLowerCase(Locale.getDefault());
        for (ContactItem item : mAllContacts) {
            if (q.length() < 1
                    || item.name.toLowerCase(Locale.getDefault()).contains(q)
                    || item.number.contains(q))
                mShownContacts.add(item);
        }
        mAdapter.notifyDataSetChanged();

        // The list's check marks follow the shown rows, so they are set again from the items.
        ListView lv = getListView();
        lv.clearChoices();
        if (!isSelectSingleContact()) {
            for (int i = 0; i < mShownContacts.size(); i++)
                lv.setItemChecked(i, mShownContacts.get(i).selected);
        }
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
     * Implemented by the contact picker activities.
     */
    public interface OnBaseContactsInteractionListener {

        boolean isSelectSingleContact();

        boolean showWhatsappButton();

        String getSendButtonTitle();

        /**
         * The teacher the WhatsApp message is for ("" when there is none).
         */
        String getTeacherId();

        /**
         * Which message the WhatsApp button shares, e.g. "testimonial", "referapp".
         */
        String getMessageType();

        void onContactSelected(Uri contactUri, String displayName);

        void onMultipleContactsSelected(String namesArray, String numbersArray);

        void onSelectionCleared();
    }
}
