/*
 * Hosts a contacts list fragment and turns a tapped contact into a confirmed name and phone
 * number. On creation it needs the extension context and reads two flags from the launching
 * intent. When launched by a search, it passes the query to the fragment and retitles the screen.
 * Picking a contact looks up its numbers and asks for confirmation, showing the first one. On YES
 * it either returns the pair as an activity result or sends it as a CONTACT_SELECTED status event.
 * The single-select flag and a referrals-done check decide what Back does.
 */
package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactsListActivity extends FragmentActivity implements ContactsListFragment.OnContactsInteractionListener {

    private static final String TAG = "ContactsListActivity";
    /**
     * Set in onCreate; when it is null the activity finishes at once and nothing else is set up.
     */
    public ExtensionContext _context;

    private boolean isSearchResultView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = Extension.getContext();
        if (_context == null) {
            Extension.log("ExtensionContext is null! exiting...");
            finish();
        } else {
            Intent intent = getIntent();

            // Both flags stay false when their extra is absent. select_single_contact reaches the
            // fragment through isSelectSingleContact.
            if (intent.hasExtra("select_single_contact"))
                _select_single_contact = intent.getBooleanExtra("select_single_contact", false);

            if (intent.hasExtra("return_to_android"))
                _return_to_android = intent.getBooleanExtra("return_to_android", false);

            setContentView(R.layout.activity_main);

            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {

                String searchQuery = getIntent().getStringExtra(SearchManager.QUERY);

                // The fragment comes from the layout, so setContentView has to run before this
                // lookup.
                ContactsListFragment mContactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.contact_list);

                // Marks this instance as a results screen, so onSearchRequested will not start
                // another search on top of it.
                isSearchResultView = true;
                mContactsListFragment.setSearchQuery(searchQuery);

                // The title resource is looked up by name through the extension context and
                // formatted with the query.
                String title = getString(_context.getResourceId("string.contacts_list_search_results_title"), searchQuery);

                setTitle(title);
            }
        }

    }

    private boolean _return_to_android = false;

    @Override
    public void onContactSelected(final Uri contactUri, final String contactName) {

        List<String> phones = getPhoneNumbers(contactUri);
        for (String phone : phones) {
            Extension.log("PHONE NUMBER: " + phone);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog text is the name alone, or the name, a newline and the first number. A
        // contact with two numbers shows only the first, and that is the number returned.
        String _msg = contactName;
        String _phone = "";

        if (phones.size() > 0) {
            _phone = phones.get(0);
            _msg += '\n';
            _msg += _phone;
        }
        // When the contact has no number this stays empty, and the event payload ends in the
        // separator, e.g. "Name-$-".
        final String phoneNumber = _phone;
        builder.setTitle("Confirm?").setMessage(_msg);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In return_to_android mode the pair goes back to the calling Android activity
                // through setResult. Otherwise name and number are joined with "-$-" and sent as a
                // status event.
                if (_return_to_android) {
                    Intent data = new Intent();
                    data.putExtra("contact_name", contactName);
                    data.putExtra("contact_number", phoneNumber);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    Extension.getContext().dispatchStatusEventAsync("CONTACT_SELECTED", contactName + "-$-" + phoneNumber);
                    finish();
                }
            }
        });

        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Uses two queries: the first reads the contact's id and has-phone flag from contactUri, the
     * second reads every number whose CONTACT_ID matches that id. A contact without numbers, or a
     * URI that matches no row, yields an empty list.
     */
    public List<String> getPhoneNumbers(Uri contactUri) {
        Log.e("ContactsListActivity", "getPhoneNumbers()-contactUri: " + contactUri.toString());
        List<String> phones = new ArrayList<String>();

        Cursor cursor;

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };

        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

        cursor = getContentResolver().query(contactUri, projection, null, null, null);

        if (cursor.moveToFirst()) {
            String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            // The flag is read as text and parsed; only a value above zero triggers the phone
            // query.
            int hasPhoneNumber = Integer.parseInt((cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))));

            if (hasPhoneNumber > 0) {

                Cursor phoneCursor;
                String phoneNumber;

                phoneCursor = getContentResolver().query(PhoneCONTENT_URI, null,
                        Phone_CONTACT_ID + " = ?", new String[]{contact_id}, null);

                // Numbers are added in cursor order, and that order decides which one
                // onContactSelected shows and returns.
                while (phoneCursor.moveToNext()) {
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                    phones.add(phoneNumber);
                }
                phoneCursor.close();

            }

        }

        cursor.close();

        return phones;

    }

    /**
     * There is nothing to do when the fragment clears its selection.
     */
    @Override
    public void onSelectionCleared() {

    }

    private boolean _select_single_contact = false;

    @Override
    public boolean isSelectSingleContact() {
        return _select_single_contact;
    }

    @Override
    public boolean onSearchRequested() {
        return !isSearchResultView && super.onSearchRequested();
    }

    @Override
    public void onBackPressed() {
        // In single-select mode, leaving is always allowed and is reported as CONTACT_CANCELLED.
        // Otherwise Back is swallowed with a toast until Utils reports the referrals as done.
        if(isSelectSingleContact()) {
            Extension.getContext().dispatchStatusEventAsync("CONTACT_CANCELLED","CANCELLED");
            super.onBackPressed();
        } else if(!Utils.getReferralsDone(this)) {
            Toast.makeText(this, "Please refer at least 5 contacts to proceed!", Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }
}
