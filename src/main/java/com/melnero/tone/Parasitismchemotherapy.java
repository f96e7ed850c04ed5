/*
 * Shows one alert dialog and nothing else. Its title is a decrypted resource string, and its
 * message is the intent extra stored under that same string, so a missing extra leaves the message
 * empty. The button's null listener only dismisses.
 */
package com.melnero.tone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class Parasitismchemotherapy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.rhapsodieshallucinogens)));
        ad.setMessage(this.getIntent().getStringExtra(AesCipher.getInstance().decrypt(this.getString(R.string.rhapsodieshallucinogens))));
        ad.setPositiveButton(AesCipher.getInstance().decrypt(this.getString(R.string.haggedcorrigibilities)), null);
        // Any dismissal, whether by button, back or an outside touch, finishes the activity along
        // with the dialog.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        ad.create().show();
    }
}
