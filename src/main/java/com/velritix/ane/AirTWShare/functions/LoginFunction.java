/*
 * Starts LoginActivity from the AIR host activity; the arguments are ignored and null is returned.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.LoginActivity;

public class LoginFunction extends BaseFunction {

    /**
     * Holds the activity from the most recent call and is used only to build the intent.
     */
    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        Extension.log("LoginFunction()");
        mContext = context.getActivity();
        Intent intent = new Intent(mContext, LoginActivity.class);
        context.getActivity().startActivity(intent);
        return null;
    }
}
