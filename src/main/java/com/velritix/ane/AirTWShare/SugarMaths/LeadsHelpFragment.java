package com.velritix.ane.AirTWShare.SugarMaths;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velritix.ane.AirTWShare.R;

/**
 * Help overlay that LeadsActivity lays over its tabs. It shows the two leads help pictures one
 * after the other; a tap on the second one asks the activity to remove the overlay.
 */
public class LeadsHelpFragment extends Fragment {

    private static final int[] HELP_IMAGES = {R.drawable.help_1, R.drawable.help_2};

    private int image_index = 0;
    private ImageView ivHelp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            image_index = savedInstanceState.getInt("image_index", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ivHelp = new ImageView(getActivity());
        ivHelp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ivHelp.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        ivHelp.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Clickable, so taps on the overlay do not reach the tabs below it.
        ivHelp.setClickable(true);
        ivHelp.setImageResource(HELP_IMAGES[image_index]);
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickHelp();
            }
        });
        return ivHelp;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("image_index", image_index);
        super.onSaveInstanceState(outState);
    }

    final void onClickHelp() {
        if (image_index < HELP_IMAGES.length - 1) {
            image_index++;
            ivHelp.setImageResource(HELP_IMAGES[image_index]);
        }
        else if (getActivity() instanceof LeadsActivity) {
            ((LeadsActivity) getActivity()).removeHelpFragment();
        }
    }
}
