package com.melnero.tone;

import android.content.Context;

/**
 * The settings screen's options dialog.
 */
class OptionsDialog {
    OptionsDialog(Context context) {
        throw new UnsupportedOperationException("TODO");
    }
}
