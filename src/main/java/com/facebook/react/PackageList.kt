package com.facebook.react

import com.facebook.react.shell.MainReactPackage
import org.devio.rn.splashscreen.SplashScreenReactPackage

/**
 * What React Native's autolinking generates for the React Native version: the core package and
 * the linked libraries' packages (react-native-splash-screen).
 */
class PackageList(private val reactNativeHost: ReactNativeHost) {
    val packages: List<ReactPackage>
        get() = listOf(MainReactPackage(), SplashScreenReactPackage())
}
