/*
 * A five-state switch between processed and dry output. 0 is DSP, 1 fades DSP to dry, 2 is dry, 3
 * warms a fresh processor while playing dry, and 4 fades dry to DSP. Each send first reacts to a
 * change in on, then outputs one block of m frames.
 */
package app.velrerel

import android.media.AudioTrack
import kotlin.math.max

// Переключение DSP: кроссфейд ~20 мс, чтобы не было щелчков, и прогрев для bypass→on.
internal class DspGate {
    var mode = 0
        private set
    private var warmN = 0
    private var xPos = 0

    fun reset(on: Boolean) { mode = if (on) 0 else 2; xPos = 0; warmN = 0 }

    fun send(
        a: AudioTrack, proc: Processor, b: FloatArray, m: Int, rate: Int, on: Boolean,
        fresh: () -> Processor
    ): Processor {
            var p = proc
            // At 48000 Hz this gives 960 frames. Below 12800 Hz the floor of 256 applies.
            val xf = max(256, rate / 50)         // ~20 мс кроссфейда
            val warm = rate * 3 / 10             // ~300 мс прогрева перед включением dry→dsp
            when (mode) {
                0 -> if (!on) { mode = 1; xPos = 0 }             // DSP→bypass
                // Mirroring xPos reverses a fade from its current point: with xf 960 and xPos 300,
                // the reverse fade starts at 660.
                1 -> if (on) { mode = 4; xPos = max(0, xf - xPos) }  // отмена → обратно в DSP
                2 -> if (on) { mode = 3; warmN = 0; p = fresh() }    // bypass→DSP: свежий процессор
                3 -> if (!on) mode = 2                            // отмена прогрева
                4 -> if (!on) { mode = 1; xPos = max(0, xf - xPos) } // отмена → обратно в bypass
            }
            when (mode) {
                0 -> Out.emit(a, p, b, m)
                1 -> { Out.emitCross(a, p, b, m, xPos, xf, true); xPos += m; if (xPos >= xf) { mode = 2; Engine.note("Плеер: DSP выкл — звук как есть, без обработки") } }
                2 -> Out.emitDry(a, b, m)
                3 -> { Engine.refreshProcessor(p, true); Out.warm(a, p, b, m); Out.emitDry(a, b, m)
                    warmN += m
                    // The fade-in also waits until the processor reports it is no longer
                    // switching.
                    if (warmN >= warm && !p.switching) { mode = 4; xPos = 0 } }
                4 -> { Out.emitCross(a, p, b, m, xPos, xf, false); xPos += m; if (xPos >= xf) { mode = 0; Engine.note("Плеер: DSP вкл — обработка") } }
            }
            return p
    }
}
