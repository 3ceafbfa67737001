package com.google.android.gms.ads;

/** Stand-in for the ad service's listener (not served here); the stand-in AdView never calls it. */
public abstract class AdListener {
}
