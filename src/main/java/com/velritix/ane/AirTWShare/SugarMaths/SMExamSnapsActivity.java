/*
 * Shows a grid of exam-paper photos for one student and one exam, lets the user photograph new
 * pages with the camera app, and uploads each page to the server. On start, Volley POSTs stud_id
 * and exam_id, and the returned images list replaces mData, which ImageAdapterGridView reads
 * directly. Each snap is written to a temp file whose path is kept in mCurrentPhotoPath, including
 * across recreation through saved state. On the camera result, the file is decoded down-sampled,
 * UploadTask sends it off the main thread as a hand-built multipart POST, and the parsed reply is
 * appended to mData. After every upload attempt the file is deleted and the camera is launched
 * again, so snapping repeats until the camera is cancelled; data_changed decides the result code
 * returned on back.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamItem;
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

public class SMExamSnapsActivity extends Activity {


    /**
     * POSTed through Volley with getpapers=yes to list the saved images; the upload endpoint below
     * receives a multipart body with savepaper=yes.
     */
    private static final String URL_get_images = "https://www.schoolapp.example/api/get_schoolexam_papers.php";
    private static final String URL_upload_image = "https://www.schoolapp.example/api/save_schoolexam_papers.php";

    /**
     * Fetch requests are queued under this tag so that onStop can cancel them as a group.
     */
    private static final String request_tag_getimages = "tag_request_getimages";

    /**
     * These request codes let onActivityResult tell the camera reply apart from the fullscreen
     * viewer reply.
     */
    private static final int REQUEST_TAKE_SNAP = 12120;
    private static final int REQUEST_IMAGEVIEW = 12121;

    /**
     * Read from the "stud_id" extra, with -1 when absent, and sent as stud_id by both the fetch
     * and the upload.
     */
    int stud_id;
    JExamItem exam_item;
    ProgressBar progressBar;
    GridView gridView;
    ImageAdapterGridView mAdapter;
    ArrayList<JSnapItem> mData;
    /**
     * Set by createImageFile before the camera starts, because the camera reply carries no path;
     * getPic and deleteSnapFile read it afterwards.
     */
    String mCurrentPhotoPath;


    /**
     * Becomes true only when an upload reply parses into an item, and onBackPressed maps it to
     * RESULT_OK.
     */
    private boolean data_changed = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity can be recreated while the camera app is in front, so the pending path is
        // restored before onActivityResult needs it.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("current_photo_path");
        setContentView(R.layout.smac_exam_snaps);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", -1);
        // The intent must carry exam_item, since the title is built from it right away and exam_id
        // is read from it for every request.
        exam_item = intent.getParcelableExtra("exam_item");
        String title = String.format(Locale.getDefault(), "Photos (%s-%s)", exam_item.subject, exam_item.examtype);
        setTitle(title);

        gridView = (GridView) findViewById(R.id.gridView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mData = new ArrayList<>();
        mAdapter = new ImageAdapterGridView(this);
        gridView.setAdapter(mAdapter);

        // A tile click opens the fullscreen viewer and passes the tile's on-screen bounds, its
        // position and the whole mData list, with an empty title and content.
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSnapItem item = (JSnapItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(SMExamSnapsActivity.this, SMExamSnapFullscreenImageViewActivity.class);

                // The tag is set in ImageAdapterGridView.getView, so every tile view, recycled or
                // not, carries a ViewHolder.
                ViewHolder holder = (ViewHolder) view.getTag();
                NetworkImageView imageView = holder.imageView;

                int[] screenLocation = new int[2];
                imageView.getLocationOnScreen(screenLocation);

                intent.putExtra("left", (screenLocation[0]))
                        .putExtra("top", (screenLocation[1]))
                        .putExtra("width", imageView.getWidth())
                        .putExtra("height", imageView.getHeight())
                        .putExtra("title", "")
                        .putExtra("position", position)
                        .putExtra("content", "")
                        .putParcelableArrayListExtra("data", mData);
                // If the viewer finishes with RESULT_OK, onActivityResult refetches the whole
                // list.
                startActivityForResult(intent,REQUEST_IMAGEVIEW);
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
        outState.putString("current_photo_path", mCurrentPhotoPath);
    }

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_OK only if at least one uploaded snap was added to the grid
        // during this visit.
        setResult(data_changed ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Returns the imagepath of each item, in mData order.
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
        // Fetching only while the list is empty keeps returns from the camera or viewer from
        // refetching; an exam with no images is fetched again on every start.
        if (mData == null || mData.size() < 1)
            fetchContentImages();
    }

    @Override
    protected void onStop() {
        // Cancelling the in-flight fetch stops its callbacks from updating the grid and progress
        // views after the activity has stopped.
        Extension.cancelPendingRequests(request_tag_getimages);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_SNAP && resultCode == RESULT_OK) {
            // The bitmap is decoded here on the main thread, and only the network upload runs in
            // the background.
            Bitmap imageBitmap = getPic();
            new UploadTask().execute(URL_upload_image, imageBitmap);

        } else if (requestCode == REQUEST_IMAGEVIEW) {
            if (resultCode == RESULT_OK) {
                fetchContentImages();
            } else {
                Extension.log("resultCode: RESULT_CANCELED!");
            }
        }
    }


    /**
     * The first decode pass reads only the dimensions; the second decodes with a sample size. For
     * example, a 3000x4000 photo gives min(3000/720, 4000/1280) = min(4, 3) = 3, which the decoder
     * rounds down to the power of two 2, giving 1500x2000.
     */
    private Bitmap getPic() {
        final int targetW = 720;
        final int targetH = 1280;
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        //Decode the image file into a Bitmap sized to fill the view

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        return bitmap;
    }

    /**
     * createTempFile inserts a generated unique part between the prefix and the ".jpg" suffix, so
     * successive snaps in the public Pictures directory do not overwrite each other.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "content_snap";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Extension.log(String.format(Locale.getDefault(), "imageFileName: %s, storageDir: %s", imageFileName, storageDir.getAbsolutePath()));
        if (!storageDir.exists())
            storageDir.mkdirs();

        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        Extension.log("ImagePath: " + mCurrentPhotoPath);
        return image;
    }

    /**
     * Does nothing when no activity handles image capture or when the temp file cannot be created;
     * only the IOException is logged.
     */
    final void takeSnap() {
        Intent takeSnapIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (takeSnapIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Extension.log("IOException from createImageFile(): " + ex.getMessage());

            }
            if (photoFile != null) {
                //Helper method to return approiate Uri to 'photoFile'
                Uri photoURI = FileProvider.getUriForFile(SMExamSnapsActivity.this, "com.velritix.ane.AirTWShare.fileprovider", photoFile);
                // With EXTRA_OUTPUT the camera writes the full image into the file instead of
                // returning a thumbnail, which is why onActivityResult ignores the data intent.
                takeSnapIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takeSnapIntent, REQUEST_TAKE_SNAP);
            }
        }
    }


    final void showToast(String msg) {
        Toast.makeText(SMExamSnapsActivity.this, msg, Toast.LENGTH_SHORT).show();
    }


    final void showBusy(boolean flag) {
        showBusy(flag, null, null);
    }

    /**
     * A null title becomes empty and a null message becomes "Please wait..."; passing false
     * dismisses whatever Progressor is showing.
     */
    final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
        if (flag) {
            if (title == null)
                title = "";
            if (msg == null)
                msg = "Please wait...";
            Progressor.show(SMExamSnapsActivity.this, title, msg);
        } else {
            Progressor.dismiss();
        }
    }


    /**
     * The response is the value from uploadImageToServer: "error", "success" or a JSON body.
     * Whatever the outcome, the temp file is deleted and takeSnap asks for the next page.
     */
    final void onPostDataSubmission(String response) {
        if (!response.equalsIgnoreCase("error")) {
            try {
                JSnapItem item = JSnapItem.parseJson(response);
                // A null item adds nothing and shows no toast; only the file is removed.
                if (item != null) {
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
        } else {
            deleteSnapFile();
            showToast("Error uploading image. Please try again."); // as SMPublisherSnapsActivity: the failure is said
        }
        // The next snap creates a new temp file and overwrites mCurrentPhotoPath.
        takeSnap();
    }

    final void deleteSnapFile() {
        // mCurrentPhotoPath must be set at this point, because new File(null) throws a
        // NullPointerException.
        File file = new File(mCurrentPhotoPath);
        if (file.exists()) {
            file.delete();
        }
    }


    /**
     * Runs on UploadTask's background thread. It writes the form parts stud_id, exam_id and
     * savepaper=yes, plus photo when the bitmap is non-null. It returns a JSON body when one
     * starts with "{", "success" for a 200 reply without one, and "error" otherwise or on any
     * exception.
     */
    public String uploadImageToServer(String targetUrl, Bitmap bitmap) {
        String urlServer =  targetUrl;
        String response = "error";
        HttpURLConnection conn;
        DataOutputStream outputStream;
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "*****";
        final int maxBufferSize = 1024;

        try {
            URL url = new URL(urlServer);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Chunked streaming sends the body in 1024-byte chunks, so no total Content-Length has
            // to be known before writing.
            conn.setChunkedStreamingMode(maxBufferSize);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = new DataOutputStream(conn.getOutputStream());
            // Each part is preceded by a delimiter line made of "--" and the boundary.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String id = String.valueOf(stud_id);
            Extension.log("stud_id="+id);

            outputStream.writeBytes("Content-Disposition: form-data; name=\"stud_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // The length is a character count, and equals the byte count here because the value is
            // ASCII digits.
            outputStream.writeBytes("Content-Length: " + id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            id = String.valueOf(exam_item.exam_id).trim();
            Extension.log("exam_id="+id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"exam_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            id = "yes";
            Extension.log("savepaper="+id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"savepaper\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(id + lineEnd);
            // Without a bitmap, this line is the closing delimiter (with a trailing "--"), and it
            // ends the body after three parts.
            outputStream.writeBytes(twoHyphens + boundary + ((bitmap != null) ? lineEnd : twoHyphens + lineEnd));

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The image is sent as JPEG at quality 70, base64-encoded as text. Base64.DEFAULT
                // wraps its output with newlines, and those newlines are included in the length
                // written below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] bitmapdata = stream.toByteArray();
                String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
                Extension.log("photo=rawdata (" + base64_image_string.length() + ")");

                outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string + lineEnd);
                // The closing delimiter, with a trailing "--", ends the body after the photo part.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            } else {
                Extension.log("photo=bitmap is NULL!");
            }

            outputStream.close();
            // getResponseCode sends the request and blocks until the status line arrives.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            Extension.log("Server Response Code  " + serverResponseCode);
            Extension.log("Server Response Message " + serverResponseMessage);
            // A provisional result, replaced below if the body is JSON.
            if (serverResponseCode == 200) {
                response = "success";
            }

            // For 4xx and 5xx codes getInputStream throws, and the catch block turns that into
            // "error".
            InputStream is = conn.getInputStream();
            // retrieve the response from server, giving up after 40 seconds
            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();
            StringBuffer b = new StringBuffer();
            // The body is read one byte at a time and each byte is cast to char, so only
            // single-byte characters come through intact. The 40-second limit is checked only
            // between reads, so it cannot interrupt a read that blocks.
            while (true) {
                int ch = is.read();
                if (ch == -1 || ((System.currentTimeMillis() - start_time) > (40 * 1000))) {
                    break;
                }
                b.append((char) ch);
            }
            String responseString = b.toString();
            Extension.log("responseString: " + responseString);
            // A body that is not JSON leaves the provisional "success" or "error" in place.
            if (responseString.startsWith("{")) {
                response = responseString;
            }
        } catch (Exception e) {
            response = "error";
            e.printStackTrace();
        }
        return response;
    }

    /**
     * When offline, only a toast is shown and mData is left as it was. Otherwise both the busy
     * dialog and the progress bar are shown; the error path hides both, and the success path hides
     * the bar in onFetchContentImagesDone.
     */
    final void fetchContentImages() {
        if (!Utils.isInternetConnected(SMExamSnapsActivity.this)) {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        } else {
            showBusy(true);
            progressBar.setVisibility(View.VISIBLE);
            StringRequest req = new StringRequest(com.android.volley.Request.Method.POST, URL_get_images,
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

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("exam_id", String.valueOf(exam_item.exam_id));
                    params.put("getpapers", "yes");
                    Utils.dumpParams(URL_get_images, params);
                    return params;
                }
            };
            // Queued under the tag that onStop cancels.
            Extension.addToRequestQueue(SMExamSnapsActivity.this, req, request_tag_getimages, false);
        }
    }


    /**
     * Expects a JSON object with an "images" array. An item that fails to parse is skipped with a
     * toast and the others are kept. If the outer object or the array fails to parse, mData stays
     * as it was and the progress bar stays visible.
     */
    final void onFetchContentImagesDone(String response) {
        ArrayList<JSnapItem> data = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray ar = obj.getJSONArray("images");
            for (int i = 0; i < ar.length(); i++) {
                try {
                    JSnapItem item = JSnapItem.parseJsonObject(ar.getJSONObject(i));
                    data.add(item);
                } catch (JSONException ijex) {
                    ijex.printStackTrace();
                    Extension.log(ijex.getMessage());
                    showToast(ijex.getMessage());
                }
            }
            // Replacing the list object works because the adapter reads the mData field on each
            // call instead of keeping its own reference.
            mData = data;
            mAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } catch (JSONException jex) {
            jex.printStackTrace();
            String msg = "JSONException occurred white parsing Json Response " +
                    "(in SMStudentContentActivity.java @onFetchContentImagesDone): " + jex.getMessage();
            Extension.log(msg);
            showToast(msg);
        }
    }

    /**
     * params[0] is the URL string and params[1] is the Bitmap, which can be null if decoding
     * failed. onPreExecute and onPostExecute run on the main thread, so the dialog and list
     * updates happen there.
     */
    private class UploadTask extends AsyncTask<Object, Void, String> {

        Bitmap bitmap;

        @Override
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
     * Holds the tile's NetworkImageView so that findViewById runs only once per inflated tile.
     */
    private class ViewHolder {

        public NetworkImageView imageView;

        public ViewHolder(View parent) {
            imageView = (NetworkImageView) parent.findViewById(R.id.imageView);
        }
    }

    /**
     * Adapts the outer mData field to grid tiles, and reports an empty list while the field is
     * null.
     */
    public class ImageAdapterGridView extends BaseAdapter {
        private Context mContext;

        public ImageAdapterGridView(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }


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
            // Setting a new URL on a recycled tile makes NetworkImageView load through the shared
            // image loader for the current item.
            holder.imageView.setImageUrl(item.imagepath, Extension.getImageLoader(SMExamSnapsActivity.this));

            return v;
        }
    }


}
