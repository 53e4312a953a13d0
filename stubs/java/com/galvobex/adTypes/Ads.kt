// Stand-in for the ad SDK's internals that its classes here lack: the base of its ads, and the
// ad kinds that the wrapper hands out. Targeting is kept as given; nothing is shown.
package com.galvobex.adTypes

import android.app.Activity
import com.galvobex.adConfigs.BannerAdConfig
import com.galvobex.internal.AdLogger
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import org.prebid.mobile.BannerAdUnit

abstract class BaseAd(open val config: BannerAdConfig) {
    protected val logger: AdLogger = AdLogger.createLogger()
    protected var adUnit: BannerAdUnit? = null
        private set
    private val targeting = mutableMapOf<String, Any>()
    private var contentUrl: String? = null

    protected fun setAdUnit(unit: BannerAdUnit?) {
        adUnit = unit
    }

    protected fun requestBuilder() = AdManagerAdRequest.Builder()

    fun slotName(): String = config.slot

    fun adUnitDescription(): String = "${config.adUnitId} (${config.slot})"

    fun appendTargeting(values: Map<String, Any>, overwriteValues: Boolean) =
        values.forEach { (k, v) -> if (overwriteValues || k !in targeting) targeting[k] = v }

    fun setTargeting(values: Map<String, Any>) {
        targeting.clear()
        targeting.putAll(values)
    }

    fun setContentUrl(url: String) {
        contentUrl = url
    }

    fun setImpressionLevelORTBConfig(config: String) {}

    fun setNeighboringContentUrls(urls: List<String>) {}

    companion object {
        private val instances = mutableMapOf<String, Int>()

        fun getNextInstanceId(adUnitId: String): Int = synchronized(instances) {
            (instances[adUnitId] ?: 0).plus(1).also { instances[adUnitId] = it }
        }
    }
}

class InterstitialAd(val adSlot: String) {
    fun render(activity: Activity) {
        AdLogger.defaultInstance.log("InterstitialAd", "No interstitial to show for $adSlot")
    }
}

class NativeAd(val adSlot: String)

class RewardedVideoAd(val adSlot: String)
