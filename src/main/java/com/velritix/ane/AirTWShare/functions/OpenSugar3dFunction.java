/*
 * Opens SMSugar3dActivity and passes the integer from the first argument as the stud_id extra;
 * returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.SMSugar3dActivity;

public class OpenSugar3dFunction extends BaseFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);
        int stud_id = getIntFromFREObject(args[0]);

        Activity _activity = context.getActivity();
        Intent intent = new Intent(_activity, SMSugar3dActivity.class);
        // Uses the same stud_id key that the other student screens in this package use.
        intent.putExtra("stud_id", stud_id);
        _activity.startActivity(intent);

        return null;
    }
}
