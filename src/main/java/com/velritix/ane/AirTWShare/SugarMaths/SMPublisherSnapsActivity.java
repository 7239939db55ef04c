/*
 * Shows a grid of the snaps already stored on the server for one student and subject, and lets the
 * user photograph new pages with a camera app and upload each one. On start, an empty list
 * triggers a Volley POST whose JSON reply replaces mData and refreshes ImageAdapterGridView. The
 * add button runs takeSnap, which has the camera write into a new temp file whose path is kept in
 * mCurrentPhotoPath. That path is saved across recreation, and onActivityResult later reads it to
 * decode a scaled bitmap. UploadTask sends that bitmap as multipart form data off the UI thread,
 * and onPostDataSubmission appends the returned item, deletes the file and opens the camera again.
 * Tapping a cell opens a fullscreen viewer, and leaving with back reports whether anything was
 * added.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JSnapItem;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMPublisherSnapsActivity extends Activity {
    /**
     * The two request codes let onActivityResult tell a fullscreen viewer result apart from a
     * camera result.
     */
    private static final int REQUEST_IMAGEVIEW = 12121;
    private static final int REQUEST_TAKE_SNAP = 12120;

    /**
     * createImageFile sets this path, getPic decodes it and deleteSnapFile removes it;
     * onSaveInstanceState keeps it because the activity may be recreated while the camera app is
     * in front.
     */
    String mCurrentPhotoPath;
    GridView gridView;
    ImageAdapterGridView mAdapter;
    /**
     * The adapter reads this field on every call, so it may be replaced whole (as
     * onFetchContentImagesDone does) as long as notifyDataSetChanged follows.
     */
    ArrayList<JSnapItem> mData;
    int stud_id, subject_id;
    String subject_name;
    ProgressBar progressBar;
    /**
     * Becomes true only when an upload reply parses into an item; onBackPressed turns it into the
     * result code.
     */
    private boolean data_changed = false;

    private static final String URL_upload_image    = "https://www.edu-portal.example/portal/save_studentchapter_images.php";
    private static final String URL_get_images      = "https://www.edu-portal.example/portal/get_studentchapter_images.php";
    private static final String request_tag_getimages   = "tag_request_getimages";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the path lets onActivityResult still find the captured file after a
        // recreation.
        if(savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("current_photo_path");

        setContentView(R.layout.smac_publisher_snaps);

        Intent intent = getIntent();

        // Missing extras give id 0; a missing subject_name appears as "null" in the title through
        // string concatenation.
        stud_id = intent.getIntExtra("stud_id", 0);
        subject_id = intent.getIntExtra("subject_id", 0);
        subject_name = intent.getStringExtra("subject_name");

        setTitle("Upload Snaps (" + subject_name + ")");

        gridView = findViewById(R.id.gridView1);
        progressBar = findViewById(R.id.progressBar);

        // Starting with an empty list makes onStart see size 0 and run the first fetch.
        mData = new ArrayList<>();
        mAdapter = new ImageAdapterGridView(this);

        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the data item associated with the selected item
                JSnapItem card = (JSnapItem)parent.getItemAtPosition(position);

                Intent intent = new Intent(SMPublisherSnapsActivity.this, SMPublisherSnapFullscreenImageViewActivity.class);
                // The tag is the ViewHolder set in getView; the thumbnail's screen position and
                // size are passed as extras.
                NetworkImageView imageView = ((ViewHolder)view.getTag()).imageView;
                int[] screenLocation = new int[2];
                imageView.getLocationOnScreen(screenLocation);
                // The whole list goes along with the tapped position, which requires JSnapItem to
                // be Parcelable.
                intent.putExtra("left", screenLocation[0]).
                        putExtra("top", screenLocation[1]).
                        putExtra("width", imageView.getWidth()).
                        putExtra("height", imageView.getHeight()).
                        putExtra("title", "").
                        putExtra("position", position).
                        putExtra("content", "").
                        putParcelableArrayListExtra("data", mData);
                // If the viewer returns RESULT_OK, onActivityResult fetches the list again.
                startActivityForResult(intent, REQUEST_IMAGEVIEW);
            }
        });

        Button btnAddPhoto = findViewById(R.id.btnAddSnap);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeSnap();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_photo_path", mCurrentPhotoPath);
    }

    @Override
    public void onBackPressed() {
        // report to the caller whether any snap has been added
        setResult(data_changed? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    final ArrayList<String> getImagePaths() {
        ArrayList<String> images = new ArrayList<>();
        for(JSnapItem item : mData)
            images.add(item.imagepath);
        return images;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching only when the list is empty avoids reloading each time the camera or viewer
        // returns; the viewer path asks for its own reload.
        if(mData==null || mData.size()<1)
            fetchContentImages();
    }

    @Override
    protected void onStop() {
        // stop all pending request
        Extension.cancelPendingRequests(request_tag_getimages);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With EXTRA_OUTPUT the photo sits in the file at mCurrentPhotoPath, not in data, so the
        // bitmap is decoded from that file and uploaded in the background.
        if (requestCode == REQUEST_TAKE_SNAP && resultCode == RESULT_OK) {
            Bitmap imageBitmap = getPic();
            UploadTask task = new UploadTask();
            task.execute(URL_upload_image, imageBitmap);

        }
        else if(requestCode == REQUEST_IMAGEVIEW){
            if(resultCode==RESULT_OK)
                fetchContentImages();
            else Extension.log("resultCode: RESULT_CANCELED!");
        }
    }

    private Bitmap getPic() {
        // Target dimensions of the scaled image
        int targetW = 720;
        int targetH = 1280;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixel memory.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a scaled Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        return bitmap;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "content_snap";
        // Snaps go to the shared public Pictures directory; the result of mkdirs is not checked,
        // so a failure shows up as an IOException from createTempFile.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Extension.log(String.format(Locale.getDefault(), "imageFileName: %s, storageDir: %s", imageFileName, storageDir.getAbsolutePath()));

        if(!storageDir.exists())
            storageDir.mkdirs();

        // createTempFile puts a unique part between prefix and suffix, so each snap gets a new
        // file.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file path for decoding and deleting the snap later
        mCurrentPhotoPath = image.getAbsolutePath();
        Extension.log("ImagePath: " + mCurrentPhotoPath);
        return image;
    }

    /**
     * Nothing happens when no camera app resolves the intent or the file cannot be created; the
     * IOException is only logged.
     */
    final void takeSnap() {
        Intent takeSnapIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takeSnapIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Extension.log("IOException from createImageFile(): " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared for this app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.velritix.ane.AirTWShare.fileprovider",
                        photoFile);
                takeSnapIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takeSnapIntent, REQUEST_TAKE_SNAP);
            }
        }
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        showBusy(flag, null, null);
    }

    /**
     * A null title becomes empty and a null message becomes "Please wait...".
     */
    final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
        if(flag)
            Progressor.show(this, title==null? "" : title, msg==null? "Please wait..." : msg);
        else Progressor.dismiss();
    }

    /**
     * The reply is "error", "success" or a JSON body from uploadImageToServer; anything but
     * "error" is handed to JSnapItem.parseJson.
     */
    final void onPostDataSubmission(String response) {
        if(!response.equalsIgnoreCase("error")) {
            try {
                JSnapItem item = JSnapItem.parseJson(response);
                // A null item leaves the grid unchanged and data_changed as it was, but the file
                // is still deleted.
                if(item!=null) {
                    mData.add(item);
                    mAdapter.notifyDataSetChanged();
                    data_changed = true;
                }
                deleteSnapFile();
            } catch (JSONException e) {
                e.printStackTrace();
                deleteSnapFile();
                showToast("Error uploading image. Please try again.");
            }
        }
        else {
            deleteSnapFile();
            showToast("Error uploading image. Please try again.");
        }
        // The camera opens again after every upload outcome, so the user keeps taking snaps until
        // cancelling the camera.
        takeSnap();
    }

    final void deleteSnapFile() {
        // delete the generated snap
        File file = new File(mCurrentPhotoPath);
        if(file.exists())
            file.delete();
    }

    /**
     * Builds the multipart body by hand: text parts stud_id, subject_id and saveimage, then the
     * JPEG as base64 text in the part "photo". Each part starts after a "--*****" line, and the
     * closing "--*****--" line is written only when there is a bitmap. The result is the server's
     * JSON body if it starts with "{", otherwise "success" or "error".
     */
    public String uploadImageToServer(String targetUrl, Bitmap bitmap){
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        String twoHyphens = "--";
        String boundary =  "*****";
        String lineEnd = "\r\n";
        String responseString = "";

        try {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setReadTimeout(40000);
            // Chunked streaming sends the body without knowing its total length in advance.
            connection.setChunkedStreamingMode(1024);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);


            String stud_id = String.valueOf(this.stud_id);
            Extension.log("stud_id=" + stud_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"stud_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // Each part's Content-Length is the string length, which equals the byte count here
            // because writeBytes writes one byte per char and digits are ASCII.
            outputStream.writeBytes("Content-Length: " + stud_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(stud_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String subject_id = String.valueOf(this.subject_id).trim();
            Extension.log("subject_id=" + subject_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"subject_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + subject_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(subject_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String saveimage = "yes";
            Extension.log("saveimage=" + saveimage);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"saveimage\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + saveimage.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(saveimage + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            if(bitmap!=null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality 70 on a bitmap of at most about 720x1280 keeps the payload modest
                // before base64 grows it by a third.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                byte[] bitmapdata = baos.toByteArray();

                // Base64.DEFAULT inserts line breaks, and the declared Content-Length counts them
                // because it is taken from the encoded string.
                String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
                Extension.log("photo=rawdata (" + base64_image_string.length() + ")");

                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "photo" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string + lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            }
            else Extension.log("photo=bitmap is NULL!");

            // Closing the stream ends the chunked body; the status line can only be read after
            // that.
            outputStream.close();
            // Responses from the server (code and message)
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            Extension.log("Server Response Code  " + serverResponseCode);
            Extension.log("Server Response Message " + serverResponseMessage);

            // The status word is a fallback and is overwritten below if the body is JSON.
            if(serverResponseCode == 200){
                responseString = "success";
            }
            else {
                responseString = "error";
            }

            // For a 4xx or 5xx status, getInputStream throws, and the catch turns the result into
            // "error".
            inputStream = connection.getInputStream();

            // read the response
            Calendar cal= Calendar.getInstance();
            long start_time= cal.getTime().getTime();

            StringBuffer sb= new StringBuffer();

            // Bytes are read one at a time and each becomes one char; the 40-second limit is
            // checked only between reads, so a stalled read is bounded by the 40000 ms read
            // timeout instead.
            for(;;) {
                int i = inputStream.read();
                cal= Calendar.getInstance();
                long end_time= cal.getTime().getTime();

                // stop at end of stream or after reading for 40 seconds
                if (i == -1 || (end_time - start_time) > 40000) {
                    break;
                }

                sb.append((char) i);
            }
            String response = sb.toString();

            Extension.log("responseString: " + response);
            // A 200 reply with a body that is not JSON stays "success".
            if(response.startsWith("{"))
                responseString = response;

        }
        catch (Exception ex){
            // Any failure, from a bad URL to a dropped connection, reports "error".
            responseString = "error";
            ex.printStackTrace();
        }
        finally {
            if(outputStream != null) {
                try { outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if(inputStream != null) {
                try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if(connection != null)
                connection.disconnect();
        }
        return responseString;
    }

    /************************************************************************************************************
     * get content images
     ***********************************************************************************************************/

    final void fetchContentImages() {
        // Without a connection only a toast appears; neither progress indicator is shown.
        if(!Utils.isInternetConnected(this))
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        else {
            // Two indicators run at once: the Progressor dialog is closed in each callback, while
            // the inline progressBar is hidden in onFetchContentImagesDone or on error.
            showBusy(true);
            progressBar.setVisibility(View.VISIBLE);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_images,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            onFetchContentImagesDone(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showBusy(false);
                            progressBar.setVisibility(View.GONE);
                            Extension.log("ERROR.RESPONSE: " + error.getMessage());
                            showToast("Error submitting data. Check internet connection and try again.");
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    String stud_id = String.valueOf(SMPublisherSnapsActivity.this.stud_id);

                    // Posting parameters
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", stud_id);
                    params.put("subject_id", String.valueOf(subject_id));
                    params.put("getimages", "yes");

                    Utils.dumpParams(URL_get_images, params);
                    return params;
                }

            };

            // Adding request to request queue
            Extension.addToRequestQueue(this, req, request_tag_getimages, false);
        }
    }

    /**
     * Builds a fresh list and swaps it in only if the outer object has an "images" array;
     * otherwise the old list stays. An entry that fails to parse is skipped with its own toast,
     * e.g. three entries with the second bad shows two snaps and one toast.
     */
    final void onFetchContentImagesDone(String response) {
        ArrayList<JSnapItem> data = new ArrayList<>();
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONArray imagesArray = responseObject.getJSONArray("images");

            for (int i = 0; i < imagesArray.length(); i++) {
                try {
                    JSnapItem item = JSnapItem.parseJsonObject(imagesArray.getJSONObject(i));
                    data.add(item);
                } catch (JSONException ijex) {
                    ijex.printStackTrace();
                    Extension.log(ijex.getMessage());
                    showToast(ijex.getMessage());
                }
            }
            mData = data;
            mAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } catch (JSONException jex) {
            jex.printStackTrace();
            progressBar.setVisibility(View.GONE);
            String msg = "JSONException occurred white parsing Json Response (in SMStudentContentActivity.java @onFetchContentImagesDone): " + jex.getMessage();
            Extension.log(msg);
            showToast(msg);
        }
    }

    /**
     * The parameters are cast by position, URL string first and Bitmap second, matching the
     * execute call in onActivityResult; doInBackground runs on a worker thread, the other two
     * methods on the UI thread.
     */
    private class UploadTask extends AsyncTask<Object, Void, String> {
        Bitmap bitmap;

        @Override
        protected String doInBackground(Object... params) {
            String targetUrl = (String)params[0];
            bitmap = (Bitmap) params[1];
            String result = uploadImageToServer(targetUrl, bitmap);
            Extension.log("uploadDataToServer():result: " + result);
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy(true, "Upload", "\nPlease wait while uploading image to server...\n");
        }

        @Override
        protected void onPostExecute(String result) {
            showBusy(false);
            onPostDataSubmission(result);
        }
    }

    /**
     * Reads the outer mData directly rather than holding its own copy, so list replacement and
     * appends both show after notifyDataSetChanged.
     */
    public class ImageAdapterGridView extends BaseAdapter {
        private Context mContext;

        public ImageAdapterGridView(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mData!=null? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions come from the grid within getCount, so get stays in range.
            return mData!=null? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;
            // A new view is inflated only when none is recycled, and its ViewHolder is built once
            // and kept as the tag.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                v = inflater.inflate(R.layout.smgi_image, parent, false);

                // create a ViewHolder reference for this new view
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // bind data from selected element to view
            JSnapItem item = (JSnapItem)getItem(position);
            // NetworkImageView fetches the URL through the shared image loader, so a recycled cell
            // shows the image for its new position.
            holder.imageView.setImageUrl(item.imagepath, Extension.getImageLoader(SMPublisherSnapsActivity.this));

            return v;
        }
    }

    /**
     * Besides caching the lookup for getView, the holder is read back through getTag in
     * onItemClick to find the tapped thumbnail.
     */
    private class ViewHolder {
        public NetworkImageView imageView;

        public ViewHolder(View parent) {
            imageView = parent.findViewById(R.id.imageView);
        }
    }
}
