package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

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

public class TeacherAskQuestionActivity extends FragmentActivity {

    private static final String URL_submit_doubt = "https://www.learning.example/app/save_expertquestions.php";
    private static final String request_tag_submit_doubt = "tag_request_submit_doubt";

    private int stud_id;

    EditText editMessage;
    ImageView imageView;

    private static final int GALLERY = 1, CAMERA = 2;
    Bitmap bitmap = null;

    //
    //
    //
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate layout
        setContentView(R.layout.smac_teacher_ask_question);

        // Get intent-extras
        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id",0);

        //
        setTitle("Ask Question");

        editMessage = (EditText) findViewById(R.id.editMessage);
        imageView   = (ImageView) findViewById(R.id.imageView1);
        imageView.setVisibility(View.GONE);
    }

    //
    protected void onPostResume() {
        super.onPostResume();

        // Show keypad
        showKeypad();
    }


    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    //
    final void showKeypad() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }
    final void hideKeypad() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
    }

    //
    final void showBusy(boolean flag) {
        showBusy(flag,null,null);
    }
    final void showBusy(boolean flag, @Nullable String title, @Nullable String msg) {
        if (flag)
            Progressor.show(this, ((title==null)?"":title), ((msg==null)?"Please wait...":msg));
        else
            Progressor.dismiss();
    }

    //
    public void onClickUploadImage(View view)
    {
        //
        showPictureDialog();
    }
    //
    // Select photo from Gallery or Camera
    //
    private void showPictureDialog(){
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Select photo from gallery",
                "Capture photo from camera" };
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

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
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == this.RESULT_CANCELED)
        {
            return;
        }
        if (requestCode == GALLERY)
        {
            if (data != null)
            {
                Uri contentURI = data.getData();
                try
                {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentURI);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    showToast("Failed!");
                }
            }

        }
        else if (requestCode == CAMERA && data != null && data.getExtras() != null)
        {
            bitmap = (Bitmap) data.getExtras().get("data");
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
        }
    }

    //
    //
    //
    public void onClickSubmit(View view)
    {
        // validate
        if (validateData()) {

            // hide keypad
            hideKeypad();

            // Send question
            sendQuestion();
        }
    }
    final boolean validateData()
    {
        boolean flag = true;

        // Message
        {
            String msg = editMessage.getText().toString().trim();
            if (msg==null || msg.length() < 1)
            {
                showToast("Please enter your question.");
                flag = false;
            }
        }

        return flag;
    }

    final void sendQuestion()
    {
        new UploadTask().execute(URL_submit_doubt, editMessage.getText().toString().trim(), bitmap);
    }

    final void onPostDataSubmission(String response)
    {
        if ("error".equals(response)) {
            showToast("Failed!");
            return;
        }
        new AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage("\nThank you!\nWe will respond with an answer shortly!\n")
            .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    setResult(RESULT_OK);
                    finish();
                }
            })
            .create()
            .show();
    }

    public String uploadImageToServer(String targetUrl, String question, Bitmap bitmap)
    {
        String response = "error";

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        try
        {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setChunkedStreamingMode(1024);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            //
            // Build request in multi-line string format...
            //
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // stud_id
            {
                String name = "stud_id";
                String value = String.valueOf(this.stud_id);

                Extension.log(name + "=" + value);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8"+ lineEnd);
                outputStream.writeBytes("Content-Length: " + value.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(value + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // quesiontext
            {
                String name = "questiontext";
                String value = question;
                byte[] valueBytes = value.getBytes("UTF-8");

                Extension.log(name + "=" + value);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8"+ lineEnd);
                outputStream.writeBytes("Content-Length: " + valueBytes.length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write(valueBytes);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // savequestion
            {
                String name = "savequestion";
                String value = "yes";

                Extension.log(name + "=" + value);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8"+ lineEnd);
                outputStream.writeBytes("Content-Length: " + value.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(value + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + ((bitmap != null) ? lineEnd : twoHyphens + lineEnd));
            }

            // photo
            if (bitmap!=null) {
                String name = "photo";

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] byte_arr = stream.toByteArray();
                String value = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                Extension.log(name + "=" + "rawdata "+"("+value.length()+")" );

                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + value.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(value + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            }
            else{
                Extension.log("photo" + "=" + "bitmap is NULL!" );
            }
            outputStream.close();

            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            Extension.log("Server Response Code " + " " + serverResponseCode);
            Extension.log("Server Response Message " + serverResponseMessage);

            if (serverResponseCode == 200) {
                response = "success";
            }

            //
            // Read response
            //
            InputStream is = connection.getInputStream();

            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();

            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {

                // check for time-out
                if((System.currentTimeMillis() - start_time) > (40 * 1000) )
                    break;

                b.append((char) ch);
            }
            is.close();
            String responseString = b.toString();
            Extension.log("responseString: "+responseString);

            // A JSON reply replaces the status-based result
            if (responseString.startsWith("{"))
                response = responseString;

        } catch(Exception e)
        {
            response = "error";
            e.printStackTrace();
        }
        finally
        {
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException ignored) { }
            }
            if (connection != null)
                connection.disconnect();
        }

        return response;
    }

    private class UploadTask extends AsyncTask<Object, Void, String>
    {
        Bitmap bitmap;
        @Override
        protected String doInBackground(Object... params)
        {
            String targetUrl = (String) params[0];
            String question = (String) params[1];
            bitmap = (Bitmap) params[2];
            String result = uploadImageToServer(targetUrl, question, bitmap);

            Extension.log("uploadDataToServer():result: "+result);

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //
            showBusy(true, "Submit", "\nPlease wait while submitting your question to server...\n");

        }

        @Override
        protected void onPostExecute(String result)
        {
            // Hide busy
            showBusy(false);

            // Show confirmation
            onPostDataSubmission(result);
        }
    }
}
