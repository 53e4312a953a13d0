// Stand-in for Instreamatic Adman, which can't be had here. The ad's on-screen module, for apps to
// extend: show() builds the voice bundle from factory() and close() drops it; nothing is drawn.
package com.instreamatic.adman.view.generic;

import android.app.Activity;

import com.instreamatic.adman.view.IAdmanViewBundle;
import com.instreamatic.adman.view.IAdmanViewBundleFactory;

public class DefaultAdmanView {

    private final Activity activity;
    private IAdmanViewBundle shown;

    public DefaultAdmanView(Activity activity) {
        this.activity = activity;
    }

    public IAdmanViewBundleFactory factory() {
        return new DefaultAdmanViewBindFactory();
    }

    public void show() {
        shown = factory().buildVoice(activity);
    }

    public void close() {
        shown = null;
    }
}
