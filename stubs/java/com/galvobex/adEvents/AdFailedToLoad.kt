// Stand-in for the ad SDK's load failure event, which its classes here lack.
package com.galvobex.adEvents

import com.google.android.gms.ads.LoadAdError

class AdFailedToLoad(error: LoadAdError) {
    val code: Int = error.code
    val message: String = error.message
}
