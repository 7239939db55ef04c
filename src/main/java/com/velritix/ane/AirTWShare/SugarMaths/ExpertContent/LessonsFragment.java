/*
 * Shows the lessons tab: a list with one row per topic, each row holding a horizontal strip of
 * keyword cards. Its topic data comes from the host activity through LessonsListener, either
 * pulled in onResume or pushed by the host through setData. A topic with more than three keywords
 * shows three cards and then a "more" card. Tapping a card starts the YouTube player or a keyword
 * details screen, and the "more" card's image and button open the topic grid and the
 * request-content screen. The student id for those screens is also read from the listener.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.LessonsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECKeyword;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECTopic;
import com.velritix.ane.AirTWShare.SugarMaths.YoutubePlayer;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.List;

public class LessonsFragment extends Fragment {

    private ListView mListView;
    private TopicsAdapter mAdapter;
    private LessonsListener mListener;
    /**
     * The adapter reads this field on every call, so replacing it and setting a new adapter is how
     * the list is refreshed.
     */
    private List<JECTopic>mData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a ClassCastException, because onResume and the click handlers call
        // mListener without a null check.
        if (!(context instanceof LessonsListener)) {
            String msg = context.toString() + " must implement LessonsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
        mListener = (LessonsListener)context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (LessonsListener)activity;
        }
        catch(ClassCastException e) {
           String msg =  activity.toString() + " must implement LessonsListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smfr_lessons, container, false);

        mListView = (ListView)v.findViewById(R.id.listTopics);

        TextView empty = (TextView)v.findViewById(R.id.empty);
        // While the adapter reports zero items, or before any adapter is set, the list shows this
        // empty text instead.
        mListView.setEmptyView(empty);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where topics arrived before this fragment's view existed. When nothing
        // is loaded yet, the list is left as is and the empty view stays visible.
        List<JECTopic> list = mListener.getTopicsData();
        if (list == null)
            mListView.refreshDrawableState();
        else {
            setData(list);
        }
    }

    /**
     * Needs mListView, so it may only run after onCreateView. A fresh adapter is built on each
     * call rather than notifying the old one.
     */
    public void setData(List<JECTopic>data) {
        this.mData = data;
        mAdapter = new TopicsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    private class TopicsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context _context;

        public TopicsAdapter(Context context) {
            this._context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the empty view shows.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, so a reused convertView keeps its ViewHolder in the tag instead
            // of looking up its views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.smli_lesson, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            JECTopic topic = (JECTopic)getItem(position);
            holder.populateItem(_context, inflater, topic, position);
            return convertView;
        }
    }

    private class ViewHolder {
        public TextView textTopic;
        public HorizontalScrollView horizontalScrollView;
        public LinearLayout hsvContainer;
        public TextView textNoContent;

        public ViewHolder(View parent) {
            textTopic = (TextView)parent.findViewById(R.id.textTopic);
            horizontalScrollView = (HorizontalScrollView)parent.findViewById(R.id.horizontalScrollView);
            hsvContainer = (LinearLayout)parent.findViewById(R.id.hsvContainer);
            textNoContent = (TextView)parent.findViewById(R.id.textNoContent);
        }

        public void populateItem(Context context, LayoutInflater inflater, final JECTopic topic, int position) {
            textTopic.setText(topic.topic);
            // A recycled row still holds the previous topic's cards, so they must be cleared
            // before new ones are added.
            hsvContainer.removeAllViews();
            // Show up to three keywords, then a single "more" item for the rest
            for (int i = 0; i < topic.keywords.size(); i++) {
                JECKeyword keyword = topic.keywords.get(i);
                // The loop index is also the keyword's position in topic.keywords, which
                // onImageClicked passes on as keyword_index.
                if (i < 3) {
                    View item = createKeyword(context, inflater, keyword, topic, i);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dpToPx(160), ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, Utils.dpToPx(10), 0);
                    hsvContainer.addView(item, lp);
                } else {
                    // Reached only when i is 3. For example, with 5 keywords, createMore gets
                    // shownCount 3 and shows "2 more...". The break stops the loop after this
                    // card.
                    View item = createMore(context, inflater, topic, i);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dpToPx(160), ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, Utils.dpToPx(10), 0);
                    hsvContainer.addView(item, lp);
                    break;
                }
            }

            horizontalScrollView.invalidate();

            // Shown only for a topic with no keywords, when the strip stays empty.
            textNoContent.setVisibility(topic.keywords.size() < 1 ? View.VISIBLE : View.GONE);

        }

        private View createMore(Context context, LayoutInflater inflater, final JECTopic topic, int shownCount) {
            int moreCount = topic.keywords.size() - shownCount;
            View v = inflater.inflate(R.layout.item_topic_more, null);
            ImageView imageKeyword = (ImageView) v.findViewById(R.id.imageKeyword);
            TextView textMore = (TextView) v.findViewById(R.id.textMore);
            textMore.setText(String.valueOf(moreCount) + " more...");
            imageKeyword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreItemClicked(topic);
                }
            });

            Button btnRequest = (Button)v.findViewById(R.id.btnRequest);
            btnRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickRequestContent(topic);
                }
            });
            return v;
        }

        /**
         * Each card is freshly inflated, so the play icon starts with the layout's default
         * visibility and is made visible only for a non-empty video id.
         */
        private View createKeyword(Context context, LayoutInflater inflater, final JECKeyword keyword, final JECTopic topic, final int keywordIndex) {
            View v = inflater.inflate(R.layout.item_topic, null);
            ImageView imageKeyword = (ImageView) v.findViewById(R.id.imageKeyword);
            ImageView imagePlayIcon = (ImageView)v.findViewById(R.id.imagePlayIcon);
            TextView textDesc = (TextView) v.findViewById(R.id.textDesc);

            textDesc.setText(keyword.desc);

            String videoId = "";
            String image_url = keyword.url;

            // For YouTube keywords, url holds the video link and the card image comes from
            // thumbnail_url. For any other type, url itself is loaded as the image.
            if (keyword.keyword_type.equalsIgnoreCase("youtube")) {
                videoId = Utils.getVideoId(keyword.url);
                image_url = keyword.thumbnail_url;
            }

            // With no image URL, Picasso is not called and the image view keeps its layout
            // default.
            if (!TextUtils.isEmpty(image_url)) {
                Picasso.with(context).load(image_url).fit().into(imageKeyword);
            }

            if (!videoId.isEmpty()) {
                imageKeyword.setTag(videoId);
                imagePlayIcon.setVisibility(View.VISIBLE);
            }
            imageKeyword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClicked(topic, keywordIndex, keyword);
                }
            });
            return v;
        }
    }

    /**
     * The keyword type is checked again here, so the target does not depend on the tag set in
     * createKeyword. The player gets the extracted video id under the "youtube_url" extra.
     */
    final void onImageClicked(JECTopic topic, int keywordIndex, JECKeyword keyword) {
        if (keyword.keyword_type.equalsIgnoreCase("youtube")) {
            String videoId = Utils.getVideoId(keyword.url);
            Intent intent = new Intent(getActivity(), YoutubePlayer.class);
            intent.putExtra("youtube_url", videoId);
            startActivity(intent);
        } else {
            // The details screen gets the whole topic plus the tapped keyword's index, so it can
            // place that keyword within the topic.
            Intent intent = new Intent(getActivity(), ECKeywordDetailsActivity.class);
            intent.putExtra("topic", topic);
            intent.putExtra("keyword_index", keywordIndex);
            intent.putExtra("current_keyword", keyword);
            intent.putExtra("stud_id", mListener.getStudId());
            startActivity(intent);
        }
    }

    /**
     * Opened from the "more" card's image, passing the full topic so all its keywords can be
     * listed.
     */
    final void onMoreItemClicked(JECTopic topic) {
        Intent intent = new Intent(getActivity(), ECTopicGridActivity.class);
        intent.putExtra("topic", topic);
        intent.putExtra("stud_id", mListener.getStudId());
        startActivity(intent);
    }

    /**
     * Opened from the "more" card's request button, with the topic and the student id from the
     * listener.
     */
    final void onClickRequestContent(JECTopic topic) {
        Intent intent = new Intent(getActivity(), ECRequestContentActivity.class);
        intent.putExtra("topic", topic);
        intent.putExtra("stud_id", mListener.getStudId());
        startActivity(intent);
    }

}
