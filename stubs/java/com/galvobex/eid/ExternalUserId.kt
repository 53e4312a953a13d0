// Stand-in for the ad SDK's external user id, which its classes here lack.
package com.galvobex.eid

class ExternalUserId(val source: String, val id: String) {
    companion object {
        fun toPrebidExternalUserId(id: ExternalUserId) = org.prebid.mobile.ExternalUserId(id.source, id.id)
    }
}
