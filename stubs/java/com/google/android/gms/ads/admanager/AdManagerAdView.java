// Stand-in for Google Mobile Ads, which can't be had here. An Ad Manager banner that shows nothing:
// loadAd() answers onAdLoaded() to the listener current a second later, as an ad server's answer
// would come.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;

public class AdManagerAdView extends AdView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private ResponseInfo responseInfo;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSizes(AdSize... adSizes) {
        adSize = adSizes[0];
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdManagerAdRequest request) {
        handler.postDelayed(() -> {
            responseInfo = new ResponseInfo();
            if (getAdListener() != null) {
                getAdListener().onAdLoaded();
            }
        }, 1000);
    }

    public void resume() {
    }
}
