/*
 * Starts MyOrgsListActivity from the AIR host activity; the arguments are ignored and null is
 * returned.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsListActivity;

public class MyOrganisationsFunction extends BaseFunction {

    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        Extension.log("MyOrganisationsFunction()");
        mContext = context.getActivity();

        Intent intent = new Intent(mContext, MyOrgsListActivity.class);
        // Starts through mContext, the same activity the intent was built with.
        mContext.startActivity(intent);

        return null;
    }
}
