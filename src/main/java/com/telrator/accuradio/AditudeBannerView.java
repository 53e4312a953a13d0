/*
 * A React Native FrameLayout that shows one banner for a named slot. setAdSlot starts loadAd,
 * which checks stored consent values, then asks the wrapper SDK's cmd callback for a BannerAd,
 * calls its load() by reflection and polls getAdView() until a View appears. An AdManagerAdView
 * gets an AdListener and is added to the container only once onAdLoaded arrives; any other View is
 * added and treated as loaded at once. Each step moves the shared currentState through
 * updateState, which also sends a matching event to JavaScript under this view's id. Most failures
 * go through handleAdLoadFailure, which schedules another loadAd 2 seconds later until the retries
 * run out, and a screen change re-runs the sizing for a loaded ad.
 */
package com.telrator.accuradio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.galvobex.AditudeWrapper;
import com.galvobex.adTypes.BannerAd;

import kotlin.jvm.functions.Function1;

/**
 * State lives in instance fields shared by the load chain, the GAM listener and the delayed retry
 * and poll tasks; each lambda reads adSlot, retryCount and currentState when it runs, not when it
 * was scheduled.
 */
public class AditudeBannerView extends FrameLayout {
    private static final String TAG = "AditudeBannerView";
    /**
     * Retries after the first attempt, so four attempts in all; the literal "/4" in the log lines
     * assumes this value.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Read by every log line and event payload, by getBannerAd and by the footer check in
     * addAdViewToContainer; setAdSlot overwrites it before any load, since loadAd is reached only
     * through setAdSlot or a retry.
     */
    private String adSlot = "pbSlotAndroidIncontent";
    /**
     * Cast from the constructor's context and used for the current activity, the SharedPreferences
     * lookup and dispatching events to JavaScript.
     */
    private ReactContext reactContext;

    // Simplified state management for ad loading lifecycle
    private enum AdLoadingState {
        IDLE, // No ad or error state
        INITIALIZING, // Ad loading started, waiting for BannerAd
        VIEW_READY, // BannerAd created, adView available, waiting for GAM
        CONTENT_LOADING, // GAM listeners established, waiting for actual ad content
        CONTENT_LOADED, // GAM confirmed ad content loaded and displayed
        CONTENT_FAILED // GAM reported failure or we detected failure
    }

    /**
     * Gates loadAd: INITIALIZING and CONTENT_LOADING make a new call return early and
     * CONTENT_LOADED blocks any reload, while IDLE, VIEW_READY and CONTENT_FAILED let a load
     * start.
     */
    private AdLoadingState currentState = AdLoadingState.IDLE;

    /**
     * Holds the BannerAd from the latest successful getBannerAd call; it is set before load() is
     * invoked on it.
     */
    private Object currentBannerAd = null;
    /**
     * The View currently shown or about to be shown; onConfigurationChanged re-lays it out only
     * while the state is CONTENT_LOADED.
     */
    private View currentAdView = null;
    /**
     * Set only when getAdView() yields an AdManagerAdView, that is, on the path that has a GAM
     * listener.
     */
    private AdManagerAdView gamAdView = null;
    /**
     * Counts retries already scheduled for the current slot; handleAdLoadFailure increments it and
     * only setAdSlot resets it to 0.
     */
    private int retryCount = 0;
    /**
     * A copied snapshot of the last seen configuration, so later comparisons are against the
     * values at that time and not against an object the system may reuse.
     */
    private Configuration currentConfig = null;

