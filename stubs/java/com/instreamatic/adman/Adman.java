// Stand-in for Instreamatic Adman, which can't be had here. Plays a successful voice ad without
// audio or network: its listeners get, on the main looper, READY after preload(), then STARTED
// after play() and COMPLETED once the ad's few seconds are over. sendCanShow() shows the bound
// views; reset() drops the events still pending.
package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;

import java.util.ArrayList;
import java.util.List;

public final class Adman implements IAdman {

    private static final int AD_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdmanEvent.Listener> listeners = new ArrayList<>();
    private final List<DefaultAdmanView> views = new ArrayList<>();
    private final Player player = () -> AD_MILLIS;
    private AdmanVoice voice;

    public Adman(Context context, AdmanRequest request) {
    }

    @Override
    public void bindModule(AdmanVoice voice) {
        this.voice = voice;
    }

    @Override
    public void bindModule(DefaultAdmanView view) {
        if (view != null && !views.contains(view)) {
            views.add(view);
        }
    }

    @Override
    public void unbindModule(DefaultAdmanView view) {
        views.remove(view);
    }

    @Override
    public void addListener(AdmanEvent.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void preload() {
        send(AdmanEvent.Type.READY, false, 0);
    }

    @Override
    public void play() {
        send(AdmanEvent.Type.STARTED, false, 0);
        send(AdmanEvent.Type.COMPLETED, true, AD_MILLIS);
    }

    @Override
    public void sendCanShow() {
        for (DefaultAdmanView view : new ArrayList<>(views)) {
            view.show();
        }
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    private void send(AdmanEvent.Type type, boolean stopped, long delayMillis) {
        AdmanEvent event = new AdmanEvent() {
            @Override
            public AdmanEvent.Type getType() {
                return type;
            }

            @Override
            public boolean isStopped() {
                return stopped;
            }
        };
        handler.postDelayed(() -> {
            for (AdmanEvent.Listener listener : new ArrayList<>(listeners)) {
                listener.onAdmanEvent(event);
            }
        }, delayMillis);
    }
}
