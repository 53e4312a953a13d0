/*
 * Builds a JsSide over the app, picks native modules by type from its module map and calls each
 * the way JavaScript would, printing every settled JsPromise. Consent values are written into the
 * default preferences between ad calls, so the same loadBannerAd call is seen under different
 * consent states. The banner view manager is then driven inside a real activity until it adds an
 * ad view. It prints rather than asserts, and stops the AppHost server at the end.
 */
package com.telrator.accuradio.react

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.telrator.accuradio.AditudeBannerViewManager
import com.telrator.accuradio.AditudeModule
import com.telrator.accuradio.AditudePackage
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.AudioRouteModule
import com.telrator.accuradio.HttpRequestModule
import com.telrator.accuradio.InMobiCMPModule
import com.telrator.accuradio.PowerManagerModule
import com.telrator.accuradio.UserAgentModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The React Native version's example (README): its native modules, taken from MainApplication's
 * package list, called as its JavaScript would, printing what each Promise gives. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeExample {

    @Test
    fun run() {
        AppHost.start()
        val js = JsSide()
        println("packages: ${js.packages.map { it.javaClass.simpleName }}")
        // onDemand counts module names a BaseReactPackage would make lazily; modules holds only
        // the eagerly made ones, so the two are reported apart.
        println("modules: ${js.modules.keys.sorted()}; on demand: ${js.onDemand.size} of React Native's own")

        // module<T>() uses single(), so it throws unless exactly one module has that type.
        val userAgent = js.module<UserAgentModule>()
        println("UserAgentModule.getDefaultUserAgent: ${userAgent.defaultUserAgent}")
        // buildUserAgent returns its value directly, so it is printed without a Promise.
        val built = userAgent.buildUserAgent("2.4.8")
        println("UserAgentModule.buildUserAgent(2.4.8): $built")
        userAgent.setDefaultUserAgent(built)
        println("UserAgentModule.getDefaultUserAgent after set: ${userAgent.defaultUserAgent}")

        val http = js.module<HttpRequestModule>()
        for (url in listOf("https://www.radio-service.example/c/m/json/browser", "https://www.radio-service.example/c/m/json/none")) {
            val p = js.call { http.makeRequest(url, JavaOnlyMap.of("Accept", "application/json"), it) }
            // Cut to 160 characters so a long reply body does not flood the output.
            println("HttpRequestModule.makeRequest($url): ${p.toString().take(160)}")
        }

        val power = js.module<PowerManagerModule>()
        // A method taking only a Promise fits call as a method reference.
        println("PowerManagerModule.isIgnoringBatteryOptimizations: ${js.call(power::isIgnoringBatteryOptimizations)}")
        println("PowerManagerModule.requestBatteryOptimizationExemption: ${js.call(power::requestBatteryOptimizationExemption)}")
        // Shows the intent, if any, that the exemption request started on the application; null
        // means none.
        println("  started: ${shadowOf(js.context.applicationContext as android.app.Application).nextStartedActivity}")
        println("PowerManagerModule.openBatteryOptimizationSettings: ${js.call(power::openBatteryOptimizationSettings)}")

        val audio = js.module<AudioRouteModule>()
        println("AudioRouteModule.getCurrentAudioRoute: ${js.call(audio::getCurrentAudioRoute)}")
        println("AudioRouteModule.getAudioDeviceInfo: ${js.call(audio::getAudioDeviceInfo)}")
        println("AudioRouteModule.isBluetoothEnabled: ${js.call(audio::isBluetoothEnabled)}")

        val cmp = js.module<InMobiCMPModule>()
        println("InMobiCMPModule.getConsentStatus: ${js.call(cmp::getConsentStatus)}")
        println("InMobiCMPModule.forceDisplayUI: ${js.call(cmp::forceDisplayUI)}")
        println("InMobiCMPModule.startChoice: ${js.call { cmp.startChoice(JavaOnlyMap(), it) }}")
        // forceDisplayUI is called before and after startChoice so the two prints show whether
        // starting the choice changes its outcome.
        println("InMobiCMPModule.forceDisplayUI: ${js.call(cmp::forceDisplayUI)}")
        println("InMobiCMPModule.getAccuRadioConfig: ${js.call(cmp::getAccuRadioConfig)}")

        val ads = js.module<AditudeModule>()
        // The same slot map is reused for every banner request below, so only the stored consent
        // values differ between them.
        val slot = JavaOnlyMap.of("adSlot", "pbSlotAndroidIncontent")
        println("AditudeModule.loadBannerAd: ${js.call { ads.loadBannerAd(slot, it) }}")
        println("AditudeModule.initialize: ${js.call { ads.initialize("YOUR_API_KEY", "YOUR_APP_ID", "https://play.example/app", it) }}")
        // Writes into packageName_preferences, the file PreferenceManager uses by default, where
        // the IAB TCF standard keeps its IABTCF_ keys; a gdprApplies of 1 marks GDPR as applying.
        js.context.getSharedPreferences("${js.context.packageName}_preferences", 0).edit()
            .putInt("IABTCF_gdprApplies", 1).commit()
        println("AditudeModule.checkConsentStatus: ${js.call(ads::checkConsentStatus)}")
        println("AditudeModule.loadBannerAd: ${js.call { ads.loadBannerAd(slot, it) }}")
        // A consent string is then added, so the third banner call runs with both values stored.
        js.context.getSharedPreferences("${js.context.packageName}_preferences", 0).edit()
            .putString("IABTCF_TCString", "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA").commit()
        println("AditudeModule.checkConsentStatus: ${js.call(ads::checkConsentStatus)}")
        println("AditudeModule.loadBannerAd: ${js.call { ads.loadBannerAd(slot, it) }}")
        println("AditudeModule.loadInterstitialAd: ${js.call { ads.loadInterstitialAd(JavaOnlyMap(), it) }}")

        // The view manager comes from the package's own createViewManagers list, as React Native
        // would obtain it.
        val manager = js.packages.filterIsInstance<AditudePackage>().single().createViewManagers(js.context)
            .filterIsInstance<AditudeBannerViewManager>().single()
        // A ThemedReactContext over the activity gives the view a real window once it is set as
        // content below.
        val banner = manager.createView(1, ThemedReactContext(js.context, js.activity), null, null, null)
        manager.updateProperties(banner, ReactStylesDiffMap(JavaOnlyMap.of("adSlot", "pbSlotAndroidIncontent")))
        js.activity.setContentView(banner)
        // Gives the banner a bounded wait to add a child; the count is printed whether or not one
        // appeared.
        AppHost.waitFor(3_000) { banner.childCount > 0 }
        println("AditudeBannerView adSlot prop: ${banner.childCount} ad view(s) in the banner")
        // Events show up only in the log, so lines under the AditudeSDK tag that mention Emitting
        // event are printed, each cut to the part after "event: ".
        ShadowLog.getLogsForTag("AditudeSDK").map { it.msg }.filter { "Emitting event" in it }.forEach { println("  event ${it.substringAfter("event: ")}") }
        AppHost.server.stop()
    }
}
