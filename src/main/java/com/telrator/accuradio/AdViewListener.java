package com.telrator.accuradio;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;

/**
 * Colors the ad container of the player depending on whether an ad loaded.
 */
class AdViewListener extends AdListener {


    private final Player player;

    /**
     * The player must already have its layout set, since the listeners look up its ad container.
     */
    AdViewListener(Player player) {
        this.player = player;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        LinearLayout layout = (LinearLayout) player.findViewById(R.id.adViewParent);
        layout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Called when an ad is loaded.
     */
    @Override
    public void onAdLoaded() {
        LinearLayout layout = (LinearLayout) player.findViewById(R.id.adViewParent);
        layout.setBackgroundColor(Color.parseColor("#5F194C"));
    }

}
