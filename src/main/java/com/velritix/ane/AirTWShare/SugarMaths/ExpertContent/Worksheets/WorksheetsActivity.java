/*
 * Lists the student's requested worksheets or lesson plans, chosen by the action type in the
 * launching intent, and leads to screens for requesting, viewing and downloading them.
 * getWorksheets posts the student id and a type flag to the service. dataLoaded parses the JSON
 * reply into mData, which WorksheetAdapter reads directly to build rows through ViewHolder.
 * Tapping a row opens ShowWorksheetActivity and the request button opens AddWorksheetActivity,
 * both for a result, and an OK result from either reloads the list from the server. The busy
 * dialog is shown before each request and dismissed in both response listeners.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorksheetsActivity extends FragmentActivity {
    /**
     * Action types passed between these screens as the "action_type" extra; with any other value
     * the title reads as lesson plans and the request carries no type flag.
     */
    public static final int ACTION_TYPE_WORKSHEETS = 0;
    public static final int ACTION_TYPE_LESSONPLANS = 1;

    private static final String URL_worksheets = "http://www.worksheets.example/service/get_expert_worksheets.php";
    private static final String request_tag = "request_get_worksheets";

    /**
     * Request codes checked in onActivityResult; an OK result for either leads to the same reload.
     */
    private static final int CODE_NEW_WORKSHEET = 1;
    private static final int CODE_VIEW_WORKSHEET = 2;

    private int stud_id;
    private int action_type;
    private ListView mListView;
    private WorksheetAdapter mAdapter;
    /**
     * Null until the first reply is parsed; the adapter treats null as an empty list, so the
     * empty-view message shows meanwhile.
     */
    private List<JWorksheet> mData;

    private Drawable btn_bg_blue_rounded;
    private Drawable btn_bg_green_rounded;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_worksheets);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id",0);
        action_type = intent.getIntExtra("action_type",ACTION_TYPE_WORKSHEETS);

        TextView title = findViewById(R.id.textTitle);
        title.setText(action_type == ACTION_TYPE_WORKSHEETS ? "Worksheets" : "Lesson Plans");

        mListView = findViewById(R.id.listWorksheets);
        TextView empty = findViewById(R.id.textEmpty);
        empty.setText(action_type == ACTION_TYPE_WORKSHEETS
                ? "You have not requested any worksheets!"
                : "You have not requested any lesson plans!");
        // The list shows this text view whenever the adapter reports no rows, including before the
        // first load and after a reply with no usable entries.
        mListView.setEmptyView(empty);

        mAdapter = new WorksheetAdapter(this);
        mListView.setAdapter(mAdapter);

        Button btnRequestNew = findViewById(R.id.btnRequestNew);
        btnRequestNew.setText(action_type == ACTION_TYPE_WORKSHEETS ? "Request New Worksheet >>" : "Request New Lesson Plan >>");
        btn_bg_blue_rounded = ContextCompat.getDrawable(this,R.drawable.btn_bg_blue_rounded);
        btn_bg_green_rounded = ContextCompat.getDrawable(this,R.drawable.btn_bg_green_rounded);

        // Loads on creation; later loads happen only through onActivityResult.
        getWorksheets();
    }

    public void onTitleClicked(View view){
        doFinishJob();

        finish();
    }

    private final void doFinishJob(){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as backing out, leaves the current list without a new
        // request.
        if(resultCode == RESULT_OK){
            if(requestCode == CODE_NEW_WORKSHEET || requestCode == CODE_VIEW_WORKSHEET){
                getWorksheets();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickNewWorksheet(View view){
        Intent intent = new Intent(this,AddWorksheetActivity.class);
        intent.putExtra("stud_id",stud_id);
        intent.putExtra("action_type",action_type);
        startActivityForResult(intent,CODE_NEW_WORKSHEET);
    }

    final void showBusy(boolean flag){
        if(flag){
            Progressor.show(this,"","Please wait...");
        }
        else{
            Progressor.dismiss();
        }
    }

    final void getWorksheets(){
        // Without a connection only a toast is shown and the method returns before the busy dialog
        // is opened, so nothing needs dismissing.
        if(!Utils.isInternetConnected(this)){
            Utils.showShortToast(this,"NO INTERNET!\nPlease check your internet connection and try again.");
            return;
        }

        showBusy(true);

        // instantiate request
        StringRequest req = new StringRequest(Request.Method.POST
                , URL_worksheets
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both listeners dismiss the dialog first, so it closes whether the reply parses,
                // fails to parse or never arrives.
                showBusy(false);
                Extension.log("SUCCESS.RESPONSE: " + response);
                dataLoaded(response);
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR.RESPONSE: " + error.getMessage());
                Utils.showShortToast(WorksheetsActivity.this,"Error contacting server. Check internet connection and try again.");
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("stud_id",String.valueOf(stud_id));
                if(action_type == ACTION_TYPE_WORKSHEETS){
                    params.put("getworksheets","yes");
                }
                else if(action_type == ACTION_TYPE_LESSONPLANS){
                    params.put("getlessonplans","yes");
                }

                Utils.dumpParams(URL_worksheets,params);
                return params;
            }
        };

        // add request to queue
        Extension.addToRequestQueue(this,req,request_tag,false);
    }

    final void dataLoaded(String response){
        // A fresh list replaces the old one before parsing, so the previous rows are dropped on
        // every reply.
        mData = new ArrayList<>();
        try{
            // convert string to json object
            JSONObject j_main = new JSONObject(response);

            // get "worksheets" JSON array
            JSONArray ar = j_main.getJSONArray("worksheets");

            for(int i = 0;i < ar.length(); i++){
                JSONObject j_item = ar.getJSONObject(i);

                // parse JSON object into a worksheet
                JWorksheet ws = JWorksheet.parseJsonObject(j_item);
                // Entries the parser returns as null are skipped rather than shown as blank rows.
                if(ws != null){
                    mData.add(ws);
                }
            }

            if(mData != null){
                mAdapter.notifyDataSetChanged();
            }
        }
        catch(JSONException ex){
            // Rows parsed before a malformed entry are already in mData, so they are still
            // displayed along with the error.
            mAdapter.notifyDataSetChanged();
            Utils.showMessage(this,"Error",ex.getMessage());
        }
    }

    final void onClickDownloadResponse(JWorksheet item){
        // An empty url means no response has been attached to this item yet.
        if(item.url.isEmpty()){
            Utils.showMessage(this,"Error","Response data is not available at the moment. Please try again later.");
        }
        else{
            Utils.openUrl(this,item.url);
        }
    }

    final void itemClicked(int position){
        // The position comes from the row's tag set in populateData, so it indexes the same mData
        // the row was built from.
        JWorksheet worksheet = mData.get(position);

        Intent intent = new Intent(this,ShowWorksheetActivity.class);
        intent.putExtra("stud_id",stud_id);
        intent.putExtra("worksheet",worksheet);
        intent.putExtra("action_type",action_type);

        startActivityForResult(intent,CODE_VIEW_WORKSHEET);
    }

    /**
     * Caches one row's views so that a recycled row skips the id lookups; the adapter stores it as
     * the row view's tag.
     */
    private class ViewHolder
    {
        public LinearLayout itemLayout;
        public TextView textChapterName;
        public TextView textClassSubject;
        public TextView textExplanation;
        public TextView textDate;
        public Button btnPending;
        public Button btnDownload;


        public ViewHolder(View parent)
        {
            itemLayout = parent.findViewById(R.id.itemLayout);
            textChapterName = parent.findViewById(R.id.textChapterName);
            textClassSubject = parent.findViewById(R.id.textClassSubject);
            textExplanation = parent.findViewById(R.id.textExplanation);
            textDate = parent.findViewById(R.id.textDate);
            btnPending = parent.findViewById(R.id.btnPending);
            btnDownload = parent.findViewById(R.id.btnDownload);
        }

        private String getProperClass(String className){
            // Same rule as the detail screen: "10" shows as "Class-10", while "Class 10" is left
            // unchanged.
            return className.startsWith("Class") ? className : ("Class-" + className);
        }

        public void populateData(int position, JWorksheet item)
        {
            // For example, classname "7" and subject "Maths" give "Class-7, Maths".
            String class_subject = String.format(Locale.getDefault()
                    ,"%s, %s"
                    ,getProperClass(item.classname)
                    ,item.subject
            );
            textChapterName.setText(item.chapter);
            textClassSubject.setText(class_subject);
            textExplanation.setText(item.message);
            textDate.setText(item.date);

            if(item.status.equalsIgnoreCase("pending")){
                btnPending.setVisibility(View.VISIBLE);
                btnDownload.setVisibility(View.GONE);
            }
            else{
                btnPending.setVisibility(View.GONE);
                btnDownload.setVisibility(View.VISIBLE);

                // put worksheet in the button tag
                btnDownload.setTag(item);
                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JWorksheet item = (JWorksheet) v.getTag();
                        onClickDownloadResponse(item);
                    }
                });
            }

            // set on click listener and tag
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    itemClicked(position);
                }
            });
            // Set on every bind, so a recycled row always reports the position it currently shows.
            itemLayout.setTag(position);
        }
    }

    // adapter
    private class WorksheetAdapter extends BaseAdapter
    {
        LayoutInflater inflater;

        public WorksheetAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the activity's mData directly, so calling notifyDataSetChanged after mData is
            // replaced is enough to refresh the list.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            ViewHolder holder;
            if(view == null){
                // Inflated with no parent; a holder is created once per new row and reused through
                // the tag when the list recycles that row.
                view = inflater.inflate(R.layout.smli_worksheet,null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            else{
                holder = (ViewHolder)view.getTag();
            }

            JWorksheet item = (JWorksheet)getItem(position);
            holder.populateData(position,item);

            return view;
        }
    }
}
