/*
 * Every caller gets the resource text only after the shared AesCipher instance has decrypted it.
 */
package com.melnero.tone;

import android.content.Context;

/**
 * Reads a string resource through the app's cipher.
 */
class StringResources {
    static String get(Context context, int id) {
        return AesCipher.getInstance().decrypt(context.getString(id));
    }
}
