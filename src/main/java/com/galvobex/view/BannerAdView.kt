package com.galvobex.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.galvobex.adConfigs.BannerAdConfig
import com.galvobex.adEvents.AdFailedToLoad
import com.galvobex.adTypes.BannerAd
import com.galvobex.adTypes.BaseAd
import com.galvobex.internal.AdLogger
import com.galvobex.internal.ViewIdHelper

/**
 * Banner Ad View Class
 *
 * A layout that hosts a banner ad and forwards configuration, targeting and
 * callbacks to the underlying [BannerAd].
 *
 * ## Basic Usage
 *
 * ```kotlin
 * // XML Layout
 * android:layout_width="match_parent"
 * android:layout_height="wrap_content"
 * app:adSlot="banner1" />
 *
 * // In your Activity or Fragment
 * binding.bannerAd.apply {
 *     load()
 * }
 *
 * override fun onResume() {
 *     super.onResume()
 *     binding.bannerAd.resume()
 * }
 *
 * override fun onPause() {
 *     super.onPause()
 *     binding.bannerAd.apply {
 *         pause()
 *     }
 * }
 * ```
 *
 * ## Configuration Options
 *
 * The following attribute can be configured via XML:
 * - `adSlot`: The ad slot identifier
 *
 * ## Lifecycle Management
 *
 * 1. The ad is resumed when the view is attached to the window
 * 2. The ad is paused when the view is detached from the window
 * 3. Call `destroy()` to release the ad; the view cannot be used afterwards
 *
 * ## Event Tracking
 *
 * ```kotlin
 * binding.bannerAd.apply {
 *     onAdLoaded = { /* Ad has loaded successfully */ }
 *     onAdFailedToLoad = { error -> /* Handle ad failure */ }
 *     onAdImpression = { /* Ad impression recorded */ }
 *     onAdClicked = { /* User clicked the ad */ }
 * }
 * ```
 */
class BannerAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val logger: AdLogger = AdLogger.createLogger()
    private var bannerAd: BannerAd? = null
    private var destroyed = false

    /**
     * The ad slot identifier for this banner ad.
     * Setting it also derives the view id from the slot name.
     */
    var adSlot: String? = null
        set(value) {
            field = value
            value?.let {
                // The view id changes only when a slot is set and the helper returns an id.
                // Clearing the slot leaves the current id in place.
                ViewIdHelper.buildViewIdFromString(it)?.let { viewId ->
                    id = viewId
                    logger.log("Acme Banner Ad View", "Built view id: $viewId from adSlot: $it")
                }
            }
        }

    /**
     * Called after the loaded ad view has been added to this layout.
     */
    var onAdLoaded: (() -> Unit)? = null

    init {
        attrs?.let {
            // Attributes are matched by local name only, in any namespace. If adSlot appears more
            // than once, the last one wins.
            for (i in 0 until it.attributeCount) {
                val attr = it.getAttributeName(i)
                val value = it.getAttributeValue(i)
                when (attr) {
                    "adSlot" -> {
                        adSlot = value
                        logger.log("Acme Banner Ad View", "Found $attr: $value")
                    }
                }
            }
        }
    }

    /**
     * Views inflated from XML only get a slot, so the ad must still be created through
     * createBannerAd.
     */
    constructor(context: Context, config: BannerAdConfig) : this(context = context) {
        adSlot = config.slot
        createBannerAd(context = context, config = config)
    }

    /**
     * Append new targeting values to existing targeting.
     *
     * @param targeting Additional targeting parameters
     * @param overwriteValues Whether to overwrite values with the same key
     */
    fun appendTargeting(targeting: Map<String, Any>, overwriteValues: Boolean = false) {
        // If no ad has been created yet, the targeting is discarded, not queued for later.
        if (destroyed || bannerAd == null) return
        bannerAd?.appendTargeting(targeting, overwriteValues)
    }

    internal fun createBannerAd(context: Context, config: BannerAdConfig) {
        // The ad is created at most once. Later calls with another config are ignored, and nothing
        // is created after destroy. Until this runs, every public method returns early or returns
        // null.
        if (bannerAd == null && !destroyed) {
            bannerAd = BannerAd(context = context, config = config)
        }
    }

    /**
     * Destroy the ad view and free up resources.
     */
    fun destroy() {
        if (destroyed) return

        logger.log("Acme Banner Ad View", "Explicitly destroying banner ad view for slot: $adSlot")

        // Release the banner ad and its views
        bannerAd?.destroy()
        // This goes through the setter with null, so the view id is kept. Because the slot is
        // cleared, slotName returns "unknown" from now on.
        adSlot = null
        onAdLoaded = null
        // This removes the ad view that load added to this layout.
        removeAllViews()

        // The flag is set only after cleanup. From then on every method returns early or returns
        // null, and a second destroy is a no-op.
        destroyed = true
        logger.log("Acme Banner Ad View", "Banner ad view destruction completed")
    }

    /**
     * Gets the width and height of the ad unit, in pixels.
     */
    fun getAdDimensions(): Pair<Int, Int>? {
        if (destroyed || bannerAd == null) return null

        val width = bannerAd?.adWidth ?: 0
        val height = bannerAd?.adHeight ?: 0

        // Both sides must be positive. For example, 320 by 0 returns null, not a pair.
        return if (width > 0 && height > 0) {
            Pair(width, height)
        } else {
            null
        }
    }

    /**
     * Gets the ad type.
     */
    fun getAdType(): String? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.adType
    }

    /**
     * Gets the ad unit ID.
     */
    fun getAdUnitId(): String? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.config?.adUnitId
    }

    /**
     * Gets the winning bidder ID when applicable.
     */
    fun getBidWinner(): String? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.bidWinner
    }

    /**
     * Returns the time to load the ad, or null if it is not known.
     */
    fun getLoadTime(): Long? {
        if (destroyed || bannerAd == null) return null
        // A missing load time or a load time of 0 both count as unknown.
        val loadTime = bannerAd?.loadTime ?: 0L
        return if (loadTime > 0) loadTime else null
    }

    /**
     * Gets the ad clicked callback.
     */
    fun getOnAdClicked(): (() -> Unit)? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.onAdClicked
    }

    /**
     * Sets the ad clicked callback.
     */
    fun setOnAdClicked(listener: (() -> Unit)?) {
        // Listeners are stored on the ad, not on this view. A listener set before the ad exists is
        // lost.
        if (destroyed || bannerAd == null) return
        bannerAd?.onAdClicked = listener
    }

    /**
     * Gets the ad closed callback.
     */
    fun getOnAdClosed(): (() -> Unit)? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.onAdClosed
    }

    /**
     * Sets the ad closed callback.
     */
    fun setOnAdClosed(listener: (() -> Unit)?) {
        if (destroyed || bannerAd == null) return
        bannerAd?.onAdClosed = listener
    }

    /**
     * Gets the ad failed to load callback.
     */
    fun getOnAdFailedToLoad(): ((AdFailedToLoad) -> Unit)? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.onAdFailedToLoad
    }

    /**
     * Sets the ad failed to load callback.
     */
    fun setOnAdFailedToLoad(listener: ((AdFailedToLoad) -> Unit)?) {
        if (destroyed || bannerAd == null) return
        bannerAd?.onAdFailedToLoad = listener
    }

    /**
     * Gets the ad impression callback.
     */
    fun getOnAdImpression(): (() -> Unit)? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.onAdImpression
    }

    /**
     * Sets the ad impression callback.
     */
    fun setOnAdImpression(listener: (() -> Unit)?) {
        if (destroyed || bannerAd == null) return
        bannerAd?.onAdImpression = listener
    }

    /**
     * Gets the ad opened callback.
     */
    fun getOnAdOpened(): (() -> Unit)? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.onAdOpened
    }

    /**
     * Sets the ad opened callback.
     */
    fun setOnAdOpened(listener: (() -> Unit)?) {
        if (destroyed || bannerAd == null) return
        bannerAd?.onAdOpened = listener
    }

    /**
     * Gets the refresh rate for auto-refresh.
     */
    fun getRefreshRate(): Int? {
        if (destroyed || bannerAd == null) return null
        return bannerAd?.refreshRate
    }

    /**
     * Gets the response info as text, or null if there is none.
     */
    fun getResponseInfo(): String? {
        if (destroyed || bannerAd == null) return null
        // A missing response info yields null, not the text "null".
        return bannerAd?.responseInfo?.toString()
    }
    /**
     * Load the ad. Once loaded, its view is added to this layout
     * if this view is still attached and not destroyed.
     */
    fun load() {
        if (destroyed || bannerAd == null) return
        // The callback is replaced on every load. A loaded view that arrives after detach or
        // destroy is dropped, and onAdLoaded is not invoked for it.
        bannerAd?.onAdLoaded = { adView ->
            if (!destroyed && isAttachedToWindow) {
                // A reload or refresh brings the same view back, so the previous one is removed
                // first.
                removeAllViews()
                this.addView(adView)
                onAdLoaded?.invoke()
            }
        }
        bannerAd?.load()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The super call runs before the guard, so the framework is always notified even when no
        // ad exists.
        if (destroyed || bannerAd == null) return

        // Resume the banner when attached to the window
        bannerAd?.resume()
        logger.debug(
            tag = "Acme Banner Ad View",
            message = "Resumed banner ad and custom refresh timer due to window attachment"
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The super call runs before the guard, so the framework is always notified even when no
        // ad exists.
        if (destroyed || bannerAd == null) return

        // Pause the banner when detached from the window
        bannerAd?.pause()
        logger.debug(
            tag = "Acme Banner Ad View",
            message = "Paused banner ad and custom refresh timer due to window detachment"
        )
    }

    /**
     * Pause the banner ad and its refresh timer.
     */
    fun pause() {
        if (destroyed || bannerAd == null) return

        bannerAd?.pause()
        logger.debug(
            tag = "Acme Banner Ad View",
            message = "Manually paused banner ad and custom refresh timer"
        )
    }

    /**
     * Preload the ad.
     */
    fun preload(onPreload: (() -> Unit) = {}) {
        if (destroyed || bannerAd == null) return
        bannerAd?.preload(onPreload)
    }

    /**
     * Resume the banner ad and its refresh timer.
     */
    fun resume() {
        if (destroyed || bannerAd == null) return

        bannerAd?.resume()
        logger.debug(
            tag = "Acme Banner Ad View",
            message = "Manually resumed banner ad and custom refresh timer"
        )
    }

    /**
     * Set the content url for ad requests.
     */
    fun setContentUrl(contentUrl: String) {
        if (destroyed || bannerAd == null) return
        bannerAd?.setContentUrl(contentUrl)
    }

    /**
     * Set the impression-level ORTB configuration.
     */
    fun setImpressionLevelORTBConfig(config: String) {
        if (destroyed || bannerAd == null) return
        bannerAd?.setImpressionLevelORTBConfig(config)
    }

    /**
     * A list of URLs that are relevant to the current content.
     */
    fun setNeighboringContentUrls(neighboringContentUrls: List<String>) {
        if (destroyed || bannerAd == null) return
        bannerAd?.setNeighboringContentUrls(neighboringContentUrls)
    }


    /**
     * Set targeting values for this ad slot.
     */
    fun setTargeting(targeting: Map<String, Any>) {
        if (destroyed || bannerAd == null) return
        bannerAd?.setTargeting(targeting)
    }

    /**
     * Get the slot name for this ad.
     */
    fun slotName(): String {
        // Without an ad, the local slot is used. After destroy, that slot is null.
        if (destroyed || bannerAd == null) return adSlot ?: "unknown"
        return bannerAd?.slotName() ?: "unknown"
    }
}
