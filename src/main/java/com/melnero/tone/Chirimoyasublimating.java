/*
 * Serves search suggestions that mix the recent-query history stored by the base provider with
 * extra rows. For an empty query, five fixed suggestions from string resources go ahead of the
 * history. For typed text, suggestions are fetched over HTTP, parsed from a JSON array and
 * appended after the history. Two column layouts are handled, with and without an icon column, and
 * a failure falls back to the plain history.
 */
package com.melnero.tone;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.net.URLEncoder;

import org.json.JSONArray;

public class Chirimoyasublimating extends SearchRecentSuggestionsProvider{
    public Chirimoyasublimating() {
        super();
        // The authority passed here must match the one the provider is declared with;
        // DATABASE_MODE_QUERIES stores only the query text, with no second line.
        setupSuggestions("com.melnero.tone.Chirimoyasublimating", DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // With suggestions switched off the provider returns no cursor at all, not even history.
        if (!Constants.suggestionsEnabled)
            return null;
        // The search framework puts the typed text in the first selection argument.
        String query = selectionArgs[0];
        Cursor history = null;
        try {
            history = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (history != null) {
                // Five columns means the history has an icon column; the extra rows use the same
                // layout so the MergeCursor lines up. Any other count returns the history
                // unchanged.
                if (history.getColumnCount() == 5) {
                    if (query == null || query.length() == 0) {
                        MatrixCursor extraRows = new MatrixCursor(new String[]{"suggest_format", "suggest_icon_1", "suggest_text_1", "suggest_intent_query", "_id"});
                        // Fixed rows get _id 0 to 4, and each uses one string both as the shown
                        // text and as the query sent when it is picked.
                        extraRows.addRow(new Object[]{null, null, StringResources.get(getContext(), R.string.alpenstockshysterectomy), StringResources.get(getContext(), R.string.alpenstockshysterectomy), 0});
                        extraRows.addRow(new Object[]{null, null, StringResources.get(getContext(), R.string.rebatepunk), StringResources.get(getContext(), R.string.rebatepunk), 1});
                        extraRows.addRow(new Object[]{null, null, StringResources.get(getContext(), R.string.panbroiledaplite), StringResources.get(getContext(), R.string.panbroiledaplite), 2});
                        extraRows.addRow(new Object[]{null, null, StringResources.get(getContext(), R.string.closemouthedservo), StringResources.get(getContext(), R.string.closemouthedservo), 3});
                        extraRows.addRow(new Object[]{null, null, StringResources.get(getContext(), R.string.afficionadostatelessnesses), StringResources.get(getContext(), R.string.afficionadostatelessnesses), 4});
                        return new MergeCursor(new Cursor[]{extraRows, history});
                    } else {
                        int nextId = 1;
                        if (history.moveToFirst()) {
                            // _id is the last column, index 4 here and 3 in the four-column
                            // layout, and new ids start after the first history row's id. If that
                            // id is 7 and three remote suggestions come back, they get 8, 9 and
                            // 10. An empty history leaves the start at 1.
                            nextId = history.getInt(4) + 1;
                        }
                        MatrixCursor extraRows = new MatrixCursor(new String[]{"suggest_format", "suggest_icon_1", "suggest_text_1", "suggest_intent_query", "_id"});
                        String response = HttpUtils.fetchText(StringResources.get(getContext(), R.string.shiftfaros) + URLEncoder.encode(query, StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
                        JSONArray root = new JSONArray(response);
                        // The response must be an array whose second element is the array of
                        // suggestion strings; any other shape throws and lands in the catch block.
                        root = (JSONArray) root.get(1);
                        for (int i = 0; i < root.length(); i++) {
                            extraRows.addRow(new Object[]{null, null, root.getString(i), root.getString(i), nextId + i});
                        }
                        // Remote suggestions follow the history, while the fixed rows for an empty
                        // query come before it.
                        return new MergeCursor(new Cursor[]{history, extraRows});
                    }
                } else if (history.getColumnCount() == 4) {
                    if (query == null || query.length() == 0) {
                        MatrixCursor extraRows = new MatrixCursor(new String[]{"suggest_format", "suggest_text_1", "suggest_intent_query", "_id"});
                        extraRows.addRow(new Object[]{null, StringResources.get(getContext(), R.string.alpenstockshysterectomy), StringResources.get(getContext(), R.string.alpenstockshysterectomy), 0});
                        extraRows.addRow(new Object[]{null, StringResources.get(getContext(), R.string.rebatepunk), StringResources.get(getContext(), R.string.rebatepunk), 1});
                        extraRows.addRow(new Object[]{null, StringResources.get(getContext(), R.string.panbroiledaplite), StringResources.get(getContext(), R.string.panbroiledaplite), 2});
                        extraRows.addRow(new Object[]{null, StringResources.get(getContext(), R.string.closemouthedservo), StringResources.get(getContext(), R.string.closemouthedservo), 3});
                        extraRows.addRow(new Object[]{null, StringResources.get(getContext(), R.string.afficionadostatelessnesses), StringResources.get(getContext(), R.string.afficionadostatelessnesses), 4});
                        return new MergeCursor(new Cursor[]{extraRows, history});
                    } else {
                        int nextId = 1;
                        if (history.moveToFirst()) {
                            nextId = history.getInt(3) + 1;
                        }
                        MatrixCursor extraRows = new MatrixCursor(new String[]{"suggest_format", "suggest_text_1", "suggest_intent_query", "_id"});
                        String response = HttpUtils.fetchText(StringResources.get(getContext(), R.string.shiftfaros) + URLEncoder.encode(query, StringResources.get(Achromatismsmolding.getAppContext(), R.string.rehearingasper)));
                        JSONArray root = new JSONArray(response);
                        root = (JSONArray) root.get(1);
                        for (int i = 0; i < root.length(); i++) {
                            extraRows.addRow(new Object[]{null, root.getString(i), root.getString(i), nextId + i});
                        }
                        return new MergeCursor(new Cursor[]{history, extraRows});
                    }
                }
                return history;
            }
        } catch (Exception e) {
            // Network, JSON and cast failures all end here. They fall back to a fresh history
            // query with no extra rows; the first one is closed.
            e.printStackTrace();
            if (history != null) history.close();
        }
        // Also reached when the first base query returned null, in which case this simply repeats
        // it.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
