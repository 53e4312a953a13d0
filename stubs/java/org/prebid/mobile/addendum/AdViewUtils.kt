// Stand-in for the Prebid Mobile SDK's creative sizing, which can't be had here: no Prebid
// creative is ever served, so the search for its size fails.
package org.prebid.mobile.addendum

import android.view.View

class PbFindSizeError(val description: String)

object AdViewUtils {
    interface PbFindSizeListener {
        fun success(pixelWidth: Int, pixelHeight: Int)
        fun failure(error: PbFindSizeError)
    }

    @JvmStatic
    fun findPrebidCreativeSize(adView: View?, listener: PbFindSizeListener) =
        listener.failure(PbFindSizeError("no Prebid creative in the ad"))
}
