/*
 * Lets a student type a question, optionally attach a picture from the gallery or the camera, and
 * post both to a server. The student id comes from the launching intent, and the picked picture is
 * kept in the bitmap field until submit. Submit checks the text, hides the keyboard, then starts
 * UploadTask, which shows a busy dialog, runs the hand-built multipart POST off the UI thread, and
 * dismisses the dialog afterwards. The result string, which is "error", "success" or a JSON body,
 * goes to onPostDataSubmission. That method either shows a failure toast or shows a thank-you
 * dialog that finishes the activity with RESULT_OK.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class SMAskQuestionActivity extends FragmentActivity {

    EditText editMessage;
    ImageView imageView;
    /**
     * Student id read from the launching intent and sent as the stud_id form field.
     */
    private int stud_id;

    private static final String URL_submit_doubt = "http://www.learnapp.example/learnapp/save_studentdoubts.php";
    private static final String request_tag_submit_doubt = "tag_request_submit_doubt";

    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult, to tell
     * a gallery pick from a camera capture.
     */
    private static final int GALLERY = 1, CAMERA = 2;

    /**
     * Picture to attach. It stays null until onActivityResult sets it, and a null value makes the
     * upload leave out the photo part.
     */
    Bitmap bitmap = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_ask_question);
        // Falls back to 0 when the intent carries no stud_id extra.
        stud_id = getIntent().getIntExtra("stud_id", 0);

        setTitle("Ask Question");

        editMessage = (EditText)findViewById(R.id.editMessage);
        imageView = (ImageView)findViewById(R.id.imageView1);
        // Hidden until a picture is picked, so no empty image frame shows.
        imageView.setVisibility(View.GONE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, including the return from the gallery or camera. toggleSoftInput
        // flips the keyboard state rather than only opening it.
        showKeypad();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showKeypad() {
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
            InputMethodManager.SHOW_FORCED, 0);
    }

    final void hideKeypad() {
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                editMessage.getWindowToken(), 0);
    }

    final void showBusy(boolean flag) {
        showBusy(flag, null, null);
    }
    /**
     * A null title becomes an empty string and a null message becomes the default wait text. A
     * false flag dismisses whatever Progressor is showing.
     */
    final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
        if (flag) {
            Progressor.show(this, (title == null) ? "" : title, (msg == null) ? "Please wait..." : msg);
        }
        else {
            Progressor.dismiss();
        }
    }


    public void onClickUploadImage(View view) {
        showPictureDialog();
    }

    private void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {"Select photo from gallery", "Capture photo from camera"};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into pictureDialogItems: 0 opens the gallery and 1
                        // opens the camera. Any other index does nothing.
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chosen image comes back as a content Uri in onActivityResult under the GALLERY
        // request code.
        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no output Uri extra, the camera app returns only a small thumbnail Bitmap in the
        // result extras under the key "data".
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_CANCELED is handled, not only RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == GALLERY) {
                if (data != null) {
                    Uri contentURI = data.getData();
                    try {
                        // Decodes the full image through the content resolver. On IOException the
                        // assignment never happens, so the earlier bitmap and preview stay as they
                        // were and a toast is shown.
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);

                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToast("Failed!");
                    }
                }

            } else if (requestCode == CAMERA) {
                // A new capture replaces any picture picked earlier, because both paths write to
                // the same field.
                bitmap = (Bitmap) data.getExtras().get("data");

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void onClickSubmit(View view) {
        if (validateData()) {
            // The keyboard is hidden before the progress dialog appears.
            hideKeypad();

            sendQuestion();
        }
    }

    /**
     * Returns false and shows a toast when the trimmed text is empty. For example, three spaces
     * trim to length 0 and are rejected.
     */
    final boolean validateData() {
        boolean valid = true;

        String msg = editMessage.getText().toString().trim();
        if (msg == null || msg.length() < 1) {
            showToast("Please enter your question.");
            valid = false;
        }

        return valid;
    }

    final void sendQuestion() {

        // Passes the URL, the trimmed text and the current bitmap, which may be null, as three
        // Object params. doInBackground casts them back in this same order.
        new UploadTask().execute(URL_submit_doubt, editMessage.getText().toString().trim(), bitmap);
    }

    /**
     * Runs on the UI thread from onPostExecute. Only the exact string "error" counts as failure,
     * so both "success" and a JSON body lead to the thank-you dialog.
     */
    final void onPostDataSubmission(String response) {
        if ("error".equals(response)) {
            showToast("Failed to submit your question. Please try again.");
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage("\nThank you!\nWe will respond with an answer shortly!\n")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Lets the calling activity see that the question was sent before this
                        // screen closes.
                        SMAskQuestionActivity.this.setResult(Activity.RESULT_OK);
                        SMAskQuestionActivity.this.finish();
                    }
                }).create().show();
    }

    /**
     * Writes the form parts stud_id, questiontext, savedoubt and, when a bitmap is given, photo
     * into one multipart POST, with blocking network I/O. The result is "success" for status 200
     * and "error" for other codes or any exception. A response body starting with "{" replaces the
     * result.
     */
    public String uploadImageToServer(String targetUrl, String question, Bitmap bitmap){

        String response;

        String urlServer = targetUrl;

        HttpURLConnection connection = null;
        DataOutputStream dataOutputStream = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part starts with "--" plus this boundary, and the last boundary gets an extra
        // trailing "--".
        String boundary =  "*****";
        InputStream is = null;

        try {
            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();

        // Allow Inputs and Outputs
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Chunked streaming sends the body in 1024-byte chunks, so no total request length has to
        // be known before writing starts.
        connection.setChunkedStreamingMode(1024);


        // Enable POST method
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

        dataOutputStream = new DataOutputStream(connection.getOutputStream());

        //
        // write stud_id
        //
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        String stud_idstr = String.valueOf(stud_id);
        Extension.log("stud_id=" + stud_idstr);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"stud_id\"" + lineEnd);
        dataOutputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
        // stud_id is all digits, so its character count equals its byte count.
        dataOutputStream.writeBytes("Content-Length: " + stud_idstr.length() + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.writeBytes(stud_idstr + lineEnd);
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

        //
        // write questiontext
        //
        String questiontext = question;
        // Encodes to UTF-8 first so the part's Content-Length is a byte count. writeBytes would
        // keep only the low byte of each char; for example, "é" is 1 char but 2 UTF-8 bytes.
        byte[] questionbytes = questiontext.getBytes("UTF-8");
        Extension.log("questiontext=" + questiontext);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"questiontext\"" + lineEnd);
        dataOutputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
        dataOutputStream.writeBytes("Content-Length: " + questionbytes.length + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.write(questionbytes);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

        //
        // write savedoubt
        //
        String savedoubt = "yes";
        Extension.log("savedoubt=" + savedoubt);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"savedoubt\"" + lineEnd);
        dataOutputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
        dataOutputStream.writeBytes("Content-Length: " + savedoubt.length() + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.writeBytes(savedoubt + lineEnd);
        // With no picture, savedoubt is the last part, so the boundary is closed here with a
        // trailing "--". Otherwise a plain boundary opens the photo part.
        dataOutputStream.writeBytes(twoHyphens + boundary + ((bitmap != null) ? lineEnd : twoHyphens + lineEnd));

        //
        // write image data
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The picture is sent as JPEG at quality 70, then as Base64 text in a text/plain part.
            // Base64.DEFAULT inserts line breaks, and these count in the Content-Length below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] bitmapdata = stream.toByteArray();
            String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT); // base64_image_string = the base-64-encoded string

            Extension.log("photo=rawdata (" + base64_image_string.length() + ")");
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
            dataOutputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            dataOutputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
            dataOutputStream.writeBytes(lineEnd);
            dataOutputStream.writeBytes(base64_image_string + lineEnd);
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        }
        else {
            Extension.log("photo=bitmap is NULL!");
        }

        // Closing the stream ends the request body before the response code is read.
        dataOutputStream.close();

        int serverResponseCode = connection.getResponseCode();
        String serverResponseMessage = connection.getResponseMessage();

        Extension.log("Server Response Code  " + serverResponseCode);
        Extension.log("Server Response Message " + serverResponseMessage);

        // Only status 200 counts as success; every other code, including other 2xx codes, gives
        // "error".
        if (serverResponseCode == 200) {
            response = "success";
        }
        else {
            response = "error";
        }

            is = connection.getInputStream();

            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();

            StringBuffer sb = new StringBuffer();
            while (true) {
                int ch = is.read();
                // stop at end of stream, or after 40 secs in case server keeps sending data forever
                if (ch == -1 || (cal.getTime().getTime() - start_time) > 40 * 1000)
                    break;
                sb.append((char) ch);
            }

            String responseString = sb.toString();
            Extension.log("responseString: " + responseString);

            // Any body not starting with "{" is only logged, and the status-based result is kept.
            if (responseString.startsWith("{"))//JSON response!
            {
                response = responseString;
            }

        } catch (Exception e) {
            // Any failure along the way, from a malformed URL to a read error, makes the result
            // "error".
            response = "error";
            e.printStackTrace();
        } finally {
            // Each close has its own try block, so a failure closing the input stream still lets
            // the output stream close and the connection disconnect.
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (dataOutputStream != null) dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }


        return response;
    }



    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the busy
     * dialog is shown and dismissed there while the upload runs on a worker thread.
     */
    private class UploadTask extends AsyncTask<Object, Void, String> {
        /**
         * Inside this class it hides the activity's field of the same name, and it holds the value
         * passed as params[2].
         */
        Bitmap bitmap;

        @Override
        protected String doInBackground(Object... params) {

            String url = (String)params[0];
            String message = (String)params[1];
            bitmap = (Bitmap)params[2];

            String result = uploadImageToServer(url, message, bitmap);
            Extension.log("uploadDataToServer():result: " + result);

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showBusy(true, "Submit", "\nPlease wait while submitting your question to server...\n");
        }

        @Override
        protected void onPostExecute(String result) {
            showBusy(false);

            // The busy dialog is dismissed first, so the result toast or dialog is not covered by
            // it.
            onPostDataSubmission(result);
        }
    }
}
