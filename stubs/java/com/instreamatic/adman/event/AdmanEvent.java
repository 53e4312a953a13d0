// Stand-in for Instreamatic Adman, which can't be had here. An event an Adman sends its listeners.
package com.instreamatic.adman.event;

public interface AdmanEvent {

    Type getType();

    /** True when the ad has ended with this event. */
    boolean isStopped();

    enum Type { READY, STARTED, COMPLETED, SKIPPED, NONE, FAILED }

    interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }
}