    /**
     * The context must be a ReactContext, or the cast fails with a ClassCastException; the initial
     * IDLE transition only logs, because updateState emits nothing for IDLE.
     */
    public AditudeBannerView(Context context) {
        super(context);
        this.reactContext = (ReactContext) context;
        this.currentConfig = new Configuration(context.getResources().getConfiguration());

        AditudeLogger.d(TAG, "AditudeBannerView created with enhanced GAM event handling and responsive updates");
        updateState(AdLoadingState.IDLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Only a change in orientation or in screen width or height in dp triggers work; other
        // configuration changes such as locale leave the snapshot and the layout untouched.
        super.onConfigurationChanged(newConfig);

        if (currentConfig != null) {
            boolean orientationChanged = currentConfig.orientation != newConfig.orientation;
            boolean screenSizeChanged = (currentConfig.screenWidthDp != newConfig.screenWidthDp) ||
                    (currentConfig.screenHeightDp != newConfig.screenHeightDp);

            if (orientationChanged || screenSizeChanged) {
                AditudeLogger.d(TAG, "\ud83d\udcf1 Configuration changed - Orientation: " +
                        (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") +
                        ", Screen: " + newConfig.screenWidthDp + "x" + newConfig.screenHeightDp + "dp");

                // The snapshot is refreshed only when a relevant field changed, so the next
                // comparison is against the last layout-affecting configuration.
                currentConfig = new Configuration(newConfig);

                // If we have an ad view, re-layout it for the new configuration
                if (currentAdView != null && currentState == AdLoadingState.CONTENT_LOADED) {
                    AditudeLogger.d(TAG, "\ud83d\udd04 Re-layouting ad view for new screen configuration");
                    // Posted so the re-layout runs on a later pass of the UI queue, after the new
                    // configuration has reached the view; addAdViewToContainer first removes all
                    // children, so the same view is not added twice.
                    post(() -> addAdViewToContainer(currentAdView));
                }
            }
        } else {
            // Used only if currentConfig is null; the constructor always sets it, so the first
            // callback normally takes the comparison branch above.
            currentConfig = new Configuration(newConfig);
        }
    }

    /**
     * Every state change goes through here, so JavaScript receives one event per transition:
     * onAdInitializing, onAdViewReady, onAdContentLoading, onAdLoaded with success true, or
     * onAdFailed with success false. IDLE updates only the field and the log.
     */
    private void updateState(AdLoadingState newState) {
        AdLoadingState oldState = currentState;
        currentState = newState;
        AditudeLogger.d(TAG, "State transition: " + oldState + " \u2192 " + newState + " for slot: " + adSlot);

        // Emit granular state events for debugging and UI updates
        WritableMap params = Arguments.createMap();
        params.putString("adSlot", adSlot);
        params.putString("state", newState.name());
        params.putString("previousState", oldState.name());

        switch (newState) {
            case INITIALIZING:
                emitEvent("onAdInitializing", params);
                break;
            case VIEW_READY:
                emitEvent("onAdViewReady", params);
                break;
            case CONTENT_LOADING:
                emitEvent("onAdContentLoading", params);
                break;
            case CONTENT_LOADED:
                params.putBoolean("success", true);
                emitEvent("onAdLoaded", params);
                AditudeLogger.adEvent(TAG, adSlot, "CONTENT_LOADED", "Ad content successfully loaded and displayed");
                break;
            case CONTENT_FAILED:
                params.putBoolean("success", false);
                params.putString("message", "Ad content failed to load");
                emitEvent("onAdFailed", params);
                AditudeLogger.adEvent(TAG, adSlot, "CONTENT_FAILED", "Ad content failed to load");
                break;
            case IDLE:
                // No event is emitted for the idle state
                break;
        }
    }

    /**
     * Resetting retryCount gives the new slot a full set of four attempts. If a load is already
     * INITIALIZING or CONTENT_LOADING, or an ad is CONTENT_LOADED, the new name is stored but
     * loadAd returns without requesting it.
     */
    public void setAdSlot(String adSlot) {
        AditudeLogger.d(TAG, "Setting adSlot: " + adSlot);
        this.adSlot = adSlot;
        this.retryCount = 0;
        loadAd();
    }

    /**
     * Runs one attempt: consent gate, then the SDK cmd callback, getBannerAd, reflective load(),
     * then polling for the view. Failures after the consent gate set CONTENT_FAILED and go to
     * handleAdLoadFailure, which may call this method again.
     */
    private void loadAd() {
        // Prevent duplicate loading attempts
        if (currentState == AdLoadingState.CONTENT_LOADED) {
            AditudeLogger.d(TAG, "Ad already loaded for slot: " + adSlot);
            return;
        }

        if (currentState == AdLoadingState.INITIALIZING ||
                currentState == AdLoadingState.CONTENT_LOADING) {
            AditudeLogger.d(TAG, "Ad load already in progress for slot: " + adSlot + ", state: " + currentState);
            return;
        }

        // Consent gate: check consent before any ad operations
        if (!hasValidConsentForAds()) {
            // A consent failure skips handleAdLoadFailure, so no retry is scheduled; JavaScript
            // gets the generic onAdFailed from updateState and then a second one carrying
            // errorCode CONSENT_REQUIRED, and loading resumes only when setAdSlot is called again.
            AditudeLogger.w(TAG, "\u274c Cannot load ad for slot " + adSlot + " - user consent required but not granted");
            updateState(AdLoadingState.CONTENT_FAILED);

            WritableMap params = Arguments.createMap();
            params.putString("adSlot", adSlot);
            params.putBoolean("success", false);
            params.putString("message",
                    "User consent is required before loading ads. Please obtain consent through CMP first.");
            params.putString("errorCode", "CONSENT_REQUIRED");
            emitEvent("onAdFailed", params);
            return;
        }

        AditudeLogger.d(TAG,
                "\ud83d\ude80 Starting enhanced ad load for slot: " + adSlot + " (attempt " + (retryCount + 1) + "/4)");
        AditudeLogger.d(TAG, "\u2705 Consent validation passed - proceeding with ad load");
        AditudeLogger.d(TAG, "Current activity: " + reactContext.getCurrentActivity());
        AditudeLogger.d(TAG, "React context: " + reactContext);
        // Setting INITIALIZING here, before cmd runs, makes a second loadAd call during this
        // attempt return early.
        updateState(AdLoadingState.INITIALIZING);

        // Track callback execution to catch silent failures
        final boolean[] callbackExecuted = { false };
        // One-element arrays let the cmd callback and the delayed timeout lambda, which can only
        // capture effectively final locals, share mutable flags; each loadAd call gets its own
        // pair, so a late callback from an earlier attempt checks only its own timedOut flag.
        final boolean[] timedOut = { false };
        final long startTime = System.currentTimeMillis();

        try {
            AditudeLogger.d(TAG, "Calling AditudeWrapper.cmd...");
            AditudeLogger.d(TAG, "AditudeWrapper class: " + AditudeWrapper.class.getName());

            // Check if cmd method exists and is accessible
            try {
                AditudeLogger.d(TAG, "Checking AditudeWrapper.cmd method availability...");
                // The lookup only logs whether cmd(Activity, Function1) exists; if it is missing,
                // execution still continues to the call below, whose failure lands in the outer
                // catch.
                java.lang.reflect.Method cmdMethod = AditudeWrapper.class.getMethod("cmd", Activity.class,
                        Function1.class);
                AditudeLogger.d(TAG, "\u2705 AditudeWrapper.cmd method found: " + cmdMethod);
            } catch (Exception methodCheckException) {
                AditudeLogger.e(TAG, "\u274c AditudeWrapper.cmd method not found", methodCheckException);
            }

            // Call AditudeWrapper.cmd() and handle the callback
            AditudeWrapper.cmd(reactContext.getCurrentActivity(), tude -> {
                // After the timeout below this attempt has failed and its retry is scheduled, so a
                // late callback loads nothing.
                if (timedOut[0]) {
                    return null;
                }
                // Set before any other work, so the 2000 ms check sees this attempt as answered
                // even if the steps below fail; those failures then run through their own handlers
                // and never through the timeout.
                callbackExecuted[0] = true;
                long callbackTime = System.currentTimeMillis();
                AditudeLogger.d(TAG, "\u2705 Inside AditudeWrapper.cmd callback after " + (callbackTime - startTime)
                        + "ms, tude: " + tude);

                // Validate tude object first
                if (tude == null) {
                    // A null tude sends an onAdFailed with this specific message first, then
                    // updateState sends the generic one and handleAdLoadFailure schedules a retry.
                    AditudeLogger.e(TAG, "\u274c Tude object is null in callback");
                    WritableMap params = Arguments.createMap();
                    params.putString("adSlot", adSlot);
                    params.putBoolean("success", false);
                    params.putString("message", "Aditude SDK not properly initialized - tude is null");
                    emitEvent("onAdFailed", params);
                    updateState(AdLoadingState.CONTENT_FAILED);
                    handleAdLoadFailure("Aditude SDK not properly initialized - tude is null");
                    return null;
                }

                try {
                    AditudeLogger.d(TAG, "Calling tude.getBannerAd for slot: " + adSlot);
                    // Requested with the activity current at callback time, which may differ from
                    // the one passed to cmd if the activity changed in between.
                    BannerAd bannerAd = tude.getBannerAd(reactContext.getCurrentActivity(), adSlot);
                    AditudeLogger.d(TAG, "getBannerAd returned: " + bannerAd);

                    // A null banner is handled like any other failure, so it uses up one of the
                    // four attempts.
                    if (bannerAd == null) {
                        AditudeLogger.e(TAG, "\u274c Banner ad returned null for slot: " + adSlot);
                        updateState(AdLoadingState.CONTENT_FAILED);
                        handleAdLoadFailure("Banner ad returned null");
                        return null;
                    }

                    AditudeLogger.d(TAG, "\u2705 Banner ad received, type: " + bannerAd.getClass().getName());
                    currentBannerAd = bannerAd;

                    // Store reference and inspect BannerAd
                    try {
                        Class<?> bannerClass = bannerAd.getClass();
                        AditudeLogger.d(TAG, "BannerAd class: " + bannerClass.getName());
                        inspectBannerAdObject(bannerAd, bannerClass);

                        try {
                            // Call load() on the BannerAd using reflection
                            java.lang.reflect.Method loadMethod = bannerClass.getMethod("load");
                            // getMethod finds only public methods; a missing load() or an
                            // exception thrown inside it both land in the catch below and fall
                            // back to reading getAdView() once.
                            loadMethod.invoke(bannerAd);
                            // From here the attempt continues asynchronously in
                            // pollForAdViewWithGAMListeners; the state stays INITIALIZING until a
                            // View is found or polling gives up.
                            AditudeLogger.d(TAG, "\u2705 Called load() on BannerAd successfully");

                            // Poll for adView availability after load()
                            pollForAdViewWithGAMListeners(bannerAd, bannerClass, 0);

                        } catch (Exception methodException) {
                            AditudeLogger.e(TAG,
                                    "\u274c Failed to call load() method: " + methodException.getMessage(), methodException);
                            // The fallback reads getAdView() a single time with no polling, since
                            // load() did not run.
                            tryDirectAdViewAccessWithGAMListeners(bannerAd, bannerClass);
                        }
                    } catch (Exception setupException) {
                        AditudeLogger.e(TAG,
                                "\u274c Reflection error setting up BannerAd: " + setupException.getMessage(),
                                setupException);
                        // Reached when getClass or the logging step throws; the load and fallback
                        // paths catch their own exceptions.
                        updateState(AdLoadingState.CONTENT_FAILED);
                        handleAdLoadFailure("Failed to set up BannerAd: " + setupException.getMessage());
                    }

                } catch (Exception e) {
                    AditudeLogger.e(TAG, "\u274c Exception in getBannerAd for slot: " + adSlot, e);
                    updateState(AdLoadingState.CONTENT_FAILED);
                    handleAdLoadFailure("Exception in getBannerAd: " + e.getMessage());
                }
                return null;
            });

            // cmd can return before its callback runs, which is why the delayed check below is
            // needed to detect a callback that never comes.
            AditudeLogger.d(TAG, "AditudeWrapper.cmd call completed");

            // Check if callback was executed after 2 seconds
            postDelayed(() -> {
                // Example: cmd is called at t=0 and the callback has not run by t=2000 ms, so
                // timedOut is set, the attempt fails and a retry is posted for t=4000 ms; if the
                // callback then arrives at t=2500 ms it returns at once without loading anything.
                if (!callbackExecuted[0]) {
                    timedOut[0] = true;
                    AditudeLogger.e(TAG,
                            "\u274c AditudeWrapper.cmd callback was never executed - SDK may not be properly initialized");
                    updateState(AdLoadingState.CONTENT_FAILED);
                    handleAdLoadFailure("Aditude SDK callback timeout - SDK may not be initialized");
                }
            }, 2000);

        } catch (Exception e) {
            // Catches only exceptions thrown synchronously by cmd or the logging around it; errors
            // inside the callback are handled there.
            AditudeLogger.e(TAG, "\u274c Exception in loadAd for slot: " + adSlot, e);
            updateState(AdLoadingState.CONTENT_FAILED);
            handleAdLoadFailure("Exception in loadAd: " + e.getMessage());
        }
    }

    /**
     * Attempt numbers in the logs are retryCount + 1 out of 4. Example: the first failure has
     * retryCount 0, so it becomes 1 and loadAd runs again after 2000 ms. The failure seen with
     * retryCount 3 skips the retry and emits a final onAdFailed with retryCount 3 and the last
     * error message, leaving the state at CONTENT_FAILED.
     */
    private void handleAdLoadFailure(String errorMessage) {
        AditudeLogger.e(TAG, "Ad load failed: " + errorMessage + " (attempt " + (retryCount + 1) + "/4)");

        if (retryCount < MAX_RETRIES) {
            retryCount++;
            AditudeLogger.d(TAG, "Retrying ad load in 2 seconds... (attempt " + (retryCount + 1) + "/4)");
            postDelayed(() -> {
                // Resetting to IDLE before loadAd emits nothing, and loadAd then moves on to
                // INITIALIZING and emits onAdInitializing for the new attempt.
                updateState(AdLoadingState.IDLE);
                loadAd();
            }, 2000);
        } else {
            AditudeLogger.e(TAG, "Max retries exceeded for slot: " + adSlot);

            WritableMap params = Arguments.createMap();
            params.putString("adSlot", adSlot);
            params.putBoolean("success", false);
            params.putString("message", errorMessage);
            params.putInt("retryCount", retryCount);
            emitEvent("onAdFailed", params);
        }
    }

    /**
     * Events are sent to JavaScript through RCTEventEmitter, keyed by this view's id, so they
     * reach the component that owns this view. A failing dispatch is logged and swallowed, so a
     * broken bridge never stops the load or retry logic.
     */
    private void emitEvent(String eventName, WritableMap params) {
        AditudeLogger.d(TAG, "\ud83d\udce1 Emitting event: " + eventName + " with params: " + params);
        AditudeLogger.d(TAG, "React context: " + reactContext + ", View ID: " + getId());
        if (reactContext != null) {
            try {
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), eventName, params);
                AditudeLogger.d(TAG, "\u2705 Event emitted successfully: " + eventName);

                // Special logging for important events
                if ("onAdLoaded".equals(eventName)) {
                    AditudeLogger.i(TAG, "\ud83c\udf89 SUCCESS EVENT: Ad content confirmed loaded by GAM for slot: " + adSlot);
                } else if ("onAdFailed".equals(eventName)) {
                    AditudeLogger.e(TAG, "\u274c FAILURE EVENT: Ad failed for slot: " + adSlot);
                }
            } catch (Exception e) {
                AditudeLogger.e(TAG, "\u274c Failed to emit event: " + eventName, e);
            }
        } else {
            AditudeLogger.e(TAG, "\u274c Cannot emit event - reactContext is null");
        }
    }

