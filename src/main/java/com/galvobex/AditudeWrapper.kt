/*
 * The public entry point of an ad SDK: an interface with factory methods for banner, adaptive
 * banner, rewarded, interstitial, native and multi-format ads, and a companion object that serves
 * as a static facade. Most companion members read instanceInternal, which lazily builds one shared
 * AditudeWrapperImpl from a new WrapperConfig, AuctionConfig and AdManagerImpl. Setters,
 * initialize and the targeting calls therefore all act on the same WrapperConfig. Lifecycle calls
 * for an Activity or Dialog go to the instance's adManager, while some identity and ORTB settings
 * go straight to Prebid's TargetingParams without touching the instance.
 */
package com.galvobex

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.galvobex.adTypes.BannerAd
import com.galvobex.adTypes.InterstitialAd
import com.galvobex.adTypes.NativeAd
import com.galvobex.adTypes.RewardedVideoAd
import com.galvobex.eid.ExternalUserId
import com.galvobex.enums.TudeFlag
import com.galvobex.enums.TudeInitializationStatus
import com.galvobex.internal.AdManager
import com.galvobex.internal.AdManagerAdapter
import com.galvobex.internal.AdManagerImpl
import com.galvobex.internal.AditudeWrapperImpl
import com.galvobex.internal.AdLogger
import com.galvobex.internal.AuctionConfig
import com.galvobex.internal.InitializationState
import com.galvobex.internal.WrapperConfig
import com.galvobex.logging.LogLevel
import com.galvobex.logging.Logger
import com.galvobex.view.BannerAdView
import org.json.JSONObject
import org.prebid.mobile.TargetingParams

public interface AditudeWrapper {

    public fun getBannerAd(context: Context, adSlot: String): BannerAd
    public fun getAnchoredAdaptiveBannerAd(context: Context, adSlot: String,  width: Int): BannerAd
    /**
     * maxHeight is optional, so Kotlin callers can omit it and pass only the width.
     */
    public fun getInlineAdaptiveBannerAd(context: Context, adSlot: String, width: Int, maxHeight: Int? = null): BannerAd
    public fun getRewardedVideoAd(adSlot: String): RewardedVideoAd
    public fun getInterstitialAd(adSlot: String): InterstitialAd
    public fun getBannerAdView(activity: Activity, adSlot: String): BannerAdView
    public fun getBannerAdView(dialog: Dialog, adSlot: String): BannerAdView
    public fun getGoogleNativeAd(adSlot: String): NativeAd
    public fun getMultiFormatAd(adSlot: String): NativeAd
    public fun renderBannerAds(appContext: Activity)
    public fun renderBannerAds(dialog: Dialog)

