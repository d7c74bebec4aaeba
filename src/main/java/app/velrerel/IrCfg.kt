/*
 * Holds one impulse's settings, which are saved and restored as JSON and copied field by field;
 * sig() turns the fields that shape the kernel into the cache key used by Ir.
 */
package app.velrerel

import java.util.Locale

import org.json.JSONObject

/**
 * Настройки импульса: файл, длина, старт, нормировка и параметры сведения.
 */
class IrCfg {
    var on = false
    var key = ""
    var gain = 0.0
    var len = 0.0           // с, 0.005..4; 0 = 4 с (от авто-старта)
    var start = 0.0         // мс после авто-отсечки тишины, 0..500
    var cross = 0.0
    var mix = 1.0
    var norm = "peak"       // peak | energy | off — нормировка ядра

    fun active() = on && key.isNotEmpty()

    /**
     * Only key, len, start and norm enter the key, so gain, cross, mix or on changes never rebuild
     * a kernel. Locale.US fixes the decimal point, and Ir.forget matches the leading "key|"
     * prefix.
     */
    fun sig() = "$key|${"%.3f".format(Locale.US, len)}|${"%.1f".format(Locale.US, start)}|$norm"

    fun toJson() = JSONObject().put("on", on).put("key", key).put("gain", gain)
        .put("len", len).put("start", start).put("cross", cross).put("mix", mix).put("norm", norm)

    /**
     * A null object leaves every field as it is, but a missing field resets to its default.
     */
    fun fromJson(o: JSONObject?) {
        if (o == null) return
        on = o.optBoolean("on", false); key = o.optString("key", "")
        gain = o.optDouble("gain", 0.0); len = o.optDouble("len", 0.0)
        start = o.optDouble("start", 0.0); cross = o.optDouble("cross", 0.0)
        mix = o.optDouble("mix", 1.0); norm = o.optString("norm", "peak")
    }

    fun copyTo(c: IrCfg) {
        c.on = on; c.key = key; c.gain = gain; c.len = len
        c.start = start; c.cross = cross; c.mix = mix; c.norm = norm
    }
}
