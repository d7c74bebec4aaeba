/*
 * Opens Android AudioTrack outputs in stereo or in one of several multichannel layouts, and writes
 * processed or unprocessed audio to them. track() builds a float PCM track for the current layout
 * and falls back to stereo if that fails. Each track is tagged with the mode it was built for, so
 * stale() tells callers to reopen it after quadActive or wayId changes or after a write error. The
 * emit methods take interleaved stereo input and pass it through a Processor, which can fill a
 * four-channel buffer (front L/R, rear L/R per frame). That buffer is then remapped through
 * Way.map into the track's channel count. claim(), realOutput() and maxChannels() probe whether a
 * layout is likely to work.
 */
package app.velrerel

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.audiofx.AudioEffect
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

object Out {
    /**
     * mask is a channel position mask, or a channel index mask when index is true. map has one
     * entry per output channel: the quad source channel (0–3) to copy, or -1 for silence. Its size
     * is the channel count a quad track is built with.
     */
    class Way(val id: String, val name: String, val mask: Int, val index: Boolean, val map: IntArray, val about: String)

    /**
     * Order matters: way() falls back to the first entry when wayId matches no id.
     */
    val ways = listOf(
        Way("quad", "Квадро (тыл сзади)", 0xCC, false, intArrayOf(0, 1, 2, 3),
            "Обычный способ: перед Л/П + зад Л/П. Работает на большинстве магнитол с 4 выходами."),
        Way("side", "Квадро (тыл по бокам)", 0x180C, false, intArrayOf(0, 1, 2, 3),
            "Некоторые прошивки называют задние каналы «боковыми»."),
        Way("51", "5.1 (тыл в задних)", 0xFC, false, intArrayOf(0, 1, -1, -1, 2, 3),
            "Магнитола открывает только выход 5.1: центр и саб молчат, тыл идёт в задние каналы."),
        Way("51s", "5.1 (тыл в боковых)", 0x183C, false, intArrayOf(0, 1, -1, -1, 2, 3),
            "То же, но тыл назван боковыми каналами."),
        Way("71", "7.1 (тыл в задних и боковых)", 0x18FC, false, intArrayOf(0, 1, -1, -1, 2, 3, 2, 3),
            "Выход 7.1: тыл дублируется в задние и боковые — куда бы магнитола их ни вывела."),
        Way("idx4", "Каналы по номерам 1–4", 0xF, true, intArrayOf(0, 1, 2, 3),
            "Без названий: каналы 1–2 — перед, 3–4 — зад. Для прошивок, которые не понимают «квадро», но имеют 4 выхода."),
        Way("idx6", "Каналы по номерам 1–6 (тыл в 5–6)", 0x3F, true, intArrayOf(0, 1, -1, -1, 2, 3),
            "6 выходов по номерам: перед в 1–2, тыл в 5–6."),
        Way("idx6b", "Каналы по номерам 1–6 (тыл в 3–4)", 0x3F, true, intArrayOf(0, 1, 2, 3, -1, -1),
            "6 выходов по номерам: перед в 1–2, тыл в 3–4."),
    )

    /**
     * Lists, for each Way id, the mask names (in the form halMasks() yields) that count as HAL
     * support in claim(). idx6 and idx6b share the same names.
     */
    private val halNames = mapOf(
        "quad" to listOf("QUAD", "QUAD_BACK"),
        "side" to listOf("QUAD_SIDE"),
        "51" to listOf("5POINT1", "5POINT1_BACK"),
        "51s" to listOf("5POINT1_SIDE"),
        "71" to listOf("7POINT1"),
        "idx4" to listOf("IDX4", "IDX15", "INDEX_MASK_4"),
        "idx6" to listOf("IDX6", "IDX63", "INDEX_MASK_6"),
        "idx6b" to listOf("IDX6", "IDX63", "INDEX_MASK_6"),
    )

