/*
 * Shows a teacher panel with a new-leads badge that slides in when the count is positive. A count
 * can arrive before the view exists, so updateNewLeadsCount keeps positive values in nLeadsCount
 * and onCreateView replays the stored value once the badge is inflated.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;

public class SMTeacherPanel1Fragment extends Fragment
{
    int nLeadsCount = 0;
    TextView textNewLeadsCount;
    Handler mHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Extension.log("SMTeacherPanel1Fragment.onCreateView ()");
        View v = inflater.inflate(R.layout.smfr_teacher_panel1, container, false);
        textNewLeadsCount = (TextView)v.findViewById(R.id.textNewLeadsCount);
        // The badge stays blank until a positive count is applied.
        textNewLeadsCount.setText("");

        updateNewLeadsCount(nLeadsCount);

        return v;
    }

    /**
     * Shows the badge and slides it in from the right after a 500 ms delay; it needs the badge
     * view and an attached activity.
     */
    final void bringInLeadsCount()
    {
        textNewLeadsCount.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
        animation.setStartOffset(500);
        textNewLeadsCount.startAnimation(animation);
    }

    /**
     * A positive count updates and animates the badge if it exists and is always stored for later
     * views. Zero or a negative count only hides a badge that already exists.
     */
    public void updateNewLeadsCount(int leadsCount)
    {
        if ( leadsCount > 0 )
        {
            if ( this.textNewLeadsCount != null )
            {
                this.textNewLeadsCount.setText(String.valueOf(leadsCount));
                bringInLeadsCount();
            }
            this.nLeadsCount = leadsCount;
        } else if ( this.textNewLeadsCount != null )
            this.textNewLeadsCount.setVisibility(View.GONE);
    }

    /**
     * Casts the host activity, so this throws ClassCastException when the fragment sits in any
     * other activity type.
     */
    SMTeacherPanelExActivity getParentActivity()
    {
        return (SMTeacherPanelExActivity)getActivity();
    }
}
