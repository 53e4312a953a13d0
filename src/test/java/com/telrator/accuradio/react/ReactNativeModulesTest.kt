/*
 * Drives the app's React Native bridge modules from the JVM the way JavaScript would. A JsSide
 * helper hands out each module. Its call passes a callback `it` into the module method and returns
 * what that call was settled with: assertions read `value` on success and `code` or `message` on
 * rejection. Each test gets a fresh JsSide after AppHost.start and exercises one module. Consent
 * is fed to the consent and ad modules by writing IABTCF and IABUSPrivacy keys straight into the
 * default-named shared preferences. Banner results arrive asynchronously, so those checks poll
 * with AppHost.waitFor.
 */
package com.telrator.accuradio.react

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.galvobex.AditudeWrapper
import com.galvobex.adConfigs.BannerAdConfig
import com.galvobex.adTypes.BannerAd
import com.galvobex.enums.BannerType
import com.galvobex.internal.AditudeWrapperImpl
import com.galvobex.internal.InitializationState
import com.galvobex.view.BannerAdView
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.telrator.accuradio.AditudeBannerView
import com.telrator.accuradio.AditudeBannerViewManager
import com.telrator.accuradio.AditudeModule
import com.telrator.accuradio.AditudePackage
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.AudioRouteModule
import com.telrator.accuradio.HttpRequestModule
import com.telrator.accuradio.InMobiCMPModule
import com.telrator.accuradio.PowerManagerModule
import com.telrator.accuradio.UserAgentModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The React Native version's native modules, from MainApplication's package list, doing their jobs for JavaScript. */
@RunWith(RobolectricTestRunner::class)
class ReactNativeModulesTest {
    /**
     * Rebuilt in setUp for every test, so no test reuses another's JsSide.
     */
    private lateinit var js: JsSide
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Uses the same file name as PreferenceManager's default preferences (package name plus
     * _preferences), which is where the modules under test read the IABTCF and IABUSPrivacy keys.
     */
    private val prefs get() = app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        AppHost.start()
        js = JsSide()
    }

    @Test
    fun userAgentBuiltAndSetIsTheDefault() {
        val agent = js.module<UserAgentModule>()
        // The built agent must carry the platform release, manufacturer and model inside its
        // parentheses and end with the version passed in, here /2.4.8.
        val built = agent.buildUserAgent("2.4.8")
        assertTrue(built, built.contains("Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})") && built.endsWith("/2.4.8"))
        agent.setDefaultUserAgent(built)
        assertEquals(built, agent.defaultUserAgent)
    }

    @Test
    fun httpRequestReachesTheRadioServiceAndRejectsOtherAnswers() {
        val http = js.module<HttpRequestModule>()
        // A successful request resolves with the response body as a String, here JSON beginning
        // with status ok.
        val ok = js.call { http.makeRequest("https://www.radio-service.example/c/m/json/browser", JavaOnlyMap(), it) }
        assertTrue(ok.toString(), (ok.value as String).startsWith("{\"status\":\"ok\""))
        // An unknown path answers 404, which rejects with code HTTP_ERROR and message "HTTP 404"
        // instead of resolving; a null second argument is accepted.
        val missing = js.call { http.makeRequest("https://www.radio-service.example/c/m/json/none", null, it) }
        assertEquals("HTTP_ERROR" to "HTTP 404", missing.code to missing.message)
    }

    @Test
    fun batteryExemptionIsAskedOfTheSystemUntilGranted() {
        val power = js.module<PowerManagerModule>()
        // The app starts without the exemption, so the check resolves false, yet the request still
        // resolves true after launching the system settings screen.
        assertEquals(false, js.call(power::isIgnoringBatteryOptimizations).value)
        assertEquals(true, js.call(power::requestBatteryOptimizationExemption).value)
        // nextStartedActivity also removes the intent from the queue, which the final assertNull
        // relies on.
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:${app.packageName}", asked.action to asked.dataString)
        // Once the shadow PowerManager reports the exemption, the request resolves true without
        // starting anything.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, js.call(power::isIgnoringBatteryOptimizations).value)
        assertEquals(true, js.call(power::requestBatteryOptimizationExemption).value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun audioRouteFollowsTheOutputs() {
        val audio = js.module<AudioRouteModule>()
        fun output() = (js.call(audio::getCurrentAudioRoute).value as ReadableMap).getString("outputDevice")
        // With nothing connected the route is earpiece. A wired headset overrides it. Bluetooth
        // A2DP then overrides the headset, which is still on because its flag is never cleared.
        assertEquals("earpiece", output())
        val manager = app.getSystemService(AudioManager::class.java)
        @Suppress("DEPRECATION") manager.isWiredHeadsetOn = true
        assertEquals("wired_headset", output())
        @Suppress("DEPRECATION") manager.isBluetoothA2dpOn = true
        assertEquals("bluetooth", output())
    }

    @Test
    fun cmpScreensNeedStartChoiceAndConsentStatusReadsTheStoredValues() {
        val cmp = js.module<InMobiCMPModule>()
        // Before startChoice has run, forceDisplayUI rejects with NOT_INITIALIZED; after it
        // resolves true, the CCPA screen can be shown.
        assertEquals("NOT_INITIALIZED", js.call(cmp::forceDisplayUI).code)
        assertEquals(true, js.call { cmp.startChoice(JavaOnlyMap(), it) }.value)
        assertEquals(true, js.call(cmp::showCCPAScreen).value)
        // commit writes synchronously before the status is read; gdprApplies is stored as the
        // string "1" and comes back as the int 1.
        prefs.edit().putString("IABTCF_gdprApplies", "1").putString("IABTCF_TCString", "CPtcstring01").commit()
        val status = js.call(cmp::getConsentStatus).value as ReadableMap
        assertEquals(1 to "CPtcstring01", status.getInt("gdprApplies") to status.getString("tcString"))
        assertTrue(status.getBoolean("initialized"))
    }

    @Test
    fun aditudeLoadsAdsOnceInitialisedAndConsented() {
        val ads = js.module<AditudeModule>()
        // The same slot map is reused for every load; only the SDK state and the stored consent
        // change between attempts.
        val slot = JavaOnlyMap.of("adSlot", "pbSlotAndroidIncontent")
        // An empty first argument makes initialize reject with INIT_ERROR, and the following load
        // is refused with SDK_NOT_INITIALIZED.
        assertEquals("INIT_ERROR", js.call { ads.initialize("", "YOUR_APP_ID", "https://play.example/app", it) }.code)
        assertEquals("SDK_NOT_INITIALIZED", js.call { ads.loadBannerAd(slot, it) }.code)
        assertEquals(true, js.call { ads.initialize("YOUR_API_KEY", "YOUR_APP_ID", "https://play.example/app", it) }.value)
        // Here gdprApplies is written as an int; with it set and no TC string stored, loading is
        // refused with CONSENT_REQUIRED.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit()
        assertEquals("CONSENT_REQUIRED", js.call { ads.loadBannerAd(slot, it) }.code)
        // A TC string alone is not enough: with IABUSPrivacy_String at 1YYN the load is still
        // refused, and only after changing it to 1YNN does loadBannerAd resolve true.
        prefs.edit().putString("IABTCF_TCString", "CPtcstring01").putString("IABUSPrivacy_String", "1YYN").commit()
        assertEquals("CONSENT_REQUIRED", js.call { ads.loadBannerAd(slot, it) }.code)
        prefs.edit().putString("IABUSPrivacy_String", "1YNN").commit()
        assertEquals(true, js.call { ads.loadBannerAd(slot, it) }.value)
    }

    /**
     * Initialises with the same arguments as the successful call above; the banner tests ignore
     * its result.
     */
    private fun initialize() = js.call { js.module<AditudeModule>().initialize("YOUR_API_KEY", "YOUR_APP_ID", "https://play.example/app", it) }

    private fun bannerView(): AditudeBannerView {
        // Gets the manager the way React Native would, from AditudePackage in JsSide's package
        // list; single() throws if none or more than one is registered.
        val manager = js.packages.filterIsInstance<AditudePackage>().single().createViewManagers(js.context)
            .filterIsInstance<AditudeBannerViewManager>().single()
        // ThemedReactContext pairs the React context with the activity the banner is shown in.
        val banner = manager.createView(1, ThemedReactContext(js.context, js.activity), null, null, null)
        // Setting adSlot through updateProperties, as a JS prop diff would, is what gives the view
        // a slot to load.
        manager.updateProperties(banner, ReactStylesDiffMap(JavaOnlyMap.of("adSlot", "pbSlotAndroidIncontent")))
        js.activity.setContentView(banner)
        return banner
    }

    @Test
    fun bannerViewLoadsTheAdOfItsSlotProp() {
        initialize()
        val banner = bannerView()
        // Passes once the banner holds exactly one child and that child is an AdManagerAdView,
        // waiting up to 5000 ms.
        assertTrue(AppHost.waitFor(5_000) { banner.childCount == 1 && banner.getChildAt(0) is AdManagerAdView })
    }

    @Test
    fun bannerViewLoadsOnceWhenTheSdkInitialisesAfterItsTimeout() {
        (AditudeWrapper.instance as AditudeWrapperImpl).initializationState.set(InitializationState.NotInitialized)
        val banner = bannerView()
        // A condition that is never true makes waitFor just wait 2500 ms, past the banner's own
        // wait for the SDK, before initialising.
        AppHost.waitFor(2_500) { false }
        initialize()
        assertTrue(AppHost.waitFor(6_000) { banner.childCount == 1 })
        AppHost.waitFor(1_000) { false }
        // Exactly one tude.getBannerAd line must be logged, so the late initialisation and the
        // timed-out wait do not both load.
        assertEquals(1, ShadowLog.getLogsForTag("AditudeSDK").count { "Calling tude.getBannerAd" in it.msg })
    }

    @Test
    fun bannerAdHoldsEachPreloadUntilLoadAndItsViewReloads() {
        val config = BannerAdConfig("pbSlotAndroidIncontent", BannerType.FIXED, 320, 50)
        val ad = BannerAd(js.activity, config)
        js.activity.setContentView(ad.adView!!)
        var loads = 0
        ad.onAdLoaded = { loads++ }
        // One preload followed by load must deliver exactly one onAdLoaded within 3 s.
        ad.preload()
        ad.load()
        assertTrue(AppHost.waitFor(3_000) { loads == 1 })
        // A second preload followed by refresh must deliver nothing within 1.5 s and leave
        // preloading false; only the next load delivers it, taking loads to 2.
        ad.preload()
        ad.refresh()
        AppHost.waitFor(1_500) { loads > 1 }
        assertEquals(1 to false, loads to ad.preloading)
        ad.load()
        assertTrue(AppHost.waitFor(3_000) { loads == 2 })

        // The view shares the same counter, so its two loads take it from 2 to 3, then to 4.
        val view = BannerAdView(js.activity, config)
        js.activity.setContentView(view)
        view.onAdLoaded = { loads++ }
        view.load()
        assertTrue(AppHost.waitFor(3_000) { loads == 3 })
        view.load()
        assertTrue(AppHost.waitFor(3_000) { loads == 4 })
        // A reload replaces the ad rather than stacking it, so the view still has one child.
        assertEquals(1, view.childCount)
    }
}
