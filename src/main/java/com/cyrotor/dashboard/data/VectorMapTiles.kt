/*
 * Renders 256-pixel map tiles from one or more Mapsforge map files into standalone Android
 * bitmaps. The constructor loads every path into one deduplicating store, waits for the default
 * render theme to finish parsing, and then builds a renderer over a 24-tile memory cache. If any
 * of these steps throws, the store and cache are closed before the error is rethrown. tile()
 * renders on demand, and close() releases the cache, the theme and the store.
 */
package com.cyrotor.dashboard.data

import android.content.Context
import android.graphics.Bitmap
import java.io.Closeable
import java.io.File
import java.util.concurrent.ExecutionException
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.datastore.MultiMapDataStore
import org.mapsforge.map.layer.cache.InMemoryTileCache
import org.mapsforge.map.layer.renderer.DatabaseRenderer
import org.mapsforge.map.layer.renderer.RendererJob
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture

internal class VectorMapTiles @Throws(InterruptedException::class, ExecutionException::class) constructor(
    context: Context,
    paths: List<String>
) : Closeable {
    private val data = MultiMapDataStore(MultiMapDataStore.DataPolicy.DEDUPLICATE)
    private val display = DisplayModel().apply { setFixedTileSize(256) }
    private val cache = InMemoryTileCache(24)
    private val theme: RenderThemeFuture
    private val renderer: DatabaseRenderer

    init {
        AndroidGraphicFactory.createInstance(context.applicationContext)
        try {
            paths.forEach { data.addMapDataStore(MapFile(File(it)), false, false) }
            // run() parses the theme on this thread and get() waits for the result, so the
            // renderer never sees an unparsed theme; get() is where the declared
            // InterruptedException or ExecutionException can come from.
            theme = RenderThemeFuture(
                AndroidGraphicFactory.INSTANCE, MapsforgeThemes.DEFAULT, display
            ).apply { run(); get() }
            renderer = DatabaseRenderer(
                data, AndroidGraphicFactory.INSTANCE, cache, null, true, false, null
            )
        } catch (error: Exception) {
            data.close()
            cache.destroy()
            throw error
        }
    }

    fun tile(zoom: Int, x: Int, y: Int): Bitmap? {
        val tile = Tile(x, y, zoom.toByte(), 256)
        // Tiles outside every loaded file's coverage return null without rendering.
        if (!data.supportsTile(tile)) return null
        val rendered = renderer.executeJob(
            RendererJob(tile, data, theme, display, 1f, false, false)
        ) ?: return null
        return try {
            // The copy gives the caller a bitmap that is independent of the renderer's tile, and
            // the finally block drops that tile's reference even if copying fails.
            AndroidGraphicFactory.getBitmap(rendered).copy(Bitmap.Config.ARGB_8888, false)
        } finally {
            rendered.decrementRefCount()
        }
    }

    override fun close() {
        cache.destroy()
        theme.decrementRefCount()
        data.close()
    }
}
