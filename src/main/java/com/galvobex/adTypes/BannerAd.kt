/*
 * Wraps a Google Ad Manager banner view so that each load can first gather header-bidding
 * targeting and then request the ad with it. The constructor builds and sizes the view. It hooks
 * the view's ad listener to the replaceable callback properties and can also register a Prebid ad
 * unit and a refresh timer. The load, preload and timed refresh paths all go through fetch, which
 * asks the bid fetcher for targeting and hands a finished request to a path-specific loader. A
 * single destroyed flag, set once by destroy, makes later calls, listener events and bid results
 * return early.
 */
package com.galvobex.adTypes

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.galvobex.AditudeWrapper
import com.galvobex.adConfigs.BannerAdConfig
import com.galvobex.adEvents.AdFailedToLoad
import com.galvobex.enums.BannerType
import com.galvobex.internal.AdRefreshHelper
import com.galvobex.internal.BidFetcher
import com.galvobex.internal.BidFetcherFactory
import com.galvobex.internal.BidResult
import com.galvobex.internal.BidResultListener
import com.galvobex.internal.RefreshTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.Signals
import org.prebid.mobile.addendum.AdViewUtils
import org.prebid.mobile.addendum.PbFindSizeError

/**
 * The context builds the view and drives adaptive sizing; only its application context is kept,
 * for the refresh timer and refresh checks.
 */
