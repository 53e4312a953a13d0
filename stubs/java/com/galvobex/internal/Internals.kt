// Stand-in for the ad SDK's internals, which its classes here lack: the wrapper's state (config,
// initialisation, queued commands, targeting), the banners it hands out, and a bid fetcher that
// finds no bids, so each banner goes to the ad server (the Google Mobile Ads stand-in) as it is.
package com.galvobex.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.galvobex.AditudeWrapper
import com.galvobex.adConfigs.BannerAdConfig
import com.galvobex.adTypes.BannerAd
import com.galvobex.adTypes.InterstitialAd
import com.galvobex.adTypes.NativeAd
import com.galvobex.adTypes.RewardedVideoAd
import com.galvobex.enums.BannerType
import com.galvobex.enums.TudeFlag
import com.galvobex.enums.TudeInitializationStatus
import com.galvobex.logging.LogLevel
import com.galvobex.logging.Logger
import com.galvobex.view.BannerAdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.prebid.mobile.BannerAdUnit
import java.util.concurrent.atomic.AtomicReference

class WrapperConfig {
    var appId = ""
    var publicApiKey = ""
    var publisherProvidedId = ""
    var showPersonalizedAds = true
    val flags: List<TudeFlag> = listOf(TudeFlag.PREBID)
    val globalTargeting = mutableMapOf<String, Any>()
    val internalTargeting = mutableMapOf<String, Any>()
    val appConfig = AppConfig()
    val geoConfig = GeoConfig()

    class AppConfig {
        var storeUrl = ""
        var shareLocation = false
    }

    class GeoConfig {
        var shareLocation = false
    }
}

class AuctionConfig

sealed class InitializationState {
    object NotInitialized : InitializationState()
    object Initialized : InitializationState()
}

open class InitializationError(message: String) : Exception(message)

class NetworkInitializationError(message: String) : InitializationError(message)

class AditudeWrapperImpl(
    val wrapperConfig: WrapperConfig,
    val auctionConfig: AuctionConfig,
    val adManager: AdManager
) : AditudeWrapper {
    val initializationState = AtomicReference<InitializationState>(InitializationState.NotInitialized)
    val adLogger = AdLogger.defaultInstance
    var onInitializationError: (Exception) -> Unit = {}
    private val pending = mutableListOf<(AditudeWrapper) -> Unit>()

    /** Needs the key and app id set; then runs the commands queued until now. */
    fun initialize(context: Context, testDeviceId: String?, onCompletion: (TudeInitializationStatus) -> Unit) {
        val status = when {
            wrapperConfig.publicApiKey.isEmpty() -> TudeInitializationStatus.PUBLIC_API_KEY_NOT_SET
            wrapperConfig.appId.isEmpty() -> TudeInitializationStatus.APP_ID_NOT_SET
            else -> TudeInitializationStatus.INITIALIZED
        }
        if (status == TudeInitializationStatus.INITIALIZED) {
            initializationState.set(InitializationState.Initialized)
            pending.toList().also { pending.clear() }.forEach { it(this) }
        } else {
            onInitializationError(InitializationError(status.name))
        }
        onCompletion(status)
    }

    /** Runs the command now once initialised, else when initialisation is done. */
    fun cmd(command: (AditudeWrapper) -> Unit) {
        if (initializationState.get() is InitializationState.Initialized) command(this) else pending += command
    }

    fun appendGlobalTargeting(targeting: Map<String, Any>, overwriteValues: Boolean) =
        targeting.forEach { (k, v) -> if (overwriteValues || k !in wrapperConfig.globalTargeting) wrapperConfig.globalTargeting[k] = v }

    fun refreshFlags(context: Context, completion: (Exception?) -> Unit) = completion(null)

    fun isPrebidEnabled() = TudeFlag.PREBID in wrapperConfig.flags

    private fun banner(context: Context, config: BannerAdConfig) =
        BannerAd(context, config).also { (adManager as AdManagerImpl).add(context, it) }

    override fun getBannerAd(context: Context, adSlot: String) = banner(context, BannerAdConfig(adSlot, BannerType.FIXED, 320, 50))
    override fun getAnchoredAdaptiveBannerAd(context: Context, adSlot: String, width: Int) =
        banner(context, BannerAdConfig(adSlot, BannerType.ANCHORED, width, 0))
    override fun getInlineAdaptiveBannerAd(context: Context, adSlot: String, width: Int, maxHeight: Int?) =
        banner(context, BannerAdConfig(adSlot, BannerType.INLINE, width, maxHeight ?: 0))
    override fun getRewardedVideoAd(adSlot: String) = RewardedVideoAd(adSlot)
    override fun getInterstitialAd(adSlot: String) = InterstitialAd(adSlot)
    override fun getBannerAdView(activity: Activity, adSlot: String) = BannerAdView(activity, BannerAdConfig(adSlot, BannerType.FIXED, 320, 50))
    override fun getBannerAdView(dialog: Dialog, adSlot: String) = BannerAdView(dialog.context, BannerAdConfig(adSlot, BannerType.FIXED, 320, 50))
    override fun getGoogleNativeAd(adSlot: String) = NativeAd(adSlot)
    override fun getMultiFormatAd(adSlot: String) = NativeAd(adSlot)
    override fun renderBannerAds(appContext: Activity) {}
    override fun renderBannerAds(dialog: Dialog) {}
}

