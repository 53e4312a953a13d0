/*
 * Bridges the ChoiceCmp consent SDK to React Native JavaScript through promises and device events.
 * startChoice must run first: it finds ChoiceCmp's five-parameter startChoice by reflection and
 * invokes it with the application, package id, pCode, this module as callback and a style object.
 * On success it sets isInitialized, which the three screen-display methods check before calling
 * into ChoiceCmp. SDK callbacks become JS events through sendEvent. The consent getters read IAB
 * keys directly from the app's default SharedPreferences file rather than from the SDK, and
 * getIntFromPrefs accepts integers stored either as ints or as numeric text.
 */
package com.telrator.accuradio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.inmobi.cmp.ChoiceCmp;
import com.inmobi.cmp.ChoiceCmpCallback;
import com.inmobi.cmp.core.model.ACData;
import com.inmobi.cmp.core.model.GDPRData;
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents;
import com.inmobi.cmp.core.model.mspa.USRegulationData;
import com.inmobi.cmp.model.ActionButton;
import com.inmobi.cmp.model.ChoiceError;
import com.inmobi.cmp.model.DisplayInfo;
import com.inmobi.cmp.model.NonIABData;
import com.inmobi.cmp.model.PingReturn;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements ChoiceCmpCallback so that the same instance handed to ChoiceCmp.startChoice receives
 * the SDK's events and forwards each one to JS under an event name chosen in its handler.
 */
public class InMobiCMPModule extends ReactContextBaseJavaModule implements ChoiceCmpCallback {

    /**
     * Logcat tag shared by every log line in this module.
     */
    private static final String TAG = "InMobiCMP";
    /**
     * Name that JS uses to look the module up, returned by getName.
     */
    private static final String NAME = "InMobiCMPModule";

    // AccuRadio default configuration
    private static final String ACCURADIO_PACKAGE_ID = "com.telrator.accuradio";
    /**
     * Fallback pCode used when the JS config has no "pCode" key; getAccuRadioConfig also reports
     * it.
     */
    private static final String ACCURADIO_PCODE = "YOUR_INMOBI_PCODE";

    /**
     * Kept so that sendEvent and the preference readers can reach the JS runtime and the app's
     * SharedPreferences outside of any method call from JS.
     */
    private ReactApplicationContext reactContext;
    /**
     * Becomes true only after the reflective startChoice call returns without throwing. Nothing in
     * this class sets it back to false, and it reflects this module's view rather than any state
     * queried from the SDK.
     */
    private boolean isInitialized = false;
    
