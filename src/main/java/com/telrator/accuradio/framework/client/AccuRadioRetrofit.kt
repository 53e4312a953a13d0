/*
 * Builds Retrofit ApiService proxies for three hosts, each with its own OkHttp client and
 * converter. getRetrofitInstance and getUrlEncodedRetrofitInstance both target the main host with
 * the lenient Gson converter. They differ only in the interceptor, which is built from the passed
 * SharedPreferences. getTrackRetrofitInstance and getTritonRetrofitInstance use a client with only
 * ApiUserAgentInterceptor, and the latter reads bodies as plain scalars. Nothing is cached: each
 * factory call builds a fresh client, Gson and Retrofit, while the four type adapters are shared
 * object-level instances.
 */
package com.telrator.accuradio.framework.client

import android.content.SharedPreferences

import com.google.gson.GsonBuilder
import com.telrator.accuradio.framework.client.custom_type_adapter.BooleanTypeAdapter
import com.telrator.accuradio.framework.client.custom_type_adapter.DoubleTypeAdapter
import com.telrator.accuradio.framework.client.custom_type_adapter.IntegerTypeAdapter
import com.telrator.accuradio.framework.client.custom_type_adapter.LongTypeAdapter
import com.telrator.accuradio.framework.intercertors.ApiInterceptor
import com.telrator.accuradio.framework.intercertors.ApiLoginInterceptor
import com.telrator.accuradio.framework.intercertors.ApiUserAgentInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The adapter fields are created once, when the object is first used, and every Gson built below
 * reuses them.
 */
object AccuRadioRetrofit {
    private val integerTypeAdapter = IntegerTypeAdapter()
    private val longTypeAdapter = LongTypeAdapter()
    private val doubleTypeAdapter = DoubleTypeAdapter()
    private val booleanTypeAdapter = BooleanTypeAdapter()
    /**
     * Identical to getRetrofitInstance except that the client carries ApiLoginInterceptor instead
     * of ApiInterceptor, so it reaches the same host and endpoints.
     */
    fun getUrlEncodedRetrofitInstance(sp:SharedPreferences): ApiService {
        return Retrofit.Builder()
                .baseUrl("https://www.radio-service.example")
                .client(provideLoginClient(sp))
                .addConverterFactory(provideGsonConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
                .create(ApiService::class.java)
    }

    fun getRetrofitInstance(sp:SharedPreferences): ApiService {
        return Retrofit.Builder()
                .baseUrl("https://www.radio-service.example")
                .client(provideClient(sp))
                .addConverterFactory(provideGsonConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
                .create(ApiService::class.java)
    }
    /**
     * Takes no preferences because it uses the provideClient property, not the overloaded
     * function, so only ApiUserAgentInterceptor runs on these requests.
     */
    fun getTrackRetrofitInstance(): ApiService {
        return Retrofit.Builder()
                .baseUrl("https://cdn.radio-service.example/")
                .client(provideClient)
                .addConverterFactory(provideGsonConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
                .create(ApiService::class.java)
    }
    private fun provideClient(sp: SharedPreferences): OkHttpClient {
        // 3600 seconds is one hour, applied to connect, read and write alike, so a stalled call
        // can wait up to an hour per phase before it fails.
        val timeOut:Long = 3600
        val okHttpClient = OkHttpClient.Builder()
        okHttpClient.addInterceptor(ApiInterceptor(sp))
        okHttpClient.connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
        return okHttpClient.build()
    }

    /**
     * Same as provideClient(sp) but installs ApiLoginInterceptor; the preferences are handed over
     * when the client is built.
     */
    private fun provideLoginClient(sp: SharedPreferences): OkHttpClient {
        val timeOut:Long = 3600
        val okHttpClient = OkHttpClient.Builder()
        okHttpClient.addInterceptor(ApiLoginInterceptor(sp))
        okHttpClient.connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
        return okHttpClient.build()
    }

    /**
     * A property with a getter, not a stored value, so every access builds a new client with the
     * same one-hour timeouts.
     */
    private val provideClient: OkHttpClient
        private get() {
            val timeOut:Long = 3600
            val okHttpClient = OkHttpClient.Builder()
            okHttpClient.addInterceptor(ApiUserAgentInterceptor())
            okHttpClient.connectTimeout(timeOut, TimeUnit.SECONDS)
                    .readTimeout(timeOut, TimeUnit.SECONDS)
                    .writeTimeout(timeOut, TimeUnit.SECONDS)
            return okHttpClient.build()
        }

    /**
     * Registers the shared adapters for Int, Long, Boolean and Double so those JSON values go
     * through them instead of Gson's defaults; serializeNulls writes null fields as JSON null.
     */
    private fun provideGsonConverterFactory(isLenient: Boolean = true): GsonConverterFactory {
        return if (isLenient) { // If server can return JSON object with malformation then use this
            GsonConverterFactory.create(
                    GsonBuilder()
                            .registerTypeAdapter(Int::class.javaObjectType, integerTypeAdapter)
                            .registerTypeAdapter(Long::class.java, longTypeAdapter)
                            .registerTypeAdapter(Boolean::class.java, booleanTypeAdapter)
                            .registerTypeAdapter(Double::class.java, doubleTypeAdapter)
                            .serializeNulls()
                            .setLenient()
                            .create())
        } else {
            GsonConverterFactory.create()
        }
    }

    /**
     * Uses ScalarsConverterFactory instead of Gson, so Response<String> methods such as
     * startTritonSession get the raw body text.
     */
    fun getTritonRetrofitInstance(): ApiService {
        return Retrofit.Builder()
                .baseUrl("https://tracking.radio-service.example")
                .client(provideClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
                .create(ApiService::class.java)
    }

}
