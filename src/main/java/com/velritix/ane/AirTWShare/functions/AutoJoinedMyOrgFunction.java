/*
 * Opens an organization screen for ActionScript by reading a JSON record from orgitem.dat in the
 * directory Utils.getFilesDir gives. If that yields a JOrgItem, it starts MyOrgsActivity with the
 * item and an exit-on-back flag; otherwise it falls back to MyOrgsListActivity. Read and parse
 * failures are only logged, so a missing or malformed file leads to the list screen. Returns null.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsActivity;
import com.velritix.ane.AirTWShare.Organizations.MyOrgsListActivity;
import com.velritix.ane.AirTWShare.util.Utils;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoJoinedMyOrgFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Extension.log("called AutoJoinedMyOrgFunction()");
        super.call(context, args);

        JOrgItem orgItem = getAutoJoinedOrgItem(context.getActivity());
        Intent i;
        // Null here means the file was absent or empty, parsing threw, or parseObject produced
        // null.
        if(orgItem == null){
            i = new Intent(context.getActivity(), MyOrgsListActivity.class);
        }else{
            i = new Intent(context.getActivity(), MyOrgsActivity.class);
            i.putExtra("myorg_item", orgItem);
            i.putExtra("exitonback", true);
        }

        context.getActivity().startActivity(i);

        return null;
    }

    /**
     * Returns the parsed item or null; every exception from reading and parsing is logged and
     * swallowed, so call() never sees one.
     */
    private JOrgItem getAutoJoinedOrgItem(Context context){
        JOrgItem item = null;
        // The empty default lets a failed read skip the parse step below.
        String json = "";
        File f = Utils.getFilesDir(context);
        String filepath = f.getAbsolutePath() + File.separator + "orgitem.dat";
        File file = new File(filepath);
        try{
            json = Utils.loadTextFile(new FileInputStream(file));
        }catch(FileNotFoundException fnfe){
            Extension.log("FileNotFoundException while reading file: " + filepath);
            fnfe.printStackTrace();
        }catch(IOException ioe){
            Extension.log("IOException while read file: " + filepath);
            ioe.printStackTrace();
        }

        // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the JSONObject
        // constructor.
        if(!TextUtils.isEmpty(json)){
            try{
                JSONObject obj = new JSONObject(json);
                item = JOrgItem.parseObject(obj);
            }catch(JSONException je){
                je.printStackTrace();
                Extension.log("JSONException while parsing json in getAutoJoinedOrgItem() from file AutoJoinedMyOrgFunction.java");
            }catch(Exception ee){
                ee.printStackTrace();
                Extension.log("Exception while parsing json in getAutoJoinedOrgItem() from file AutoJoinedMyOrgFunction.java");
            }
        }
        return item;
    }

}
