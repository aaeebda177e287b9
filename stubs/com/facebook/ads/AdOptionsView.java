/*
 * Stand-in for Facebook Audience Network's AdOptionsView (com.facebook.ads): the "AdChoices" icon of a
 * native ad. Audience Network is not served here; the icon is an empty square of the set size.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    private int iconColor;
    private boolean singleIcon;

    public AdOptionsView(Context context, NativeBannerAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }

    public void setIconColor(int color) {
        // Stored only, unlike Audience Network, which tints the icon.
        this.iconColor = color;
    }

    public void setSingleIcon(boolean singleIcon) {
        this.singleIcon = singleIcon;
    }

    public void setIconSizeDp(int sizeDp) {
        int size = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }
}
