/*
 * Returns to the AIR side whether a login is persisted. When the flag is not set but a numeric
 * member id is stored, it writes the flag with Utils.setLoginPersisted and reports true.
 */
package com.velritix.ane.AirTWShare.functions;

import android.text.TextUtils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

//Check if user is logged in.
public class IsLoggedInFunction extends BaseFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        FREObject retObj = null;
        boolean loggedin = Utils.isLoginPersisted(context.getActivity());

        //This below check is for those who had already signed in with a previous version
        if(!loggedin){
            String user_id = Utils.getMemberId(context.getActivity());
            // The id counts only if it is non-empty, not all whitespace and made of digits only;
            // for example "1234" qualifies, while " 12" or "abc" leave loggedin false.
            if(user_id!=null && !TextUtils.isEmpty(user_id) && user_id.trim().length()>0 && TextUtils.isDigitsOnly(user_id)){
                Extension.log("OLD member found! NO BOTHERING... setting autologin=true");
                Utils.setLoginPersisted(context.getActivity(),true);
                loggedin=true;
            }
        }
        try {
            Extension.log("Called IsLoggedInFunction called. returns: " + loggedin);
            retObj = FREObject.newObject(loggedin);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        // Null only when newObject threw FREWrongThreadException; otherwise it wraps the Boolean
        // computed above.
        return retObj;
    }
}
