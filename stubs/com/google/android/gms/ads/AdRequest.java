package com.google.android.gms.ads;

/** Stand-in for the ad service's request (not served here); no ad is ever loaded with it. */
public class AdRequest {
    public static class Builder {
        /**
         * Builds an empty request that carries no targeting or extras.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
