package com.telrator.accuradio.react

import android.app.Activity
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.MainApplication
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * React Native's host part for the React Native version, without its native runtime or a
 * JavaScript bundle: a React context over the app with an activity in front, and the native
 * modules of MainApplication's package list, as React Native would make them.
 */
class JsSide {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context: ReactApplicationContext = BridgeReactContext(RuntimeEnvironment.getApplication()).apply { onHostResume(activity) }
    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        .invoke(MainApplication().reactNativeHost) as List<ReactPackage>
    /** React Native's own modules (MainReactPackage) are made by name on demand, the others at once. */
    val onDemand = packages.filterIsInstance<BaseReactPackage>().flatMap { it.reactModuleInfoProvider.getReactModuleInfos().keys }
    val modules: Map<String, NativeModule> =
        packages.filter { it !is BaseReactPackage }.flatMap { it.createNativeModules(context) }.associateBy { it.name }

    inline fun <reified T : NativeModule> module(): T = modules.values.filterIsInstance<T>().single()

    /** Calls a module's method as JavaScript does and waits, running the main looper, for its Promise. */
    fun call(method: (JsPromise) -> Unit): JsPromise = JsPromise().also { p ->
        method(p)
        AppHost.waitFor { p.settled }
    }
}
