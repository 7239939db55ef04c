package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.necistudio.vigerpdf.VigerPDF;
import com.necistudio.vigerpdf.adapter.VigerAdapter;
import com.necistudio.vigerpdf.manage.OnResultListener;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ViewPDFActivity extends FragmentActivity {
    /**
     * Endpoint sent to SMService with each tracking event.
     */
    private static final String URL_update_download = "http://www.worksheets.example/service/update_worksheetdownloads.php";

    private int stud_id;
    private int worksheet_id;
    private String url;

    /**
     * Created in onCreate on the main thread, so work posted to it runs on the main looper.
     */
    Handler mHandler;
    private ViewPager viewPager;
    private VigerPDF vigerPDF;
    private TextView textPageNumber;
    private ProgressBar progressBar;

    /**
     * The same list instance is handed to the adapter, so adding a bitmap and calling
     * notifyDataSetChanged is how a page appears.
     */
    private ArrayList<Bitmap> itemData;
    private VigerAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_view_pdf);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id",0);
        worksheet_id = intent.getIntExtra("worksheet_id",0);
        url = intent.getStringExtra("url");

        mHandler = new Handler();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        vigerPDF = new VigerPDF(this);

        textPageNumber = (TextView) findViewById(R.id.textPageNumber);
        textPageNumber.setText("N/A");
        textPageNumber.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Progress values from the load callbacks are set directly, so they are read against this
        // maximum of 100.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);

        showProgress(false);

        itemData = new ArrayList<Bitmap>();
        adapter = new VigerAdapter(this,itemData);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                final int pos = position;
                // The counter update is posted rather than run at once, so it happens on a later
                // pass of the main looper after the page change has been dispatched.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePageCounter(pos);
                            }
                        });
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(url.startsWith("http://")){
            fromNetwork(url);
        }
        else{
            fromFile(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Marks a plain back exit as cancelled, which callers can tell apart from the RESULT_OK
        // set when an unreadable file is deleted.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public void onClickSend(View view){
        // The share is recorded before the chooser opens, whether or not the user completes it.
        trackEvent(worksheet_id,"saveshares","yes");
        Intent share = new Intent(Intent.ACTION_SEND);
        Uri uri;
        if(url.startsWith("http://")){
            uri = Uri.parse(url);
            share.setType(Utils.getMimeType(url));
        }
        else{
            File f = new File(url);
            // Local files are exposed through the app's FileProvider as a content URI, and the
            // read-permission flag added below lets the receiving app open it.
            uri = FileProvider.getUriForFile(this,"com.velritix.ane.AirTWShare.fileprovider",f);
            String mimetype = Utils.getMimeType(f.getAbsolutePath());
            share.setType(mimetype);
        }
        share.putExtra(Intent.EXTRA_STREAM,uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share,"Send with:"));
    }

    final void updatePageCounter(int currentPage){
        // Turns the zero-based position into a one-based label against the pages rendered so far:
        // position 0 with 3 bitmaps loaded reads "Page 1 of 3".
        textPageNumber.setText(String.format(Locale.getDefault(),"Page %d of %d",currentPage + 1,adapter.getCount()));
    }

    private void showProgress(boolean flag){
        int i = flag ? View.VISIBLE : View.GONE;
        progressBar.setVisibility(i);
    }

    private void fromNetwork(String endpoint){
        // Clearing first drops pages from an earlier load, since each resume renders again into
        // the same list.
        itemData.clear();
        adapter.notifyDataSetChanged();

        // Called before every new load, both here and in fromFile.
        VigerPDF.cancle();
        showProgress(true);
        progressBar.setProgress(0);

        vigerPDF.initFromNetwork(endpoint, new OnResultListener() {
            @Override
            public void resultData(Bitmap data) {
                itemData.add(data);
                adapter.notifyDataSetChanged();

                showProgress(false);
                textPageNumber.setVisibility(View.VISIBLE);
                // Each arriving page resets the label to page 1 with the new total, so the count
                // grows as rendering proceeds.
                updatePageCounter(0);
            }

            @Override
            public void progressData(int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void failed(Throwable t) {
                // On a network failure the screen stays open with whatever was already shown, and
                // only the error text is displayed.
                showProgress(false);
                Utils.showMessage(ViewPDFActivity.this,"Error",t.getMessage());
            }
        });
    }

    private void fromFile(String path){
        itemData.clear();
        adapter.notifyDataSetChanged();

        File file = new File(path);
        VigerPDF.cancle();
        showProgress(true);
        progressBar.setProgress(0);
        vigerPDF.initFromFile(file, new OnResultListener() {
            @Override
            public void resultData(Bitmap data) {
                Extension.log("resultData(): itemData.count: " + itemData.size());
                itemData.add(data);
                adapter.notifyDataSetChanged();

                showProgress(false);
                textPageNumber.setVisibility(View.VISIBLE);
                updatePageCounter(0);
            }

            @Override
            public void progressData(int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void failed(Throwable t) {
                showProgress(false);
                Utils.showMessage(ViewPDFActivity.this,"Error",t.getMessage());
                // A local file that fails to render is removed, and deleteFile also finishes the
                // activity when the file existed.
                deleteFile();
                textPageNumber.setVisibility(View.GONE);
            }
        });
    }

    // removes an unreadable local file and closes the viewer
    final void deleteFile(){
        // Network urls are not deleted, and a local path with no file behind it leaves the
        // activity open with the error message.
        if(!url.startsWith("http://")){
            File f = new File(url);
            if(f.exists()){
                f.delete();
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The action code is used as the extra's key, so trackEvent(id, "saveshares", "yes") sends
     * saveshares=yes alongside the url, student id and worksheet id.
     */
    final void trackEvent(int worksheetId,String actionCode,String actionValue){
        Intent service = new Intent(this,SMService.class);
        service.putExtra("url",URL_update_download);
        service.putExtra("stud_id",stud_id);
        service.putExtra("worksheet_id",worksheetId);
        service.putExtra(actionCode,actionValue);
        startService(service);
    }

}
