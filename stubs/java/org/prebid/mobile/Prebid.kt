// Stand-in for the Prebid Mobile SDK, which can't be had here: ad units and targeting kept as
// given; no header bidding is done.
package org.prebid.mobile

class ExternalUserId(val source: String, val id: String)

object TargetingParams {
    private var externalUserIds: List<ExternalUserId>? = null
    private var globalOrtbConfig: String? = null
    private var sendSharedId = false

    /**
     * An empty body here, whereas Prebid discards its stored SharedID; the setters below only keep
     * the values and send nothing.
     */
    @JvmStatic fun resetSharedId() {}
    @JvmStatic fun setExternalUserIds(ids: List<ExternalUserId>?) { externalUserIds = ids }
    @JvmStatic fun setGlobalOrtbConfig(config: String) { globalOrtbConfig = config }
    @JvmStatic fun setSendSharedId(send: Boolean) { sendSharedId = send }
}

class BannerAdUnit(val configId: String, val width: Int, val height: Int) {
    private val sizes = mutableListOf<Pair<Int, Int>>()
    private var gpid: String? = null
    private var parameters: BannerParameters? = null

    fun addAdditionalSize(width: Int, height: Int) { sizes += width to height }
    fun setGpid(gpid: String) { this.gpid = gpid }
    fun setBannerParameters(parameters: BannerParameters) { this.parameters = parameters }
}

class BannerParameters {
    var api: List<Signals.Api>? = null
}

class Signals {
    class Api private constructor(val value: Int) {
        companion object {
            @JvmField val MRAID_1 = Api(3)
            @JvmField val MRAID_2 = Api(5)
            @JvmField val MRAID_3 = Api(6)
            @JvmField val OMID_1 = Api(7)
        }
    }
}