    /**
     * Each call waits 500 ms and then reads getAdView() once; a null, non-View value or exception
     * schedules the next attempt. Attempts 0 to 20 are tried, so polling gives up at attempt 21,
     * about 10.5 seconds after load(), and counts as one failed attempt for retry purposes.
     */
    private void pollForAdViewWithGAMListeners(Object bannerAd, Class<?> bannerClass, int attempt) {
        final int maxAttempts = 20;
        if (attempt > maxAttempts) {
            AditudeLogger.e(TAG, "\u274c Timeout waiting for ad view after " + attempt + " attempts");
            updateState(AdLoadingState.CONTENT_FAILED);
            handleAdLoadFailure("Timeout waiting for ad view");
            return;
        }

        postDelayed(() -> {
            try {
                // Try to get adView via getAdView() method using reflection
                java.lang.reflect.Method getAdViewMethod = bannerClass.getMethod("getAdView");
                Object adViewObj = getAdViewMethod.invoke(bannerAd);

                // instanceof is false for null, so a view that is not ready yet falls to the else
                // branch and polling continues.
                if (adViewObj instanceof View) {
                    View adView = (View) adViewObj;
                    AditudeLogger.d(TAG, "\u2705 Successfully got adView via getAdView() after " + attempt + " attempts: "
                            + adView);

                    // Success! Setup adView with GAM listeners
                    if (adView instanceof AdManagerAdView) {
                        // On success no further poll is scheduled, so the chain ends here.
                        setupAdViewWithGAMListeners((AdManagerAdView) adView);
                    } else {
                        // Fallback for non-AdManagerAdView
                        setupAdViewBasic(adView);
                    }
                } else {
                    // Retry
                    AditudeLogger.d(TAG, "getAdView() returned null, attempt " + (attempt + 1) + ", continuing to poll...");
                    pollForAdViewWithGAMListeners(bannerAd, bannerClass, attempt + 1);
                }
            } catch (Exception e) {
                // Any exception, including a missing getAdView method, is treated as not ready
                // yet; polling continues until the attempt limit.
                AditudeLogger.d(TAG,
                        "getAdView() method call failed on attempt " + (attempt + 1) + ": " + e.getMessage());

                // Continue polling
                pollForAdViewWithGAMListeners(bannerAd, bannerClass, attempt + 1);
            }
        }, 500); // Poll every 500ms
    }

