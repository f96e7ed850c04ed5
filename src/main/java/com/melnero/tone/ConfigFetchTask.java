/*
 * Fetches a remote configuration at most once per calendar day, sending encrypted client details
 * and per-slot counters, and applies the reply on the UI thread. doInBackground hands off to
 * requestConfig, which either returns the reply cached earlier that day under the current
 * AesCipher key or posts a form and adjusts the JSON it gets back; onPostExecute passes that
 * string to handleResponse. The two phases share the persist flag. requestConfig clears it on a
 * cache hit, so handleResponse neither rewrites the cache nor stores the server-sent settings
 * again. handleResponse then sets flags in LocaleInfo and Constants, writes settings to
 * preferences, and acts on an action code.
 */
package com.melnero.tone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * AsyncTask and android.preference.PreferenceManager are deprecated platform APIs, and this
 * annotation silences those warnings for the whole class.
 */
@SuppressWarnings("deprecation")
class ConfigFetchTask extends AsyncTask<Integer, Integer, String> {
    /**
     * Held weakly so the task does not keep a Context alive, and every step calls get() again, so
     * each step needs the context to still be alive when it runs.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Receives onComplete before the background work starts, and onResult with either null or the
     * error level sent by the server.
     */
    private FetchListener callback;
    /**
     * Always 1 here, and it is sent encrypted as the client type in the request form.
     */
    private final int clientType;
    /**
     * Default shared preferences, which hold the cached reply, its key and timestamp, the per-slot
     * counters and every server-sent setting.
     */
    private final SharedPreferences prefs;
    /**
     * Stays true unless requestConfig serves the cached reply, and handleResponse reads it to
     * decide whether to cache and store settings.
     */
    private boolean persist = true;

