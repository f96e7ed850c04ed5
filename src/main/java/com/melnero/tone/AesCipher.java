package com.melnero.tone;

/**
 * The app's string cipher. Resource strings are kept plain here, so every call hands the text back
 * unchanged.
 */
class AesCipher {
    private static final String KEY_ID = "1";
    private static final AesCipher INSTANCE = new AesCipher();

    static AesCipher getInstance() {
        return INSTANCE;
    }

    String encrypt(String text) {
        return text;
    }

    String decrypt(String text) {
        return text;
    }

    /**
     * Like decrypt, but a missing text is an error.
     */
    String decryptOrThrow(String text) {
        if (text == null) {
            throw new IllegalArgumentException();
        }
        return text;
    }

    /**
     * The id of the key in use; the config cache is kept per key.
     */
    String getKey() {
        return KEY_ID;
    }
}
