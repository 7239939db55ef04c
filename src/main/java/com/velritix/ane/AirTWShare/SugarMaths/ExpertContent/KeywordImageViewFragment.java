/*
 * Shows one keyword's image in a zoomable TouchImageView together with its description, view count
 * and like count, all taken from the "keyword" and "stud_id" arguments. Once the activity is ready
 * it fills the views, wires the like controls and starts SMService to record a view. A like starts
 * the same service with a different stat value. The liked flag belongs to the fragment instance,
 * so only the first like in an instance is sent and counted; later taps only show a toast.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECKeyword;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.util.TouchImageView;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Locale;

public class KeywordImageViewFragment extends Fragment {

    JECKeyword keyword;
    int stud_id;

    /**
     * Set on the first like and cleared in onCreate. Once set, taps only show a toast: after
     * liking, a likecount of 5 shows "You and 4 people liked this!", while a count of 3 or less
     * gives the plain message.
     */
    boolean liked;
    TouchImageView touchImageView;
    TextView textDesc, textViewCount, textLike, textLikeCount;
    ImageView imageThumb;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liked = false;
    }

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Get the arguments
        Bundle args = getArguments();
        // Both keys must be set by whoever creates the fragment; a missing "keyword" leaves
        // keyword null, and onActivityCreated then fails.
        keyword = args.getParcelable("keyword");
        stud_id = args.getInt("stud_id");

        //get layout and return
        View view = inflater.inflate(R.layout.smfr_keyword_imageview, container, false);
        touchImageView = (TouchImageView) view.findViewById(R.id.imageView);
        textDesc = (TextView) view.findViewById(R.id.textDesc);
        textViewCount = (TextView) view.findViewById(R.id.textViewCount);
        textLike = (TextView) view.findViewById(R.id.textLike);
        textLikeCount = (TextView) view.findViewById(R.id.textLikeCount);
        imageThumb = (ImageView) view.findViewById(R.id.imageThumb);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Set values
        String image_url = keyword.url;
        // YouTube keywords show their thumbnail, because for them url is a video link that the
        // YouTube screen turns into a video id.
        if(keyword.keyword_type.equalsIgnoreCase("youtube")) {
            image_url = keyword.thumbnail_url;
        }

        // Picasso loads asynchronously, showing the progress drawable until the image arrives.
        Picasso.with(getActivity())
                .load(image_url)
                .placeholder(R.drawable.progress_animation)
                .into(touchImageView);

        textDesc.setText(keyword.desc);
        textViewCount.setText(String.valueOf(keyword.viewcount));
        textLikeCount.setText(String.valueOf(keyword.likecount));

        textLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedLike(keyword);
            }
        });
        imageThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedLike(keyword);
            }
        });

        // A view is recorded each time onActivityCreated runs, so a recreated fragment records
        // another one.
        setViewed(keyword);
    }


    ///
    /// INTERNAL METHODS
    ///
    final void onClickedLike(JECKeyword keyword) {

        ///consumed already
        if(liked) {

            ///show already liked count
            if(keyword.likecount > 3)
                Utils.showShortToast(getActivity(), String.format(Locale.getDefault(), "You and %d people liked this!", keyword.likecount-1));
            else
                Utils.showShortToast(getActivity(), "You already liked this!");

        } else {

            // The request is fire-and-forget: the count is raised and the flag set at once,
            // without waiting for SMService to report success.
            final String url = "http://www.learning-app.example/api/update_topickeywords_stats.php";
            final String stat = "like";
            //Create the intent.
            Intent service = new Intent(getActivity(), SMService.class);
            service.putExtra("url", url);
            service.putExtra("savestats", stat);
            service.putExtra("keyword_id", keyword.keyword_id);
            service.putExtra("stud_id", stud_id);
            getActivity().startService(service);

            // This is a local increment only, so the shown count includes this like immediately.
            keyword.likecount++;
            textLikeCount.setText(String.valueOf(keyword.likecount));
            Utils.showShortToast(getActivity(), "You liked this...");
            liked = true;
        }
    }


    /**
     * Track and save the stats
     */
    final void setViewed(JECKeyword keyword) {
        // Same endpoint and extras as a like, differing only in the "savestats" value.
        final String url = "http://www.learning-app.example/api/update_topickeywords_stats.php";
        final String stat = "view";
        //Create the intent.
        Intent service = new Intent(getActivity(), SMService.class);
        service.putExtra("url", url);
        service.putExtra("savestats", stat);
        service.putExtra("keyword_id", keyword.keyword_id);
        service.putExtra("stud_id", stud_id);
        getActivity().startService(service);
    }

}
