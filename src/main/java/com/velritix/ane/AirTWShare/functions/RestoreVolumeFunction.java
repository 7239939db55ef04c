/*
 * Calls Utils.restoreVolume for the host activity after the base call and returns whatever
 * BaseFunction.call returned.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.util.Utils;

public class RestoreVolumeFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject retobj = super.call(context, args);
        Utils.restoreVolume(context.getActivity());
        return retobj;
    }
}
