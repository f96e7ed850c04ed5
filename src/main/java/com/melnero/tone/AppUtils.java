package com.melnero.tone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Theme, colour, storage path, preference file and list helpers.
 */
class AppUtils {
    /** The selectable themes; Constants.theme is an index into this. */
    static final int[] THEMES = {R.style.AppTheme, R.style.AppTheme_Dark, R.style.AppTheme_Blue};
    /** Off: restartActivity switches screens without a transition. */
    static boolean animationsEnabled = true;

    static int[] resolveColors(Context context, int[] attrs, int[] fallbackColors) {
        int[] colors = new int[attrs.length];
        TypedValue value = new TypedValue();
        for (int i = 0; i < attrs.length; i++) {
            if (context.getTheme().resolveAttribute(attrs[i], value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                colors[i] = value.data;
            } else {
                colors[i] = ContextCompat.getColor(context, fallbackColors[i]);
            }
        }
        return colors;
    }

    static void applyTheme(Activity activity) {
        activity.setTheme(THEMES[themeIndex(Constants.theme)]);
    }

    /** Colours the action bar with the theme's primary colour. */
    static void applyMenuStyle(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setBackgroundDrawable(new ColorDrawable(resolveColors(activity,
                        new int[]{R.attr.colorPrimary}, new int[]{R.color.customColorPrimaryDark})[0]));
            }
        }
    }

    static void saveTheme(Context context, int index) {
        Constants.theme = themeIndex(index);
        prefs(context).edit().putInt(StringResources.get(context, R.string.settings_key_theme), Constants.theme).apply();
    }

    static String getThemeName(Context context, int index) {
        return context.getResources().getStringArray(R.array.settings_theme_names)[themeIndex(index)];
    }

    static void restartActivity(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity.getIntent());
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!animationsEnabled) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.finish();
        activity.startActivity(intent);
        if (!animationsEnabled) {
            activity.overridePendingTransition(0, 0);
        }
    }

    static String getConsentSummary(Context context, boolean personalized) {
        return StringResources.get(context, personalized ? R.string.perturbationsstructuralism : R.string.cytodifferentiationsoka);
    }

    static String getStoragePath(Context context) {
        return prefs(context).getString(StringResources.get(context, R.string.enthronesunsew), Achromatismsmolding.getDefaultDirectory(context));
    }

    static boolean isValidStoragePath(Context context, String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    static void saveStoragePath(Context context, String path) {
        prefs(context).edit().putString(StringResources.get(context, R.string.enthronesunsew), path).apply();
    }

    static String getPreferencesFilePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), "preferences.backup").getPath();
    }

    /** Writes every default preference, with its type, to getPreferencesFilePath. */
    static void exportPreferences(Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getPreferencesFilePath(context)))) {
            out.writeObject(new HashMap<String, Object>(prefs(context).getAll()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Replaces the default preferences with the exported ones and reloads the flags. */
    @SuppressWarnings("unchecked")
    static void importPreferences(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getPreferencesFilePath(context)))) {
            Map<String, Object> values = (Map<String, Object>) in.readObject();
            SharedPreferences.Editor editor = prefs(context).edit();
            // Key by key, not clear(): clear() reports a null key to the settings screen's listener.
            for (String key : prefs(context).getAll().keySet()) {
                editor.remove(key);
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object v = entry.getValue();
                if (v instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) v);
                else if (v instanceof Integer) editor.putInt(entry.getKey(), (Integer) v);
                else if (v instanceof Long) editor.putLong(entry.getKey(), (Long) v);
                else if (v instanceof Float) editor.putFloat(entry.getKey(), (Float) v);
                else if (v instanceof String) editor.putString(entry.getKey(), (String) v);
                else if (v instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) v);
            }
            editor.commit();
            loadFlags(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets the Constants flags and the theme from the default preferences; run at start. */
    static void loadFlags(Context context) {
        SharedPreferences p = prefs(context);
        Constants.theme = themeIndex(p.getInt(StringResources.get(context, R.string.settings_key_theme), 0));
        Constants.personalizedAds = p.getBoolean(StringResources.get(context, R.string.ambariesasphyxiations), false);
        Constants.artworkEnabled = p.getBoolean(StringResources.get(context, R.string.traditionlessnervousness), true);
        Constants.summaryEnabled = p.getBoolean(StringResources.get(context, R.string.hardhatssurvivers), false);
        Constants.seekBarEnabled = p.getBoolean(StringResources.get(context, R.string.unadaptablecatamarans), true);
        Constants.useInternalPlayer = p.getBoolean(StringResources.get(context, R.string.underachieverhaylage), false);
        animationsEnabled = p.getBoolean(StringResources.get(context, R.string.tumorhomage), true);
        Constants.extraEnabled = p.getBoolean(StringResources.get(context, R.string.stooliestablespoonsful), true);
        Constants.bubbleEnabled = p.getBoolean(StringResources.get(context, R.string.frizzlersubstantialities), false);
        Constants.secondaryFormatEnabled = p.getBoolean(StringResources.get(context, R.string.settings_key_video), true);
        Constants.suggestionsEnabled = p.getBoolean(StringResources.get(context, R.string.settings_key_suggestions), true);
    }

    static String getCachePath(Context context) {
        return context.getCacheDir().getPath();
    }

    /** Shows the seek bar row of the result list. */
    static void setSeekBarEnabled(Context context, boolean enabled) {
        Constants.seekBarEnabled = enabled;
    }

    /** Opens downloaded files in the app's own player. */
    static void setInternalPlayerEnabled(Context context, boolean enabled) {
        Constants.useInternalPlayer = enabled;
    }

    static void setAnimationsEnabled(Context context, boolean enabled) {
        animationsEnabled = enabled;
    }

    static void showSnackbar(View view, String text, int duration, String action, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        if (action != null) {
            // Without a listener the action only dismisses the bar.
            snackbar.setAction(action, listener != null ? listener : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        snackbar.show();
    }

    static Drawable createProgressDrawable(Context context, int color) {
        LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.LTGRAY),
                new ClipDrawable(new ColorDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    static void refreshAdapter(RecyclerView.Adapter adapter) {
        adapter.notifyDataSetChanged();
    }

    static void notifyItemChanged(RecyclerView.Adapter adapter, int position) {
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    /** Six format labels; formats 0 and 4 (menu entries 1 and 5) are the first audio type. */
    static String[] getQualityOptions(Context context) {
        String[] labels = new String[6];
        for (int i = 0; i < labels.length; i++) {
            int type = (i == 0 || i == 4) ? R.string.upstoodcarvacrols : R.string.metricallyreprivatized;
            labels[i] = StringResources.get(context, R.string.tamarillowerewolf) + Constants.SEPARATOR + i + Constants.SEPARATOR
                    + StringResources.get(context, R.string.airboundidea) + StringResources.get(context, type)
                    + StringResources.get(context, R.string.philanthropicalpreciouses);
        }
        return labels;
    }

    /** Hides the soft keyboard before a new search. */
    static void hideKeyboard(Context context) {
        if (context instanceof Activity && ((Activity) context).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int themeIndex(int index) {
        return index >= 0 && index < THEMES.length ? index : 0;
    }
}
