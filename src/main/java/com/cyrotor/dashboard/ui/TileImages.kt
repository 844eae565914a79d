/*
 * Hands out one Coil image loader for map tiles, built from the application context on the first
 * get call and then reused by later calls on any thread.
 */
package com.cyrotor.dashboard.ui

import android.content.Context
import coil.ImageLoader
import coil.memory.MemoryCache
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

/** The dashboard's lazily created, shared map tile image loader. */
internal object TileImages {
    /**
     * Volatile makes a loader assigned inside the lock visible to threads reading it without the
     * lock.
     */
    @Volatile
    private var instance: ImageLoader? = null

    fun get(context: Context): ImageLoader =
        instance ?: synchronized(this) {
            // Checked again under the lock so two threads that both saw null build only one
            // loader.
            instance ?: run {
                val appContext = context.applicationContext
                // 24 shl 20 gives a 24 MiB HTTP cache; 8 shl 20 caps the memory cache at 8 MiB.
                ImageLoader.Builder(appContext)
                    .okHttpClient(
                        OkHttpClient.Builder()
                            .cache(Cache(File(context.applicationContext.cacheDir, "map-tiles"), 24L shl 20))
                            .callTimeout(12, TimeUnit.SECONDS)
                            .build()
                    )
                    // No Coil disk cache; the HTTP client keeps its own bounded cache.
                    .diskCache(null)
                    .memoryCache(MemoryCache.Builder(appContext).maxSizeBytes(8 shl 20).build())
                    .build()
                    .also { instance = it }
            }
        }
}
