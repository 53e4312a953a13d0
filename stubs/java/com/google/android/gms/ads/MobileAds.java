// Stand-in for Google Mobile Ads, which can't be had here. Initialization: there is nothing to set
// up, so the listener, if one is given, is called at once with an empty status.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus());
        }
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** The state of the ad networks after initialization; the stand-in has none to report. */
    public static final class InitializationStatus {
        private InitializationStatus() {
        }
    }
}
