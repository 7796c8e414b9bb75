/*
 * Fills a LinearLayout slot with an AdMob AdView. Both public loaders read their ad unit id from
 * string resources and pass it with a size to loadAd. loadAd hides the slot when PrefsStore's
 * stored flag is set. Otherwise it starts a request whose listener shows or hides the slot.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.midaza.notimanager.R;

/**
 * Fills ad slots with AdMob views. A slot is shown only once its ad has loaded and is hidden when
 * the load fails.
 */
public class AdHelper {

    public static void loadBannerAd(LinearLayout container, Activity activity, boolean hideUntilLoaded) {
        // Unlike the native loader, this one lets exceptions from getString or the AdView reach
        // the caller.
        loadAd(container, activity, hideUntilLoaded, AdSize.BANNER, activity.getString(R.string.BANNER_G));
    }

    /** The native slot, filled with a medium rectangle. Never throws. */
    public static void loadNativeAdSafely(LinearLayout container, Activity activity, boolean hideUntilLoaded) {
        try {
            loadAd(container, activity, hideUntilLoaded, AdSize.MEDIUM_RECTANGLE, activity.getString(R.string.NATIVE_G));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Extras that ask AdMob for non-personalized ads. */
    public static Bundle createNonPersonalizedBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("npa", "1");
        return bundle;
    }

    /**
     * A null container returns before any preference is read. With hideUntilLoaded false, the slot
     * keeps its current views and visibility until the listener runs. With true, it stays gone
     * unless a load succeeds.
     */
    private static void loadAd(final LinearLayout container, Activity activity, boolean hideUntilLoaded,
                               AdSize adSize, String adUnitId) {
        if (container == null) {
            return;
        }
        if (PrefsStore.isStoredFlagSet(activity)) {
            container.setVisibility(View.GONE);
            return;
        }
        if (hideUntilLoaded) {
            container.setVisibility(View.GONE);
        }
        final AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Clearing first also removes the adView itself when onAdLoaded fires again for
                // it, since adding a view that already has a parent would throw.
                container.removeAllViews();
                container.addView(adView);
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                container.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
