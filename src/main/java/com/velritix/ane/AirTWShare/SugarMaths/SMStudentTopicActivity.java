/*
 * Shows one topic's progress for one student: the topic title, buttons to view or share a stats
 * page, a Play button, and nine belt and three medal checkboxes whose images and status labels
 * come from the topic's belts and medals. The student id and the parcelled topic arrive as Intent
 * extras in onCreate, and every later method reads them from fields. onStart redraws the belts and
 * medals each time the screen becomes visible, first resetting every box and then applying the
 * topic's entries. Play returns the topic id to the caller with RESULT_OK, while Back returns
 * RESULT_CANCELED.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Models.JTaskBelt;
import com.velritix.ane.AirTWShare.Models.JTaskMedal;
import com.velritix.ane.AirTWShare.Models.JTaskTopic;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SMStudentTopicActivity extends Activity {
    /**
     * Must equal the length of the drawable arrays and name tables below, because index i in each
     * of them names the same belt colour, from white at 0 to black at 8.
     */
    private final static int MAX_BELTS = 9;

    String stud_id_alphanumeric;
    JTaskTopic topic;

    /**
     * Drawables for a completed belt, in white-to-black order so that done_ids[i] matches belt
     * name i.
     */
    int[] done_ids = {
            R.drawable.belt_white_done_selector,
            R.drawable.belt_yellow_done_selector,
            R.drawable.belt_orange_done_selector,
            R.drawable.belt_green_done_selector,
            R.drawable.belt_blue_done_selector,
            R.drawable.belt_purple_done_selector,
            R.drawable.belt_red_done_selector,
            R.drawable.belt_brown_done_selector,
            R.drawable.belt_black_done_selector
    };
    /**
     * Drawables for a belt that is not done, in the same order; pending belts also use them and
     * are shown checked.
     */
    int[] init_ids = {
            R.drawable.belt_white_selector,
            R.drawable.belt_yellow_selector,
            R.drawable.belt_orange_selector,
            R.drawable.belt_green_selector,
            R.drawable.belt_blue_selector,
            R.drawable.belt_purple_selector,
            R.drawable.belt_red_selector,
            R.drawable.belt_brown_selector,
            R.drawable.belt_black_selector
    };
    int[] cbids = {
            R.id.cbBeltWhite,
            R.id.cbBeltYellow,
            R.id.cbBeltOrange,
            R.id.cbBeltGreen,
            R.id.cbBeltBlue,
            R.id.cbBeltPurple,
            R.id.cbBeltRed,
            R.id.cbBeltBrown,
            R.id.cbBeltBlack
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        stud_id_alphanumeric = intent.getStringExtra("stud_id_alphanumeric");
        // The title, the click handlers and onStart all read topic without a null check, so the
        // launching Intent must carry this extra.
        topic = intent.getParcelableExtra("topic");

        // The title combines chapter and class: chapter "Fractions" and class "5" give "Fractions
        // (5)".
        getActionBar().setTitle(String.format("%s (%s)", topic.topic_chapter, topic.topic_class));

        setContentView(R.layout.smac_student_topic);

        TextView tvName = (TextView) findViewById(R.id.textName);
        tvName.setText(topic.topic);

        Button btnViewStats = (Button) findViewById(R.id.btnViewStats);
        ImageView btnShareStats = (ImageView) findViewById(R.id.btnShareStats);
        Button btnPlayTopic = (Button) findViewById(R.id.btnPlayTopic);

        btnViewStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is built at click time from the student id and the numeric topic id
                // turned into a string.
                String targetLink = String.format(Locale.getDefault(), "http://www.learning.example/stat/?id=%s&tid=%s", stud_id_alphanumeric, String.valueOf(topic.topic_id));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLink));
                startActivity(browserIntent);
            }
        });

        btnShareStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same link the stats button opens, as plain text with a fixed subject.
                String targetLink = String.format(Locale.getDefault(), "http://www.learning.example/stat/?id=%s&tid=%s", stud_id_alphanumeric, String.valueOf(topic.topic_id));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My Statistical Analysis");
                shareIntent.putExtra(Intent.EXTRA_TEXT, targetLink);

                // If the helper reports WhatsApp installed, the intent goes only to that package;
                // otherwise a toast explains why the system chooser opens instead.
                if (Utils.whatsappInstalled(SMStudentTopicActivity.this)) {
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(SMStudentTopicActivity.this, "WhatsApp is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
                    startActivity(Intent.createChooser(shareIntent, "Share via:"));
                }
            }
        });

        // A completed topic shows "Done" and the button is disabled, so only unfinished topics can
        // be started.
        if (topic.isCompleted) {
            btnPlayTopic.setText("Done");
            btnPlayTopic.setBackgroundResource(R.drawable.button);
        } else {
            btnPlayTopic.setText("Play");
            btnPlayTopic.setBackgroundResource(R.drawable.button_viewstats);
        }
        btnPlayTopic.setEnabled(!topic.isCompleted);

        btnPlayTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again because the disabled state is set only once, in onCreate.
                if (!topic.isCompleted) {
                    Intent data = new Intent();
                    data.putExtra("PLAY_TOPIC_ID", topic.topic_id);
                    // The caller gets the topic id under PLAY_TOPIC_ID, and finish() hands the
                    // result back at once.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An explicit cancel lets the caller tell leaving with Back apart from choosing Play.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs in onStart rather than onCreate, so the boxes are rebuilt from topic each time the
        // activity returns to view.
        initBelts(topic);
        initMedals(topic);

    }

    /**
     * Works in two passes: every box is reset to its initial drawable, unchecked, disabled and
     * with an empty label, and then each belt in topic.belts is applied by colour index. A name
     * that matches no colour is skipped. A status other than "completed" or "pending" leaves the
     * reset state in place.
     */
    final void initBelts(JTaskTopic topic){

        List<CheckBox> cblist = new ArrayList<CheckBox>();
        cblist.add( (CheckBox)findViewById(R.id.cbBeltWhite) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltYellow) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltOrange) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltGreen) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltBlue) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltPurple) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltRed) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltBrown) );
        cblist.add( (CheckBox)findViewById(R.id.cbBeltBlack) );

        for(int i=0; i<MAX_BELTS; ++i){
            CheckBox cb = cblist.get(i);
            cb.setButtonDrawable(init_ids[i]);
            cb.setChecked(false);
            cb.setEnabled(false);

            setBeltStatus(i, "");

        }

        // Example: a belt named "Green" with status "completed" maps to index 3, gets done_ids[3]
        // and the label "Done"; a "pending" Green stays on init_ids[3] but is checked and labelled
        // "Pending".
        for(JTaskBelt belt : topic.belts){
            int bi = getBeltIndex(belt.name);
            if(bi > -1){
                // getBeltIndex never returns more than 8, so this bounds check only matters if the
                // name table grows beyond the drawable arrays.
                if(bi >= MAX_BELTS) continue;
                CheckBox cb = cblist.get(bi);
                cb.setEnabled(false);

                if(belt.status.equals("completed")){
                    cb.setButtonDrawable(done_ids[bi]);
                    setBeltStatus(bi, "Done");
                }
                else if(belt.status.equals("pending")){
                    cb.setButtonDrawable(init_ids[bi]);
                    cb.setChecked(true);

                    setBeltStatus(bi, "Pending");
                }
            }
        }
    }

    /**
     * Uses the same reset-then-apply scheme for three medals, where index 0, 1 and 2 stand for
     * Bronze, Silver and Gold in both local drawable arrays and in setMedalStatus. A completed
     * medal gets a plain drawable; a pending one keeps its selector drawable and is checked.
     */
    final void initMedals(JTaskTopic topic){

        int[] medal_done_ids = {
            R.drawable.medal_bronze,
            R.drawable.medal_silver,
            R.drawable.medal_gold
        };
        int[] medal_init_ids = {
            R.drawable.medal_bronze_selector,
            R.drawable.medal_silver_selector,
            R.drawable.medal_gold_selector
        };

        CheckBox cbBronze = (CheckBox) findViewById(R.id.cbMedalBronze);
        CheckBox cbSilver = (CheckBox) findViewById(R.id.cbMedalSilver);
        CheckBox cbGold = (CheckBox) findViewById(R.id.cbMedalGold);

        cbBronze.setButtonDrawable(R.drawable.medal_bronze_selector);
        cbSilver.setButtonDrawable(R.drawable.medal_silver_selector);
        cbGold.setButtonDrawable(R.drawable.medal_gold_selector);
        setMedalStatus(0, "");
        setMedalStatus(1, "");
        setMedalStatus(2, "");

        cbBronze.setChecked(false);
        cbSilver.setChecked(false);
        cbGold.setChecked(false);

        cbBronze.setEnabled(false);
        cbSilver.setEnabled(false);
        cbGold.setEnabled(false);

        // Medal names are matched exactly and with case, and the name picks both the checkbox and
        // the array index.
        for(JTaskMedal medal : topic.medals){

            CheckBox cb = null;
            int mi = 0;

            if(medal.medal.equals("Bronze")){
                cb = cbBronze;
                mi = 0;
            }
            else if(medal.medal.equals("Silver")){
                cb = cbSilver;
                mi = 1;
            }
            else if(medal.medal.equals("Gold")){
                cb = cbGold;
                mi = 2;
            }

            // These are two separate ifs, but one status string cannot equal both values, so at
            // most one branch runs per medal.
            if(medal.status.equals("pending")){
                cb.setButtonDrawable(medal_init_ids[mi]);
                cb.setChecked(true);

                setMedalStatus(mi, "Pending");
            }

            if(medal.status.equals("completed")){
                cb.setButtonDrawable(medal_done_ids[mi]);

                setMedalStatus(mi, "Done");
            }

        }
    }

    /**
     * The index must be 0 to 8 in belt order, or the array lookup throws. A status view missing
     * from the layout is skipped silently.
     */
    final void setBeltStatus(int index, String status){
        int[] status_ids = {
            R.id.tvStatusBeltWhite,
            R.id.tvStatusBeltYellow,
            R.id.tvStatusBeltOrange,
            R.id.tvStatusBeltGreen,
            R.id.tvStatusBeltBlue,
            R.id.tvStatusBeltPurple,
            R.id.tvStatusBeltRed,
            R.id.tvStatusBeltBrown,
            R.id.tvStatusBeltBlack
        };

        TextView tv = (TextView) findViewById(status_ids[index]);
        if(tv != null) tv.setText(status);
    }

    /**
     * The index must be 0 to 2, Bronze to Gold, or the array lookup throws.
     */
    final void setMedalStatus(int index, String status){
        int[] status_ids = {
            R.id.tvStatusMedalBronze,
            R.id.tvStatusMedalSilver,
            R.id.tvStatusMedalGold
        };
        TextView tv = (TextView)findViewById(status_ids[index]);
        if(tv!=null) tv.setText(status);
    }

    /**
     * Does the reverse of getBeltIndex: it returns the colour name for 0 to 8 and an empty string
     * for any other index.
     */
    final String getBeltName(int index){
        String[] belts = {
            "White",
            "Yellow",
            "Orange",
            "Green",
            "Blue",
            "Purple",
            "Red",
            "Brown",
            "Black"
        };

        if(index<0) return "";
        if(index>=MAX_BELTS) return "";
        return belts[index];
    }

    // Returns -1 when the name matches no known belt
    final int getBeltIndex(String beltName){
        String[] belts = {
                "White",
                "Yellow",
                "Orange",
                "Green",
                "Blue",
                "Purple",
                "Red",
                "Brown",
                "Black"
        };

        // The match is exact and case-sensitive, so "green" or " Green" finds no belt.
        int index = -1;
        for(int i=0; i<MAX_BELTS; ++i){
            if(belts[i].equals(beltName)){
                index = i;
                break;
            }
        }

        return index;
    }

}
