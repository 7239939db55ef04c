/*
 * Opens ContactsListActivity from the AIR host activity with the select_single_contact flag set to
 * false; returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.ContactsListActivity;
import com.velritix.ane.AirTWShare.Extension;

//open the screen for selecting contacts
public class SelectContactsFunction extends BaseFunction {

    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        Extension.log("SelectContacts ()");
        mContext = context.getActivity();
        Intent intent = new Intent(mContext, ContactsListActivity.class);
        // False tells ContactsListActivity that selection is not limited to one contact;
        // SelectSingleContactFunction opens the same screen with true.
        intent.putExtra("select_single_contact",false);
        context.getActivity().startActivity(intent);
        return null;
    }
}
