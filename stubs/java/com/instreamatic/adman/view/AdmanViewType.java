// Stand-in for Instreamatic Adman, which can't be had here. Names a part of the ad view (T is the
// kind of Android view bound to it); used as the key of a layout's id bindings.
package com.instreamatic.adman.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class AdmanViewType<T extends View> {

    public static final AdmanViewType<ImageView> BANNER = new AdmanViewType<>();
    public static final AdmanViewType<TextView> LEFT = new AdmanViewType<>();
    public static final AdmanViewType<View> VOICE_MIC = new AdmanViewType<>();
    public static final AdmanViewType<ViewGroup> VOICE_CONTAINER = new AdmanViewType<>();

    private AdmanViewType() {
    }
}
