/*
 * Measures track loudness by decoding audio in the background and caching the dB figure in
 * SharedPreferences under the URI string. ytm URIs are answered from YtStream.loud or that cache
 * and are never decoded here. want() checks the cache and the busy set, then queues measure() on
 * one low-priority daemon thread and stores a non-null result with put(). measure() decodes the
 * first audio track and runs every frame through per-channel K-weighting. It gates 0.4 s blocks
 * and averages the blocks that pass into one value.
 */
package app.velrerel

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.log10

/**
 * Громкость треков: для ytm берётся из [YtStream.loud], остальные декодируем
 * сами в фоне и кэшируем результат в SharedPreferences.
 */
object LoudScan {

    // однопоток: декодирование тяжёлое
    private val pool: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cs-loud").apply { priority = Thread.MIN_PRIORITY; isDaemon = true }
    }
    /**
     * Holds the URI strings that are queued or being measured. A false result from add stops the
     * same track being queued twice until the finally block in want() removes it.
     */
    private val busy = Collections.synchronizedSet(HashSet<String>())

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("loud", Context.MODE_PRIVATE)

    /** известная громкость трека в dB, или null если ещё не измерена */
    fun get(c: Context, uri: Uri): Double? {
        if (uri.scheme == "ytm")
            return YtStream.loud[uri.schemeSpecificPart]
                ?: prefs(c).getFloat(uri.toString(), Float.NaN).toDouble().takeIf { !it.isNaN() }
        return prefs(c).getFloat(uri.toString(), Float.NaN).toDouble().takeIf { !it.isNaN() }
    }

    fun put(c: Context, uri: Uri, v: Double) {
        val e = prefs(c).edit()
        // The cache is wiped only when it already holds more than 800 entries before this write,
        // so it never grows past 801.
        if (prefs(c).all.size > 800) e.clear()   // больше 800 записей — сбрасываем кэш
        e.putFloat(uri.toString(), v.toFloat()).apply()
    }

    /** поставить трек на измерение, если громкость ещё неизвестна; ytm пропускаем */
    fun want(c: Context, uri: Uri?) {
        if (uri == null || uri.scheme == "ytm") return
        val k = uri.toString()
        if (get(c, uri) != null || !busy.add(k)) return
        pool.execute {
            try {
                // A null result or any exception caches nothing, so a later want() call tries the
                // track again.
                val v = runCatching { measure(c, uri) }.getOrNull() ?: return@execute
                put(c, uri, v)
            } finally { busy.remove(k) }
        }
    }

    /** K-взвешенная громкость трека (блоки по 0.4 с, тише −50 дБ не считаем).
     *  null, если аудиодорожки нет или годных блоков меньше трёх. */
    @Throws(IOException::class)
    fun measure(c: Context, uri: Uri): Double? {
        val ex = MediaExtractor().apply { setDataSource(c, uri, null) }
        var tr = -1
        for (i in 0 until ex.trackCount)
            // Only the first track whose MIME type starts with "audio/" is measured.
            if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { tr = i; break }
        if (tr < 0) { ex.release(); return null }
        ex.selectTrack(tr)
        val fmt = ex.getTrackFormat(tr)
        val dec = try { MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!) }
            catch (e: Exception) { ex.release(); throw e }
        // mean-square блоков, прошедших гейт
        val blocks = ArrayList<Double>();
        try{
        dec.configure(fmt, null, null, 0); dec.start()

        // These container values are replaced when the decoder reports its output format. The
        // filters and the block length are rebuilt at that point because both depend on the rate.
        var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE).toDouble()
        var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        var chKw = kWeighting(rate); var blk = (rate * .4).toInt()

        var bSq = 0.0; var bN = 0
        val info = MediaCodec.BufferInfo(); var got = 0L
        var eos = false; var fmtForm = AudioFormat.ENCODING_PCM_16BIT
        // got counts decoded frames. At 44100 Hz the loop stops after 26,460,000 frames even if
        // the stream has not ended.
        while (got.toDouble() < 600 * rate) {      // ≤10 мин
            if (!eos) {
                // The 5 ms timeouts let one thread alternate between feeding input and draining
                // output without blocking on either.
                val i = dec.dequeueInputBuffer(5_000)
                if (i >= 0) {
                    val b = dec.getInputBuffer(i)!!
                    val n = ex.readSampleData(b, 0)
                    // A negative read means the extractor is exhausted. One empty buffer flagged
                    // end-of-stream is queued, and eos stops any further input.
                    if (n < 0) { dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eos = true }
                    else { dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                }
            }
            val o = dec.dequeueOutputBuffer(info, 5_000)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val nf = dec.outputFormat
                rate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE).toDouble()
                ch = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                fmtForm = if (nf.containsKey(MediaFormat.KEY_PCM_ENCODING))
                    nf.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                chKw = kWeighting(rate); blk = (rate * .4).toInt()
                continue
            }
            // Other negative codes, such as try-again-later, just go round the loop again.
            if (o < 0) continue
            val b = dec.getOutputBuffer(o)!!.order(ByteOrder.nativeOrder()).apply { position(info.offset) }
            val f32 = fmtForm == AudioFormat.ENCODING_PCM_FLOAT
            // For example, 4096 bytes of stereo 16-bit PCM give 4096 / 2 / 2 = 1024 frames.
            val frames = if (f32) info.size / 4 / ch else info.size / 2 / ch
            for (f in 0 until frames) {
                val l = if (f32) b.float.toDouble() else b.short / 32768.0
                // Mono input copies left into right, so both filter chains see the same signal.
                val r = if (ch > 1) (if (f32) b.float.toDouble() else b.short / 32768.0) else l
                // Extra channels are read only to advance the buffer position and are then
                // discarded.
                for (k in 2 until ch) if (f32) b.float else b.short
                // K-взвешивание + mean-square L+R по блоку
                val lk = chKw[0][1].process(chKw[0][0].process(l))
                val rk = chKw[1][1].process(chKw[1][0].process(r))
                // bN counts frames, so ms is the summed L and R energy per frame. The running
                // block carries across output buffers.
                bSq += lk * lk + rk * rk; if (++bN >= blk) {
                    val ms = bSq / bN
                    // A block with ms = 1e-5 gives −50 − 0.69 = −50.69 dB and is dropped.
                    val db = 10 * log10(ms + 1e-20) - .69
                    if (db > -50.0) blocks += ms
                    bSq = 0.0; bN = 0
                }
            }
            got += frames
            dec.releaseOutputBuffer(o, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
        } finally { runCatching { dec.stop() }; runCatching { dec.release() }; ex.release() }
        // Fewer than three passing blocks, under about 1.2 s of audio, give no result.
        if (blocks.size < 3) return null
        // The blocks are averaged as linear mean squares and converted to dB only once, at the
        // end.
        return 10 * log10(blocks.sum() / blocks.size + 1e-20) - .69
    }

    /** K-weighting: RLB (HPF 38 Гц) + pre-filter (high shelf +4 дБ на 1500 Гц), по паре на канал. */
    private fun kWeighting(rate: Double) = Array(2) {
        // Each channel gets its own filter pair, so left and right never share filter state.
        arrayOf(Biquad().apply { pass(rate, 38.0, 0.5, true) },   // RLB HPF
                Biquad().apply { highShelf(rate, 1500.0, 4.0) })   // pre-filter
    }
}
