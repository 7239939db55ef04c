package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks photos (camera or gallery) for the album of a matrimony profile (extra "matid") and
 * uploads them. Returns RESULT_OK once photos were uploaded, RESULT_CANCELED when left without
 * uploading, so MatManagePicsActivity knows whether to reload the album.
 */
public class MatPhotosActivity extends Activity {

    private static final String URL_upload_photo = "http://server.example/heads/upload_matrimony_image.php";
    private static final int MAX_PHOTOS = 5;
    private final int REQUEST_CAMERA = 2;
    private final int SELECT_FILE = 3;

    String matid;
    List<Bitmap> photos = new ArrayList<Bitmap>();
    int uploadedCount = 0;

    LinearLayout layoutPhotos;
    TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mat_photos);

        matid = (savedInstanceState != null) ? savedInstanceState.getString("matid") : getIntent().getStringExtra("matid");

        layoutPhotos = (LinearLayout) findViewById(R.id.layout_photos);
        tvStatus = (TextView) findViewById(R.id.textStatus);

        Button btnAdd = (Button) findViewById(R.id.btn_addphoto);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photos.size() >= MAX_PHOTOS)
                    showToast("You can upload " + MAX_PHOTOS + " photos at a time!");
                else
                    selectImage();
            }
        });

        Button btnUpload = (Button) findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhotos();
            }
        });

        setResult(RESULT_CANCELED);
        updateStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("matid", matid);
        super.onSaveInstanceState(outState);
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag)
            Progressor.show(this, "", "Uploading photos...");
        else
            Progressor.dismiss();
    }

    final void updateStatus() {
        if (photos.isEmpty())
            tvStatus.setText("Add up to " + MAX_PHOTOS + " photos, then tap Upload.");
        else
            tvStatus.setText(String.format(Locale.getDefault(), "%d photo(s) selected. Tap a photo to remove it.", photos.size()));
    }

    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;

        Bitmap bitmap = null;
        if (requestCode == SELECT_FILE) {
            Uri selectedImageUri = data.getData();
            try {
                bitmap = Utils.getCorrectlyOrientedImage(this, selectedImageUri, 512);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }

        if (bitmap == null)
            showToast("Error loading image!");
        else
            photoAdded(Utils.rescaleBitmapForDimension(bitmap, 512, 512));
    }

    final void photoAdded(final Bitmap bitmap) {
        photos.add(bitmap);

        final ImageView iv = new ImageView(this);
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(8, 8, 8, 8);
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(bitmap);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photos.remove(bitmap);
                ((ViewGroup) v.getParent()).removeView(v);
                updateStatus();
            }
        });
        layoutPhotos.addView(iv);
        updateStatus();
    }

    final void uploadPhotos() {
        if (photos.isEmpty()) {
            showToast("Please add a photo first!");
            return;
        }
        if (!Utils.isInternetConnected(this)) {
            showToast("NO INTERNET!\nPlease check you internet connection and try again.");
            return;
        }
        new UploadAsyncTask(new ArrayList<Bitmap>(photos)).execute();
    }

    final void onUploadFinished(int uploaded, int total) {
        uploadedCount += uploaded;
        if (uploaded == total) {
            showToast(uploaded + " photo(s) uploaded!");
            setResult(RESULT_OK);
            finish();
        } else {
            if (uploadedCount > 0)
                setResult(RESULT_OK);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(String.format(Locale.getDefault(),
                    "Only %d of %d photos could be uploaded!\nCheck your internet connection and try again.", uploaded, total));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

    private class UploadAsyncTask extends AsyncTask<Void, Void, Integer> {

        final List<Bitmap> toUpload;
        final List<Bitmap> done = new ArrayList<Bitmap>();

        UploadAsyncTask(List<Bitmap> toUpload) {
            this.toUpload = toUpload;
        }

        @Override
        protected void onPreExecute() {
            showBusy(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            for (Bitmap bitmap : toUpload) {
                String result = uploadPhoto(bitmap);
                Extension.log("uploadPhoto():result: " + result);
                if (result.startsWith("success"))
                    done.add(bitmap);
            }
            return done.size();
        }

        @Override
        protected void onPostExecute(Integer uploaded) {
            showBusy(false);
            // drop the uploaded ones so a retry sends only the rest
            for (Bitmap b : done) {
                int index = photos.indexOf(b);
                if (index >= 0) {
                    photos.remove(index);
                    layoutPhotos.removeViewAt(index);
                }
            }
            updateStatus();
            onUploadFinished(uploaded, toUpload.size());
        }
    }

    final String uploadPhoto(Bitmap bitmap) {
        String responseString = "";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        HttpURLConnection connection = null;
        try {
            URL url = new URL(URL_upload_photo);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // matid
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"matid\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + matid.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(matid + lineEnd);

            // photo, base64 JPEG as in the signup upload
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            String base64_image_string = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(base64_image_string + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();

            int serverResponseCode = connection.getResponseCode();
            Extension.log("Server Response Code  " + serverResponseCode);

            InputStream is = connection.getInputStream();
            StringBuilder b = new StringBuilder();
            int ch;
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
            is.close();
            outputStream.close();
            responseString = b.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while uploading photo: " + e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return responseString;
    }
}
