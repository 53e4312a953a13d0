// Stand-in for Google Mobile Ads, which can't be had here. Who answered an ad request: no
// mediation network here.
package com.google.android.gms.ads;

public final class ResponseInfo {

    public String getMediationAdapterClassName() {
        return null;
    }
}
