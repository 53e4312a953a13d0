// Stand-in for the AdsWizz SDK, which can't be had here. An event an AdManager sends its listener:
// its type (one of the Type.State constants) and the ad it concerns.
package com.ad.core.adBaseManager;

public interface AdEvent {

    Type getType();

    AdData getAd();

    interface Type {

        enum State implements Type {
            FirstAdWillInitialize,
            DidStartPlaying,
            DidFinishPlaying,
            AllAdsCompleted,
            DidSkip,
            Unknown
        }
    }
}
