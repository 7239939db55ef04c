/*
 * Base class for the extension's AIR native functions. call() stores the incoming context in
 * Extension.currentContext and returns null, and each subclass shown calls it before doing its own
 * work. The protected helpers convert FREObject arguments to Java values, catching any exception
 * and falling back to a default (null, 0, false, 0.0) instead of throwing.
 */
package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

public class BaseFunction implements FREFunction{

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Extension.currentContext = context;
        return null;
    }

    protected String getStringFromFREObject(FREObject fObject){
        String temp;
        try{
            temp = fObject.getAsString();
        }
        catch(Exception ee){
            ee.printStackTrace();
            temp = null;
        }
        return temp;
    }

    /**
     * 0 doubles as the failure value, so callers cannot tell a failed conversion from a real 0.
     */
    protected int getIntFromFREObject(FREObject fObject){
        int temp;
        try{
            temp = fObject.getAsInt();
        }
        catch(Exception ee){
            ee.printStackTrace();
            temp = 0;
        }
        return temp;
    }

    protected Boolean getBooleanFromFREObject(FREObject object){
        Boolean b;
        try{
            b = object.getAsBool();
        }
        catch(Exception ee){
            ee.printStackTrace();
            b = false;
        }
        return b;
    }

    protected List<String> getListOfStringFromFREArray(FREArray arrayObject){
        List<String> result = new ArrayList<String>();
        try{
            for(int i = 0; i < arrayObject.getLength(); i++){
                // A failure fetching one element only skips it, so later elements are still added;
                // an element that fails string conversion is added as null.
                try{
                    result.add(getStringFromFREObject(arrayObject.getObjectAt((long)i)));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception ee){
            ee.printStackTrace();
            // A failure outside the per-element block, such as in getLength, discards the whole
            // list and returns null.
            result = null;
        }
        return result;
    }

    protected double getDoubleFromFREObject(FREObject fObject){
        double temp;
        try{
            temp = fObject.getAsDouble();
        }catch(Exception ee){
            ee.printStackTrace();
            temp = 0.0;
        }
        return temp;
    }
}
