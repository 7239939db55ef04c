/*
 * Opens StudentInfoActivity and passes the integer read from the first argument as the stud_id
 * extra; returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.Olympiad.StudentInfoActivity;

/* Open the Student Info screen. */
public class OlympiadStudentInfoFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);
        // args[0] must be present: with an empty array this index throws before any activity
        // starts.
        int stud_id = getIntFromFREObject(args[0]);

        Activity _activity = context.getActivity();
        Intent intent = new Intent(_activity, StudentInfoActivity.class);
        intent.putExtra("stud_id", stud_id);
        _activity.startActivity(intent);
        return null;
    }
}
