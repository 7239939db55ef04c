/*
 * Shows a YouTube keyword as a thumbnail with its description, view count and like count, read
 * from the "keyword" and "stud_id" arguments. Tapping the thumbnail extracts the video id from
 * keyword.url and opens YoutubePlayer. View recording and liking follow KeywordImageViewFragment:
 * SMService is started once per onActivityCreated with a "view" stat, and the first like in an
 * instance sends a "like" stat and raises the shown count locally.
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
import com.velritix.ane.AirTWShare.SugarMaths.YoutubePlayer;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.Locale;

public class KeywordYoutubeFragment extends Fragment {

    JECKeyword keyword;
    int stud_id;

    /**
     * Set on the first like so repeated taps do not send again; each new fragment instance starts
     * unliked.
     */
    boolean liked;
    ImageView imageView, imageThumb;
    TextView textDesc, textViewCount, textLike, textLikeCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liked = false;
    }

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Get the arguments
        Bundle args = getArguments();
        // A missing "keyword" argument leaves keyword null, which breaks onActivityCreated and the
        // play click.
        keyword = args.getParcelable("keyword");
        stud_id = args.getInt("stud_id");

        //get layout and return
        View view = inflater.inflate(R.layout.smfr_keyword_youtube, container, false);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        textDesc = (TextView) view.findViewById(R.id.textDesc);
        textViewCount = (TextView) view.findViewById(R.id.textViewCount);
        textLike = (TextView) view.findViewById(R.id.textLike);
        textLikeCount = (TextView) view.findViewById(R.id.textLikeCount);
        imageThumb = (ImageView) view.findViewById(R.id.imageThumb);
        // The listener reads keyword only when tapped, by which time it has been stored above.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startYoutubePlayer();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Set values
        Picasso.with(getActivity())
                .load(keyword.thumbnail_url)
                .placeholder(R.drawable.progress_animation)
                .into(imageView);
        // The thumbnail is loaded asynchronously into imageView, while these counts come straight
        // from the argument object.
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

        // Recorded again whenever onActivityCreated runs again, for example after the fragment is
        // recreated.
        setViewed(keyword);
    }


    ///
    /// INTERNAL METHODS
    ///
    final void startYoutubePlayer() {

        // The "youtube_url" extra carries the id returned by Utils.getVideoId, not the full url.
        final String videoId= Utils.getVideoId(keyword.url);
        Intent intent = new Intent(getActivity(), YoutubePlayer.class);
        intent.putExtra("youtube_url", videoId);
        startActivity(intent);

    }

    /**
     * After liking, a likecount of 4 shows "You and 3 people liked this!"; at 3 or below, repeated
     * taps show "You already liked this!".
     */
    final void onClickedLike(JECKeyword keyword) {

        ///consumed already
        if(liked) {

            ///show already liked count
            if(keyword.likecount > 3)
                Utils.showShortToast(getActivity(), String.format(Locale.getDefault(), "You and %d people liked this!", keyword.likecount-1));
            else
                Utils.showShortToast(getActivity(), "You already liked this!");

        } else {

            // The request is not awaited; the count and flag change at once whatever SMService's
            // outcome.
            final String url = "http://www.learning-app.example/api/update_topickeywords_stats.php";
            final String stat = "like";
            //Create the intent.
            Intent service = new Intent(getActivity(), SMService.class);
            service.putExtra("url", url);
            service.putExtra("savestats", stat);
            service.putExtra("keyword_id", keyword.keyword_id);
            service.putExtra("stud_id", stud_id);
            getActivity().startService(service);

            // The local increment makes the shown count include this like.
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
        // Same endpoint and extras as a like; only the "savestats" value differs.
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
