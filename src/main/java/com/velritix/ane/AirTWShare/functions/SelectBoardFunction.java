/*
 * Opens SMBoardsActivity for one student, passing the integer from the first argument as the
 * stud_id extra; returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.SMBoardsActivity;

/* Select the Edu Board */
public class SelectBoardFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);
        int stud_id = getIntFromFREObject(args[0]);

        Activity _activity = context.getActivity();
        Intent intent = new Intent(_activity, SMBoardsActivity.class);
        // The receiving screen reads the student from this stud_id extra.
        intent.putExtra("stud_id", stud_id);
        _activity.startActivity(intent);

        return null;
    }
}
