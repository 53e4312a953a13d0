// Stand-in for the AdsWizz SDK, which can't be had here. Plays an ad break without audio: it sends
// its listener, on the main looper, FirstAdWillInitialize on prepare(), then on play()
// DidStartPlaying and, after each ad's duration, DidFinishPlaying for every ad, and finally
// AllAdsCompleted. reset() drops the events still pending.
package com.ad.core.adManager;

import android.os.Handler;
import android.os.Looper;

import com.ad.core.adBaseManager.AdData;
import com.ad.core.adBaseManager.AdEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdManager {

    private final List<AdData> ads;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdManagerListener listener;

    /** For the stand-in's AdRequestConnection (not called by the app). */
    public AdManager(List<AdData> ads) {
        this.ads = Collections.unmodifiableList(new ArrayList<>(ads));
    }

    public List<AdData> getAds() {
        return ads;
    }

    public void setListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public void prepare() {
        send(AdEvent.Type.State.FirstAdWillInitialize, ads.isEmpty() ? null : ads.get(0), 0);
    }

    public void play() {
        long at = 0;
        for (AdData ad : ads) {
            send(AdEvent.Type.State.DidStartPlaying, ad, at);
            at += (long) (ad.getDuration() * 1000);
            send(AdEvent.Type.State.DidFinishPlaying, ad, at);
        }
        send(AdEvent.Type.State.AllAdsCompleted, null, at);
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
    }

    private void send(AdEvent.Type type, AdData ad, long delayMillis) {
        AdEvent event = new AdEvent() {
            @Override
            public AdEvent.Type getType() {
                return type;
            }

            @Override
            public AdData getAd() {
                return ad;
            }
        };
        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onEventReceived(this, event);
            }
        }, delayMillis);
    }
}
