package com.telrator.accuradio.service

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.ResolvingDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.telrator.accuradio.utils.HostSetting
import java.io.File

/**
 * Data sources that keep what they read in a disk cache of at most maxCacheSize bytes, in files of
 * at most maxFileSize bytes, fetching from the host that HostSetting gives.
 */
class CacheDataSourceFactory(
    private val context: Context,
    private val maxCacheSize: Long,
    private val maxFileSize: Long
) : DataSource.Factory {
    private val upstream = ResolvingDataSource.Factory(
        DefaultDataSourceFactory(context, Util.getUserAgent(context, "AccuRadio"))
    ) { spec -> spec.withUri(Uri.parse(HostSetting.resolve(spec.uri.toString()))) }

    override fun createDataSource(): DataSource {
        val cache = cache(context, maxCacheSize)
        return CacheDataSource(
            cache, upstream.createDataSource(), FileDataSource(), CacheDataSink(cache, maxFileSize),
            CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null
        )
    }

    companion object {
        private var simpleCache: SimpleCache? = null

        /** One cache per process: a cache folder takes one SimpleCache only. */
        @Synchronized
        private fun cache(context: Context, maxCacheSize: Long): SimpleCache {
            return simpleCache ?: SimpleCache(
                File(context.cacheDir, "media"), LeastRecentlyUsedCacheEvictor(maxCacheSize),
                ExoDatabaseProvider(context)
            ).also { simpleCache = it }
        }
    }
}
