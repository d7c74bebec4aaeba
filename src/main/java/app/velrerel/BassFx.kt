/*
 * Holds the settings of a low-frequency effect with its compressor and limiter, and derives values
 * from them. eff caps the combined bass lift in "cap" mode, makeup computes automatic makeup gain,
 * and addAt estimates the effect's added level at one frequency from eff's result and two filter
 * responses. toJson and fromJson share short keys, and copyTo copies settings by round-tripping
 * through both.
 */
package app.velrerel

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/** Параметры эффекта НЧ. */
class BassFx {
    var on: Boolean = false
    var fc = 90.0
    var boost  = 0.0
    var subsonic = 25.0
    var sub    = 0.0
    var boomF  = 120.0
    var boomCut = 0.0
    var boomQ  = 1.2
    var smooth = 40.0
    var warm   = 0.0
    var mono   = true
    var cOn    = true
    var thr    = -20.0
    var ratio  = 3.0
    var atk    = 30.0
    var rel    = 300.0
    var knee   = 10.0
    var auto   = true
    var post   = 0.0       // makeup вручную, дБ (при auto = false)
    var ceil   = -1.0      // потолок лимитера, дБ
    // Лимитер
    var limOn  = false
    var limRel = 80.0
    var limAtk = 4.0
    var limHold = 35.0
    var limSoft = 0.0
    var limRms  = false
    var limP    = ""       // id применённого пресета лимитера ("" — свой)
    var sag     = false
    var sagDb   = 6.0
    var preset = ""
    var eqAware = true
    var cap = 15.0         // потолок суммарного усиления НЧ в режиме "cap", дБ
    /**
     * Only the value "cap" changes eff's result; any other string leaves boost and sub as set.
     */
    var eqMode = "max"
    var eqHead = 0.0

    /** {boost, sub} с учётом режима: в режиме "cap" сумма подъёмов не выходит за cap − eqLow. */
    fun eff(eqLow: Double): Pair<Double, Double> {
        // Only positive lifts count toward need; cuts are neither counted nor scaled, so eff never
        // changes a negative value.
        val need = max(0.0, boost) + max(0.0, sub)
        
        if (eqMode != "cap") return boost to sub
        if (need <= 0.0) return boost to sub
        
        // Example: cap 15 and eqLow 5 give maxTotal 10; with boost 8 and sub 6, need is 14 and
        // scale is 10/14 ≈ 0.714, giving about 5.71 and 4.29, which again sum to 10. An eqLow at
        // or above cap gives 0, which zeroes both lifts.
        val maxTotal = (cap - eqLow).coerceAtLeast(0.0)
        
        // Если запас позволяет — возвращаем как есть
        if (need <= maxTotal) return boost to sub
        
        // Иначе масштабируем пропорционально
        val scale = maxTotal / need
        val eb = if (boost > 0) boost * scale else boost
        return eb to (if (sub > 0) sub * scale else sub)
    }
    /** Авто‑makeup: снижение усиления компрессором при входе −12 дБFS, в пределах 0..12 дБ. */
    fun makeup(): Double {
        if (!auto) return post
        val inTh = -12.0
        // Flooring ratio at 1 and knee at 0 keeps the slope factor 1 − 1/rr within 0..1 and the
        // knee width non-negative.
        val rr = max(1.0, ratio)
        val kw = max(0.0, knee)
        val d = inTh - thr
        // Below the knee there is no reduction, inside it a quadratic blend, and above it the full
        // linear slope; kw > 0 guards the division. Example: thr −20, ratio 3 and knee 10 give d
        // 8, above the knee since 16 > 10, so the result is (1 − 1/3)·8 ≈ 5.33 dB.
        val ov = if (2 * d < -kw) 0.0
                 else if (2 * abs(d) <= kw && kw > 0.0) (1.0 - 1.0 / rr) * (d + kw / 2).pow(2.0) / (2 * kw)
                 else (1.0 - 1.0 / rr) * d
        return ov.coerceIn(0.0, 12.0)
    }

