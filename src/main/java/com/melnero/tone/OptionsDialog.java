/*
 * Shows a multi-choice dialog with three options as soon as it is constructed, taking their
 * current values from the Constants flags. Each tap writes both the flag and its preference key at
 * once. OK only closes the dialog, since every change is already saved.
 */
package com.melnero.tone;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings screen's options dialog: check items for the options that have no preference of
 * their own (video downloads, search suggestions, extra features). A change is stored in the
 * default preferences and copied into Constants at once.
 */
class OptionsDialog {
    private final Context context;
    private final String[] keys;

    OptionsDialog(Context context) {
        this.context = context;
        // keys, labels and checked must stay in the same order, because the tapped index picks
        // both the key and, in setOption, the flag.
        keys = new String[]{StringResources.get(context, R.string.settings_key_video),
                StringResources.get(context, R.string.settings_key_suggestions),
                StringResources.get(context, R.string.stooliestablespoonsful)};
        String[] labels = {StringResources.get(context, R.string.settings_video),
                StringResources.get(context, R.string.settings_suggestions),
                StringResources.get(context, R.string.settings_extra)};
        boolean[] checked = {Constants.secondaryFormatEnabled, Constants.suggestionsEnabled, Constants.extraEnabled};
        new AlertDialog.Builder(context)
                .setTitle(StringResources.get(context, R.string.plausibilityacquires))
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        setOption(which, isChecked);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void setOption(int which, boolean enabled) {
        if (which == 0) {
            Constants.secondaryFormatEnabled = enabled;
        } else if (which == 1) {
            Constants.suggestionsEnabled = enabled;
        } else {
            Constants.extraEnabled = enabled;
        }
        // apply stores the value asynchronously, while the Constants field is already updated for
        // the rest of the app.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(keys[which], enabled).apply();
    }
}
