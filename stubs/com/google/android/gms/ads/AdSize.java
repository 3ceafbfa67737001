package com.google.android.gms.ads;

/** Stand-in for the ad service's banner sizes (not served here); the stand-in AdView shows none. */
public class AdSize {
    /**
     * Unlike the real constants, these carry no width or height.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();
}