class BannerAd(
    context: Context,
    override val config: BannerAdConfig
) : BaseAd(config) {

    companion object

    private val appContext = context.applicationContext

    /**
     * Both hold System.currentTimeMillis values. requestStartTime is set by each load path just
     * before loadAd, and loadedTime by the listener's onAdLoaded.
     */
    private var requestStartTime: Long = 0
    private var loadedTime: Long = 0

    /**
     * Created on first use, in fetch or destroy, so createAdapter reads adUnit after init has run
     * setupPrebid and had its chance to call setAdUnit.
     */
    private val adapterLazy: Lazy<BidFetcher?> = lazy { createAdapter() }
    /**
     * Each callback starts as a logging default, so an unset handler still leaves a trace in the
     * log; destroy sets them all to null.
     */
    private var adClickedCallback: (() -> Unit)? = { logAdClickedNotSet() }
    private var adClosedCallback: (() -> Unit)? = { logAdClosedNotSet() }
    private var adFailedToLoadCallback: ((AdFailedToLoad) -> Unit)? = { logFailedToLoad(it) }
    private var adImpressionCallback: (() -> Unit)? = { logAdImpressionNotSet() }
    private var adLoadedCallback: ((AdManagerAdView) -> Unit)? = { logAdLoadedNotSet(it) }
    private var adOpenedCallback: (() -> Unit)? = { logAdOpenedNotSet() }

    private var destroyed: Boolean = false

    /**
     * Stays null when config.refreshTimeSeconds is null, and then every timer call below does
     * nothing.
     */
    private var refreshTimer: RefreshTimer? = null
    /**
     * Set by load() while a preload is in flight; storePreloadedRequest runs it once and then
     * clears it.
     */
    private var preloadListener: ((AdManagerAdRequest) -> Unit)? = null
    /**
     * A finished request left by preload until load() uses it; only one is held at a time.
     */
    private var preloadedRequest: AdManagerAdRequest? = null
    var loading: Boolean = false
        private set
    var preloading: Boolean = false
        private set
    /**
     * Set true when fetch receives a bid result, which is before the view has loaded an ad. fetch
     * and the preloaded load paths set it back to false.
     */
    var loaded: Boolean = false
        private set

    var adView: AdManagerAdView? = null
        private set
    /**
     * Zero while there is no view or no size set on it.
     */
    val adHeight: Int
        get() = adView?.adSize?.height ?: 0

    val adType: String
        get() = config.type.name

    val adWidth: Int
        get() = adView?.adSize?.width ?: 0
    /**
     * The class name of the mediation adapter that served the current response, or null before any
     * response.
     */
    val bidWinner: String?
        get() = adView?.responseInfo?.mediationAdapterClassName

    /**
     * Elapsed milliseconds of the last request. A request at 1000 and onAdLoaded at 1350 give 350,
     * and before any load both are 0, giving 0.
     */
    val loadTime: Long
        get() {
            return loadedTime - requestStartTime
        }

    var onAdClicked: (() -> Unit)?
        get() = adClickedCallback
        set(value) {
            // Writes are ignored once destroyed, so the nulls set by destroy stay in place; the
            // other five setters follow the same rule.
            if (!destroyed) {
                adClickedCallback = value
            }
        }

    var onAdClosed: (() -> Unit)?
        get() = adClosedCallback
        set(value) {
            if (!destroyed) {
                adClosedCallback = value
            }
        }

    var onAdFailedToLoad: ((AdFailedToLoad) -> Unit)?
        get() = adFailedToLoadCallback
        set(value) {
            if (!destroyed) {
                adFailedToLoadCallback = value
            }
        }

    var onAdImpression: (() -> Unit)?
        get() = adImpressionCallback
        set(value) {
            if (!destroyed) {
                adImpressionCallback = value
            }
        }

    var onAdLoaded: ((AdManagerAdView) -> Unit)?
        get() = adLoadedCallback
        set(value) {
            if (!destroyed) {
                adLoadedCallback = value
            }
        }

    var onAdOpened: (() -> Unit)?
        get() = adOpenedCallback
        set(value) {
            if (!destroyed) {
                adOpenedCallback = value
            }
        }

    val refreshRate: Int?
        get() = config.refreshTimeSeconds

    val responseInfo: Any?
        get() = adView?.responseInfo

    init {
        logger.debug("Aditude Banner Ad", "Creating new banner ad for slot=${config.slot}, type=${config.type}, w=${config.width}, h=${config.height}, validAdSizes=${config.validAdSizes}")
        adView = AdManagerAdView(context).apply {
            adUnitId = config.adUnitId
            // The primary width and height are used in different ways for each banner type.
            when (config.type) {
                BannerType.FIXED -> {
                    // The configured width by height is the first size, and every valid size is
                    // also allowed, so the server may fill any of them.
                    setAdSizes(AdSize(config.width, config.height), *config.validAdSizes.toTypedArray())
                }
                BannerType.ANCHORED -> {
                    // Only config.width is used; the SDK derives the height for the current
                    // orientation.
                    adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, config.width)
                }
                BannerType.INLINE -> {
                    // A nonzero height acts as the maximum height, while a height of 0 lets the
                    // SDK pick from the width and the current orientation.
                    adSize = if (config.height != 0) {
                        AdSize.getInlineAdaptiveBannerAdSize(config.width, config.height)
                    } else {
                        AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, config.width)
                    }
                }
            }
        }.also { view ->
            view.adListener = object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    // Events go through the public getter, so they reach whatever callback is set
                    // at that moment; after destroy they are dropped.
                    if (!destroyed) {
                        onAdClicked?.invoke()
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    if (!destroyed) {
                        onAdClosed?.invoke()
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    if (!destroyed) {
                        onAdFailedToLoad?.invoke(AdFailedToLoad(adError))
                    }
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    if (!destroyed) {
                        onAdImpression?.invoke()
                    }
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    if (destroyed) return

                    // Recorded before the creative-size lookup, so loadTime runs up to the SDK's
                    // load report.
                    loadedTime = System.currentTimeMillis()
                    val responseInfo = adView?.responseInfo
                    logger.info("Aditude Banner Ad", "Ad response info: $responseInfo for ${slotName()}")

                    // On a failed lookup this narrows the view's allowed sizes to the single size
                    // it currently has.
                    fun forceResize(error: PbFindSizeError) {
                        if (!destroyed) {
                            logger.debug("Aditude Banner Ad", "Error finding a creative size: ${error.description} for ${slotName()}.")
                            logger.debug("Aditude Banner Ad", "Forcing resize to ${adView?.adSize} for ${slotName()}.")
                            adView?.adSize?.let { size -> adView?.setAdSizes(size) }
                        }
                    }
                    // Looks for the real size of a Prebid creative in the loaded view. On success
                    // the view is given exactly that size, so a found 300 and 250 becomes
                    // AdSize(300, 250).
                    AdViewUtils.findPrebidCreativeSize(adView, object : AdViewUtils.PbFindSizeListener {
                        override fun failure(error: PbFindSizeError) {
                            forceResize(error)
                        }

                        override fun success(pixelWidth: Int, pixelHeight: Int) {
                            if (!destroyed) {
                                logger.debug("Aditude Banner Ad", "Resizing to a found creative size w:$pixelWidth h:$pixelHeight for ${slotName()}")
                                adView?.setAdSizes(AdSize(pixelWidth, pixelHeight))
                            }
                        }
                    })

                    // Reset on every successful load, whether it came from load, preload or
                    // refresh.
                    refreshTimer?.reset()

                    adView?.let { loadedView ->
                        if (!destroyed) {
                            onAdLoaded?.invoke(loadedView)
                        }
                    }
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    if (!destroyed) {
                        onAdOpened?.invoke()
                    }
                }
            }
        }

        // Both run after adView and its listener exist, because the timer's adViewProvider reads
        // adView.
        setupPrebid()
        setupRefreshTimer()
    }

    /**
     * Declared after the init block, so it is initialized after init runs; destroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private fun createAdapter(): BidFetcher? = BidFetcherFactory.create(adUnit)

    private fun logAdClickedNotSet() {
        logger.debug("Aditude Banner Ad", "onAdClicked callback not set for ${config.slot}")
    }

    private fun logAdClosedNotSet() {
        logger.debug("Aditude Banner Ad", "onAdClosed callback not set for ${config.slot}")
    }

    private fun logAdImpressionNotSet() {
        logger.debug("Aditude Banner Ad", "onAdImpression callback not set for ${config.slot}")
    }

    private fun logAdOpenedNotSet() {
        logger.debug("Aditude Banner Ad", "onAdOpened callback not set for ${config.slot}")
    }

    @Suppress("EmptyFunctionBlock")
    private fun doNothing() {}

    fun preload(onPreload: () -> Unit = ::doNothing) {
        if (destroyed) {
            logger.error("Aditude Banner Ad", "Cannot preload ad - banner ad is destroyed")
            return
        }

        logger.info("Aditude Banner Ad", "Preloading ad for slot: ${config.slot}")
        // While preloading is true, a load() made in the meantime waits for this fetch instead of
        // starting its own. Clearing preloadedRequest drops an earlier preload that was never
        // used.
        preloading = true
        preloadedRequest = null

        fetch { request: AdManagerAdRequest ->
            storePreloadedRequest(onPreload, request)
        }
    }

    fun destroy() {
        if (destroyed) return

        logger.info("Aditude Banner Ad", "Destroying banner ad for slot: ${config.slot}")
        // Set first, so listener events and bid results arriving during or after teardown stop at
        // their destroyed checks.
        destroyed = true

        refreshTimer?.stop()
        refreshTimer = null

        adView?.destroy()
        adView = null

        setAdUnit(null)

        // Cancel any ongoing operations
        adapterLazy.value?.cancel()
        scope.cancel()

        // Clear any pending preload request
        preloadedRequest = null

        // Clear callbacks
        adClickedCallback = null
        // These fields are cleared directly, because the public setters ignore writes once
        // destroyed is true.
        adClosedCallback = null
        adFailedToLoadCallback = null
        adImpressionCallback = null
        adLoadedCallback = null
        adOpenedCallback = null

        // Clear state flags
        preloadListener = null
        loading = false
        preloading = false
        loaded = false

        logger.debug("Aditude Banner Ad", "Banner ad destruction completed for slot: ${config.slot}")
    }

    fun load() {
        if (destroyed) {
            logger.error("Aditude Banner Ad", "Cannot load ad - banner ad is destroyed")
            return
        }

        logger.info("Aditude Banner Ad", "Loading adUnitId: ${config.slot}, configId: ${config.configId}")
        // A finished preload is loaded now and dropped. If a preload is still in flight, a
        // listener loads its request when it arrives. Otherwise a fresh fetch loads directly.
        val preloaded = preloadedRequest
        if (preloaded != null) {
            logger.info("Aditude Banner Ad", "Using preloaded ad adUnitId: ${config.slot}, configId: ${config.configId}")
            preloadedRequest = null
            loaded = false
            requestStartTime = System.currentTimeMillis()
            adView?.loadAd(preloaded)
            return
        }
        if (preloading) {
            logger.info("Aditude Banner Ad", "Setting preload listener adUnitId: ${config.slot}, configId: ${config.configId}")
            // A second load() during the same preload replaces this listener, so the preloaded
            // request is still loaded only once.
            preloadListener = { request: AdManagerAdRequest -> loadPreloadedRequest(request) }
            return
        }
        logger.info("Aditude Banner Ad", "Hard loading adUnitId: ${config.slot}, configId: ${config.configId}")
        fetch { request: AdManagerAdRequest -> loadRequest(request) }
    }

    fun pause() {
        if (destroyed) return

        logger.info("Aditude Banner Ad", "Pausing banner adUnit: ${adUnitDescription()}")
        adView?.pause()
        refreshTimer?.pause()
    }

    fun resume() {
        if (destroyed) return

        logger.info("Aditude Banner Ad", "Resuming banner adUnit: ${adUnitDescription()}")
        adView?.resume()
        refreshTimer?.resume()
    }

    private fun loadRequest(adRequest: AdManagerAdRequest) {
        if (!destroyed) {
            logger.debug("Aditude Banner Ad", "Ad request made for slot ${config.slot} with customTargeting: ${adRequest.customTargeting}.")

            requestStartTime = System.currentTimeMillis()
            adView?.loadAd(adRequest)
        }
    }

    /**
     * Matches loadRequest apart from the log line; preloadedRequest and loaded are left untouched.
     */
    private fun loadRefreshRequest(adRequest: AdManagerAdRequest) {
        if (!destroyed) {
            logger.debug("Aditude Banner Ad", "Custom refresh - loading new ad for slot: ${config.slot}")
            requestStartTime = System.currentTimeMillis()
            adView?.loadAd(adRequest)
        }
    }

    private fun loadPreloadedRequest(adRequest: AdManagerAdRequest) {
        if (!destroyed) {
            // storePreloadedRequest has just stored this same request before invoking the
            // listener. Without this clear, the next load() would send it again.
            preloadedRequest = null
            loaded = false
            requestStartTime = System.currentTimeMillis()
            adView?.loadAd(adRequest)
        }
    }

    private fun storePreloadedRequest(onPreload: () -> Unit, adRequest: AdManagerAdRequest) {
        if (!destroyed) {
            logger.debug("Aditude Banner Ad", "Ad request made for slot ${config.slot} with customTargeting: ${adRequest.customTargeting}.")

            // Stored before the listener runs, so the listener path clears it and the no-listener
            // path keeps it for the next load().
            preloadedRequest = adRequest
            preloading = false
            preloadListener?.invoke(adRequest)
            // A listener waits on one preload only; a later preload holds its request again.
            preloadListener = null
            onPreload()
        }
    }

    private fun logFailedToLoad(error: AdFailedToLoad) {
        logger.warning("Aditude Banner Ad", "onAdFailedToLoad slot: ${config.slot} code: ${error.code} message: ${error.message}")
    }

    private fun logAdLoadedNotSet(adManagerAdView: AdManagerAdView) {
        logger.debug("Aditude Banner Ad", "onAdLoaded callback not set for ${config.slot}")
    }

    fun setupPrebid() {
        if (destroyed) return

        // With Prebid disabled no ad unit is built and setAdUnit is never called here.
        if (AditudeWrapper.instanceInternal.isPrebidEnabled()) {
            val adUnit = BannerAdUnit(
                config.configId,
                config.width,
                config.height
            ).apply {
                // Mirrors the view's valid sizes, so bids can cover every allowed size and not
                // only the primary one.
                for (adSize in config.validAdSizes) {
                    addAdditionalSize(adSize.width, adSize.height)
                }
                // The ad unit id plus an underscore and the number from BaseAd.getNextInstanceId,
                // so an id "home" and number 3 give "home_3".
                setGpid("${config.adUnitId}_${BaseAd.getNextInstanceId(config.adUnitId)}")
            }

            logger.debug(
                "Aditude Banner Ad",
                "Created new prebid banner ad unit ${config.adUnitId} with configId=${config.configId}, w=${config.width}, h=${config.height}, validAdSizes=${config.validAdSizes}, slot=${config.slot}"
            )

            adUnit.setBannerParameters(
                BannerParameters().apply {
                    // Declares support for MRAID 1 to 3 and OMID 1 creatives.
                    api = listOf(
                        Signals.Api.MRAID_1,
                        Signals.Api.MRAID_2,
                        Signals.Api.MRAID_3,
                        Signals.Api.OMID_1
                    )
                }
            )

            setAdUnit(adUnit)
        }
    }

    fun setupRefreshTimer() {
        config.refreshTimeSeconds?.let { intervalSeconds ->
            logger.debug("Aditude Banner Ad", "Setting up custom refresh timer for slot=${config.slot} with interval=${intervalSeconds}s")
            // The timer reads adView through a lambda, so it always sees the current view, and
            // each tick calls refresh().
            refreshTimer = RefreshTimer(
                intervalSeconds = intervalSeconds,
                adViewProvider = { adView },
                context = appContext,
                slot = config.slot,
                refreshCallback = { refresh() }
            )
        }
    }

    fun refresh() {
        if (destroyed) {
            logger.info("Aditude Banner Ad", "Cannot perform refresh - banner ad is destroyed for slot: ${config.slot}")
            return
        }

        // A refresh that fails the helper's checks, or comes while a preload is in flight (its
        // fetch would cancel the preload's), is skipped outright. It is not retried until the
        // timer fires again.
        if (preloading || !AdRefreshHelper.canRefreshAd(adView, appContext)) {
            logger.debug("Aditude Banner Ad", "Custom refresh skipped due to conditions not being met for slot: ${config.slot}")
            return
        }

        logger.debug("Aditude Banner Ad", "Performing custom refresh for slot: ${config.slot}")

        // A refresh result goes straight to the view and does not touch any held preload.
        fetch { request: AdManagerAdRequest ->
            loadRefreshRequest(request)
        }
    }

    fun fetch(callback: (AdManagerAdRequest) -> Unit) {
        if (destroyed) {
            logger.error("Aditude Banner Ad", "Cannot fetch ad - banner ad is destroyed")
            return
        }

        loading = true
        loaded = false

        logger.info("Aditude Banner Ad", "Fetching ad for slot: ${config.slot}")

        // The fallback request, passed on unchanged when the bid fails.
        val request = requestBuilder().build()
        // The adapter's previous fetch is cancelled first, so a newer load, preload or refresh
        // takes over from an older one.
        adapterLazy.value?.cancel()
        adapterLazy.value?.fetchAsync(request, config, object : BidResultListener {
            override fun onBidResult(result: BidResult) {
                if (destroyed) return

                when (result) {
                    is BidResult.BidSuccess -> {
                        logger.info("Aditude Banner Ad", "Received bid result for slot: ${config.slot}")
                        // The targeting goes on a second, freshly built request, so the fallback
                        // request object is never changed.
                        val requestWithTargeting = requestBuilder().build().apply {
                            customTargeting.putAll(result.targeting)
                        }
                        loading = false
                        loaded = true
                        callback(requestWithTargeting)
                    }
                    is BidResult.BidFailure -> {
                        logger.info("Aditude Banner Ad", "Bid failed for slot: ${config.slot}: ${result.reason}")
                        loading = false
                        // loaded becomes true on both outcomes; it marks the end of the bid stage,
                        // not an ad on screen.
                        loaded = true
                        callback(request)
                    }
                }
            }
        })
    }
}
