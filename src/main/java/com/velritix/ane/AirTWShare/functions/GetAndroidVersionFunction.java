/*
 * Returns the device's API level, Build.VERSION.SDK_INT, to ActionScript as a number; for example,
 * a KitKat device reports 19.
 */
package com.velritix.ane.AirTWShare.functions;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;

public class GetAndroidVersionFunction extends BaseFunction{

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        FREObject ret = null;
        try{
            ret = FREObject.newObject(getOSVersion());
        }catch(FREWrongThreadException wte){
            Extension.log("WrongThreadException in function GetAndroidVersion(): " + wte.getMessage());
        }
        return ret;
    }

    private int getOSVersion(){
        return Build.VERSION.SDK_INT;
    }

}
