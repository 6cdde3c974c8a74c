// Stand-in for the Google Mobile Ads service (not served here): only what Rivales calls. It loads no ad.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
