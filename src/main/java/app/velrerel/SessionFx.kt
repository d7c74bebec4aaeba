/*
 * Manages Android DynamicsProcessing effects on individual app audio sessions and on the output
 * mix (session 0), plus separate effects that silence a session's original sound. attach builds an
 * effect per session and configures it through apply. update turns every relevant parameter into a
 * key string and re-runs apply on all session effects and the global one only when that key
 * changes. apply maps Params onto a 31-band pre-EQ, a 3-band multiband compressor and a limiter
 * for each channel, summing the shared fxCurve, per-channel side curves and an optional left/right
 * difference. The effect maps, global and lastKey are guarded by the object's monitor, while the
 * loudness-volume and compressor-threshold hysteresis lives in volatile fields.
 */
package app.velrerel

import android.media.audiofx.DynamicsProcessing
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import org.json.JSONException

/**
 * DynamicsProcessing на аудиосессиях приложений и на общем выходе (сессия 0),
 * плюс заглушки исходного звука сессий.
 */
object SessionFx {
    private const val TAG = "CsFx"
    /**
     * Per-session effects keyed by session id; pkgOf holds the package for the same keys, and
     * attach, detach, drop and releaseAll always change both together.
     */
    private val map = HashMap<Int, DynamicsProcessing>()
    // Заглушенные сессии: sessionId -> DP-заглушка с входным усилением -200 дБ.
    private val muted = HashMap<Int, DynamicsProcessing>()
    private val pkgOf = HashMap<Int, String>()
    /**
     * Effect on session 0; null while the global output is off.
     */
    private var global: DynamicsProcessing? = null
    /**
     * Key string of the parameters last pushed by update; update does nothing while a new key
     * equals it.
     */
    private var lastKey = ""

    /** Активные сессии: sessionId -> имя пакета. */
    fun sessions(): Map<Int, String> = synchronized(this) { HashMap(pkgOf) }

    /**
     * Most recent failure message, overwritten by each new failure; volatile so a reader outside
     * the lock sees the latest write.
     */
    @Volatile var lastError = ""

    fun hasGlobal() = global != null

    /** Границы между ISO-полосами — геометрические, 31 штука по 31 полосе. */
    private fun cutoffs(): FloatArray {
        // Each band's upper edge is the geometric mean of its ISO centre and the next one, and the
        // last band runs to 22000 Hz; for centres of 1000 and 1250 Hz the edge is sqrt(1250000),
        // about 1118 Hz.
        val c = FloatArray(31)
        for (i in 0 until 31) {
            c[i] = if (i == 30) 22000f
            else Math.sqrt(ISO31[i] * ISO31[i + 1]).toFloat()
        }
        return c
    }

