/*
 * Fetches the install referrer string through Utils.getInstallReferrer using the AIR activity,
 * logs it, and returns it to ActionScript. A wrong-thread error while wrapping the string is
 * logged and yields null instead.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

public class GetInstallReferrerFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        FREObject ret_obj = null;
        String referrer = Utils.getInstallReferrer(context.getActivity());

        Extension.log("GetInstallReferrer() called! Returning: " + referrer);

        try{
            ret_obj = FREObject.newObject(referrer);
        }catch(FREWrongThreadException wte){
            wte.printStackTrace();
            Extension.log("Exception raised while instantiating FREObject for Install Referrer!");
        }
        return ret_obj;
    }

}