interface AdManager {
    fun pause(activity: Activity)
    fun resume(activity: Activity)
    fun destroy(activity: Activity)
    fun pause(dialog: Dialog)
    fun resume(dialog: Dialog)
    fun destroy(dialog: Dialog)
}

/** The banners handed out, by the context they were made for. */
class AdManagerImpl : AdManager {
    private val ads = mutableMapOf<Context, MutableList<BannerAd>>()

    fun add(context: Context, ad: BannerAd) {
        ads.getOrPut(context) { mutableListOf() } += ad
    }

    override fun pause(activity: Activity) = ads[activity].orEmpty().forEach { it.pause() }
    override fun resume(activity: Activity) = ads[activity].orEmpty().forEach { it.resume() }
    override fun destroy(activity: Activity) = ads.remove(activity).orEmpty().forEach { it.destroy() }
    override fun pause(dialog: Dialog) = ads[dialog.context].orEmpty().forEach { it.pause() }
    override fun resume(dialog: Dialog) = ads[dialog.context].orEmpty().forEach { it.resume() }
    override fun destroy(dialog: Dialog) = ads.remove(dialog.context).orEmpty().forEach { it.destroy() }
}

class AdManagerAdapter : AdManager by AditudeWrapper.instanceInternal.adManager

class AdLogger(var logger: Logger) {
    fun debug(tag: String, message: String) = logger.log(LogLevel.DEBUG, tag, message)
    fun info(tag: String, message: String) = logger.log(LogLevel.INFO, tag, message)
    fun warning(tag: String, message: String) = logger.log(LogLevel.WARNING, tag, message)
    fun error(tag: String, message: String) = logger.log(LogLevel.ERROR, tag, message)
    fun log(tag: String, message: String) = info(tag, message)

    companion object {
        val defaultInstance = AdLogger(AndroidLogger())
        fun createLogger() = AdLogger(defaultInstance.logger)
    }
}

class AndroidLogger(private var level: LogLevel = LogLevel.INFO) : Logger {
    override fun getLogLevel() = level
    override fun setLogLevel(level: LogLevel) {
        this.level = level
    }
    override fun log(level: LogLevel, tag: String, message: String) {
        if (level >= this.level) Log.println(Log.DEBUG + level.ordinal, tag, message)
    }
}

object ViewIdHelper {
    fun buildViewIdFromString(value: String): Int? = value.hashCode() and 0x00FFFFFF or 0x01000000
}

object AdRefreshHelper {
    fun canRefreshAd(adView: AdManagerAdView?, context: Context) = adView?.isShown == true
}

sealed class BidResult {
    class BidSuccess(val targeting: android.os.Bundle) : BidResult()
    class BidFailure(val reason: String) : BidResult()
}

interface BidResultListener {
    fun onBidResult(result: BidResult)
}

interface BidFetcher {
    fun fetchAsync(request: AdManagerAdRequest, config: BannerAdConfig, listener: BidResultListener)
    fun cancel()
}

/** No bidders here: each fetch answers, on the main looper, that no bid came. */
object BidFetcherFactory {
    fun create(adUnit: BannerAdUnit?): BidFetcher? = adUnit?.let {
        object : BidFetcher {
            private val handler = Handler(Looper.getMainLooper())
            override fun fetchAsync(request: AdManagerAdRequest, config: BannerAdConfig, listener: BidResultListener) {
                handler.post { listener.onBidResult(BidResult.BidFailure("no bids for ${it.configId}")) }
            }
            override fun cancel() = handler.removeCallbacksAndMessages(null)
        }
    }
}

/** Calls for a refresh every interval while running. */
class RefreshTimer(
    private val intervalSeconds: Int,
    private val adViewProvider: () -> View?,
    private val context: Context,
    private val slot: String,
    private val refreshCallback: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable { refreshCallback(); reset() }

    fun reset() {
        stop()
        handler.postDelayed(tick, intervalSeconds * 1000L)
    }

    fun stop() = handler.removeCallbacks(tick)
    fun pause() = stop()
    fun resume() = reset()
}