    /**
     * prio is the effect priority and session 0 means the output mix. apply always writes 31
     * pre-EQ bands, so the default must be kept whenever apply follows; probeGlobal asks for 4
     * only because it creates and releases straight away.
     */
    private fun build(prio: Int, session: Int, eqBands: Int = 31): DynamicsProcessing {
        val cfg = DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
            2,                 // каналы, лево и право
            true, eqBands,     // PreEq с заданным числом полос
            true, 3,           // MBC, 3 полосы
            false, 0,          // PostEq выключен
            true               // Limiter включен
        ).setPreferredFrameDuration(10f).build()
        return DynamicsProcessing(prio, session, cfg)
    }

    /** Нужны ли боковые цепи: без петли (или в прямом режиме не на себя) и без захвата. */
    fun sides(p: Params) = (!ShizukuBridge.looping || (p.direct && !p.directSelf())) && !Engine.captureOn

    /** Боковая сейчас наружу: в наушниках — тримы наушников. */
    private fun side(p: Params, ch: Int): Corner =
        if (p.hp()) p.hpCorners[ch] else p.corners[ch]

    /** Кривая только боковой цепи по 31 полосе ISO. */
    private fun sideCurve(p: Params, ch: Int): DoubleArray {
        // The trims come from the headphone corners in headphone mode and from the speaker corners
        // otherwise.
        val c = side(p, ch)
        // HP/LP, которые уже делает чип, сюда не добавляем.
        val cShp = !p.hp() && p.chipDoes("hp", ch)
        val cLp = !p.hp() && p.chipDoes("lp", ch)
        // В режиме "max" вычитаем из положительных полос то, что добавляет бас.
        val maxOn = p.bass.on && p.bass.eqMode == "max"
        // Only positive octave gains are reduced, and never below zero: +6 dB where the bass adds
        // 4 becomes +2, and where it adds 8 it becomes 0.
        val arr = if (maxOn) DoubleArray(10) { i ->
            var g = c.eq[i]
            if (g > 0) g -= Math.min(g, p.bass.addAt(OCT10[i]))
            g
        } else c.eq
        // The low boost is trimmed the same way against the bass contribution at 60 Hz.
        val bb = if (maxOn && c.bb > 0) c.bb -
            Math.min(c.bb, p.bass.addAt(60.0)) else c.bb
        return DoubleArray(31) { i ->
            val f = ISO31[i]
            // EQ под ISO считаем логарифмически, плавно.
            var db = Params.interpLog(OCT10, arr, f)
            // Подъём низа: полный до bbHz, дальше спадает к нулю на 1.5 * bbHz.
            if (bb > 0.05 && f < c.bbHz * 1.5) {
                // Bands up to bbHz get the full boost, and the boost falls linearly to zero at 1.5
                // × bbHz; with bbHz = 100 a band at 125 Hz gets t = (150 − 125) / 50 = 0.5, half
                // the boost.
                val t = if (f <= c.bbHz) 1.0
                else (c.bbHz * 1.5 - f) / (c.bbHz * 0.5)
                db += bb * t
            }
            // Смягчение верха выше 4 кГц.
            if (c.soft > 0.05 && f > 4000.0) {
                // The cut grows linearly from 4 kHz and reaches its full value at 8 kHz; soft = 4
                // takes 2 dB off at 6 kHz.
                db -= c.soft * minOf(1.0, (f - 4000.0) / 4000.0)
            }
            if (!cShp && c.hp > 1) {
                // Power response with exponent hpSl / 3. It gives −3 dB at f = hp for any slope,
                // and well below the corner it falls by about hpSl dB per octave; hpSl = 12 at
                // hp/2 gives 10·log10(1/17), about −12.3 dB.
                db += 10 * log10(1.0 / (1.0 + (c.hp / f).pow(c.hpSl * 2.0 / 6)))
            }
            // The low-pass is applied only for corners from 1 to 19999 Hz, so 20000 Hz or above
            // leaves it out.
            if (!cLp && c.lp in 1.0..19999.0) {
                db += 10 * log10(1.0 / (1.0 + (f / c.lp).pow(c.lpSl * 2.0 / 6)))
            }
            // Each band is clamped to the −30…+12 dB range.
            db.coerceIn(-30.0, 12.0)
        }
    }

    /**
     * Per channel, this sets the pre-EQ, the MBC and the limiter, then the input gain, and at the
     * end it enables the whole effect from p.enabled. lrDiff goes only to channel 1 and only
     * outside headphone mode; session effects pass null.
     */
    private fun apply(dp: DynamicsProcessing, p: Params, lrDiff: DoubleArray?) {
        val dynLoop = p.androidDynLoop()
        val fr = cutoffs()
        // В режиме dynLoop кривая нулевая.
        val curve = fxCurve(p, dynLoop)
        val chainsOn = sides(p)
        for (ch in 0..1) {
            // ---- PreEq, эквалайзер ----
            val pre = dp.getPreEqByChannelIndex(ch)
            // With the side chains off, sideDb is null, so only the shared curve and lrDiff shape
            // the EQ.
            val sideDb = if (chainsOn) sideCurve(p, ch) else null
            val c = side(p, ch)
            pre.setEnabled(true)
            // Уровень боковой цепи в dB; без цепей 0.
            val maxB = if (!chainsOn) 0.0 else if (p.hp()) {
                (if (c.mute) -60.0 else c.lvl + c.db).coerceIn(-60.0, 12.0)
            } else {
                // On speakers, when the chip handles the level, db is not added and mute is not
                // turned into −60 here; otherwise lvl −3 and db +2 give −1 dB.
                if (c.mute && !p.chipDoes("lvl", ch)) -60.0
                else (c.lvl + (if (p.chipDoes("lvl", ch)) 0.0 else c.db))
                    .coerceIn(-30.0, 12.0)
            }
            // Считаем итоговый максимум EQ, чтобы понять, включать ли limiter.
            var maxEq = -99.0
            // maxEq records the largest band gain, which the limiter guard below uses.
            for (i in 0 until 31) {
                var db = curve[i] +
                    (if (ch == 1 && lrDiff != null && !p.hp()) lrDiff[i] else 0.0) +
                    (sideDb?.get(i) ?: 0.0)
                // Band edits take effect through the setPreEqByChannelIndex call after the loop.
                val b = pre.getBand(i)
                b.isEnabled = true
                b.cutoffFrequency = fr[i]
                b.gain = db.toFloat()
                if (db > maxEq) maxEq = db
            }
            dp.setPreEqByChannelIndex(ch, pre)

            // ---- MBC, компрессор ----
            val selfCap = p.directDynEng()
            val compCapArm = p.comp.on && !selfCap
            val dpLim = p.lim.on && !p.directLimEng()
            val cOnReal = chainsOn && c.cOn
            val m = p.lim.drive.coerceIn(0.0, 12.0)
            // Подъём после MBC под drive лимитера, не больше 2 дБ.
            val dpPost = if (dpLim) (m * 0.5).coerceAtMost(2.0) else 0.0
            // The MBC stage is enabled when any of the branches in the band loop below needs it.
            val compOnChip = compCapArm || cOnReal || dpPost > 0.05 ||
                (p.huDelay && !p.hp() && p.bass.on && p.bass.cOn
                 && !ShizukuBridge.looping && !Engine.captureOn)
            val compArm = compCapArm && !p.hp() && p.bass.on && p.bass.cOn && ShizukuBridge.looping
            // Компрессор баса на нижней полосе MBC.
            val huBass = p.huDelay && !p.hp() && p.bass.on && p.bass.cOn &&
                !ShizukuBridge.looping && !Engine.captureOn
            val mbc = dp.getMbcByChannelIndex(ch)
            mbc.setEnabled(compOnChip)
            // A ratio below 1 is treated as 1, so rat stays in 0…1.
            val rat = 1.0 / max(1.0, p.comp.ratio)
            val mix = p.comp.mix.coerceIn(0.2, 1.0)
            // Эффективное соотношение с учётом смеси wet/dry.
            val ratio = 1.0 / (1.0 - (1.0 - rat) * mix)
            val thrB = thrFor(p)
            // The linear makeup value is blended with the dry share (1 − mix) and turned back into
            // dB with 20·log10; with a mix of 1 this reduces to 20·log10 of the db2lin result.
            val mk = 20 * log10((1 - mix) + mix * Params.db2lin(
                if (p.comp.adapt) p.comp.makeupAt(thrB) else p.comp.makeup()))
            // The bands split at 160 Hz and 2500 Hz. Branch order: the side-chain compressor
            // first, then the bass compressor on band 0, then a neutral band 0 when compArm is
            // set, then the main compressor, and otherwise a neutral 1:1 band that only carries
            // dpPost.
            for (i in 0 until 3) {
                val b = mbc.getBand(i)
                b.isEnabled = compOnChip
                b.cutoffFrequency = floatArrayOf(160f, 2500f, 22000f)[i]
                if (cOnReal) {
                    b.attackTime = c.cAtt.toFloat()
                    b.releaseTime = c.cRel.toFloat()
                    b.ratio = c.cRat.toFloat()
                    b.threshold = c.cThr.toFloat()
                    b.kneeWidth = 6f
                    b.postGain = (c.cPost + dpPost).toFloat()
                } else if (i == 0 && huBass) {
                    b.attackTime = p.bass.atk.toFloat().coerceIn(1f, 200f)
                    b.releaseTime = p.bass.rel.toFloat().coerceIn(20f, 2000f)
                    b.ratio = p.bass.ratio.toFloat().coerceIn(1f, 20f)
                    b.threshold = p.bass.thr.toFloat().coerceIn(-60f, 0f)
                    b.kneeWidth = p.bass.knee.toFloat().coerceIn(0f, 24f)
                    b.postGain = (p.bass.makeup().coerceIn(-12.0, 12.0) + dpPost).toFloat()
                } else if (compCapArm && i == 0 && compArm) {
                    b.attackTime = 10f; b.releaseTime = 100f; b.ratio = 1.0f
                    b.threshold = 0f; b.kneeWidth = 0f
                    b.postGain = dpPost.toFloat()
                } else if (compCapArm) {
                    b.attackTime = p.comp.atk.toFloat()
                    b.releaseTime = p.comp.rel.toFloat()
                    b.ratio = ratio.toFloat()
                    b.kneeWidth = p.comp.knee.toFloat()
                    b.postGain = (mk + dpPost).toFloat()
                    // Без mb и с фильтром сайдчейна низ сжимаем на 6 дБ позже.
                    b.threshold = (thrB + if (i == 0 && !p.comp.mb && p.comp.scHp >= 60) 6.0 else 0.0).toFloat()
                } else {
                    b.attackTime = 10f; b.releaseTime = 100f; b.ratio = 1.0f
                    b.threshold = 0f; b.kneeWidth = 0f
                    b.postGain = dpPost.toFloat()
                }
                // Every band, whatever the branch, gets its gate, expander and pre-gain set to
                // neutral.
                b.noiseGateThreshold = -90f
                b.expanderRatio = 1.0f
                b.preGain = 0.0f
            }
            dp.setMbcByChannelIndex(ch, mbc)

            // ---- Limiter ----
            val lim = dp.getLimiterByChannelIndex(ch)
            // Chip headroom is added only outside headphone mode.
            val head = if (p.hp()) 0.0 else p.chipHeadDb()
            val hOn = chainsOn && c.lOn
            // When both limiters are on, the lower ceiling wins; ceilings of −1 and −3 with 2 dB
            // of headroom give −1.
            val cEff = (if (dpLim && hOn) minOf(p.lim.ceil, c.lCeil) else if (hOn) c.lCeil else p.lim.ceil) + head
            val softOn = p.lim.softOn || p.lim.soft > 0.0
            // A soft amount of 0 gives a 1 ms attack, ratio 20 and threshold cEff; an amount of 1
            // gives 5 ms, ratio 8 and threshold cEff − 1.
            val k = if (dpLim && softOn) p.lim.soft.coerceIn(0.0, 1.0) else 0.0
            // Same sum as the input gain set at the end of the loop, so the guard judges the gain
            // actually applied.
            val vol = if (dynLoop) 0.0 else
                p.preGain + p.headDb() + p.outGainDb.coerceIn(-24.0, 24.0) + maxB
            // Наибольший подъём после MBC.
            val want = maxOf(if (compOnChip && compCapArm) mk else 0.0,
                if (cOnReal) c.cPost else 0.0,
                if (huBass) p.bass.makeup().coerceIn(-12.0, 12.0) else 0.0,
                dpPost, 0.0)
            // Без своего потолка limiter включается страховкой, если суммарный подъём выше 0.5 дБ.
            val guard = !dpLim && !hOn && maxEq + maxOf(0.0, vol) + want > 0.5
            lim.isEnabled = dpLim || hOn || guard
            if (guard) {
                lim.attackTime = 1f
                lim.releaseTime = 80f
                lim.ratio = 10f
                // The guard limits at 0.5 dB below the chip headroom, which is 0 in headphone
                // mode.
                lim.threshold = (head - 0.5).toFloat()
                lim.postGain = 0f
                dp.setLimiterByChannelIndex(ch, lim)
            } else {
                lim.attackTime = (1.0 + 4.0 * k).toFloat()
                lim.releaseTime = (if (hOn && !dpLim) c.lRel else p.lim.rel).toFloat()
                lim.ratio = (20.0 - 12.0 * k).toFloat()
                lim.threshold = (cEff - k).toFloat()
                lim.postGain = 0f
            }
            dp.setLimiterByChannelIndex(ch, lim)

            // Входное усиление канала; в режиме dynLoop 0 дБ.
            dp.setInputGainbyChannel(ch,
                if (dynLoop) 0f
                else (p.preGain + p.headDb() + p.outGainDb.coerceIn(-24.0, 24.0) + maxB).toFloat())
        }
        dp.setEnabled(p.enabled)
    }

    fun attach(session: Int, pkg: String, p: Params) = synchronized(this) {
        // Session ids of 0 or below, and sessions already attached, are ignored without any error.
        if (session <= 0 || map.containsKey(session)) return@synchronized
        var dp: DynamicsProcessing? = null
        try {
            // Session effects use priority 100, below the Int.MAX_VALUE used by mute.
            dp = build(100, session)
            apply(dp, p, null)
            map[session] = dp
            pkgOf[session] = pkg
            Log.i(TAG, "attach $session $pkg")
        } catch (e: Throwable) {
            // The effect is released only if it never reached map; once stored, it stays there
            // even if a later step throws.
            if (map[session] !== dp) dp?.let { runCatching { it.release() } }
            lastError = "Сессия $session ($pkg): ${e.message}"; Log.w(TAG, lastError)
        }
    }

    @Synchronized
    fun detach(session: Int) {
        // Errors from release are swallowed so that the removal and unmute still run.
        map.remove(session)?.let { runCatching { it.release() } }
        pkgOf.remove(session)
        // Заодно снимаем заглушку этой сессии.
        unmute(session)
    }

    /** Как detach, но заглушку сессии не трогает. */
    @Synchronized
    fun drop(session: Int) {
        map.remove(session)?.let { runCatching { it.release() } }
        pkgOf.remove(session)
    }

    fun setGlobal(on: Boolean, p: Params) = synchronized(this) {
        try {
            // When the effect already exists, a second call with on set does not reapply
            // parameters; update does that.
            if (on && global == null) {
                global = build(0, 0)
                apply(global!!, p, p.lrDiff)
            } else if (!on) {
                val g = global
                // The field is cleared before release, so global never refers to a released
                // effect.
                global = null
                g?.let { runCatching { it.release() } }
            }
        } catch (e: Throwable) {
            lastError = "Общий выход: ${e.message}"
            // After a failed build or apply, whatever global holds is released, so no partly
            // configured effect is left.
            global?.let { runCatching { it.release() } }
            global = null
        }
    }

    /** Общая кривая EQ по 31 полосе ISO; в режиме dynOnly — нули. */
    fun fxCurve(p: Params, dynOnly: Boolean) = fxCurve(p, dynOnly, Double.NaN)
    /**
     * A NaN vol means the volume comes from ldVol's hysteresis. The array from fxRest is changed
     * in place and returned.
     */
    fun fxCurve(p: Params, dynOnly: Boolean, vol: Double): DoubleArray {
        if (dynOnly) return DoubleArray(31)
        val r = p.fxRest()
        // Тонкомпенсация громкости: полки по низу и верху, при сильном подъёме баса ещё и срез суббаса.
        if (fxLoud(p)) {
            val lv = if (vol.isNaN()) ldVol() else vol
            val bl = p.loudBassDb(lv); val tr = p.loudTrebDb(lv)
            // All stages are designed for 48 kHz. The low shelves at 90 Hz and 200 Hz take 86% and
            // 36% of the bass boost, the high shelf at 10 kHz takes the full treble boost, and
            // their dB magnitudes are summed at each ISO centre.
            val stages = listOf(
                Biquad().apply { lowShelf(48000.0, 90.0, bl * 0.86) },
                Biquad().apply { lowShelf(48000.0, 200.0, bl * 0.36) },
                Biquad().apply { highShelf(48000.0, 10000.0, tr) },
            )
            // The 22 Hz filter is added only when the bass boost exceeds 3 dB.
            val sub = if (bl > 3.0) Biquad().apply { pass(48000.0, 22.0, 0.6, true) } else null
            for (i in 0 until 31) {
                val f = ISO31[i]
                var t = 0.0
                stages.forEach { t += it.magDb(48000.0, f) }
                sub?.let { t += it.magDb(48000.0, f) }
                r[i] += t
            }
        }
        return r
    }

    /** Нужна ли своя тонкомпенсация в кривой. */
    fun fxLoud(p: Params) =
        p.smartLoud && !p.ldChipNow() && !p.androidDynLoop() && !p.directExtrasEng()

    /**
     * Громкость для тонкомпенсации с гистерезисом: новое значение берётся,
     * когда ушло на 3 дБ и продержалось 2 с.
     */
    @Volatile private var ldV = Double.NaN
    @Volatile private var ldSeen = Double.NaN
    @Volatile private var ldSeenAt = 0L
    /**
     * State advances only when this is called, from fxCurve or from key through fxCurve.
     */
    fun ldVol(): Double {
        val v = Procs.volDb
        val now = SystemClock.elapsedRealtime()
        // ldSeenAt marks the last time the volume moved by at least 0.5 dB, so slow drift below
        // that does not restart the 2 s wait.
        if (ldSeen.isNaN() || abs(v - ldSeen) >= 0.5) { ldSeen = v; ldSeenAt = now }
        // With −20 held and the volume moved to −15 and left there, −20 is returned until 2 s
        // after the move, then −15.
        if (ldV.isNaN() || (abs(v - ldV) >= 3.0 && now - ldSeenAt >= 2000)) ldV = v
        return ldV
    }

    /**
     * Порог компрессора. В авто-режиме держится, пока новое значение
     * не уедет на 3 дБ и с прошлой смены не пройдёт 30 с.
     */
    @Volatile private var thrHeld = Double.NaN
    @Volatile private var thrAt = 0L
    fun thrFor(p: Params): Double {
        // Without adapt, the live threshold is returned and the held state is left untouched.
        if (!p.comp.adapt) return p.comp.thrNow()
        val fresh = p.comp.thrNow()
        val now = SystemClock.elapsedRealtime()
        // thrAt is the time of the last change, not how long the new value has lasted: with −20
        // held, −22 is ignored, while −24 is taken once 30 s have passed since the last change.
        if (thrHeld.isNaN() || (abs(fresh - thrHeld) >= 3.0 && now - thrAt >= 30_000)) {
            thrHeld = fresh; thrAt = now
        }
        return thrHeld
    }

    /** Ключ всех параметров, от которых зависит apply. */
    @Throws(JSONException::class)
    private fun key(p: Params): String {
        val sb = StringBuilder()
        // US locale keeps the decimal separator fixed; the other values are appended with no
        // separator between them.
        for (v in fxCurve(p, p.androidDynLoop())) sb.append("%.2f,".format(Locale.US, v))
        sb.append(p.enabled); sb.append(p.preGain); sb.append(p.outGainDb); sb.append(p.headDb())
        // thrFor and fxCurve can advance their hysteresis here, so the key also changes when a
        // held value changes.
        sb.append(p.comp.on); sb.append(p.comp.thr); sb.append(thrFor(p)); sb.append(p.comp.ratio)
        sb.append(p.comp.atk); sb.append(p.comp.rel)
        sb.append(p.comp.knee)
        sb.append(p.comp.makeup())
        sb.append(p.direct)
        sb.append(p.lim.on); sb.append(p.lim.ceil); sb.append(p.lim.rel); sb.append(p.lim.drive); sb.append(p.comp.mix); sb.append(p.comp.scHp); sb.append(p.comp.mb)
        sb.append(p.directDynEng())
        sb.append(p.directLimEng())
        sb.append(p.lim.soft)
        for (v in p.lrDiff) sb.append(v)
        sb.append(p.androidDynLoop())
        sb.append(p.bass.on && p.bass.cOn && ShizukuBridge.looping); sb.append(p.bass.on); sb.append(p.bass.cOn)
        sb.append(p.bass.thr); sb.append(p.bass.ratio); sb.append(p.bass.atk); sb.append(p.bass.rel); sb.append(p.bass.knee); sb.append(p.chipHead); sb.append(p.huDelay); sb.append(p.bass.post); sb.append(p.bass.auto)
        sb.append(ShizukuBridge.looping)
        sb.append(p.bbFold()); sb.append(p.bbHz); sb.append(p.bbDb)
        sb.append(sides(p))
        sb.append(p.huChip); sb.append(p.hp())
        for (i in 0 until 2) {
            // toJson is why key, and therefore update, may throw JSONException.
            sb.append(p.corners[i].toJson())
            sb.append(p.hpCorners[i].toJson())
        }
        return sb.toString()
    }

    @Synchronized
    @Throws(JSONException::class)
    fun update(p: Params) {
        val k = key(p)
        // lastKey is set before applying, so an effect that failed is not retried until some
        // parameter changes.
        if (k == lastKey) return
        lastKey = k
        map.forEach { (s, dp) ->
            runCatching { apply(dp, p, null) }.onFailure { lastError = "update $s: ${it.message}" }
        }
        // The global effect also receives lrDiff, and its failures are caught without setting
        // lastError.
        global?.let { runCatching { apply(it, p, p.lrDiff) } }
    }

    /** Глушит исходный звук сессии отдельным DP с входным усилением -200 дБ. */
    @Synchronized
    fun mute(session: Int) {
        // Session ids of 0 or below, and sessions already muted, are skipped.
        if (session <= 0 || muted.containsKey(session)) return
        var dp: DynamicsProcessing? = null
        try {
            // Все стадии выключены, работает только входное усиление.
            val cfg = DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_TIME_RESOLUTION,
                2, false, 0, false, 0, false, 0, false
            ).build()
            // Maximum priority gives the mute the best chance of holding control of the session.
            dp = DynamicsProcessing(Int.MAX_VALUE, session, cfg)
            for (ch in 0..1) dp.setInputGainbyChannel(ch, -200f)
            dp.setEnabled(true)
            // Без контроля над сессией заглушка не работает.
            if (!dp.hasControl()) {
                dp.release()
                lastError = "Сессию $session контролирует другое приложение"
                return
            }
            // Контроль отняли — сообщаем движку.
            dp.setControlStatusListener { _, has -> if (!has) Engine.lostMute(session) }
            muted[session] = dp
        } catch (e: Throwable) {
            // Same rule as in attach: the effect is released only if it was not stored.
            if (muted[session] !== dp) dp?.let { runCatching { it.release() } }
            lastError = "Не смог заглушить оригинал сессии $session: ${e.message}"
        }
    }

    /** false, если заглушки нет, она выключена или контроль над ней отняли. */
    @Synchronized
    fun isMuted(session: Int) =
        muted[session]?.let { runCatching { it.hasControl() && it.enabled }.getOrDefault(false) } ?: false

    /**
     * A session that is not muted is a no-op.
     */
    @Synchronized
    fun unmute(session: Int) {
        muted.remove(session)?.let { runCatching { it.release() } }
    }

    @Synchronized
    fun unmuteExcept(keep: Set<Int>) {
        // The keys are copied first because unmute removes entries from muted during the loop.
        for (s in muted.keys.toList()) if (s !in keep) unmute(s)
    }

    /**
     * Every mute effect is released, with errors ignored, and the table is emptied.
     */
    @Synchronized
    fun unmuteAll() { muted.values.forEach { runCatching { it.release() } }; muted.clear() }

    @Synchronized
    fun mutedCount() = muted.size

    @Synchronized
    fun releaseAll() {
        map.values.forEach { runCatching { it.release() } }
        map.clear(); pkgOf.clear()
        unmuteAll()
        // Only the off branch of setGlobal runs, so the fresh Params is never read; the nested
        // lock is the same monitor and is re-entrant.
        setGlobal(false, Params())
    }

    /** Можно ли создать DP на общем выходе: пробное создание и освобождение. */
    fun probeGlobal(): Boolean = runCatching { build(0, 0, 4).release() }.isSuccess
}
