package com.melnero.tone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The theme list of the settings screen.
 */
class ToneListAdapter extends BaseAdapter {
    ToneListAdapter(Giftchumminesses activity) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Object getItem(int position) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public long getItemId(int position) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("TODO");
    }
}
