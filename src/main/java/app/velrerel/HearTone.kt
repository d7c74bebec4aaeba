/*
 * Plays a looping test sine in one stereo channel through a static AudioTrack. The volume ramps up
 * and down on helper threads. Only one track is live, held in at, and both play and stop check
 * that field under the track's lock.
 */
package app.velrerel

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

// Проверочный синус в один канал (левый или правый): зацикленный статический буфер
// около 0,5 с из целого числа периодов; громкость нарастает и спадает плавно.
object HearTone {
    private var at: AudioTrack? = null
    fun play(freq: Double, db: Double, left: Boolean) {
        // The old tone fades out before a new one is built.
        stop()
        // t is samples per period, and about 0.5 s of whole periods (at least one) makes n frames.
        // Example: 1000 Hz gives t = 48 and 500 periods, so n = 24000 and the loop joins without a
        // jump.
        val fs = 48000; val t = fs / freq; val n = (t * max(1, (fs * .5 / t).roundToInt())).roundToInt()
        // dB is taken as a full-scale level, capped at 0.5: -20 dB gives 0.1.
        val amp = 10.0.pow(db / 20).coerceAtMost(.5)
        // The other channel stays zero.
        val sl = ShortArray(n * 2); for (i in 0 until n) {
            val v = (sin(2 * PI * freq * i / fs) * amp * 32767).toInt().toShort()
            if (left) sl[i * 2] = v else sl[i * 2 + 1] = v
        }
        // A failing build or play is swallowed, and at stays null.
        runCatching {
            val tr = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(fs).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(n * 4).build()
            // Loop count -1 repeats frames 0..n forever. The volume starts at 0 for the ramp.
            tr.write(sl, 0, sl.size); tr.setLoopPoints(0, n, -1); tr.setVolume(0f); tr.play(); at = tr
            // громкость поднимаем плавно, чтобы не было щелчка на старте
            Thread { for (v in 1..10) { Thread.sleep(8); synchronized(tr) { if (at !== tr) return@Thread; runCatching { tr.setVolume(v / 10f) } } } }.start()
        }
    }
    /**
     * Clearing at under the old track's lock stops the fade-in loop. The fade out takes about 60
     * ms before stop and release.
     */
    fun stop() { val old = at ?: return; synchronized(old) { at = null }
        Thread { runCatching { for (v in 9 downTo 0) { old.setVolume(v / 10f); Thread.sleep(6) }
            old.stop(); old.release() } }.start() }
}
