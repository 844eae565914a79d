/*
 * Keeps offline map packages in the app's files directory: it copies a picked file in from a
 * content Uri, checks that it is a Mapsforge vector map or a raster MBTiles database, records the
 * installed file names in shared preferences and serves tiles from them. Import, removal, startup
 * loading and tile reads all run under one Mutex on an IO scope, while region, busy and message
 * publish state to observers. Vector packages build up side by side, and a new vector package
 * replaces one with the same base name. A raster import replaces everything installed. The vector
 * renderer is built on demand in tile and closed whenever the installed set changes.
 */
package com.cyrotor.dashboard.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Html
import com.cyrotor.dashboard.domain.mapTiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.mapsforge.core.model.Tile
import org.mapsforge.map.reader.MapFile
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sinh

class OfflineMaps private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val directory = File(context.filesDir, "offline-maps").apply { mkdirs() }
	/**
	 * Cached renderer, paired with the exact path list it was built from so tile can tell when it
	 * is stale.
	 */
	private var vectorRenderer:VectorMapTiles?=null
	private var renderedPaths=emptyList<String>()
	private val prefs=context.getSharedPreferences("offline-maps",Context.MODE_PRIVATE)

    val region = MutableStateFlow<OfflineRegion?>(null)
    /**
     * Starts true so import and removeAll are refused until the startup load below finishes.
     */
    val busy = MutableStateFlow(true)
    val message = MutableStateFlow("Loading offline map")

    init {
		scope.launch {
			lock.withLock {
				region.value = runCatching {
					// If any listed package fails inspection, the whole region becomes null rather
					// than a partial set.
					packagePaths().map { inspect(File(directory,it)) }.takeIf { it.isNotEmpty() }?.combine()
				}.getOrNull()
				message.value = if (region.value == null) "No offline region installed" else "Offline map ready"

				// Orphan cleanup: leftover temporary imports and packages no longer listed
				val names = runCatching { packagePaths().toSet() }.getOrNull()
				// Deletes only unlisted files that look like import temporaries or UUID-suffixed
				// packages; other files are left alone, and nothing is deleted if the list cannot
				// be read.
				if (names != null) directory.listFiles()?.forEach { file ->
					if (file.name !in names && (
						(file.name.startsWith("import-") && file.extension == "tmp") ||
						file.name.matches(Regex(".*-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(map|mbtiles)"))
					)) file.delete()
				}
            busy.value = false
			}
		}
    }

