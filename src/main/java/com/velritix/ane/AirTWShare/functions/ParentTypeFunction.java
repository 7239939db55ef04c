/*
 * Stores the first argument's string in the static Extension.parent, where the rest of the
 * extension can read it, and logs it; returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;

public class ParentTypeFunction extends BaseFunction{

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        Extension.parent = getStringFromFREObject(args[0]);
        Extension.log("ParentType: "+Extension.parent);
        return null;
    }
}
