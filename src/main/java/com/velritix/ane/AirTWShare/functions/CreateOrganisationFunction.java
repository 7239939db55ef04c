/*
 * AIR native function that records the calling context through BaseFunction, logs the call and
 * starts OrgCreateActivity from the AIR activity to create an organization. Arguments are ignored
 * and ActionScript receives null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Organizations.OrgCreateActivity;

public class CreateOrganisationFunction extends BaseFunction {

    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Extension.log("CreateOrganisationFunction()");

        mContext = context.getActivity();
        Intent intent = new Intent(mContext, OrgCreateActivity.class);
        context.getActivity().startActivity(intent);

        return null;
    }

}
