/*
 * Shows a grid of a worksheet's images fetched from a server, and lets the user photograph new
 * pages and upload them one at a time. On start, when the list is empty, fetchContentImages posts
 * the student and worksheet ids with Volley, and onFetchContentImagesDone replaces mData, which
 * the inner adapter reads on every call. The add button runs takeSnap, which has the camera write
 * to a temp file; onActivityResult then decodes that file with getPic and hands it to UploadTask.
 * The task's result goes to onPostDataSubmission, which appends the returned item and reopens the
 * camera. Back press reports how many images were added.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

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
import com.velritix.ane.AirTWShare.SugarMaths.SMPublisherSnapFullscreenImageViewActivity;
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

public class ImagesActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell the camera's result from the fullscreen
     * viewer's result, so the two must differ.
     */
    private static final int REQUEST_TAKE_SNAP = 12120;
    private static final int REQUEST_IMAGEVIEW = 12121;

    // Tag for VOLLEY queue processing
    private static final String request_tag_getimages = "tag_request_getimages";

    // pojo for holding view contents
    private class ViewHolder {
        public NetworkImageView imageView;

        /**
         * Looks up the cell's image view once; getView stores the holder as the cell's tag, so
         * recycled cells and the click listener can reach it without another lookup.
         */
        public ViewHolder(View parent) {
            // get reference to the views
            imageView = (NetworkImageView) parent.findViewById(R.id.imageView);
        }
    }

    /**
     * Absolute path of the last temp file made for the camera; createImageFile sets it, getPic and
     * deleteSnapFile read it, and it is kept across recreation through the instance state.
     */
    String mCurrentPhotoPath;

    ImageAdapterGridView mAdapter;

    /**
     * Items shown in the grid; uploads append to it and each fetch replaces it wholesale.
     */
    ArrayList<JSnapItem> mData;

    /**
     * Ids from the launching intent, 0 when the extra is missing; every fetch and every upload
     * sends them.
     */
    int stud_id;

    int worksheet_id;

    GridView gridView;

    ProgressBar progressBar;

    /**
     * Set and counted only when an upload yields a parsed item; onBackPressed turns them into the
     * activity result.
     */
    private boolean data_changed = false;
    private int image_count = 0;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the photo path when the activity was recreated while the camera app was in
        // front, so the returning capture can still be decoded.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        setContentView(R.layout.smac_worksheet_images);

        Intent iC = getIntent();
        stud_id = iC.getIntExtra("stud_id", 0);
        worksheet_id = iC.getIntExtra("worksheet_id", 0);

        setTitle("Chapter Images");

        gridView = (GridView) findViewById(R.id.gridView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mData = new ArrayList<>();

        mAdapter = new ImageAdapterGridView(this);
        gridView.setAdapter(mAdapter);

        // The empty view shows while the adapter count is 0, for instance before the first fetch
        // returns.
        gridView.setEmptyView(findViewById(R.id.textEmpty));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSnapItem item = (JSnapItem) parent.getItemAtPosition(position);

                Intent intent = new Intent(ImagesActivity.this, SMPublisherSnapFullscreenImageViewActivity.class);

                // The tag is the ViewHolder set in getView; the thumbnail's screen position and
                // size let the viewer start from where the thumbnail sits.
                NetworkImageView imageView = ((ViewHolder) view.getTag()).imageView;

                int[] screenLocation = new int[2];
                imageView.getLocationOnScreen(screenLocation);

                intent.putExtra("left", screenLocation[0]).
                        putExtra("top", screenLocation[1]).
                        putExtra("width", imageView.getWidth()).
                        putExtra("height", imageView.getHeight()).
                        putExtra("title", "").
                        putExtra("position", position).
                        putExtra("content", "").
                        putParcelableArrayListExtra("data",mData);

                // A RESULT_OK from the viewer triggers a refetch in onActivityResult.
                startActivityForResult(intent, REQUEST_IMAGEVIEW);
            }
        });

        Button btnAddPhoto = (Button) findViewById(R.id.btnAddSnap);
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
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public void onBackPressed() {
        // After any parsed upload the caller gets RESULT_OK and images_added, for example 3 after
        // three successful uploads; otherwise it gets RESULT_CANCELED.
        if (data_changed) {
            Intent result = new Intent();
            result.putExtra("images_added", image_count);

            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }

        super.onBackPressed();
    }

    /**
     * Builds a new list of each item's imagepath, in grid order.
     */
    final ArrayList<String> getImagePaths() {
        ArrayList<String> images = new ArrayList<>();
        for (JSnapItem item : mData) {
            images.add(item.imagepath);
        }

        return images;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches only when nothing is loaded, so coming back from the camera or the viewer does
        // not reload on its own.
        if (mData == null || mData.size() < 1) {
            fetchContentImages();
        }
    }

    @Override
    protected void onStop() {
        // Drops queued or running fetches with this tag, so their callbacks do not touch views
        // after the activity stops.
        Extension.cancelPendingRequests(request_tag_getimages);

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // The camera returns no image data here; the photo is read from mCurrentPhotoPath, the
        // file the EXTRA_OUTPUT uri pointed to.
        if (requestCode == REQUEST_TAKE_SNAP && resultCode == RESULT_OK) {
            // start upload of photo
            Bitmap imageBitmap = getPic();
            // The arguments must be the URL and then the Bitmap, matching the casts in
            // doInBackground.
            new UploadTask().execute("https://www.worksheets.example/api/save_expertworksheet_images.php", imageBitmap);
        } else if (requestCode == REQUEST_IMAGEVIEW) {
            if (resultCode == RESULT_OK) {
                fetchContentImages();
            } else {
                Extension.log("resultCode: RESULT_CANCELED!");
            }
        }
    }

    /**
     * Decodes the photo at mCurrentPhotoPath at reduced size: a first pass reads only the
     * dimensions, and a second decodes the pixels with a sample size.
     */
    private Bitmap getPic() {
        // Target dimensions for the decoded image
        int targetW = 720;
        int targetH = 1280;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With this flag set, the decode fills outWidth and outHeight but returns no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap scaled down to the target size
        bmOptions.inJustDecodeBounds = false;
        // The scale comes from integer division: a 3000x4000 photo gives min(4, 3) = 3. A photo
        // smaller than 720x1280 gives 0, which the decoder treats as 1, so that photo is not
        // scaled down.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        return bitmap;
    }

    /**
     * Creates a new empty .jpg in the shared Pictures directory, making the directory if it is
     * missing; createTempFile adds a unique part between prefix and suffix, so each capture gets
     * its own file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "chapter_image";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        Extension.log(String.format(Locale.getDefault(), "imageFileName: %s, storageDir: %s", imageFileName, storageDir.getAbsolutePath()));

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for decoding and deleting the photo later
        mCurrentPhotoPath = image.getAbsolutePath();
        Extension.log("ImagePath: " + mCurrentPhotoPath);
        return image;
    }

    /**
     * Launches the camera only if some app handles image capture and the temp file was created;
     * otherwise it returns without showing any message.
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
                // The file is shared through a content uri from the FileProvider, and this
                // authority must match a provider authority declared in the manifest.
                Uri photoURI = FileProvider.getUriForFile(this,"com.velritix.ane.AirTWShare.fileprovider",photoFile);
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
     * A null title becomes empty and a null message becomes the default wait text; passing false
     * dismisses whatever Progressor is showing.
     */
    final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
        if (flag) {
            Progressor.show(this, (title == null ? "" : title), (msg == null ? "Please wait..." : msg));
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Any response other than error is parsed as a snap item. A non-null item is appended and
     * counted, and the temp file is deleted only when parsing does not throw. The camera reopens
     * in every case, so capture continues until the user cancels it.
     */
    final void onPostDataSubmission(String response) {
        if (!response.equalsIgnoreCase("error"))
        {
            try {
                JSnapItem item = JSnapItem.parseJson(response);
                if(item != null) {
                    mData.add(item);
                    mAdapter.notifyDataSetChanged();

                    data_changed = true;
                    image_count++;
                }

                deleteSnapFile();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // open the camera again for the next photo
        takeSnap();
    }

    /**
     * Deletes the last captured photo file, if it still exists.
     */
    final void deleteSnapFile() {
        File file = new File(mCurrentPhotoPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Runs the upload off the main thread; onPreExecute and onPostExecute run on the main thread,
     * so the dialog and grid changes happen there.
     */
    private class UploadTask extends AsyncTask<Object, Void, String> {
        Bitmap bitmap;

        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            bitmap = (Bitmap) params[1];
            String result = uploadImageToServer(url, bitmap);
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
     * Sends the ids, a saveimage flag and the photo as multipart text fields. It returns error on
     * any exception; otherwise it returns the body when that starts with {, else success for
     * status 200 and error for any other status.
     */
    public String uploadImageToServer(String targetUrl, Bitmap bitmap) {

        String response = "error";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        HttpURLConnection connection = null;
        try {

            URL url = new URL(targetUrl);
            // Open a HTTP connection to the URL
            connection = (HttpURLConnection) url.openConnection();
            // Allow Inputs
            connection.setDoInput(true);
            // Allow Outputs
            connection.setDoOutput(true);
            // Don't use a cached copy.
            connection.setUseCaches(false);
            // Chunked mode streams the body in 1024-byte chunks instead of buffering it to compute
            // a length.
            connection.setChunkedStreamingMode(1024);
            // Use a post method.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // Each part starts after a delimiter line, which with this boundary reads --*****
            // followed by CRLF.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String stud_id_string = String.valueOf(stud_id);
            Extension.log("stud_id=" + stud_id_string);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"stud_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + stud_id_string.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(stud_id_string + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String worksheet_id_string = String.valueOf(worksheet_id).trim();
            Extension.log("worksheet_id=" + worksheet_id_string);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"worksheet_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + worksheet_id_string.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(worksheet_id_string + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String saveimage = "yes";
            Extension.log("saveimage=" + saveimage);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"saveimage\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + saveimage.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(saveimage + lineEnd);
            // With a bitmap this line opens the photo part; without one it closes the body with
            // the --*****-- end delimiter.
            outputStream.writeBytes(twoHyphens + boundary + ((bitmap != null) ? lineEnd : twoHyphens + lineEnd));

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The photo is compressed as JPEG at quality 70 and then base64 encoded with
                // default flags, which insert line breaks; the field is sent as text.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] bitmapdata = stream.toByteArray();

                // the photo is sent as a base64 text field
                String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
                Extension.log("photo=rawdata (" + base64_image_string.length() + ")");

                outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            } else {
                Extension.log("photo=bitmap is NULL!");
            }
            // Closing the stream ends the request body, and only after that is the status read.
            outputStream.close();
            // Responses from the server (code and message)
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();
            Extension.log("Server Response Code  " + serverResponseCode);
            Extension.log("Server Response Message " + serverResponseMessage);
            if (serverResponseCode == 200) {
                response = "success";
            } else {
                response = "error";
            }

            // The body is read byte by byte, with each byte cast to char, so only single-byte text
            // comes through unchanged.
            InputStream is = connection.getInputStream();

            Calendar cal = Calendar.getInstance();

            long start_time  = cal.getTime().getTime();
            StringBuffer b = new StringBuffer();
            int ch;
            // read the server response, giving up after 40 seconds
            while ((ch = is.read()) != -1) {
                // Elapsed time is checked after each byte arrives; past 40000 ms reading stops,
                // and the text read so far is kept.
                if((System.currentTimeMillis() - start_time) > 40000) {
                    break;
                }
                b.append((char) ch);
            }

            is.close();

            String responseString = b.toString();
            Extension.log("responseString: " + responseString);

            // Only a body that looks like a JSON object replaces the status word, and
            // onPostDataSubmission then parses it.
            if(responseString.startsWith("{")) {
                response = responseString;
            }
        } catch (Exception e) {
            response = "error";
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    private static final String URL_get_images = "https://www.worksheets.example/api/get_expertworksheet_images.php";

    /*****************************************************************
     * Fetches the images of the worksheet from the server and
     * loads them in the grid.
     *****************************************************************/
    final void fetchContentImages() {
        // Without a connection only a toast shows, and the grid keeps its current data.
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            // onFetchContentImagesDone or the error listener hides the progress bar again.
            progressBar.setVisibility(View.VISIBLE);

            StringRequest req = new StringRequest(Request.Method.POST, URL_get_images,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            showBusy(false);

                            Extension.log("SUCCESS.RESPONSE: " + response);

                            onFetchContentImagesDone(response);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    progressBar.setVisibility(View.GONE);

                    Extension.log("ERROR.RESPONSE: " + error.getMessage());

                    showToast("Error submitting data. Check internet connection and try again.");
                }
            }) {
                // Volley sends these as the POST form body, with getimages=yes alongside the two
                // ids.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("worksheet_id", String.valueOf(worksheet_id));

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
     * Parses a body holding an images array into a new list. An element that fails to parse is
     * skipped with a toast, while a missing array or invalid JSON leaves mData as it was and shows
     * a dialog.
     */
    final void onFetchContentImagesDone(String response) {
        ArrayList<JSnapItem> data = new ArrayList<>();

        try {
            final JSONObject jObj = new JSONObject(response);
            JSONArray ar = jObj.getJSONArray("images");
            for (int i = 0; i < ar.length(); i++) {
                try {
                    JSnapItem item = JSnapItem.parseJsonObject(ar.getJSONObject(i));
                    data.add(item);
                } catch (JSONException ijex) {
                    ijex.printStackTrace();
                    Extension.log(ijex.getMessage());

                    showToast(ijex.getMessage());
                } // catch
            } // for

            // Replacing the reference is enough, because the adapter reads mData on every call.
            mData = data;
            mAdapter.notifyDataSetChanged();

            progressBar.setVisibility(View.GONE);

        } // try
        catch (JSONException jex) {
            jex.printStackTrace();

            String msg = "JSONException occurred white parsing Json Response (in SMStudentContentActivity.java @onFetchContentImagesDone): " + jex.getMessage();
            Extension.log(msg);

            progressBar.setVisibility(View.GONE);

            Utils.showMessage(this,"Error",msg);
        } // catch
    }


    ////////////////////////////////////////////////////////////////
    public class ImageAdapterGridView extends BaseAdapter {
        private Context mContext;


        public ImageAdapterGridView(Context c) {
            mContext = c;
        }

        /**
         * The count and items come straight from the activity's mData, so calling
         * notifyDataSetChanged after any change or replacement refreshes the grid.
         */
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Nullable
        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell and its holder when one is given; new cells are inflated and
         * tagged with a ViewHolder, which the click listener relies on.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                v = inflater.inflate(R.layout.smgi_image, parent, false);

                holder = new ViewHolder(v);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JSnapItem item = (JSnapItem) getItem(position);

            // NetworkImageView loads the picture from imagepath through the loader returned by
            // Extension.
            holder.imageView.setImageUrl(item.imagepath,Extension.getImageLoader(ImagesActivity.this));

            return v;
        }

    }
}
