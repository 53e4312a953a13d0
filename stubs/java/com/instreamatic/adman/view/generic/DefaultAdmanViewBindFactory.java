// Stand-in for Instreamatic Adman, which can't be had here. The default bundle factory, for apps
// to extend; its voice bundle is empty.
package com.instreamatic.adman.view.generic;

import android.app.Activity;

import com.instreamatic.adman.view.IAdmanViewBundle;
import com.instreamatic.adman.view.IAdmanViewBundleFactory;

public class DefaultAdmanViewBindFactory implements IAdmanViewBundleFactory {

    public DefaultAdmanViewBindFactory() {
    }

    @Override
    public IAdmanViewBundle buildVoice(Activity context) {
        return new IAdmanViewBundle() {
        };
    }
}
