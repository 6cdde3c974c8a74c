// Stand-in for the Google Mobile Ads service (not served here): only what Rivales calls. It loads no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