    /**
     * Moves the state from VIEW_READY to CONTENT_LOADING, which blocks new loadAd calls until the
     * listener reports. The view is added to the container only in onAdLoaded, so a failed load
     * leaves the container's current children in place.
     */
    private void setupAdViewWithGAMListeners(AdManagerAdView adManagerAdView) {
        AditudeLogger.d(TAG, "Setting up AdManagerAdView with GAM listeners");

        gamAdView = adManagerAdView;
        currentAdView = adManagerAdView;
        updateState(AdLoadingState.VIEW_READY);

        // Set up ad listener to handle actual ad loading events
        adManagerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AditudeLogger.d(TAG, "\ud83c\udf89 GAM AdListener.onAdLoaded() - Actual ad content loaded successfully!");

                // Add the ad view to our container on the UI thread
                post(() -> {
                    // Posted so the container is changed on the UI thread; the view is added
                    // before CONTENT_LOADED is set, so the onAdLoaded event reaches JavaScript
                    // only once the ad is in the hierarchy.
                    addAdViewToContainer(adManagerAdView);
                    updateState(AdLoadingState.CONTENT_LOADED);
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                AditudeLogger.e(TAG, "\u274c GAM AdListener.onAdFailedToLoad() - Error code: " + loadAdError.getCode() +
                        ", Message: " + loadAdError.getMessage());

                // Special handling for no fill errors (error code 3)
                if (loadAdError.getCode() == 3) {
                    // Both branches fail and retry the same way; a no-fill result differs only in
                    // the message text passed to handleAdLoadFailure.
                    AditudeLogger.w(TAG, "No fill error detected - this may be retryable");

                    // For no fill, we'll still notify but with a specific error type
                    post(() -> {
                        updateState(AdLoadingState.CONTENT_FAILED);
                        handleAdLoadFailure("No fill (GAM error code 3): " + loadAdError.getMessage());
                    });
                } else {
                    post(() -> {
                        updateState(AdLoadingState.CONTENT_FAILED);
                        handleAdLoadFailure(
                                "GAM load error (code " + loadAdError.getCode() + "): " + loadAdError.getMessage());
                    });
                }
            }

            @Override
            public void onAdOpened() {
                // onAdOpened, onAdClosed and onAdClicked only forward the slot name to JavaScript
                // and leave the loading state unchanged.
                AditudeLogger.d(TAG, "GAM AdListener.onAdOpened() - Ad was opened");

                WritableMap params = Arguments.createMap();
                params.putString("adSlot", adSlot);
                emitEvent("onAdOpened", params);
            }

            @Override
            public void onAdClosed() {
                AditudeLogger.d(TAG, "GAM AdListener.onAdClosed() - Ad was closed");

                WritableMap params = Arguments.createMap();
                params.putString("adSlot", adSlot);
                emitEvent("onAdClosed", params);
            }

            @Override
            public void onAdClicked() {
                AditudeLogger.d(TAG, "GAM AdListener.onAdClicked() - Ad was clicked");

                WritableMap params = Arguments.createMap();
                params.putString("adSlot", adSlot);
                emitEvent("onAdClicked", params);
            }
        });

