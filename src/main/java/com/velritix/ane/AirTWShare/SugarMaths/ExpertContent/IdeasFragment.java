/*
 * Shows a chapter's questions as an expandable list, with each question as a group and its answers
 * as children, backed by the list mData that the host activity supplies through LessonsListener.
 * On resume the fragment takes the host's cached list, or asks the host to fetch one when none
 * exists; setData then installs a list and a fresh adapter. Posting a question or a reply starts a
 * child activity for result. On RESULT_OK the returned item is inserted into mData in place and
 * the adapter is told to redraw, so the screen updates without a refetch. Both onAttach overloads
 * require the host to implement LessonsListener.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Listeners.LessonsListener;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JIdeaDataItem;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JIdeaResponse;

import java.util.List;
import java.util.Locale;

public class IdeasFragment extends Fragment {

    /**
     * Request codes that let onActivityResult tell which child activity returned, so the two
     * values must differ.
     */
    private static final int REQUEST_POST_QUESTION = 1;
    private static final int REQUEST_POST_ANSWER = 2;

    /**
     * Host activity, set in onAttach; it supplies the student id, the chapter, the cached idea
     * list and a fetch trigger.
     */
    private LessonsListener mListener;
    /**
     * Questions shown by the adapter, null until setData runs; it holds the caller's list object
     * itself, so the inserts below change that same list.
     */
    private List<JIdeaDataItem> mData;

    private ExpandableListView mListView;
    private QuestionsAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without LessonsListener fails here with a logged ClassCastException rather than a
        // later NullPointerException on mListener.
        if (context instanceof LessonsListener) {
            mListener = (LessonsListener) context;
        } else {
            String msg = context.toString() + " must implement LessonsListener!";
            Extension.log(msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity overload does the same check by letting the cast fail and rethrowing with a
        // clearer message.
        try {
            mListener = (LessonsListener) activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + " must implement LessonsListener!";
            Extension.log(msg);
            e.printStackTrace();
            throw new ClassCastException(msg);
        }

    }

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.smfr_ideas, container, false);

        Button btnPostQuestion = (Button) v.findViewById(R.id.btnPostQuestion);
        btnPostQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedPostQuestion();
            }
        });

        mListView = (ExpandableListView) v.findViewById(R.id.list_questions);
        TextView empty = (TextView) v.findViewById(R.id.empty);
        // AdapterView shows this TextView while there is no adapter or the adapter has zero
        // groups, so it also covers the time before any data arrives.
        mListView.setEmptyView(empty);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * When a child activity (PostQuestion or PostReply) completes successfully,
     * add the returned item to the list
     * @param requestCode REQUEST_POST_QUESTION or REQUEST_POST_ANSWER
     * @param resultCode the result of the child activity
     * @param data The Intent data passed from the child activity, which contains the "item"
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        /// REQUEST_POST_QUESTION
        if(requestCode == REQUEST_POST_QUESTION) {
            // A cancelled post changes nothing, and data is only read on RESULT_OK.
            if(resultCode == Activity.RESULT_OK)
                parseNewQuestion(data);

        /// REQUEST_POST_ANSWER
        } else if(requestCode == REQUEST_POST_ANSWER) {
            if(resultCode == Activity.RESULT_OK) {
                parseNewReply(data);      ///data contains PostReply "item"
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null list means the host has none loaded yet, so a fetch is requested and the list
        // stays empty until setData is called.
        List<JIdeaDataItem> list = mListener.getIdeaData();

        if(list == null) {
            mListView.refreshDrawableState();
            mListener.fetchIdeaData();
        }
        else
            setData(list);
    }

    public void setData(List<JIdeaDataItem> data) {

        // A new adapter is built on every call instead of notifying the old one, so group
        // expansion state resets with each new list.
        mData = data;
        mAdapter = new QuestionsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    ///
    /// INTERNAL METHODS
    ///
    final void onClickedPostQuestion() {
        // Only the student and chapter ids go out; the new question comes back as the "item" extra
        // read in parseNewQuestion.
        Intent intent = new Intent(getActivity(), ECIdeaPostQuestionActivity.class);

        //Add extras and start activity for result
        intent.putExtra("stud_id", mListener.getStudId());
        intent.putExtra("chapter_id", mListener.getChapter().chapter_id);
        startActivityForResult(intent, REQUEST_POST_QUESTION);
    }


    /**
     * On Click a reply
     * start an activity for result
     * @param questionIndex position of question (in the list) for which we want to post a reply
     */
    final void onClickedPostReply(int questionIndex) {
        Intent intent = new Intent(getActivity(), ECIdeaPostReplyActivity.class);

        //Add extras and start activity for result
        intent.putExtra("stud_id", mListener.getStudId());
        // The index goes out and comes back in the result so parseNewReply knows which group to
        // update; this requires mData not to be reordered while the child activity is open.
        intent.putExtra("question_index", questionIndex);
        intent.putExtra("question_id", mData.get(questionIndex).question_id);
        intent.putExtra("question", mData.get(questionIndex).question);
        startActivityForResult(intent, REQUEST_POST_ANSWER);
    }

    /**
     * After successful PostQuestion Activity, add the question to the list (mData)
     * @param data the result from PostQuestion Activity, which holds "item" to be added
     */
    final void parseNewQuestion(Intent data) {

        // A missing extra yields null, and then nothing is changed.
        JIdeaDataItem item = data.getParcelableExtra("item");

        if(item != null) {
            if(mData != null) {
                // New questions go to index 0, which is also the scroll target below.
                mData.add(0, item);
                mAdapter.notifyDataSetInvalidated();
                mListView.smoothScrollToPosition(0);
            } else
                mListener.fetchIdeaData();          ///refresh list if the list returned null
        }
    }


    /**
     * After successful PostReply, add it to the question list
     * @param data contains reply and position of question index to add to
     */
    final void parseNewReply(Intent data) {

        JIdeaResponse ans = data.getParcelableExtra("item");
        // -1 is the default when the extra is absent and is treated as having no reply to add.
        int question_index = data.getIntExtra("question_index", -1);

        if(ans != null && question_index != -1) {
            if(mData != null) {
                // Both the answer list and replies_count are updated, because the group row label
                // reads replies_count, not the answer list size.
                mData.get(question_index).answers.add(ans);
                mData.get(question_index).replies_count++;
                mAdapter.notifyDataSetInvalidated();
                // The group index is packed and then mapped to a flat list position, which also
                // counts the visible children of earlier expanded groups. For example, with group
                // 0 expanded and showing 2 answers, group 1 sits at flat position 3.
                mListView.smoothScrollToPosition(mListView.getFlatListPosition(
                        ExpandableListView.getPackedPositionForGroup(question_index)));
                mListView.expandGroup(question_index, true);        ///open the list
            } else
                mListener.fetchIdeaData();          ///refresh list if the list returned null
        }

    }


    ///
    /// ADAPTERS
    ///
    //List adapter
    private class QuestionsAdapter extends BaseExpandableListAdapter {

        /**
         * Colours are resolved once per adapter rather than per row: gray for questions without
         * replies, green otherwise.
         */
        LayoutInflater inflater;
        int color_noreplies;
        int color_replies;

        public QuestionsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            color_noreplies = ContextCompat.getColor(context, R.color.sm_gray2);
            color_replies = ContextCompat.getColor(context, R.color.sm_green1);
        }

        @Override
        public int getGroupCount() {
            // Zero groups while mData is null, which lets the empty view show.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Requires every question's answers list to be non-null.
            return mData.get(groupPosition).answers.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mData != null ? mData.get(groupPosition) : null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).answers.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are question ids, so inserting a question at index 0 keeps each id.
            return mData.get(groupPosition).question_id;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows are recycled, so a reused view still carries old text, and every field is
            // rewritten below.
            if (v == null) {
                v = inflater.inflate(R.layout.smli_idea_question, parent, false);
            }

            // Here we set the appropriate data onto the view.
            TextView textQuestion = (TextView) v.findViewById(R.id.textQuestion);
            TextView textBy = (TextView) v.findViewById(R.id.textBy);
            TextView textBySchoolname = (TextView) v.findViewById(R.id.textBySchoolname);
            TextView textDate = (TextView) v.findViewById(R.id.textDate);
            TextView textRepliesCount = (TextView) v.findViewById(R.id.textRepliesCount);

            final JIdeaDataItem item = mData.get(groupPosition);

            textQuestion.setText("Q:) " + item.question);
            textBy.setText("By: " + item.question_by);
            textBySchoolname.setText("(" + item.question_schoolname +")");
            textDate.setText(item.question_date);
            // The label depends on the count: 0 or less gives "No replies" in gray, 1 gives "1
            // reply", and 3 gives "3 replies", both in green.
            if(item.replies_count < 1) {
                textRepliesCount.setText("No replies");
                textRepliesCount.setTextColor(color_noreplies);
            } else if(item.replies_count == 1) {
                textRepliesCount.setText("1 reply");
                textRepliesCount.setTextColor(color_replies);
            } else if(item.replies_count > 1) {
                textRepliesCount.setText(String.valueOf(item.replies_count) + " replies");
                textRepliesCount.setTextColor(color_replies);
            }

            return v;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.smli_idea_answer, parent, false);
            }

            // Here we set the appropriate data onto the view.
            TextView textAnswer = (TextView) v.findViewById(R.id.textAnswer);
            TextView textBy = (TextView) v.findViewById(R.id.textBy);
            TextView textBySchoolName = (TextView) v.findViewById(R.id.textBySchoolname);
            TextView textDate = (TextView) v.findViewById(R.id.textDate);
            Button btnPostReply = (Button) v.findViewById(R.id.btnPostReply);
            // Hidden first because a recycled row may come from a last child where the button was
            // visible.
            btnPostReply.setVisibility(View.GONE);

            final JIdeaResponse ans = (JIdeaResponse) getChild(groupPosition, childPosition);      //get item

            // Answers are numbered from 1 in list order, so childPosition 0 is shown as "ANS-1)
            // ...".
            String answer = String.format(Locale.getDefault(), "ANS-%d) %s", childPosition+1, ans.answer);
            textAnswer.setText(answer);
            textBy.setText("By: " + ans.answer_by);
            textBySchoolName.setText(ans.answer_schoolname);
            textDate.setText(ans.answer_date);

            //enable the button for the last child, ie., the last reply
            if(isLastChild) {
                // A question with no answers has no child rows, so this button never appears for
                // it.
                btnPostReply.setVisibility(View.VISIBLE);
                btnPostReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // groupPosition is final and captured here, so the click posts a reply to
                        // the question that owns this row.
                        onClickedPostReply(groupPosition);
                    }
                });
            }

            return v;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows cannot be selected; their only action is the reply button.
            return false;
        }


    }

}
