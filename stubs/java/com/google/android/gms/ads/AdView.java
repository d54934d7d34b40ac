/*
 * Stand-in for Google Mobile Ads' AdView (an ad service, not rebuilt here): a plain grey
 * placeholder that reads "Ad" once an ad is loaded; pause, resume and destroy do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
