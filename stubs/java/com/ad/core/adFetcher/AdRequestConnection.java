// Stand-in for the AdsWizz SDK, which can't be had here. Answers an ad request, on the main
// thread, with an AdManager holding one ad (no media URL) and a null error; no network is used.
// The ad lasts as long as the request's "duration=<milliseconds>" custom parameter says, or 5 s.
// A request with no server fails: no ads and an error.
package com.ad.core.adFetcher;

import android.os.Handler;
import android.os.Looper;

import com.ad.core.adBaseManager.AdData;
import com.ad.core.adManager.AdManager;
import com.adswizz.core.adFetcher.AdswizzAdRequest;

import java.util.Collections;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AdRequestConnection {

    private static final double DEFAULT_SECONDS = 5;

    private final AdswizzAdRequest request;

    public AdRequestConnection(AdswizzAdRequest request) {
        this.request = request;
    }

    public void requestAds(Function2<AdManager, Error, Unit> onResult) {
        String server = request.getServer();
        if (server == null || server.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> onResult.invoke(null, new Error("no ad server")));
            return;
        }
        AdData ad = new StandInAd("standin-" + UUID.randomUUID(), durationSeconds());
        AdManager manager = new AdManager(Collections.singletonList(ad));
        new Handler(Looper.getMainLooper()).post(() -> onResult.invoke(manager, null));
    }

    private double durationSeconds() {
        String parameter = request.getCustomParameter();
        if (parameter != null && parameter.startsWith("duration=")) {
            try {
                double millis = Double.parseDouble(parameter.substring("duration=".length()));
                if (millis > 0) {
                    return millis / 1000;
                }
            } catch (NumberFormatException ignored) {
                // fall through to the default
            }
        }
        return DEFAULT_SECONDS;
    }

    private static final class StandInAd implements AdData {
        private final String id;
        private final double duration;

        StandInAd(String id, double duration) {
            this.id = id;
            this.duration = duration;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public double getDuration() {
            return duration;
        }

        @Override
        public String getMediaUrlString() {
            return null;
        }
    }
}
