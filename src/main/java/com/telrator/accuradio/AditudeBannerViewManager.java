/*
 * Exposes a native banner view to React Native under the name AditudeBannerView. React Native
 * creates one view per JS element through createViewInstance, passes the adSlot prop to that view
 * with a default when it is null, and registers eight bubbling events so that events the view
 * sends reach the matching JS handler props.
 */
package com.telrator.accuradio;

import android.util.Log;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class AditudeBannerViewManager extends SimpleViewManager<AditudeBannerView> {
    private static final String TAG = "AditudeBannerViewMgr";

    @Override
    public String getName() {
        // The JS side must look up the component under this exact name, or React Native finds no
        // native view to render.
        return "AditudeBannerView";
    }

    @Override
    protected AditudeBannerView createViewInstance(ThemedReactContext reactContext) {
        Log.d(TAG, "🏗️ Creating AditudeBannerView instance");
        AditudeBannerView view = new AditudeBannerView(reactContext);
        Log.d(TAG, "✅ AditudeBannerView created: " + view);
        return view;
    }

    /**
     * React Native calls this with null when the prop is absent or is cleared from JS. The null
     * check below makes sure the view always gets a non-null slot.
     */
    @ReactProp(name = "adSlot")
    public void setAdSlot(AditudeBannerView view, String adSlot) {
        Log.d(TAG, "🎯 Setting adSlot prop: " + adSlot + " on view: " + view);
        // Ensure we have a valid ad slot, fallback to default if null
        if (adSlot == null) {
            adSlot = "pbSlotAndroidIncontent";
        }
        Log.d(TAG, "Final adSlot: " + adSlot);
        view.setAdSlot(adSlot);
        Log.d(TAG, "✅ setAdSlot completed");
    }

    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Each entry maps a native event name to the JS prop that receives it during bubbling. The
        // view must send an event under one of these exact names for its handler to fire.
        return MapBuilder.<String, Object>builder()
            .put("onAdLoaded", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdLoaded")))
            .put("onAdFailed", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdFailed")))
            .put("onAdInitializing", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdInitializing")))
            .put("onAdViewReady", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdViewReady")))
            .put("onAdContentLoading", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdContentLoading")))
            .put("onAdOpened", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdOpened")))
            .put("onAdClosed", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdClosed")))
            .put("onAdClicked", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAdClicked")))
            .build();
    }
}
