/*
 * Reads a boolean through Utils.getReferralsDone for the AIR activity, logs it, and returns it to
 * ActionScript as a Boolean. If wrapping fails on the wrong thread, the stack trace is printed and
 * null is returned instead.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

public class GetReferralStatusFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        FREObject retObj = null;
        boolean referralStatus = Utils.getReferralsDone(context.getActivity());

        Extension.log("Called GetReferralStatusFunction()-Returns: " + referralStatus);

        try{
            retObj = FREObject.newObject(referralStatus);
        }catch(FREWrongThreadException e){
            e.printStackTrace();
        }
        return retObj;
    }

}
