package app.velrerel

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

/**
 * A/B-сравнение громкости ВНУТРИ петли.
 *
 * Уровень петли копим блоками по ~100 мс (Σx² и N, при закрытии блока — в dB)
 * и храним список блоков за последние ~3 с. Когда меняется индекс громкости,
 * берём медиану уровня ДО смены и медиану ПОСЛЕ неё и сравниваем сдвиг в петле
 * со сдвигом кривой громкости: по этому решаем, компенсировать ли громкость
 * в петле (loopVolEv / loopVolPost).
 */
object LoopVol {
    /**
     * Polls the stream volume at most every 250 ms, so the volume change is noticed up to about
     * 250 ms after it happens.
     */
    private const val POLL_MS = 250L

    private var pollT = 0L
    private var acc = 0.0               // Σx² в текущем блоке
    private var accN = 0
    private var accT = 0L

    // ── блоки: (момент, дБФС) за последние ~3 с ──
    private val hist = ArrayDeque<Pair<Long, Double>>()

    // ── ожидание результата после смены индекса ──
    private var lastIdx = -1
    private var lastVolDb = 0.0         // уровень кривой при последнем опросе
    private var pend: Triple<Long, Double, Double>? = null   // (момент смены, dB до, dVol)

    // ── плавное применение: линейный переход между уровнями за блок ──
    private var lastLin = 1f

    @Volatile var gainDb = 0.0          // текущая компенсация в dB
    @Volatile var volDb = 0.0           // текущий уровень кривой
    @Volatile var note = ""             // что показала последняя калибровка

    /** dB абсолютного индекса кривой громкости: штатный API, а если он отдал
     *  NaN/бесконечность — фоллбек 40·log10(idx/max). Тихо/молчание → -60. */
    fun idxDb(am: AudioManager, idx: Int, dev: Int): Double {
        val api = runCatching { am.getStreamVolumeDb(AudioManager.STREAM_MUSIC, idx, dev).toDouble() }
            .getOrDefault(Double.NaN)
        // Clamped to -60 so that the API value and the fallback share the same floor.
        if (!api.isNaN() && !api.isInfinite()) return api.coerceAtLeast(-60.0)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // Example: index 5 of 15 gives 40·log10(1/3) ≈ -19.1 dB.
        return if (idx > 0) 40.0 * log10(idx.toDouble() / max) else -60.0
    }

    /**
     * Обрабатывает стерео-блок из n кадров: меряет уровень, опрашивает громкость,
     * калибрует режим и применяет компенсацию к buf. Возвращает линейный гейн.
     */
    fun block(buf: FloatArray, n: Int, am: AudioManager?, at: AudioTrack?): Float {
        val p = Engine.p
        val now = System.currentTimeMillis()
        val len = n * 2
        var sq = 0.0
        for (i in 0 until len) {
            val f = buf[i]
            sq += (f * f).toDouble()
        }
        acc += sq
        accN += len
        if (now - accT >= 100L) {
            // Near-silent blocks are pinned at -140 instead of taking log10 of zero. Example: a
            // mean square of 1e-4 gives -40 dB.
            val db = if (acc <= accN * 1e-14) -140.0 else 10 * log10(acc / accN)
            hist.addLast(now to db)
            while (hist.isNotEmpty() && now - hist.first().first > 3000L) hist.removeFirst()
            acc = 0.0
            accN = 0
            accT = now
        }

        if (am != null && now - pollT > POLL_MS) {
            pollT = now
            val dev = runCatching { at?.routedDevice?.type }.getOrNull()
                ?: AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            val idx = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val db = idxDb(am, idx, dev)
            volDb = db
            // Only one comparison runs at a time. The first poll after reset only records the
            // index.
            if (lastIdx >= 0 && idx != lastIdx && pend == null) {
                // медиана уровня за 0.3…1.5 с до смены
                val before = hist.filter { now - it.first in 300L..1500L }.map { it.second }.sorted()
                val dbBefore = if (before.isEmpty()) -140.0 else before[before.size / 2]
                pend = Triple(now, dbBefore, db - lastVolDb)
            }
            lastIdx = idx
            lastVolDb = db
        }

        val pd = pend
        if (pd != null) {
            val (t0, dbBefore, dVol) = pd
            // The result waits 1400 ms so that the "after" window of 300…1400 ms past the change
            // has filled.
            if (now - t0 > 1400L) {
                pend = null
                // медиана уровня за 0.3…1.4 с после смены
                val after = hist.filter { it.first - t0 in 300L..1400L }.map { it.second }.sorted()
                val dbAfter = if (after.isEmpty()) -140.0 else after[after.size / 2]
                // Changes under 2.5 dB, or a silent loop, give no reliable ratio and are ignored.
                if (abs(dVol) >= 2.5 && dbBefore > -60.0 && dbAfter > -70.0) {
                    val dLoop = dbAfter - dbBefore
                    val ratio = dLoop / dVol
                    // петля идёт за громкостью → +1, не реагирует → -1
                    val ev = when {
                        ratio > 0.6 -> 1
                        abs(ratio) < 0.3 -> -1
                        else -> 0
                    }
                    if (ev != 0) {
                        // Evidence is capped at ±3. loopVolPost flips only at ±2, and values in
                        // between keep the previous choice.
                        p.loopVolEv = (p.loopVolEv + ev).coerceIn(-3, 3)
                        if (p.loopVolEv >= 2) p.loopVolPost = 1
                        else if (p.loopVolEv <= -2) p.loopVolPost = 0
                    }
                    note = "громкость %+.1f дБ → в петле %+.1f дБ".format(dVol, dLoop)
                }
            }
        }

        val mode = p.loopVolMode
        // "on" forces compensation and "off" disables it. Otherwise loopVolPost decides. Example:
        // volDb -12 gives a +12 dB boost, capped at 36.
        val target = if (mode == "on" || (mode != "off" && p.loopVolPost == 1))
            (-volDb).coerceIn(0.0, 36.0) else 0.0
        // One-pole smoothing: each block moves 20% of the way to the target.
        gainDb += (target - gainDb) * 0.2
        val lin = 10.0.pow(gainDb / 20).toFloat()
        val prev = lastLin
        if (prev != 1f || lin != 1f) {
            for (i in 0 until n) {
                // Linear ramp from the previous gain, reaching lin exactly on the last frame, so
                // block edges don't click.
                val g = (lin - prev) * (i + 1) / n + prev
                buf[i * 2] *= g
                buf[i * 2 + 1] *= g
            }
        }
        lastLin = lin
        return lin
    }

    fun reset() {
        lastIdx = -1; pend = null
        hist.clear()
        gainDb = 0.0; lastLin = 1f
    }
}
