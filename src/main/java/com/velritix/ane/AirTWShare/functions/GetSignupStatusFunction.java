/*
 * Reports to ActionScript whether signup is complete, computed from the member ID, global ID and
 * OTP-verified flag read through Utils for the AIR activity.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

public class GetSignupStatusFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        boolean signedup = false;
        FREObject retObj = null;

        String mMemberId = Utils.getMemberId(context.getActivity());
        String mGlobalId = Utils.getGlobalId(context.getActivity());
        boolean mOTPVerified = Utils.getOTPVerified(context.getActivity());

        // True only when both IDs are non-null and non-empty and OTP verification is recorded; for
        // example, a member ID with an empty global ID gives false.
        if(mMemberId != null && !mMemberId.isEmpty() && mGlobalId != null && !mGlobalId.isEmpty() && mOTPVerified){
            signedup = true;
        }

        // Null is returned if the Boolean cannot be created on this thread.
        try{
            Extension.log("Called GetSignupStatusFunction()-RETURNS: " + signedup);
            retObj = FREObject.newObject(signedup);
        }catch(FREWrongThreadException e){
            e.printStackTrace();
        }
        return retObj;
    }

}
