/*
 * Starts SMMultiLineEditActivity from the AIR activity, passing the first ActionScript argument as
 * the "text" extra, and returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.SugarMaths.SMMultiLineEditActivity;

public class EditMultilineFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        // args[0] must exist; a failed string conversion passes null as the text.
        String textToEdit = getStringFromFREObject(args[0]);
        Intent intent = new Intent(context.getActivity(), SMMultiLineEditActivity.class);
        intent.putExtra("text", textToEdit);
        context.getActivity().startActivity(intent);

        return null;
    }

}
