// Stand-in for the Google Mobile Ads banner (the ad service is not served here). It is a plain
// View so that layouts can hold it; there is no ad network, so, as a banner with no ad, it
// shows nothing and measures to height 0.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    /**
     * The request is ignored; the library's AdView fetches an ad over the network here.
     */
    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
