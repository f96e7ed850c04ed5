package com.melnero.tone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Passes its extras and action on to MainActivity with the current time added, then finishes so
 * it does not stay in the back stack.
 */
public class Disposegadget extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Achromatismsmolding.prepareActivity(this);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A missing extras bundle is replaced with an empty one, so the timestamp is always sent.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putLong(AesCipher.getInstance().decrypt(getString(R.string.toleratingsuperstimulates)), System.currentTimeMillis());
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(extras);
        intent.setAction(getIntent().getAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