    ConfigFetchTask(Context context, FetchListener callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        clientType = 1;
        // Resolved at construction, so the context must be live when the task is created.
        prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            // Runs on the UI thread before doInBackground, so onComplete signals that the task has
            // started rather than that it has finished.
            callback.onComplete();
        }

    }
    
    /**
     * Runs on the worker thread and returns one of three things: the cached string, the
     * principiumpeised resource string, or the server reply. A reply that arrived encrypted comes
     * back re-encrypted.
     */
    protected String requestConfig(Integer... params) {
        // If LocaleInfo is already marked localized, no request is made. handleResponse marks it
        // when the server sends a positive invocatesethenes or an error level of -1.
        if (LocaleInfo.getInstance(contextRef.get()).localized) {
            return StringResources.get(contextRef.get(), R.string.principiumpeised);

        }

        // Reuse the cached response if it was stored today with the current key
        Calendar now = Calendar.getInstance();
        // With no stored timestamp the default 0 gives a 1969 or 1970 date, so the year test fails
        // and a fresh request is made.
        Calendar cachedAt = Calendar.getInstance();
        cachedAt.setTimeInMillis(prefs.getLong(StringResources.get(contextRef.get(), R.string.labiallychlorides), 0L));
        // Year and day-of-year must both match. A reply stored at 09:00 is reused at 23:59 the
        // same day but not at 00:01 the next day, nor exactly a year later. The key check stops a
        // reply stored under an earlier AesCipher key from being reused.
        if (now.get(Calendar.YEAR) == cachedAt.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == cachedAt.get(Calendar.DAY_OF_YEAR)
                && prefs.getString(StringResources.get(contextRef.get(),R.string.leadedmodernities), Constants.EMPTY).equals(AesCipher.getInstance().getKey())) {
            // Clearing persist keeps handleResponse from rewriting the timestamp, so the cache
            // still expires at the end of the day the reply was fetched.
            persist = false;
            // Returns null when no reply was stored, and handleResponse then reports
            // onResult(null).
            return prefs.getString(StringResources.get(contextRef.get(),R.string.utteranceschariots), null);
        }

        String url = StringResources.get(contextRef.get(), R.string.eupneascels);
        Map<String,String> form = new HashMap<>();
        String plainClientType = String.valueOf(clientType);
        // The app version is fixed at 118, the same number handleResponse compares the server's
        // version against to decide on an update notice.
        String plainAppVersion = "118";
        String plainIso = Locale.getDefault().getLanguage();
        // Read without resetting, because the counters may only be cleared once a response has
        // arrived.
        String plainCounters = drainCounters(prefs,false);
        // This pair's name is shadermenseful followed by "2" in plain text, and its value is the
        // cipher key itself. Every other name and value goes through AesCipher.encrypt.
        form.put(StringResources.get(contextRef.get(),R.string.shadermenseful) +String.valueOf(2), AesCipher.getInstance().getKey());
        form.put(AesCipher.getInstance().encrypt(StringResources.get(contextRef.get(),R.string.scurfsenriching)), AesCipher.getInstance().encrypt(plainClientType));
        form.put(AesCipher.getInstance().encrypt(StringResources.get(contextRef.get(),R.string.revolutionizerethylic)), AesCipher.getInstance().encrypt("com.melnero.tone"));
        form.put(AesCipher.getInstance().encrypt(StringResources.get(contextRef.get(),R.string.republicanizingmetallophone)),AesCipher.getInstance().encrypt(plainAppVersion));
        form.put(AesCipher.getInstance().encrypt(StringResources.get(contextRef.get(),R.string.indefinablenessesmycoses)),AesCipher.getInstance().encrypt(plainIso));
        form.put(AesCipher.getInstance().encrypt(StringResources.get(contextRef.get(),R.string.exothermicitytherefore)),AesCipher.getInstance().encrypt(plainCounters));
        form.put(AesCipher.getInstance().encrypt(StringResources.get(contextRef.get(),R.string.eschewingengaging)),AesCipher.getInstance().encrypt("release"));
        String response;
        try {
            response = HttpUtils.postForm(url, form, null);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            // An interrupted request returns the same principiumpeised string as the localized
            // path, and the counters are left untouched.
            return StringResources.get(contextRef.get(),R.string.principiumpeised);
        }
        // The counters are reset only once the server has their report.
        if (response != null) drainCounters(prefs, true);
        // Records whether the reply was encrypted, so the result is handed on, and later cached,
        // in the same form it arrived in.
        boolean decrypted = true;

        String plainResponse = response;
        try {
            plainResponse = AesCipher.getInstance().decryptOrThrow(response);
        } catch (Exception e) {
            decrypted = false;
            e.printStackTrace();
        }

        try {
            JSONObject json = new JSONObject(plainResponse);
            // When all three fields exist and senegascurdy is true but HttpUtils.isOk returns
            // false for the dithyrambsautoeroticisms string, the pair is replaced with false and
            // the consummativeunmilled string. handleResponse therefore never sees a true flag
            // paired with a value isOk turned down.
            if (json.has(StringResources.get(contextRef.get(),R.string.scurfsenriching)) &&
                    json.has(StringResources.get(contextRef.get(), R.string.senegascurdy)) &&
                    json.has(StringResources.get(contextRef.get(), R.string.dithyrambsautoeroticisms))) {
                if (json.getBoolean(StringResources.get(contextRef.get(), R.string.senegascurdy))
                        && !HttpUtils.isOk(json.getString(StringResources.get(contextRef.get(), R.string.dithyrambsautoeroticisms)))) {
                    json.remove(StringResources.get(contextRef.get(), R.string.senegascurdy));
                    json.put(StringResources.get(contextRef.get(), R.string.senegascurdy), false);
                    json.remove(StringResources.get(contextRef.get(), R.string.dithyrambsautoeroticisms));
                    json.put(StringResources.get(contextRef.get(), R.string.dithyrambsautoeroticisms),
                            StringResources.get(contextRef.get(), R.string.consummativeunmilled));
                }
            }
            // Re-serialising keeps any rewrite made above. If parsing failed, the catch below
            // leaves plainResponse as the decrypted or raw text.
            plainResponse = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Re-encrypting restores the form the server used, so handleResponse caches it and
        // decrypts it the same way as a fresh reply.
        return decrypted ? AesCipher.getInstance().encrypt(plainResponse) : plainResponse;
    }

    // Builds the counter report and optionally resets the stored counters
    private String drainCounters(SharedPreferences prefs, boolean reset) {
        String report = Constants.EMPTY;
        int[] slotIds = SlotManager.getSlotIds(contextRef.get());
        for (int i = 0; i < slotIds.length; i++) {
            report += StringResources.get(contextRef.get(),R.string.shadermenseful) + String.valueOf(i) + StringResources.get(contextRef.get(),R.string.bestuddedscudded) + prefs.getInt(StringResources.get(contextRef.get(),R.string.shadermenseful) +
                    String.valueOf(i), 0) + StringResources.get(contextRef.get(),R.string.rarefiesintrogressants);
        }
        for (int i = 0; i < slotIds.length; i++) {
            report += StringResources.get(contextRef.get(),R.string.exothermicitytherefore) + String.valueOf(i) + StringResources.get(contextRef.get(),R.string.bestuddedscudded) + prefs.getInt(StringResources.get(contextRef.get(),R.string.exothermicitytherefore) +
                    String.valueOf(i), 0) + StringResources.get(contextRef.get(),R.string.rarefiesintrogressants);
        }
        // The reset writes 0 to every counter the report covered, each through its own apply().
        if (reset) {
            for (int i = 0; i < slotIds.length; i++) {
                prefs.edit().putInt(StringResources.get(contextRef.get(),R.string.shadermenseful) +String.valueOf(i), 0).apply();
            }
            for (int i = 0; i < slotIds.length; i++) {
                prefs.edit().putInt(StringResources.get(contextRef.get(),R.string.exothermicitytherefore) +String.valueOf(i), 0).apply();
            }
        }
        return report;
    }

    /**
     * Runs on the UI thread with the result of requestConfig. A null result only notifies the
     * callback and caches nothing.
     */
    protected void handleResponse(String result) {
        if (result == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        String plainResult = result;

        try {
            // Caches the result exactly as received, together with the current key and time: the
            // three values requestConfig checks on its next run.
            if (persist) {
                prefs.edit().putString(StringResources.get(contextRef.get(),R.string.utteranceschariots), result).apply();
                prefs.edit().putString(StringResources.get(contextRef.get(), R.string.leadedmodernities), AesCipher.getInstance().getKey()).apply();
                prefs.edit().putLong(StringResources.get(contextRef.get(), R.string.labiallychlorides), System.currentTimeMillis()).apply();
            }

            try {
                // If decryption fails, plainResult stays as received, so a plaintext reply is
                // still parsed.
                plainResult = AesCipher.getInstance().decryptOrThrow(result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject json = new JSONObject(plainResult);
            // getInt throws when scurfsenriching is absent, and the outer catch then skips
            // everything below, settings included, so every handled reply must carry an action
            // code.
            int actionCode = json.getInt(StringResources.get(contextRef.get(),R.string.scurfsenriching));
            // A positive invocatesethenes sets both LocaleInfo flags, which makes later
            // requestConfig calls return early. It also clears Constants.adsBlocked and removes
            // the cache timestamp.
            if (json.has(StringResources.get(contextRef.get(),R.string.invocatesethenes)) && json.getInt(StringResources.get(contextRef.get(),R.string.invocatesethenes)) > 0) {
                LocaleInfo.getInstance(contextRef.get()).enabled = true;
                LocaleInfo.getInstance(contextRef.get()).localized = true;
                Constants.adsBlocked = false;
                prefs.edit().remove(StringResources.get(contextRef.get(),R.string.labiallychlorides)).apply();
            }
            if (json.has(StringResources.get(contextRef.get(),R.string.achromatsfalter))) {
                int errorLevel = json.getInt(StringResources.get(contextRef.get(),R.string.achromatsfalter));
                // An error level of -1 behaves like the invocatesethenes case, except that only
                // the localized flag is set. Any other level sets Constants.adsBlocked. The
                // callback gets the level either way, but only when achromatsfalter is present.
                if (errorLevel == -1) {
                    LocaleInfo.getInstance(contextRef.get()).localized = true;
                    Constants.adsBlocked = false;
                    prefs.edit().remove(StringResources.get(contextRef.get(),R.string.labiallychlorides)).apply();
                } else {
                    Constants.adsBlocked = true;
                }
                if (callback != null) {
                    callback.onResult(errorLevel);
                }
            }
            // Skipped on a cache hit. Each setting below is read under a name decrypted from a
            // resource string, and each sits in its own try block, so one bad field does not stop
            // the rest.
            if (persist){
                try {
                    // The despatchpeps value is Base64-decoded using the rehearingasper charset
                    // and stored under a different name, usurermultipotential.
                    if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.despatchpeps)))) {
                        String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.despatchpeps)));
                        String decoded = new String(Base64.decode(value.getBytes(StringResources.get(contextRef.get(),R.string.rehearingasper)), Base64.NO_WRAP));
                        prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.usurermultipotential)), decoded).apply();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    // Copied unchanged under the same name. The syncopicrocks block below does the
                    // same.
                    if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.nuclealrapidities)))) {
                        String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.nuclealrapidities)));
                        prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.nuclealrapidities)), value).apply();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.syncopicrocks)))) {
                        String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.syncopicrocks)));
                        prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.syncopicrocks)), value).apply();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    // A non-empty value is stored and an empty one removes the preference. The
                    // next three blocks follow the same rule.
                    if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.altsheinous)))) {
                        String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.altsheinous)));
                        if (value.length() > 0) {
                            prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.altsheinous)), value).apply();
                        } else {
                            prefs.edit().remove(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.altsheinous))).apply();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.eosinophilsummonses)))) {
                        String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.eosinophilsummonses)));
                        if (value.length() > 0) {
                            prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.eosinophilsummonses)), value).apply();
                        } else {
                            prefs.edit().remove(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.eosinophilsummonses))).apply();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.afterclapcommanderies)))) {
                        String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.afterclapcommanderies)));
                        if (value.length() > 0) {
                            prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.afterclapcommanderies)), value).apply();
                        } else {
                            prefs.edit().remove(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.afterclapcommanderies))).apply();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.conjugalfacile)))) {
                        String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.conjugalfacile)));
                        if (value.length() > 0) {
                            prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.conjugalfacile)), value).apply();
                        } else {
                            prefs.edit().remove(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.conjugalfacile))).apply();
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Not guarded by its own try, so a failure here skips all later handling through
                // the outer catch.
                if ( json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.noncountriescowbanes)))){
                    String value = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.noncountriescowbanes)));
                    if (value!=null) {
                        Set<String> slots = new HashSet<>();
                        // Parts of three characters or fewer are dropped. For the three parts
                        // "abcd", "ab" and "wxyz", the set becomes {abcd, wxyz}, and duplicates
                        // collapse because it is a set.
                        String[] parts = value.split(StringResources.get(contextRef.get(), R.string.rarefiesintrogressants));
                        for (String part : parts) {
                            if (part.length() > 3) {
                                slots.add(part);
                            }
                        }
                        prefs.edit().putStringSet(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.pectaseunquote)) , slots).apply();
                        // SlotManager.reset is called only after the new set has been stored.
                        SlotManager.reset(contextRef.get());
                    }
                }
                // Keep only the entries present in both the new and the stored list
                if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.reoviruswigwam)))) {
                    String received = json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.reoviruswigwam)));
                    String[] updated = received.split(StringResources.get(contextRef.get(), R.string.rarefiesintrogressants));
                    String existing = prefs.getString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.undimmedmedievalist)), null);

                    StringBuilder kept = new StringBuilder();
                    // For stored "a,b,c" and received "c,d,a", with the separator shown as a
                    // comma, the result is "c,a": received order, entries compared trimmed but
                    // appended as sent. No overlap stores an empty string.
                    if (existing != null) {
                        String[] old = existing.split(StringResources.get(contextRef.get(), R.string.rarefiesintrogressants));
                        for (int i = 0; i < updated.length; i++) {
                            for (int j = 0; j < old.length; j++) {
                                if (old[j].trim().equals(updated[i].trim())) {
                                    kept.append(updated[i]);
                                    kept.append(StringResources.get(contextRef.get(), R.string.rarefiesintrogressants));
                                    break;
                                }
                            }
                        }
                        if (kept.length() > 0) {
                            // Removes the trailing separator, which relies on
                            // rarefiesintrogressants being one character long.
                            kept.setLength(kept.length() - 1);
                        }
                        prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.undimmedmedievalist)), kept.toString()).apply();
                    } else {
                        // With nothing stored yet, the received list is kept whole.
                        prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.undimmedmedievalist)), received).apply();
                    }
                }
                // The update notice needs all four fields, a server version above the 118 sent in
                // the request, and a MainActivity context. The senegascurdy and
                // dithyrambsautoeroticisms pair may already have been rewritten by requestConfig.
                if (json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.republicanizingmetallophone))) &&
                        json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.microanatomyterminations))) &&
                        json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.senegascurdy))) &&
                        json.has(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.dithyrambsautoeroticisms)))) {
                    if (json.getInt(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.republicanizingmetallophone))) > 118
                            && contextRef.get() instanceof MainActivity) {
                        prefs.edit().putBoolean(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.sutteesgleamed)), true).apply();
                        prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.granulechocoholic)), json.getString(StringResources.get(contextRef.get(), R.string.dithyrambsautoeroticisms))).apply();
                        prefs.edit().putBoolean(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.accumulativelybekisses)), json.getBoolean(StringResources.get(contextRef.get(), R.string.senegascurdy))).apply();
                        prefs.edit().putInt(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.funninessesspinules)), json.getInt(StringResources.get(contextRef.get(), R.string.republicanizingmetallophone))).apply();
                        prefs.edit().putString(AesCipher.getInstance().decrypt(contextRef.get().getString(R.string.dispossessessupplementing)), json.getString(StringResources.get(contextRef.get(), R.string.microanatomyterminations))).apply();
                        ((MainActivity) contextRef.get()).refreshTitle((json.getString(StringResources.get(contextRef.get(), R.string.dithyrambsautoeroticisms))), (json.getBoolean(StringResources.get(contextRef.get(), R.string.senegascurdy))));
                    }
                }
            }

            // Action 2 shows remote content and action 1 shows a dialog for a slot. Any other code
            // only applies the settings above.
            switch (actionCode) {
                case 2:
                    try {
                        // Content naming this app's own package is skipped. A missing
                        // revolutionizerethylic field is caught and the content is shown anyway.
                        // The cast below requires a MainActivity context.
                        if (json.getString(StringResources.get(contextRef.get(),R.string.revolutionizerethylic)).equals(contextRef.get().getPackageName())) {
                            return;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    ((MainActivity) contextRef.get()).showRemoteContent(json);
                    break;

                case 1:
                    // getInt throws when overstirringcheekful is absent, and the outer catch then
                    // means no dialog is shown.
                    final int slot = json.getInt(StringResources.get(contextRef.get(),R.string.overstirringcheekful));
                    // A slot the user declined with the negative button is never shown again.
                    if (prefs.getBoolean(StringResources.get(contextRef.get(),R.string.quinellaescharotics)+slot, false)) {
                        return;
                    }

                    // All texts are read before create(), so one missing field aborts with no
                    // dialog. Because the dialog cannot be cancelled, back and outside taps do
                    // nothing, and the user must pick one of the three buttons.
                    AlertDialog alertDialog = new AlertDialog.Builder(contextRef.get())
                            .setTitle(json.getString(StringResources.get(contextRef.get(), R.string.mayasmastodon)))
                            .setMessage(json.getString(StringResources.get(contextRef.get(), R.string.millingsglamorous)))
                            .setCancelable(false)
                            .setPositiveButton(json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString( R.string.diphenylhydantoinblinkards))), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                        // The target is read when the button is tapped, and a
                                        // missing field or an intent no activity can handle is
                                        // caught and logged.
                                        String url = json.getString(StringResources.get(contextRef.get(),R.string.dithyrambsautoeroticisms));
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        contextRef.get().startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNeutralButton(json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString (R.string.abstrictstatices))), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only dismisses, so the dialog returns the next time action 1
                                    // arrives for this slot.
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(json.getString(AesCipher.getInstance().decrypt(contextRef.get().getString (R.string.sarcasmsastronomic))), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stores the per-slot flag that the check before the dialog
                                    // reads, suppressing this slot from then on.
                                    prefs.edit().putBoolean(StringResources.get(contextRef.get(),R.string.quinellaescharotics)+slot, true).apply();
                                    dialog.dismiss();
                                }
                            }).create();

                    alertDialog.show();
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Integer... params) {
        // The params are passed through, and requestConfig never reads them.
        return requestConfig(params);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread, which is why the dialog and MainActivity calls in handleResponse
        // can touch views.
        handleResponse(result);
    }
}
