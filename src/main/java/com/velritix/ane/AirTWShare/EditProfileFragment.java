/*
 * Drives a profile-editing screen: it loads the member's stored profile, fills the form with it,
 * checks the edits and posts them back to the server. Religion, language and country lists come
 * from raw JSON resources when the activity is created. onStart requests the profile, and
 * populateData then runs in two passes: the first fetches the address tree, and onAddressLoaded
 * calls populateData again once states and cities can be matched. Communities load on demand from
 * religion and language, and states, cities and localities cascade through item-selected
 * listeners. submitForm validates, may warn about a religion or community change, then uploads the
 * form as multipart in a background task and updates the saved search filters.
 */
package com.velritix.ane.AirTWShare;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JAddresses;
import com.velritix.ane.AirTWShare.Models.JCasteData;
import com.velritix.ane.AirTWShare.Models.JCity;
import com.velritix.ane.AirTWShare.Models.JCommonData;
import com.velritix.ane.AirTWShare.Models.JCountriesData;
import com.velritix.ane.AirTWShare.Models.JLanguageData;
import com.velritix.ane.AirTWShare.Models.JReligionData;
import com.velritix.ane.AirTWShare.Models.JState;
import com.velritix.ane.AirTWShare.Models.JUserProfile;
import com.velritix.ane.AirTWShare.util.CSearchFilter;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields start null and are filled by asynchronous loads: userProfile by getUserProfile,
 * jad by fetchAddresses and cd by fetchCasteData. Most methods rely on the load order set up in
 * onStart and populateData rather than checking for null themselves.
 */
public class EditProfileFragment extends Fragment {

    /**
     * Only the update endpoint is used outside Volley; uploadDataToServer posts to it with a
     * hand-written multipart body over HttpURLConnection, while the other three take form
     * parameters through Volley StringRequests.
     */
    private static final String URL_update_profile = "https://api.example/heads/update_userprofile.php";
    private static final String URL_get_user_profile = "https://api.example/heads/get_userprofile.php";
    private static final String URL_get_addresses = "http://api.example/heads/get_addressjson.php";
    private static final String URL_get_communities = "http://api.example/heads/get_communityjson.php";

    /**
     * Each Volley request is queued under one of these tags so that onStop can cancel it, and a
     * cancelled request delivers no response to this fragment.
     */
    private static final String request_tag_cast = "caste_request_tag";
    private static final String request_tag_getprofile = "getprofile_request_tag";
    private static final String request_tag_addresses = "addresses_request_tag";

    public EditProfileFragment() {

    }

    Spinner spinnerLanguage;
    Spinner spinnerReligion;
    Spinner spinnerCast;

    Spinner spinnerCountry;
    Spinner spinnerState;
    Spinner spinnerCity;

    Spinner spinnerLocality;
    Spinner spinnerEduUnderGraduate;
    Spinner spinnerEduGraduate;
    Spinner spinnerEduHigher;
    Spinner spinnerProfessionType;

    EditText editSurname;
    EditText editName;
    EditText editEmail;
    EditText editDOB;

    EditText editPassword;
    ViewGroup layoutPassword;

    RadioButton rbMale;
    RadioButton rbFemale;

    EditText editExtra1;
    EditText editExtra2;
    TextView labelExtra1;
    TextView labelExtra2;

    ImageButton btnRotate;
    NetworkImageView imageView;

    JLanguageData ld;
    JReligionData rd;
    JCasteData cd;
    /**
     * Same layout as Calendar fields, so dobMonth is zero-based (January is 0); onCreate sets them
     * to today and populateData overwrites them from the stored date of birth.
     */
    public int dobYear;
    public int dobMonth;
    public int dobDay;

    /**
     * These prompt texts double as sentinel values: getCityList, validateInputs and
     * getSelectedLocality compare selected items against them by text, so changing one string here
     * means changing the matching checks too.
     */
    private final String SELECT_PROMPT_STATE = "-- Select State --";
    private final String SELECT_PROMPT_CITY = "-- Select City --";
    private final String NOCITY_PROMPT = "STATE NOT SELECTED!";

    Handler mHandler = new Handler();

    /**
     * Null means not loaded yet; populateData uses jad == null to decide whether to fetch
     * addresses first, and onStart uses userProfile == null to decide whether to request the
     * profile.
     */
    JAddresses jad = null;
    JCountriesData countries = null;
    JUserProfile userProfile = null;

    /**
     * Holds "M" or "F" once set by populateData or genderSelected; validateInputs rejects anything
     * else, including the empty starting value.
     */
    private String gender = "";
    /**
     * Becomes true after the first community response fills spinnerCast; until then validateInputs
     * treats the community as missing and populateData fetches instead of selecting.
     */
    private boolean castePopulated = false;
    /**
     * Tells onClickRotate and uploadDataToServer that the image view holds a photo worth rotating
     * or sending.
     */
    private boolean isPhotoAdded = false;

    Runnable openReligion = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinnerReligion.performClick();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults the date of birth to today, so a date picker opened before the profile arrives
        // starts on the current date.
        Calendar c = Calendar.getInstance();
        dobYear = c.get(Calendar.YEAR);
        dobMonth = c.get(Calendar.MONTH);
        dobDay = c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        spinnerReligion = (Spinner) rootView.findViewById(R.id.spinner_religion);
        spinnerLanguage = (Spinner) rootView.findViewById(R.id.spinner_language);
        spinnerCast = (Spinner) rootView.findViewById(R.id.spinner_cast);

