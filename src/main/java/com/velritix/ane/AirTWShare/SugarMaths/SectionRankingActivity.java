/*
 * Shows the section ranking screen, whose only action is an invite button that shares a store link
 * and a challenge message as plain text. The button calls invite, which sends the text straight to
 * the WhatsApp package when Utils reports it installed. Otherwise it shows a toast and opens the
 * system share chooser. Any exception while starting the share is logged and passed to the
 * extension context as a SHARE_ERROR status event.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

public class SectionRankingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_rank_sections);

        final ActionBar ab = getActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.colorPrimary)));
        ab.setIcon(android.R.color.transparent);
        ab.setHomeButtonEnabled(false);
        setTitle("Back");

        Button btnInvite = (Button) findViewById(R.id.btnInvite);
        btnInvite.setTypeface(Extension.getFont("Montserrat-Regular"));
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });
    }

    final void invite() {
        String link = "https://play.google.com/store/details?id=air.sugarmaths.android";
        String shareMsg = link + "\n\nDownload the app and beat your friend's score!";

        // startActivity throws when no app can take the intent; the catch turns that, and any
        // other failure here, into the SHARE_ERROR event instead of a crash.
        try {
            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setType("text/plain");
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            boolean installed = Utils.whatsappInstalled(this);

            if (installed) {
                // Setting the package sends the intent straight to that app with no chooser.
                whatsappIntent.setPackage("com.whatsapp");
                startActivity(whatsappIntent);

            } else {
                Toast.makeText(this, "WhatsApp is not installed!\n" +
                        "Choose the app to share with.", Toast.LENGTH_LONG).show();
                startActivity(Intent.createChooser(whatsappIntent, "Share via:"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("shareWhatsApp(): catch block: " + e.getMessage());
            Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
        }
    }
}
