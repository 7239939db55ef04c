/*
 * Shows the keywords of one topic as a grid of cards, each with an image, view and like counts and
 * a like control, and opens the chosen keyword. onCreate reads the student id and the parcelled
 * JECTopic from the launching Intent and sets a TopicGridAdapter whose cells come from
 * topic.keywords. Each card's ViewHolder binds a keyword and routes image taps to onImageClicked,
 * which starts YoutubePlayer for "youtube" keywords and ECKeywordDetailsActivity for any other
 * type. Like taps go to onClickedLike, which passes the stat to SMService. likedPositions is
 * shared by all holders, so a recycled card shows the like state of the position it now displays.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECKeyword;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECTopic;
import com.velritix.ane.AirTWShare.SugarMaths.Services.SMService;
import com.velritix.ane.AirTWShare.SugarMaths.YoutubePlayer;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ECTopicGridActivity extends FragmentActivity {

    GridView gridView;
    TopicGridAdapter mAdapter;
    /**
     * Defaults to 0 when the Intent has no "stud_id"; passed on to both the details screen and the
     * like request.
     */
    int stud_id;
    JECTopic topic;
    /**
     * Grid positions liked during this activity's lifetime; the set is held only in memory, so it
     * starts empty whenever the activity is created.
     */
    final Set<Integer> likedPositions = new HashSet<Integer>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_topic_grid);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        // The topic must be present, because the title line below reads it without a check.
        topic = intent.getParcelableExtra("topic");

        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(topic.topic);

        gridView = (GridView) findViewById(R.id.gridView1);
        mAdapter = new TopicGridAdapter(this);
        gridView.setAdapter(mAdapter);
    }

    public void onTitleClicked(View view) {

    }

    /**
     * keywordIndex is the grid position, which the details screen receives as "keyword_index"
     * along with the whole topic.
     */
    final void onImageClicked(JECKeyword keyword, int keywordIndex) {
        String log = String.format(Locale.getDefault(), "TYPE: %s, URL: %s, THUMB: %s",
                keyword.keyword_type, keyword.url, keyword.thumbnail_url);

        Extension.log(log);

        // For the "youtube" type, in any letter case, only the video id extracted by
        // Utils.getVideoId is sent, under the key "youtube_url".
        if (keyword.keyword_type.equalsIgnoreCase("youtube")) {
            String videoId = Utils.getVideoId(keyword.url);
            Intent intent = new Intent(this, YoutubePlayer.class);
            intent.putExtra("youtube_url", videoId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ECKeywordDetailsActivity.class);
            intent.putExtra("topic", topic);
            intent.putExtra("keyword_index", keywordIndex);
            intent.putExtra("current_keyword", keyword);
            intent.putExtra("stud_id", stud_id);
            startActivity(intent);
        }
    }

    /**
     * Starts SMService with the endpoint, the stat name, the keyword id and the student id; the
     * toast appears straight away without waiting for any result from the service.
     */
    final void onClickedLike(JECKeyword keyword) {
        String url = "http://www.learning-portal.example/api/update_topickeywords_stats.php";
        String stat = "like";

        Intent service = new Intent(this, SMService.class);
        service.putExtra("url", url);
        service.putExtra("savestats", stat);
        service.putExtra("keyword_id", keyword.keyword_id);
        service.putExtra("stud_id", stud_id);

        startService(service);
        Utils.showShortToast(this, "You liked this...");
    }

    /**
     * Holders are reused through convertView. populateItem restores liked from likedPositions on
     * every bind.
     */
    private class ViewHolder {
        public ImageView imageKeyword;
        public ImageView imagePlayIcon;
        public TextView textDesc;
        public TextView textViewCount;
        public TextView textLikeCount;
        public ImageView imageThumb;
        public TextView textLike;
        /**
         * Like state for the position currently bound; populateItem resets it from likedPositions,
         * and both click listeners check it.
         */
        private boolean liked = false;
        /**
         * The layout's original thumb drawable, captured once so that an unliked card can be
         * restored after a recycled view showed the liked icon.
         */
        private Drawable defaultThumb;

        public ViewHolder(View parent) {
            imageKeyword = (ImageView) parent.findViewById(R.id.imageKeyword);
            imagePlayIcon = (ImageView) parent.findViewById(R.id.imagePlayIcon);
            textDesc = (TextView) parent.findViewById(R.id.textDesc);
            textViewCount = (TextView) parent.findViewById(R.id.textViewCount);
            textLikeCount = (TextView) parent.findViewById(R.id.textLikeCount);
            textLike = (TextView) parent.findViewById(R.id.textLike);
            imageThumb = (ImageView) parent.findViewById(R.id.imageThumb);
            defaultThumb = imageThumb.getDrawable();

            liked = false;
        }

        public void populateItem(Context context, final JECKeyword keyword, final int position) {

            // The play icon starts hidden on every bind, so a recycled card from a video keyword
            // does not keep it.
            imagePlayIcon.setVisibility(View.GONE);
            liked = likedPositions.contains(position);
            if (liked)
                imageThumb.setImageResource(R.drawable.sm_ic_like_gray);
            else
                imageThumb.setImageDrawable(defaultThumb);

            textDesc.setText(keyword.desc);

            textViewCount.setText(String.valueOf(keyword.viewcount));
            textLikeCount.setText(String.valueOf(keyword.likecount));

            // For videos the card loads thumbnail_url instead of url, and the play icon appears
            // only when a non-empty video id was found.
            String videoId = "";
            String image_url = keyword.url;

            if (keyword.keyword_type.equalsIgnoreCase("youtube")) {
                videoId = Utils.getVideoId(keyword.url);
                image_url = keyword.thumbnail_url;
            }

            // With an empty URL nothing is loaded, and the ImageView is cleared.
            if (!TextUtils.isEmpty(image_url))
                Picasso.with(context).load(image_url)
                        .fit().into(imageKeyword);
            else {
                // Cancelling stops a load still pending from this view's previous binding, which
                // could otherwise fill the image in after it is cleared.
                Picasso.with(context).cancelRequest(imageKeyword);
                imageKeyword.setImageDrawable(null);
            }

            if (!videoId.isEmpty()) {
                imageKeyword.setTag(videoId);
                imagePlayIcon.setVisibility(View.VISIBLE);
            }

            // Listeners are recreated on each bind so that they capture this keyword and position
            // rather than those of an earlier cell.
            imageKeyword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClicked(keyword, position);
                }
            });

            textLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Repeat taps only show a toast. With likecount 5 it reads "You and 4 people
                    // liked this!", and at 3 or fewer it reads "You already liked this!".
                    if (liked) {
                        if (keyword.likecount > 3) {
                            Utils.showShortToast(ECTopicGridActivity.this, String.format(Locale.getDefault(), "You and %d people liked this!", keyword.likecount - 1));
                        } else {
                            Utils.showShortToast(ECTopicGridActivity.this, "You already liked this!");
                        }
                    } else {
                        // A first tap swaps the icon, sends the stat, raises the in-memory
                        // likecount and records the position so the like survives view recycling.
                        imageThumb.setImageResource(R.drawable.sm_ic_like_gray);
                        onClickedLike(keyword);
                        keyword.likecount++;
                        textLikeCount.setText(String.valueOf(keyword.likecount));
                        liked = true;
                        likedPositions.add(position);
                    }
                }
            });

            // Same behaviour as textLike, so the thumb icon and the label both act as the like
            // button.
            imageThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (liked) {
                        if (keyword.likecount > 3) {
                            Utils.showShortToast(ECTopicGridActivity.this, String.format(Locale.getDefault(), "You and %d people liked this!", keyword.likecount - 1));
                        } else {
                            Utils.showShortToast(ECTopicGridActivity.this, "You already liked this!");
                        }
                    } else {
                        imageThumb.setImageResource(R.drawable.sm_ic_like_gray);
                        onClickedLike(keyword);
                        keyword.likecount++;
                        textLikeCount.setText(String.valueOf(keyword.likecount));
                        liked = true;
                        likedPositions.add(position);
                    }
                }
            });
        }
    }

    private class TopicGridAdapter extends BaseAdapter {

        Context _context;
        LayoutInflater _inflater;

        public TopicGridAdapter(Context context) {
            _context = context;
            _inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A missing topic gives an empty grid, and getItem likewise returns null.
            return topic != null ? topic.keywords.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return topic != null ? topic.keywords.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cell is inflated only when no recycled view is given; the holder is stored in the
            // view's tag, so the findViewById lookups run once per cell view.
            ViewHolder holder;
            View v = convertView;
            if (v == null) {
                v = _inflater.inflate(R.layout.item_topic_grid, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final JECKeyword keyword = (JECKeyword) getItem(position);
            holder.populateItem(_context, keyword, position);

            return v;
        }
    }
}
