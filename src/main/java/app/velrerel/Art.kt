package app.velrerel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.Size
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.math.max

/** Album art store: a decoded-bitmap LRU (bounded, evicts itself) + resolved-misses set + a small
 *  worker pool of two threads. */
object Art {
    /**
     * The budget is 16 MiB by byteCount; one 512×512 ARGB_8888 bitmap costs 1 MiB.
     */
    private val mem = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(k: String, b: Bitmap) = b.byteCount
    }
    /**
     * Nothing shown removes entries, so a file without a cover stays a miss for the process
     * lifetime.
     */
    private val none = Collections.synchronizedSet(HashSet<String>()) // resolved: no cover on this file
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "cs-art").apply { priority = Thread.MIN_PRIORITY; isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private val wait = HashMap<String, MutableList<(Bitmap?) -> Unit>>() // canonical key → pending callbacks

    fun key(u: Uri, px: Int) = "$u|$px"

    /** Immediate read (null until decoded). cb, if given, fires on the main thread once this art
     *  has been resolved, with null when there is no cover. */
    fun get(ctx: Context, t: Track?, px: Int, cb: ((Bitmap?) -> Unit)? = null): Bitmap? {
        if (t?.yt != null) { // web track: art comes from its URL through Img
            if (t.art.isEmpty()) return null
            // Requests at least 226 px from the URL source, even for smaller targets.
            return Img.get(Ytm.sized(t.art, maxOf(px, 226)), px, true, cb)
        }
        val u = t?.uri ?: return null
        val k = key(u, px)
        mem.get(k)?.let { return it }
        if (none.contains(k)) return null
        // The first caller for a key starts the load; concurrent callers only append callbacks, so
        // each key decodes once at a time.
        synchronized(wait) {
            val q = wait[k]
            if (q != null) { if (cb != null) q.add(cb); return null }
            wait[k] = if (cb != null) mutableListOf(cb) else mutableListOf()
        }
        val app = ctx.applicationContext
        pool.execute {
            val r = runCatching { load(app, u, px) }
            val b = r.getOrNull()
            // Stored before the callbacks are taken, so a later get hits mem or none instead of
            // reloading. A load that threw is stored in neither, so a later get tries again.
            if (b != null) mem.put(k, b) else if (r.isSuccess) none.add(k)
            val cbs = synchronized(wait) { wait.remove(k) }
            // A throwing callback does not stop the rest.
            if (!cbs.isNullOrEmpty()) main.post { cbs.forEach { runCatching { it(b) } } }
        }
        return null
    }

    fun known(t: Track?, px: Int): Boolean = if (t?.yt != null) false // web art has no local resolution step
        else t?.uri?.let { k -> mem.get(key(k, px)) != null || none.contains(key(k, px)) } ?: true

    private fun load(app: Context, u: Uri, px: Int): Bitmap? {
        if (u.authority == "media") { // media store thumbnails first
            // A thumbnail failure falls through to the embedded picture.
            runCatching { app.contentResolver.loadThumbnail(u, Size(px, px), null) }.onSuccess { return it }
        }
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(app, u)
            val emb = mmr.embeddedPicture ?: return null
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(emb, 0, emb.size, o)
            var sample = 1
            // Largest power of two keeping both sides ≥ px. For 3000×3000 at px 300, sample is 8,
            // decoding to 375.
            while (o.outWidth / (sample * 2) >= px && o.outHeight / (sample * 2) >= px) sample *= 2
            BitmapFactory.decodeByteArray(emb, 0, emb.size, BitmapFactory.Options().apply { inSampleSize = sample })?.let { b ->
                val scale = px.toFloat() / maxOf(b.width, b.height)
                // Shrinks only when more than about 10% oversized; 375 scales by 0.8 to 300.
                if (scale < 0.9f) Bitmap.createScaledBitmap(b, max(1, (b.width * scale).toInt()), max(1, (b.height * scale).toInt()), true) else b
            }
        } finally { runCatching { mmr.release() } }
    }
}
