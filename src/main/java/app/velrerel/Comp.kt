/*
 * Holds thr, ratio, atk, rel, knee, post and extra options for one unit. It derives a live
 * threshold from Procs.progDb and a makeup value from thr and ratio, and it builds all fields from
 * a music and place preset pair. Only the extra options are read from and written to JSON here.
 */
package app.velrerel

import org.json.JSONObject

class Comp(
    var on: Boolean = false,
    var thr: Double = -18.0,
    var ratio: Double = 3.0,
    var atk: Double = 12.0,
    var rel: Double = 180.0,
    var knee: Double = 6.0,
    var post: Double = 3.0
) {
    var adapt: Boolean = false
    var adaptOff: Double = 4.0
    var auto: Boolean = false
    var scHp: Double = 0.0
    var rms: Boolean = false
    var mix: Double = 1.0
    var mb: Boolean = false
    var style: String = ""
    var place: String = ""
    private val ADAPT_MUSIC = setOf("uni", "rock", "pop", "jazz")
    private val ADAPT_PLACE = setOf("city", "quiet", "hp")

    // Follows the recent programme level when it is fresh, otherwise falls back to thr + 8 dB.
    fun thrNow(): Double {
        if (!adapt) return thr
        val progDb = Procs.progDb
        // The programme level is used only while it is above -90 dB and was updated within the
        // last 10 s.
        val prog = if (progDb > -90.0 && System.currentTimeMillis() - Procs.progT < 10000L) progDb + adaptOff else thr + 8.0
        // Rounded to whole dB and held within [thr-6, thr+16]: thr -18, progDb -10 and adaptOff 4
        // give -6.
        return Math.round(prog.coerceIn(thr - 6.0, thr + 16.0)).toDouble()
    }

    fun makeupAt(t: Double) = if (auto)
        (-t * 0.5 * (1.0 - 1.0 / kotlin.math.max(1.0, ratio))).coerceIn(0.0, 12.0)
    else post

    fun preset(st: String, pl: String) {
        // An unknown style id falls back to music[0], and an unknown place id falls back to
        // places[1].
        val s = CompPresets.music.firstOrNull { it.id == st } ?: CompPresets.music[0]
        val p = CompPresets.places.firstOrNull { it.id == pl } ?: CompPresets.places[1]
        on = true; style = s.id; place = p.id; auto = true
        thr = (s.thr + p.thr).coerceIn(-40.0, 0.0)
        // The place scales how far the ratio is above 1: a style ratio of 4 with a place ratio of
        // 0.5 gives 2.5.
        ratio = (1.0 + (s.ratio - 1.0) * p.ratio).coerceIn(1.0, 10.0)
        atk = s.atk; rel = s.rel * p.rel; knee = s.knee; mix = (s.mix * p.mix).coerceIn(0.2, 1.0)
        scHp = s.scHp; rms = s.rms; mb = s.mb
        // This must follow the thr, ratio and auto assignments above, because makeup reads them.
        post = makeup()
        adapt = !s.mb && s.id in ADAPT_MUSIC && p.id in ADAPT_PLACE
        // With place thr -2 and style thr -18, a non-jazz style gives 4 - 1 + 0 = 3.
        adaptOff = (4.0 + p.thr * 0.5 + (s.thr + 18.0) * 0.5 - if (s.id == "jazz") 2.5 else 0.0)
            .coerceIn(-3.0, 8.0)
    }

    /**
     * The fields on, thr, ratio, atk, rel, knee and post are not written here.
     */
    fun putX(o: JSONObject): JSONObject = o.put("mix", mix).put("scHp", scHp).put("rms", rms)
        .put("auto", auto).put("mb", mb).put("style", style).put("place", place)
        .put("adapt", adapt).put("aOff", adaptOff)

    fun getX(o: JSONObject) {
        mix = o.optDouble("mix", 1.0); scHp = o.optDouble("scHp", 0.0); rms = o.optBoolean("rms")
        auto = o.optBoolean("auto"); mb = o.optBoolean("mb")
        style = o.optString("style", ""); place = o.optString("place", "")
        adapt = o.optBoolean("adapt")
        // Loaded values are held within [-6, 12], which is wider than the [-3, 8] range that
        // preset produces.
        adaptOff = o.optDouble("aOff", 4.0).let { if (it.isInfinite() || it.isNaN()) 4.0 else it }
            .coerceIn(-6.0, 12.0)
    }

    fun copyTo(c: Comp) {
        c.on = on; c.thr = thr; c.ratio = ratio; c.atk = atk; c.rel = rel; c.knee = knee
        c.post = post; c.mix = mix; c.scHp = scHp; c.rms = rms; c.auto = auto; c.mb = mb
        c.style = style; c.place = place; c.adapt = adapt; c.adaptOff = adaptOff
    }

    /**
     * With auto, this is half the threshold depth times (1 - 1/ratio): thr -18 and ratio 3 give 6
     * dB, capped at 12.
     */
    fun makeup(): Double = if (auto)
        (-thr * 0.5 * (1.0 - 1.0 / kotlin.math.max(1.0, ratio))).coerceIn(0.0, 12.0)
    else post
}
