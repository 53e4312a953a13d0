// Stand-in for the ad SDK's banner configuration, which its classes here lack: what a banner is
// made with.
package com.galvobex.adConfigs

import com.galvobex.enums.BannerType
import com.google.android.gms.ads.AdSize

data class BannerAdConfig(
    val slot: String,
    val type: BannerType,
    val width: Int,
    val height: Int,
    val validAdSizes: List<AdSize> = emptyList(),
    val adUnitId: String = slot,
    val configId: String = slot,
    val refreshTimeSeconds: Int? = null
)
