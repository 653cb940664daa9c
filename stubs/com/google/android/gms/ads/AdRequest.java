// Stand-in for the ad SDK's AdRequest (no registry here serves that SDK): see README.
package com.google.android.gms.ads;

/**
 * With no ad network, a request carries nothing: its keywords are dropped.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
