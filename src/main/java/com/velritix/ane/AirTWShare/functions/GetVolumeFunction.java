/*
 * Returns the int from Utils.getCurrentVolume for the AIR activity to ActionScript as a number. A
 * wrong-thread failure while wrapping it is logged with its message, and ActionScript then
 * receives null.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

public class GetVolumeFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);
        int volume = Utils.getCurrentVolume(context.getActivity());

        FREObject vol = null;
        try{
            vol = FREObject.newObject(volume);
        }catch(FREWrongThreadException wte){
            wte.printStackTrace();
            Extension.log("Error while return value: " + wte.getMessage());
        }

        return vol;
    }

}
