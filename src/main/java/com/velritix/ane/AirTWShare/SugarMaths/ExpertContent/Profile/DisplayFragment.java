/*
 * Shows one expert's profile in a fragment. On attach it takes the host as an ECProfileListener,
 * onCreateView inflates the layout and caches the seven text views and the image view, and each
 * onResume asks the listener for the profile and fills those views. Text values are shown as
 * given, and the picture is loaded by Picasso from the profile's image address when one is set.
 * rotateProfilePic turns the picture already on screen a quarter turn. Both setData and rotation
 * use the cached views, so they only work after onCreateView has run.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECProfile;
import com.velritix.ane.AirTWShare.util.Utils;

public class DisplayFragment extends Fragment {

    private  String colon = ":    ";

    private ImageView profilePic;

    /**
     * Assigned in onCreateView and null before it, so populateData cannot run earlier.
     */
    private TextView textName, textSchool, textBoard, textClasses, textSubjects, textEducation, textExperience;

    /**
     * Set during attach, and each onResume reads the profile from it.
     */
    ECProfileListener mListener;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is rejected at once, so mListener is never
        // null after attaching.
        if(context instanceof ECProfileListener)
            mListener = (ECProfileListener)context;
        else{
            String msg = context.toString() + " must implement ECProfileListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // Older attach path, which covers the same host check when only the Activity overload
            // is called.
            mListener = (ECProfileListener) activity;
        }
        catch (ClassCastException e){
            String msg = activity.toString() + " must implement ECProfileListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.smfr_ec_profile, container, false);


        textName    = (TextView) v.findViewById(R.id.textName);
        textSchool  = (TextView) v.findViewById(R.id.textSchool);
        textBoard   = (TextView) v.findViewById(R.id.textBoard);
        textClasses = (TextView) v.findViewById(R.id.textClasses);
        textSubjects = (TextView) v.findViewById(R.id.textSubjects);
        textEducation   = (TextView) v.findViewById(R.id.textEducation);
        textExperience = (TextView) v.findViewById(R.id.textExperience);

        profilePic = (ImageView) v.findViewById(R.id.profilePic);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile is fetched again on every resume, so the latest host data is shown each time
        // the fragment returns to the front.
        JECProfile expert = mListener.getExpertProfile();

        // With no profile, the views keep whatever they showed before.
        if(expert != null){
            setData(expert);
        }
    }

    public void setData(JECProfile profile){
        populateData(profile);
    }

    /**
     * Returns its argument unchanged, so each text view shows the raw profile value.
     */
    private String colonize(String key){
        return key;
    }

    final private void populateData(JECProfile profile){

        textName.setText(colonize(profile.expertname));
        textSchool.setText(colonize(profile.school_name));
        textBoard.setText(colonize(profile.board));
        textClasses.setText(colonize(profile.getClassesString()));
        textSubjects.setText(colonize(profile.getSubjectsString()));
        textEducation.setText(colonize(profile.education));
        textExperience.setText(colonize(profile.experience));

        // With no image address, Picasso is not called and the current picture stays.
        if(!profile.profile_image.isEmpty()){
            Picasso.with(getActivity()).load(profile.profile_image).into(profilePic);
        }
    }


    // Rotates the displayed profile picture by 90 degrees.
    final void rotateProfilePic() {
        Bitmap src, dest;
        // Reads the bitmap currently shown, so rotating several times compounds the turns.
        src = ((BitmapDrawable)profilePic.getDrawable()).getBitmap();

        if(src != null){
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            try {
                // The filtered copy swaps the dimensions, so a 200×100 image becomes 100×200.
                dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            }
            catch (Exception e){
                dest = null;
                Extension.log("Error while rotating bitmap: " + e.getMessage());
                Utils.showShortToast(getActivity(), "Error accessing image.");
            }

            // On failure the original picture stays, and only the toast tells the user.
            if(dest != null){
                profilePic.setImageBitmap(dest);
            }
        }
    }

}
