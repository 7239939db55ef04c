package com.velritix.ane.AirTWShare.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

/*sets the image that will be used for sharing */

public class SetShareImageBitmapFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        try{
            // The URI string is kept in a static field for later shares; share_image.jpg keeps it
            // apart from temp_file.jpg.
            Extension.shareImagePath = Utils.getImageUri(args[0],"share_image.jpg").toString();

        }catch(Exception e){
            // On failure shareImagePath is cleared, and the caller is not told
            // because the error is only logged.
            Extension.shareImagePath = null;
            String msg = "ERROR RETRIEVING BITMAPDATA FOR SHARE IMAGE: "+e.getMessage();
            Extension.log(msg);
        }
        return null;
    }
}
