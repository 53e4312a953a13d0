// Stand-in for the InMobi Choice CMP, which can't be had here: no consent screens. startChoice keeps
// the callback and reports the CMP loaded; each screen asked for is reported as shown.
package com.inmobi.cmp

import android.app.Activity
import android.app.Application
import com.inmobi.cmp.core.model.ACData
import com.inmobi.cmp.core.model.GDPRData
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.model.ActionButton
import com.inmobi.cmp.model.ChoiceError
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.NonIABData
import com.inmobi.cmp.model.PingReturn

object ChoiceCmp {
    private var callback: ChoiceCmpCallback? = null

    @JvmStatic
    fun startChoice(app: Application, packageId: String, pCode: String, callback: ChoiceCmpCallback, style: ChoiceStyle?) {
        this.callback = callback
        // In this stub onCmpLoaded runs before startChoice returns, with a PingReturn holding only
        // the two ids passed in. The InMobi CMP instead reports the load later, once its
        // configuration has been fetched.
        callback.onCmpLoaded(PingReturn(packageId, pCode))
    }

    @JvmStatic
    fun forceDisplayUI(activity: Activity) = callback?.onCMPUIStatusChanged(DisplayInfo("GDPR"))

    @JvmStatic
    fun showCCPAScreen(activity: Activity) = callback?.onCMPUIStatusChanged(DisplayInfo("CCPA"))

    @JvmStatic
    fun showUSRegulationScreen(activity: Activity) = callback?.onCMPUIStatusChanged(DisplayInfo("US regulations"))
}

class ChoiceStyle

interface ChoiceCmpCallback {
    fun onCmpLoaded(info: PingReturn)
    fun onCmpError(error: ChoiceError)
    fun onIABVendorConsentGiven(gdprData: GDPRData)
    fun onCCPAConsentGiven(consentString: String)
    fun onUserMovedToOtherState()
    fun onCMPUIStatusChanged(status: DisplayInfo)
    fun onGoogleBasicConsentChange(consents: GoogleBasicConsents)
    fun onGoogleVendorConsentGiven(acData: ACData)
    fun onReceiveUSRegulationsConsent(usRegulationData: USRegulationData)
    fun onActionButtonClicked(actionButton: ActionButton)
    fun onNonIABVendorConsentGiven(nonIABData: NonIABData)
}
