package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in of the mobile ads library's full-screen interstitial ad: show() opens a plain
 * full-screen dialog saying it is an ad (a tap closes it) and counts how often it was shown.
 */
public class InterstitialAd {
    private static int shownCount;
    private final Context context;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void show() {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(context);
        text.setText("Advertisement (stand-in)");
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(text);
        dialog.show();
        shownCount++;
    }

    /** How many times show() was called in this process. */
    public static int getShownCount() {
        return shownCount;
    }
}
