// Stand-in for Google Mobile Ads' AdView, which no registry here serves: ad services are not
// rebuilt, so this banner shows nothing and only keeps the request it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest mAdRequest;
    private boolean mPaused;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the request, unlike the library's AdView, which loads and shows an ad.
     */
    public void loadAd(AdRequest adRequest) {
        mAdRequest = adRequest;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void destroy() {
        mAdRequest = null;
    }
}
