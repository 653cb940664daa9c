// Stand-in for the ad SDK's InterstitialAd (no registry here serves that SDK): see README.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * There is no ad network: loadAd marks the ad loaded at once, and show() on a loaded ad tells its
 * listener that it opened and leaves it no longer loaded. Nothing is displayed.
 */
public final class InterstitialAd {
    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }
    }
}
