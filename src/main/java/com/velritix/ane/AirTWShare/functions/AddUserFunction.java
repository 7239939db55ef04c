/*
 * AIR native function that records the calling context through BaseFunction, logs the call and
 * starts MainExActivity from the AIR activity. It ignores its arguments and returns null to
 * ActionScript.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.MainExActivity;

public class AddUserFunction extends BaseFunction {

    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);

        Extension.log("AddUserFunction()");

        mContext = context.getActivity();
        Intent intent = new Intent(mContext, MainExActivity.class);
        context.getActivity().startActivity(intent);

        return null;
    }

}
