// Stand-in for Instreamatic Adman, which can't be had here. Builds the view bundle of a voice ad.
package com.instreamatic.adman.view;

import android.app.Activity;

public interface IAdmanViewBundleFactory {

    IAdmanViewBundle buildVoice(Activity context);
}
