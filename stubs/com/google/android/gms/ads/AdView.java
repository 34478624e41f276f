/* Stand-in for Google Mobile Ads' AdView (shows nothing, reaches no server): only marks itself loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires no ad size, unlike the real AdView.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }
}
