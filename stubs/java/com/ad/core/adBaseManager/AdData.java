// Stand-in for the AdsWizz SDK, which can't be had here. What the app reads about one ad.
package com.ad.core.adBaseManager;

public interface AdData {

    String getId();

    /** Length of the ad in seconds. */
    double getDuration();

    /** The ad's audio URL; null in the stand-in, which plays no audio. */
    String getMediaUrlString();
}
