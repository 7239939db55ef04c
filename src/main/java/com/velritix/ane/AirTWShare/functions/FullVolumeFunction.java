/*
 * Native function that asks Utils.fullVolume to act on the AIR activity and returns the base
 * call's result, which is null.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.util.Utils;

public class FullVolumeFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject retobj = super.call(context, args);

        Utils.fullVolume(context.getActivity());

        return retobj;
    }

}