        // Set only after the listener is in place, so the state is never CONTENT_LOADING without a
        // listener that can end it.
        updateState(AdLoadingState.CONTENT_LOADING);

        AditudeLogger.d(TAG, "GAM AdListener set up complete, waiting for actual ad content...");
    }

    /**
     * Sizes and places the view by slot name and screen size. Example on a phone of 1080x2340 px
     * at density 2.75: the width is 392 dp, below 768, so a content slot gets min(320, 372) = 320
     * by 50 dp, which is 880x137 px. A tablet of 1600x2560 px at density 2 is 800 dp wide and gets
     * min(728, 760) = 728 by 70 dp in portrait, 1456x140 px.
     */
    private void addAdViewToContainer(View adView) {
        AditudeLogger.d(TAG, "Adding ad view to container...");

        // Remove any existing views
        removeAllViews();

        // Get screen dimensions for responsive sizing
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPx = displayMetrics.widthPixels;
        int screenHeightPx = displayMetrics.heightPixels;
        float density = displayMetrics.density;

        // The casts truncate, so 1080 px at density 2.75 gives 392 dp, not 393.
        int screenWidthDp = (int) (screenWidthPx / density);
        int screenHeightDp = (int) (screenHeightPx / density);

        // Determine device type and orientation
        boolean isTablet = screenWidthDp >= 768;
        boolean isLandscape = screenWidthPx > screenHeightPx;

        // Determine ad dimensions based on ad placement and device type
        int adWidthDp, adHeightDp;

        // Check if this is a footer ad
        boolean isFooterAd = adSlot != null && (adSlot.toLowerCase().contains("footer") || adSlot.contains("Footer"));

        if (isFooterAd) {
            // For footer ads, use full screen width
            adWidthDp = screenWidthDp;
            adHeightDp = 50; // Standard mobile footer banner height
            AditudeLogger.d(TAG, "Footer ad detected - using full width: " + adWidthDp + "dp");
        } else if (isTablet) {
            // Tablet ad sizes (centered content ads)
            adWidthDp = Math.min(728, screenWidthDp - 40); // Leave some margins
            adHeightDp = isLandscape ? 60 : 70;
        } else {
            // Mobile ad sizes (content ads)
            adWidthDp = Math.min(320, screenWidthDp - 20); // Leave some margins
            adHeightDp = 50;
        }

        // Convert to pixels
        int adWidthPx = (int) (adWidthDp * density);
        int adHeightPx = (int) (adHeightDp * density);

        AditudeLogger.d(TAG,
                "Responsive ad dimensions: Screen: " + screenWidthDp + "x" + screenHeightDp + "dp" +
                        ", isTablet: " + isTablet + ", isLandscape: " + isLandscape +
                        ", Ad: " + adWidthDp + "x" + adHeightDp + "dp (" + adWidthPx + "x" + adHeightPx + "px)");

        // Create layout params - Different handling for footer vs content ads
        FrameLayout.LayoutParams layoutParams;
        if (isFooterAd) {
            // For footer ads: Fill entire container width AND height
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
            AditudeLogger.d(TAG, "Footer ad layout: MATCH_PARENT x MATCH_PARENT with BOTTOM | FILL_HORIZONTAL");
        } else {
            // For content ads: Use computed dimensions and center them
            layoutParams = new FrameLayout.LayoutParams(
                    adWidthPx,
                    adHeightPx);
            layoutParams.gravity = Gravity.CENTER;
            AditudeLogger.d(TAG, "Content ad layout: " + adWidthPx + "x" + adHeightPx + " with CENTER");
        }

        // Footer ads ignore the computed size in their layout params and fill the container, but
        // the size still feeds the minimum width and height below.
        adView.setLayoutParams(layoutParams);

        // The minimum size makes the view ask for at least the computed pixels, even for footer
        // ads that use MATCH_PARENT.
        adView.setMinimumWidth(adWidthPx);
        adView.setMinimumHeight(adHeightPx);

        if (isFooterAd) {
            AditudeLogger.d(TAG, "Footer ad: Using full width layout without scaling to maintain quality");
        }

        AditudeLogger.d(TAG, "Set ad view layout params: " + adWidthPx + "x" + adHeightPx + " px with "
                + (isFooterAd ? "BOTTOM | FILL_HORIZONTAL" : "CENTER") + " gravity");
        AditudeLogger.d(TAG, "Ad view dimensions before adding: " + adView.getWidth() + "x" + adView.getHeight());

        // Add the ad view
        addView(adView);

        // Force measure at the computed size
        adView.measure(
                MeasureSpec.makeMeasureSpec(adWidthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(adHeightPx, MeasureSpec.EXACTLY));

        // Get container dimensions for positioning
        int containerWidth = getWidth();
        // Before the container has been laid out these are 0, so a footer ad is laid out at 0x0
        // and a content ad at (0, 0) until the next layout pass.
        int containerHeight = getHeight();

        // Position the ad view
        if (isFooterAd) {
            // For footer ads: Fill entire container width and height
            adView.layout(0, 0, containerWidth, containerHeight);
            AditudeLogger.d(TAG,
                    "Footer ad positioning: filling entire container " + containerWidth + "x" + containerHeight);
        } else {
            // For content ads: Center horizontally and vertically
            int leftSpacing = Math.max(0, (containerWidth - adWidthPx) / 2);
            // Example: a 1080x200 px container and an 880x137 px ad give left (1080 - 880) / 2 =
            // 100 and top (200 - 137) / 2 = 31; Math.max keeps both at 0 when the ad is larger
            // than the container.
            int topSpacing = Math.max(0, (containerHeight - adHeightPx) / 2);

            adView.layout(leftSpacing, topSpacing, leftSpacing + adWidthPx, topSpacing + adHeightPx);
            AditudeLogger.d(TAG, "Content ad positioning: centered at (" + leftSpacing + ", " + topSpacing + ")");
        }

        AditudeLogger.d(TAG, "Ad view dimensions after adding: " + adView.getWidth() + "x" + adView.getHeight());
        AditudeLogger.d(TAG,
                "Ad view measured dimensions: " + adView.getMeasuredWidth() + "x" + adView.getMeasuredHeight());
        AditudeLogger.d(TAG, "Container dimensions: " + containerWidth + "x" + containerHeight);

        // Request a new layout pass and redraw
        requestLayout();
        invalidate();

        AditudeLogger.d(TAG, "\u2705 Ad view setup complete with centering");
    }

    /**
     * Used when getAdView() returns a View that is not an AdManagerAdView; with no listener to
     * confirm content, the state goes from VIEW_READY straight to CONTENT_LOADED once the view is
     * added, and no failure can be reported afterwards.
     */
    private void setupAdViewBasic(View adView) {
        AditudeLogger.w(TAG, "Setting up basic ad view (not AdManagerAdView) - limited event handling");

        currentAdView = adView;
        updateState(AdLoadingState.VIEW_READY);

        // Move to UI thread to add the ad view
        post(() -> {
            addAdViewToContainer(adView);

            // For non-GAM ads, we'll assume content is loaded immediately
            updateState(AdLoadingState.CONTENT_LOADED);
            AditudeLogger.w(TAG, "\u26a0\ufe0f Basic ad view setup complete - success assumed without GAM confirmation");
        });
    }

    /**
     * The fallback for when load() could not be invoked: a single getAdView() read that takes the
     * same listener or basic path as polling, and counts any other outcome as one failed attempt.
     */
    private void tryDirectAdViewAccessWithGAMListeners(Object bannerAd, Class<?> bannerClass) {
        try {
            // Try getAdView() method
            java.lang.reflect.Method getAdViewMethod = bannerClass.getMethod("getAdView");
            Object adViewObj = getAdViewMethod.invoke(bannerAd);

            if (adViewObj instanceof View) {
                View adView = (View) adViewObj;
                AditudeLogger.d(TAG, "\u2705 Direct access: Got adView via getAdView(): " + adView);

                // Setup with proper handling
                if (adView instanceof AdManagerAdView) {
                    setupAdViewWithGAMListeners((AdManagerAdView) adView);
                } else {
                    setupAdViewBasic(adView);
                }
            } else {
                AditudeLogger.e(TAG, "\u274c Direct access: getAdView() returned non-View: " + adViewObj);
                updateState(AdLoadingState.CONTENT_FAILED);
                // The returned type, or "null", goes into the failure message so the final
                // onAdFailed payload shows what getAdView() produced.
                String typeInfo = adViewObj != null ? adViewObj.getClass().getName() : "null";
                handleAdLoadFailure("getAdView() returned invalid type: " + typeInfo);
            }
        } catch (Exception e) {
            AditudeLogger.e(TAG, "\u274c Direct access via getAdView() failed: " + e.getMessage(), e);
            updateState(AdLoadingState.CONTENT_FAILED);
            handleAdLoadFailure("Failed to call getAdView() method: " + e.getMessage());
        }
    }

    private void inspectBannerAdObject(Object bannerAd, Class<?> bannerClass) {
        try {
            AditudeLogger.d(TAG, "\ud83d\udd0d Inspecting BannerAd object...");
        } catch (Exception e) {
            AditudeLogger.e(TAG, "\u274c Failed to inspect BannerAd object: " + e.getMessage(), e);
        }
    }

    /**
     * Checks if valid user consent exists before making ad requests.
     *
     * Reads the TCF and US Privacy values stored by the CMP in the default
     * SharedPreferences. If the required consent is missing or the user has
     * opted out, ad requests are blocked.
     *
     * @return true if consent is valid and ads can be loaded, false otherwise
     */
    private boolean hasValidConsentForAds() {
        try {
            // Check SharedPreferences for consent information
            String packageName = reactContext.getPackageName();
            SharedPreferences prefs = reactContext.getSharedPreferences(
                    packageName + "_preferences", Context.MODE_PRIVATE);

            // Check TCF consent string (used by CMP SDKs)
            String tcString = prefs.getString("IABTCF_TCString", "");
            // A missing gdprApplies value reads as 0, which counts as GDPR not applying.
            int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);

            // Check US Privacy String
            String usPrivacy = prefs.getString("IABUSPrivacy_String", "");

            // hasGdprConsent is assigned in both branches below; hasCcpaConsent starts true so a
            // US Privacy String shorter than three characters leaves consent granted.
            boolean hasGdprConsent = false;
            boolean hasCcpaConsent = true;

            // GDPR consent check
            if (gdprApplies == 1) {
                // GDPR applies - must have a TC string of sufficient length
                hasGdprConsent = tcString != null && !tcString.isEmpty() && tcString.length() > 10;
                AditudeLogger.d(TAG, "GDPR applies - TC String present: " + hasGdprConsent);
            } else {
                // GDPR doesn't apply - consent not required
                hasGdprConsent = true;
                AditudeLogger.d(TAG, "GDPR does not apply - consent granted by default");
            }

            // CCPA consent check
            if (usPrivacy != null && !usPrivacy.isEmpty()) {
                // Position 2 (0-indexed) of the US Privacy String: "Y" means the user opted out
                if (usPrivacy.length() >= 3) {
                    // Example: "1YYN" has 'Y' at index 2, so consent is false and loading is
                    // blocked; "1YNN" has 'N' there, so loading may go ahead.
                    char optOutFlag = usPrivacy.charAt(2);
                    hasCcpaConsent = (optOutFlag != 'Y'); // Consent granted if not opted out
                    AditudeLogger.d(TAG, "US Privacy String: " + usPrivacy + ", Opted out: " + (optOutFlag == 'Y'));
                }
            } else {
                // No US Privacy String - treated as consent granted
                AditudeLogger.d(TAG, "No US Privacy String - consent granted by default");
                hasCcpaConsent = true;
            }

            // Both checks must pass. With GDPR applying and a TC string of 10 characters or fewer,
            // ads are blocked whatever the US string says.
            boolean hasValidConsent = hasGdprConsent && hasCcpaConsent;

            AditudeLogger.d(TAG, "Consent status - GDPR: " + hasGdprConsent +
                    ", US: " + hasCcpaConsent + ", Overall: " + hasValidConsent);

            return hasValidConsent;

        } catch (Exception e) {
            // Any error while reading preferences blocks the load; loadAd then takes its
            // consent-failure path, which schedules no retry.
            AditudeLogger.e(TAG, "Error checking consent status: " + e.getMessage(), e);
            // Default to blocking ads if we can't determine consent status
            return false;
        }
    }
}
