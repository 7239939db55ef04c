/*
 * Shows the chat list layout and handles navigation from it. The search button opens MainActivity
 * with function "view_members". onClickChatHead opens ViewChatDetailsActivity with the chosen head
 * under "chat_head", the key that activity reads. Back presses are gated by backEnabled.
 */
package com.velritix.ane.AirTWShare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velritix.ane.AirTWShare.Models.JChatHead;

public class ViewChatsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_chats);

        backEnabled = true;
    }

    @Override
    public void onBackPressed() {
        if(backEnabled){
            super.onBackPressed();
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void onClickSearchMembers(View v){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("function", "view_members");
        startActivity(intent);
    }

    /**
     * The "chat_head" key must match the key ViewChatDetailsActivity reads in onCreate.
     */
    public void onClickChatHead(JChatHead chatHead){
        Intent intent = new Intent(this, ViewChatDetailsActivity.class);
        intent.putExtra("chat_head", chatHead);
        startActivity(intent);
    }
    
    /**
     * Nothing in this class sets this to false, so back navigation stays enabled.
     */
    boolean backEnabled = true;
}
