/*
 * Shows one asked question and, once an answer has been sent, that answer with its date, built
 * from a JSMQuestion passed as the "question" extra. Views are filled each time the window gains
 * focus. Images load through NetworkImageView with the shared image loader, and tapping an image
 * opens SMImageViewerActivity with its URL.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMQuestion;
import com.velritix.ane.AirTWShare.R;

public class SMQuestionDetailsActivity extends FragmentActivity {
    JSMQuestion data;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_question_details);
        // The "question" extra is required; populateData reads its fields without a null check.
        data = getIntent().getParcelableExtra("question");
        setTitle("Details");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain, for example after returning from the image viewer, so the
        // fields are set again each time.
        if( hasFocus ) {
            populateData(data);
        }
    }

    protected void populateData(JSMQuestion item) {
        setField(R.id.textDateAsked, "Date asked: " + item.questiondate);
        setField(R.id.textQuestion, item.questiontext);
        // An empty URL leaves the image view unset; questionimage must not be null.
        if( item.questionimage.length() > 0 ) {
            setFieldImage(R.id.imageQuestion, item.questionimage);
        }

        ((TextView)findViewById(R.id.textNoAnswer)).setVisibility(item.answersent ? View.GONE : View.VISIBLE);
        ((LinearLayout)findViewById(R.id.layoutAnswer)).setVisibility(item.answersent ? View.VISIBLE : View.GONE);

        // The answer fields are filled only once an answer has been sent; otherwise their layout
        // stays hidden.
        if( item.answersent ) {
            setField(R.id.textDateAnswered, "Date answered: " + item.answerdate);
            setField(R.id.textAnswer, item.answertext);
            if( item.answerimage.length() > 0 ) {
                setFieldImage(R.id.imageAnswer, item.answerimage);
            }
        }
    }

    protected void setField(int id, String val) {
        TextView field = (TextView)findViewById(id);
        field.setText(val);
    }

    protected void setFieldImage(int id, final String url) {
        NetworkImageView iv = (NetworkImageView)findViewById(id);
        iv.setImageUrl(url, Extension.getImageLoader(this));
        iv.setClickable(true);
        // The URL captured here is passed to the full-screen viewer as "image_url".
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SMQuestionDetailsActivity.this, SMImageViewerActivity.class);
                intent.putExtra("image_url", url);
                startActivity(intent);
            }
        });
    }

    public void onClickClose(View view) {
        finish();
    }
}