fun `import`(uri: Uri, displayNameOverride: String? = null, onComplete: (Boolean) -> Unit = {}) {
    // Ignore if already busy
    if (busy.value) {
        // A refused import is reported through the callback without launching any work.
        onComplete(false)
        return
    }
    
    busy.value = true
    message.value = "Importing offline map"
    
    scope.launch {
        lock.withLock {
            val temporary = File(directory, "import-${UUID.randomUUID()}.tmp")
            var imported: File? = null
			var finishedImport = false
			
            try {
                // 1. Get filename and size with safe cursors
                val name = displayNameOverride ?: context.contentResolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
                )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "Offline region"
                
                // A size of -1 means the provider did not report one, so only the checks inside
                // the copy loop apply.
                val expected = context.contentResolver.query(
                    uri, arrayOf(OpenableColumns.SIZE), null, null, null
                )?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else -1L } ?: -1L
                
                // Safety: Check size limits
                require(expected <= 2L * 1024 * 1024 * 1024) { "Offline package exceeds 2 GB" }
                if (expected > 0) {
                    // Requires 32 MB of headroom beyond the reported size.
                    if (directory.usableSpace < expected + 32L * 1024 * 1024) throw IOException("Not enough storage")
                }
                
                // 2. Stream to temporary file first
                context.contentResolver.openInputStream(uri)?.use { input ->
                    var total = 0L
                    temporary.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Lets cancellation stop the copy between 64 KB chunks.
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count
                            require(total <= 2L * 1024 * 1024 * 1024) { "Offline package exceeds 2 GB" }
                            if (directory.usableSpace < 32L * 1024 * 1024) throw IOException("Not enough storage")
                            out.write(buffer, 0, count)
                        }
                        // Forces the bytes to disk before the file is inspected and renamed.
                        out.fd.sync()
                    }
                } ?: throw IOException("Cannot read selected file")
                
                // 3. Verify the temporary file (try to open it)
                val candidate = inspect(temporary)
                
                // 4. Commit: Rename to final location with unique name
				val sourceName = name.substringBeforeLast(".")
            	// Vector packages are named after the source file, while raster packages keep the
            	// name from their metadata.
            	val resolved = if (candidate.vectorPaths.isNotEmpty()) candidate.copy(name = sourceName) else candidate
				// For example, "Bay Area.v2.map" gives sourceName "Bay Area.v2" and the file
				// "Bay_Area_v2-<uuid>.map".
				val safeName = sourceName.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(60)
				val finalExtension = if (resolved.vectorPaths.isNotEmpty()) "map" else "mbtiles"
				val commitedFile = File(directory, "$safeName-${UUID.randomUUID()}.$finalExtension")
				// Set before the rename so the finally block removes the committed file if a later
				// step fails.
				imported = commitedFile

				if (!temporary.renameTo(commitedFile)) error("Cannot save offline package")

				// 5. Update metadata and delete old files
				val previous = region.value
				val resolvedImport = resolved.copy(
					path = commitedFile.absolutePath,
					vectorPaths = if (resolved.vectorPaths.isNotEmpty()) listOf(commitedFile.absolutePath) else emptyList(),
				)
				// Holds the earlier vector packages that stay installed, meaning those whose base
				// name differs from the new one; a raster import keeps none.
				val replaced = if (resolvedImport.vectorPaths.isNotEmpty()) {
					previous?.vectorPaths.orEmpty().filter { packageName(File(it)) != packageName(commitedFile) }
				} else emptyList()
				val installed = replaced
					.map(::File)
					.map(::inspect) + resolvedImport
				val updatedRegion = installed.combine()
				val committed = prefs.edit()
					.putString("packages", JSONArray(installed.map{ File(it.path).name }).toString())
					.commit()
				// commit writes synchronously and returns false on failure, which aborts before
				// any old file is deleted.
				check(committed) { "Cannot save offline package" }
				// Closing the renderer makes the next tile call rebuild it for the new path list.
				vectorRenderer?.close();vectorRenderer=null;renderedPaths=emptyList()
				region.value = updatedRegion
				// The new package is installed now and must survive later failures
				imported = null
				(previous?.vectorPaths?.takeIf { it.isNotEmpty() } ?: listOfNotNull(previous?.path)).filterNot { it in replaced }.forEach { File(it).delete() }
				message.value="Offline map ready"
				
				// Success
				finishedImport = true
            } catch (error: CancellationException) {
                // Rethrown so the coroutine still cancels; the finally block still cleans up.
                throw error
            } catch (error: Exception) {
                // ERROR: Update UI
                message.value = error.message?.takeIf { it == "Not enough storage" || it == "Offline package exceeds 2 GB" } 
                    ?: "Import failed: choose a Mapsforge .map or raster .mbtiles file"
            } finally {
				// ALWAYS delete the temporary file
				temporary.delete()
				// imported is null once the package is committed, so this deletes a file only when
				// the failure came before that point.
				if(!finishedImport)imported?.delete()
				busy.value = false
				onComplete(finishedImport)
            }
        } // lock released
    }
}

