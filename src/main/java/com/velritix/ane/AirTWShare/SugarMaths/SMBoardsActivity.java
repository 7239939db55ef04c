/*
 * Shows a single-choice list of boards taken from a string array resource, sends the student's
 * choice to a server with Volley, and closes on success. Pressing the confirm button requires a
 * checked item and strips the word "Board" from it. It then checks connectivity, shows a busy
 * dialog and queues a POST tagged with the request constant. onStop passes that same tag to
 * Extension.cancelPendingRequests. On success the board is stored in Extension.selectedBoard and
 * the screen finishes; on error a toast is shown and the screen stays open.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ListActivity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SMBoardsActivity extends ListActivity implements AdapterView.OnItemClickListener {

    ListView mListView;
    ArrayAdapter<String> mAdapter;

    /**
     * Student id from the launching intent, 0 when absent, and sent as the stud_id parameter.
     */
    int stud_id;

    private static final String URL_update_board = "http://www.learnapp.example/learnapp/update_studentboard.php";
    /**
     * Tag shared by addToRequestQueue and cancelPendingRequests, so onStop targets the request
     * queued here.
     */
    private final static String request = "tag_request";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stud_id = getIntent().getIntExtra("stud_id", 0);

        setContentView(R.layout.smac_boards);
        setTitle("SELECT YOUR BOARD");

        String[] boards = getResources().getStringArray(R.array.boards_array_2);
        // The single-choice row layout draws a radio button that reflects the list's checked
        // position.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, boards);

        mListView = getListView();
        // Single-choice mode makes the list track one checked position, which onClickSelectBoard
        // reads later.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onStop() {
        Extension.cancelPendingRequests(request);
        super.onStop();
    }

    /**
     * Does nothing; selection is tracked by the list's choice mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {

    }

    public void onClickSelectBoard(View view)
    {
        // A count below 1 means no row is checked yet.
        if (mListView.getCheckedItemCount() < 1)
        {
            Toast.makeText(this, "Please select your board!", Toast.LENGTH_SHORT).show();
        }
        else
        {
            String selectedBoard = mAdapter.getItem(mListView.getCheckedItemPosition());
            if (selectedBoard == null)
            {
                Toast.makeText(this, "Selected Board is NULL", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Removes every occurrence of "Board" and trims, for example "State Board" becomes
                // "State".
                selectedBoard = selectedBoard.replace("Board", "").trim();

                sendBoardToServer(selectedBoard);
            }
        }
    }

    final void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag)
    {
        if (flag) {
            Progressor.show(this, "", "Please wait...");
        }
        else {
            Progressor.dismiss();
        }
    }

    final void sendBoardToServer(final String selectedBoard)
    {
        // When offline, only a toast is shown; no busy dialog or request is started.
        if (!Utils.isInternetConnected(this))
        {
            showToast("NO INTERNET!\nPlease check your internet connection and try again.");
        }
        else
        {
            showBusy(true);

            StringRequest req = new StringRequest(Request.Method.POST, URL_update_board,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Runs for whatever body the server returns; the body is only logged
                            // and passed on.
                            showBusy(false);
                            Extension.log("SUCCESS.RESPONSE: " + response);
                            // Kept for the school information, which sends the board with the section.
                            Extension.selectedBoard = selectedBoard;

                            onBoardUpdated(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showBusy(false);
                    Extension.log("ERROR.RESPONSE: " + error.getMessage());
                    showToast("Failed to contact server. Check internet connection and try again.");
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    params.put("stud_id", String.valueOf(stud_id));
                    params.put("stud_board", selectedBoard);
                    params.put("updateboard", "yes");

                    Utils.dumpParams(URL_update_board, params);
                    return params;
                }
            };

            Extension.addToRequestQueue(this, req, request, false);
        }
    }

    final void onBoardUpdated(String response)
    {
        // The response text is not inspected, so any body that reaches onResponse closes the
        // screen.
        finish();
    }
 }
