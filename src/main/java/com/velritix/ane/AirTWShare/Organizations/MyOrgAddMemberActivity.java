/*
 * Shows a form for adding a member to an organization, fills its locality list from an address
 * tree fetched from the server, and posts the entered data as a multipart request on a background
 * thread. The organization item comes from the "org_item" extra or saved state and supplies the
 * custom field titles, country code, state, city, locality and organisation id sent with the
 * member. onStart loads the bundled countries resource, and onResume reveals the custom fields and
 * calls fetchAddresses, whose Volley response goes through onAddressLoaded and initLocality to
 * fill and preselect the locality spinner. Submitting runs validateInputs, checkInternet and then
 * UploadAsyncTask, whose uploadDataToServer result reaches onDataSubmitted on the UI thread. Date
 * of birth, gender, the photo flag and the address tree are fields shared by the picker, photo,
 * validation and upload paths.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Dialogs.DatePickerFragment;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JCity;
import com.velritix.ane.AirTWShare.Models.JCountriesData;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Models.JState;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements DatePickerFragmentListener so the date fragment opened by showDatePicker reports the
 * chosen date back through onDatePicked.
 */
public class MyOrgAddMemberActivity extends Activity implements DatePickerFragment.DatePickerFragmentListener {

    /**
     * Read in onCreate and saved again in onSaveInstanceState; the custom field setup,
     * initLocality and the upload all dereference it.
     */
    JOrgItem mOrgItem;
    /**
     * Request codes that let onActivityResult tell a camera capture apart from a gallery pick.
     */
    private final int REQUEST_CAMERA = 2;
    private final int SELECT_FILE = 3;
    /**
     * Becomes true only when photoAdded shows a rescaled bitmap; it gates rotation, whether a
     * photo part is uploaded and how the multipart body is closed.
     */
    private boolean picAdded = false;
    /**
     * Starts as "M" and is changed only by the two gender click handlers or restored from saved
     * state; validateInputs rejects any value other than "M" or "F".
     */
    private String gender = "M";
    EditText editSurname, editName, editDOB, editEmail, editPhoneNo, editPassword;
    DatePickerFragment datePicker;
    /**
     * dobMonth is zero-based like Calendar.MONTH, so one is added wherever the month is shown or
     * sent.
     */
    private int dobYear, dobMonth, dobDay;
    RadioGroup radionGroupGender;
    Spinner spinnerLocality, spinnerProfessionType;
    ImageButton  btnRotate;
    ImageView imageView;
    /**
     * Parallel to tv_ids: index i of both arrays is the edit box and label of custom field i+1, so
     * only five slots exist and totalfields must not exceed five.
     */
    int edit_ids[] = {R.id.edit_custom_1, R.id.edit_custom_2, R.id.edit_custom_3, R.id.edit_custom_4, R.id.edit_custom_5};
    int tv_ids[] = {R.id.label_custom_1, R.id.label_custom_2, R.id.label_custom_3, R.id.label_custom_4, R.id.label_custom_5};
    private static final String URL_get_addresses = "http://server.example/heads/get_addressjson.php";
    /**
     * Parsed address tree of states, cities and localities; it stays null until a server response
     * parses, and while it is null or has no states each onResume fetches it again.
     */
    JAddresses jad = null;
    private static final String URL_add_member = "https://server.example/heads/add_organisation_member.php";
    private static final String request_tag_addresses = "addresses_request_tag";
    private static final String request_tag = "add_member_request";
    JCountriesData countries = null;
    /**
     * Created lazily by fetchAddresses; onStop cancels its tagged requests.
     */
    RequestQueue requestQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_org_add_member);

        // Saved state takes priority over the launching intent, because after a rebuild it holds
        // whatever onSaveInstanceState stored.
        if (savedInstanceState != null) {
            mOrgItem = (JOrgItem) savedInstanceState.getParcelable("org_item");
        } else {
            mOrgItem = (JOrgItem) getIntent().getParcelableExtra("org_item");
        }


        // Any earlier photo is not carried across a rebuild, so rotation and upload ignore the
        // image view until a new photo is added.
        picAdded = false;

        // Today's date is the default the picker opens on; editDOB itself stays empty until a date
        // is picked, and validateInputs checks that text.
        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);
        if (savedInstanceState != null) { // the form is rebuilt (the device turned): what was picked stays
            // Array order is year, month, day, matching what onSaveInstanceState writes.
            int[] dob = savedInstanceState.getIntArray("dob");
            dobYear = dob[0];
            dobMonth = dob[1];
            dobDay = dob[2];
            gender = savedInstanceState.getString("gender");
        }

        editDOB = (EditText) findViewById(R.id.editDOB);
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        ImageButton ibDate = (ImageButton) findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        Button btnAddPhoto = (Button) findViewById(R.id.btn_addphoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddPhoto();
            }
        });

        Button btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

         imageView = (ImageView) findViewById(R.id.imageview1);
        editSurname = (EditText) findViewById(R.id.edit_surname);
        editName = (EditText) findViewById(R.id.edit_name);
        spinnerLocality = (Spinner) findViewById(R.id.spinner_locality);
        spinnerProfessionType = (Spinner) findViewById(R.id.spinner_profession_type);
        editEmail = (EditText) findViewById(R.id.edit_email);
        editPhoneNo = (EditText) findViewById(R.id.edit_phoneno);
        editPassword = (EditText) findViewById(R.id.edit_password);

        btnRotate = (ImageButton) findViewById(R.id.btn_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });
        // Hidden until photoAdded accepts a bitmap, since rotating needs a BitmapDrawable in the
        // image view.
        btnRotate.setVisibility(View.GONE);

    }

    @Override
    public void onStop() {

        if (requestQ != null) {
            // Cancel pending request(s) that are tagged with the specified tag.
            requestQ.cancelAll(request_tag);
            // Cancelling the address request when the activity stops means Volley won't deliver
            // its callbacks to a stopped activity; the next onResume fetches again if jad is still
            // empty.
            requestQ.cancelAll(request_tag_addresses);
        }

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loaded only once per instance: after a successful parse countries is non-null and later
        // starts skip the resource read.
        if (countries == null) {
            loadCountries();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (mOrgItem != null)
            outState.putParcelable("org_item", mOrgItem);
        // Stores the date parts and gender so onCreate can restore the picker default and gender
        // after a rebuild.
        outState.putIntArray("dob", new int[] { dobYear, dobMonth, dobDay });
        outState.putString("gender", gender);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (mOrgItem == null)
            mOrgItem = (JOrgItem) savedInstanceState.getParcelable("org_item");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (mOrgItem != null) {
            // With zero custom fields the five slots keep their layout visibility; otherwise all
            // are hidden and the first totalfields are shown. For example, totalfields 3 shows
            // slots 0 to 2 titled field1_title to field3_title and hides slots 3 and 4.
            if (mOrgItem.totalfields > 0) {
                hideAllCustomFields();
                for (int i = 0; i < mOrgItem.totalfields; i++) {
                    View v = findViewById(tv_ids[i]);
                    v.setVisibility(View.VISIBLE);
                    v = findViewById(edit_ids[i]);
                    v.setVisibility(View.VISIBLE);
                    setCustomFieldTitle(i, getCustomFieldTitle(i));
                }
            }

            // Runs on every resume; fetchAddresses returns early when the address tree is already
            // loaded.
            fetchAddresses();
        }

    }

    final void onClickRotate() {

            // Only acts when picAdded is set, since the cast below relies on photoAdded having put
            // a bitmap into the view.
            if (picAdded) {
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                Matrix matrix = new Matrix();
                // Each tap turns the current image a further 90 degrees, so four taps return it to
                // its starting orientation; the upload reads this same view, so the rotated image
                // is what gets sent.
                matrix.postRotate(90);
                Bitmap rotatedBitmap = null;
                try {
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),  matrix, true);
                } catch (Exception e) {
                    Extension.log("Error while rotating bitmap: " + e.getMessage());
                }

                // If creating the rotated copy failed, the view keeps the unrotated image.
                if (rotatedBitmap != null)
                    imageView.setImageBitmap(rotatedBitmap);
            }

    }

    /**
     * Linear search over the adapter using TextUtils.equals, which is case-sensitive; with no
     * match the spinner's current selection is left unchanged. The spinner must already have an
     * adapter, which initLocality sets up before calling this.
     */
    final void selectLocality(String locality) {

        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerLocality.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            if (TextUtils.equals(locality, adapter.getItem(i))) {
                spinnerLocality.setSelection(i);
                break;
            }
        }

    }

    /**
     * Reads the raw countries text through Utils.loadTextFile; if reading fails json stays empty,
     * countries stays null and onStart tries again on the next start.
     */
    final void loadCountries() {

        InputStream is = null;
        String json = "";
        try {
            is = this.getResources().openRawResource(R.raw.countries);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        if (!TextUtils.isEmpty(json)) {
            countries = new JCountriesData();
            countries.parseJson(json);
        }

    }

    private void populateLocalitySpinner(String selectedState, String selectedCity) {

        this.spinnerLocality.setEnabled(true);
        // A new adapter is built on every call from the list that getLocalityList returns for the
        // organization's state and city.
        ArrayAdapter<String> localityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getLocalityList(selectedState, selectedCity));
        localityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerLocality.setAdapter(localityAdapter);
        localityAdapter.notifyDataSetChanged();
    }

    /**
     * Matches state and city names ignoring case and hands back the matched city's own localities
     * list object, not a copy.
     */
    private List<String> getLocalityList(final String selectedState, final String selectedCity) {

        List<String> localities = new ArrayList<>();

        for (int i = 0; i < jad.states.size(); i++) {
            JState state = jad.states.get(i);
            if (state.state_name.equalsIgnoreCase(selectedState)) {
                for (int c = 0; c < state.cities.size(); c++) {
                    JCity city = state.cities.get(c);
                    if (city.city_name.equalsIgnoreCase(selectedCity)) {
                        localities = city.localities;
                        // The break leaves only the city loop; the state loop keeps running, so a
                        // later state with the same name and a matching city would replace the
                        // result.
                        break;
                    }
                }
            }
        }

        // The placeholder keeps the spinner non-empty so an item is selected and the locality
        // check in validateInputs passes; the placeholder text is then uploaded as the locality.
        // When a matched city's list was empty, the placeholder is added to that same list inside
        // jad.
        if (localities.size() < 1) localities.add("-- No localities --");

        return localities;

    }

    EditText getCustomEditField(int index) {
        return (EditText) findViewById(edit_ids[index]);
    }

    final String getCustomFieldTitle(int index) {
        // Index 0 to 4 maps to field1_title through field5_title; any other index throws
        // ArrayIndexOutOfBoundsException.
        String[] titles = {mOrgItem.field1_title, mOrgItem.field2_title, mOrgItem.field3_title, mOrgItem.field4_title, mOrgItem.field5_title};
        return titles[index];
    }

    final void setCustomFieldTitle(final int index, final String title) {
        TextView v = (TextView) findViewById(tv_ids[index]);
        v.setText(title);
    }

    final void hideAllCustomFields() {
        // Walks all five slots whatever totalfields is, so onResume can then reveal just the ones
        // in use.
        for (int i = 0; i < tv_ids.length; i++) {
            View v = findViewById(tv_ids[i]);
            v.setVisibility(View.GONE);
            v = findViewById(edit_ids[i]);
            v.setVisibility(View.GONE);
        }

    }

    final void showToast(final String msg) {
        Toast.makeText(MyOrgAddMemberActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    final void setupRequestQueue() {

        requestQ = Volley.newRequestQueue(getApplicationContext());

    }

    final void showBusy(final boolean flag) {
        if (flag)
            Progressor.show(this, "", "Please wait...");
        else
            Progressor.dismiss();
    }


    final void showDatePicker() {

        // A new fragment is built on each open and seeded with the current date fields, so it
        // shows the last picked date or today.
        datePicker = new DatePickerFragment(dobYear, dobMonth, dobDay);
        datePicker.show(MyOrgAddMemberActivity.this.getFragmentManager(), "date_picker");

    }

    final void checkInternet() {

        // Only warns the user and returns nothing, so callers such as submitForm and
        // fetchAddresses check connectivity again themselves to decide whether to go on.
        if (!Utils.isInternetConnected(this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.create().show();

            return;
        }

    }

    @Override
    public void onDatePicked(DialogFragment dialog, DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // These fields, not the displayed text, are what the upload formats into the dob part.
        dobYear = year;
        dobMonth = monthOfYear;
        dobDay = dayOfMonth;

        // Shows a one-based month plus the age from Utils.getAge; for example year 1990,
        // monthOfYear 4, day 7 shows "7/5/1990" followed by the age in parentheses.
        editDOB.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " (" + Utils.getAge(year, monthOfYear, dayOfMonth) + " years)");

    }

    final void onClickAddPhoto() {
        selectImage();
    }

    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(MyOrgAddMemberActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is made by comparing the item label text, so renaming an entry in
                // items requires changing these comparisons as well.
                if (items[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A cancelled pick returns a result code other than RESULT_OK and is ignored here,
            // leaving any current photo in place.
            if (requestCode == SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                try {
                    // Loads the picked image through Utils.getCorrectlyOrientedImage with 512 as
                    // the size argument; a null result only shows a toast, and read exceptions are
                    // only logged, so no photo is added in either case.
                    Bitmap bitmap = Utils.getCorrectlyOrientedImage(this, selectedImageUri, 512);
                    if (bitmap == null) {
                        Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
                    } else
                        photoAdded(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CAMERA) {
                // The camera intent is started without an output location, so the bitmap is read
                // from the result's "data" extra.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                photoAdded(bitmap);
            }
        }
    }

    final void photoAdded(Bitmap picked) {
        // rescale
        Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512.0F, 512.0F);

        // Cleared first so that if rescaling returns null the flag stays false; any earlier image
        // stays in view but is then neither rotated nor uploaded.
        picAdded = false;

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            picAdded = true;
            // Rotation becomes available only once the view holds a bitmap this method set.
            btnRotate.setVisibility(View.VISIBLE);
        }

    }

    public void onClickGenderMale(View v) {
        gender = "M";
    }

    public void onClickGenderFemale(View v) {
        gender = "F";
    }

    /**
     * Read by view id on each call and trimmed; the upload uses these values, and validateInputs
     * does not check them.
     */
    final String getDesignation() {
        EditText editDesignation = (EditText) findViewById(R.id.edit_designation);
        return editDesignation.getText().toString().trim();
    }

    final String getCompanyName() {
        EditText editCompany = (EditText) findViewById(R.id.edit_companyname);
        return editCompany.getText().toString().trim();
    }

    final String getCustomFieldText(final int index) {
        EditText edit = (EditText) findViewById(edit_ids[index]);
        return edit.getText().toString().trim();
    }

    /**
     * Checks run in form order and the first failure shows its toast and returns false, so the
     * user sees one problem at a time.
     */
    final boolean validateInputs() {

        String surname = editSurname.getText().toString().trim();
        if (TextUtils.isEmpty(surname)) {
            showToast("Please enter Surname!");
            return false;
        }

        String name = editName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("Please enter Name!");
            return false;
        }

        // INVALID_POSITION happens when the spinner has no adapter or no items, for example when
        // initLocality skipped filling it because the country code was not 91.
        if (this.spinnerLocality.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
            showToast("Please select locality!");
            return false;
        }

        if (!TextUtils.equals(this.gender, "M") && !TextUtils.equals(this.gender, "F")) {
            showToast("Please select Gender!");
            return false;
        }

        String dob = editDOB.getText().toString();
        if (TextUtils.isEmpty(dob)) {
            showToast("Please select Date Of Birth!");
            return false;
        }

        // Position 0 is not accepted, so the first entry of the profession list counts as no
        // choice.
        if (spinnerProfessionType.getSelectedItemPosition() < 1) {
            showToast("Please select Profession Type!");
            return false;
        }

        String email = editEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            showToast("Please enter a valid Email!");
            return false;
        }

        String phone = editPhoneNo.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast("Please enter Mobile Number!");
            return false;
        }
        // Requires exactly ten characters after trimming; only the length is checked here.
        if (phone.length() != 10) {
            showToast("Please enter a valid Mobile Number!");
            return false;
        }

        String pw = editPassword.getText().toString().trim();
        if (TextUtils.isEmpty(pw)) {
            showToast("Please enter a valid Password!");
            return false;
        }

        return true;
    }

    public final void submitForm() {

        // validate
        if (!validateInputs()) return;

        // checkInternet shows the offline dialog if needed; the connectivity check after it
        // decides whether the upload task is started.
        this.checkInternet();

        if (Utils.isInternetConnected(this)) {
            new UploadAsyncTask().execute();
        }

    }

    final void onDataSubmitted(String response) {

        Extension.log("onDataSubmitted()-response: " + response);

        // The reply is split on commas and only a first part equal to "success" counts as saved;
        // for example "success,42" finishes the activity. An empty reply, which uploadDataToServer
        // returns after any exception, splits into an empty array and leads to the error dialog.
        String[] parts = TextUtils.split(response, ",");
        if ((parts.length >= 1) && TextUtils.equals(parts[0], "success")) {
            showToast("Member saved successfully!");
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("Error occurred while saving member to server!\nYour changes may not be saved!\n\nPlease try again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background upload, so the
     * busy indicator is shown before the request starts and dismissed before the reply is handled.
     */
    private class UploadAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String result = uploadDataToServer(URL_add_member);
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
            onDataSubmitted(result);
        }

    }

    private static String utf8(final String s) throws IOException {
        // Turns each UTF-8 byte into one ISO-8859-1 char, so DataOutputStream.writeBytes, which
        // writes the low byte of each char, sends the real UTF-8 bytes and length() equals the
        // byte count. For example "é" becomes two chars holding 0xC3 and 0xA9, and its length is
        // 2.
        return new String(s.getBytes("UTF-8"), "ISO-8859-1");
    }

    /**
     * Writes the multipart body by hand: each part has a Content-Disposition line, a Content-Type
     * line, a Content-Length line, a blank line, the value, and then a boundary line that starts
     * the next part. Any exception is logged and the method returns whatever responseString holds
     * at that point, which is empty unless the reply was fully read.
     */
    public String uploadDataToServer(final String targetUrl) {

        String responseString = "";
        String urlServer = targetUrl;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream is = null;

        try {
            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked streaming lets the body be written without knowing its total size in
            // advance.
            connection.setChunkedStreamingMode(1024);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());

            // Opening delimiter; every part below ends by writing the next delimiter, so each one
            // can assume it starts right after a boundary line.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String firstname = utf8(this.editName.getText().toString().trim());
            Extension.log("firstname=" + firstname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd); // firstname
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + firstname.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(firstname + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String surname = utf8(this.editSurname.getText().toString().trim());
            Extension.log("surname=" + surname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"surname\"" + lineEnd); // surname
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + surname.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(surname + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Sends the stored zero-based month plus one; for example year 1990, month 4, day 7
            // becomes "1990-05-07".
            String dob = String.format(Locale.getDefault(), "%04d-%02d-%02d", dobYear, dobMonth + 1, dobDay); // dob (yyyy-mm-dd)
            Extension.log("dob=" + dob);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd); // dob
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(dob + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Not passed through utf8, so writeBytes sends only the low byte of each char; the
            // same applies to the country code, gender, device id and organisation id.
            String phonenumber = this.editPhoneNo.getText().toString().trim();
            Extension.log("phonenumber=" + phonenumber);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"phonenumber\"" + lineEnd); // phonenumber
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + phonenumber.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(phonenumber + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String countrycode = String.valueOf(mOrgItem.countrycode);
            Extension.log("countrycode=" + countrycode);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" + lineEnd); // countrycode
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(countrycode + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String state = utf8(mOrgItem.state);
            Extension.log("state=" + state);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" + lineEnd); // state
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + state.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(state + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String city = utf8(mOrgItem.city);
            Extension.log("city=" + city);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" + lineEnd); // city
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + city.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(city + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // validateInputs has already ensured a locality item is selected, so getSelectedItem
            // returns an item here.
            String locality = utf8(spinnerLocality.getSelectedItem().toString());
            Extension.log("locality=" + locality);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"locality\"" + lineEnd); // locality
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + locality.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(locality + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            Extension.log("gender=" + gender);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd); // gender
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(gender + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String actual_device_id = Utils.getUniquePsuedoID();
            Extension.log("actual_device_id=" + actual_device_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"actual_device_id\"" + lineEnd); // actual_device_id
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + actual_device_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(actual_device_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String profession_type = utf8(spinnerProfessionType.getSelectedItem().toString());
            Extension.log("profession_type=" + profession_type);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\"" + lineEnd); // profession_type
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + profession_type.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(profession_type + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String designation = utf8(this.getDesignation());
            Extension.log("designation=" + designation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" + lineEnd); // designation
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + designation.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(designation + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String companyname = utf8(this.getCompanyName());// companyname
            Extension.log("companyname=" + companyname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" + lineEnd); // companyname
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + companyname.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(companyname + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String email = utf8(this.editEmail.getText().toString().trim());
            Extension.log("email=" + email);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"email\"" + lineEnd); // email
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + email.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(email + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String password = utf8(this.editPassword.getText().toString().trim());
            // The password value is masked in the log, unlike the other fields.
            Extension.log("password=***");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"password\"" + lineEnd); // password
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + password.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(password + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String organisation_id = String.valueOf(mOrgItem.organisation_id);// organisation_id
            Extension.log("organisation_id=" + organisation_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"organisation_id\"" + lineEnd); // organisation_id
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + organisation_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(organisation_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // The education fields are always sent as empty parts, so the request carries these
            // keys even though the form has no input for them.
            String graduation = ""; // graduation
            Extension.log("graduation=" + graduation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"graduation\"" + lineEnd); // graduation
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + graduation.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(graduation + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String post_graduation = ""; // post_graduation
            Extension.log("post_graduation=" + post_graduation);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"post_graduation\"" + lineEnd); // post_graduation
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + post_graduation.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(post_graduation + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String doctorate = ""; // doctorate
            Extension.log("doctorate=" + doctorate);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"doctorate\"" + lineEnd); // doctorate
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + doctorate.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(doctorate + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // All five custom edit boxes are read even if onResume hid some of them, so hidden
            // slots send whatever text they hold, usually empty.
            String field1_value = utf8(this.getCustomFieldText(0));// field1_value
            Extension.log("field1_value=" + field1_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field1_value\"" + lineEnd); // field1_value
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field1_value.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(field1_value + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String field2_value = utf8(this.getCustomFieldText(1));// field2_value
            Extension.log("field2_value=" + field2_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field2_value\"" + lineEnd); // field2_value
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field2_value.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(field2_value + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String field3_value = utf8(this.getCustomFieldText(2));// field3_value
            Extension.log("field3_value=" + field3_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field3_value\"" + lineEnd); // field3_value
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field3_value.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(field3_value + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String field4_value = utf8(this.getCustomFieldText(3));// field4_value
            Extension.log("field4_value=" + field4_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field4_value\"" + lineEnd); // field4_value
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field4_value.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(field4_value + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String field5_value = utf8(this.getCustomFieldText(4));// field5_value
            Extension.log("field5_value=" + field5_value);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field5_value\"" + lineEnd); // field5_value
            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + field5_value.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(field5_value + lineEnd);
            // Without a photo this writes the closing "--boundary--" delimiter; with a photo it
            // writes a normal boundary and the photo part below closes the body.
            outputStream.writeBytes(twoHyphens + boundary + (picAdded ? "" : twoHyphens) + lineEnd);

            Bitmap bitmap = null;
            if (picAdded) {
                Drawable d = imageView.getDrawable();
                BitmapDrawable bd = (BitmapDrawable) d;
                bitmap = bd.getBitmap();
            }

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The photo is re-encoded as JPEG at quality 70 and sent Base64-encoded as a text
                // part rather than as a file part.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);

                byte[] bitmapdata = stream.toByteArray();
                String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"photo\"" + lineEnd); // photo
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            }

            outputStream.flush();

            // Responses from the server (code and message)
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();
            Extension.log("Server Response Code  " + serverResponseCode);
            Extension.log("Server Response Message " + serverResponseMessage);

            is = connection.getInputStream();

            long start_time, current_time;
            start_time = System.currentTimeMillis();
            int ch;
            StringBuffer b = new StringBuffer();
            // Each byte becomes one char in the buffer, so the reply is read byte by byte without
            // decoding multi-byte characters.
            while ((ch = is.read()) != -1) {

                current_time = System.currentTimeMillis();

                // check if timeout has occured.
                if ((current_time - start_time) > 30000L) {
                    break;
                }

                b.append((char) ch);

            }

            responseString = b.toString();

            Extension.log("responseString: " + responseString);

            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (connection != null)
                connection.disconnect();
        }

        return responseString;
    }

    final void onAddressLoaded(final String json) {

        // If parsing returns null, jad stays null and the spinner stays without an adapter until a
        // later onResume fetches again.
        this.jad = JAddresses.parseJson(json);
        if (jad != null) {
            initLocality();          
        }

    }

    final void initLocality() {

        // The locality spinner is filled only for country code 91; for other codes it stays
        // without items and validateInputs stops at the locality check.
        if (mOrgItem.countrycode == 91) {
            populateLocalitySpinner(mOrgItem.state, mOrgItem.city);
            // The organization's own locality is preselected after the adapter is in place; if it
            // is not in the list, the first entry stays selected.
            selectLocality(mOrgItem.locality);
        }
    }

    final void fetchAddresses() {

        // A loaded tree with states is reused; initLocality runs again only when the spinner still
        // has no adapter, so an existing selection is not reset.
        if ((this.jad != null) && (jad.states.size() > 0)) {
            if (spinnerLocality.getAdapter() == null)
                initLocality();
            return;
        }

        // When offline the warning is shown and nothing is requested, and the busy indicator is
        // not shown.
        if (!Utils.isInternetConnected(this)) {
            this.checkInternet();
            return;
        }

        // Both the success and error listeners dismiss this indicator.
        showBusy(true);

        if (requestQ == null)
            setupRequestQueue();

        StringRequest req = new StringRequest(Request.Method.POST,
                URL_get_addresses, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                showBusy(false);
                Extension.log("SUCCESS RESPONSE: " + response);
                onAddressLoaded(response);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                Extension.log("ERROR RESPONSE: " + error.getMessage());
                showToast("Error connecting to server!\nPlease check your internet connection and try again.");
            }

        }) {

            /**
             * Passing parameters to request.
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The request body is the single form field get=address, sent by POST.
                params.put("get", "address");
                Utils.dumpParams(URL_get_addresses, params);
                return params;
            }

        };

        // The tag is what onStop passes to cancelAll to drop this request.
        req.setTag(request_tag_addresses);
        // Starts with a 10 second timeout and allows up to 3 retries; with a backoff multiplier of
        // 2 each retry triples the timeout, giving 10, 30, 90 and 270 seconds.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
        requestQ.add(req);

    }

}
