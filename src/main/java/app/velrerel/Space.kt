package app.velrerel

import kotlin.math.abs
import org.json.JSONObject

/** Reverb and delay settings (Params.space); field names follow RevPreset / DlPreset. */
class Space {
    // reverb
    var revOn = false
    var room = ""                       // "pack/file" of an impulse room; "" = the algorithm
    var revPre = ""                     // id of the matching RevPreset; "" = own settings
    var size = 0.42
    var decay = 0.9                     // s
    var bright = 0.55
    var pre = 12.0                      // ms
    var er = 0.55
    var diff = 0.7
    var width = 1.0
    var lowCut = 150.0                  // Hz
    var highCut = 9000.0
    var mix = -21.0                     // dB
    var duck = 0.0
    // delay
    var dlOn = false
    var dlPre = ""
    var dlMode = "stereo"               // "stereo", "ping", "mono", "haas"
    var dlMs = 350.0
    var dlRatio = 0.75
    var fb = 0.35
    var dlLow = 200.0
    var dlHigh = 6000.0
    var dlMix = -15.0                   // dB

    fun active(): Boolean = revOn || dlOn

    fun applyRev(r: RevPreset) {
        revOn = true; revPre = r.id
        mix = r.mix; decay = r.decay; size = r.size; pre = r.pre; er = r.er; bright = r.bright
        diff = r.diff; width = r.width; lowCut = r.lowCut; highCut = r.highCut
    }
    /** Id of the reverb preset these settings equal, "" if none. */
    fun revMatch(): String = if (!revOn) "" else RevPresets.list.firstOrNull { r ->
        near(mix, r.mix) && near(decay, r.decay) && near(size, r.size) && near(pre, r.pre) && near(er, r.er) &&
            near(bright, r.bright) && near(lowCut, r.lowCut) && near(highCut, r.highCut) }?.id ?: ""

    fun applyDl(d: DlPreset) {
        dlOn = true; dlPre = d.id
        dlMs = d.ms; dlRatio = d.ratio; dlMode = d.mode; fb = d.fb; dlMix = d.mix; dlLow = d.low; dlHigh = d.high
    }
    fun dlMatch(): String = if (!dlOn) "" else DlPresets.list.firstOrNull { d ->
        dlMode == d.mode && near(dlMs, d.ms) && near(dlRatio, d.ratio) && near(fb, d.fb) && near(dlMix, d.mix) }?.id ?: ""

    private fun near(a: Double, b: Double) = abs(a - b) < 1e-3

    fun toJson(): JSONObject = JSONObject().put("revOn", revOn).put("room", room).put("revPre", revPre)
        .put("size", size).put("decay", decay).put("bright", bright).put("pre", pre).put("er", er).put("diff", diff)
        .put("width", width).put("lowCut", lowCut).put("highCut", highCut).put("mix", mix).put("duck", duck)
        .put("dlOn", dlOn).put("dlPre", dlPre).put("dlMode", dlMode).put("dlMs", dlMs).put("dlRatio", dlRatio)
        .put("fb", fb).put("dlLow", dlLow).put("dlHigh", dlHigh).put("dlMix", dlMix)

    /** Missing keys take the defaults. */
    fun fromJson(o: JSONObject) {
        val d = Space()
        revOn = o.optBoolean("revOn", d.revOn); room = o.optString("room", d.room); revPre = o.optString("revPre", d.revPre)
        size = o.optDouble("size", d.size); decay = o.optDouble("decay", d.decay); bright = o.optDouble("bright", d.bright)
        pre = o.optDouble("pre", d.pre); er = o.optDouble("er", d.er); diff = o.optDouble("diff", d.diff)
        width = o.optDouble("width", d.width); lowCut = o.optDouble("lowCut", d.lowCut); highCut = o.optDouble("highCut", d.highCut)
        mix = o.optDouble("mix", d.mix); duck = o.optDouble("duck", d.duck)
        dlOn = o.optBoolean("dlOn", d.dlOn); dlPre = o.optString("dlPre", d.dlPre); dlMode = o.optString("dlMode", d.dlMode)
        dlMs = o.optDouble("dlMs", d.dlMs); dlRatio = o.optDouble("dlRatio", d.dlRatio); fb = o.optDouble("fb", d.fb)
        dlLow = o.optDouble("dlLow", d.dlLow); dlHigh = o.optDouble("dlHigh", d.dlHigh); dlMix = o.optDouble("dlMix", d.dlMix)
    }

    fun copyTo(s: Space) = s.fromJson(toJson())
}
