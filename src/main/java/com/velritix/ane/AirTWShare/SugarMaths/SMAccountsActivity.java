/*
 * Shows the accounts tied to one student id in a two-line list and lets the user add or edit them
 * in a dialog, keeping the list in step with a remote service through Volley POST requests.
 * onCreate reads the id, builds the adapter and starts a load. Each request shows a busy dialog,
 * hides it in both listeners, and on success hands off to its own handler (onAccountsLoaded,
 * onAccountSaved, onAccountUpdated), which updates mData and the adapter. Class labels are stored
 * without their "Class " prefix, and the adapter adds it back for display. The switch-user action
 * finishes with RESULT_OK after sending a status event, while Back finishes with RESULT_CANCELED.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JStudAccount;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own list click listener, so tapping a row opens the edit dialog for that
 * position.
 */
public class SMAccountsActivity extends ListActivity implements AdapterView.OnItemClickListener {

    // Tag used to cancel the request
    private static final String request_get_accounts = "request_tag_get_accounts";
    private static final String request_add_account = "request_tag_add_account";
    private static final String request_update_account = "request_tag_update_account";

    /**
     * All three endpoints are called with POST, and their form fields come from each request's
     * getParams override.
     */
    private static final String URL_get_accounts = "https://www.school-app.example/api/getaccounts.php";
    private static final String URL_add_account = "https://www.school-app.example/api/addaccount.php";
    private static final String URL_update_account = "https://www.school-app.example/api/updateaccount.php";

    /**
     * Id taken from the launching intent, or 0 when the extra is absent. It is sent as the owner
     * id when loading and adding accounts, but not when updating one.
     */
    private int stud_id;

