/*
 * Backs a single-choice list with one CheckedTextView per entry of AppUtils.THEMES, labelled
 * through AppUtils.getThemeName. The check mark follows the static Constants.theme, so the list
 * shows whatever index was last stored there. A row click passes that row's position to the
 * activity's setThemeIndex.
 */
package com.melnero.tone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * The theme list of the settings screen: one row per theme, the current one checked. A click on a
 * row hands its index to the activity.
 */
class ThemeListAdapter extends BaseAdapter {
    private final Giftchumminesses activity;

    ThemeListAdapter(Giftchumminesses activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return AppUtils.THEMES.length;
    }

    @Override
    public Object getItem(int position) {
        return AppUtils.getThemeName(activity, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; new ones come from the platform single-choice
        // layout, whose root is a CheckedTextView, which the cast relies on.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(AppUtils.getThemeName(activity, position));
        // Set on every bind, because a recycled row would otherwise keep the checked state of the
        // position it showed before.
        row.setChecked(position == Constants.theme);
        // A fresh listener is attached on each bind so the captured position always matches what
        // the row now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setThemeIndex(position);
            }
        });
        return row;
    }
}
