/*
 * Shows the full details of one match profile, passed in as the parcelable extra "profile". On
 * every resume, populateData loads the profile image through a NetworkImageView with the shared
 * ImageLoader. It then writes each field into its TextView through setFieldString.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatProfileData;
import com.velritix.ane.AirTWShare.R;

public class MatMatchDetailActivity extends Activity {
	
	JMatProfileData.JMatProfile profile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mat_match_detail);
		
		// The profile must be in the intent, because populateData dereferences it without a null
		// check.
		profile = (JMatProfileData.JMatProfile)getIntent().getParcelableExtra("profile");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Filling the views in onResume rewrites them each time the activity returns to the front.
		populateData();
	}
	
	final void setFieldString(int id, String text) {
		TextView tv = (TextView)findViewById(id);
		// Every value is shown after a colon and three spaces, so "Delhi" becomes ":   Delhi". A
		// null field shows as ":   null" through string concatenation.
		String str = ":   " + text;
		tv.setText(str);
	}
	
	final void populateData() {
		
		NetworkImageView iv = (NetworkImageView)findViewById(R.id.imageView1);
		iv.setImageUrl(profile.profileimage, Extension.getImageLoader(this));
		
		setFieldString(R.id.textName, profile.firstname + " " + profile.lastname);
		// Any gender other than exactly "M", including null, is shown as Female.
		setFieldString(R.id.textGender, TextUtils.equals(profile.gender, "M") ? "Male" : "Female");
		// For example, an age of 28 is shown as ":   28 Years".
		setFieldString(R.id.textAge, profile.age + " Years");
		setFieldString(R.id.textHeight, profile.height);
		setFieldString(R.id.textWeight, profile.weight);
		setFieldString(R.id.textMaritalStatus, profile.marital_status);
		setFieldString(R.id.textLanguage, profile.language);
		setFieldString(R.id.textBodyType, profile.body_type);
		setFieldString(R.id.textComplexion, profile.complexion);
		setFieldString(R.id.textReligion, profile.religion);
		setFieldString(R.id.textCommunity, profile.community);
		setFieldString(R.id.textSubcaste, profile.sub_caste);
		setFieldString(R.id.textGothram, profile.gotram);
		setFieldString(R.id.textStar, profile.star);
		setFieldString(R.id.textRaasi, profile.raasi);
		setFieldString(R.id.textZodiacSign, profile.zodiac_sign);
		// The boolean flag is shown as Yes or No.
		setFieldString(R.id.textDosham, profile.kuja_dosham ? "Yes" : "No");
		setFieldString(R.id.textEducation, profile.education);
		setFieldString(R.id.textProfessionType, profile.profession_type);
		setFieldString(R.id.textCompanyname, profile.companyname);
		setFieldString(R.id.textDesignation, profile.designation);
		setFieldString(R.id.textAnnualIncome, profile.annual_income);
		setFieldString(R.id.textCountry, profile.country);
		setFieldString(R.id.textState, profile.state);
		setFieldString(R.id.textCity, profile.city);
	}
}
