// Stand-in for Instreamatic Adman, which can't be had here. The voice-response module; the
// stand-in listens to nothing and only exists to be bound to an Adman.
package com.instreamatic.adman.voice;

import android.content.Context;

public final class AdmanVoice {

    private final Context context;

    public AdmanVoice(Context context) {
        this.context = context;
    }
}
