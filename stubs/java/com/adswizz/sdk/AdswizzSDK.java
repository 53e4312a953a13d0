// Stand-in for the AdsWizz SDK, which can't be had here. The SDK's entry point: the stand-in has
// no network, player or state to set up, so both calls do nothing.
package com.adswizz.sdk;

import android.content.Context;

public final class AdswizzSDK {

    private AdswizzSDK() {
    }

    public static void initialize(Context context) {
    }

    public static void cleanup() {
    }
}
