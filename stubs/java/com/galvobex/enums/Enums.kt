// Stand-in for the ad SDK's enums that its classes here lack.
package com.galvobex.enums

enum class BannerType { FIXED, ANCHORED, INLINE }

enum class TudeFlag { PREBID }
