/*
 * Restores a CoordinatorLayout's saved state but catches any Exception or Error thrown while doing
 * so and prints it. A bad saved state therefore leaves the view as freshly built instead of ending
 * the app.
 */
package com.melnero.tone;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;

/**
 * CoordinatorLayout that absorbs failures while restoring its saved state.
 */
public class SafeCoordinatorLayout extends CoordinatorLayout {

    public SafeCoordinatorLayout(Context context) {
        super(context);
    }

    public SafeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            // A null state skips restoration entirely, the call to super included.
            if (state != null) {
                // The layout's own saved state is not a bundle and needs no class loader.
                if (state instanceof Bundle)
                    ((Bundle)state).setClassLoader(getClass().getClassLoader());
                super.onRestoreInstanceState(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
