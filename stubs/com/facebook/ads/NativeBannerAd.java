/*
 * Stand-in for Facebook Audience Network's NativeBannerAd (com.facebook.ads). No ad network is
 * reachable here: every load answers "no fill" through the listener's onError, on the main looper,
 * so the ad has no content (its texts are null) and nothing is ever shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeBannerAd implements Ad {
    private final Context context;
    private final String placementId;
    private final List<View> registeredViews = new ArrayList<>();
    private boolean destroyed;

    public NativeBannerAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /** The loaded ad's texts; null while no ad is loaded. */
    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /** Makes the given views open the ad when tapped (there is no ad to open here). */
    public void registerViewForInteraction(View container, MediaView iconView, List<View> clickableViews) {
        unregisterView();
        // These views get no click handler here; unregisterView() still clears any listener the
        // app set on them.
        registeredViews.addAll(clickableViews);
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(final NativeLoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && config.listener != null) {
                config.listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    @Override
    public void destroy() {
        unregisterView();
        destroyed = true;
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }

    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
