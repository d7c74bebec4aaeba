package app.velrerel

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowAudioRecord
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

/** The test tone, 1 kHz at -30 dBFS: sample [i] at 48 kHz. */
fun tone(i: Long) = (0.0316 * sin(2 * PI * 1000 * i / 48000)).toFloat()

/** Level of [b] in dB. */
fun db(b: FloatArray): Double { var e = 0.0; for (v in b) e += v * v; return 10 * log10(e / b.size + 1e-20) }

/** [seconds] of the tone through the processor, refreshed per block like the audio threads do; level of the last block in dB. */
fun toneDb(pr: Processor, seconds: Int): Double {
    val n = 512; val b = FloatArray(n * 2); var t = 0L
    repeat(48000 * seconds / n) {
        Engine.refreshProcessor(pr, true)
        for (i in 0 until n) { val s = tone(t++); b[i * 2] = s; b[i * 2 + 1] = s }
        pr.process(b, n)
    }
    return db(b)
}

/** Other apps play the tone: the capture (ShadowAudioRecord's source) hands it over in real time. */
fun feedTone() {
    var t = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInFloatArray(a: FloatArray, off: Int, len: Int, blocking: Boolean): Int {
            for (i in off until off + len step 2) { val s = tone(t++); a[i] = s; a[i + 1] = s }
            Thread.sleep(len / 96L)
            return len
        }
    })
}

/** Level in dB of the second half of what reaches the output over the next second. */
fun heardDb(): Double {
    FloatTrackShadow.reset()
    waitUntil { FloatTrackShadow.floats >= 96_000 }
    return db(FloatTrackShadow.snapshot().let { it.copyOfRange(it.size / 2, it.size) })
}

/** The first view in this tree that shows [t]. */
fun View.withText(t: String): View? = if (this is TextView && text.toString() == t) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(t) } }

/** Taps what shows [t] on the page (or the row it sits in), as a finger would. */
fun MainActivity.tap(t: String) =
    generateSequence(content.withText(t)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

/** Chooses the sound path [m] on the settings page, tab «Подключение». */
fun MainActivity.choose(m: Mode) { navGo("set"); tap(L.t("Подключение")); tap(L.t(m.title)) }
