/*
 * Shows a form for editing an expert profile passed in the fragment's arguments, fills it from
 * that profile, checks the input and posts it to a server as a multipart form body on a background
 * task. onCreateView reads the "profile" parcelable, binds the views, wires the rotate and save
 * buttons and then calls populateData, which builds one checkbox per class and per subject from
 * string-array resources. A picked photo arrives through photoAdded, rotation replaces the shown
 * bitmap, and the isPhotoAdded flag decides whether the image is sent. Saving runs validateData, a
 * connectivity check, then UploadAsyncTask, which calls uploadDataToServer off the main thread and
 * reports a 200 reply to the host through ECProfileListener.onProfileSaved.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECProfile;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class EditFragment extends Fragment {

    /**
     * Read from the "profile" argument in onCreateView and used only to fill the form; edits are
     * read back from the views, not written into this object.
     */
    private JECProfile mProfile;
    /**
     * The host activity, set in onAttach; the upload asks it for the student id and tells it when
     * the save succeeded, so it must be set before the save button can work.
     */
    private ECProfileListener mListener;

    /**
     * Endpoint that UploadAsyncTask passes to uploadDataToServer as the target of the POST.
     */
    private static final String URL_save_profile = "https://www.profile-server.example/app/update_expertprofile.php";
    /**
     * Filled by populateData with checkboxes only; the selection helpers cast every child to
     * CheckBox, so any other view added here would make them throw.
     */
    LinearLayout classesContainer;
    LinearLayout subjectsContainer;
    EditText editName;
    EditText editSchool;
    EditText editEducation;
    EditText editExperience;
    ImageView profilePic;
    ImageView btnRotate;

    Spinner spinnerBoard;
    /**
     * True once a new bitmap has been placed by photoAdded or a rotation succeeded; only then is
     * the shown image encoded and uploaded. An image loaded by Picasso from profile_image alone
     * leaves it false, so it is not sent again unless rotated.
     */
    private boolean isPhotoAdded = false;

    public EditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The host must implement ECProfileListener; otherwise the message is logged and a
     * ClassCastException stops the attach, so the fragment never runs without a listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof ECProfileListener) {
            mListener = (ECProfileListener) context;
        }
        else {
            String msg = context.toString()  + " must implement ECProfileListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    /**
     * Older overload that some platform versions call instead of or as well as the Context one;
     * both assign the same listener, and a failed cast is logged and rethrown with a clearer
     * message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ECProfileListener) activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement ECProfileListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        // The fragment must be created with arguments holding a "profile" parcelable; getArguments
        // returns null when none were set, and populateData needs a non-null profile.
        Bundle args = getArguments();
        mProfile = args.getParcelable("profile");
        View view = inflater.inflate(R.layout.smfr_ec_edit_profile, null);
        editName = (EditText)view.findViewById(R.id.editName);
        editSchool = (EditText)view.findViewById(R.id.editSchool);
        spinnerBoard = (Spinner)view.findViewById(R.id.spinnerBoard);
        classesContainer = (LinearLayout)view.findViewById(R.id.classesContainer);
        subjectsContainer = (LinearLayout)view.findViewById(R.id.subjectsContainer);
        editEducation = (EditText)view.findViewById(R.id.editEducation);
        editExperience = (EditText)view.findViewById(R.id.editExperience);
        profilePic = (ImageView)view.findViewById(R.id.profilePic);
        btnRotate = (ImageView)view.findViewById(R.id.btn_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });
        // Hidden until there is an image to turn; populateData and photoAdded make it visible.
        btnRotate.setVisibility(View.GONE);
        Button btnSave = (Button)view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveChanges();
            }
        });
        // Called only after every view above is bound, because populateData writes into all of
        // them.
        populateData(mProfile);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Passes the picked image with 512 by 512 bounds to Utils.rescaleBitmapForDimension. The flag
     * is cleared first, so a null result leaves isPhotoAdded false and the previously shown image
     * in place with the rotate button unchanged.
     */
    public final void photoAdded(Bitmap picked) {
        Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512.0F, 512.0F);
        isPhotoAdded = false;
        if(bitmap != null) {
            profilePic.setImageBitmap(bitmap);
            isPhotoAdded = true;
            btnRotate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each click turns the shown bitmap 90 degrees clockwise into a new bitmap, so a 512x384 image
     * becomes 384x512 and four clicks return to the start. It needs the drawable to be a
     * BitmapDrawable; if creating the bitmap fails the error is logged and the old image stays. A
     * successful turn marks the photo for upload, even one that came from the server.
     */
    final void onClickRotate() {
        Drawable d = profilePic.getDrawable();
        if(d!= null) {
            BitmapDrawable bd = (BitmapDrawable)d;
            Bitmap bitmap = bd.getBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotated = null;
            try {
                rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                isPhotoAdded = true;
            }
            catch (Exception ex) {
                Extension.log("Error while rotating bitmap: " + ex.getMessage());
            }
            if(rotated!=null) {
                profilePic.setImageBitmap(rotated);
            }

        }
    }

    /**
     * Linear search with an exact, case-sensitive match, returning the first hit. For ["Select",
     * "A", "B"], "B" gives 2, while "b" or an unknown board gives 0, the position validateData
     * rejects, so the user must pick again.
     */
    final int getBoardsIndex(String[] boards_array, String board) {
        for(int i=0; i < boards_array.length; i++) {
            String b = boards_array[i];
            if(b.compareTo(board)==0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * profile.board and profile.profile_image must be non-null since isEmpty is called on them.
     * The spinner keeps its default position when no board is stored.
     */
    final void populateData(JECProfile profile) {
        editName.setText(profile.expertname);
        editSchool.setText(profile.school_name);
        editEducation.setText(profile.education);
        editExperience.setText(profile.experience);
        if(!profile.board.isEmpty()) {
            String boards_array[] = getActivity().getResources().getStringArray(R.array.boards_array_3);
            spinnerBoard.setSelection(getBoardsIndex(boards_array, profile.board));
        }

        String classes_array[] = getActivity().getResources().getStringArray(R.array.ce_classes_array);
        String subjects_array[] = getActivity().getResources().getStringArray(R.array.ce_subjects_array);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Checkboxes are appended without clearing the containers, so calling this twice on the
        // same view would list every class and subject twice.
        for(int i=0; i < classes_array.length; i++) {
            CheckBox checkbox = (CheckBox)inflater.inflate(R.layout.checkbox, null);
            String cls = classes_array[i];
            checkbox.setText(cls);
            // A box starts checked when the profile's classes report containing its exact label
            // text.
            checkbox.setChecked(profile.classes.contains(cls));
            classesContainer.addView(checkbox);
        }

        for(int i=0; i < subjects_array.length; i++) {
            CheckBox checkbox = (CheckBox)inflater.inflate(R.layout.checkbox, null);
            String sub = subjects_array[i];
            checkbox.setText(sub);
            checkbox.setChecked(profile.subjects.contains(sub));
            subjectsContainer.addView(checkbox);
        }

        // Picasso loads the image asynchronously, so the rotate button may show before a drawable
        // exists; onClickRotate skips the click while the drawable is still null.
        if(!profile.profile_image.isEmpty()) {
            Picasso.with(getActivity()).load(profile.profile_image).into(profilePic);
            btnRotate.setVisibility(View.VISIBLE);
        }
        else {
            btnRotate.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the trimmed labels of checked boxes in container order with a bare comma, so checked
     * "6" and "8" give "6,8". With nothing checked the loop is skipped and the result is an empty
     * string.
     */
    private String getClassesSelectionString() {
        String result = "";
        boolean add_comma = false;
        if(selectedClassesCount() > 0) {
            for(int i=0; i < classesContainer.getChildCount(); i++) {
                CheckBox cb = (CheckBox)classesContainer.getChildAt(i);
                if(cb.isChecked()) {
                    String cls = cb.getText().toString().trim();
                    if(add_comma) result += ",";
                    result += cls;
                    add_comma = true;
                }
            }
        }
        return result;
    }

    /**
     * Same join as for classes, applied to the subject checkboxes.
     */
    private String getSubjectsSelectionString() {
        String result = "";
        boolean add_comma = false;
        if(selectedSubjectsCount() > 0) {
            for(int i=0; i < subjectsContainer.getChildCount(); i++) {
                CheckBox cb = (CheckBox)subjectsContainer.getChildAt(i);
                if(cb.isChecked()) {
                    String sub = cb.getText().toString().trim();
                    if(add_comma) result += ",";
                    result += sub;
                    add_comma = true;
                }
            }
        }
        return result;
    }

    /**
     * Counts checked boxes; used both by validation and to skip building the joined string.
     */
    private int selectedClassesCount() {
        int count = 0;
        for(int i=0; i < classesContainer.getChildCount(); i++) {
            CheckBox cb = (CheckBox)classesContainer.getChildAt(i);
            if(cb.isChecked()) count++;
        }
        return count;
    }

    private int selectedSubjectsCount() {
        int count = 0;
        for(int i=0; i < subjectsContainer.getChildCount(); i++) {
            CheckBox cb = (CheckBox)subjectsContainer.getChildAt(i);
            if(cb.isChecked()) count++;
        }
        return count;
    }

    /**
     * Checks run in a fixed order and only the first failure is shown as a toast. Spinner position
     * 0 counts as no board, and at least one class and one subject must be checked. Returns true
     * only when every check passes.
     */
    final boolean validateData() {
        boolean result = false;
        if(this.editName.getText().toString().isEmpty()) {
            Utils.showShortToast(getActivity(), "Please enter a valid name.");
        }
        else if(this.editSchool.getText().toString().isEmpty()) {
            Utils.showShortToast(getActivity(), "Please enter a valid school.");
        }
        else {
            int bi = this.spinnerBoard.getSelectedItemPosition();
            if(bi==0) {
                Utils.showShortToast(getActivity(), "Please select a valid board.");
            }
            else if(this.selectedClassesCount() < 1) {
                Utils.showShortToast(getActivity(), "Please select at least one class.");
            }
            else if(this.selectedSubjectsCount() < 1) {
                Utils.showShortToast(getActivity(), "Please select at least one subject.");
            }
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only warns: shows a modal dialog with a single dismiss button when offline and does not
     * block the caller.
     */
    final void checkInternet() {
        if(!Utils.isInternetConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shows or hides the shared progress indicator; the async task pairs these calls around the
     * upload.
     */
    final void showBusy(boolean flag) {
        if(flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    /**
     * Called from onPostExecute on the main thread after a "success" result.
     */
    final void postDataSubmission() {
        mListener.onProfileSaved();
    }

    /**
     * Connectivity is queried twice: the first call may show the warning, the second decides
     * whether the upload starts. The empty string becomes the filename argument of
     * uploadDataToServer.
     */
    final void onClickSaveChanges() {
        if(this.validateData()) {
            this.checkInternet();
            if(Utils.isInternetConnected(getActivity())) {
                new UploadAsyncTask().execute("");
            }
        }
    }

    /**
     * Builds the multipart body by hand with boundary "*****": each part follows a "--*****" line
     * and has its own headers, a blank line, the value and a line end. It reads the form's views
     * while running on the background thread. Returns "success" only for HTTP 200, "error" for
     * other codes and for any exception.
     */
    public String uploadDataToServer(String filename, String targetUrl) {
        String urlServer = targetUrl;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);  //Allow Outputs
            connection.setUseCaches(false); //Don't use a cached copy.
            // Streams the body in 1024-byte chunks, so no total request length has to be known in
            // advance.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // Opening boundary; every later part ends by writing the next boundary line.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Send student_id
            String stud_id = String.valueOf(mListener.getStudId());
            Extension.log("stud_id=" + stud_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"stud_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // writeBytes keeps only the low byte of each char, so character count equals byte
            // count only for single-byte text such as the numeric id.
            outputStream.writeBytes("Content-Length: " + stud_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(stud_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // send name
            String expertname = this.editName.getText().toString();
            Extension.log("expertname=" + expertname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"expertname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            // Free-text fields are sent as UTF-8 bytes with the byte count as length; "é" is one
            // char but two bytes, so length() would undercount it.
            outputStream.writeBytes("Content-Length: " + expertname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write(expertname.getBytes("UTF-8"));
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // send school_name
            String school_name = this.editSchool.getText().toString();
            Extension.log("school_name=" + school_name);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"school_name\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + school_name.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write(school_name.getBytes("UTF-8"));
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // send board
            String board = this.spinnerBoard.getSelectedItem().toString();
            Extension.log("board=" + board);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"board\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + board.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(board + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // send classes
            String classes = this.getClassesSelectionString();
            // A part is skipped when its string is empty, though validation already requires at
            // least one checked class and subject.
            if(!classes.isEmpty()) {
                Extension.log("classes=" + classes);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"classes\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + classes.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(classes + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // send subjects
            String subjects = this.getSubjectsSelectionString();
            if(!subjects.isEmpty()) {
                Extension.log("subjects=" + subjects);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"subjects\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + subjects.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(subjects + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // send education
            String education = this.editEducation.getText().toString().trim();
            Extension.log("education=" + education);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"education\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + education.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write(education.getBytes("UTF-8"));
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // send experience
            String experience = this.editExperience.getText().toString().trim();
            Extension.log("experience=" + experience);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"experience\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + experience.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write(experience.getBytes("UTF-8"));
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // send saveprofile
            String saveprofile = "yes";
            Extension.log("saveprofile=" + saveprofile);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"saveprofile\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + saveprofile.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(saveprofile + lineEnd);
            // No line end after this boundary: the photo part starts with its own line end, and
            // otherwise the closing "--" is appended directly, giving "--*****--".
            outputStream.writeBytes(twoHyphens + boundary);

            // send photo
            String base64_image_string = "";
            Bitmap bitmap = null;
            // The image is only read from the view when isPhotoAdded is set, and the drawable must
            // then be a BitmapDrawable.
            if(isPhotoAdded) {
                Drawable d = profilePic.getDrawable();
                BitmapDrawable bd = (BitmapDrawable)d;
                bitmap = bd.getBitmap();
            }
            if(bitmap!=null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compressed as JPEG at quality 70, then Base64 with the DEFAULT flag, which
                // inserts line breaks; the reported length counts those breaks, as they are part
                // of the written text.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] bitmapdata = stream.toByteArray();
                base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary);
            }
            outputStream.writeBytes(twoHyphens + lineEnd);
            outputStream.close();

            String response = "";
            // Reading the status code sends the request and waits for the reply; only 200 counts
            // as success.
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();
            if (serverResponseCode == 200) {
                response = "success";
            }
            else {
                response = "error";
            }

            Extension.log("SERVER RESPONSE MSG: " + serverResponseMessage);

            // For error status codes getInputStream throws, so those replies end in the catch
            // block and return "error".
            InputStream is = connection.getInputStream();
            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();
            int ch;
            StringBuffer b = new StringBuffer();
            // Reads the reply one byte at a time, each byte cast straight to a char, and stops
            // after 30 seconds from the start of reading. The time is only checked when a byte
            // arrives, so a stalled read is not cut short. The body is only logged; the result
            // depends on the status code alone.
            while( ( ch = is.read() ) != -1 ){
                cal.getTime().getTime();
                long elapsed = Calendar.getInstance().getTime().getTime() - start_time;
                if(elapsed > (30*1000)) {// Quit after 30 seconds
                    break;
                }
                b.append( (char)ch );
            }

            String responseString = b.toString();
            Extension.log("responseString: " + responseString);

            return response;

        } catch (Exception e) {
            e.printStackTrace();
            // The connection is only disconnected on this failure path.
            if(connection != null) connection.disconnect();
            return "error";
        }
    }

    /**
     * Inner task that keeps a reference to the fragment: onPreExecute shows the progress indicator
     * on the main thread, doInBackground runs the upload, and onPostExecute hides it and acts on
     * the result.
     */
    private class UploadAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params[0] is the empty string passed by onClickSaveChanges.
            String result = uploadDataToServer(params[0], URL_save_profile);
            Extension.log("uploadDataToServer():result: " + result);
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy(true);
        }

        @Override
        protected void onPostExecute(String result) {
            showBusy(false);
            // The listener is told the profile was saved only when result is "success".
            if("success".equals(result)) {
                postDataSubmission();
            }
            else {
                // Shown for both a non-200 reply and a failed connection, since both yield
                // "error".
                Utils.showShortToast(getActivity(), "Could not save the profile. Please try again.");
            }
        }

    }


}
