/*
 * Holds a brand style in memory and keeps it in step with a cache file. ensureLoaded reads the
 * file once, and persistStyle writes new JSON to it. The mutex makes the two suspend methods run
 * one at a time. The session lock guards every file access. A session stamp, taken before any
 * write, makes the cache drop a write once the session has moved past that stamp.
 */
package app.invite2

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import app.model.BrandStyle
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StyleCache(private val session: Session) {
    /**
     * Observable Compose state, so readers recompose when the style changes; it holds the default
     * style until a load or persist replaces it.
     */
    private val styleState = mutableStateOf(BrandStyle.defaultStyle())
    private val mutex = Mutex()
    /**
     * The text last loaded or committed; persistStyle compares new JSON against it to skip
     * identical rewrites.
     */
    private var styleText: String? = null
    private var ready = false
    /**
     * The session stamp at which the current style was loaded or committed.
     */
    private var stamp = session.currentStamp()
    /**
     * Set after a failed write, so that the next persist of the same text is retried instead of
     * skipped.
     */
    private var memoryOnly = false

    var style: BrandStyle
        get() = styleState.value
        set(value) { styleState.value = value }

    /**
     * Runs once. A missing, oversized, invalid or unreadable file still sets ready, so later calls
     * return the default style without reading the file again.
     */
    suspend fun ensureLoaded(): BrandStyle = mutex.withLock {
        if (!ready) {
            withContext(Dispatchers.IO) {
                synchronized(session.sessionLock()) {
                    try {
                        // Oversized snapshots (above 4 MiB) are not read into memory.
                        val bytes = session.cacheFile().openRead().use { stream ->
                            if (stream.channel.size() > 4_194_304L) null else stream.readBytes()
                        }
                        // A null here means the file was over budget. Deleting it stops later
                        // loads from meeting it.
                        if (bytes == null) {
                            session.cacheFile().delete()
                            Log.w("brand-style", "Discarded style cache exceeding budget")
                            return@withContext
                        }
                        val text = String(bytes, Charsets.UTF_8)
                        val parsed = BrandStyle.fromText(text)
                        if (parsed == null) {
                            session.cacheFile().delete()
                            Log.w("brand-style", "Discarded invalid style cache")
                            return@withContext
                        }
                        style = parsed
                        styleText = text
                        stamp = session.currentStamp()
                    } catch (ignored: FileNotFoundException) {
                        // No snapshot yet.
                    } catch (error: IOException) {
                        Log.w("brand-style", "Cannot read style cache", error)
                    }
                }
            }
            ready = true
        }
        style
    }

    suspend fun persistStyle(obj: JSONObject?): BrandStyle = mutex.withLock {
        // A null object returns the current style and leaves the disk alone.
        if (obj == null) return@withLock style
        // This stamp is taken outside the session lock and checked again inside it before commit.
        val snapshot = session.currentStamp()
        withContext(Dispatchers.IO) {
            val text = obj.toString()
            // The write is skipped only if the text is unchanged, the last write succeeded and the
            // session has not moved on.
            if (text == styleText && !memoryOnly && snapshot == stamp) {
                return@withContext style
            }
            val bytes = text.toByteArray(Charsets.UTF_8)
            // Styles larger than 4 MiB are neither kept nor written.
            if (bytes.size > 4_194_304) {
                return@withContext style
            }
            // The cached style is reused when only memoryOnly or the stamp forced this call. New
            // text is parsed, and invalid JSON returns the current style unchanged.
            val parsed = if (text == styleText) style else BrandStyle.fromJson(obj) ?: return@withContext style
            synchronized(session.sessionLock()) {
                // Only commit when the session has not moved on since the snapshot was taken.
                if (snapshot == session.currentStamp()) {
                    var stream: FileOutputStream? = null
                    try {
                        stream = session.cacheFile().startWrite()
                        stream.write(bytes)
                        session.cacheFile().finishWrite(stream)
                        // A file that is missing after finishWrite, or whose length differs from
                        // bytes.size, counts as a failed write.
                        if (!session.cacheFile().baseFile.isFile || session.cacheFile().baseFile.length() != bytes.size.toLong()) {
                            throw IOException("Style cache was not committed")
                        }
                        memoryOnly = false
                    } catch (error: IOException) {
                        session.cacheFile().failWrite(stream)
                        memoryOnly = true
                        Log.w("brand-style", "Cannot persist validated style; retained memory snapshot", error)
                    }
                    // The memory state is updated even when the write failed. If the stamp moved,
                    // none of this runs and the old style is returned.
                    style = parsed
                    styleText = text
                    stamp = snapshot
                    ready = true
                }
            }
            style
        }
    }

    // The current brand style under the names the screens and nav helpers read it by.
    val brandStyle: BrandStyle get() = style
    /**
     * Each of these returns the style property directly and never loads; before ensureLoaded
     * finishes they return the default style.
     */
    val layout: BrandStyle get() = style
    val settings: BrandStyle get() = style
    val mode: BrandStyle get() = style
    fun brandStyle(): BrandStyle = style
    fun currentBrandStyle(): BrandStyle = style
    fun config(): BrandStyle = style
    fun fetch(): BrandStyle = style
    fun current(): BrandStyle = style
    fun latest(): BrandStyle = style
    fun fetchAll(): BrandStyle = style
    fun fetcher(): BrandStyle = style
    fun currentState(): BrandStyle = style
    fun normalizedClientKind(): BrandStyle = style
    fun isExpired(): BrandStyle = style
    fun getAppInfo(): BrandStyle = style
    fun getTabs(): BrandStyle = style
}