fun removeAll() {
	// Returns silently while other work is running.
	if (busy.value) return
	busy.value = true
	scope.launch {
		lock.withLock {
			try {
				val removed=prefs.edit().remove("packages").commit()
				// If the preferences cannot be changed, files and state stay as they are, and the
				// finally block still clears busy.
				if(!removed)return@withLock
				vectorRenderer?.close();vectorRenderer=null;renderedPaths=emptyList()
				val previous=region.value
				region.value=null
				(previous?.vectorPaths?.takeIf { it.isNotEmpty() } ?: listOfNotNull(previous?.path)).forEach { File(it).delete() }
				message.value="No offline region installed"
			} finally {
				busy.value=false
			}
		}
	}
}

    /**
     * Reads share the lock with import and removal, so they wait during those operations. Any
     * failure returns null.
     */
    suspend fun tile(info: OfflineRegion, zoom: Int, x: Int, y: Int): Bitmap? = withContext(Dispatchers.IO) {
		lock.withLock {
			runCatching {
				if (info.vectorPaths.isNotEmpty()) {
					// List equality compares contents, so an equal list that is a different object
					// does not rebuild the renderer.
					if (renderedPaths != info.vectorPaths) {
						vectorRenderer?.close()
						vectorRenderer = VectorMapTiles(context, info.vectorPaths)
						renderedPaths = info.vectorPaths
					}
					vectorRenderer!!.tile(zoom, x, y)
				} else open(File(info.path)).use { db ->
					val row = (1 shl zoom) - 1 - y
					db.rawQuery(
						"SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
						arrayOf(zoom.toString(), x.toString(), row.toString())
					).use { cursor -> if (cursor.moveToFirst()) decode(cursor.getBlob(0)) else null }
				}
			}.getOrNull()
		}
	}

	/**
	 * Each raster tile request opens the database read-only and closes it afterwards.
	 */
	private fun open(file: File) =
		SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)

	/**
	 * Preferences hold a JSON array of file names relative to directory.
	 */
	private fun packagePaths() =
    	JSONArray(prefs.getString("packages", "[]"))
        	.let { paths -> List(paths.length()) { paths.getString(it) } }

/**
 * Strips the UUID suffix, so "Bay_Area_v2-<uuid>" becomes "Bay_Area_v2".
 */
