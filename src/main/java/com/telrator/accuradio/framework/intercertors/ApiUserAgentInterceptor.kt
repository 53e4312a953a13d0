/*
 * Rewrites each request's URL through HostSetting.resolve and sets User-Agent from the http.agent
 * system property, or "Android" when that is unset. Subclasses then add their headers through
 * addHeaders before the request proceeds.
 */
package com.telrator.accuradio.framework.intercertors

import com.telrator.accuradio.utils.HostSetting
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Sends the device's user agent, to the host that HostSetting gives.
 */
open class ApiUserAgentInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .url(HostSetting.resolve(chain.request().url().toString()))
            .header("User-Agent", System.getProperty("http.agent") ?: "Android")
        return chain.proceed(addHeaders(request).build())
    }

    protected open fun addHeaders(request: Request.Builder): Request.Builder = request
}
