/*
 * Configures the app process for React Native and supplies consent-management callbacks. The host
 * is built when the object is created: the autolinked package list plus six added packages, with
 * Hermes and the new architecture on and developer support off. Startup then sets up native
 * libraries, the OkHttp client factory and Facebook event logging, and finally loads the
 * new-architecture entry point. The InMobi CMP start routine finds its entry method by reflection
 * and passes this object as both the context and the ChoiceCmpCallback. Of the callbacks, only the
 * error callback does anything; it logs the error.
 */
package com.telrator.accuradio

import android.app.Application
import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.ChoiceCmpCallback
import com.inmobi.cmp.core.model.ACData
import com.inmobi.cmp.core.model.GDPRData
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.model.ActionButton
import com.inmobi.cmp.model.ChoiceError
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.NonIABData
import com.inmobi.cmp.model.PingReturn

class MainApplication : Application(), ReactApplication, ChoiceCmpCallback {

    /**
     * Built during field initialisation, before onCreate runs, so getPackages must not depend on
     * anything that onCreate sets up.
     */
    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            // The autolinked packages are copied into a mutable list so that the locally defined
            // packages can be added after them.
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.toMutableList().apply {
                    add(AditudePackage())
                    add(AudioRoutePackage())
                    add(InMobiCMPPackage())
                    add(HttpRequestPackage()) // Add our custom HTTP request module
                    add(UserAgentPackage()) // Add our custom UserAgent module
                    add(PowerManagerPackage()) // Add our custom PowerManager module
                }

            override fun getJSMainModuleName(): String = "index"

            // With developer support off, the JavaScript bundle is loaded from the app's own
            // assets rather than from a development server.
            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = true
            override val isHermesEnabled: Boolean = true
        }

    /**
     * This getter builds the host from applicationContext and reactNativeHost each time it is
     * read.
     */
    override val reactHost: ReactHost
        get() = getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        // This must run before any React Native native code is used, including the load() call at
        // the end of onCreate.
        SoLoader.init(this, OpenSourceMergedSoMapping)
        
        // Set our custom OkHttp client factory
        OkHttpClientProvider.setOkHttpClientFactory(CustomOkHttpClientFactory())
        
        // Initialize Facebook SDK
        FacebookSdk.sdkInitialize(applicationContext)
        // The Facebook SDK has to be initialised before app activation is reported.
        AppEventsLogger.activateApp(this)

        // With default arguments this turns on the new architecture, and it relies on SoLoader
        // having been initialised above.
        load()
    }
    
    private fun initializeInMobiCMP() {
        try {
            Log.d(CMP_TAG, "Initializing InMobi CMP in Application onCreate()")
            Log.d(CMP_TAG, "Package ID: $ACCURADIO_PACKAGE_ID")
            Log.d(CMP_TAG, "P-Code: $ACCURADIO_PCODE")
            
            // Use reflection to find and call the correct method
            val choiceCmpClass = ChoiceCmp::class.java
            // declaredMethods returns only the methods declared on ChoiceCmp itself, not inherited
            // ones, so the search below sees only those.
            val methods = choiceCmpClass.declaredMethods
            
            Log.d(CMP_TAG, "Available methods in ChoiceCmp:")
            methods.forEach { method ->
                Log.d(CMP_TAG, "Method: ${method.name} with parameters: ${method.parameterTypes.contentToString()}")
            }
            
            // Try to find startChoice method with 5 parameters
            val startChoiceMethod = methods.find { method ->
                method.name == "startChoice" && method.parameterTypes.size == 5
            }
            
            // find returns the first method named startChoice with five parameters, in whatever
            // order reflection lists them.
            if (startChoiceMethod != null) {
                Log.d(CMP_TAG, "Found startChoice method with 5 parameters")
                
                // Get the ChoiceStyle parameter type and create instance
                val styleClass = startChoiceMethod.parameterTypes[4]
                // The type of the fifth parameter is read from the method itself, so a style
                // object can be built without naming its class.
                Log.d(CMP_TAG, "ChoiceStyle class found: ${styleClass.name}")
                
                // Try to create a default ChoiceStyle instance, falling back to null
                val defaultStyle = try {
                    // This needs a no-argument constructor; if there is none, the exception is
                    // caught and a null style is passed instead.
                    val defaultConstructor = styleClass.getDeclaredConstructor()
                    val instance = defaultConstructor.newInstance()
                    Log.d(CMP_TAG, "\u2705 Created ChoiceStyle instance using default constructor")
                    instance
                } catch (e: Exception) {
                    Log.w(CMP_TAG, "Failed to create ChoiceStyle with default constructor: ${e.message}")
                    Log.d(CMP_TAG, "Trying with null ChoiceStyle...")
                    null
                }
                
                // Passing a null receiver invokes the method as a static one. The arguments are
                // this Application as context, the package id, the p-code, this object again as
                // callback, and the style.
                startChoiceMethod.invoke(null, this, ACCURADIO_PACKAGE_ID, ACCURADIO_PCODE, this, defaultStyle)
                
                Log.d(CMP_TAG, "\u2705 InMobi CMP initialized successfully from Application using reflection")
            } else {
                // This throw sends the "no matching method" case into the same error log that
                // reflection and invocation failures reach.
                throw Exception("Could not find startChoice method with expected signature")
            }
        } catch (e: Exception) {
            Log.e(CMP_TAG, "\u274c Failed to initialize InMobi CMP in Application: ${e.message}", e)
        }
    }
    
    // ChoiceCmpCallback implementations
    override fun onCmpLoaded(info: PingReturn) {
        // No-op in Application
    }
    
    /**
     * Of all the CMP callbacks here, only this one has an effect, and that effect is a log entry.
     */
    override fun onCmpError(error: ChoiceError) {
        Log.e(CMP_TAG, "Application: CMP error occurred - ${error.toString() ?: "Unknown error"}")
    }
    
    override fun onIABVendorConsentGiven(gdprData: GDPRData) {
        // No-op in Application
    }
    
    override fun onCCPAConsentGiven(consentString: String) {
        // No-op in Application
    }
    
    override fun onUserMovedToOtherState() {
        // No-op in Application
    }
    
    override fun onCMPUIStatusChanged(status: DisplayInfo) {
        // No-op in Application
    }
    
    override fun onGoogleBasicConsentChange(consents: GoogleBasicConsents) {
        // No-op in Application
    }
    
    override fun onGoogleVendorConsentGiven(acData: ACData) {
        // No-op in Application
    }
    
    override fun onReceiveUSRegulationsConsent(usRegulationData: USRegulationData) {
        // No-op in Application
    }
    
    override fun onActionButtonClicked(actionButton: ActionButton) {
        // No-op in Application
    }
    
    override fun onNonIABVendorConsentGiven(nonIABData: NonIABData) {
        // No-op in Application
    }

    /**
     * CMP_TAG labels the CMP log lines, and the package id and p-code are the values handed to
     * startChoice.
     */
    companion object {
        private const val TAG = "MainApplication"
        private const val ACCURADIO_PACKAGE_ID = "com.telrator.accuradio"
        private const val ACCURADIO_PCODE = "YOUR_INMOBI_PCODE"
        private const val CMP_TAG = "InMobiCMP_App"
    }
}