    /**
     * Null until the first halMasks() call finishes; the result, even an empty set, is kept for
     * the process lifetime.
     */
    @Volatile private var halPorts: Set<String>? = null
    // Channel masks named in the vendor audio policy files, read once and cached.
    fun halMasks(): Set<String> {
        halPorts?.let { return it }
        val res = mutableSetOf<String>()
        val re = Regex("AUDIO_CHANNEL_OUT_([A-Z0-9_]+)|AUDIO_CHANNEL_INDEX_MASK_([0-9]+)")
        for (d in listOf("/vendor/etc", "/vendor/etc/audio", "/odm/etc", "/system/etc", "/product/etc")) {
            try {
                // A missing or unlistable directory gives null and is skipped.
                val files = File(d).listFiles()?.filter { it.name.endsWith(".xml") && it.name.contains("audio_policy") } ?: continue
                for (f in files) {
                    // Reads at most the first 400000 characters; an unreadable file counts as
                    // empty text.
                    val s = try { f.readText().take(400000) } catch (_: Throwable) { "" }
                    // For the OUT_ form group 1 is the name, e.g. AUDIO_CHANNEL_OUT_QUAD_BACK
                    // gives QUAD_BACK. For the index form group 1 is empty, so
                    // AUDIO_CHANNEL_INDEX_MASK_6 gives INDEX_MASK_6.
                    for (m in re.findAll(s)) res += m.groupValues[1].ifEmpty { "INDEX_MASK_${m.groupValues[2]}" }
                }
            } catch (_: Throwable) {}
        }
        halPorts = res
        return res
    }

    @Volatile var wayId: String = "quad"
    fun way(): Way = ways.firstOrNull { it.id == wayId } ?: ways[0]

