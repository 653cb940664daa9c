// Stand-in for the ad SDK's AdListener (no registry here serves that SDK): see README.
package com.google.android.gms.ads;

/**
 * Told by {@link InterstitialAd#show()} when the ad opens.
 */
public abstract class AdListener {
    public void onAdOpened() {
    }
}
