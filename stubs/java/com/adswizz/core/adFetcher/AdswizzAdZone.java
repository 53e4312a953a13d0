// Stand-in for the AdsWizz SDK, which can't be had here. An ad zone id; the stand-in only keeps it.
package com.adswizz.core.adFetcher;

public final class AdswizzAdZone {

    private final String zoneId;

    public AdswizzAdZone(String zoneId) {
        this.zoneId = zoneId;
    }
}
