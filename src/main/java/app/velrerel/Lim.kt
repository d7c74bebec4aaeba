package app.velrerel

import org.json.JSONObject

// настройки лимитера: стиль (drive/hold/soft), тон (ceil/rel/look), id пресета
class Lim(
    var on: Boolean = true,          // лимитер включён
    var ceil: Double = -1.0, var rel: Double = 60.0, var look: Double = 5.0    // финальные (тон)
) {
    var softOn: Boolean = true       // состояние кнопки «Софт» (мягкое ограничение)
    var guard: Boolean = true        // состояние кнопки «Страховка»
    var bassFirst: Boolean = true    // пресет: приоритет баса
    var bassPri: Boolean = false     // добавка к пресету: приоритет баса жёстче
    var tp: Boolean = true           // true peak
    var drive: Double = 0.0; var hold: Double = 0.0; var soft: Double = 0.0   // финальные (стиль)
    var preset: String = ""          // активный id пресета или "" (ручной/нет)

    // заполнить финальные + id пресета
    fun apply(id: String) { val p = LimPresets.list.firstOrNull { it.id == id } ?: return
        // An unknown id leaves every field unchanged; a known one also turns the limiter on.
        on = true; preset = p.id; ceil = p.ceil; rel = p.rel; look = p.look; drive = p.drive; hold = p.hold; soft = p.soft }
    fun putX(o: JSONObject): JSONObject = o.put("softOn", softOn).put("guard", guard).put("bf", bassFirst).put("bp", bassPri).put("tp", tp)
        .put("drive", drive).put("hold", hold).put("soft", soft).put("preset", preset).put("look", look)
    /**
     * Defaults for missing keys match the field initializers, so an empty object restores them.
     */
    fun getX(o: JSONObject) { softOn = o.optBoolean("softOn", true); guard = o.optBoolean("guard", true); bassFirst = o.optBoolean("bf", true); bassPri = o.optBoolean("bp", false); tp = o.optBoolean("tp", true); drive = o.optDouble("drive", 0.0); hold = o.optDouble("hold", 0.0); soft = o.optDouble("soft", 0.0); preset = o.optString("preset", "") }
    /**
     * Copies every field, so the target ends up equal to this one.
     */
    fun copyTo(l: Lim) { l.softOn = softOn; l.guard = guard; l.bassFirst = bassFirst; l.bassPri = bassPri; l.tp = tp; l.on = on; l.ceil = ceil; l.rel = rel; l.look = look; l.drive = drive; l.hold = hold; l.soft = soft; l.preset = preset }
}
