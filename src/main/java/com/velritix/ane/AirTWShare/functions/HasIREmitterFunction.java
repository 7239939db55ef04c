/*
 * Returns a Boolean to ActionScript telling whether the device has a consumer infrared emitter,
 * defaulting to false.
 */
package com.velritix.ane.AirTWShare.functions;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

@TargetApi(19)
public class HasIREmitterFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        FREObject retObject = null;
        boolean hasir = false;
        // The IR service is only queried when Utils.hasKitKat passes; ConsumerIrManager was added
        // in API 19, matching @TargetApi(19), and otherwise the result stays false.
        if(Utils.hasKitKat()){
            ConsumerIrManager irman = (ConsumerIrManager)context.getActivity().getApplicationContext().getSystemService(Context.CONSUMER_IR_SERVICE);
            // getSystemService can return null when the device offers no such service, which also
            // leaves the result false.
            if(irman != null){
                hasir = irman.hasIrEmitter();
            }
        }
        try{
            retObject = FREObject.newObject(hasir);
        }catch(FREWrongThreadException e){
            Extension.log("Wrong Thread Exception in getUserIdFunction(): "+e.getMessage());
        }
        return retObject;
    }

}
