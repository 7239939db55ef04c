/*
 * Stores the first argument, converted to an int and then to its decimal string, as
 * Extension.studentId, sets Extension.selectedCountry to "India", then starts FindSchoolActivity2
 * and returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.FindSchoolActivity2;

public class GetSchoolInfoFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        int stud_id = getIntFromFREObject(args[0]);
        // A failed conversion stores 0, giving the string "0".
        Extension.studentId = String.valueOf(stud_id);
        Extension.selectedCountry = "India";

        Intent intent = new Intent(context.getActivity(), FindSchoolActivity2.class);
        context.getActivity().startActivity(intent);

        return null;
    }

}
