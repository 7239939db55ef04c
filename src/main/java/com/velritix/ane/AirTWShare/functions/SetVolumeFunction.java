/*
 * Reads a double from the first argument, passes it to Utils.setVolume for the host activity, and
 * returns the result of BaseFunction.call.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.util.Utils;

public class SetVolumeFunction extends BaseFunction{

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject retobj = super.call(context, args);
        double volume = getDoubleFromFREObject(args[0]);
        Utils.setVolume(context.getActivity(),volume);
        return retobj;
    }
}
