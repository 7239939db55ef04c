/*
 * Shows a ranked list of funzone toppers for the student named in the launching intent, with the
 * student's own row highlighted and buttons to fill in a missing name or school. onCreate wires up
 * the list, the gender colour maps and the My Rank button, then requestData posts to a ranking
 * endpoint through Volley. The reply reaches processData, which replaces the shared data field,
 * refreshes RanksAdapter and sets the status text, scroll target and button state. The button
 * switches between the top list and the window around the user's rank. Returning from the school
 * screen refetches, while saving a name patches data in place. RanksAdapter and ViewHolder read
 * data, stud_id and the colour maps straight from the activity.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JRankData;
import com.velritix.ane.AirTWShare.Models.JRankItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SingleEditDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class SMFunzoneToppersActivity extends FragmentActivity {
    private static final String request_tag = "request_tag_funzone_toppers";
    private static final String URL_funzone_toppers = "https://www.quizranks.example/app/get_funzonetoppers.php";
    private static final String URL_self_rank = "https://www.quizranks.example/app/get_myrank_funzone.php";
    private static final String URL_update_name = "https://www.quizranks.example/app/update_fzstudentname.php";

    /**
     * Student id from the intent, 0 when the extra is absent; it is compared with each row's
     * stud_id to find and style the user's own row.
     */
    int stud_id = 0;
    /**
     * Latest parsed ranking, null until the first successful reply; while it is null the adapter
     * reports zero rows. Each processData call replaces it wholesale.
     */
    JRankData data = null;
    RanksAdapter adapter = null;
    ListView listView = null;
    Button btnMyRank;
    View header = null;
    String funzone_id;
    /**
     * Keyed by gender code "M" or "F"; rows take their text colour from colors and their rank
     * circle from rank_bgs, and ViewHolder only ever looks up these two keys.
     */
    Map<String, Integer> colors = new HashMap<>();
    Map<String, Integer> rank_bgs = new HashMap<>();
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on that
     * thread's looper.
     */
    Handler handler = new Handler();

    int colorBoy;
    int colorGirl;
    int colorBG;
    int colorOutline;
    int circleBoy;
    int circleGirl;
    int circleActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_funzone_toppers);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        funzone_id = intent.getStringExtra("funzone_id");

        ActionBar ab = getActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        ab.setIcon(android.R.color.transparent);
        ab.setHomeButtonEnabled(false);

        listView = (ListView)findViewById(R.id.list);
        header = findViewById(R.id.ranking_headerview);
        header.setVisibility(View.VISIBLE);
        TextView empty = (TextView)findViewById(R.id.empty);
        listView.setEmptyView(empty);

        colorBoy = getResources().getColor(R.color.boy);
        colorGirl = getResources().getColor(R.color.girl);
        colorBG = getResources().getColor(R.color.bg);
        colorOutline = getResources().getColor(R.color.outline);

        circleBoy = R.drawable.circle_rank_boy;
        circleGirl = R.drawable.circle_rank_girl;
        circleActive = R.drawable.circle_rank_active;

        colors.put("M", colorBoy);
        colors.put("F", colorGirl);

        rank_bgs.put("M", circleBoy);
        rank_bgs.put("F", circleGirl);

        btnMyRank = (Button)findViewById(R.id.btnMyRank);
        btnMyRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToUserRank();
            }
        });
        // Stays hidden until a reply reports a rank above 100; processData reads its visibility to
        // decide whether to scroll, and onActivityResult reads it to pick which URL to reload.
        btnMyRank.setVisibility(View.GONE);

        adapter = new RanksAdapter(this);
        listView.setAdapter(adapter);

        // The first fetch always asks for the top list; processData decides from the returned user
        // rank whether to offer the button.
        requestData(URL_funzone_toppers, stud_id, funzone_id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the code onClickEditSchool uses to start FindSchoolActivity2; any
        // other result goes to the superclass.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Reload whichever list is currently shown after the school was edited
            requestData((btnMyRank.getVisibility() == View.VISIBLE) ? URL_self_rank : URL_funzone_toppers,
                    stud_id, funzone_id);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickEditName(View v) {
        SingleEditDialog dlg = SingleEditDialog.createInstance("Edit Name", "Type your name here...");
        dlg.show(getSupportFragmentManager(), "EDIT_NAME_DIALOG", new SingleEditDialog.SingleEditDialogListener() {
            @Override
            public void onClickAddButton(DialogFragment dialog, final String name) {
                setUserName(name);
            }
        });
    }

    public void onClickEditSchool(View v) {
        // The student id and country reach the school screen through static Extension fields, set
        // just before the launch.
        Extension.studentId = String.valueOf(stud_id);
        Extension.selectedCountry = "India";
        Intent intent = new Intent(this, FindSchoolActivity2.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Posts the new name as cert_name with updatename=yes for this student. On any successful HTTP
     * response the name is patched into the user's row of the cached data and the list is
     * refreshed, with no refetch. If data is null or the user is not among the loaded rows, only
     * the spinner is dismissed. Without internet only a toast is shown.
     */
    final void setUserName(final String name) {
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, URL_update_name,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Extension.log("RESPONSE.SUCCESS: " + response);
                            showBusy(false);
                            if (SMFunzoneToppersActivity.this.data != null) {
                                int index = data.getIndexForStudId(stud_id);
                                if (index != -1) {
                                    SMFunzoneToppersActivity.this.data.toppers.get(index).name = name;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("RESPONSE.ERROR: " + error.getMessage());
                    showToast("Failed to get data from server!");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("cert_name", name);
                    params.put("updatename", "yes");
                    Utils.dumpParams(URL_update_name, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    /**
     * Scrolls to the user's row by rank, taking rank r to sit at list position r-1 (rank 1 goes to
     * position 0); ranks outside 1 to toppers.size() are ignored.
     */
    final void showUserRankPos() {
        if (data != null && (data.user_rank > 0) && (data.user_rank <= data.toppers.size())) {
            listView.smoothScrollToPosition(data.user_rank - 1);
        }
    }

    /**
     * Click handler for the My Rank / Top 100 button; it acts only when the user ranks beyond 100.
     * A first loaded row ranked above 100 means the list shows the user's neighbourhood, so the
     * top list is fetched; otherwise the window around the user's rank is fetched. Either reply
     * goes through processData, which relabels the button.
     */
    final void scrollToUserRank() {
        if (data != null && data.user_rank > 100)
            requestData((data.toppers != null && data.toppers.size() > 0 && data.toppers.get(0).rank > 100) ?
                    URL_funzone_toppers : URL_self_rank, stud_id, funzone_id);
    }

    /**
     * Parses a ranking reply and updates the list, status and button. Ranks 1 to 100 lie in the
     * top list, so the button is hidden and the row is scrolled into view. Above 100 the button is
     * shown and labelled by what the list holds. Rank 0 asks the user to play, and any other rank
     * leaves the status untouched. A JSON failure is reported by toast and leaves the earlier data
     * in place.
     */
    final void processData(String json) {
        if (TextUtils.isEmpty(json)) {
            Extension.log("RESPONSE IS EMPTY.");
            showToast("No data available.");
        }
        else
        {
            try {
                data = JRankData.parseJson(json);
                adapter.notifyDataSetChanged();
                TextView status = (TextView)findViewById(R.id.tvRankStatus);
                Typeface font = Extension.getFont("Montserrat-Regular");
                status.setTypeface(font);
                if (data.user_rank>0 && data.user_rank<=100) {
                    status.setText(String.format(Locale.getDefault(), "Your rank is %d out of %d", data.user_rank, data.toppers.size()));
                    btnMyRank.setVisibility(View.GONE);
                    // Runs 500 ms later, after the adapter refresh above. It scrolls toward the
                    // user's row index plus 2, so the fifth row (index 4) targets position 6.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int index = data.getIndexForStudId(stud_id);
                                    Extension.log("USER RANK IS: " + String.valueOf(data.user_rank) + ", scrolling to position: " + String.valueOf(index));
                                    if (index != -1) {
                                        index += 2;
                                        if (index > data.toppers.size())
                                            index = data.toppers.size() + 1;
                                        listView.smoothScrollToPosition(index);
                                    }
                                }
                            });
                        }
                    }, 500);
                } else if (data.user_rank > 100) {
                    status.setText("Your rank is " + String.valueOf(data.user_rank));
                    // Scrolls only when the button was already visible before this reply, as after
                    // a button press; a first load with a rank above 100 just reveals the button.
                    if (btnMyRank.getVisibility() == View.VISIBLE) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int index = data.getIndexForStudId(stud_id);
                                        if (index != -1) {
                                            index += 2;
                                            if (index > data.toppers.size())
                                                index = data.toppers.size() + 1;
                                            listView.smoothScrollToPosition(index);
                                        }
                                    }
                                });
                            }
                        }, 500);
                    }
                    btnMyRank.setVisibility(View.VISIBLE);
                    // A first row ranked above 100 means this reply is the window around the user,
                    // so the button offers the way back to the top 100; otherwise it offers the
                    // jump to the user's rank.
                    if (data.toppers != null && data.toppers.size() > 0) {
                        if (data.toppers.get(0).rank > 100)
                            btnMyRank.setText("Top 100");
                        else
                            btnMyRank.setText("My Rank");
                    }
                } else if (data.user_rank == 0) {
                    status.setText("Play and set your rank!");
                }
            } catch (JSONException je) {
                Extension.log("JSONException while parsing response in SMRankingActivity: " + je.getMessage());
                showToast("JSON Exception while parsing server response.");
            } catch (Exception e) {
                Extension.log("Exception while parsing response in SMRankingActivity: " + e.getMessage());
                showToast("Exception while parsing server response.");
            }
        }
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each request shows the progress dialog before it is queued and dismisses it in both the
     * success and the error listener.
     */
    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Posts stud_id, the funzone id as game_id, and getfunzonetoppers=true to the given URL; both
     * ranking endpoints get the same parameters. The parameters shadow the fields of the same
     * names. Without internet only a toast is shown and the current data stays.
     */
    final void requestData(final String url, final int stud_id, final String funzone_id) {
        Extension.log("requestData ()");
        if (!Utils.isInternetConnected(this)) {
            showToast("No internet connection!\nPlease connect to internet and try again.");
        } else {
            showBusy(true);
            StringRequest req = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Extension.log("RESPONSE.SUCCESS: " + response);
                            showBusy(false);
                            processData(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("RESPONSE.ERROR: " + error.getMessage());
                    showToast("Failed to get data from server!");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("game_id", funzone_id);
                    params.put("getfunzonetoppers", "true");
                    Utils.dumpParams(url, params);
                    return params;
                }
            };
            Extension.addToRequestQueue(this, req, request_tag, false);
        }
    }

    /**
     * Holds one row's views; initControls looks them up again and binds a JRankItem to them every
     * time the row is shown.
     */
    private class ViewHolder
    {
        public TextView tvRank;
        public TextView tvName;
        public TextView tvScore;
        public TextView tvLocation;
        public TextView tvDays;
        public ColorStateList daysColors;
        public Button btnEditName;
        public Button btnEditSchool;

        public void initControls(View v, JRankItem item) {
            tvRank = (TextView)v.findViewById(R.id.tvRank);
            tvName = (TextView)v.findViewById(R.id.tvName);
            tvScore = (TextView)v.findViewById(R.id.tvScore);
            tvLocation = (TextView)v.findViewById(R.id.tvLocation);
            tvDays = (TextView)v.findViewById(R.id.tvDays);
            // Captured once from the freshly inflated row, before any binding recolours it, so a
            // recycled row that was painted white as the user's row gets its original days colour
            // back below.
            if (daysColors == null) daysColors = tvDays.getTextColors();
            btnEditName = (Button)v.findViewById(R.id.btnEditName);
            btnEditSchool = (Button)v.findViewById(R.id.btnEditSchool);

            tvRank.setText(String.valueOf(item.rank));
            tvName.setText(item.name);
            tvLocation.setText(item.loc);
            // The score is rounded to a whole number, e.g. 87.6 shows as "88".
            tvScore.setText(String.format(Locale.getDefault(), "%.0f", item.score));
            tvDays.setText(item.days);

            // Edit buttons are only offered on the user's own row when name or school is missing
            int name_visibility, school_visibility;
            name_visibility = school_visibility = View.GONE;
            if (item.stud_id == stud_id) {
                if (item.name.isEmpty() || item.name.equalsIgnoreCase("None"))
                    name_visibility = View.VISIBLE;
                // A school shorter than two characters after trimming, such as " A ", counts as
                // missing.
                if (item.loc.isEmpty() || item.loc.trim().length() < 2)
                    school_visibility = View.VISIBLE;
            }
            btnEditName.setVisibility(name_visibility);
            btnEditSchool.setVisibility(school_visibility);

            Typeface font = Extension.getFont("Montserrat-Regular");
            tvRank.setTypeface(font);
            tvName.setTypeface(font);
            tvLocation.setTypeface(font);
            tvScore.setTypeface(font);
            tvDays.setTypeface(font);

            String gender = TextUtils.equals(item.gender, "M") ? "M" : "F"; // any other gender is styled as "F", as the own row is
            // These lookups always find an entry, since gender has been reduced to "M" or "F"
            // above.
            tvRank.setBackgroundResource(rank_bgs.get(gender));
            tvRank.setTextColor(colors.get(gender));
            tvName.setTextColor(colors.get(gender));
            // Reset on every bind because a recycled row may still carry white text from the
            // user's row.
            tvDays.setTextColor(daysColors);

            // The user's own row overrides the gender styling with the active circle and white
            // text, on top of the background set in getView.
            if (item.stud_id == stud_id) {
                int clr = getResources().getColor(R.color.white);
                tvRank.setBackgroundResource(circleActive);
                tvName.setTextColor(clr);
                tvDays.setTextColor(clr);
            }
        }
    }

    /**
     * Reads rows straight from the activity's data field, so processData only needs
     * notifyDataSetChanged after it replaces data.
     */
    private class RanksAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public RanksAdapter(Context ctx) {

            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // Zero rows while no reply has been parsed, which lets the list show its empty view.
            return data != null ? data.toppers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data != null ? data.toppers.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            JRankItem item = (JRankItem)getItem(position);

            ViewHolder holder;
            // Inflates only when the list offers no recycled view; the holder travels on the
            // view's tag.
            if (v == null) {
                v = inflater.inflate(R.layout.sugarmaths_list_item_ranking, parent, false);
                holder = new ViewHolder();
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The background is set on every bind, not just for the user's row, so a recycled view
            // never keeps the highlight. Gender "M" gets boy_rank, any other gender girl_rank, and
            // other students' rows opaque white.
            if (item.stud_id == stud_id) {
                v.setBackgroundColor(TextUtils.equals(item.gender, "M") ?
                        getResources().getColor(R.color.boy_rank) :
                        getResources().getColor(R.color.girl_rank));
            } else
                v.setBackgroundColor(0xFFFFFFFF);

            holder.initControls(v, item);

            return v;
        }
    }
}
