// Stand-in for Google Mobile Ads, which can't be had here. An Ad Manager request with its custom
// targeting.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public final class AdManagerAdRequest {

    private final Bundle customTargeting = new Bundle();

    private AdManagerAdRequest() {
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder {

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