        spinnerCountry = (Spinner) rootView.findViewById(R.id.spinner_country);
        spinnerState = (Spinner) rootView.findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) rootView.findViewById(R.id.spinner_city);
        spinnerLocality = (Spinner) rootView.findViewById(R.id.spinner_locality);

        spinnerEduUnderGraduate = (Spinner) rootView.findViewById(R.id.spinner_edu_under_graduate);
        spinnerEduGraduate = (Spinner) rootView.findViewById(R.id.spinner_edu_graduate);
        spinnerEduHigher = (Spinner) rootView.findViewById(R.id.spinner_edu_higher);

        spinnerProfessionType = (Spinner) rootView.findViewById(R.id.spinner_profession_type);

        // State and locality stay disabled until a country is chosen; the country listener enables
        // state and city only for India.
        spinnerState.setEnabled(false);
        spinnerState.setEnabled(false);
        spinnerLocality.setEnabled(false);

        editSurname = (EditText) rootView.findViewById(R.id.edit_surname);
        editName = (EditText) rootView.findViewById(R.id.edit_name);
        editEmail = (EditText) rootView.findViewById(R.id.edit_email);
        rbMale = (RadioButton) rootView.findViewById(R.id.rbtn_male);
        rbFemale = (RadioButton) rootView.findViewById(R.id.rbtn_female);

        editExtra1 = (EditText) rootView.findViewById(R.id.edit_extra_1);
        editExtra2 = (EditText) rootView.findViewById(R.id.edit_extra_2);
        labelExtra1 = (TextView) rootView.findViewById(R.id.label_extra_1);
        labelExtra2 = (TextView) rootView.findViewById(R.id.label_extra_2);

        layoutPassword = (ViewGroup) rootView.findViewById(R.id.layout_password);
        editPassword = (EditText) rootView.findViewById(R.id.editPassword);
        CheckBox cbShowpw = (CheckBox) rootView.findViewById(R.id.cbShowPassword);
        // Checked shows the password in plain text and unchecked masks it again;
        // HideReturnsTransformationMethod hides only line breaks.
        cbShowpw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        editDOB = (EditText) rootView.findViewById(R.id.editDOB);
        // Both the field and the calendar button hand off to the hosting activity, which must be
        // an EditProfileActivity or the cast fails.
        editDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        ImageButton ibDate = (ImageButton) rootView.findViewById(R.id.btnCalendar);
        ibDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        imageView = (NetworkImageView) rootView.findViewById(R.id.imageview1);
        btnRotate = (ImageButton) rootView.findViewById(R.id.btn_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRotate();
            }
        });
        // Hidden until a photo exists; populateData or photoAdded reveals it.
        btnRotate.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Builds the lookup lists that only need local data: religions and languages from raw JSON,
     * then countries, so the profile that arrives later can be matched against filled spinners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //region RELIGION
        String json = "";
        // The same stream variable is reused for the languages resource below; each block closes
        // it in its own finally.
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.religions);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A malformed or empty resource leaves the parser with whatever rows it read before the
        // JSONException, so the spinner may show only the prompt.
        rd = parseReligionJson(json);

        ArrayAdapter<String> religionAdapter = new ArrayAdapter<String>(getActivity(), android.R
                .layout.simple_spinner_item, getReligionList());
        religionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReligion.setAdapter(religionAdapter);

        //endregion

        //region LANGUAGES
        // Loading spinner data from languages.json
        String langjson = "";
        try {
            is = getResources().openRawResource(R.raw.languages);
            langjson = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
            Extension.log(e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        ld = parseLanguageJson(langjson);

        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(getActivity(), android.R
                .layout.simple_spinner_item, getLanguageList());
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(langAdapter);
        //endregion

        //region COMMUNITY
        spinnerCast.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    fetchCasteData(null);
                    handled = true;
                }
                return handled;
            }
        });
        //endregion

        //region PROFESSION TYPE SELECT
        spinnerProfessionType.setOnItemSelectedListener(new AdapterView
                .OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows or hides the two extra fields whenever the profession changes, including
                // the selection populateData makes from the stored profile.
                onProfessionTypeSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //endregion

        //region COUNTRYCODE
        if (countries == null) {
            // Loaded here only if a previous creation of the view has not already parsed them; the
            // adapter below uses the parsed country names.
            loadCountries();
        }

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countries.getCountryNames());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(countryAdapter);
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matches "india" ignoring case; for any other country the locality list is reset
                // and disabled, and state and city are disabled so getSelectedState and
                // getSelectedCity return empty and those parts are left out of the upload.
                boolean india = spinnerCountry.getSelectedItem().toString().equalsIgnoreCase
                        ("india");
                if (!india) {
                    invalidateLocalitiesSpinner();
                }
                spinnerState.setEnabled(india);
                spinnerCity.setEnabled(india);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // City and locality start disabled; populateCitySpinner and populateLocalitySpinner enable
        // them once there is data to show.
        spinnerCity.setEnabled(false);
        spinnerLocality.setEnabled(false);

        //endregion

        //region HIDE SOFTINPUT
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        //endregion
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start so the member sees a warning before any request is made.
        checkInternet();
        if (userProfile == null) // once loaded, a return (from the photo picker) keeps what the member changed
            getUserProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkInternet();
    }

    @Override
    public void onStop() {
        // Cancelling before super.onStop means no pending community, profile or address response
        // can run against a stopped fragment.
        Extension.cancelPendingRequests(request_tag_cast);
        Extension.cancelPendingRequests(request_tag_getprofile);
        Extension.cancelPendingRequests(request_tag_addresses);
        super.onStop();
    }

    final void onClickRotate() {
        // Only a photo set by populateData or photoAdded is rotated; each click turns the current
        // bitmap a further 90 degrees and replaces it, so four clicks bring it back upright.
        if (isPhotoAdded) {
            Bitmap bitmap =
                    ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            Matrix matrix = new Matrix();
            // Positive degrees rotate clockwise on screen; createBitmap with filtering swaps width
            // and height, so a 512x384 image becomes 384x512.
            matrix.postRotate(90);
            Bitmap rotated = null;
            try {
                rotated =
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);
            } catch (Exception e) {
                Extension.log("Error while rotating bitmap: " + e.getMessage());
            }

            if (rotated != null) {
                imageView.setImageBitmap(rotated);
            }
        }
    }

    final void showDatePicker() {
        ((EditProfileActivity) getActivity()).showDatePicker();
    }

    final void onProfessionTypeSelected() {
        // The "-- Select --" entry hides both extra inputs; any other profession shows only the
        // inputs whose label is not blank.
        String pt = spinnerProfessionType.getSelectedItem().toString();
        if (TextUtils.equals(pt, "-- Select --")) {
            labelExtra1.setVisibility(View.GONE);
            labelExtra2.setVisibility(View.GONE);
            editExtra1.setVisibility(View.GONE);
            editExtra2.setVisibility(View.GONE);
        } else {
            String label1 = getLabelForExtra1(pt);
            // A blank label, such as the one for "Home Maker", hides the field, so no empty input
            // is shown for that profession.
            if (label1.length() > 0 && (!label1.trim().isEmpty())) {
                labelExtra1.setText(label1);
                labelExtra1.setVisibility(View.VISIBLE);
                editExtra1.setVisibility(View.VISIBLE);
            } else {
                labelExtra1.setVisibility(View.GONE);
                editExtra1.setVisibility(View.GONE);
            }

            String label2 = getLabelForExtra2(pt);
            if (label2.length() > 0 && (!label2.trim().isEmpty())) {
                labelExtra2.setText(label2);
                labelExtra2.setVisibility(View.VISIBLE);
                editExtra2.setVisibility(View.VISIBLE);
            } else {
                labelExtra2.setVisibility(View.GONE);
                editExtra2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a profession type to the label of the first extra field (designation or business name);
     * Map.get returns null for a type not listed here.
     */
    final String getLabelForExtra1(String pt) {
        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("Government Job", "Full Designation:");
        labelMap.put("Private Job", "Full Designation:");
        labelMap.put("Own Business", "Full Company/Business Name:");
        labelMap.put("Student", "Class/Year:");

        labelMap.put("Retired from Govt. Job", "Full Designation:");
        labelMap.put("Retired from Private Job", "Full Designation:");
        labelMap.put("Looking for Job", "");
        labelMap.put("Home Maker", "");
        labelMap.put("Social Service", "");

        String label = labelMap.get(pt);
        return label;
    }

    /**
     * Same lookup for the second extra field (department, company, offering or school);
     * validateInputs reuses both methods to word its error messages.
     */
    final String getLabelForExtra2(String pt) {
        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("Government Job", "Full Department:");
        labelMap.put("Private Job", "Full Company:");
        labelMap.put("Own Business", "Products/Services Offered:");
        labelMap.put("Student", "Full College/School Name:");

        labelMap.put("Retired from Govt. Job", "Full Department:");
        labelMap.put("Retired from Private Job", "Full Company:");
        labelMap.put("Looking for Job", "");
        labelMap.put("Home Maker", "");
        labelMap.put("Social Service", "");

        String label = labelMap.get(pt);
        return label;
    }

    /**
     * Shows a modal warning that can only be closed with Ok; it does not retry anything, so the
     * caller still makes its request.
     */
    final void checkInternet() {
        if (!Utils.isInternetConnected(getActivity())) {
            //Declare the builder object
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Warning");
            builder.setMessage("No Internet Connection!\nTry again.");
            builder.setCancelable(false);

            //Set positive button
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            //Create the dialog and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reads the countries resource and parses it into countries; an empty or unreadable resource
     * leaves countries null.
     */
    final void loadCountries() {
        String json = "";
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.countries);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(json)) {
            countries = new JCountriesData();
            countries.parseJson(json);
        }
    }

    final String getCodeForCountry(String country) {
        if (countries == null) {
            loadCountries();
        }
        // Falls back to a fixed code when the countries list could not be loaded at all; otherwise
        // the lookup is left to JCountriesData.
        return countries != null ? countries.getCodeForCountry(country) : "263";
    }

    /**
     * Reads the "religions" array into id/name pairs; a parse error keeps the entries read so far
     * and is only printed.
     */
    private JReligionData parseReligionJson(String json) {
        JReligionData jd = new JReligionData();

        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray religion_array = jObj.getJSONArray("religions");
            for (int i = 0; i < religion_array.length(); i++) {
                JSONObject aobj = religion_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                jd.religions.add(new JCommonData(id, name));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jd;
    }

    private JLanguageData parseLanguageJson(String json) {
        JLanguageData jl = new JLanguageData();
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray lang_array = jObj.getJSONArray("languages");
            for (int i = 0; i < lang_array.length(); i++) {
                JSONObject aobj = lang_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                jl.languages.add(new JCommonData(id, name));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jl;
    }

    /**
     * Parses a community response from the server in the same id/name layout, under the
     * "communities" key.
     */
    final JCasteData parseCasteJson(String json) {
        JCasteData jc = new JCasteData();
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray cast_array = jObj.getJSONArray("communities");
            for (int i = 0; i < cast_array.length(); i++) {
                JSONObject aobj = cast_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                jc.communities.add(new JCommonData(id, name));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jc;
    }

    /**
     * The state prompt is always entry 0, so the state spinner opens on the prompt and the first
     * real state sits at position 1.
     */
    private List<String> getStatesList() {
        List<String> states = new ArrayList<>();
        states.add(SELECT_PROMPT_STATE);
        for (JState state : jad.states) {
            states.add(state.state_name);
        }
        return states;
    }

    /**
     * Three outcomes: the prompt gives one NOCITY_PROMPT entry, a matching state gives the city
     * prompt followed by its cities, and a state name not in jad gives an empty list.
     */
    private List<String> getCityList(String selected_state) {
        List<String> cities = new ArrayList<>();

        // With cities A and B, "Kerala" matched yields ["-- Select City --", "A", "B"], while the
        // state prompt yields ["STATE NOT SELECTED!"].
        if (!selected_state.equalsIgnoreCase(SELECT_PROMPT_STATE)) {
            for (int i = 0; i < jad.states.size(); i++) {
                JState state = jad.states.get(i);
                if (state.state_name.equalsIgnoreCase(selected_state)) {
                    cities.add(SELECT_PROMPT_CITY);
                    for (JCity city : state.cities) {
                        cities.add(city.city_name);
                    }
                    break;
                }
            }
        } else {
            cities.add(NOCITY_PROMPT);
        }

        return cities;
    }

    /**
     * Finds the city inside the named state and copies its localities, so clearing the adapter
     * later never empties jad's own list.
     */
    private List<String> getLocalityList(String selectedState, String selectedCity) {
        List<String> localities = new ArrayList<>();

        for (int i = 0; i < jad.states.size(); i++) {
            JState state = jad.states.get(i);
            if (state.state_name.equalsIgnoreCase(selectedState)) {
                for (int c = 0; c < state.cities.size(); c++) {
                    JCity city = state.cities.get(c);
                    if (city.city_name.equalsIgnoreCase(selectedCity)) {
                        localities = new ArrayList<>(city.localities);
                        break;
                    }
                }
            }
        }
        // No match, such as the "NOT SELECTED" pair from invalidateLocalitiesSpinner, or a city
        // with no localities gives a single placeholder that getSelectedLocality turns into an
        // empty string.
        if (localities.size() < 1) {
            localities.add("-- No localities --");
        }
        return localities;
    }

    /**
     * Called from the state listener each time the state changes; refills the city adapter in
     * place rather than replacing it, so the city listener set in initStateCityAdapters stays
     * attached.
     */
    private void populateCitySpinner(String state) {
        Extension.log("populateCitySpinner (\"" + state + "\")");
        spinnerCity.setEnabled(true);
        // The adapter is created by initStateCityAdapters, so this must not run before the
        // addresses have loaded.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
        adapter.clear();
        adapter.addAll(getCityList(state));
        adapter.notifyDataSetChanged();
        spinnerCity.setSelection(0); // the prompt, unless the member's city is in the list, so the localities follow
        if (userProfile != null) {
            populateSpinner(spinnerCity, userProfile.city);
        }
    }

    /**
     * Called from the city listener; enables the list, refills it, and selects the member's stored
     * locality when it appears in the new list.
     */
    private void populateLocalitySpinner(String selectedState, String selectedCity) {
        Extension.log(String.format("populateLocalitySpinner (\"%s\", \"%s\"", selectedState,
                selectedCity));
        spinnerLocality.setEnabled(true);
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerLocality.getAdapter();
        adapter.clear();
        adapter.addAll(getLocalityList(selectedState, selectedCity));
        adapter.notifyDataSetChanged();
        if (userProfile != null) {
            populateSpinner(spinnerLocality, userProfile.locality);
        }
    }

    /**
     * Fills the locality list with just the placeholder and then disables it, so
     * getSelectedLocality returns "" and no locality is uploaded.
     */
    private void invalidateLocalitiesSpinner() {
        populateLocalitySpinner("NOT SELECTED", "NOT SELECTED");
        spinnerLocality.setEnabled(false);
    }

    /**
     * The prompt is entry 0; validateInputs rejects it by text.
     */
    private List<String> getReligionList() {
        List<String> rels = new ArrayList<>();
        rels.add("-- Select Religion --");
        for (JCommonData rel : rd.religions) {
            rels.add(rel.name);
        }
        return rels;
    }

    private List<String> getLanguageList() {
        List<String> ll = new ArrayList<>();
        ll.add("-- Select Language --");
        for (JCommonData l : ld.languages) {
            ll.add(l.name);
        }
        return ll;
    }

    /**
     * Built after each community response; cd must already hold that response.
     */
    final List<String> getCasteList() {
        List<String> ll = new ArrayList<>();
        ll.add("-- Select Community --");
        for (JCommonData l : cd.communities) {
            ll.add(l.name);
        }
        return ll;
    }

    /**
     * When the profile does not allow community changes, the stored religion is used whatever the
     * spinner shows, so a locked member always submits the old religion.
     */
    final String getSelectedReligionId() {
        String id = "0";
        String rel = spinnerReligion.getSelectedItem().toString();
        if (!userProfile.can_change_community) {
            if (!TextUtils.equals(rel, userProfile.religion)) {
                rel = userProfile.religion;
            }
        }
        // The name is recorded here for postDataSubmission, which copies it into the search filter
        // after a successful upload.
        submited_religion_name = rel;
        // Matching is by exact name; the prompt or any unknown name leaves the id at "0".
        for (JCommonData item : rd.religions) {
            if (TextUtils.equals(item.name, rel)) {
                id = String.valueOf(item.id);
                break;
            }
        }
        return id;
    }

    /**
     * The prompt returns "0" without searching; the chosen name is recorded first so the filter
     * update gets it even when the id stays "0".
     */
    final String getSelectedLanguageId() {
        String id = "0";
        String lang = spinnerLanguage.getSelectedItem().toString();
        submited_lang_name = lang;
        if (!lang.equalsIgnoreCase("-- Select Language --")) {
            for (JCommonData item : ld.languages) {
                if (TextUtils.equals(lang, item.name)) {
                    id = String.valueOf(item.id);
                    break;
                }
            }
        }
        return id;
    }

    final String getSelectedCasteId() {
        String id = "0";

        // The try block covers the case where spinnerCast has no adapter or selection yet, or cd
        // is still null; any such failure leaves the id at "0".
        try {
            String caste = spinnerCast.getSelectedItem().toString();
            // Like religion, a locked profile always submits its stored community name.
            if (!userProfile.can_change_community) {
                if (!TextUtils.equals(caste, userProfile.community)) {
                    caste = userProfile.community;
                }
            }
            submited_caste_name = caste;
            for (JCommonData cast : cd.communities) {
                if (TextUtils.equals(cast.name, caste)) {
                    id = String.valueOf(cast.id);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    final String getSelectedCountry() {
        return spinnerCountry.getSelectedItem().toString();
    }

    /**
     * A disabled spinner, meaning a country other than India, yields "" so the upload leaves the
     * state part out.
     */
    final String getSelectedState() {
        String state = "";
        if (spinnerState.isEnabled()) {
            state = spinnerState.getSelectedItem().toString();
        }
        return state;
    }

    final String getSelectedCity() {
        String city = "";
        if (spinnerCity.isEnabled()) {
            city = spinnerCity.getSelectedItem().toString();
        }
        return city;
    }

    /**
     * Empty when disabled or when only the "-- No localities --" placeholder is selected, so the
     * upload sends a locality only when a real one was picked.
     */
    final String getSelectedLocality() {
        String locality = "";
        if (spinnerLocality.isEnabled()) {
            locality = spinnerLocality.getSelectedItem().toString();
        }
        if (TextUtils.equals(locality, "-- No localities --")) {
            locality = "";
        }
        return locality;
    }

    /**
     * Progressor is shown and dismissed in pairs around each request; every success and error path
     * below calls showBusy(false).
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(getActivity(), "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Loads communities for the selected religion and language, rebuilds the community spinner,
     * then selects match when one is given or opens the dropdown when it is not. Without a chosen
     * language it only asks the member to pick one.
     */
    public void fetchCasteData(final String match) {

        String religion = spinnerReligion.getSelectedItem().toString();
        String language = spinnerLanguage.getSelectedItem().toString();

        if (TextUtils.equals(language, "-- Select Language --")) {
            showToast("Please select Language/Mother Tongue");
        } else {

            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_get_communities, new
                    Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // A reply that does not parse gives an empty community list, so the
                            // spinner then holds just the prompt.
                            cd = parseCasteJson(response);

                            ArrayAdapter<String> castAdapter = new ArrayAdapter<String>
                                    (getActivity(), android.R.layout.simple_spinner_item,
                                            getCasteList());
                            castAdapter.setDropDownViewResource(android.R.layout
                                    .simple_spinner_dropdown_item);
                            spinnerCast.setAdapter(castAdapter);

                            showBusy(false);
                            // populateData passes the stored community as match to select it
                            // quietly; touch-driven calls pass null, so the freshly loaded list
                            // opens for the member.
                            if (match != null && (!match.isEmpty())) {
                                populateSpinner(spinnerCast, match);
                            } else {
                                spinnerCast.performClick();
                            }
                            castePopulated = true;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Extension.log("ERROR-RESPONSE: " + error.getMessage());
                    showToast("Error getting community data!");
                    showBusy(false);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("religion_id", getSelectedReligionId());
                    params.put("language_id", getSelectedLanguageId());
                    params.put("get", "communities");
                    return params;
                }
            };
            // The warning only informs; the request below is queued even when offline and then
            // ends in the error listener.
            checkInternet();
            // 10 s initial timeout, up to 3 retries, and a backoff multiplier of 2, under which
            // Volley's timeout grows 10 s, 30 s, 90 s, 270 s across attempts.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
            Extension.addToRequestQueue(getActivity(), req, request_tag_cast);
        }
    }

    final String getUserId() {
        return Utils.getMemberId(getActivity());
    }

    /**
     * Requests the member's profile by id; on success the parsed profile is stored and
     * populateData fills the form, and on failure or unparseable JSON a toast is shown and the
     * busy indicator cleared.
     */
    public void getUserProfile() {
        showBusy(true);
        StringRequest req = new StringRequest(Request.Method.POST, URL_get_user_profile, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Extension.log("get_userprofile.php SUCCESS RESPONSE: " + response);
                        try {
                            JSONObject root = new JSONObject(response);
                            // Stored before populateData runs so that onAddressLoaded, which
                            // checks userProfile, can run the second fill pass.
                            userProfile = JUserProfile.parseJsonObject(root);
                            populateData();
                        } catch (JSONException je) {
                            je.printStackTrace();
                            showToast("Error getting user profile data!");
                            showBusy(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Extension.log("ERROR-RESPONSE: " + error.getMessage());
                showToast("Error getting user profile data!");
                showBusy(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String userid = getUserId();
                Extension.log(String.format("PARAMS: user_id=%s, get=profile", userid));
                params.put("user_id", userid);
                params.put("get", "profile");
                return params;
            }
        };
        checkInternet();
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
        Extension.addToRequestQueue(getActivity(), req, request_tag_getprofile);
    }

    /**
     * Runs twice on first load: with no address data it only starts fetchAddresses, whose response
     * calls back here; the second pass selects every spinner and fills every field from
     * userProfile.
     */
    final void populateData() {
        if (jad == null) {
            fetchAddresses();
        } else {
            try {
                populateSpinner(spinnerReligion, userProfile.religion);

                populateSpinner(spinnerLanguage, userProfile.language);

                // On the first fill the community list is not loaded yet, so fetchCasteData is
                // called with the stored community as the match to select.
                if (castePopulated) {
                    populateSpinner(spinnerCast, userProfile.community);
                } else {
                    fetchCasteData(userProfile.community);
                }

                // Choosing the country fires the country listener, which enables the state and
                // city spinners for India.
                populateSpinner(spinnerCountry, userProfile.country);

                // A changed state selection fires the state listener, which fills the cities and
                // selects the stored city, whose listener in turn fills and selects the locality.
                populateSpinner(spinnerState, userProfile.state);

                populateSpinner(spinnerEduUnderGraduate, userProfile.graduation);

                populateSpinner(spinnerEduGraduate, userProfile.post_graduation);

                populateSpinner(spinnerEduHigher, userProfile.doctorate);

                populateSpinner(spinnerProfessionType, userProfile.profession_type);

                popEditText(editSurname, userProfile.surname);

                popEditText(editName, userProfile.firstname);

                popEditText(editEmail, userProfile.email);

                // Copies the stored gender into the field validateInputs checks; any value other
                // than "M" checks the female button.
                gender = userProfile.gender;
                if (TextUtils.equals(userProfile.gender, "M")) {
                    rbMale.setChecked(true);
                } else {
                    rbFemale.setChecked(true);
                }

                //DOB format: yyyy-MM-dd

                //region DATE
                StringTokenizer tokens = new StringTokenizer(userProfile.dob, "-");
                String syear = tokens.nextToken();
                String smonth = tokens.nextToken();
                String sdate = tokens.nextToken();

                int year = Integer.valueOf(syear);
                int month = Integer.valueOf(smonth);
                int date = Integer.valueOf(sdate);

                // The month is stored zero-based to match Calendar; for "1990-07-15" dobMonth is 6
                // while the text shows "15/7/1990".
                dobDay = date;
                dobMonth = (month - 1);
                dobYear = year;

                // The age is computed from the zero-based month, so the text for 1990-07-15 reads
                // "15/7/1990 (N years)" with N from Utils.getAge(1990, 6, 15).
                editDOB.setText(date + "/" + month + "/" + year + " (" + Utils.getAge(year, dobMonth, date) + " " +
                        "years)");
                //endregion

                popEditText(editExtra1, userProfile.designation);

                popEditText(editExtra2, userProfile.companyname);

                // A non-empty image URL marks the photo as present, so it can be rotated and is
                // sent back on upload once the network image has loaded into the view.
                isPhotoAdded = !TextUtils.isEmpty(userProfile.profileimage);
                if (isPhotoAdded) {
                    imageView.setImageUrl(userProfile.profileimage, Extension.getImageLoader
                            (getActivity()));
                    btnRotate.setVisibility(View.VISIBLE);
                }

                // Both spinners are locked when the profile forbids community changes;
                // getSelectedReligionId and getSelectedCasteId also fall back to the stored values
                // in that case.
                spinnerReligion.setEnabled(userProfile.can_change_community);
                spinnerCast.setEnabled(userProfile.can_change_community);

            } catch (Exception e) {
                e.printStackTrace();
                Extension.log("Exception occurred while populating data in EditProfileFragment: " +
                        e.getMessage());
                // Build an Alert Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage("Data error occurred!\n\nClear the app data (or) uninstall the " +
                        "app and reinstall to fix the issue.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
            // Cleared here for both the normal and the error case; the first pass skips it because
            // fetchAddresses manages its own busy state.
            showBusy(false);
        }
    }

    /**
     * Selects the first adapter entry equal to data, case-sensitive; no adapter or no match leaves
     * the selection untouched.
     */
    void populateSpinner(Spinner spinner, String data) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (TextUtils.equals(data, adapter.getItem(i))) {
                    // Selecting a new position makes the spinner's item-selected listener run,
                    // which is how state, city and locality cascade from populateData.
                    spinner.setSelection(i, true);
                    break;
                }
            }
        }
    }

    void popEditText(EditText edit, String data) {
        edit.setText(data);
    }

    /**
     * Scales the picked image to fit within 512 by 512 before showing it; if scaling returns null
     * the photo is marked absent and will not be uploaded.
     */
    public final void photoAdded(Bitmap picked) {
        Bitmap bitmap = Utils.rescaleBitmapForDimension(picked, 512f, 512f);
        isPhotoAdded = false;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            isPhotoAdded = true;
            btnRotate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from outside this class when a gender button is chosen; the value must be "M" or "F"
     * to pass validation.
     */
    public final void genderSelected(String selection) {
        gender = selection;
    }

    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks fields in form order and stops at the first problem, showing one toast for it and
     * returning false; true means every check passed.
     */
    final boolean validateInputs() {
        boolean valid = true;
        //region INPUTS-VALIDATION
        String religion = spinnerReligion.getSelectedItem().toString().trim();
        if (religion == null || religion.isEmpty() || religion.equalsIgnoreCase("-- Select " +
                "Religion --")) {
            showToast("Please select a Religion!");
            valid = false;
            return valid;
        }

        String lang = spinnerLanguage.getSelectedItem().toString();
        if (lang == null || lang.isEmpty() || lang.equalsIgnoreCase("-- Select Language --")) {
            showToast("Please select Mother Tongue!");
            valid = false;
            return valid;
        }

        // Stays empty while no community list has loaded, so the check below fails and asks the
        // member to pick one.
        String caste = "";
        if (castePopulated) {
            caste = spinnerCast.getSelectedItem().toString().trim();
        }
        if (caste == null || caste.isEmpty() || caste.equalsIgnoreCase("-- Select Community --")) {
            showToast("Please select a Community/Caste/Division");
            valid = false;
            return valid;
        }
        String country = spinnerCountry.getSelectedItem().toString().trim();
        boolean india = country.equalsIgnoreCase("india");
        if (india) {
            Object stateItem = spinnerState.getSelectedItem(); // none when the states did not load
            String state = stateItem == null ? "" : stateItem.toString().trim();
            if (state == null || state.isEmpty() || state.equalsIgnoreCase("-- Select State --")) {
                showToast("Please select a state!");
                valid = false;
                return valid;
            }

            // Both the city prompt and the text shown when no state is chosen count as no city.
            String city = spinnerCity.getSelectedItem().toString().trim();
            if (city == null || city.isEmpty() || city.equalsIgnoreCase("-- Select City --") ||
                    city.equalsIgnoreCase("STATE NOT SELECTED!")) {
                showToast("Please select a city!");
                valid = false;
                return valid;
            }
        }
        String surname = editSurname.getText().toString().trim();
        if (surname == null || surname.isEmpty()) {
            showToast("Please enter Surname!");
            valid = false;
            return valid;
        }

        String name = editName.getText().toString().trim();
        if (name == null || name.isEmpty()) {
            showToast("Please enter Your First Name!");
            valid = false;
            return valid;
        }

        // Gender is checked from the field, not the radio buttons, so it must have been set
        // through populateData or genderSelected.
        if (gender.isEmpty() || (!gender.equalsIgnoreCase("M") && !gender.equalsIgnoreCase("F"))) {
            showToast("Please select your Gender");
            valid = false;
            return valid;
        }

        String email = editEmail.getText().toString().trim();
        // The only e-mail check is that an "@" is present.
        if (email == null || email.isEmpty() || (!email.contains("@"))) {
            showToast("Please enter a valid Email!");
            valid = false;
            return valid;
        }

        // Education is only required to have some selection; the first entry passes even if it is
        // a prompt.
        int und_grad = spinnerEduUnderGraduate.getSelectedItemPosition();
        if (und_grad == Spinner.INVALID_POSITION) {
            showToast("Please select an item from Under Graduation!");
            valid = false;
            return valid;
        }
        int grad = spinnerEduGraduate.getSelectedItemPosition();
        if (grad == Spinner.INVALID_POSITION) {
            showToast("Please select an item from Graduation!");
            valid = false;
            return valid;
        }
        int high = spinnerEduHigher.getSelectedItemPosition();
        if (high == Spinner.INVALID_POSITION) {
            showToast("Please select an item from Higher Education!");
            valid = false;
            return valid;
        }

        String pt = spinnerProfessionType.getSelectedItem().toString();
        if (TextUtils.equals(pt, "-- Select --")) {
            showToast("Please select Profession Type!");
            valid = false;
            return valid;
        } else {
            // Six profession types need both extra fields filled; the rest clear them so the
            // upload, which skips empty values, sends no designation or company.
            boolean specialType = false;
            specialType = TextUtils.equals(pt, "Government Job") || TextUtils.equals(pt, "Private" +
                    " Job") || TextUtils.equals(pt, "Student") || TextUtils.equals(pt, "Own " +
                    "Business") || TextUtils.equals(pt, "Retired from Govt. Job") ||
                    TextUtils.equals(pt, "Retired from Private Job");
            if (specialType) {
                String extra1 = editExtra1.getText().toString().trim();
                String extra2 = editExtra2.getText().toString().trim();
                if (extra1 == null || extra1.isEmpty() || extra1.length() < 1) {
                    showToast("Please Enter " + getLabelForExtra1(pt) + "!");
                    valid = false;
                    return valid;
                }
                if (extra2 == null || extra2.isEmpty() || extra2.length() < 1) {
                    showToast("Please Enter " + getLabelForExtra2(pt) + "!");
                    valid = false;
                    return valid;
                }
            } else {
                editExtra1.setText("");
                editExtra2.setText("");
            }
        }

        return valid;
    }

    /**
     * Uploads only when validation passes and the device is online; a changed religion or
     * community first shows a warning whose Ok starts the upload.
     */
    public final void submitForm() {
        boolean valid = validateInputs();
        if (valid) {
            checkInternet();
            if (Utils.isInternetConnected(getActivity())) {
                // Compares the spinner texts with the stored profile, so selecting the same values
                // again does not raise the warning.
                if (isReligionOrCasteChanged()) {
                    showMaxChangeDialog(new Runnable() {
                        @Override
                        public void run() {
                            new UploadAsyncTask().execute("");
                        }
                    });
                } else {
                    new UploadAsyncTask().execute("");
                }
            }
        }
    }

    /**
     * Runs uploadDataToServer off the UI thread between a shown and a dismissed busy indicator;
     * "success" leads to postDataSubmission and anything else to a toast.
     */
    private class UploadAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The filename argument is passed through but uploadDataToServer does not use it.
            String result = uploadDataToServer(params[0], URL_update_profile);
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
            if (TextUtils.equals(result, "success")) {
                postDataSubmission();
            } else {
                showToast("Error updating profile data!");
            }
        }
    }

    /**
     * Copies the submitted religion, language and community names and ids into the saved search
     * filters, then tells the activity the data was saved. The values were recorded by the
     * getSelected*Id calls made during the upload.
     */
    public void postDataSubmission() {
        // update search filter - religion/lang/cast

        CSearchFilter sf = new CSearchFilter(getActivity());
        // Loaded first so that updateFilters works on the stored filter set.
        sf.loadFilters();

        Map<String, String> filters = new HashMap<>();
        filters.put("key_search_religion_name", submited_religion_name);
        filters.put("key_search_language_name", submited_lang_name);
        filters.put("key_search_caste_name", submited_caste_name);
        filters.put("key_search_rel_id", submited_religion_id);
        filters.put("key_search_lang_id", submited_lang_id);
        filters.put("key_sarch_caste_id", submited_caste_id);

        sf.updateFilters(filters);

        ((EditProfileActivity) getActivity()).dataSubmitted();
    }

    /**
     * Filled during uploadDataToServer through the getSelected*Id methods, and read afterwards by
     * postDataSubmission on the UI thread.
     */
    private String submited_religion_name;
    private String submited_lang_name;
    private String submited_caste_name;
    private String submited_religion_id;
    private String submited_lang_id;
    private String submited_caste_id;

    /**
     * True when either selection differs from the stored profile by exact text, which submitForm
     * uses to decide whether to warn.
     */
    final boolean isReligionOrCasteChanged() {
        boolean changed = false;
        String religion = spinnerReligion.getSelectedItem().toString();
        String caste = spinnerCast.getSelectedItem().toString();
        changed = !TextUtils.equals(religion, userProfile.religion) || !TextUtils.equals(caste,
                userProfile.community);
        return changed;
    }

    /**
     * The dialog cannot be cancelled and offers only Ok, so once shown the upload always follows.
     */
    final void showMaxChangeDialog(final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Warning!");
        builder.setMessage("You can update Religion/Caste/Community upto three times only.");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // onOk is run on the UI thread after the dialog is dismissed, so the AsyncTask is
                // started from the main thread.
                getActivity().runOnUiThread(onOk);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a multipart/form-data POST by hand and returns "success" for HTTP 200 and "error" for
     * any other code or any exception. It reads the form views and calls the id helpers, which
     * also record the submitted names and ids.
     */
    public String uploadDataToServer(String filename, String targetUrl) {
        String urlServer = targetUrl;
        String response;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Every part header follows the pattern "--*****" CRLF, headers, a blank line, then the
        // value and CRLF; the body closes with "--*****--".
        String boundary = "*****";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Chunked streaming sends the body in 1024-byte chunks, so no total Content-Length is
            // needed for the request.
            connection.setChunkedStreamingMode(1024);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The Content-Type header carries the boundary the server uses to split the parts; it
            // must match the boundary string written into the body.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" +
                    boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // every part below is followed by a boundary line
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            //region SURNAME
            String surname = editSurname.getText().toString();
            Extension.log("surname=" + surname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"surname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            // Content-Length counts UTF-8 bytes, so a surname with non-ASCII letters gets a larger
            // count than its character length.
            outputStream.writeBytes("Content-Length: " + surname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((surname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region NAME
            String firstname = editName.getText().toString();
            Extension.log("firstname=" + firstname);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"firstname\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + firstname.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((firstname + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region GENDER
            Extension.log("gender=" + gender);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"gender\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            // The gender, dob, ids, codes and education values use character length and
            // writeBytes, which writes one byte per char, so the counts match only for single-byte
            // characters.
            outputStream.writeBytes("Content-Length: " + gender.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(gender + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region EMAIL
            String email = editEmail.getText().toString().trim();
            Extension.log("email=" + email);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"email\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + email.getBytes("UTF-8").length + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write((email + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region DOB
            String dob = String.format(Locale.US, "%04d-%02d-%02d", dobYear, dobMonth +
                    1, dobDay);
            // Formats with the month converted back to one-based: dobYear 1990, dobMonth 6, dobDay
            // 15 gives "1990-07-15".
            Extension.log("dob=" + dob);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"dob\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + dob.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(dob + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region RELIGION_ID
            String religion_id = getSelectedReligionId();
            // The id helpers also record names; keeping the ids here lets postDataSubmission write
            // both into the search filter.
            submited_religion_id = religion_id;
            Extension.log("religion_id=" + religion_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"religion_id\"" +
                    lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + religion_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(religion_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region LANGUAGE_ID
            String language_id = getSelectedLanguageId();
            submited_lang_id = language_id;
            Extension.log("language_id=" + language_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"language_id\"" +
                    lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + language_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(language_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region COMMUNITY_ID
            String community_id = getSelectedCasteId();
            submited_caste_id = community_id;
            Extension.log("community_id=" + community_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"community_id\"" +
                    lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + community_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(community_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region COUNTRYCODE
            String countrycode = getCodeForCountry(getSelectedCountry());
            Extension.log("countrycode=" + countrycode);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"countrycode\"" +
                    lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + countrycode.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(countrycode + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region STATE
            String state = getSelectedState();
            Extension.log("state=" + state);
            // State, city and locality parts are written only when non-empty, so for a country
            // other than India none of them are sent.
            if (!TextUtils.isEmpty(state)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"state\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" +
                        lineEnd);
                outputStream.writeBytes("Content-Length: " + state.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((state + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region CITY
            String city = getSelectedCity();
            Extension.log("city=" + city);
            if (!TextUtils.isEmpty(city)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"city\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" +
                        lineEnd);
                outputStream.writeBytes("Content-Length: " + city.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((city + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region LOCALITY
            String locality = getSelectedLocality();
            Extension.log("locality=" + locality);
            if (!TextUtils.isEmpty(locality)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"locality\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" +
                        lineEnd);
                outputStream.writeBytes("Content-Length: " + locality.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((locality + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region UNDER_GRADUATE
            String graduation = spinnerEduUnderGraduate.getSelectedItem().toString();
            Extension.log("graduation=" + graduation);
            if (!TextUtils.isEmpty(graduation)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"graduation\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" +
                        lineEnd);
                outputStream.writeBytes("Content-Length: " + graduation.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(graduation + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region GRADUATE
            String post_graduation = spinnerEduGraduate.getSelectedItem().toString();
            Extension.log("post_graduation=" + post_graduation);
            if (!TextUtils.isEmpty(post_graduation)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"post_graduation\""
                        + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" +
                        lineEnd);
                outputStream.writeBytes("Content-Length: " + post_graduation.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(post_graduation + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region HIGHER
            String doctorate = spinnerEduHigher.getSelectedItem().toString();
            Extension.log("doctorate=" + doctorate);
            if (!TextUtils.isEmpty(doctorate)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"doctorate\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" +
                        lineEnd);
                outputStream.writeBytes("Content-Length: " + doctorate.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(doctorate + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region PROFESSION_TYPE
            String pt = spinnerProfessionType.getSelectedItem().toString();
            Extension.log("profession_type=" + pt);
            if (!TextUtils.isEmpty(pt)) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"profession_type\""
                        + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + pt.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(pt + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region DESIGNATION
            String extra1 = editExtra1.getText().toString().trim();
            if (!TextUtils.isEmpty(extra1)) {
                Extension.log("designation=" + extra1);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"designation\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + extra1.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((extra1 + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region COMPANY-NAME
            String extra2 = editExtra2.getText().toString().trim();
            if (!TextUtils.isEmpty(extra2)) {
                Extension.log("companyname=" + extra2);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"companyname\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + extra2.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((extra2 + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region PASSWORD
            String password = editPassword.getText().toString().trim();
            // The password is sent only when its layout is visible and the field is not blank;
            // otherwise the server gets no password part.
            if (!TextUtils.isEmpty(password) && layoutPassword.getVisibility() == View.VISIBLE) {
                outputStream.writeBytes("Content-Disposition: form-data; name=\"password\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + password.getBytes("UTF-8").length + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write((password + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            //endregion

            //region USER-ID
            String user_id = getUserId();
            Extension.log("user_id=" + user_id);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + user_id.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(user_id + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            //endregion

            //region DEVICE-ID
            String DEVICE_ID = Utils.getUniquePsuedoID();
            Extension.log("actual_device_id=" + DEVICE_ID);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"actual_device_id\"" +
                    lineEnd);
            outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + DEVICE_ID.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(DEVICE_ID + lineEnd);
            // The last text part ends with the bare boundary and no CRLF, so the optional photo
            // part below starts with CRLF and the closing "--" completes "--*****--".
            outputStream.writeBytes(twoHyphens + boundary);
            //endregion

            // photo is sent as a base64 encoded text part
            Bitmap bitmap = null;
            // A photo is only read back when one was added, and then the drawable is taken as a
            // bitmap, including any rotation applied by onClickRotate.
            if (isPhotoAdded) {
                Drawable d = imageView.getDrawable();
                BitmapDrawable bd = (BitmapDrawable) d;
                bitmap = bd.getBitmap();
            }
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 70 trades size for detail before encoding.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] bitmapdata = stream.toByteArray();
                // Base64.DEFAULT inserts line breaks into the output, and the part's
                // Content-Length counts those characters too.
                String base64_image_string = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

                outputStream.writeBytes(lineEnd + "Content-Disposition: form-data; name=\"photo\"" +
                        lineEnd);
                outputStream.writeBytes("Content-Type: text/plain;" + "charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + base64_image_string.length() +
                        lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(base64_image_string + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary);
            }
            // Appending "--" and CRLF turns the last boundary into the closing delimiter.
            outputStream.writeBytes(twoHyphens + lineEnd);

            outputStream.flush();

            //region RESPONSE
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            // The result depends only on the status code; the body read below is logged and not
            // used to decide success.
            if (serverResponseCode == 200) {
                response = "success";
            } else {
                response = "error";
            }

            Extension.log("SERVER RESPONSE MSG: " + serverResponseMessage);
            //endregion

            InputStream is = connection.getInputStream();
            // For a non-success status, getInputStream throws, and the catch sets the result to
            // "error".
            Calendar cal = Calendar.getInstance();
            long start_time = cal.getTime().getTime();
            StringBuffer b = new StringBuffer();
            while (true) {
                int ch = is.read();
                if (ch == -1)
                    break;

                long now = Calendar.getInstance().getTime().getTime();
                // Stops reading once 30 seconds have passed since reading began, so a slow body is
                // cut short; the status was already taken, so this does not change the result.
                if (now - start_time > 30 * 1000) {
                    break;
                }
                b.append((char) ch);
            }
            String responseString = b.toString();
            Extension.log("responseString: " + responseString);

            is.close();

        } catch (Exception ex) {
            // Any failure while connecting, writing or reading ends as "error", and the finally
            // block still disconnects.
            response = "error";
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Parses the address tree; if parsing gives a tree, the spinners are built and, when the
     * profile has already arrived, populateData runs its second pass to select the stored values.
     */
    final void onAddressLoaded(String json) {
        jad = JAddresses.parseJson(json);
        if (jad != null) {
            initStateCityAdapters();
            if (userProfile != null) {
                populateData();
            }
        }
    }

    /**
     * Gives state, city and locality their adapters and listeners; the city and locality adapters
     * start empty and are refilled in place later, which the cascading populate methods rely on.
     */
    final void initStateCityAdapters() {
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getStatesList());
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerState.setAdapter(stateAdapter);
        // Every state change rebuilds the city list, and the city listener below in turn rebuilds
        // the localities, so a new state also resets the locality.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Extension.log("spinnerState.onItemSelected()");
                final String selState = spinnerState.getSelectedItem().toString();
                Extension.log("Selected State: " + selState);
                populateCitySpinner(selState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, new ArrayList<String>());
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(cityAdapter);
        // Reads the state again with the city so getLocalityList can look the city up inside that
        // state only.
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Extension.log("spinnerCity.onItemSelected()");
                String selState = spinnerState.getSelectedItem().toString();
                String selCity = spinnerCity.getSelectedItem().toString();
                Extension.log("Selected City: " + selCity);
                populateLocalitySpinner(selState, selCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<String> localityAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, new ArrayList<String>());
        localityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocality.setAdapter(localityAdapter);
        // Starts the locality spinner with its placeholder and disabled until a city is picked.
        invalidateLocalitiesSpinner();
    }

    /**
     * Reuses address data that already holds states; otherwise it requests the tree when online,
     * and only shows the connection warning when offline, leaving the form without states.
     */
    final void fetchAddresses() {
        if (jad != null && jad.states.size() > 0) {
            initStateCityAdapters();
        } else {
            boolean hasInternet = Utils.isInternetConnected(getActivity());
            if (hasInternet) {
                showBusy(true);
                StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses,
                        new Response.Listener<String>() {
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
                        showToast("Error connecting to server!\nPlease check your internet " +
                                "connection and try again.");
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("get", "address");
                        Utils.dumpParams(URL_get_addresses, params);
                        return params;
                    }
                };
                // Same retry policy as the other Volley requests: a 10 s first timeout, 3 retries
                // and a doubling backoff factor.
                req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0f));
                Extension.addToRequestQueue(getActivity(), req, request_tag_addresses);
            } else {
                checkInternet();
            }
        }
    }

}
