package com.telrator.accuradio.framework.client

/**
 * Declares no endpoints, so a Retrofit proxy of it has nothing to call.
 */
interface ApiAdsService {
}
