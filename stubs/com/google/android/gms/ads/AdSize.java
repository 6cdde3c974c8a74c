// Stand-in for the Google Mobile Ads service (not served here): only what Rivales calls. It loads no ad.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