    @Volatile var quadActive = false
    @Volatile var gen = 0
    /**
     * "2" stands for plain stereo; this key is what made stores per track and stale() compares
     * against.
     */
    private fun key() = if (quadActive) wayId else "2"
    /**
     * Weak keys, so tracks that are no longer referenced drop out without explicit removal.
     */
    private val made = Collections.synchronizedMap(WeakHashMap<AudioTrack, String>())
    /**
     * Holds tracks whose write returned an error code; membership makes stale() true for good.
     */
    private val dead = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<AudioTrack, Boolean>()))
    @Volatile var lastErr = ""
    /**
     * Channel count of the last track opened: its real count when quad succeeded, otherwise 2.
     */
    @Volatile var opened = 2

    /**
     * Example: a track built while wayId was "quad" goes stale once wayId becomes "51", or once
     * quadActive turns off and the key becomes "2".
     */
    fun stale(at: AudioTrack) = dead.contains(at) || made[at] != key()

    /**
     * Reads quadActive, the layout and the key once, so a change made during the build cannot mix
     * settings. A quad failure is kept in lastErr, and the stereo build that follows lets its
     * exceptions reach the caller.
     */
    fun track(rate: Int, frames: Int, usage: Int = AudioAttributes.USAGE_MEDIA): AudioTrack {
        val attrs = AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE).build()
        val tryQuad = quadActive
        val way = way()
        val k = key()
        var t: AudioTrack? = null
        if (tryQuad) try { t = trackBuild(rate, way, attrs, frames, true); lastErr = "" } catch (e: Throwable) {
            lastErr = "${way.name}: ${e.message ?: e.javaClass.simpleName}"
        }
        if (t == null) t = trackBuild(rate, way, attrs, frames, false)
        made[t] = if (tryQuad && lastErr.isNotEmpty()) "fail:$k" else k
        if (tryQuad && lastErr.isNotEmpty()) made[t] = k
        // Applies the pinned output device when one is set; a refusal is ignored.
        pinned?.let { runCatching { t.setPreferredDevice(it) } }
        announce(t, true)
        // Prime the track with 60 ms of silence.
        runCatching {
            // Counted in floats: at 48000 Hz this is 2880 frames, which on a 4-channel track is
            // 11520 samples.
            val n = (rate * 0.06).toInt() * t.channelCount
            t.write(FloatArray(n), 0, n, AudioTrack.WRITE_NON_BLOCKING)
        }
        opened = if (tryQuad && lastErr.isEmpty()) t.channelCount else 2
        return t
    }

    private fun trackBuild(rate: Int, way: Way, attrs: AudioAttributes, frames: Int, quad: Boolean): AudioTrack {
        val fb = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(rate)
        // Samples per frame for the format being built.
        val st: Int
        if (!quad) { fb.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO); st = 2 }
        else if (way.index) { fb.setChannelIndexMask(way.mask); st = way.map.size }
        else { fb.setChannelMask(way.mask); st = way.map.size }
        // The minimum size is asked for with the position mask, or with stereo for index layouts.
        // In the index case it is scaled by st/2, so six channels triple it. A failure or negative
        // error result counts as 0.
        val min = runCatching {
            AudioTrack.getMinBufferSize(rate, if (quad && !way.index) way.mask else AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT)
        }.getOrDefault(0).coerceAtLeast(0) * (if (quad && way.index) st / 2 else 1)
        val frameBytes = st * 4
        // Takes the largest of four times the minimum, four blocks of frames, and 200 ms. Example:
        // 48000 Hz, 4 channels (16 bytes per frame), frames 1024: 65536 versus 153600, so 153600
        // unless the minimum term is larger.
        val bufBytes = (min * 4).coerceAtLeast(frames * frameBytes * 4).coerceAtLeast((rate * 0.20).toInt() * frameBytes)
        val t = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fb.build())
            .setBufferSizeInBytes(bufBytes).setTransferMode(AudioTrack.MODE_STREAM).build()
        if (t.state == AudioTrack.STATE_INITIALIZED) return t
        // The uninitialized track is released before the throw, and the throw is what sends
        // track() to its stereo fallback.
        runCatching { t.release() }; throw IllegalStateException("выход не открылся")
    }

    /**
     * Sends the platform's open or close audio-effect-session broadcast for the track's session
     * id, so effect apps can attach to it. Any failure is swallowed.
     */
    fun announce(at: AudioTrack, open: Boolean) {
        runCatching {
            val app = Engine.app
            val a = if (open) "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION" else "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION"
            app.sendBroadcast(Intent(a).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, at.audioSessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, app.packageName)
                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC))
        }
    }

    /**
     * The close broadcast goes out before release, while the session id is still read from a live
     * track.
     */
    fun release(at: AudioTrack?) { if (at != null) { announce(at, false); runCatching { at.release() } } }

    /**
     * Per-thread buffers that are reused and replaced only when too small. Data returned from them
     * is valid only until the next call on the same thread that uses the same buffer.
     */
    private val quadScratch = ThreadLocal<FloatArray?>()
    private val quadOutScratch = ThreadLocal<FloatArray?>()
    private val backupScratch = ThreadLocal<FloatArray?>()
    private val dryScratch = ThreadLocal<FloatArray?>()
    @Volatile var pinned: AudioDeviceInfo? = null

    fun swap(old: AudioTrack, rate: Int, frames: Int, usage: Int): AudioTrack {
        // Muting, pausing and flushing first drops audio still queued in the old track; failures
        // are ignored because the track is released anyway.
        runCatching { old.setVolume(0f); old.pause(); old.flush() }
        release(old)
        // The new track follows the current settings and is already playing when returned.
        return track(rate, frames, usage).also { it.play() }
    }

    private fun writeFrames(at: AudioTrack, b: FloatArray, len: Int) {
        // len counts floats, not frames; the call blocks until the data is queued.
        val n = at.write(b, 0, len, AudioTrack.WRITE_BLOCKING)
        // Set.add is true only the first time, so each broken track is reported once; from then on
        // stale() makes the caller reopen it.
        if (n < 0 && dead.add(at)) Engine.note("Выход звука ответил ошибкой ($n) — переоткрываю")
        if (n > 0) runCatching { lag(at, n / at.channelCount.coerceAtLeast(1)) }
    }
    /**
     * Per track: [0] is the estimated write position on the playback head's timeline, [1] is the
     * smoothed latency in nanoseconds.
     */
    private val wrote = Collections.synchronizedMap(WeakHashMap<AudioTrack, LongArray>())
    // Estimates the queued output latency and keeps a smoothed value of it.
    private fun lag(at: AudioTrack, frames: Int) {
        val s = wrote.getOrPut(at) { LongArray(2) }
        // The head position is a 32-bit counter; masking reads it as unsigned so it never goes
        // negative.
        val head = at.playbackHeadPosition.toLong() and 0xffffffffL
        var acc = s[0] + frames - head
        val cap = at.bufferSizeInFrames.toLong() + frames
        // acc is the number of frames queued ahead of the head. If it leaves 0..buffer+frames, for
        // example after a flush resets the head, it is reset to the buffer size.
        if (acc < 0 || acc > cap) acc = minOf(cap, at.bufferSizeInFrames.toLong())
        s[0] = head + acc
        // Example: 9600 queued frames at 48000 Hz gives 200000000 ns.
        val raw = acc * 1_000_000_000L / at.sampleRate.coerceAtLeast(1)
        // The first value is taken as is; after that each step moves 1/24 of the gap, so 100 ms
        // followed by a raw 124 ms becomes 101 ms.
        s[1] = if (s[1] <= 0) raw else (s[1] + (raw - s[1]) / 24)
        Procs.bandLag(s[1])
    }

    /**
     * buf holds n interleaved stereo frames (2n floats) and is processed in place; q, when given,
     * must hold at least 4n floats. The backup keeps the input with NaN and infinities zeroed, so
     * a fallback never replays them.
     */
    private fun processSafe(pr: Processor, buf: FloatArray, n: Int, q: FloatArray?) {
        val bk = backupScratch.get()?.takeIf { it.size >= n * 2 } ?: FloatArray(n * 2).also { backupScratch.set(it) }
        val total = n * 2
        var bad = false
        for (i in 0 until total) {
            val v = buf[i]
            if (v != v || v == Float.POSITIVE_INFINITY || v == Float.NEGATIVE_INFINITY) { buf[i] = 0f; bk[i] = 0f }
            else bk[i] = v
        }
        try {
            val t0 = System.nanoTime()
            pr.process(buf, n, q)
            Procs.load(System.nanoTime() - t0, n, pr.fs)
        } catch (e: Throwable) {
            // OutOfMemoryError is rethrown. Any other failure is logged, pr.ver is set to -1, and
            // the frame is replaced by dry output.
            if (e is OutOfMemoryError) throw e
            Engine.audioError("обработка", e)
            pr.ver = -1
            processSafeDry(n, bk, buf, q)
            return
        }
        // Any NaN or sample beyond ±10000 in the stereo or quad output marks the processor
        // poisoned and replaces the output with dry audio.
        for (i in 0 until total) { val v = buf[i]; if (v.isNaN() || v > 10_000f || v < -10_000f) { bad = true; break } }
        if (!bad && q != null) for (i in 0 until n * 4) { val v = q[i]; if (v.isNaN() || v > 10_000f || v < -10_000f) { bad = true; break } }
        if (bad) {
            Engine.audioError("обработка", IllegalStateException("не число на выходе обработки"))
            pr.poisoned = true
            pr.ver = -1
            processSafeDry(n, bk, buf, q)
        }
    }
    // Falls back to the clamped unprocessed input, duplicated to the rear pair when quad output is used.
    private fun processSafeDry(n: Int, ref: FloatArray, buf: FloatArray, q: FloatArray?) {
        val total = n * 2
        for (j in 0 until total) { val v = ref[j]; buf[j] = if (v > 0.98f) 0.98f else if (v < -0.98f) -0.98f else v }
        if (q != null) for (k in 0 until n) {
            val l = buf[k * 2]; val r = buf[k * 2 + 1]
            q[k * 4] = l; q[k * 4 + 1] = r; q[k * 4 + 2] = l; q[k * 4 + 3] = r
        }
    }
    /**
     * The track's channel count, not the layout, picks the path. Four or more channels go through
     * the quad buffer; otherwise the processor writes stereo in place.
     */
    fun emit(at: AudioTrack, pr: Processor, buf: FloatArray, n: Int) {
        val c = at.channelCount
        if (c >= 4) {
            val q = quadScratch.get()?.takeIf { it.size >= n * 4 } ?: FloatArray(n * 4).also { quadScratch.set(it) }
            processSafe(pr, buf, n, q)
            val map = way().map
            // Every four-entry map in ways is 0,1,2,3, so on a four-channel track the quad buffer
            // is already in output order.
            if (c == 4 && map.size == 4) { writeFrames(at, q, n * 4); return }
            val out = quadOutScratch.get()?.takeIf { it.size >= n * c } ?: FloatArray(n * c).also { quadOutScratch.set(it) }
            // Example for "51" on a six-channel track: each frame becomes FL, FR, 0, 0, RL, RR.
            // Channels beyond the map's size stay silent.
            for (i in 0 until n) for (k in 0 until c) {
                val ci = if (k < map.size) map[k] else -1
                out[i * c + k] = if (ci >= 0) q[i * 4 + ci] else 0f
            }
            writeFrames(at, out, n * c)
            return
        }
        processSafe(pr, buf, n, null)
        writeFrames(at, buf, n * 2)
    }

    private fun dryCopy(buf: FloatArray, n: Int): FloatArray {
        val dry = dryScratch.get()?.takeIf { it.size >= n * 2 } ?: FloatArray(n * 2).also { dryScratch.set(it) }
        // NaN becomes 0 and everything else, infinities included, is clamped to ±1.
        for (i in 0 until n * 2) { val v = buf[i]; dry[i] = if (v.isNaN()) 0f else if (v > 1f) 1f else if (v < -1f) -1f else v }
        return dry
    }
    private fun writeQuad(at: AudioTrack, q: FloatArray, n: Int) {
        val c = at.channelCount
        val map = way().map
        if (c == 4 && map.size == 4) { writeFrames(at, q, n * 4); return }
        val out = quadOutScratch.get()?.takeIf { it.size >= n * c } ?: FloatArray(n * c).also { quadOutScratch.set(it) }
        for (i in 0 until n) for (k in 0 until c) {
            val ci = if (k < map.size) map[k] else -1
            out[i * c + k] = if (ci >= 0) q[i * 4 + ci] else 0f
        }
        writeFrames(at, out, n * c)
    }
    /**
     * Shares the thread's buffer with emit(), so a quad buffer from either is overwritten by the
     * next call of the other on that thread.
     */
    private fun quadOf(n: Int): FloatArray {
        val q = quadScratch.get()
        if (q != null && q.size >= n * 4) return q
        return FloatArray(n * 4).also { quadScratch.set(it) }
    }
    /**
     * Skips the processor and copies the front pair to the rear pair.
     */
    fun emitDry(at: AudioTrack, buf: FloatArray, n: Int) {
        val dry = dryCopy(buf, n)
        if (at.channelCount >= 4) {
            val q = quadOf(n)
            for (i in 0 until n) { val l = dry[i * 2]; val r = dry[i * 2 + 1]; q[i * 4] = l; q[i * 4 + 1] = r; q[i * 4 + 2] = l; q[i * 4 + 3] = r }
            writeQuad(at, q, n)
        } else writeFrames(at, dry, n * 2)
    }
    private val warmScratch = ThreadLocal<FloatArray?>()
    private val warmQuadScratch = ThreadLocal<FloatArray?>()
    /**
     * Runs the processor on a copy of buf and discards the result. Nothing is written to the
     * track, buf stays unchanged, and emit's buffers are not touched.
     */
    fun warm(at: AudioTrack, pr: Processor, buf: FloatArray, n: Int) {
        val scratch = warmScratch.get()?.takeIf { it.size >= n * 2 }
            ?: FloatArray(n * 2).also { warmScratch.set(it) }
        System.arraycopy(buf, 0, scratch, 0, n * 2)
        if (at.channelCount >= 4) {
            val q = warmQuadScratch.get()?.takeIf { it.size >= n * 4 }
                ?: FloatArray(n * 4).also { warmQuadScratch.set(it) }
            processSafe(pr, scratch, n, q)
        } else processSafe(pr, scratch, n, null)
    }
    /**
     * pos is the offset of this block's first frame within a fade of len frames. toDry true fades
     * from processed to dry, false the other way. The dry copy is taken before processing, because
     * processSafe overwrites buf.
     */
    fun emitCross(at: AudioTrack, pr: Processor, buf: FloatArray, n: Int, pos: Int, len: Int, toDry: Boolean) {
        val dry = dryCopy(buf, n)
        val c = at.channelCount
        // Smoothstep crossfade weight of the dry signal.
        fun blend(i: Int): Float {
            // Example: pos 0, len 4, first frame gives t = 0.25 and w = 0.0625 × 2.5 = 0.15625;
            // the fade's last frame reaches t = 1.
            val t = ((pos + i + 1).toFloat() / len).coerceIn(0f, 1f)
            val w = t * t * (3 - 2 * t)
            return if (toDry) w else 1f - w
        }
        if (c >= 4) {
            val q = quadOf(n)
            processSafe(pr, buf, n, q)
            for (i in 0 until n) {
                val w = blend(i); val nw = 1f - w
                // The dry front L/R is blended into both the front and the rear pair.
                val l = dry[i * 2] * w; val r = dry[i * 2 + 1] * w
                q[i * 4] = q[i * 4] * nw + l; q[i * 4 + 1] = q[i * 4 + 1] * nw + r
                q[i * 4 + 2] = q[i * 4 + 2] * nw + l; q[i * 4 + 3] = q[i * 4 + 3] * nw + r
            }
            writeQuad(at, q, n)
        } else {
            processSafe(pr, buf, n, null)
            for (i in 0 until n) {
                val w = blend(i); val nw = 1f - w
                buf[i * 2] = buf[i * 2] * nw + dry[i * 2] * w; buf[i * 2 + 1] = buf[i * 2 + 1] * nw + dry[i * 2 + 1] * w
            }
            writeFrames(at, buf, n * 2)
        }
    }

    class Claim(val hal: Boolean, val device: Boolean, val direct: Boolean, val opens: Boolean, val err: String) {
        /**
         * Only the first three checks count here; opens and err are reported but do not make a
         * layout claimed.
         */
        val any get() = hal || device || direct
    }

    /**
     * Runs four separate checks: mask names in the policy files, what the chosen output device
     * reports, direct playback support, and whether a test track actually initializes.
     */
    fun claim(ctx: Context, w: Way): Claim {
        val hal = halMasks().intersect(halNames[w.id].orEmpty().toSet()).isNotEmpty()
        val out = realOutput(ctx)
        val device = runCatching {
            // Index layouts need the exact index mask in the device's list. Position layouts
            // accept the exact mask or any reported channel count at least the map size, such as 8
            // for "71".
            if (w.index) out?.channelIndexMasks?.contains(w.mask) == true
            else out?.channelMasks?.contains(w.mask) == true || out?.channelCounts?.any { it >= w.map.size } == true
        }.getOrDefault(false)
        // The probe uses 16-bit PCM at 48000 Hz, not the float format used for playback.
        val fb = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000)
        if (w.index) fb.setChannelIndexMask(w.mask) else fb.setChannelMask(w.mask)
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        val direct = runCatching { AudioTrack.isDirectPlaybackSupported(fb.build(), attrs) }.getOrDefault(false)
        var opens = false; var err = ""
        try {
            val t = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fb.build())
                .setBufferSizeInBytes(w.map.size * 19200).setTransferMode(AudioTrack.MODE_STREAM).build()
            // The test track is released at once. opens is false if the track was built but not
            // initialized, and err holds the builder's message if it threw.
            opens = t.state == AudioTrack.STATE_INITIALIZED; t.release()
        } catch (e: Throwable) { err = e.message ?: e.javaClass.simpleName }
        return Claim(hal, device, direct, opens, err)
    }

    // Picks the first output found by device type, in order of preference.
    fun realOutput(ctx: Context): AudioDeviceInfo? {
        // Null when there is no AudioManager; within one type the first device in getDevices order
        // wins.
        val devices = ctx.getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return null
        for (type in intArrayOf(AudioDeviceInfo.TYPE_BUS, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_AUX_LINE,
                AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL, AudioDeviceInfo.TYPE_HDMI,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) {
            devices.firstOrNull { it.type == type }?.let { return it }
        }
        return null
    }

    /**
     * Returns 0 when no output is found. Otherwise it returns the larger of the highest reported
     * channel count and the most bits set in any reported mask, so a mask with six bits gives 6.
     */
    fun maxChannels(ctx: Context): Int {
        val out = realOutput(ctx) ?: return 0
        val byCount = runCatching { out.channelCounts.maxOrNull() ?: 0 }.getOrDefault(0)
        val byMask = runCatching { out.channelMasks.maxOfOrNull { Integer.bitCount(it) } }.getOrNull()
        return maxOf(byCount, byMask ?: 0)
    }
}
