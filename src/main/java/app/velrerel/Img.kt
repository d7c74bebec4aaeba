/*
 * Turns image URLs into downscaled, optionally center-cropped bitmaps, cached in a memory LRU
 * keyed by size, crop flag and URL, and as raw bytes on disk under dir. get answers synchronously
 * from memory; otherwise it starts one load per key on a four-thread pool, and concurrent callers
 * share that load through the wait map. Results reach callbacks on the main thread, and failed
 * keys are kept in bad so later calls return null without loading again. While dir is null, disk
 * caching is skipped and only the network and memory are used.
 */
package app.velrerel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Img {
    @Volatile var dir: File? = null
    private const val DISK_MAX = 80L * 1024 * 1024
    private var trimAt = 0L

    // cache mémoire : 1/6 du tas, borné entre 16 et 64 Mo
    private val memSize = minOf(64L shl 20, Runtime.getRuntime().maxMemory() / 6).toInt().coerceAtLeast(16 shl 20)
    private val mem = object : LruCache<String, Bitmap>(memSize) {
        // Sizes are counted in bytes, so the LRU budget tracks pixel memory rather than the number
        // of entries.
        override fun sizeOf(k: String, b: Bitmap) = b.byteCount
    }
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "cs-img").apply { priority = Thread.MIN_PRIORITY; isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * A key is present only while its load is in flight, and the list may be empty when no caller
     * passed a callback. All access to it is synchronized on the map itself.
     */
    private val wait = HashMap<String, MutableList<(Bitmap?) -> Unit>>()
    private val bad: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private fun key(url: String, px: Int, sq: Boolean) =
        "$px|$sq|$url"

    private fun file(url: String): File? {
        val d = dir ?: return null
        // The hex SHA-1 gives any URL a fixed-length, filesystem-safe name.
        val n = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(d, n)
    }

    /** Image décodée ~[px] px. Cache mémoire immédiat ; sinon disque/réseau → [cb] sur le main. */
    fun get(url: String, px: Int, square: Boolean = true, cb: ((Bitmap?) -> Unit)? = null): Bitmap? {
        if (url.isEmpty()) return null
        val k = key(url, px, square)
        // On a memory hit cb is never invoked, so callers must use the return value.
        mem.get(k)?.let { return it }
        if (bad.contains(k)) return null
        synchronized(wait) {
            // A load for this key is already running, so the callback is attached to it and no
            // second load starts.
            wait[k]?.let { l -> cb?.let { l.add(it) }; return null }
            wait[k] = if (cb != null) mutableListOf(cb) else mutableListOf()
        }
        pool.execute {
            val bmp = runCatching { load(url, px, square) }.getOrNull()
            if (bmp != null) mem.put(k, bmp) else bad.add(k)
            val l = synchronized(wait) { wait.remove(k).orEmpty() }
            // Each callback is wrapped separately, so one that throws does not stop the others.
            if (l.isNotEmpty()) main.post { l.forEach { runCatching { it(bmp) } } }
        }
        return null
    }

    /** Charge [url] dans [iv] (tag anti-recyclage), avec fondu si issu du réseau. */
    fun into(iv: ImageView, url: String, px: Int, square: Boolean = true) {
        // The tag check in the callback drops results for a recycled view that has since been
        // bound to another URL.
        iv.tag = url
        val now = get(url, px, square) { b ->
            if (iv.tag == url && b != null) {
                iv.setImageBitmap(b)
                iv.alpha = 0f
                iv.animate().alpha(1f).setDuration(160).start()
            }
        }
        if (now != null) { iv.setImageBitmap(now); iv.alpha = 1f } else iv.setImageDrawable(null)
    }

    private fun bytes(url: String): ByteArray {
        var f = file(url)?.takeIf { it.exists() && it.length() > 0 }
        // Touching the file makes trim's oldest-first order approximate least recently used.
        if (f != null) { f.setLastModified(System.currentTimeMillis()); return f.readBytes() }
        val c = YtNet.open(URL(url))
        return try {
            c.connectTimeout = 10000; c.readTimeout = 15000
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            val d = c.inputStream.use { it.readBytes() }
            file(url)?.let { g ->
                runCatching {
                    g.parentFile?.mkdirs()
                    val tmp = File.createTempFile(g.name, ".tmp", g.parentFile)
                    // Writing to a temp file and then renaming keeps readers from seeing a partial
                    // file. The delete in finally is a no-op after a successful rename.
                    try { tmp.writeBytes(d); tmp.renameTo(g) } finally { tmp.delete() }
                    trim()
                }
            }
            d
        } finally { c.disconnect() }
    }

    // Borne le cache disque (max ~1×/min) en supprimant les fichiers les moins récemment utilisés.
    private fun trim() {
        val now = System.currentTimeMillis()
        if (now - trimAt < 60_000) return
        trimAt = now
        val d = dir ?: return
        val fs = d.listFiles()?.sortedBy { it.lastModified() } ?: return
        var t = fs.sumOf { it.length() }
        // Oldest files go first until the total falls below 80 MiB. For example, at 90 MiB with
        // oldest files of 4 MiB each, three are deleted.
        for (f in fs) { if (t < DISK_MAX) break; t -= f.length(); f.delete() }
    }

    private fun load(url: String, px: Int, square: Boolean): Bitmap? {
        val b = bytes(url)
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, opt)
        var s = 1
        // Example: width and height 1000 with px 200 gives s = 4 (250 px), because s = 8 would
        // drop below px. If the bounds decode fails, the sizes are -1 and s stays 1.
        while (opt.outWidth / (s * 2) >= px && opt.outHeight / (s * 2) >= px) s *= 2
        val bmp = BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply {
            // RGB_565 halves the memory of ARGB_8888 but discards alpha.
            inSampleSize = s; inPreferredConfig = Bitmap.Config.RGB_565
        }) ?: return null
        val out = if (square && bmp.width != bmp.height) {
            val s2 = minOf(bmp.width, bmp.height)
            Bitmap.createBitmap(bmp, (bmp.width - s2) / 2, (bmp.height - s2) / 2, s2, s2)
        } else bmp
        val f = px.toFloat() / maxOf(out.width, out.height)
        // Only images more than about 10% too large are rescaled. For example, with px 200, a 250
        // px image is scaled by 0.8 to 200, while a 210 px image is kept as is.
        return if (f < 0.9f)
            Bitmap.createScaledBitmap(out, maxOf(1, (out.width * f).toInt()), maxOf(1, (out.height * f).toInt()), true)
        else out
    }

    fun clear() {
        mem.evictAll()
        // This does not reset bad or wait.
        dir?.listFiles()?.forEach { it.delete() }
    }
}
