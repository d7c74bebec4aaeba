/*
 * Turns the app's SharedPreferences and a few user files into one JSON string, and restores them
 * from such a string. export tags each preference value with a short type code so that import_ can
 * call the matching typed setter. check only confirms the marker and that a prefs section is
 * present. import_ replaces each listed preferences file, writes the files back, then reloads
 * engine parameters and rescans the room library.
 */
package app.velrerel

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/** Экспорт/импорт настроек: формат DSP-backup v1 (JSON). */
object Backup {
    /**
     * check rejects any text whose "app" field differs from this value.
     */
    private const val MAGIC = "DSP-backup"

    /** SharedPreferences, которые не надо возвращать чужим бэкапом / переносить. */
    private val skipPrefs = setOf("WebViewChromiumPrefs", "Crash", "ytm_auth")

    @Throws(IOException::class, JSONException::class)
    fun export(c: Context): String {
        val root = JSONObject().put("app", MAGIC).put("v", 1)
            .put("ver", runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull() ?: "")
            .put("time", System.currentTimeMillis())
        // SharedPreferences
        val prefs = JSONObject()
        // Preference names come from the XML files in the data directory; a missing directory
        // gives an empty list.
        val dir = File(c.applicationInfo.dataDir, "shared_prefs")
        val names = dir.listFiles()?.filter { it.name.endsWith(".xml") }?.map { it.name.removeSuffix(".xml") } ?: emptyList()
        for (name in names) {
            // Both the listed names and the library-owned prefixes are skipped here, but import_
            // re-checks only the listed names.
            if (name in skipPrefs || name.startsWith("com.google") || name.startsWith("androidx")) continue
            val sp = c.getSharedPreferences(name, Context.MODE_PRIVATE)
            val obj = JSONObject()
            // The type codes are s, b, i, l, f and ss; a value of any other type is silently left
            // out. Floats are stored as doubles, and sets as arrays of strings.
            for ((k, v) in sp.all) {
                when (v) {
                    is String -> obj.put(k, JSONObject().put("t", "s").put("v", v))
                    is Boolean -> obj.put(k, JSONObject().put("t", "b").put("v", v))
                    is Int -> obj.put(k, JSONObject().put("t", "i").put("v", v))
                    is Long -> obj.put(k, JSONObject().put("t", "l").put("v", v))
                    is Float -> obj.put(k, JSONObject().put("t", "f").put("v", v.toDouble()))
                    is Set<*> -> obj.put(k, JSONObject().put("t", "ss").put("v", JSONArray(v.map { it.toString() })))
                }
            }
            prefs.put(name, obj)
        }
        root.put("prefs", prefs)
        // Файлы
        val files = JSONObject()
        // The text file is included only if it exists and is under 2,000,000 bytes.
        File(c.filesDir, "autoeq_user.txt").takeIf { it.exists() && it.length() < 2_000_000 }
            ?.let { files.put("autoeq_user.txt", it.readText()) }
        val userDir = File(RoomLib.dir(c), "user")
        val rooms = JSONObject()
        // Files go smallest first, and any file that would bring the running total to 8,000,000
        // bytes or more is skipped. For sizes 3M, 4M and 5M, the first two are kept (total 7M) and
        // 5M is dropped, because 12M is over the limit.
        userDir.listFiles()?.sortedBy { it.length() }
            ?.let { var total = 0L; for (f in it) { if (total + f.length() >= 8_000_000) continue; total += f.length()
                rooms.put(f.name, Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)) } }
        files.put("rooms_user", rooms)
        root.put("files", files)
        return root.toString()
    }

    /** null если ок, иначе текст ошибки. */
    fun check(txt: String): String? = runCatching {
        val o = JSONObject(txt)
        when {
            // A text that cannot be parsed falls through to getOrElse, which returns the
            // damaged-file message.
            o.optString("app") != MAGIC -> L.t("Это не резервная копия DSP")
            !o.has("prefs") -> L.t("В файле нет настроек")
            else -> null
        }
    }.getOrElse { L.t("Файл повреждён") }

    /** Применить бэкап. Возвращает число восстановленных разделов. Бросает при ошибке формата. */
    @Throws(JSONException::class)
    fun import_(c: Context, txt: String): Int {
        val root = JSONObject(txt)
        val prefs = root.getJSONObject("prefs")
        var n = 0
        for (name in prefs.keys()) {
            if (name in skipPrefs) continue
            val obj = prefs.getJSONObject(name)
            // clear() drops keys that are not in the backup, so each preferences file is replaced
            // rather than merged.
            val ed = c.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
            for (k in obj.keys()) {
                val e = obj.getJSONObject(k)
                // An unknown type code leaves the key unset; a missing "v" gives the opt defaults
                // of empty string, false or 0.
                when (e.optString("t")) {
                    "s" -> ed.putString(k, e.optString("v"))
                    "b" -> ed.putBoolean(k, e.optBoolean("v"))
                    "i" -> ed.putInt(k, e.optInt("v"))
                    "l" -> ed.putLong(k, e.optLong("v"))
                    "f" -> ed.putFloat(k, e.optDouble("v", 0.0).toFloat())
                    "ss" -> {
                        val arr = e.optJSONArray("v")
                        // A missing array stores an empty set.
                        ed.putStringSet(k, (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }.toSet())
                    }
                }
            }
            ed.commit()
            n++
        }
        root.optJSONObject("files")?.let { f ->
            f.optString("autoeq_user.txt").takeIf { it.isNotEmpty() }?.let { File(c.filesDir, "autoeq_user.txt").writeText(it) }
            f.optJSONObject("rooms_user")?.let { o ->
                val d = File(RoomLib.dir(c), "user").apply { mkdirs() }
                // Replacing '/' keeps each key a plain name inside the user directory; a bad entry
                // is skipped without stopping the rest.
                for (k in o.keys()) runCatching { File(d, k.replace('/', '_')).writeBytes(Base64.decode(o.getString(k), Base64.DEFAULT)) }
            }
        }
        // Движок: подтянуть параметры из только что восстановленных prefs.
        runCatching { val p = Params.load(c); Engine.p.fromJson(p.toJson()) }
        RoomLib.rescan(c)
        // The count covers preference files only, not restored files.
        return n
    }
}
