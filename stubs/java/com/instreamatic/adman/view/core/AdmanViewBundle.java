// Stand-in for Instreamatic Adman, which can't be had here. A view bundle made from a layout and
// its id bindings; the stand-in draws nothing, so it only records them.
package com.instreamatic.adman.view.core;

import android.app.Activity;

import com.instreamatic.adman.view.AdmanViewType;
import com.instreamatic.adman.view.IAdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

public final class AdmanViewBundle implements IAdmanViewBundle {

    private final int layoutId;
    private final Map<AdmanViewType<?>, Integer> bindings;

    private AdmanViewBundle(int layoutId, Map<AdmanViewType<?>, Integer> bindings) {
        this.layoutId = layoutId;
        this.bindings = bindings;
    }

    public static AdmanViewBundle fromLayout(Activity context, int layoutId,
                                             Map<AdmanViewType<?>, Integer> bindings) {
        return new AdmanViewBundle(layoutId, new HashMap<>(bindings));
    }
}
