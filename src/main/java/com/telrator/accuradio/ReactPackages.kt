/*
 * ModulePackage makes a new native module on each createNativeModules call by passing the React
 * context to the given constructor. It takes its view managers from views, which gives none by
 * default. Each subclass below only picks that constructor and, for AditudePackage, a banner view
 * manager.
 */
package com.telrator.accuradio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The native modules and views that MainApplication adds to React Native's packages. */
open class ModulePackage(
    private val module: (ReactApplicationContext) -> NativeModule,
    private val views: () -> List<ViewManager<*, *>> = { emptyList() }
) : ReactPackage {
    // Returns exactly one module, and the package keeps no instance of it.
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(module(context))
    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = views()
}

class AditudePackage : ModulePackage(::AditudeModule, { listOf(AditudeBannerViewManager()) })
class AudioRoutePackage : ModulePackage(::AudioRouteModule)
class InMobiCMPPackage : ModulePackage(::InMobiCMPModule)
class HttpRequestPackage : ModulePackage(::HttpRequestModule)
class UserAgentPackage : ModulePackage(::UserAgentModule)
class PowerManagerPackage : ModulePackage(::PowerManagerModule)