    /**
     * Parsed accounts that the handlers update alongside the adapter. onAccountsLoaded replaces
     * the list on every load.
     */
    List<JStudAccount> mData;
    AccountsAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_accounts);

        final Intent intent = getIntent();
        // Must be read before getAccounts runs below, because getParams sends this value.
        stud_id = intent.getIntExtra("stud_id", 0);

        this.setTitle("ACCOUNTS");

        Button btnAddAccount = (Button)findViewById(R.id.btnAddAccount);

        btnAddAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty string opens the add dialog with a blank name field, since
                // onClickAddAccount only prefills a non-empty name.
                onClickAddAccount("");
            }
        });

        mData = new ArrayList<JStudAccount>();

        // simple_list_item_2 supplies the text1 and text2 views that AccountsAdapter.getView fills
        // with the name and the class.
        mAdapter = new AccountsAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, mData);

        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(this);

        // The list is loaded only here, so it is not refreshed when the activity comes back to the
        // foreground.
        getAccounts();
    }

    @Override
    public void onBackPressed() {

        // RESULT_CANCELED lets the caller tell Back apart from the switch-user path, which
        // finishes with RESULT_OK.
        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // All three tags are cancelled so that Volley delivers no response to this activity after
        // it is destroyed. The accounts are loaded only in onCreate, so a request pending when the
        // screen merely stops goes on, and its listener dismisses the busy dialog.
        Extension.cancelPendingRequests(request_get_accounts);
        Extension.cancelPendingRequests(request_add_account);
        Extension.cancelPendingRequests(request_update_account);
        Progressor.dismiss(this);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.accounts_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_switch_user);

        if(item != null) {

            View actionView = item.getActionView();

            // The menu item uses a custom action view, and this image inside it is what the user
            // actually taps.
            ImageView iv = (ImageView)actionView.findViewById(R.id.action_btn_switch_user);
            iv.setClickable(true);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A custom action view takes the tap itself, so the menu's own selection
                    // callback would not fire. Forwarding the item here sends the image tap
                    // through the same switch-user handling.
                    onOptionsItemSelected(item);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    // THIS GETS CALLED IN EVERY CALL TO invalidateOptionsMenu()
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.menu_switch_user);

        item.setVisible(false);

        if(item != null) {

            if(mAdapter != null) {

                // The switch-user action is offered only when there is more than one account. For
                // example, a count of 2 shows it, and a count of 1 or 0 hides it.
                item.setVisible( (mAdapter.getCount() > 1) ? true : false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if(itemId == R.id.menu_switch_user) {

            dispatchSwitchUserEvent();
        }

        // The superclass result is returned even after the switch-user item is handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row position is used directly as the adapter index for editing.
        onClickEditAccount(position);
    }

    /**
     * Sends a "SWITCH_USER" status event whose level string is the current account count, for
     * example "3", then closes the screen with RESULT_OK.
     */
    final void dispatchSwitchUserEvent() {

        int count = mAdapter != null ? mAdapter.getCount() : 0;
        Extension.getContext().dispatchStatusEventAsync("SWITCH_USER", String.valueOf(count));

        setResult(RESULT_OK);
        finish();
    }

    final void showToast(String msg) {

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both branches go through Progressor. Each request calls this with true before queueing and
     * with false in both its success and error listeners.
     */
    final void showBusy(boolean flag) {

        if (flag) {

            Progressor.show(this, "", "Please wait...");
        } else {

            Progressor.dismiss();
        }
    }

    final void showMessage(String title, String msg) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Fetches every account for stud_id. With no connection it only shows a toast, and the list
     * keeps whatever it already holds. A network error is only logged after the busy dialog is
     * hidden.
     */
    final void getAccounts() {

        if(!Utils.isInternetConnected(this)) {

            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else {

            showBusy(true);

            StringRequest request = new StringRequest(Request.Method.POST, URL_get_accounts,
                    // Success Response
                    new Response.Listener<String>() {
                        @Override public void onResponse(String response) {

                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            // The busy dialog is hidden before parsing, so it is already gone if
                            // onAccountsLoaded then shows an error dialog.
                            onAccountsLoaded(response);
                        }
                    },
                    // Error Response
                    new Response.ErrorListener() {
                        @Override public void onErrorResponse(VolleyError error) {

                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();

                    // PHP Variables
                    params.put("stud_id", String.valueOf(stud_id));
                    // Sent as a literal "yes" flag alongside the owner id.
                    params.put("getaccounts", "yes");

                    Utils.dumpParams(URL_get_accounts, params);

                    return params;
                }
            };

            // The tag lets onDestroy cancel this request if it is still pending.
            Extension.addToRequestQueue(this, request, request_get_accounts, false);

        } // isInternetConnected
    }

    /**
     * Expects a JSON object holding an "accounts" array. Each element is converted by
     * JStudAccount.parseJsonObject, and elements that come back null are skipped.
     */
    final void onAccountsLoaded(String json_data) {

        mData = new ArrayList<JStudAccount>();

        try {

            JSONObject jResult = new JSONObject(json_data);

            // A missing "accounts" key or a body that is not JSON throws JSONException and goes to
            // the catch below.
            JSONArray jsonAccounts = jResult.getJSONArray("accounts");

            JStudAccount jStudAcct;

            for(int i = 0; i < jsonAccounts.length(); i++) {

                jStudAcct = JStudAccount.parseJsonObject(jsonAccounts.getJSONObject(i));

                if(jStudAcct != null) {

                    mData.add(jStudAcct);
                }
            }

            // The adapter is cleared only after every entry has parsed, so a JSONException leaves
            // it showing its previous rows.
            mAdapter.clear();
            mAdapter.addAll(mData);
            mAdapter.notifyDataSetInvalidated();

            // Reruns onPrepareOptionsMenu so the switch-user action matches the new account count.
            invalidateOptionsMenu();

        } catch (JSONException e) {

            // The exception text is shown as the dialog message.
            String msg = e.getMessage();

            showMessage("Error", msg);
        }
    }

    /**
     * Opens the shared account dialog retitled "Edit Account", prefilled with the stored name and
     * class of the row at position. Nothing happens when the adapter returns null for that
     * position.
     */
    final void onClickEditAccount(final int position) {

        final JStudAccount currentAccount = mAdapter.getItem(position);

        if(currentAccount != null) {

            final String name = currentAccount.name;
            final String cls = currentAccount.cls;

            LayoutInflater inflater = LayoutInflater.from(this);

            View v = inflater.inflate(R.layout.dialog_add_account, null);

            TextView textDialogTitle = (TextView) v.findViewById(R.id.textDialogTitle);
            textDialogTitle.setText("Edit Account");

            final EditText editName = (EditText) v.findViewById(R.id.editName);
            final Spinner spinnerClass = (Spinner) v.findViewById(R.id.spinnerClass);

            editName.setText(name);

            // Stored classes lack the "Class " prefix, so each entry is stripped before comparing.
            // For example, an entry "Class 5" becomes "5" and matches a stored cls of "5". When
            // nothing matches, the spinner keeps its default selection.
            String[] array_classes = getResources().getStringArray(R.array.classes);

            for (int i = 0; i < array_classes.length; i++) {

                String c = array_classes[i].replace("Class ", "");

                if (TextUtils.equals(cls, c)) {

                    // The first matching index wins, and the loop stops there.
                    spinnerClass.setSelection(i, true);

                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.cancel();

                    showToast("Changes discarded!");
                }
            });

            builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The dialog is closed before validating, so a failed check is reported by
                    // showError, which reopens the edit dialog.
                    dialog.dismiss();

                    String n = editName.getText().toString();
                    // Only an empty name is rejected; whitespace alone passes this check.
                    if(n.isEmpty()) {

                        showError(position, "\nPLEASE ENTER A VALID NAME!\n");
                    }
                    else {

                        String c = spinnerClass.getSelectedItem().toString();

                        // Spinner entries starting with "--" count as a placeholder rather than a
                        // real class.
                        if(c.startsWith("--")) {

                            showError(position,"\nPLEASE SELECT A VALID CLASS!\n");
                        }
                        else {

                            updateAccount(position, n, c);
                        }
                    }
                }
            });

            builder.create().show();
        }
    }

    /**
     * Opens the account dialog titled "Add Account". The name argument prefills the name field
     * when it is not empty, and the class spinner always starts at its default.
     */
    final void onClickAddAccount(final String name) {

        LayoutInflater inflater = LayoutInflater.from(this);

        View v = inflater.inflate(R.layout.dialog_add_account, null);

        TextView textDialogTitle = (TextView) v.findViewById(R.id.textDialogTitle);
        textDialogTitle.setText("Add Account");

        final EditText editName = (EditText) v.findViewById(R.id.editName);
        final Spinner spinnerClass = (Spinner) v.findViewById(R.id.spinnerClass);

        if(!name.isEmpty()) {

            editName.setText(name);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();

                showToast("Changes discarded!");
            }
        });

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();

                // This local shadows the method's name parameter and holds the typed text.
                String name = editName.getText().toString();
                String cls = spinnerClass.getSelectedItem().toString();

                if(name.isEmpty()) {

                    showError(name, "\nPLEASE ENTER A VALID NAME!\n");
                }
                else if(cls.startsWith("--")) {

                    showError(name, "\nPLEASE SELECT A VALID CLASS!\n");
                }
                else {

                    saveAccount(name, cls);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Error dialog for the add flow. It cannot be cancelled, so the user must press Ok, which
     * reopens the add dialog prefilled with the given name.
     */
    final void showError(final String name, String errorMsg) {

         new AlertDialog.Builder(this)
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();

                            onClickAddAccount(name);
                        }
                    }).create().show();
    }

    /**
     * Error dialog for the edit flow. Ok reopens the edit dialog for the same position, which
     * reloads the stored name and class rather than the text the user had typed.
     */
    final void showError(final int position, String errorMsg) {

        new AlertDialog.Builder(this)
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();

                            onClickEditAccount(position);
                        }
                    }).create().show();
    }

    /**
     * Posts a new account under the activity's stud_id. cls is sent exactly as selected, prefix
     * included, and on success onAccountSaved adds the account locally.
     */
    final void saveAccount(final String name, final String cls) {

        if(!Utils.isInternetConnected(SMAccountsActivity.this)) {

            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else {

            showBusy(true);

            StringRequest request = new StringRequest(Request.Method.POST, URL_add_account,
                    // Success Response
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {

                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            onAccountSaved(name, cls, response);
                        }
                    },
                    // Error Response
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();

                    // PHP Variables
                    params.put("stud_id", String.valueOf(stud_id));
                    // The name is sent under "contactname" here, while updateAccount sends it
                    // under "cert_name".
                    params.put("contactname", name);
                    params.put("stud_class", cls);

                    Utils.dumpParams(URL_add_account, params);

                    return params;
                }

            };

            Extension.addToRequestQueue(this, request, request_add_account, false);

        } // isInternetConnected
    }

    /**
     * Builds the new account from the server's reply and appends it to both mData and the adapter,
     * then refreshes the menu and tells the extension that an account was added.
     */
    final void onAccountSaved(final String name, String cls, String response) {

        // Strips the display prefix so the value matches the stored form. For example, "Class 7"
        // becomes "7", which getView shows again as "Class 7".
        cls = cls.replace("Class ", "");

        // The response body must be a plain integer, which becomes the new account's id. This
        // local shadows the activity's stud_id field and leaves the field unchanged.
        int stud_id = Integer.parseInt(response);

        JStudAccount account = new JStudAccount(stud_id, name, cls);

        mData.add(account);
        mAdapter.add(account);
        mAdapter.notifyDataSetInvalidated();

        // A second account can make the switch-user action appear.
        invalidateOptionsMenu();

        // Called after the adapter add, so the count in the event already includes the new
        // account.
        dispatchAccountAddedEvent();
    }

    /**
     * Sends an "ACCOUNT_ADDED" status event whose level string is the adapter's current count, or
     * "0" when there is no adapter.
     */
    final void dispatchAccountAddedEvent() {

        int count = mAdapter != null ? mAdapter.getCount() : 0;
        Extension.getContext().dispatchStatusEventAsync("ACCOUNT_ADDED", String.valueOf(count));
    }

    /**
     * Posts changes to the account at position, identified by that account's own stud_id rather
     * than the activity's. Success applies them locally through onAccountUpdated.
     */
    final void updateAccount(final int position, final String name, final String cls) {

        if(!Utils.isInternetConnected(SMAccountsActivity.this)) {

            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else {

            // The id is read when the request is built, so getParams uses it even if the list
            // changes before the request is sent.
            final int id = mAdapter.getItem(position).stud_id;

            showBusy(true);

            StringRequest request = new StringRequest(Request.Method.POST, URL_update_account,
                    // Success Response
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {

                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);

                            // The response body is only logged. The local copy is updated with the
                            // values the user submitted.
                            onAccountUpdated(position, name, cls);
                        }
                    },
                    // Error Response
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            showBusy(false);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                        }
                    })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();

                    // PHP Variables
                    params.put("stud_id", String.valueOf(id));
                    // The name goes under "cert_name" for updates, unlike the "contactname" field
                    // used when adding.
                    params.put("cert_name", name);
                    params.put("stud_class", cls);
                    params.put("updateacc", "yes");

                    Utils.dumpParams(URL_update_account, params);

                    return params;
                }
            };

            Extension.addToRequestQueue(this, request, request_update_account, false);

        } // isInternetConnected
    }

    /**
     * Applies a successful edit to the row at position in both mData and the adapter. The position
     * must still be valid in both, since get and getItem are called without checks.
     */
    final void onAccountUpdated(final int position, final String name, String cls) {

        // Same prefix removal as in onAccountSaved, so the stored class stays in its unprefixed
        // form.
        cls = cls.replace("Class ", "");

        mData.get(position).name = name;
        mData.get(position).cls = cls;

        mAdapter.getItem(position).name = name;
        mAdapter.getItem(position).cls = cls;

        // The options menu is not refreshed here because an edit does not change the account
        // count.
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Two-line row adapter that shows the account name and the class label with "Class " restored.
     */
    private class AccountsAdapter extends ArrayAdapter<JStudAccount> {

        public AccountsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull List<JStudAccount> objects) {

            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // The superclass recycles or inflates the row view. The text it writes into text1 is
            // then replaced by the fields set below.
            View v = super.getView(position, convertView, parent);

            TextView text1 = (TextView)v.findViewById(android.R.id.text1);
            TextView text2 = (TextView)v.findViewById(android.R.id.text2);

            JStudAccount account = getItem(position);

            text1.setText(account.name);

            // Stored classes lack the prefix, so it is added back for display. For example, a cls
            // of "5" is shown as "Class 5".
            String cls = "Class " + account.cls;

            text2.setText(cls);

            return v;
        }
    }
}