private fun packageName(file:File)=file.nameWithoutExtension.replace(Regex("-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"),"")

	/**
	 * Throws on an empty list. A raster region is returned alone; vector regions merge names and
	 * sizes but keep the center and attribution of the last one.
	 */
	private fun List<OfflineRegion>.combine():OfflineRegion{
		val last=last()
		if(last.vectorPaths.isEmpty())return last
		return last.copy(name=joinToString(" + "){it.name},bytes=sumOf{it.bytes},vectorPaths=flatMap{it.vectorPaths})
	}

	private fun inspect(file: File): OfflineRegion {
		// Reads up to 20 bytes; a shorter file leaves the rest as zero bytes, so the header does
		// not match.
		val header = ByteArray(20).also { FileInputStream(file).use { input -> input.read(it) } }.toString(Charsets.US_ASCII)
		if (header.startsWith("mapsforge binary OSM")) {
			val map = MapFile(file)
			return try {
				val center = map.boundingBox().centerPoint
				// Takes the first tile that mapTiles returns for the map's center as the sample to
				// read.
				val tile = mapTiles(center.latitude, center.longitude, 1f, 1f).first()
				// Reading one tile validates the map data
				map.readMapData(Tile(tile.x, tile.y, tile.zoom.toByte(), 256))
				OfflineRegion(
					path=file.absolutePath,
					name=packageName(file),
					bytes=file.length(),
					zoomLevels=listOf(15),
					centerLatitude=center.latitude,
					centerLongitude=center.longitude,
					attribution="© OpenStreetMap contributors · Mapsforge",
					vectorPaths=listOf(file.absolutePath)
				)
			} finally {
				map.close()
			}
		}
		// A file without the Mapsforge header is treated as MBTiles, and a failure there throws to
		// the caller.
		return inspectRaster(file)
	}

	private fun inspectRaster(file: File): OfflineRegion = open(file).use { db ->
		db.rawQuery("PRAGMA quick_check(1)", null).use { require(it.moveToFirst() && it.getString(0) == "ok") }
		// Reads at most 100 metadata rows and caps each value at 4096 characters.
		val metadata = buildMap(100) {
			db.rawQuery("SELECT name, value FROM metadata LIMIT 100", null).use {
				while (it.moveToNext()) put(it.getString(0), it.getString(1).take(4096))
			}
		}
		require(metadata["format"]?.lowercase(Locale.ROOT) in setOf("png", "jpg", "jpeg", "webp"))
		// Rejects xyz because tile always applies the bottom-up row flip.
		require(metadata["scheme"]?.lowercase(Locale.ROOT) != "xyz")
		val zooms = buildList {
			// Reads at most 24 zoom levels, and every one must lie in 0..20.
			db.rawQuery("SELECT DISTINCT zoom_level FROM tiles ORDER BY zoom_level LIMIT 24", null).use {
				while (it.moveToNext()) add(it.getInt(0))
			}
		}
		require(zooms.isNotEmpty() && zooms.all{it in 0..20})
		// Picks the level closest to 15. Ties go to the lower level, because the list is ascending
		// and minBy keeps the first: [13,17] gives 13.
		val zoom = zooms.minBy { abs(it - 15) }
		var lat = 0.0
		var lon = 0.0
		db.rawQuery("SELECT tile_column, tile_row, tile_data FROM tiles WHERE zoom_level=? LIMIT 1", arrayOf(zoom.toString())).use {
			require(it.moveToFirst())
			(decode(it.getBlob(2)) ?: error("Invalid raster tile")).recycle()
			// Center of the sample tile; MBTiles rows count from the bottom
			val count=1 shl zoom
			// Example: zoom 1, row 1 gives count 2 and flipped row 0, so (0+.5)/2=0.25,
			// lat=atan(sinh(π·0.5))≈66.51°; column 0 gives lon=0.25·360−180=−90.
			lat=Math.toDegrees(atan(sinh(Math.PI*(1-2*((count-1-it.getInt(1)+.5)/count)))))
			lon=((it.getInt(0)+.5)/count)*360-180
		}
		// Metadata center is "longitude,latitude[,zoom]"
		metadata["center"]?.split(',')?.map(String::toDoubleOrNull)?.takeIf{it.size>=2}?.let{
			val centerLon=it[0]
			val centerLat=it[1]
			// The metadata center is used only when both values parse and lie within longitude and
			// Web Mercator latitude limits; otherwise the sample tile's center stays.
			if(centerLon!=null&&centerLat!=null&&centerLon in -180.0..180.0&&centerLat in -85.05112878..85.05112878){lon=centerLon;lat=centerLat}
		}
		OfflineRegion(
			path = file.absolutePath,
			name = metadata["name"]?.take(80) ?: file.name,
			bytes = file.length(),
			zoomLevels = zooms,
			centerLatitude = lat,
			centerLongitude = lon,
			attribution = Html.fromHtml(metadata["attribution"] ?: "").toString().trim().ifBlank { "Offline map · attribution not provided" }
		)
	}

    private fun decode(bytes: ByteArray): Bitmap? {
        // Rejects blobs over 4 MB. The bounds pass reads only dimensions, and an undecodable blob
        // leaves them at -1, which is rejected.
        if (bytes.size > 4 * 1024 * 1024) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth !in 1..1024 || bounds.outHeight !in 1..1024) return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    companion object {
        @Volatile private var instance: OfflineMaps? = null
        /**
         * Double-checked locking creates a single instance that holds only the application
         * context.
         */
        fun get(context: Context): OfflineMaps = instance ?: synchronized(this) {
            instance ?: OfflineMaps(context.applicationContext).also { instance = it }
        }
    }
}
