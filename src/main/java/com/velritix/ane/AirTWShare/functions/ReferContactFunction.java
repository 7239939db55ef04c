/*
 * Opens ReferContactActivity from the AIR host activity; the arguments are ignored and null is
 * returned.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.ReferContactActivity;

/*open the screen for sending invites/refer contacts */

public class ReferContactFunction extends BaseFunction {

    /**
     * Holds the activity from the most recent call. It is used only to construct the intent, while
     * the start goes through the context again.
     */
    Activity mContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        Extension.log("ReferContactFunction()");
        mContext = context.getActivity();

        Intent intent = new Intent(mContext, ReferContactActivity.class);
        context.getActivity().startActivity(intent);

        return null;
    }
}
