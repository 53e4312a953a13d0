// Stand-in for Instreamatic Adman, which can't be had here. What the app calls on an Adman.
package com.instreamatic.adman;

import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;

public interface IAdman {

    void bindModule(AdmanVoice voice);

    void bindModule(DefaultAdmanView view);

    void unbindModule(DefaultAdmanView view);

    void addListener(AdmanEvent.Listener listener);

    void preload();

    void play();

    void sendCanShow();

    void reset();

    Player getPlayer();

    /** The ad's player, as far as the app reads it. */
    interface Player {
        /** Length of the ad in milliseconds. */
        int getDuration();
    }
}
