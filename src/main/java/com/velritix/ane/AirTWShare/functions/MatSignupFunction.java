/*
 * Starts MatSignupActivity from the AIR host activity; no arguments are read and null is returned.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Matrimony.MatSignupActivity;

public class MatSignupFunction extends BaseFunction {

    /**
     * Holds the activity from the most recent call and is used only to build the intent.
     */
    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        Extension.log("MatSignupFunction ()");
        mContext = context.getActivity();
        Intent intent = new Intent(mContext, MatSignupActivity.class);
        context.getActivity().startActivity(intent);
        return null;
    }
}
