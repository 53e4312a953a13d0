package com.telrator.accuradio.framework.intercertors

import android.content.SharedPreferences
import okhttp3.Request

/**
 * For the form posts: the CSRF cookie and its token, which FetchCSRF stored.
 */
class ApiLoginInterceptor(sp: SharedPreferences) : ApiInterceptor(sp) {

    override fun addHeaders(request: Request.Builder): Request.Builder {
        sp.getString("csrf", null)?.trim()?.let { request.header("X-CSRFToken", it) }
        return super.addHeaders(request)
    }
}