    //JvmStatic Public Methods
    public companion object {
        
        /**
         * Adds targeting to all ads inside this session.
         *
         * @param targeting map containing values
         */
        @JvmStatic
        public fun appendGlobalTargeting(targeting: Map<String, Any>, overwriteValues: Boolean = false) {
            // Reading instanceInternal here builds the singleton if it does not exist yet, so
            // appending targeting before initialize still lands in the shared config.
            instanceInternal.appendGlobalTargeting(targeting, overwriteValues)
        }

        @JvmStatic
        public fun cmd(command: (AditudeWrapper) -> Unit) {
            instanceInternal.cmd(command)
        }

        /**
         * Destroy method for BannerAdViews.
         *
         * @param activity Your MainActivity
         */
        @JvmStatic
        public fun destroy(activity: Activity) {
            instanceInternal.adManager.destroy(activity)
        }

        // Backed by the field on the singleton, so a callback set here stays in place for as long
        // as that instance lives.
        @JvmStatic
        public var onInitializationError: (Exception) -> Unit
            get() {
                return instanceInternal.onInitializationError
            }
            set(value) {
                instanceInternal.onInitializationError = value
            }
        // Has no @JvmStatic, so Java reaches it through AditudeWrapper.Companion.
        public val adManager: AdManager
            get() {
                // The cast's result is not kept; its only effect is that the getter throws
                // ClassCastException when the instance's adManager is not an AdManagerImpl.
                instanceInternal.adManager as AdManagerImpl
                // Each read builds a new AdManagerAdapter rather than returning a stored one.
                return AdManagerAdapter()
            }

        /**
         * Returns the list of flags from the wrapper config
         */
        @JvmStatic
        public val flags: List<TudeFlag>
            get() {
                return instanceInternal.wrapperConfig.flags
            }

        /**
         * Returns a JSONObject containing all the global targeting values
         *
         * @return JSONObject containing global targeting values
         */
        @JvmStatic
        public val globalTargeting: JSONObject
            get() {
                // Map plus Map builds a new map, and keys in internalTargeting override the same
                // keys in globalTargeting. For example, global {a=1, b=2} merged with internal
                // {a=9} gives {a=9, b=2}.
                val merged = instanceInternal.run {
                    // combine both WrapperConfig.globalTargeting and WrapperConfig.internalTargeting
                    // to keep global targeting maps from being mutated
                    wrapperConfig.globalTargeting + wrapperConfig.internalTargeting
                }
                return JSONObject().apply {
                    // JSONObject.put throws JSONException for NaN or infinite numbers, so such
                    // targeting values make this getter fail.
                    merged.forEach { put(it.key, it.value)}
                }
            }

        /**
         * Singleton instance, created with double checked locking
         */
        @Volatile private var cachedInstance: AditudeWrapperImpl? = null
        // Used only to serialize the slow path of the instance getter.
        private val lock = Any()

        // The cast cannot fail, because instance only ever returns cachedInstance or a newly built
        // AditudeWrapperImpl.
        internal val instanceInternal: AditudeWrapperImpl
            get() = instance as AditudeWrapperImpl 

        public val instance: AditudeWrapper
            get() {
                // The fast path returns the cached object without locking. The second null check
                // inside synchronized stops two threads that both saw null from each building an
                // instance.
                return cachedInstance ?: kotlin.run {
                    synchronized(lock) {
                        cachedInstance ?: kotlin.run {
                            val config = WrapperConfig()
                            // also stores the new object before it is returned, so the next caller
                            // takes the fast path.
                            AditudeWrapperImpl(config, AuctionConfig(), AdManagerImpl())
                                .also { inst -> cachedInstance = inst }
                        }
                    }
                }
            }

        @JvmStatic
        public fun initialize(
            context: Context,
            testDeviceId: String? = null,
            onCompletion: (TudeInitializationStatus) -> Unit = ::logInitializationStatus
        ) {
            // Without an explicit onCompletion, the resulting status is only written to the
            // default logger.
            instanceInternal.initialize(context, testDeviceId, onCompletion)
        }

        /**
         * Returns a bool value indicating SDK initialization status
         */
        @JvmStatic
        public val isInitialized: Boolean
            get() {
                // Only the Initialized state counts, so any other state held by
                // initializationState gives false.
                return instanceInternal.initializationState.get() is InitializationState.Initialized
            }

        @JvmStatic
        public val isShowingPersonalizedAds: Boolean
            get() {
            // Holds the inverse of the value last passed to setNonPersonalizedAdsFlag.
            return instanceInternal.wrapperConfig.showPersonalizedAds
            }

        @JvmStatic
        public var logLevel: LogLevel
            get() {
                // Reads and writes whichever logger adLogger holds at that moment, so after
                // setLogger the level comes from the new logger.
                return instanceInternal.adLogger.logger.getLogLevel()
            }
            set(level) {
                instanceInternal.adLogger.logger.setLogLevel(level)
            }

        @JvmStatic
        public fun pause(activity: Activity) {
            instanceInternal.adManager.pause(activity)
        }

        /**
         * Pauses ads attached to the given dialog.
         */
        @JvmStatic
        public fun pause(dialog: Dialog) {
            instanceInternal.adManager.pause(dialog)
        }

        @JvmStatic
        public fun refreshFlags(context: Context, completion: (Exception?) -> Unit = {}) {
            // The default completion ignores the result, whether it is null or an Exception.
            instanceInternal.refreshFlags(context, completion)
        }

        /**
         * Resets the Prebid shared id.
         */
        @JvmStatic
        public fun resetSharedId() {
            // Goes straight to Prebid and does not build the wrapper singleton.
            TargetingParams.resetSharedId()
        }

        @JvmStatic
        public fun resume(activity: Activity) {
            instanceInternal.adManager.resume(activity)
        }

        /**
         * Resumes ads attached to the given dialog.
         */
        @JvmStatic
        public fun resume(dialog: Dialog) {
            instanceInternal.adManager.resume(dialog)
        }

        @JvmStatic
        public fun setAppId(inputAppId: String) {
            instanceInternal.wrapperConfig.appId = inputAppId
        }

        /**
         * Set external user id information
         */
        @JvmStatic
        public fun setExternalUserIds(externalUserIds: List<ExternalUserId>?) {
            // A null list is passed on as null; otherwise each entry is converted to Prebid's
            // type.
            TargetingParams.setExternalUserIds(externalUserIds?.map { ExternalUserId.toPrebidExternalUserId(it) })
        }

        /**
         * Sets the global ORTB config json string passed to Prebid
         */
        @JvmStatic
        public fun setGlobalORTBConfig(ortbConfig: String) {
            TargetingParams.setGlobalOrtbConfig(ortbConfig)
        }

        /**
         * Replaces the global targeting values.
         *
         * @param targeting map containing values
         */
        @JvmStatic
        public fun setGlobalTargeting(targeting: Map<String, Any>) {
            // Replaces the contents in place on the same map object. JSONObjects returned earlier
            // by globalTargeting are unaffected, because that getter copies into a new map.
            instanceInternal.wrapperConfig.globalTargeting.run { 
                clear()
                putAll(targeting)
            }
        }

        @JvmStatic
        public fun setLogger(newLogger: Logger) {
            instanceInternal.adLogger.logger = newLogger
        }

        /**
         * Sets whether non-personalized ads should be shown.
         */
        @JvmStatic
        public fun setNonPersonalizedAdsFlag(value: Boolean) {
            // The flag is stored inverted: passing true sets showPersonalizedAds to false.
            instanceInternal.wrapperConfig.showPersonalizedAds = !value
        }

        /**
         * Sets the public API key.
         *
         * @param publicApiKey the public API key
         */
        @JvmStatic
        public fun setPublicApiKey(publicApiKey: String) {
            instanceInternal.wrapperConfig.publicApiKey = publicApiKey
        }

        @JvmStatic
        public var publisherProvidedId: String
            get() {
            return instanceInternal.wrapperConfig.publisherProvidedId
            }
            set(inputPublisherProvidedId) {
                instanceInternal.wrapperConfig.publisherProvidedId = inputPublisherProvidedId
            }
        
        @JvmStatic
        public fun setSendSharedId(sendSharedId: Boolean) {
            TargetingParams.setSendSharedId(sendSharedId)
        }

        /**
         * Sets whether geolocation is shared, in both the app and the geo config
         */
        @JvmStatic
        public fun setShareGeoLocation(shareGeoLocation: Boolean) {
            instanceInternal.wrapperConfig.run {
                // Both the app config and the geo config get the same value, so they cannot
                // disagree after this call.
                appConfig.shareLocation = shareGeoLocation
                geoConfig.shareLocation = shareGeoLocation
            }
        }

        @JvmStatic
        public fun setStoreUrl(storeUrl: String) {
            instanceInternal.wrapperConfig.appConfig.storeUrl = storeUrl
        }


        // Has no @JvmStatic and exposes the live config object, so changes made through it affect
        // the shared singleton.
        public val wrapperConfig: WrapperConfig
            get() {
                return instanceInternal.wrapperConfig
            }

        @JvmStatic
        public fun cmd(dialog: Dialog, command: (AditudeWrapper) -> Unit) {
            instanceInternal.cmd(command)
        }

        @JvmStatic
        public fun cmd(activityContext: Activity, command: (AditudeWrapper) -> Unit) {
            instanceInternal.cmd(command)
        }

        /**
         * Destroys ads attached to the given dialog.
         */
        @JvmStatic
        public fun destroy(dialog: Dialog) {
            instanceInternal.adManager.destroy(dialog)
        }

        private fun logInitializationStatus(status: TudeInitializationStatus) {
            // Logs through AdLogger.defaultInstance rather than the instance's adLogger, so a
            // logger set with setLogger does not receive this message.
            AdLogger.defaultInstance.log("AditudeWrapper", "Initialization finished with status: $status")
        }
    }
}
