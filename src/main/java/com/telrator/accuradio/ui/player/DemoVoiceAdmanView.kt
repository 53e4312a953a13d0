/*
 * Adman default view whose factory method returns one DemoVoiceAdmanViewBindFactory, held for the
 * view's lifetime, so its views follow that factory's layout bindings.
 */
package com.telrator.accuradio.ui.player

import android.app.Activity
import com.instreamatic.adman.view.IAdmanViewBundleFactory
import com.instreamatic.adman.view.generic.DefaultAdmanView

class DemoVoiceAdmanView(context: Activity) : DefaultAdmanView(context) {
    private val factory = DemoVoiceAdmanViewBindFactory()

    override fun factory(): IAdmanViewBundleFactory {
        return factory
    }
}
