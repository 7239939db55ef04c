/*
 * Shows one task topic's progress as nine belt and three medal checkboxes with text status labels,
 * plus two buttons that build a statistics link from the student id and the topic id and either
 * open it or share it as plain text. onCreate reads "name", "stud_id_alphanumeric" and a
 * parcelable "topic" from the intent. Each time the activity becomes visible, onStart resets every
 * belt and medal to a blank, unchecked, disabled state and then applies the topic's belts and
 * medals on top. The belt drawable arrays, the status label ids and the name list in getBeltIndex
 * all share one index order, White (0) through Black (8).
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

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JTaskBelt;
import com.velritix.ane.AirTWShare.Models.JTaskMedal;
import com.velritix.ane.AirTWShare.Models.JTaskTopic;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SMTaskTopicActivity extends Activity {

    /**
     * Must equal the length of every belt array and the belt name lists; the loops index them with
     * it directly.
     */
    private static final int MAX_BELTS = 9;

    /**
     * Read from the intent in onCreate and used later by onStart and the click listeners, so it
     * must not be null.
     */
    JTaskTopic topic;

    String stud_id_alphanumeric;
    String name;

    /**
     * Activity lifecycle.
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        stud_id_alphanumeric = intent.getStringExtra("stud_id_alphanumeric");
        topic = intent.getParcelableExtra("topic");

        // The action bar shows the passed student name, while textName below shows the topic's
        // name.
        getActionBar().setTitle(name);

        setContentView(R.layout.smac_task_topic);

        TextView tvName = (TextView) findViewById(R.id.textName);
        tvName.setText(topic.topic);

        Button btnViewStats = (Button) findViewById(R.id.btnViewStats);
        ImageView btnShareStats = (ImageView) findViewById(R.id.btnShareStats);

        btnViewStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link embeds the alphanumeric student id and the numeric topic id as query
                // parameters.
                String targetLink = String.format(Locale.getDefault(), "http://www.edu-portal.example/stat/?id=%s&tid=%s",
                        stud_id_alphanumeric, String.valueOf(topic.topic_id));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLink));
                startActivity(browserIntent);
            }
        });

        btnShareStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String targetLink = String.format(Locale.getDefault(), "http://www.edu-portal.example/stat/?id=%s&tid=%s",
                        stud_id_alphanumeric, String.valueOf(topic.topic_id));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My Statistical Analysis");
                shareIntent.putExtra(Intent.EXTRA_TEXT, targetLink);

                // When the helper reports that the preferred messaging app is installed, the share
                // goes straight to its package; otherwise a toast explains and a system chooser is
                // opened.
                if (Utils.whatsappInstalled(SMTaskTopicActivity.this)) {
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(SMTaskTopicActivity.this,
                            "WhatsApp is not installed!\nChoose the app to share with.",
                            Toast.LENGTH_LONG).show();
                    startActivity(Intent.createChooser(shareIntent, "Share via:"));
                }
            }
        });
    } // onCreate()

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the resets inside both methods keep repeated visits from
        // carrying over old checkbox states.
        initBelts(topic);
        initMedals(topic);
    } // onStart()

    final void initBelts(JTaskTopic topic) {
        // fill with default belt settings first

        List<CheckBox> cblist = new ArrayList<>();
        // The order added here must match init_ids, done_ids and the status ids, because one index
        // selects from all of them.
        cblist.add((CheckBox) findViewById(R.id.cbBeltWhite));
        cblist.add((CheckBox) findViewById(R.id.cbBeltYellow));
        cblist.add((CheckBox) findViewById(R.id.cbBeltOrange));
        cblist.add((CheckBox) findViewById(R.id.cbBeltGreen));
        cblist.add((CheckBox) findViewById(R.id.cbBeltBlue));
        cblist.add((CheckBox) findViewById(R.id.cbBeltPurple));
        cblist.add((CheckBox) findViewById(R.id.cbBeltRed));
        cblist.add((CheckBox) findViewById(R.id.cbBeltBrown));
        cblist.add((CheckBox) findViewById(R.id.cbBeltBlack));

        for (int i = 0; i < MAX_BELTS; i++) {
            CheckBox cb = cblist.get(i);

            // Every belt begins with its plain drawable, unchecked, disabled and with an empty
            // label.
            cb.setButtonDrawable(init_ids[i]);

            cb.setChecked(false);
            cb.setEnabled(false);

            setBeltStatus(i, "");
        } // for

        for (JTaskBelt belt : topic.belts) {
            // Names must match exactly and are case-sensitive: "Green" gives 3, while "green"
            // gives -1 and the belt is skipped.
            int bi = getBeltIndex(belt.name);

            if (bi <= -1 || bi >= MAX_BELTS)
                continue;

            CheckBox cb = cblist.get(bi);
            cb.setEnabled(false);

            // A completed belt keeps its checked state and gets the done drawable with "Done". A
            // pending belt is checked, keeps the plain drawable and shows "Pending". Other
            // statuses leave the reset defaults. If a name appears twice, the later entry's
            // drawable and label win.
            if (belt.status.equals("completed") == true) {
                cb.setButtonDrawable(done_ids[bi]);
                setBeltStatus(bi, "Done");
            } else if (belt.status.equals("pending") == true) {
                cb.setButtonDrawable(init_ids[bi]);
                cb.setChecked(true);
                setBeltStatus(bi, "Pending");
            }
        } // for belts
    } // initBelts()

    /**
     * Index-aligned with the belt names: done_ids[3] is the green done drawable.
     */
    int[] done_ids = new int[]{
            R.drawable.belt_white_done_selector
            , R.drawable.belt_yellow_done_selector
            , R.drawable.belt_orange_done_selector
            , R.drawable.belt_green_done_selector
            , R.drawable.belt_blue_done_selector
            , R.drawable.belt_purple_done_selector
            , R.drawable.belt_red_done_selector
            , R.drawable.belt_brown_done_selector
            , R.drawable.belt_black_done_selector
    };
    int[] init_ids = new int[]{
            R.drawable.belt_white_selector
            , R.drawable.belt_yellow_selector
            , R.drawable.belt_orange_selector
            , R.drawable.belt_green_selector
            , R.drawable.belt_blue_selector
            , R.drawable.belt_purple_selector
            , R.drawable.belt_red_selector
            , R.drawable.belt_brown_selector
            , R.drawable.belt_black_selector
    };
    /**
     * Lists the belt checkbox ids in the same White-to-Black order as the other arrays.
     */
    int[] cbids = new int[]{
            R.id.cbBeltWhite
            , R.id.cbBeltYellow
            , R.id.cbBeltOrange
            , R.id.cbBeltGreen
            , R.id.cbBeltBlue
            , R.id.cbBeltPurple
            , R.id.cbBeltRed
            , R.id.cbBeltBrown
            , R.id.cbBeltBlack
    };

    final void initMedals(JTaskTopic topic) {
        // Indexed 0 bronze, 1 silver, 2 gold, matching the mi values chosen in the loop below.
        int[] medal_done_ids = new int[] {
            R.drawable.medal_bronze,
            R.drawable.medal_silver,
            R.drawable.medal_gold
        };

        int[] medal_init_ids = new int[] {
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

        Extension.log("initMedals()-medals.count: " + topic.medals.size());

        setMedalStatus(0, "");
        setMedalStatus(1, "");
        setMedalStatus(2, "");

        cbBronze.setChecked(false);
        cbSilver.setChecked(false);
        cbGold.setChecked(false);

        cbBronze.setEnabled(false);
        cbSilver.setEnabled(false);
        cbGold.setEnabled(false);

        for (JTaskMedal medal: topic.medals) {

            CheckBox cb = null;
            int mi = 0;

            Extension.log(String.format("Medal name: %s, STATUS: %s, date: %s", medal.medal, medal.status,  medal.assigneddate));

            // Medal names must match "Bronze", "Silver" or "Gold" exactly; any other name leaves
            // cb null and the entry is skipped.
            if (medal.medal.equals("Bronze")) {
                cb = cbBronze;
                mi = 0;
            } else if (medal.medal.equals("Silver")) {
                cb = cbSilver;
                mi = 1;
            } else if (medal.medal.equals("Gold")) {
                cb = cbGold;
                mi = 2;
            }

            if (cb == null)
                continue;

            // The two status checks are independent: "pending" checks the box and sets "Pending",
            // "completed" swaps in the plain done drawable and sets "Done", and any other status
            // leaves the reset state.
            if (medal.status.equals("pending") == true) {
                cb.setButtonDrawable(medal_init_ids[mi]);
                cb.setChecked(true);

                setMedalStatus(mi, "Pending");
            }

            if (medal.status.equals("completed") == true) {
                cb.setButtonDrawable(medal_done_ids[mi]);

                setMedalStatus(mi, "Done");
            }
        } // for medals
    }

    /**
     * The index must be in 0..8 or the array lookup throws; callers pass only the loop counter or
     * an index already range-checked. A label missing from the layout is skipped.
     */
    final void setBeltStatus(int index, String status) {
        int[] status_ids = new int[] {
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
        if (tv != null)
            tv.setText(status);

    } // setBeltStatus()

    /**
     * Index 0 is bronze, 1 silver and 2 gold; anything else throws on the array lookup.
     */
    final void setMedalStatus(int index, String status) {

        int[] status_ids = new int[] {
                R.id.tvStatusMedalBronze,
                R.id.tvStatusMedalSilver,
                R.id.tvStatusMedalGold
        };

        TextView tv = (TextView) findViewById(status_ids[index]);
        if (tv != null)
            tv.setText(status);

    } // setMedalStatus()

    /**
     * Out-of-range indexes give an empty string rather than throwing: getBeltName(9) and
     * getBeltName(-1) both return "".
     */
    final String getBeltName(int index) {
        String[] belts = {"White", "Yellow", "Orange", "Green", "Blue", "Purple", "Red", "Brown", "Black"};

        if (index < 0)
            return "";

        if (index >= MAX_BELTS)
            return "";

        return belts[index];
    } // getBeltName()

    /**
     * Linear, case-sensitive search that returns the first matching position, so "Black" gives 8
     * and null or an unknown name gives -1.
     */
    final int getBeltIndex(String beltName) {
        String[] belts = {"White", "Yellow", "Orange", "Green", "Blue", "Purple", "Red", "Brown", "Black"};

        // -1 when the name matches no belt
        int index = -1;
        for (int i = 0; i < MAX_BELTS; i++) {
            if (belts[i].equals(beltName) == true) {
                index = i;
                break;
            }
        }

        return index;
    } // getBeltIndex()
}
