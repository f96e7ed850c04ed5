/*
 * Builds and runs a settings screen on the older PreferenceActivity API. It loads a preference
 * layout, retitles its first three categories and adds checkbox and clickable preferences built in
 * code. Checkbox changes reach onSharedPreferenceChanged, which copies the new values into
 * Constants or AppUtils. A storage path comes back from a file picker under request code 0. An
 * uninstall comes back under request code 1, with the pending package name kept in preferences
 * until onActivityResult reads it. Picking a theme restarts the activity and passes the list's
 * saved state in an extra, which onCreate restores.
 */
package com.melnero.tone;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.SearchRecentSuggestionsProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.ArrayList;

public class Giftchumminesses extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences, assigned in onCreate; this activity is registered on them as a
     * change listener until onDestroy.
     */
    private SharedPreferences prefs;
    /**
     * Kept as a field so that setStoragePath and updateFileAction can change its summary, icon and
     * click action after onCreate.
     */
    private Preference pathPreference;
    /**
     * Kept as a field so that onActivityResult can refresh the installed-count summary after an
     * uninstall.
     */
    private Preference historyPreference;
    /**
     * Package names from the stored history string that were still installed when onCreate ran.
     * Clicking the history preference targets element 0, and onActivityResult drops a package once
     * it is gone.
     */
    private final ArrayList<String> history = new ArrayList<>();

    /**
     * Both values are read from Constants when the instance is constructed, before onCreate.
     * onPause compares them with the current values to tell whether the theme or ad consent
     * changed during this visit.
     */
    private int initialTheme = Constants.theme;
    private boolean initialConsent = Constants.personalizedAds;

    @SuppressWarnings("deprecation")
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first) {
        // Passing force true lets the style's attributes overwrite values already set on the
        // theme, not just fill unset ones; super is not called.
        theme.applyStyle(resId, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the window and list are inflated with
        // it.
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        // The layout must hold at least three PreferenceCategory items at adapter positions 0, 1
        // and 2; otherwise the casts and getItem calls below throw.
        this.addPreferencesFromResource(R.xml.bijouteriesencompassments);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // The same screen is handed back to setPreferenceScreen after every preference has been
        // added.
        PreferenceScreen root = this.getPreferenceScreen();

        // Get category names from resources
        PreferenceCategory catGen = (PreferenceCategory) this.getPreferenceScreen().getRootAdapter().getItem(0);
        catGen.setTitle(StringResources.get(this, R.string.incunabulanonclass));
        PreferenceCategory catDisplay = (PreferenceCategory) this.getPreferenceScreen().getRootAdapter().getItem(1);
        catDisplay.setTitle(StringResources.get(this, R.string.splendiferousoverliving));
        PreferenceCategory catDev = (PreferenceCategory) this.getPreferenceScreen().getRootAdapter().getItem(2);
        catDev.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.bugseedthriftiest)));

        CheckBoxPreference artwork = new CheckBoxPreference(this);
        artwork.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.photoionizingphrenology)));
        artwork.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.whipstitchestaboos)));
        // onSharedPreferenceChanged also matches this key and copies the value into
        // Constants.artworkEnabled.
        artwork.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.traditionlessnervousness)));
        // The default applies only while no value is stored under this key.
        artwork.setDefaultValue(true);

        CheckBoxPreference seekBar = new CheckBoxPreference(this);
        seekBar.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.reparativeanagenesis)));
        seekBar.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.cytogeneticallyflutterers)));
        seekBar.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.unadaptablecatamarans)));
        seekBar.setDefaultValue(true);

        CheckBoxPreference internalPlayer = new CheckBoxPreference(this);
        internalPlayer.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.waryinculpates)));
        internalPlayer.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.homologreverberant)));
        internalPlayer.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.underachieverhaylage)));
        internalPlayer.setDefaultValue(false);

        CheckBoxPreference animations = new CheckBoxPreference(this);
        animations.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.bluestockingschrysarobins)));
        animations.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.minicampsworkpeople)));
        animations.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.tumorhomage)));
        animations.setDefaultValue(true);

        Preference optionsPref = new Preference(this);
        optionsPref.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.plausibilityacquires)));
        optionsPref.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.transferssealed)));
        optionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only the constructor is called; the instance is not kept.
                new OptionsDialog(Giftchumminesses.this);
                return true;
            }
        });

        // Storage path
        pathPreference = new Preference(this);
        // This preference has no key, so nothing is persisted for it; its summary shows the path
        // that AppUtils currently stores.
        pathPreference.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.multifariousnessesisotonic)));
        pathPreference.setSummary(AppUtils.getStoragePath(this));
        // Must run after pathPreference is assigned, because updateFileAction sets its icon and
        // click listener.
        this.updateFileAction();

        // Created but not added to any category
        CheckBoxPreference bubble = new CheckBoxPreference(this);
        bubble.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.cavalierismtabanids)));
        bubble.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.thermalizedutensil)));
        // Although never shown, its key is still matched in onSharedPreferenceChanged, so a value
        // written elsewhere under it updates Constants.bubbleEnabled.
        bubble.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.frizzlersubstantialities)));

        // Search history
        Preference histRemove = new Preference(this);
        histRemove.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.cleanlyradicands)));
        histRemove.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.candlesnuffertrioxid)));
        histRemove.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            /**
             * Clear the search history list.
             */
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The authority and mode must match the suggestions provider used by search, or
                // clearHistory clears a different provider.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(Giftchumminesses.this,
                        "com.melnero.tone.Chirimoyasublimating", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                // Deletes every stored query for that authority, not only recent ones.
                suggestions.clearHistory();
                // A failure to show the confirmation is only printed; the history is already
                // cleared by then.
                try {
                    AppUtils.showSnackbar(getListView(),
                            AesCipher.getInstance().decrypt(getString(R.string.licensingembrace)),
                            Snackbar.LENGTH_SHORT,
                            null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference exportPref = new Preference(this);
        exportPref.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.paronomasiapogromist)));
        exportPref.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.corroboratesspurt)));
        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The existence check decides whether overwriting needs confirmation first.
                File f = new File(AppUtils.getPreferencesFilePath(Giftchumminesses.this));
                if (f.exists()) {

                    // Ask for confirmation first, the file already exists
                    AlertDialog.Builder ad = new AlertDialog.Builder(Giftchumminesses.this);
                    ad.setTitle(AesCipher.getInstance().decrypt(Giftchumminesses.this.getString(R.string.incontrovertiblymicrodissections)));
                    ad.setMessage(AesCipher.getInstance().decrypt(getString(R.string.bilkedligaturing)));
                    // A null listener means the negative button only dismisses, and nothing is
                    // exported.
                    ad.setNegativeButton(AesCipher.getInstance().decrypt(Giftchumminesses.this.getString(R.string.outrangimmunocytochemically)), null);

                    ad.setPositiveButton(AesCipher.getInstance().decrypt(Giftchumminesses.this.getString(R.string.dittyministrations)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The existing file is overwritten only after the positive button is
                            // pressed.
                            AppUtils.exportPreferences(Giftchumminesses.this);

                            // Show snack bar
                            AppUtils.showSnackbar(getListView(),
                                    AesCipher.getInstance().decrypt(getString(R.string.probationallyneither)),
                                    Snackbar.LENGTH_SHORT,
                                    null, null);
                        }
                    });

                    // Show dialog
                    ad.show();

                } else {

                    // No file exists yet, so the export runs without asking and shows the same
                    // confirmation as the overwrite path.
                    AppUtils.exportPreferences(Giftchumminesses.this);

                    // Show snack bar
                    AppUtils.showSnackbar(getListView(),
                            AesCipher.getInstance().decrypt(getString(R.string.probationallyneither)),
                            Snackbar.LENGTH_SHORT,
                            null, null);
                }
                return true;
            }
        });

        Preference importPref = new Preference(this);
        importPref.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.villanellesapplicatory)));
        importPref.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.respirometricmeristematic)));
        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // File exists, attempt to load file
                if (new File(AppUtils.getPreferencesFilePath(Giftchumminesses.this)).exists()) {
                    AppUtils.importPreferences(Giftchumminesses.this);
                } else {  // File doesn't exist
                    Toast.makeText(Giftchumminesses.this, AesCipher.getInstance().decrypt(getString(R.string.margarinerivulose)), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        historyPreference = new Preference(this);
        historyPreference.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.fidsbackseats)));
        // Its key is separate from the key the history list is stored under.
        historyPreference.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.legmanincomparably)));
        try {
            // An absent value gives the empty constant. String.split treats the separator resource
            // as a regular expression and drops trailing empty strings, so the trailing separator
            // that onActivityResult writes adds no empty entry. For example, p1 S p2 S with
            // separator S splits into p1 and p2.
            String histStr = prefs.getString(AesCipher.getInstance().decrypt(this.getString(R.string.usurermultipotential)), Constants.EMPTY);
            String[] histArray = histStr.split(StringResources.get(this, R.string.rarefiesintrogressants));

            // Check if these apps are still installed

            for (String s : histArray) {

                // Skips empty and very short fragments, such as the single empty string an empty
                // history splits into, leaving the list empty and the count at 0. Duplicate names
                // are not removed.
                if (s.length() > 3) {
                    // Each uninstalled package is dropped here and prints a stack trace inside
                    // isPackageInstalled.
                    if (this.isPackageInstalled(s)) {
                        history.add(s);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception keeps the entries added before it, so the count can be partial.
            e.printStackTrace();
        }
        // The count is appended as a plain number to the decrypted prefix.
        historyPreference.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.luckymouthpieces)) + history.size());
        historyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With no entries it only shows a message. Otherwise each click asks to uninstall
                // the first entry only; once onActivityResult removes it, the next click targets
                // the following one.
                if (history.size() == 0) {
                    AppUtils.showSnackbar(getListView(),
                            AesCipher.getInstance().decrypt(getString(R.string.jinspathologies)),
                            Snackbar.LENGTH_SHORT,
                            null, null);
                } else {
                    requestDeletion(Giftchumminesses.this, history.get(0));
                }
                return true;
            }
        });

        // Declared final because the anonymous listener below updates this preference's own
        // summary.
        final CheckBoxPreference summaryPref = new CheckBoxPreference(this);
        summaryPref.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.sowbellyfreewheels)));
        summaryPref.setKey(AesCipher.getInstance().decrypt(this.getString(R.string.hardhatssurvivers)));
        summaryPref.setDefaultValue(false);

        // Listener required to set summary text
        summaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Non-Boolean values change neither the summary nor Constants, yet returning true
                // still lets the new value be stored.
                if (newValue instanceof Boolean) {
                    boolean val = (Boolean) newValue;
                    if (val) {
                        summaryPref.setSummary(AesCipher.getInstance().decrypt(getString(R.string.exegeticalsulfurize)));
                    } else {
                        summaryPref.setSummary(AesCipher.getInstance().decrypt(getString(R.string.nosebleedsgulfweeds)));
                    }
                    // Constants.summaryEnabled is updated here, because onSharedPreferenceChanged
                    // has no branch for this key.
                    Constants.summaryEnabled = val;
                }
                return true;
            }
        });
        // Set initial summary text
        if (Constants.summaryEnabled)
            summaryPref.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.exegeticalsulfurize)));
        else
            summaryPref.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.nosebleedsgulfweeds)));

        // Add preferences to groups

        catGen.addPreference(artwork);

        // Within a category, preferences appear in the order they are added.
        catDisplay.addPreference(pathPreference);
        catDisplay.addPreference(summaryPref);
        catDisplay.addPreference(seekBar);
        catDisplay.addPreference(internalPlayer);
        catDisplay.addPreference(animations);
        catDisplay.addPreference(optionsPref);

        // Theme and ad consent are added later, so they appear after the history entry in this
        // category.
        catDev.addPreference(exportPref);
        catDev.addPreference(importPref);
        catDev.addPreference(histRemove);
        catDev.addPreference(historyPreference);

        // Theme selector
        Preference themeChoice = new Preference(this);
        themeChoice.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.upmarketdenaturants)));
        // The summary is set once from Constants.theme; a new theme shows because setThemeIndex
        // restarts the activity.
        themeChoice.setSummary(AppUtils.getThemeName(this, Constants.theme));
        themeChoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                ListView themeList = new ListView(Giftchumminesses.this);
                themeList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                themeList.setAdapter(new ThemeListAdapter(Giftchumminesses.this));

                // The dialog has no buttons; its only content is the theme list.
                AlertDialog userSelection = new AlertDialog.Builder(Giftchumminesses.this).create();
                userSelection.setView(themeList);

                userSelection.show();

                // Returning false leaves the click unconsumed; this preference has no key or
                // intent, so nothing else follows.
                return false;
            }
        });
        catDev.addPreference(themeChoice);

        // Ad consent selector
        Preference adPrefs = new Preference(this);
        adPrefs.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.neurochemistdendrogram)));
        adPrefs.setSummary(AppUtils.getConsentSummary(this, Constants.personalizedAds));

        adPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder ad = new AlertDialog.Builder(Giftchumminesses.this);
                ad.setTitle(AesCipher.getInstance().decrypt(Giftchumminesses.this.getString(R.string.neurochemistdendrogram)));
                ad.setItems(
                        new String[]{
                                AesCipher.getInstance().decrypt(Giftchumminesses.this.getString(R.string.perturbationsstructuralism)),
                                AesCipher.getInstance().decrypt(Giftchumminesses.this.getString(R.string.cytodifferentiationsoka)),
                        },
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Dismissed first, so the dialog closes even when the choice
                                // changes nothing.
                                dialog.dismiss();

                                // which follows the order of the two items above: 0 is
                                // personalized, 1 is non-personalized. Picking the current state
                                // breaks out early.
                                switch (which) {
                                    case 0:
                                        if (Constants.personalizedAds)
                                            break;
                                        // The consent SDK, Constants and the stored flag are
                                        // updated together, so the three stay in step.
                                        ConsentInformation.getInstance(Giftchumminesses.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                                        Constants.personalizedAds = true;
                                        prefs.edit()
                                                .putBoolean(StringResources.get(Giftchumminesses.this, R.string.ambariesasphyxiations),
                                                        true)
                                                .apply();
                                        break;
                                    case 1:
                                        if (!Constants.personalizedAds)
                                            break;
                                        ConsentInformation.getInstance(Giftchumminesses.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                        Constants.personalizedAds = false;
                                        prefs.edit()
                                                .putBoolean(StringResources.get(Giftchumminesses.this, R.string.ambariesasphyxiations),
                                                        false)
                                                .apply();
                                        break;
                                }
                                // Runs after both cases, including an early break, so the summary
                                // always reflects Constants.personalizedAds.
                                adPrefs.setSummary(AppUtils.getConsentSummary(Giftchumminesses.this, Constants.personalizedAds));
                            }
                        }
                );
                ad.show();

                return false;
            }
        });
        catDev.addPreference(adPrefs);

        // Set root
        this.setPreferenceScreen(root);

        // Resolves the background colour from the theme attribute, with white as the fallback;
        // index 0 is the only entry requested.
        getListView().setBackgroundColor(
                AppUtils.resolveColors(this,
                        new int[]{R.attr.customAttrColorBackgrounds},
                        new int[]{android.R.color.white} )[0]
        );

        // Extras are present after a restart from setThemeIndex, which stores the list's saved
        // state under the same key read below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final Parcelable state = extras.getParcelable(AesCipher.getInstance().decrypt(this.getString(R.string.dithyrambsautoeroticisms)));
            if (state != null) {
                // Posted so the restore runs after the list has been filled and laid out, letting
                // the scroll position from before the restart take effect.
                getListView().post(new Runnable() {
                    public void run() {
                        getListView().onRestoreInstanceState(state);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes true under the flag key when theme or consent differs from the values captured at
        // construction. It never writes false here, so once set the flag stays until other code
        // clears it.
        if (initialConsent != Constants.personalizedAds || initialTheme != Constants.theme)
            prefs.edit().putBoolean(StringResources.get(this, R.string.deanshipmyeloma), true).apply();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the listener is not called after
        // destruction.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void launchFilePicker() {
        Intent i = new Intent(Giftchumminesses.this, FilePickerActivity.class);

        // Asks the picker for a single selection and allows creating directories.
        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        i.putExtra("nononsense.intent.MODE", 1);

        // Configure initial directory
        i.putExtra("nononsense.intent.START_PATH", AppUtils.getStoragePath(Giftchumminesses.this));

        // Request code 0 is matched in onActivityResult to handle the chosen path.
        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Assumes data is non-null whenever the result is RESULT_OK.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // With multiple results, each URI goes through setStoragePath in turn, so the last
            // valid one is kept and each invalid one opens its own error dialog. For example,
            // picking valid A and then invalid B saves A and shows one error.
            if (data.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false)) {
                // ClipData on the result intent needs API 16; older versions read the picker's
                // path list instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clip = data.getClipData();

                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            this.setStoragePath(uri.getPath());
                        }
                    }
                } else {

                    // For Android versions  < 16.
                    ArrayList<String> paths = data.getStringArrayListExtra("nononsense.intent.PATHS");

                    if (paths != null) {
                        for (String path: paths) {
                            Uri uri = Uri.parse(path);
                            this.setStoragePath(uri.getPath());
                        }
                    }
                }
            } else {
                // Single selection: the picker hands back a content URI of its file provider.
                Uri uri = data.getData();
                // Utils.getFileForUri turns the picker's URI into a File so a filesystem path can
                // be stored.
                this.setStoragePath(Utils.getFileForUri(uri).getPath());
            }
        }

        // Request code 1 comes from requestDeletion. The result code is ignored, and whether the
        // package is still installed shows if the uninstall happened.
        if (requestCode == 1) {

            // Read back from preferences rather than a field, so the name set by requestDeletion
            // is still there if the activity was recreated while the uninstall screen was open.
            String pendingPackage = prefs.getString(AesCipher.getInstance().decrypt(this.getString(R.string.waxworkshibernators)), Constants.EMPTY);
            if (!pendingPackage.equals(Constants.EMPTY)) {
                // The pending key is cleared whether or not the uninstall went ahead, so a later
                // result cannot act on it again.
                prefs.edit().remove(AesCipher.getInstance().decrypt(this.getString(R.string.waxworkshibernators))).apply();
                if (!this.isPackageInstalled(pendingPackage)) {
                    history.remove(pendingPackage);
                    // Rebuilds the stored string with a separator after every entry. For example,
                    // p1 and p2 give p1 S p2 S, and an empty history gives an empty string.
                    StringBuilder builder = new StringBuilder();
                    for (String s : history) {
                        builder.append(s);
                        builder.append(StringResources.get(this, R.string.rarefiesintrogressants));
                    }
                    prefs.edit().putString(AesCipher.getInstance()
                            .decrypt(this.getString(R.string.usurermultipotential)), builder.toString()).apply();
                    // Refreshes the count, which onCreate otherwise sets only once.
                    historyPreference.setSummary(AesCipher.getInstance().decrypt(this.getString(R.string.luckymouthpieces)) + history.size());
                }
            }
        }
    }

    /**
     * A path containing the package name gets a warning icon and a confirmation dialog before the
     * picker opens; any other path opens the picker directly. Each call replaces the previous
     * click listener, so calling it again after the path changes keeps the action current.
     */
    private void updateFileAction() {

        // Set file picker action based on path
        if (AppUtils.getStoragePath(this).contains("com.melnero.tone")) {
            pathPreference.setIcon(this.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
            pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(Giftchumminesses.this);
                    alert.setTitle(AesCipher.getInstance().decrypt(getString(R.string.ergonovinespouchier)));
                    alert.setMessage(AesCipher.getInstance().decrypt(getString(R.string.stenoticjewelled)));
                    // A null listener means the neutral button only dismisses without opening the
                    // picker.
                    alert.setNeutralButton(AesCipher.getInstance().decrypt(getString(R.string.methadonsparotitis)), null);
                    alert.setPositiveButton(AesCipher.getInstance().decrypt(getString(R.string.snowinesseselatednesses)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchFilePicker();
                        }
                    });
                    alert.show();
                    return true;
                }
            });
        } else {
            pathPreference.setIcon(null);
            pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchFilePicker();
                    return true;
                }
            });
        }
    }

    /**
     * A path that passes AppUtils.isValidStoragePath is saved, shown and used to refresh the click
     * action. Any other path shows an error dialog and leaves the stored path as it was.
     */
    private void setStoragePath(String path) {

        // Verify selected path
        if (AppUtils.isValidStoragePath(this, path)) {

            // Set new path
            AppUtils.saveStoragePath(this, path);

            pathPreference.setSummary(path);

            // Update onClick listener
            this.updateFileAction();

        } else {
            // Display error dialog
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(AesCipher.getInstance().decrypt(this.getString(R.string.allotetraploidepichlorohydrins)));
            adb.setMessage(AesCipher.getInstance().decrypt(this.getString(R.string.feuilletonismpreemptor)));
            adb.setPositiveButton(getString(android.R.string.ok), null);
            adb.create().show();
        }
    }

    /**
     * Called for every key written to the default preferences, including the history,
     * pending-package and flag keys this class writes; those match no branch. The keys are
     * decrypted again on each call, and each getBoolean default applies when the key has been
     * removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(AesCipher.getInstance().decrypt(this.getString(R.string.traditionlessnervousness)))) {
            Constants.artworkEnabled = prefs.getBoolean(key, true);
        }
        else if (key.equals(AesCipher.getInstance().decrypt(this.getString(R.string.unadaptablecatamarans)))) {
            AppUtils.setSeekBarEnabled(this, prefs.getBoolean(key, true));
        }
        else if (key.equals(AesCipher.getInstance().decrypt(this.getString(R.string.underachieverhaylage)))) {
            AppUtils.setInternalPlayerEnabled(this, prefs.getBoolean(key, true));
        }
        else if (key.equals(AesCipher.getInstance().decrypt(this.getString(R.string.tumorhomage)))) {
            AppUtils.setAnimationsEnabled(this, prefs.getBoolean(key, true));
        }
        else if (key.equals(AesCipher.getInstance().decrypt(this.getString(R.string.stooliestablespoonsful)))) {
            Constants.extraEnabled = prefs.getBoolean(key, true);
        }
        else if (key.equals(AesCipher.getInstance().decrypt(this.getString(R.string.frizzlersubstantialities)))) {
            Constants.bubbleEnabled = prefs.getBoolean(key, false);
        }
    }

    /**
     * Predicate that returns if the app specified is installed.
     *
     * @param packageName package to look up
     * @return true if app is installed, otherwise false
     */
    private boolean isPackageInstalled(String packageName) {

        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Launch the uninstall dialog for the given package.
     *
     * @param parent activity that receives the result
     */
    private void requestDeletion(Activity parent, String preferredPackage) {

        // Look up by specified package name
        Uri packageURI = Uri.parse(StringResources.get(this, R.string.pupariumsetup) + StringResources.get(this, R.string.bestuddedscudded) + preferredPackage);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);

        prefs.edit().putString(AesCipher.getInstance().decrypt(this.getString(R.string.waxworkshibernators)), preferredPackage).apply();
        parent.startActivityForResult(intent, 1);
    }

    /**
     * Saves the theme, puts the list's saved state under the extra key that onCreate reads, and
     * restarts the activity so the theme set in onCreate takes effect.
     */
    public void setThemeIndex(int index) {
        AppUtils.saveTheme(this, index);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AesCipher.getInstance().decrypt(this.getString(R.string.dithyrambsautoeroticisms)), getListView().onSaveInstanceState());
        AppUtils.restartActivity(this, bundle);
    }
}
