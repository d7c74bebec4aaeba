package app.velrerel

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin

/** Runs the main looper (and real time for the background threads) until [done] holds. */
fun waitUntil(ms: Long = 15_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    return done()
}

/** [seconds] of a 1 kHz tone at -30 dBFS through the processor, refreshed per block like the audio threads do; level of the last block in dB. */
fun toneDb(pr: Processor, seconds: Int): Double {
    val n = 512; val b = FloatArray(n * 2); var e = 0.0; var ph = 0.0
    repeat(48000 * seconds / n) {
        Engine.refreshProcessor(pr, true)
        for (i in 0 until n) { val s = (0.0316 * sin(ph)).toFloat(); ph += 2 * PI * 1000 / 48000; b[i * 2] = s; b[i * 2 + 1] = s }
        pr.process(b, n)
        e = 0.0; for (v in b) e += v * v
    }
    return 10 * log10(e / (n * 2))
}
