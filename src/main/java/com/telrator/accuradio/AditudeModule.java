/*
 * Connects JS calls to the static AditudeWrapper API and reports each result through a Promise.
 * initialize configures the SDK and starts it, and the module counts as initialized only once the
 * status callback reports INITIALIZED. The banner and interstitial methods check three things in a
 * fixed order: the initialized flag, then the consent gate, then a current Activity. Only after
 * that do they queue work through AditudeWrapper.cmd, and the promise is settled inside that
 * callback. Consent comes from IAB keys in the app's default SharedPreferences. setConsentRequired
 * turns the gate on or off, and checkConsentStatus reports its inputs.
 */
package com.telrator.accuradio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galvobex.AditudeWrapper;
import com.galvobex.enums.TudeInitializationStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@ReactModule(name = AditudeModule.NAME)
public class AditudeModule extends ReactContextBaseJavaModule {
    public static final String NAME = "AditudeModule";
    private static final String TAG = "AditudeModule";
    /**
     * Only a successful initialization callback sets this to true. The three ad load and show
     * methods check it. pause, resume and destroy do not.
     */
    private boolean isInitialized = false;
    private boolean cmpConsentRequired = true; // Default to requiring consent


    public AditudeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Sends a named event with its map payload to JS listeners through the device event emitter.
     * The addListener and removeListeners stubs below exist for this emitter.
     */
    private void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    /**
     * Rejections use three codes. NO_ACTIVITY and SDK_NOT_FOUND are sent before any wrapper
     * setting is applied. INIT_ERROR comes from a failed status or a thrown exception.
     */
    @ReactMethod
    public void initialize(String apiKey, String appId, String storeUrl, Promise promise) {
        try {
            // A repeat call after success resolves true at once and does not apply the new apiKey,
            // appId or storeUrl.
            if (isInitialized) {
                AditudeLogger.d(TAG, "SDK already initialized, returning true");
                promise.resolve(true);
                return;
            }

            // The SDK is initialized against the current Activity, so a call made while no
            // Activity is attached fails with NO_ACTIVITY.
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AditudeLogger.e(TAG, "No activity available for initialization");
                promise.reject("NO_ACTIVITY", "No activity available");
                return;
            }

            AditudeLogger.d(TAG, "🚀 Starting Aditude SDK initialization...");
            AditudeLogger.d(TAG, "API Key: " + apiKey);
            AditudeLogger.d(TAG, "App ID: " + appId);
            AditudeLogger.d(TAG, "Store URL: " + storeUrl);
            AditudeLogger.d(TAG, "Current Activity: " + currentActivity);

            // Check if AditudeWrapper class is available
            try {
                // The lookup is done by name at runtime, so a missing class is reported as
                // SDK_NOT_FOUND before any AditudeWrapper method is called.
                Class<?> wrapperClass = Class.forName("com.galvobex.AditudeWrapper");
                AditudeLogger.d(TAG, "✅ AditudeWrapper class found: " + wrapperClass);
            } catch (ClassNotFoundException e) {
                AditudeLogger.e(TAG, "❌ AditudeWrapper class not found - SDK not properly included", e);
                promise.reject("SDK_NOT_FOUND", "Aditude SDK not properly included in build");
                return;
            }

            AditudeWrapper.setPublicApiKey(apiKey);
            AditudeLogger.d(TAG, "✅ API Key set");
            AditudeWrapper.setAppId(appId);
            AditudeLogger.d(TAG, "✅ App ID set");
            AditudeWrapper.setStoreUrl(storeUrl);
            AditudeLogger.d(TAG, "✅ Store URL set");

            // Configure optional settings
            AditudeWrapper.setShareGeoLocation(true);
            AditudeWrapper.setNonPersonalizedAdsFlag(false);
            AditudeLogger.d(TAG, "✅ Optional configurations set");

            // Initialize with callback
            AditudeLogger.d(TAG, "Calling AditudeWrapper.initialize...");
            // The status callback settles the promise: only INITIALIZED resolves true and marks the
            // module initialized; any other status rejects, so a later initialize runs again.
            AditudeWrapper.initialize(currentActivity, null, new Function1<TudeInitializationStatus, Unit>() {
                @Override
                public Unit invoke(TudeInitializationStatus status) {
                    AditudeLogger.d(TAG, "✅ Aditude SDK initialization callback executed with status: " + status);
                    if (status != TudeInitializationStatus.INITIALIZED) {
                        promise.reject("INIT_ERROR", "Failed to initialize Aditude SDK: " + status);
                        return null;
                    }
                    isInitialized = true;
                    AditudeLogger.d(TAG, "✅ Aditude SDK initialization completed successfully");
                    promise.resolve(true);
                    return null;
                }
            });

            AditudeLogger.d(TAG, "AditudeWrapper.initialize call completed");

            // Short delay after starting initialization
            try {
                // Blocks the calling thread for 500 ms. An interrupt only shortens the wait.
                Thread.sleep(500);
                AditudeLogger.d(TAG, "Initialization delay completed");
            } catch (InterruptedException e) {
                AditudeLogger.w(TAG, "Initialization delay interrupted: " + e.getMessage());
            }
        } catch (Exception e) {
            AditudeLogger.e(TAG, "❌ Failed to initialize Aditude SDK", e);
            promise.reject("INIT_ERROR", "Failed to initialize Aditude SDK: " + e.getMessage(), e);
        }
    }

    /**
     * Resolves true once the SDK returns a banner object for the slot. The object itself is not
     * kept or returned.
     */
    @ReactMethod
    public void loadBannerAd(ReadableMap params, Promise promise) {
        if (!isInitialized) {
            promise.reject("SDK_NOT_INITIALIZED", "Aditude SDK is not initialized. Call initialize() first.");
            return;
        }

        // Check if user consent is required and granted before loading ads
        if (cmpConsentRequired && !hasValidConsentForAds()) {
            AditudeLogger.w(TAG, "❌ Cannot load banner ad - user consent required but not granted");
            promise.reject("CONSENT_REQUIRED", "User consent is required before loading ads. Please obtain consent through CMP first.");
            return;
        }

        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("NO_ACTIVITY", "No activity available");
            return;
        }

        try {
            // Without an adSlot key in params, the in-content banner slot is used.
            String adSlot = params.hasKey("adSlot") ? params.getString("adSlot") : "pbSlotAndroidIncontent";

            // Load banner ad asynchronously with cmd
            AditudeWrapper.cmd(currentActivity, (wrapper) -> {
                try {
                    if (wrapper.getBannerAd(currentActivity, adSlot) != null) {
                        AditudeLogger.d(TAG, "✅ Banner ad object created successfully for slot: " + adSlot);
                        promise.resolve(true);
                    } else {
                        AditudeLogger.e(TAG, "❌ Banner ad returned null for slot: " + adSlot);
                        promise.reject("LOAD_BANNER_ERROR", "Banner ad returned null for slot: " + adSlot);
                    }
                } catch (Exception e) {
                    AditudeLogger.e(TAG, "❌ Exception in getBannerAd for slot: " + adSlot, e);
                    promise.reject("LOAD_BANNER_ERROR", "Failed to load banner ad: " + e.getMessage(), e);
                }
                // The callback is a Kotlin function returning Unit, so the Java lambda returns
                // null.
                return null;
            });
        } catch (Exception e) {
            promise.reject("LOAD_BANNER_ERROR", "Failed to load banner ad: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the same gates as loadBannerAd but a different default slot. It resolves true as soon
     * as getInterstitialAd returns, without checking the returned value.
     */
    @ReactMethod
    public void loadInterstitialAd(ReadableMap params, Promise promise) {
        if (!isInitialized) {
            promise.reject("SDK_NOT_INITIALIZED", "Aditude SDK is not initialized. Call initialize() first.");
            return;
        }

        // Check if user consent is required and granted before loading ads
        if (cmpConsentRequired && !hasValidConsentForAds()) {
            AditudeLogger.w(TAG, "❌ Cannot load interstitial ad - user consent required but not granted");
            promise.reject("CONSENT_REQUIRED", "User consent is required before loading ads. Please obtain consent through CMP first.");
            return;
        }

        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("NO_ACTIVITY", "No activity available");
            return;
        }

        try {
            String adSlot = params.hasKey("adSlot") ? params.getString("adSlot") : "pbSlotInterstitialBanner";

            // Load interstitial ad asynchronously with cmd
            AditudeWrapper.cmd(currentActivity, (wrapper) -> {
                try {
                    wrapper.getInterstitialAd(adSlot);
                    promise.resolve(true);
                } catch (Exception e) {
                    promise.reject("LOAD_INTERSTITIAL_ERROR", "Failed to load interstitial ad: " + e.getMessage(), e);
                }
                return null;
            });
        } catch (Exception e) {
            promise.reject("LOAD_INTERSTITIAL_ERROR", "Failed to load interstitial ad: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void showInterstitialAd(ReadableMap params, Promise promise) {
        if (!isInitialized) {
            promise.reject("SDK_NOT_INITIALIZED", "Aditude SDK is not initialized. Call initialize() first.");
            return;
        }

        // Check if user consent is required and granted before showing ads
        if (cmpConsentRequired && !hasValidConsentForAds()) {
            AditudeLogger.w(TAG, "❌ Cannot show interstitial ad - user consent required but not granted");
            promise.reject("CONSENT_REQUIRED", "User consent is required before showing ads. Please obtain consent through CMP first.");
            return;
        }

        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("NO_ACTIVITY", "No activity available");
            return;
        }

        try {
            String adSlot = params.hasKey("adSlot") ? params.getString("adSlot") : "pbSlotInterstitialBanner";

            // Show interstitial ad asynchronously with cmd
            AditudeWrapper.cmd(currentActivity, (wrapper) -> {
                try {
                    // If getInterstitialAd returns null, calling render throws a
                    // NullPointerException. The catch below turns it into SHOW_INTERSTITIAL_ERROR.
                    wrapper.getInterstitialAd(adSlot).render(currentActivity);
                    promise.resolve(true);
                } catch (Exception e) {
                    promise.reject("SHOW_INTERSTITIAL_ERROR", "Failed to show interstitial ad: " + e.getMessage(), e);
                }
                return null;
            });
        } catch (Exception e) {
            promise.reject("SHOW_INTERSTITIAL_ERROR", "Failed to show interstitial ad: " + e.getMessage(), e);
        }
    }

    /**
     * pause, resume and destroy skip the initialized and consent checks. With no current Activity
     * they do nothing and still resolve true.
     */
    @ReactMethod
    public void pause(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                AditudeWrapper.pause(currentActivity);
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("PAUSE_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void resume(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                AditudeWrapper.resume(currentActivity);
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("RESUME_ERROR", e.getMessage(), e);
        }
    }

    /**
     * destroy leaves isInitialized unchanged, so a later initialize resolves true at once without
     * calling the wrapper again.
     */
    @ReactMethod
    public void destroy(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                AditudeWrapper.destroy(currentActivity);
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("DESTROY_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Checks if user consent has been obtained for showing ads.
     * Looks at the GDPR TC String and the US Privacy String.
     */
    private boolean hasValidConsentForAds() {
        try {
            // Get app package name for proper SharedPreferences file name
            String packageName = getReactApplicationContext().getPackageName();
            // The packageName + "_preferences" file is the app's default SharedPreferences, where
            // IAB TCF and US Privacy keys are read from.
            SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(
                packageName + "_preferences", Context.MODE_PRIVATE);

            // Check GDPR consent status (EU users)
            String tcString = prefs.getString("IABTCF_TCString", "");
            // If this key holds a value that is not an int, getInt throws. The catch then returns
            // false, which blocks ads while consent is required.
            int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
            // When gdprApplies is 1, an 8-character TC string gives false and an 11-character one
            // gives true. When the key is absent or 0, the result is true whatever the string
            // holds.
            boolean gdprConsent = (gdprApplies == 1) ? (tcString != null && !tcString.isEmpty() && tcString.length() > 10) : true;

            // If GDPR doesn't apply, consent is granted by default
            if (gdprApplies == 1) {
                AditudeLogger.d(TAG, "GDPR applies - TC String present: " + gdprConsent);
            } else {
                AditudeLogger.d(TAG, "GDPR does not apply - consent granted by default");
            }

            // Check US Privacy consent status (US users)
            String usPrivacyString = prefs.getString("IABUSPrivacy_String", "");
            boolean usConsent = true; // Default to true if no US Privacy string
            if (usPrivacyString != null && !usPrivacyString.isEmpty()) {
                // Check if user has opted out (Y = opted out, N = not opted out)
                if (usPrivacyString.length() >= 3) {
                    char optOutStatus = usPrivacyString.charAt(2); // Third character
                    usConsent = (optOutStatus != 'Y');
                    AditudeLogger.d(TAG, "US Privacy String: " + usPrivacyString + ", Opted out: " + (optOutStatus == 'Y'));
                }
            } else {
                AditudeLogger.d(TAG, "No US Privacy String - consent granted by default");
            }

            // An opt-out under either framework is enough to deny consent.
            boolean hasConsent = gdprConsent && usConsent;
            AditudeLogger.d(TAG, "Consent status - GDPR: " + gdprConsent + ", US: " + usConsent + ", Overall: " + hasConsent);

            return hasConsent;
        } catch (Exception e) {
            AditudeLogger.e(TAG, "Error checking consent status: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Gets the current TC String from SharedPreferences
     * TC String provides detailed information about the current TCF consent state
     */
    private String getTCString() {
        try {
            String packageName = getReactApplicationContext().getPackageName();
            SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(
                packageName + "_preferences", Context.MODE_PRIVATE);
            String tcString = prefs.getString("IABTCF_TCString", "");
            AditudeLogger.d(TAG, "Retrieved TC String: " + (tcString.isEmpty() ? "empty" : "present"));
            return tcString;
        } catch (Exception e) {
            AditudeLogger.e(TAG, "Error getting TC String: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Gets the current US Privacy String from SharedPreferences
     * US Privacy String indicates user's opt-out status for US compliance
     */
    private String getUSPrivacyString() {
        try {
            String packageName = getReactApplicationContext().getPackageName();
            SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(
                packageName + "_preferences", Context.MODE_PRIVATE);
            String usPrivacyString = prefs.getString("IABUSPrivacy_String", "");
            AditudeLogger.d(TAG, "Retrieved US Privacy String: " + (usPrivacyString.isEmpty() ? "empty" : "present"));
            return usPrivacyString;
        } catch (Exception e) {
            AditudeLogger.e(TAG, "Error getting US Privacy String: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Sets whether CMP consent is required before loading ads.
     * @param required true if consent is required, false otherwise
     */
    @ReactMethod
    public void setConsentRequired(boolean required, Promise promise) {
        try {
            this.cmpConsentRequired = required;
            AditudeLogger.d(TAG, "Consent requirement set to: " + required);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("CONSENT_CONFIG_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Checks the current consent status and returns detailed consent information.
     */
    @ReactMethod
    public void checkConsentStatus(Promise promise) {
        try {
            boolean hasConsent = hasValidConsentForAds();
            String tcString = getTCString();
            String usPrivacyString = getUSPrivacyString();

            WritableMap result = Arguments.createMap();
            result.putBoolean("hasValidConsent", hasConsent);
            result.putBoolean("consentRequired", cmpConsentRequired);
            result.putString("tcString", tcString);
            result.putString("usPrivacyString", usPrivacyString);
            // For example, with the requirement off and no consent this gives true. With the
            // requirement on and no consent it gives false, which matches the CONSENT_REQUIRED
            // rejection in the load and show methods.
            result.putBoolean("canLoadAds", !cmpConsentRequired || hasConsent);

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("CONSENT_CHECK_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Returning true lets this module replace another native module already registered under the
     * same name instead of causing a registration conflict.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }
}
