/*
 * Shows the album images for a matid in a ViewPager, one MatPicFragment per image, with a page
 * counter, an empty view and a delete menu item. Photos are fetched on each resume unless the
 * upload screen was last canceled. An empty album opens MatPhotosActivity for uploading, and its
 * result decides whether the next resume fetches again. Delete sends the current image's autonum
 * to the server and, only on success, removes that page locally. MAX_PICS is the page count the
 * adapter reports and is set after parsing and after deletion; photoDeleted makes the adapter drop
 * its cached pages right after a delete.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatAlbumData;
import com.velritix.ane.AirTWShare.PageTransformers.ZoomOutPageTransformer;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatManagePicsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String URL_get_photos = "https://server.example/heads/get_matrimony_images.php";
    private static final String URL_delete_photo = "https://server.example/heads/delete_matrimony_image.php";
    private static final String request_tag = "tag_get_photos";
    private static final String request_tag_delete_photo = "tag_delete_photo";
    /**
     * Request code for the upload screen, matched in onActivityResult.
     */
    private static final int AC_REQUEST_UPLOAD_PICS = 102;
    /**
     * Page count reported by PicsAdapter; it stays 0 until the first reply is parsed, so the pager
     * is empty until then, and it must match the size of the album list that getItem indexes.
     */
    private int MAX_PICS = 0;
    /**
     * Set just before notifyDataSetChanged after a delete, so getItemPosition makes the pager
     * rebuild its pages; cleared on the next page selection.
     */
    private boolean photoDeleted = false;

    TextView tvPageCount;
    ViewPager mPager;
    PicsAdapter mAdapter;
    private String matid;
    boolean showNext = false;
    /**
     * Set by onActivityResult after the upload screen returns; onResume reads both flags to decide
     * whether to fetch.
     */
    boolean uploadPicsCanceled = false;
    boolean refreshData = true;
    /**
     * Decides whether the delete item is enabled; it is set by updateActionBar and read when the
     * menu is rebuilt.
     */
    boolean showDeleteButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_manage_pics);
        if (savedInstanceState == null) {
            matid = getIntent().getStringExtra("matid");
            showNext = getIntent().getBooleanExtra("show_next", false);
        }
        else
        {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next", false);
        }

        Button btnNext = (Button)findViewById(R.id.btnNext);
        // Next appears only when this screen was opened with show_next.
        btnNext.setVisibility(showNext ? View.VISIBLE : View.GONE);

        tvPageCount = (TextView)findViewById(R.id.textPageCount);

        mPager = (ViewPager)findViewById(R.id.viewPagerManagePics);
        mPager.setOnPageChangeListener(this);
        mAdapter = new PicsAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Reset so that the first resume always fetches photos.
        uploadPicsCanceled = false;
        refreshData = true;
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous photo and only leaves the screen from the first page.
        if(mPager.getCurrentItem() == 0){
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        }else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when matid is empty.
        if (!TextUtils.isEmpty(matid)) {
            outState.putString("matid", matid);
            outState.putBoolean("show_next", showNext);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Fills in the fields only if onCreate left matid empty; otherwise the values already read
        // from the bundle are kept.
        if (TextUtils.isEmpty(matid)) {
            matid = savedInstanceState.getString("matid");
            showNext = savedInstanceState.getBoolean("show_next", false);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipping the fetch after a canceled upload stops a loop. An empty album opens the upload
        // screen, and canceling it clears refreshData, so returning does not fetch, find nothing
        // and reopen the upload screen. Fetching resumes only after an upload returns RESULT_OK.
        if (refreshData && !uploadPicsCanceled)
            fetchPhotos();      // Populate Photos

        updateActionBar();     // call this method to fix UI
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request_tag);
        Extension.cancelPendingRequests(request_tag_delete_photo);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_pics_menu, menu);
        MenuItem deletePhotoItem = menu.findItem(R.id.menu_delete_photo);
        // updateActionBar invalidates the menu, so this enabled state is rebuilt whenever the page
        // count changes.
        deletePhotoItem.setEnabled(showDeleteButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.menu_delete_photo) {
            deletePhoto();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK or canceled leave both flags unchanged.
        if (requestCode == AC_REQUEST_UPLOAD_PICS)
        {
            if (resultCode == RESULT_OK)
            {
                uploadPicsCanceled = false;
                refreshData = true;
            }
            else if (resultCode == RESULT_CANCELED)
            {
                uploadPicsCanceled = true;
                refreshData = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Switches between the counter and the empty view by page count and rebuilds the menu so that
     * delete is enabled only while pages exist.
     */
    final void updateActionBar() {
        ViewGroup pagecount = (ViewGroup)findViewById(R.id.layoutPageCount);
        View emptyView = findViewById(R.id.textEmpty);

        if (mAdapter.getCount() > 0) {
            showDeleteButton = true;
            pagecount.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else {
            // empty
            showDeleteButton = false;
            pagecount.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        (MatManagePicsActivity.this).invalidateOptionsMenu();
    }

    public void onClickBtnNext(View v) {
        Intent intent = new Intent(this, MatVideoActivity.class);
        intent.putExtra("matid", getMatId());
        intent.putExtra("show_next", true);
        startActivity(intent);
    }

    final void deletePhoto() {
        // Indexes the loaded album by the pager's current position, relying on delete being
        // enabled only while the adapter has pages.
        JMatAlbumData.JMatAlbumImage currentImage = mAdapter.data.albumimages.get(mPager.getCurrentItem());
        sendDeletePhotoRequest(currentImage.autonum);   // send permanent delete req.
    }

    final void startPhotosActivity() {
        Intent i = new Intent(MatManagePicsActivity.this, MatPhotosActivity.class);
        i.putExtra("matid", matid);
        // The result arrives in onActivityResult under AC_REQUEST_UPLOAD_PICS.
        startActivityForResult(i, AC_REQUEST_UPLOAD_PICS);
    }

    public void onClickUploadMorePhotos(View v) {
        startPhotosActivity();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        Extension.log("onPageSelected(): position=" + i);
        updatePageCount(i);
        // Any later data refresh then keeps the existing pages instead of rebuilding them.
        photoDeleted = false;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    final void updatePageCount(int position) {
        // Position is zero-based, so the first of 3 photos reads "1 of 3 photos".
        String msg = String.format(Locale.getDefault(), "%d of %d photos", position + 1, MAX_PICS);
        tvPageCount.setText(msg);
    }

    private class PicsAdapter extends FragmentStatePagerAdapter {

        JMatAlbumData data;

        /**
         * There is no bounds check; the caller passes the pager's current item.
         */
        public void deleteItem(int i) {
            data.albumimages.remove(i);
        }

        public void parseJson(String json) {
            data = JMatAlbumData.parseJson(json);
            // The page count follows the parsed list, so the adapter's count and getItem stay in
            // step.
            MAX_PICS = data.albumimages.size();
        }

        public PicsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The pager calls this only for positions below getCount, so each fragment is built
            // from the image at that index.
            return MatPicFragment.createInstance(data.albumimages.get(i));
        }

        @Override
        public int getItemPosition(Object object) {
            // While a delete is pending, every page is reported as gone so that the pager discards
            // and recreates them all, which stops pages after the removed one from showing stale
            // images.
            return (photoDeleted) ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return MAX_PICS;
        }
    }

    final void showToast(String msg) {
        Toast.makeText(MatManagePicsActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(MatManagePicsActivity.this, "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void onDataReceived(String response) {
        // The parsed reply replaces the album and the pager is refreshed before the current page
        // is read below.
        mAdapter.parseJson(response);
        mAdapter.notifyDataSetChanged();
        // With images, the counter is refreshed for the current page; with none, the upload screen
        // opens, e.g. an empty album leads straight to MatPhotosActivity.
        if (mAdapter.getCount() > 0)
            onPageSelected(mPager.getCurrentItem());
        else {
            // no uploaded images (start photos activity to upload)
            Extension.log("NO IMAGES UPLOADED! starting PhotosActivity...");
            startPhotosActivity();
        }
        updateActionBar();
    }

    final void fetchPhotos() {
        if (!Utils.isInternetConnected(MatManagePicsActivity.this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }
        else {
            // creating request to send over web..
            showBusy(true);
            StringRequest fetchRequest = new StringRequest(Request.Method.POST, URL_get_photos,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS RESPONSE: " + response);
                            onDataReceived(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR RESPONSE: " +error.getMessage());
                    showToast("Error connecting to server!\nCheck your internet and try again.");
                    // The action bar is refreshed on error too, so a failed first fetch still
                    // shows the empty view and disables delete.
                    updateActionBar();
                }
            }) {
                @Override
                protected Map<String,String> getParams() throws AuthFailureError {
                    // Posting parameters to php url.
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("matid", matid);
                    params.put("get", "albumimages");
                    Utils.dumpParams(URL_get_photos, params);
                    return params;
                }
            };
            int socketTimeout = 10000;
            RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 3, 2);
            fetchRequest.setRetryPolicy(retryPolicy);
            Extension.addToRequestQueue(MatManagePicsActivity.this, fetchRequest, request_tag);
        }
    }

    /**
     * Order matters here: the image is removed and MAX_PICS updated before notifyDataSetChanged so
     * that the count matches the list, and photoDeleted is set first so every page is rebuilt.
     * Deleting the only photo brings the count to 0, and updateActionBar then shows the empty view
     * and disables delete.
     */
    final void onCurrentPhotoDeleted() {
        int currentItem = mPager.getCurrentItem();
        mAdapter.deleteItem(currentItem);
        MAX_PICS = mAdapter.data.albumimages.size();
        photoDeleted = true;
        mAdapter.notifyDataSetChanged();
        updatePageCount(mPager.getCurrentItem());
        updateActionBar();
    }

    /**
     * autonum is final so that the getParams override can read it when Volley builds the body.
     */
    final void sendDeletePhotoRequest(final int autonum)
    {
        if (!Utils.isInternetConnected(MatManagePicsActivity.this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
        }
        else {
            // creating request to send over web..
            showBusy(true);

            StringRequest deleteRequest = new StringRequest(Request.Method.POST, URL_delete_photo,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS RESPONSE: " + response);
                            showToast("Photo deleted!");
                            // The page is removed locally only after the server replies
                            // successfully; on error it stays in place.
                            onCurrentPhotoDeleted();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR RESPONSE: " + error.getMessage());
                    showToast("Error connecting to server!\nCheck your internet and try again.");
                }
            }) {
                @Override
                protected Map<String,String> getParams() throws AuthFailureError {
                    // Posting parameters to php url.
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("autonum", String.valueOf(autonum));
                    params.put("delete", "yes");
                    Utils.dumpParams(URL_delete_photo, params);
                    return params;
                }
            };
            deleteRequest.setTag(request_tag_delete_photo);
            int socketTimeout = 10000;
            RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 3, 2);
            deleteRequest.setRetryPolicy(retryPolicy);
            Extension.addToRequestQueue(MatManagePicsActivity.this, deleteRequest, request_tag_delete_photo);
        }
    }

    /**
     * Returned to the next screen as its matid extra.
     */
    public String getMatId() { return matid; }
}
