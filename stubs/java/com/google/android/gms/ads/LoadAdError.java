// Stand-in for Google Mobile Ads, which can't be had here. Why an ad failed to load; the stand-in's
// loads never fail, so none is ever made.
package com.google.android.gms.ads;

public final class LoadAdError {

    private LoadAdError() {
    }

    public int getCode() {
        return 0;
    }

    public String getMessage() {
        return "";
    }
}
