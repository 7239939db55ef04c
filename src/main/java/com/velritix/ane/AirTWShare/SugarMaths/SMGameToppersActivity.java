/*
 * Hosts three ranking pages (daily, weekly and all-time toppers) in a ViewPager, each an
 * SMGameToppersFragment built with the student id, funzone id and a data type. Fragments call back
 * into onClickEditName and onClickEditSchool, passing themselves, their data and the row position.
 * A saved name is written to the server, then patched into that fragment's data and adapter. A
 * school edit launches FindSchoolActivity2 and, on RESULT_OK, asks the fragment recorded in bak to
 * refetch its own data type.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JRankData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.SingleEditDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SMGameToppersActivity extends FragmentActivity {

    private static final String request_tag = "tag_request_game_toppers";
    private static final String URL_update_name = "https://www.quizranks.example/app/update_fzstudentname.php";

    /**
     * Defaults to 0 when the intent has no stud_id; each page receives it as self_stud_id.
     */
    int stud_id = 0;
    String funzone_id;
    Handler handler = new Handler();

    GameToppersPagerAdapter mAdapter;
    ViewPager mViewPager;

    /**
     * Records the fragment that opened the school screen until the next edit-school click replaces
     * it; while null, a school result triggers no reload.
     */
    private Bak bak = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_game_toppers);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        funzone_id = intent.getStringExtra("funzone_id");

        mAdapter = new SMGameToppersActivity.GameToppersPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches onClickEditSchool; only the fragment that started the edit
        // reloads, using its own data_type.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (bak != null) {
                bak.fragment.requestData(stud_id, funzone_id, bak.fragment.data_type);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by a page fragment with its own context.
     */
    public void onClickEditSchool(final SMGameToppersFragment fragment, final JRankData data, final int position) {
        // Remember which fragment to refresh once the school screen returns
        bak = new Bak(fragment, data, position);
        Extension.studentId = String.valueOf(stud_id);
        Extension.selectedCountry = "India";
        Intent intent = new Intent(this, FindSchoolActivity2.class);
        startActivityForResult(intent, 1);
    }

    public void onClickEditName(final SMGameToppersFragment fragment, final JRankData data, final int position) {
        SingleEditDialog dlg = SingleEditDialog.createInstance("Edit Name", "Type your name here...");
        dlg.show(getSupportFragmentManager(), "EDIT_NAME_DIALOG", new SingleEditDialog.SingleEditDialogListener() {
            @Override
            public void onClickAddButton(DialogFragment dialog, final String name) {
                setUserName(fragment, data, position, name);
            }
        });
    }

    /**
     * Posts stud_id, cert_name and updatename=yes. On success the name is written into the row at
     * the given position of the fragment's data and that fragment's adapter is refreshed, with no
     * refetch. The row is located by the position the fragment passed, not by student id.
     */
    final void setUserName(final SMGameToppersFragment fragment, final JRankData data, final int position, final String name) {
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
                            data.toppers.get(position).name = name;
                            fragment.adapter.notifyDataSetChanged();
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

    public void onClickBack(View v) {
        finish();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        } else {
            Progressor.dismiss();
        }
    }

    /**
     * Holds the context of a pending school edit; of its fields only fragment is read, in
     * onActivityResult.
     */
    private class Bak {
        public SMGameToppersFragment fragment;
        public JRankData data;
        public int position;

        public Bak (SMGameToppersFragment fragment, JRankData data, int pos) {
            this.fragment = fragment;
            this.data = data;
            this.position = pos;
        }
    }

    /**
     * Each page fragment learns its student, funzone and data type only from the arguments bundle
     * built here.
     */
    public class GameToppersPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = { "DAILY TOPPERS", "WEEKLY TOPPERS", "ALL TIME TOPPERS" };

        public GameToppersPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SMGameToppersFragment fragment;
            // Position 0 is daily and 1 is weekly; any other position, in practice 2, is all-time.
            // This order must match titles.
            if (position == 0) {
                fragment = new SMGameToppersFragment();
                Bundle args = new Bundle();
                args.putInt("self_stud_id", stud_id);
                args.putString("funzone_id", funzone_id);
                args.putString("data_type", "daily");
                fragment.setArguments(args);
            }
            else if (position == 1) {
                fragment = new SMGameToppersFragment();
                Bundle args = new Bundle();
                args.putInt("self_stud_id", stud_id);
                args.putString("funzone_id", funzone_id);
                args.putString("data_type", "weekly");
                fragment.setArguments(args);
            }
            else {
                fragment = new SMGameToppersFragment();
                Bundle args = new Bundle();
                args.putInt("self_stud_id", stud_id);
                args.putString("funzone_id", funzone_id);
                args.putString("data_type", "all");
                fragment.setArguments(args);
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            // Fixed at three pages, one per entry in titles; getPageTitle indexes titles directly,
            // so the two must stay in step.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