    public InMobiCMPModule(ReactApplicationContext reactContext) {
        super(reactContext); // must pass an extension of ReactApplicationContext
        this.reactContext = reactContext;
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Settles the promise exactly once: it resolves true after the SDK start call returns, or
     * rejects with ACTIVITY_NULL, MISSING_CONFIG or INIT_ERROR. A null config throws on hasKey and
     * ends in INIT_ERROR through the outer catch.
     */
    @ReactMethod
    public void startChoice(ReadableMap config, Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                Log.e(TAG, "Current activity is null - cannot start InMobi CMP");
                promise.reject("ACTIVITY_NULL", "Current activity is null");
                return;
            }

            // Get configuration or use AccuRadio defaults
            String packageId = config.hasKey("packageId") ? config.getString("packageId") : ACCURADIO_PACKAGE_ID;
            // A key that is present with a null value yields null here, not the fallback. For
            // example, {} uses both fallbacks, while {"pCode": null} is rejected below.
            String pCode = config.hasKey("pCode") ? config.getString("pCode") : ACCURADIO_PCODE;

            // Validate required parameters
            if (packageId == null || pCode == null) {
                // Reached only when a key was supplied explicitly as null, because both fallbacks
                // are non-null.
                Log.e(TAG, "Missing required configuration: packageId and pCode are required");
                promise.reject("MISSING_CONFIG", "packageId and pCode are required");
                return;
            }

            Log.d(TAG, "Starting InMobi CMP with packageId: " + packageId + ", pCode: " + pCode);

            // Initialize InMobi Choice CMP using reflection
            Log.d(TAG, "Attempting to initialize InMobi CMP using reflection...");

            try {
                // getDeclaredMethods lists only methods declared on ChoiceCmp itself, including
                // non-public ones. The loop logs every overload so that the signature actually
                // present can be seen at runtime.
                Method[] methods = ChoiceCmp.class.getDeclaredMethods();
                Log.d(TAG, "Available methods in ChoiceCmp:");
                for (Method method : methods) {
                    Log.d(TAG, "Method: " + method.getName() + " with parameters: " + Arrays.toString(method.getParameterTypes()));
                }

                // Look for a startChoice method taking 5 parameters
                Method startChoiceMethod = null;
                Class<?> choiceStyleClass = null;
                // Matches on name and arity only, and getDeclaredMethods returns methods in no
                // particular order. If several five-parameter startChoice overloads exist, the
                // first one seen is used.
                for (Method method : methods) {
                    if ("startChoice".equals(method.getName())) {
                        Class<?>[] paramTypes = method.getParameterTypes();
                        if (paramTypes.length == 5) {
                            startChoiceMethod = method;
                            // Taking the style type from the signature lets the code build a style
                            // object without compiling against that class.
                            choiceStyleClass = paramTypes[4]; // Get the ChoiceStyle class from 5th parameter
                            Log.d(TAG, "Found startChoice method with 5 parameters");
                            Log.d(TAG, "ChoiceStyle class found: " + choiceStyleClass.getName());
                            break;
                        }
                    }
                }

                // Both are set together in the loop, so this fires only when no five-parameter
                // startChoice exists. The exception is caught by the catch below, wrapped again,
                // and finally rejected as INIT_ERROR.
                if (startChoiceMethod == null || choiceStyleClass == null) {
                    throw new Exception("Could not find startChoice method with expected signature");
                }

                // Try to create ChoiceStyle instance using default constructor, fall back to null
                Object choiceStyleInstance = null;
                try {
                    // Works only if the class has a no-argument constructor that is accessible
                    // from here. Any failure, such as a missing constructor or an access error,
                    // leaves choiceStyleInstance null, and null is passed to the SDK.
                    choiceStyleInstance = choiceStyleClass.getDeclaredConstructor().newInstance();
                    Log.d(TAG, "✅ Created ChoiceStyle instance using default constructor");
                } catch (Exception e) {
                    Log.w(TAG, "Failed to create ChoiceStyle with default constructor: " + e.getMessage());
                    Log.d(TAG, "Trying with null ChoiceStyle...");
                }

                // Parameters: (application, packageId, pCode, callback, choiceStyle)
                startChoiceMethod.invoke(null, currentActivity.getApplication(), packageId, pCode, this, choiceStyleInstance);

                // Reaching this line means invoke returned normally. Its null receiver requires
                // the matched method to be static. An exception thrown inside the SDK arrives as
                // an InvocationTargetException and is handled by the catch below.
                Log.d(TAG, "✅ InMobi CMP initialized successfully using reflection");

            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to initialize InMobi CMP using reflection: " + e.getMessage());
                e.printStackTrace();
                // Rethrowing skips the isInitialized assignment, so later display calls are
                // rejected with NOT_INITIALIZED.
                throw new Exception("Failed to start CMP: " + e.getMessage());
            }

            // Set only after a successful invoke, which makes it the gate checked by
            // forceDisplayUI, showCCPAScreen and showUSRegulationScreen.
            isInitialized = true;

            Log.d(TAG, "InMobi CMP startChoice called successfully");
            // Resolving true reports only that the start call returned. Load, UI and consent
            // results come back later through the callback methods below as JS events.
            promise.resolve(true);

        } catch (Exception e) {
            Log.e(TAG, "Failed to start InMobi CMP: " + e.getMessage(), e);
            promise.reject("INIT_ERROR", "Failed to start CMP: " + e.getMessage());
        }
    }

    /**
     * Needs both a current activity and a prior successful startChoice. Otherwise it rejects with
     * ACTIVITY_NULL or NOT_INITIALIZED before touching the SDK, and any SDK exception becomes
     * DISPLAY_ERROR.
     */
    @ReactMethod
    public void forceDisplayUI(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                Log.e(TAG, "Current activity is null - cannot force display UI");
                promise.reject("ACTIVITY_NULL", "Current activity is null");
                return;
            }

            if (!isInitialized) {
                Log.e(TAG, "CMP not initialized - call startChoice first");
                promise.reject("NOT_INITIALIZED", "CMP not initialized. Call startChoice first.");
                return;
            }

            Log.d(TAG, "Force displaying InMobi CMP UI");
            ChoiceCmp.forceDisplayUI(currentActivity);
            promise.resolve(true);

        } catch (Exception e) {
            Log.e(TAG, "Error forcing display UI: " + e.getMessage(), e);
            promise.reject("DISPLAY_ERROR", "Error displaying CMP UI: " + e.getMessage());
        }
    }

    /**
     * Uses the same two preconditions as forceDisplayUI, and SDK failures are rejected as
     * CCPA_ERROR.
     */
    @ReactMethod
    public void showCCPAScreen(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                Log.e(TAG, "Current activity is null - cannot show CCPA screen");
                promise.reject("ACTIVITY_NULL", "Current activity is null");
                return;
            }

            if (!isInitialized) {
                Log.e(TAG, "CMP not initialized - cannot show CCPA screen");
                promise.reject("NOT_INITIALIZED", "CMP not initialized");
                return;
            }

            Log.d(TAG, "Showing CCPA screen");
            ChoiceCmp.showCCPAScreen(currentActivity);
            promise.resolve(true);

        } catch (Exception e) {
            Log.e(TAG, "Error showing CCPA screen: " + e.getMessage(), e);
            promise.reject("CCPA_ERROR", "Error showing CCPA screen: " + e.getMessage());
        }
    }

    /**
     * Uses the same preconditions as forceDisplayUI, and SDK failures are rejected as MSPA_ERROR.
     */
    @ReactMethod
    public void showUSRegulationScreen(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                Log.e(TAG, "Current activity is null - cannot show US Regulation screen");
                promise.reject("ACTIVITY_NULL", "Current activity is null");
                return;
            }

            if (!isInitialized) {
                Log.e(TAG, "CMP not initialized - cannot show US Regulation screen");
                promise.reject("NOT_INITIALIZED", "CMP not initialized");
                return;
            }

            Log.d(TAG, "Showing US Regulation (MSPA) screen");
            ChoiceCmp.showUSRegulationScreen(currentActivity);
            promise.resolve(true);

        } catch (Exception e) {
            Log.e(TAG, "Error showing US Regulation screen: " + e.getMessage(), e);
            promise.reject("MSPA_ERROR", "Error showing MSPA screen: " + e.getMessage());
        }
    }

    /**
     * Does not check isInitialized; it reads whatever is stored. A missing key resolves to ""
     * rather than null, so JS always receives a string.
     */
    @ReactMethod
    public void getTCString(Promise promise) {
        try {
            // Get TC String using proper SharedPreferences access
            String packageName = reactContext.getPackageName();
            // packageName + "_preferences" is the file name Android uses for default shared
            // preferences, which is where the IAB keys read below are stored.
            SharedPreferences prefs = reactContext.getSharedPreferences(packageName + "_preferences", Activity.MODE_PRIVATE);
            String tcString = prefs.getString("IABTCF_TCString", "");

            Log.d(TAG, "Retrieved TC String: " + (tcString.isEmpty() ? "empty" : "present"));
            promise.resolve(tcString);

        } catch (Exception e) {
            Log.e(TAG, "Error getting TC String: " + e.getMessage(), e);
            promise.reject("TC_STRING_ERROR", "Error getting TC String: " + e.getMessage());
        }
    }

    /**
     * Same storage path as getTCString, reading the IABUSPrivacy_String key. A missing value
     * resolves to "".
     */
    @ReactMethod
    public void getUSPrivacyString(Promise promise) {
        try {
            // Get US Privacy String using preferences access
            String packageName = reactContext.getPackageName();
            SharedPreferences prefs = reactContext.getSharedPreferences(packageName + "_preferences", Activity.MODE_PRIVATE);
            String usPrivacyString = prefs.getString("IABUSPrivacy_String", "");

            Log.d(TAG, "Retrieved US Privacy String: " + (usPrivacyString.isEmpty() ? "empty" : "present"));
            promise.resolve(usPrivacyString);

        } catch (Exception e) {
            Log.e(TAG, "Error getting US Privacy String: " + e.getMessage(), e);
            promise.reject("US_PRIVACY_ERROR", "Error getting US Privacy String: " + e.getMessage());
        }
    }

    /**
     * Combines both consent strings, three IAB integers and the module flag into one map. Reading
     * the integers through getIntFromPrefs can rewrite a malformed stored value to 0 as a side
     * effect.
     */
    @ReactMethod
    public void getConsentStatus(Promise promise) {
        try {
            // Get current consent status using SharedPreferences
            String packageName = reactContext.getPackageName();
            SharedPreferences prefs = reactContext.getSharedPreferences(packageName + "_preferences", Activity.MODE_PRIVATE);

            // Map keys are camel-cased for JS and differ from the IAB preference keys. For
            // example, IABTCF_CmpSdkID becomes cmpSdkId.
            WritableMap result = Arguments.createMap();

            String tcString = prefs.getString("IABTCF_TCString", "");
            String usPrivacyString = prefs.getString("IABUSPrivacy_String", "");

            result.putString("tcString", tcString);
            result.putString("usPrivacyString", usPrivacyString);

            // Handle integer values that might be stored as strings or numbers
            result.putInt("gdprApplies", getIntFromPrefs(prefs, "IABTCF_gdprApplies", 0));
            result.putInt("cmpSdkId", getIntFromPrefs(prefs, "IABTCF_CmpSdkID", 0));
            result.putInt("cmpSdkVersion", getIntFromPrefs(prefs, "IABTCF_CmpSdkVersion", 0));
            // Reports this module's flag, so it can be false even when consent strings from an
            // earlier run are stored.
            result.putBoolean("initialized", isInitialized);

            // Reads the preference a second time just for the log. This can trigger the parse and
            // repair path in getIntFromPrefs again.
            Log.d(TAG, "Retrieved consent status - GDPR applies: " + getIntFromPrefs(prefs, "IABTCF_gdprApplies", 0));
            promise.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Error getting consent status: " + e.getMessage(), e);
            promise.reject("CONSENT_STATUS_ERROR", "Error getting consent status: " + e.getMessage());
        }
    }
    
    /**
     * Returns the fallback packageId and pCode that startChoice would use, together with the
     * current isInitialized value.
     */
    @ReactMethod
    public void getAccuRadioConfig(Promise promise) {
        try {
            WritableMap config = Arguments.createMap();
            config.putString("packageId", ACCURADIO_PACKAGE_ID);
            config.putString("pCode", ACCURADIO_PCODE);
            config.putBoolean("initialized", isInitialized);
            
            promise.resolve(config);
        } catch (Exception e) {
            Log.e(TAG, "Error getting AccuRadio config: " + e.getMessage(), e);
            promise.reject("CONFIG_ERROR", "Error getting AccuRadio config: " + e.getMessage());
        }
    }
    
    /**
     * Passes the same promise straight to startChoice. startChoice settles it on every path,
     * including a null config, so this method adds only a log line.
     */
    @ReactMethod
    public void initializeForAditude(ReadableMap config, Promise promise) {
        try {
            Log.d(TAG, "🔗 Initializing InMobi CMP for Aditude SDK integration");

            // Start CMP with AccuRadio configuration
            this.startChoice(config, promise);

        } catch (Exception e) {
            Log.e(TAG, "Error initializing CMP for Aditude: " + e.getMessage(), e);
            promise.reject("INIT_ERROR", "Error initializing CMP for Aditude: " + e.getMessage());
        }
    }

    // MARK: - InMobi Callback Methods
    
    @Override
    public void onCCPAConsentGiven(String consentString) {
        // Forwards the SDK's consent string under the key "consentString"; the value may be null.
        Log.d(TAG, "CCPA consent given");
        WritableMap params = Arguments.createMap();
        params.putString("consentString", consentString);
        sendEvent("onCCPAConsentGiven", params);
    }

    /**
     * A null error still emits an event, with "Unknown CMP error" as the message, so JS listeners
     * always receive an errorMessage.
     */
    @Override
    public void onCmpError(ChoiceError choiceError) {
        Log.e(TAG, "CMP error: " + (choiceError != null ? choiceError.toString() : "Unknown error"));
        WritableMap params = Arguments.createMap();
        params.putString("errorMessage", choiceError != null ? choiceError.toString() : "Unknown CMP error");
        sendEvent("onCmpError", params);
    }

    /**
     * Sends pingReturn only as its toString text under "info"; a null value yields an empty map.
     */
    @Override
    public void onCmpLoaded(@Nullable PingReturn pingReturn) {
        Log.d(TAG, "CMP loaded successfully");
        WritableMap params = Arguments.createMap();
        if (pingReturn != null) {
            params.putString("info", pingReturn.toString());
        }
        sendEvent("onCmpLoaded", params);
    }

    /**
     * As with onCmpLoaded, the display info arrives in JS only as text under "status", or as an
     * empty map when it is null.
     */
    @Override
    public void onCMPUIStatusChanged(@Nullable DisplayInfo displayInfo) {
        Log.d(TAG, "CMP UI status changed");
        WritableMap params = Arguments.createMap();
        if (displayInfo != null) {
            params.putString("status", displayInfo.toString());
        }
        sendEvent("onCMPUIStatusChanged", params);
    }

    /**
     * Emits the event with an empty map, so JS learns only that the change happened.
     */
    @Override
    public void onGoogleBasicConsentChange(GoogleBasicConsents googleBasicConsents) {
        Log.d(TAG, "Google Basic Consent changed");
        WritableMap params = Arguments.createMap();
        sendEvent("onGoogleBasicConsentChange", params);
    }

    /**
     * Only the AC string is forwarded, under "acString"; a null acData yields an empty map.
     */
    @Override
    public void onGoogleVendorConsentGiven(@Nullable ACData acData) {
        Log.d(TAG, "Google vendor consent given");
        WritableMap params = Arguments.createMap();
        if (acData != null) {
            params.putString("acString", acData.getAcString());
        }
        sendEvent("onGoogleVendorConsentGiven", params);
    }

    /**
     * Emits under the name "onGDPRConsentGiven", not the callback's own name. A null gdprData
     * produces an empty map.
     */
    @Override
    public void onIABVendorConsentGiven(GDPRData gdprData) {
        Log.d(TAG, "IAB vendor consent given");
        WritableMap params = Arguments.createMap();
        if (gdprData != null) {
            params.putString("tcString", gdprData.getTcString());
            try {
                // Any exception from reading or unboxing the flag is caught, and the event then
                // reports true.
                params.putBoolean("gdprApplies", gdprData.getGdprApplies());
            } catch (Exception e) {
                // Handle null gdprApplies value
                params.putBoolean("gdprApplies", true); // Default to true
            }
        }
        sendEvent("onGDPRConsentGiven", params);
    }

    @Override
    public void onNonIABVendorConsentGiven(NonIABData nonIABData) {
        // Emits "onNonIABConsentUpdated" with an empty map; the non-IAB data is not forwarded.
        Log.d(TAG, "Non-IAB vendor consent given");
        WritableMap params = Arguments.createMap();
        sendEvent("onNonIABConsentUpdated", params);
    }

    /**
     * Forwards only the GPP string, under "gppString", and emits under
     * "onUSRegulationsConsentUpdated".
     */
    @Override
    public void onReceiveUSRegulationsConsent(USRegulationData usRegulationData) {
        Log.d(TAG, "US Regulations consent received");
        WritableMap params = Arguments.createMap();
        if (usRegulationData != null) {
            params.putString("gppString", usRegulationData.getGppString());
        }
        sendEvent("onUSRegulationsConsentUpdated", params);
    }

    @Override
    public void onUserMovedToOtherState() {
        Log.d(TAG, "User moved to other state");
        // Passes null as the payload; emit accepts a missing argument.
        sendEvent("onUserMovedToOtherState", null);
    }

    /**
     * Emits "onActionButtonTapped", sending the button only as its toString text.
     */
    @Override
    public void onActionButtonClicked(ActionButton actionButton) {
        Log.d(TAG, "Action button clicked");
        WritableMap params = Arguments.createMap();
        if (actionButton != null) {
            params.putString("button", actionButton.toString());
        }
        sendEvent("onActionButtonTapped", params);
    }

    // MARK: - Helper Methods
    
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        // Events raised while no JS runtime is active are dropped, not queued, so an SDK callback
        // that fires before the bridge is ready is lost.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Safely get an integer value from SharedPreferences, handling both String and Integer types
     * @param prefs SharedPreferences instance
     * @param key The preference key
     * @param defaultValue Default value to return if key not found or parsing fails
     * @return The integer value or default value
     */
    private int getIntFromPrefs(SharedPreferences prefs, String key, int defaultValue) {
        // getInt throws ClassCastException when the key holds another type, and returns the
        // default when the key is absent. For example, a stored "1" parses to 1. A stored "abc",
        // Boolean or Long fails the second read, gets overwritten with defaultValue, and that
        // default is returned.
        try {
            // First try to get as int directly
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            // If it's stored as String, try to parse it
            try {
                // The default is turned into text so that this read cannot fail on an absent key.
                String stringValue = prefs.getString(key, String.valueOf(defaultValue));
                return Integer.parseInt(stringValue);
            } catch (Exception parseException) {
                // If parsing fails, return default and fix the data
                Log.w(TAG, "Failed to parse " + key + " as integer, using default: " + defaultValue);
                // Fix the corrupted data by storing it as proper integer
                prefs.edit().putInt(key, defaultValue).apply();
                // The value was already rewritten as an int above, so later calls take the getInt
                // path without an exception.
                return defaultValue;
            }
        }
    }

    /**
     * Clear potentially corrupted consent data from SharedPreferences
     */
    @ReactMethod
    public void clearCorruptedConsentData(Promise promise) {
        // Overwrites only the three integer keys with 0 and leaves the TC and US privacy strings
        // in place. apply updates memory at once and writes to disk in the background, so the
        // promise resolves before the disk write finishes.
        try {
            String packageName = reactContext.getPackageName();
            SharedPreferences prefs = reactContext.getSharedPreferences(packageName + "_preferences", Activity.MODE_PRIVATE);

            // Reset IAB integer values that might be corrupted
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("IABTCF_gdprApplies", 0);
            editor.putInt("IABTCF_CmpSdkID", 0);
            editor.putInt("IABTCF_CmpSdkVersion", 0);
            editor.apply();

            Log.d(TAG, "Cleared potentially corrupted consent data");
            promise.resolve(true);

        } catch (Exception e) {
            Log.e(TAG, "Error clearing corrupted consent data: " + e.getMessage(), e);
            promise.reject("CLEAR_ERROR", "Error clearing corrupted consent data: " + e.getMessage());
        }
    }

    // Required methods for NativeEventEmitter
    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    /**
     * sendEvent does not consult listener counts, so these only satisfy the calls that
     * NativeEventEmitter makes.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }
}
