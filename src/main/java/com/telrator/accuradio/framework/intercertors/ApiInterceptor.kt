/*
 * Adds the stored csrf_cookie to the headers the user-agent interceptor sets. When nothing is
 * stored, no Cookie header is sent.
 */
package com.telrator.accuradio.framework.intercertors

import android.content.SharedPreferences
import okhttp3.Request

/**
 * Adds the CSRF cookie that FetchCSRF stored.
 */
open class ApiInterceptor(protected val sp: SharedPreferences) : ApiUserAgentInterceptor() {

    override fun addHeaders(request: Request.Builder): Request.Builder {
        sp.getString("csrf_cookie", null)?.let { request.header("Cookie", it) }
        return request
    }
}
