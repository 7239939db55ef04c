/*
 * AIR native function that records the calling context through BaseFunction, logs the call and
 * starts EditProfileActivity from the AIR activity. It ignores its arguments and always returns
 * null to ActionScript.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.EditProfileActivity;
import com.velritix.ane.AirTWShare.Extension;

public class EditProfileFunction extends BaseFunction {

    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Extension.log("EditProfileFunction()");

        mContext = context.getActivity();
        Intent intent = new Intent(mContext, EditProfileActivity.class);
        context.getActivity().startActivity(intent);

        return null;
    }

}
