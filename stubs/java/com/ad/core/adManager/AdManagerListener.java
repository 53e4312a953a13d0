// Stand-in for the AdsWizz SDK, which can't be had here. Receives an AdManager's events.
package com.ad.core.adManager;

import com.ad.core.adBaseManager.AdData;
import com.ad.core.adBaseManager.AdEvent;

public interface AdManagerListener {

    void onEventReceived(AdManager adManager, AdEvent event);

    void onEventErrorReceived(AdManager adManager, AdData ad, Error error);
}
