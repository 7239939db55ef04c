/*
 * Starts SMSPInviteActivity from the AIR activity with the first argument, converted to an int, as
 * the "stud_id" extra; a failed conversion sends 0. Returns null to ActionScript.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.SMSPInviteActivity;

public class InviteFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Activity activity =context.getActivity();

        int stud_id = getIntFromFREObject(args[0]);

        Intent intent = new Intent(activity, SMSPInviteActivity.class);
        intent.putExtra("stud_id", stud_id);
        activity.startActivity(intent);

        return null;
    }

}
