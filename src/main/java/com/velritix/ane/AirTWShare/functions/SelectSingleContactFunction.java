/*
 * Opens ContactsListActivity from the AIR host activity with the select_single_contact flag set to
 * true; returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.ContactsListActivity;
import com.velritix.ane.AirTWShare.Extension;

//launch the screen for selecting a single contact
public class SelectSingleContactFunction extends BaseFunction {

    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        Extension.log("SelectSingleContactFunction()");
        mContext = context.getActivity();

        Intent intent = new Intent(mContext, ContactsListActivity.class);
        // True tells the shared ContactsListActivity to limit selection to one contact;
        // SelectContactsFunction passes false to the same screen.
        intent.putExtra("select_single_contact",true);
        context.getActivity().startActivity(intent);

        return null;
    }
}
