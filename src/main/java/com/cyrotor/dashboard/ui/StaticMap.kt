/*
 * Renders a rounded map panel around a position fix. It picks a zoom and asks mapTiles for the
 * 256-unit tiles covering the panel. Any tile not yet cached is loaded from the current offline
 * region or, when online, from the OpenStreetMap tile server, and the loaded tiles are drawn on a
 * canvas with an optional position marker. Loaded images live in a state map keyed "zoom/x/y", so
 * each arriving tile triggers a redraw. A timeout or any tile still missing after a load pass
 * shows a retry overlay, and pressing retry restarts the load effect.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.cyrotor.dashboard.BuildConfig
import com.cyrotor.dashboard.data.OfflineMaps
import com.cyrotor.dashboard.domain.Fix
import com.cyrotor.dashboard.domain.mapTiles
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

// Darkens and inverts light map tiles for the dark theme.
internal val DarkMapColorFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            -0.8f, 0f, 0f, 0f, 215f,
            0f, -0.8f, 0f, 0f, 215f,
            0f, 0f, -0.8f, 0f, 230f,
            0f, 0f, 0f, 1f, 0f,
        ),
    ),
)

/**
 * modifier has no default, so the caller must always give one; the panel's constraints decide how
 * many tiles are requested.
 */
@Composable
fun StaticMap(
    fix: Fix,
    panel: Color,
    text: Color,
    muted: Color,
    accent: Color,
    isDark: Boolean = true,
    online: Boolean = true,
    showPosition: Boolean = true,
    zoom: Int? = null,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val loader = remember(context) { TileImages.get(context) }
    val maps = remember(context) { OfflineMaps.get(context) }
    // region is null when no offline map is set; its path is used below as a key, so a region
    // change resets the cache and restarts loading.
    val region by maps.region.collectAsStateWithLifecycle()
    val regionPath = region?.path
    // retry is read only as a LaunchedEffect key; incrementing it reruns the load pass.
    var retry by remember { mutableIntStateOf(0) }
    var loadFailed by remember { mutableStateOf(false) }
    // Keyed on regionPath, so tiles from a previous region's source are dropped when the region
    // changes.
    val tileCache = remember(regionPath) { mutableStateMapOf<String, ImageBitmap>() }
    BoxWithConstraints(modifier.clip(RoundedCornerShape(12.dp)).background(panel)) {
        // Clamping to 1..2048 dp keeps mapTiles from getting an empty or very large area.
        val widthDp = maxWidth.value.coerceAtLeast(1f).coerceAtMost(2048f)
        val heightDp = maxHeight.value.coerceAtLeast(1f).coerceAtMost(2048f)
        // An explicit zoom wins. Otherwise the region's zoom is used only when it has no vector
        // paths, and 17 is the fallback. For example, region zoom 14 with empty vectorPaths gives
        // 14; with one vector path it gives 17.
        val targetZoom = zoom ?: region?.zoom?.takeIf { region?.vectorPaths.isNullOrEmpty() } ?: 17
        val tiles = remember(regionPath, fix.latitude, fix.longitude, widthDp, heightDp, targetZoom) {
            mapTiles(fix.latitude, fix.longitude, widthDp, heightDp, targetZoom)
        }
        // This "zoom/x/y" key format must match the keys built in the effect and the canvas, or
        // tiles never count as loaded.
        val tileKeys = tiles.map { "${it.zoom}/${it.x}/${it.y}" }
        // Any change to the visible tiles, retry, online or region cancels the running pass and
        // starts a new one.
        LaunchedEffect(tileKeys, retry, online, regionPath) {
            loadFailed = false
            // Only uncached tiles are fetched, so a retry does not download tiles that already
            // loaded.
            val missing = tiles.filter { "${it.zoom}/${it.x}/${it.y}" !in tileCache }
            // The whole batch is capped at 20 seconds; on timeout completed is null and unfinished
            // requests are cancelled.
            val completed = withTimeoutOrNull(20_000L) {
                // supervisorScope keeps one failing child from cancelling its sibling tile loads.
                supervisorScope {
                missing.map { tile ->
                    async {
                        val key = "${tile.zoom}/${tile.x}/${tile.y}"
                        try {
                            // The offline region is tried first; the network is used only when it
                            // yields no tile and the device is online.
                            val regional = region?.let { maps.tile(it, tile.zoom, tile.x, tile.y) }
                            if (regional != null) {
                                tileCache[key] = regional.asImageBitmap()
                            } else if (online) {
                                // The request asks for 256 px and disables hardware bitmaps, so
                                // the result can be converted to an ImageBitmap for drawing.
                                val request = ImageRequest.Builder(context)
                                    .data("https://tile.openstreetmap.org/${tile.zoom}/${tile.x}/${tile.y}.png")
                                    .addHeader("User-Agent", "AstraDashboard/${BuildConfig.VERSION_NAME} (Android; com.cyrotor.dashboard)")
                                    .size(256)
                                    .allowHardware(false)
                                    .build()
                                val result = loader.execute(request)
                                // A non-success result leaves the key absent, which counts as a
                                // failure below.
                                if (result is SuccessResult) {
                                    tileCache[key] = result.drawable.toBitmap().asImageBitmap()
                                }
                            }
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so the timeout and effect restarts can
                            // still stop this coroutine.
                            throw error
                        } catch (e: Exception) {
                            // Tiles that failed to load are reported through loadFailed below.
                        }
                    }
                }.awaitAll()
                }
                // Reached only if every request finished within the time limit.
                true
            }
            // One missing tile is enough to fail. With 6 visible tiles and 5 loaded, the overlay
            // appears while the 5 still draw.
            loadFailed = completed == null || tileKeys.any { it !in tileCache }
            // The cache is pruned only past 36 entries, and then it keeps just the visible keys.
            // For example, 40 cached with 6 visible leaves 6.
            if (tileCache.size > 3 * 12) tileCache.keys.retainAll(tileKeys.toSet())
        }
        // loadedCount decides between drawing tiles, the spinner and the failure overlay.
        val loadedCount = tileKeys.count { it in tileCache }
        val colorFilter = if (isDark) DarkMapColorFilter else null
        if (loadedCount > 0) {
            Canvas(Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))) {
                tiles.forEach { tile ->
                    val image = tileCache["${tile.zoom}/${tile.x}/${tile.y}"] ?: return@forEach
                    // Each edge is converted and rounded on its own, so neighbouring tiles share
                    // the same pixel edge. At density 2.625, a tile's right edge at 256 dp and the
                    // next tile's left edge at 256 dp both become 672 px, leaving no seam.
                    val left = tile.left.dp.toPx().roundToInt()
                    val top = tile.top.dp.toPx().roundToInt()
                    val right = (tile.left + 256f).dp.toPx().roundToInt()
                    val bottom = (tile.top + 256f).dp.toPx().roundToInt()
                    drawImage(
                        image,
                        dstOffset = IntOffset(left, top),
                        dstSize = IntSize(right - left, bottom - top),
                        colorFilter = colorFilter,
                    )
                }
                // The marker is three concentric circles at the canvas centre: a translucent halo,
                // a white ring and an accent dot.
                if (showPosition) {
                    drawCircle(accent.copy(alpha = 0.22f), radius = 18.dp.toPx())
                    drawCircle(Color.White, radius = 8.dp.toPx())
                    drawCircle(accent, radius = 5.dp.toPx())
                }
            }
            // With no offline region, only the OpenStreetMap credit is shown.
            val attribution = region?.attribution?.let {
                // Append the OpenStreetMap credit unless the region's attribution already names it.
                if ("OpenStreetMap" in it) it else "$it · © OpenStreetMap contributors"
            } ?: "© OpenStreetMap contributors"
            Text(
                "$attribution",
                Modifier
                    .align(Alignment.BottomEnd)
                    .background(if (isDark) Color(0xFF151821).copy(alpha = 0.92f) else Color.White.copy(alpha = 0.94f))
                    .clickable {
                        // runCatching keeps a missing handler for the link from crashing the
                        // panel.
                        runCatching { uriHandler.openUri("https://www.openstreetmap.org/copyright") }
                    }
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                color = if (isDark) muted else Color(0xFF20242C),
                fontSize = 10.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The failure overlay is drawn over any tiles that did load.
        if (loadFailed) {
            Column(
                Modifier.align(Alignment.Center).background(panel.copy(alpha = 0.95f), RoundedCornerShape(12.dp)).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The message depends on whether a network fetch was possible.
                Text(uiText(if (online) "Map unavailable" else "Offline area unavailable"), color = text, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    if (online) uiText("Check internet connection") else "Sambungkan internet atau download peta offline untuk menampilkan peta",
                    color = muted, fontSize = 12.sp, textAlign = TextAlign.Center,
                )
                // Incrementing retry reruns the effect, which fetches only the tiles still
                // missing.
                TextButton(onClick = { retry++ }) { Text(uiText("Retry"), color = accent) }
            }
        } else if (loadedCount == 0) {
            // The spinner shows only while no tile has loaded and the last pass has not failed.
            Column(
                Modifier.align(Alignment.Center).background(panel.copy(alpha = 0.95f), RoundedCornerShape(12.dp)).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(Modifier.size(28.dp), color = accent, strokeWidth = 3.dp)
                Spacer(Modifier.height(10.dp))
                Text(uiText("Loading map…"), color = text, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
