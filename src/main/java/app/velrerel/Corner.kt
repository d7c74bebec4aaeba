/*
 * Holds the settings of one corner: delay, gain, polarity and mute, plus processor values for
 * filters, a 10-band EQ, shelving, compressor and limiter. toJson writes every field, while
 * procFrom reads back only the processor keys. copyTo copies everything to another Corner and
 * procTo only the processor part. procClear, the field initializers and the procFrom defaults use
 * the same values and must stay in step.
 */
package app.velrerel

import org.json.JSONArray
import org.json.JSONObject

class Corner(var ms: Double = 0.0, var db: Double = 0.0, var inv: Boolean = false) {
    // процессор угла
    var hp = 0.0
    var lp = 0.0
    /**
     * Slope selector read by CornerChain.setPass: below 24 gives one stage, 24 and above two, and
     * exactly 25 two identical stages.
     */
    var hpSl = 12
    var lpSl = 12
    /**
     * Gains in dB for the ten peaking bands; CornerChain skips bands within ±0.01.
     */
    val eq = DoubleArray(10)
    /**
     * Low-shelf gain in dB at bbHz; CornerChain clamps them to ±12 dB and 30..200 Hz.
     */
    var bb = 0.0
    var bbHz = 60.0
    /**
     * Treble cut in dB, applied by CornerChain as a negative high shelf clamped to 0..12; 0.05 or
     * less disables it.
     */
    var soft = 0.0
    var cOn = false
    var cThr = -18.0
    var cRat = 2.0
    var cAtt = 10.0
    var cRel = 150.0
    var lOn = false
    var lCeil = -1.0
    var lvl = 0.0
    var cPost = 0.0
    var lRel = 60.0
    var dynP = ""            // id сохранённого профиля; "" = ручные значения
    var pre = ""             // имя пресета процессора; "" = ручные значения
    var mute = false

    /**
     * Keys match the field names, and ms, db, inv and mute are written alongside the processor
     * keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("ms", ms).put("db", db).put("inv", inv).put("hp", hp).put("hpSl", hpSl).put("lp", lp).put("lpSl", lpSl)
        .put("eq", JSONArray(eq.toList()))
        .put("mute", mute).put("bb", bb).put("bbHz", bbHz).put("soft", soft)
        .put("cOn", cOn).put("cThr", cThr).put("cRat", cRat).put("cAtt", cAtt).put("cRel", cRel)
        .put("lOn", lOn).put("lCeil", lCeil).put("lvl", lvl).put("cPost", cPost).put("lRel", lRel).put("dynP", dynP).put("pre", pre)

    // только настройки процессора — задержка/инверсия/mute остаются своими у каждого канала угла
    fun procFrom(c: JSONObject) {
        hp = c.optDouble("hp", 0.0); hpSl = c.optInt("hpSl", 12)
        lp = c.optDouble("lp", 0.0); lpSl = c.optInt("lpSl", 12)
        val arr = c.optJSONArray("eq")
        // A shorter array only overwrites its own bands: with 6 entries, eq[6..9] keep their old
        // values. A missing array zeroes all ten bands.
        if (arr != null) for (i in 0 until minOf(10, arr.length())) eq[i] = arr.optDouble(i, 0.0) else eq.fill(0.0)
        bb = c.optDouble("bb", 0.0); bbHz = c.optDouble("bbHz", 60.0); soft = c.optDouble("soft", 0.0)
        cOn = c.optBoolean("cOn", false); cThr = c.optDouble("cThr", -18.0)
        cRat = c.optDouble("cRat", 2.0); cAtt = c.optDouble("cAtt", 10.0); cRel = c.optDouble("cRel", 150.0)
        lOn = c.optBoolean("lOn", false); lCeil = c.optDouble("lCeil", -1.0); lvl = c.optDouble("lvl", 0.0); cPost = c.optDouble("cPost", 0.0); lRel = c.optDouble("lRel", 60.0); dynP = c.optString("dynP", ""); pre = c.optString("pre", "")
    }

    fun copyTo(c: Corner) {
        // Copies every field, including timing, polarity and mute; eq values go into c's own
        // array, so the two Corners never share it.
        c.ms = ms; c.db = db; c.inv = inv; c.mute = mute
        c.hp = hp; c.hpSl = hpSl; c.lp = lp; c.lpSl = lpSl
        for (i in 0 until 10) c.eq[i] = eq[i]
        c.bb = bb; c.bbHz = bbHz; c.soft = soft
        c.cOn = cOn; c.cThr = cThr; c.cRat = cRat; c.cAtt = cAtt; c.cRel = cRel
        c.lOn = lOn; c.lCeil = lCeil; c.lvl = lvl; c.cPost = cPost; c.lRel = lRel; c.dynP = dynP; c.pre = pre
    }

    // процессор (fx + проц) одного угла — на другие углы; тайминг/вывод/mute остаются своими
    fun procTo(c: Corner) {
        // Same as copyTo minus ms, db, inv and mute; a new processor field must be added to both.
        c.hp = hp; c.hpSl = hpSl; c.lp = lp; c.lpSl = lpSl
        for (i in 0 until 10) c.eq[i] = eq[i]
        c.bb = bb; c.bbHz = bbHz; c.soft = soft
        c.cOn = cOn; c.cThr = cThr; c.cRat = cRat; c.cAtt = cAtt; c.cRel = cRel
        c.lOn = lOn; c.lCeil = lCeil; c.lvl = lvl; c.cPost = cPost; c.lRel = lRel; c.dynP = dynP; c.pre = pre
    }

    // сброс процессора КОНКРЕТНОГО канала — ручные значения, таймингу/выводу не мешает
    fun procClear() {
        // Resets processor values to the field initializers and leaves ms, db, inv and mute
        // untouched.
        hp = 0.0; lp = 0.0; hpSl = 12; lpSl = 12
        eq.fill(0.0)
        bb = 0.0; bbHz = 60.0; soft = 0.0
        cOn = false; cThr = -18.0; cRat = 2.0; cAtt = 10.0; cRel = 150.0
        lOn = false; lCeil = -1.0; lvl = 0.0; cPost = 0.0; lRel = 60.0; dynP = ""; pre = ""
    }

}
