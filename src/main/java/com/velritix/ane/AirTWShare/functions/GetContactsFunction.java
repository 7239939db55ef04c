/*
 * Queries the phone-number rows of the device contacts for display name and number, and returns
 * them to ActionScript as an array of objects with CONTACT_NAME and PHONE_NUMBER properties. Rows
 * whose number is missing or at most four characters long are skipped, and only the first
 * qualifying row for each display name is kept. A cursor-state or FRE exception stops the loop,
 * and whatever array was built so far is still returned.
 */
package com.velritix.ane.AirTWShare.functions;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.HashMap;
import java.util.Map;

public class GetContactsFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // Null selection and sort order ask for every phone row in the provider's default order.
        Cursor people = context.getActivity().getContentResolver().query(uri, projection, null, null, null);

        int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        FREArray contacts = null;
        int contactIndex = 0;
        people.getCount();
        // Used only as a set of display names already emitted; every value stored is an empty
        // string.
        Map<String, String> data = new HashMap<String,String>();

        try {
            contacts = FREArray.newArray(0);
            if (people.moveToFirst()) {
                do
                {
                    String name = people.getString(indexName);
                    String number = people.getString(indexNumber);
                    // skip short numbers and names already added
                    if (number == null || number.isEmpty() || number.length() <= 4 || data.containsKey(name))
                        continue;

                    // Recording the name makes later rows with the same name skip; e.g. Ann/12345
                    // then Ann/67890 yields only Ann/12345, while Bob/911 never gets here because
                    // its number has three characters.
                    data.put(name, "");
                    FREObject contact = FREObject.newObject("Object",null);
                    contact.setProperty("CONTACT_NAME",FREObject.newObject(name));
                    contact.setProperty("PHONE_NUMBER",FREObject.newObject(number));
                    // The array starts at length 0 and grows by one before each write, so
                    // setObjectAt always targets an index that exists.
                    contacts.setLength(contactIndex+1);
                    contacts.setObjectAt(contactIndex++, contact);
                }
                while (people.moveToNext());
            }
        }catch (IllegalStateException x){
            // A failure mid-loop leaves the partly filled array to be returned, or null if
            // FREArray.newArray itself failed.
            x.printStackTrace();
        }catch (FRETypeMismatchException x){
            x.printStackTrace();
        }catch (FREInvalidObjectException x){
            x.printStackTrace();
        }catch (FREASErrorException x){
            x.printStackTrace();
        }catch (FRENoSuchNameException x){
            x.printStackTrace();
        }catch (FREWrongThreadException x){
            x.printStackTrace();
        }catch (FREReadOnlyException x){
            x.printStackTrace();
        }
        // Closed after the catch blocks so the cursor is released even when the loop stopped
        // early.
        people.close();
        return contacts;
    }
}
