/*
 * Supplies the Adman SDK's voice-ad view bundle from this app's own layout. Each Adman view type
 * is mapped to a view id inside R.layout.adman_ads_view. DemoVoiceAdmanView returns this factory
 * from its factory method.
 */
package com.telrator.accuradio.ui.player

import android.app.Activity
import com.instreamatic.adman.view.AdmanViewType
import com.instreamatic.adman.view.IAdmanViewBundle
import com.instreamatic.adman.view.core.AdmanViewBundle
import com.instreamatic.adman.view.generic.DefaultAdmanViewBindFactory
import com.telrator.accuradio.R

class DemoVoiceAdmanViewBindFactory : DefaultAdmanViewBindFactory() {
    /**
     * Built once per factory instance in the initializer of an anonymous HashMap subclass, and
     * then passed unchanged to every buildVoice call.
     */
    val bindings: HashMap<AdmanViewType<*>, Int> = object : HashMap<AdmanViewType<*>, Int>() {
        init {
            put(AdmanViewType.BANNER, R.id.adman_banner)
            put(AdmanViewType.LEFT, R.id.adman_left)
            put(AdmanViewType.VOICE_MIC, R.id.adman_mic_active)
            /**
             * view that will displays response after click and before mic appears
             */
            put(AdmanViewType.VOICE_CONTAINER, R.id.adman_response_container)
        }
    }

    /**
     * Inflates R.layout.adman_ads_view for the given activity and attaches the four bindings
     * above.
     */
    override fun buildVoice(context: Activity): IAdmanViewBundle {
        return AdmanViewBundle.fromLayout(context, R.layout.adman_ads_view, bindings)
    }
}