    /**
     * Keys here must match those read in fromJson, or the value is lost on reload.
     */
    fun toJson(): JSONObject = JSONObject().put("on", on).put("fc", fc).put("boost", boost).put("sub", sub)
        .put("ss", subsonic).put("bf", boomF).put("bc", boomCut).put("bq", boomQ).put("sm", smooth).put("wm", warm)
        .put("mono", mono).put("cOn", cOn).put("thr", thr).put("ratio", ratio).put("atk", atk).put("rel", rel)
        .put("knee", knee).put("auto", auto).put("post", post).put("ceil", ceil)
        .put("lOn", limOn).put("lRel", limRel).put("lAtk", limAtk).put("lHold", limHold).put("lSoft", limSoft).put("lRms", limRms)
        .put("lP", limP).put("sag", sag).put("sagDb", sagDb).put("eqH", eqHead)
        .put("pr", preset)
        .put("eqA", eqAware)
        .put("cap", cap).put("eqM", eqMode)
    fun fromJson(o: JSONObject) {
        // Fields up to ceil, plus limRel, eqAware, cap and eqMode, keep their current value when a
        // key is missing. The other limiter fields, sag, sagDb, eqH and preset fall back to fixed
        // defaults, so loading an object without those keys resets them.
        on = o.optBoolean("on", on); fc = o.optDouble("fc", fc); boost = o.optDouble("boost", boost)
        sub = o.optDouble("sub", sub); subsonic = o.optDouble("ss", subsonic); boomF = o.optDouble("bf", boomF)
        boomCut = o.optDouble("bc", boomCut); boomQ = o.optDouble("bq", boomQ); smooth = o.optDouble("sm", smooth)
        warm = o.optDouble("wm", warm); mono = o.optBoolean("mono", mono); cOn = o.optBoolean("cOn", cOn)
        thr = o.optDouble("thr", thr); ratio = o.optDouble("ratio", ratio); atk = o.optDouble("atk", atk)
        rel = o.optDouble("rel", rel); knee = o.optDouble("knee", knee); auto = o.optBoolean("auto", auto)
        post = o.optDouble("post", post); ceil = o.optDouble("ceil", ceil)
        limOn = o.optBoolean("lOn", false); limRel = o.optDouble("lRel", limRel); limAtk = o.optDouble("lAtk", 4.0)
        limHold = o.optDouble("lHold", 35.0); limSoft = o.optDouble("lSoft", 0.0); limRms = o.optBoolean("lRms", false)
        limP = o.optString("lP", "")
        sag = o.optBoolean("sag", false); sagDb = o.optDouble("sagDb", 6.0)
        // A missing eqH reads as 0.
        val eqh = o.optDouble("eqH", 0.0); eqHead = if (!eqh.isNaN()) eqh.coerceIn(0.0, 12.0) else 6.0 // NaN → 6 дБ
        preset = o.optString("pr", "")
        eqAware = o.optBoolean("eqA", eqAware); cap = o.optDouble("cap", cap)
        eqMode = o.optString("eqM", eqMode)
    }

    /**
     * Every field of b that toJson writes is overwritten, with eqHead passing through fromJson's
     * clamping.
     */
    fun copyTo(b: BassFx) = b.fromJson(toJson())

    /** Сбросить параметры лимитера к значениям по умолчанию (limOn не трогается). */
    fun limReset() {
        // limP is cleared because the reset values no longer belong to an applied preset.
        ceil = -1.0; limRel = 80.0; limAtk = 4.0; limHold = 35.0; limSoft = 0.0; limRms = false; limP=""
    }

    /** Добавка эффекта на частоте f: (boost + подъём шелфа) · квадрат АЧХ фильтра на fc. */
    fun addAt(f: Double, eqLow: Double = 0.0, raw: Boolean = false): Double {
        if (!on) return 0.0
        // raw skips eff's cap scaling and uses boost and sub as set.
        val (gn, sb) = if (raw) boost to sub else eff(eqLow)

        // The sample rate is fixed at 48000 and fc is clamped to 40..250. Doubling the dB value
        // before converting squares the linear magnitude.
        val b1 = Biquad().apply { pass(48000.0, fc.coerceIn(40.0, 250.0), 0.7071, false) }
        val mBW = 10.0.pow(2 * b1.magDb(48000.0, f) / 20.0)

        val bShelf = Biquad().apply { lowShelf(48000.0, 45.0, sb.coerceIn(0.0, 12.0)) }
        // The shelf gain is clamped to 0..12 and any negative shelf response is dropped, so only
        // lifts add in.
        val mSh = max(0.0, bShelf.magDb(48000.0, f))
        // A negative boost adds nothing. The sum is weighted by the squared response, so it
        // shrinks where that response is small.
        return mBW * (max(0.0, gn) + mSh)
    }
}
