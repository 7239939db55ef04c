package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * This activity is to display list of contacts and present user to select contacts
 * from the list.
 */
public abstract class SelectContactsBaseActivity extends FragmentActivity
        implements SelectContactsBaseFragment.OnBaseContactsInteractionListener {
    private boolean isSearchResultView = false;
    private boolean _select_single_contact = false;
    private boolean _return_to_android = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below depends on the extension context. When it is null the activity finishes
        // without setting any layout.
        if (Extension.getContext() == null) {
            Extension.log("ExtensionContext is null! exiting...");
            finish();

        } else {
            Intent intent = getIntent();
            // Both flags keep their false defaults unless the launching intent carries the extra.
            if (intent.hasExtra("select_single_contact"))
                _select_single_contact = intent.getBooleanExtra("select_single_contact", false);

            if (intent.hasExtra("return_to_android"))
                _return_to_android = intent.getBooleanExtra("return_to_android", false);

            setContentView(R.layout.smac_select_contacts_base);

            // In case of search intent, display search result.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                String searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
                // The fragment comes from the layout, so setContentView must run before this
                // lookup. Unlike clearSelection, this path does not check it for null.
                SelectContactsBaseFragment mContactsListFragment =
                        (SelectContactsBaseFragment) getSupportFragmentManager().findFragmentById(R.id.contact_list);
                isSearchResultView = true;
                mContactsListFragment.setSearchQuery(searchQuery);
                String title = getString(R.string.contacts_list_search_results_title, searchQuery);
                setTitle(title);
            }
        }
    }

    public boolean isSelectSingleContact() {
        return _select_single_contact;
    }

    public boolean showWhatsappButton() {
        return true;
    }

    public String getSendButtonTitle() {
        return "Send";
    }

    @Override
    public boolean onSearchRequested() {
        // Don't allow another search if this activity is displaying a
        // search result
        return !isSearchResultView && super.onSearchRequested();
    }

    /**
     * When the list fragment cannot be found this only logs, and the selection is left as it is.
     */
    protected void clearSelection() {
        SelectContactsBaseFragment fragment =
                (SelectContactsBaseFragment) getSupportFragmentManager().findFragmentById(R.id.contact_list);

        if (fragment != null) {
            fragment.clearSelection();

        } else {
            Extension.log("FAILED TO FIND FRAGMENT: SelectContacsBaseFragment!!!!!!!");
        }
    }

    /**
     * Fetches phone numbers for contacts.
     */
    public List<String> getPhoneNumbers(Uri contactUri) {
        // Returns every number stored for one contact, unformatted and with duplicates kept. The
        // list is empty when the contact row is not found or the contact has no numbers.
        List<String> phones = new ArrayList<String>();

        Uri PhoneCONTENT_URI = Phone.CONTENT_URI;
        String Phone_CONTACT_ID = Phone.CONTACT_ID;
        String NUMBER = Phone.NUMBER;

        String[] projection = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};

        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);

        // Read the contacts ph number
        if (cursor.moveToFirst()) {
            // Only the first row is read, so contactUri is expected to name a single contact.
            String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            // HAS_PHONE_NUMBER is read as a string and parsed. Any value above 0 means phone rows
            // exist for this contact.
            int hasPhoneNumber = Integer.parseInt(
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

            if (hasPhoneNumber > 0) {
                // The contact id is passed as a selection argument rather than joined into the
                // selection text.
                Cursor phoneCursor = getContentResolver().query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?",
                        new String[]{contact_id}, null);
                while (phoneCursor.moveToNext()) {
                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                    phones.add(phoneNumber);
                }
                phoneCursor.close();
            }
        }
        cursor.close();

        return phones;
    }

    /**
     * Abstract method to be implemented in inherited activity, for custom contact selected
     * behavior.
     *
     * @param contactUri selected contact uri.
     * @param displayName selected contact name.
     */
    public abstract void onContactSelected(Uri contactUri, String displayName);

    /**
     * Abstract method to be implemented in inherited activity, for custom contacts selected
     * behavior.
     *
     * @param namesArray   selected contact names.
     * @param numbersArray selected contact mobile numbers.
     */
    public abstract void onMultipleContactsSelected(String namesArray, String numbersArray);

    /**
     * Abstract method to be implemented in inherited activity, called when the selection
     * is cleared.
     */
    @Override
    public abstract void onSelectionCleared();
}
