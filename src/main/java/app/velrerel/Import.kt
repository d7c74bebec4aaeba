/*
 * Imports user files of three kinds and applies them to the given Params. VDC text is validated by
 * parseVdc and saved under ddcDir. Tar archives are unpacked by tarFiles, their XML preferences
 * are read by prefs, and preset maps them onto Params. Other audio is handed to RoomLib. list and
 * delete work over the same three stores: the ddc folder, the user room folder and the log of
 * preset names. ddcCoefs returns nothing until appCtx has been set by init or add.
 */
package app.velrerel

import android.content.Context
import java.io.File
import kotlin.math.roundToInt

// Импорт пользовательских файлов:
//  • пресет JamesDSP (tar-архив) → эквалайзеры сводятся в одну кривую; бас-буст,
//    реверб, bs2b, стерео-ширина, лимитер, пост-гейн, свёртка и DDC переносятся
//    на свои параметры; что перенести нельзя — перечисляется в статусе.
//  • VDC (DDC-коррекция) — разбор наборов коэффициентов по частоте дискретизации.
//  • просто аудио → комнатная свёртка «user/».
object Import {
    /**
     * Calls mkdirs every time, so callers always get an existing directory path.
     */
    fun ddcDir(c: Context): File = File(c.filesDir, "ddc").apply { mkdirs() }
    /**
     * Holds one imported preset name per line; preset appends to it and delete rewrites it.
     */
    private fun log(c: Context) = File(c.filesDir, "imported_presets.txt")

    /**
     * kind is "vdc", "room" or "preset", the same tags delete dispatches on. active mirrors the
     * current Engine.p selection.
     */
    class Item(val kind: String, val title: String, val file: File, val active: Boolean)
    fun list(c: Context): List<Item> {
        val out = mutableListOf<Item>()
        // The extension match ignores case, and the list is sorted by lowercase name. An entry is
        // active when Engine.p.ddc equals the bare file name, not the path.
        ddcDir(c).listFiles()?.filter { it.name.endsWith(".vdc", true) }
            ?.sortedBy { it.name.lowercase() }?.forEach { out += Item("vdc", "" + it.nameWithoutExtension, it, Engine.p.ddc == it.name) }
        // Room keys take the form "user/" + file name, and delete rebuilds that same form.
        File(RoomLib.dir(c), "user").listFiles()?.filter { RoomLib.isAudio(it.name) }
            ?.sortedBy { it.name.lowercase() }?.forEach {
                out += Item("room", L.t("") + it.nameWithoutExtension,
                    it, Engine.p.space.room == "user/" + it.name)
            }
        // Every preset entry points at the log file itself and is never active; delete finds the
        // right line by comparing titles.
        log(c).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }
            ?.forEach { out += Item("preset", L.t("") + it, log(c), false) }
        return out
    }
    fun delete(c: Context, it: Item) {
        // For "preset", only the matching line is dropped from the log. Any settings that were
        // applied stay in Params.
        when (it.kind) {
            "vdc" -> {
                // The selection is cleared before the file is deleted, so the engine is not left
                // naming a missing file.
                if (Engine.p.ddc == it.file.name) Engine.p.ddc = ""
                ddcCache.clear(); it.file.delete()
            }
            "room" -> { val key = "user/" + it.file.name
                // The room selection is reset only when the deleted room was the one in use.
                if (Engine.p.space.room == key) Engine.p.space.room = ""
                RoomLib.delete(c, key) }
            "preset" -> log(c).let { f -> f.writeText(f.readLines().filter { s ->
                L.t("") + s != it.title }.joinToString("") { s -> "$s\n" }) }
        }
    }
    fun toggleVdc(c: Context, it: Item) {
        // Selecting the file that is already active turns DDC off; any other file replaces it.
        Engine.p.ddc = if (Engine.p.ddc == it.file.name) "" else it.file.name
    }

    /** Принять файл импорта → строка статуса. */
    fun add(c: Context, name: String, b: ByteArray, p: Params): String {
        // The application context is kept so that ddcCoefs can read saved VDC files later.
        appCtx = c.applicationContext
        // "Curve.VDC" gives "vdc", and a name with no dot gives an empty extension.
        val ext = name.substringAfterLast('.', "").lowercase()
        // Branches are tried in order and the first match wins. Tar is detected by its extension
        // or by the "ustar" magic at offset 257 in archives longer than 512 bytes.
        return when {
            // Content is accepted as VDC if it has at least one valid block at any rate, because
            // parseVdc returns the nearest block to the rate it is given. Characters reserved in
            // file names are replaced, so "a:b.vdc" is saved as "a_b.vdc".
            ext == "vdc" || String(b, 0, minOf(b.size, 16), Charsets.ISO_8859_1).startsWith("SR_") -> { val t = String(b, Charsets.UTF_8)
                if (parseVdc(t, 48000.0) == null) "$name: " + L.t("не похоже на DDC")
                else { val f = File(ddcDir(c), name.replace(Regex("[\\\\/:*?\"<>|]"), "_")); f.writeText(t)
                    // The cache is cleared because a file saved under an existing name replaces
                    // the old coefficients.
                    p.ddc = f.name; ddcCache.clear()
                    "$name: " + L.t("коррекция DDC включена") } }
            // tar-архив пресета
            ext == "tar" || (b.size > 512 && String(b, 257, 5, Charsets.ISO_8859_1) == "ustar") -> preset(c, name, b, p)
            // импульс комнаты: WAV или другой аудиофайл
            RoomLib.readWav(b) != null || RoomLib.isAudio(name) -> {
                // importFile returns the room key. Reverb is switched on and its preset is
                // cleared, so the room takes effect.
                p.space.room = RoomLib.importFile(c, name, b)
                p.space.revOn = true; p.space.revPre = ""
                "$name: " + L.t("комната добавлена и выбрана (Пространство → Комнаты)")
            }
            // XML and EEL files only produce a status line; Params is not changed.
            ext == "xml" -> "$name: " + L.t("")
            ext == "eel" -> "$name: " +
                L.t("скрипты Liveprog (EEL) приложение не исполняет")
            else -> "$name: " + L.t("неизвестный формат")
        }
    }

    // ── VDC ───────────────────────────────────────────────────────────────
    // Строки «<префикс><частота>:числа через запятую». Берём набор, ближайший к
    // частоте дорожки; наборы, где чисел не кратно пяти или есть бесконечности/NaN,
    // отбрасываем.
    fun parseVdc(t: String, fs: Double): DoubleArray? {
        // Blocks are keyed by sample rate, and a later line with the same rate overwrites an
        // earlier one.
        val blocks = HashMap<Int, DoubleArray>()
        for (raw in t.lines()) {
            val ln = raw.trim()
            if (!ln.startsWith("SR_")) continue
            // "SR_44100:1,2,3,4,5" gives rate 44100. Lines whose rate is not an integer are
            // skipped.
            val f = ln.substring(3).substringBefore(':').toIntOrNull() ?: continue
            val vals = ln.substringAfter(':').split(',')
                .mapNotNull { it.trim().toDoubleOrNull() }
            // Tokens that are not numbers have already been dropped, so a block must have a
            // positive multiple of five parsed values. For example, 10 values pass and 7 do not.
            if (vals.size < 5 || vals.size % 5 != 0 || vals.any { it.isInfinite() || it.isNaN() }) continue
            blocks[f] = vals.toDoubleArray()
        }
        if (blocks.isEmpty()) return null
        // With blocks at 44100 and 96000 and fs of 48000, the distances are 3900 and 48000, so the
        // 44100 block is chosen.
        return blocks.minByOrNull { kotlin.math.abs(it.key - fs) }!!.value
    }

    // Кэш коэффициентов по (имя, fs), чтобы не перечитывать файл.
    private val ddcCache = HashMap<String, DoubleArray>()
    fun clearCache() = synchronized(ddcCache) { ddcCache.clear() }
    fun ddcCoefs(name: String, fs: Double): DoubleArray? {
        // Returns null for an empty name, or before init or add has stored a context.
        if (name.isEmpty() || !::appCtx.isInitialized) return null
        // The rate is truncated in the key, so 44100.7 caches as "x.vdc@44100".
        val key = name + "@" + fs.toInt()
        // The lookup and the store take the lock separately. Two threads can therefore both parse
        // the file, and the later store wins.
        synchronized(ddcCache) { ddcCache[key] }?.let { return it }
        val f = File(ddcDir(appCtx), name); if (!f.exists()) return null
        val coefs = parseVdc(f.readText(), fs) ?: return null
        synchronized(ddcCache) { ddcCache[key] = coefs }
        return coefs
    }
    lateinit var appCtx: Context
    fun init(c: Context) { appCtx = c.applicationContext }

    // ── tar ───────────────────────────────────────────────────────────────
    private fun tarFiles(b: ByteArray): Map<String, ByteArray> {
        // Walks 512-byte headers. o always points at the next header.
        val out = LinkedHashMap<String, ByteArray>(); var o = 0
        while (o + 512 <= b.size) {
            // An empty name, as in the zero blocks at the end of an archive, stops the walk.
            val name = String(b, o, 100, Charsets.UTF_8).trimEnd('\u0000').trim()
            if (name.isEmpty()) break
            // The size is octal; a field that cannot be parsed counts as 0.
            val size = String(b, o + 124, 12, Charsets.ISO_8859_1).trim(' ', '\u0000').toLongOrNull(8) ?: 0
            val type = b[o + 156].toInt().toChar(); val data = o + 512
            // The data end is clamped so that a truncated archive does not read past the array.
            val end = (data + size).coerceAtMost(b.size.toLong()).toInt()
            // Only regular entries are kept, keyed by base name, so files with the same name in
            // different folders overwrite each other.
            if (type == '0' || type == 0.toChar()) out[name.substringAfterLast('/')] = b.copyOfRange(data, end)
            // Data is padded to 512-byte units: a size of 700 advances the offset by 1024 past the
            // header.
            o = data + (((size + 511) / 512) * 512).toInt()
        }
        return out
    }
    private fun prefs(xml: String): Map<String, String> {
        val m = HashMap<String, String>()
        // String values have XML entities decoded; typed values below are stored as raw text.
        Regex("<string name=\"([^\"]+)\">([\\s\\S]*?)</string>").findAll(xml)
            .forEach { m[it.groupValues[1]] = it.groupValues[2]
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'") }
        Regex("<(boolean|int|float|long) name=\"([^\"]+)\" value=\"([^\"]*)\"\\s*/>")
            .findAll(xml).forEach { m[it.groupValues[2]] = it.groupValues[3] }
        return m
    }
    fun preset(c: Context, name: String, b: ByteArray, p: Params): String {
        val files = tarFiles(b)
        val xmls = files.filterKeys { it.startsWith("") && it.endsWith(".xml") }
        if (xmls.isEmpty()) return "$name: " + L.t("в архиве нет настроек JamesDSP")
        // Keys from several XML files are merged, and later files in archive order override
        // earlier ones.
        val ps = HashMap<String, String>(); xmls.values.forEach { ps.putAll(prefs(String(it, Charsets.UTF_8))) }
        // Only the exact text "true" enables an effect.
        fun on(k: String) = ps[k] == "true"
        fun d(k: String) = ps[k]?.toDoubleOrNull()
        val done = ArrayList<String>(); val skipped = ArrayList<String>()
        // Эквалайзеры суммируем в одну кривую по 31 полосе.
        val eq = DoubleArray(31)
        var eqUsed = false
        // eq_bands holds 15 frequencies followed by 15 gains. These are interpolated on a log
        // scale onto the ISO31 centres and summed with the other equalizers.
        if (on("eq_enable")) ps["eq_bands"]?.split(';')?.mapNotNull { it.trim().toDoubleOrNull() }
            ?.takeIf { it.size >= 30 }?.let { vals ->
                val nodes = vals.take(15).toDoubleArray(); val ds = vals.drop(15).take(15).toDoubleArray()
                for (i in eq.indices) eq[i] += Params.interpLog(nodes, ds, ISO31[i])
                eqUsed = true; done += L.t("эквалайзер 15 полос")
            }
        if (on("geq_enable")) ps["geq_nodes"]?.let { AutoEq.parse(it) }?.let { c2 ->
            for (i in eq.indices) eq[i] += c2[i]; eqUsed = true; done += L.t("графический EQ")
        }
        // Each band reads "gain q freq [type]"; type 1 becomes 'L', 2 becomes 'H' and anything
        // else 'P'. Bands missing any of the three numbers are dropped.
        if (on("peq_enable")) ps["peq_bands"]?.replace("\n", ";")?.split(';')?.mapNotNull {
            val f = it.trim().split(Regex("[,\\s]+"))
            val g = f.getOrNull(0)?.toDoubleOrNull(); val q = f.getOrNull(1)?.toDoubleOrNull()
            val fc = f.getOrNull(2)?.toDoubleOrNull()
            if (g == null || q == null || fc == null) null
            else AutoEq.F(when (f.getOrNull(3)?.toIntOrNull()) { 1 -> 'L'; 2 -> 'H'; else -> 'P' }, fc, g, q)
        }?.takeIf { it.isNotEmpty() }?.let { bands ->
            val c2 = AutoEq.curve(0.0, bands)
            for (i in eq.indices) eq[i] += c2[i]; eqUsed = true; done += L.t("параметрический EQ")
        }
        if (eqUsed) {
            // The summed 31-band curve is resampled onto the app's own band frequencies and
            // clamped, so a sum of +15 dB becomes +12.
            val cur = p.fN(); val n = p.userN.size
            for (i in 0 until n) p.userN[i] = Params.interpLog(ISO31, eq, cur[i]).coerceIn(-12.0, 12.0)
            p.siteEqName = ""
        }
        // Бас-буст.
        if (on("bass_enable")) d("bass_max_gain")?.let { g ->
            p.bbOn = true; p.bbDb = g.coerceIn(0.0, 12.0)
            done += L.t("бас-буст") + " +${g.roundToInt()} " + L.t("")
        }
        // Реверберация → ближайший пресет реверба.
        if (on("reverb_enable")) {
            // A missing or unreadable preset index becomes 0, which maps to "studio", as do
            // unlisted indices.
            val idx = ps["reverb_preset"]?.toIntOrNull() ?: 0
            val id = when (idx) {
                0,3,6,9,10 -> "studio"; 1,11 -> "club"; 2,4 -> "hall"; 5 -> "bighall"
                7,8 -> "room"; 15,16 -> "plate"; 17,18 -> "church"; else -> "studio"
            }
            // The reverb is applied only if a preset with the mapped id exists.
            RevPresets.list.firstOrNull { it.id == id }?.let { q ->
                p.space.applyRev(q)
                done += L.t("") + L.t(q.name)
            }
        }
        // bs2b: режим 0..2 → xfeed 1..3.
        if (on("bs2b_crossfeed_enable")) {
            // Mode 0..2 becomes xfeed 1..3; a missing mode gives 1.
            p.xfeed = ((ps["bs2b_crossfeed_mode"]?.toIntOrNull() ?: 0) + 1).coerceIn(1, 3)
            done += L.t("")
        }
        // Стерео-ширина: значение / 50 → width 0..2.
        if (on("stereowide_enable")) d("stereowide_mode")?.let { lv ->
            p.vcOn = true; p.width = (lv / 50.0).coerceIn(0.0, 2.0)
            // A value of 75 gives width 1.5, which the status shows as "150 %".
            done += L.t("") + " ${(p.width * 100).roundToInt()} %"
        }
        // Лимитер: порог и отпускание.
        d("limiter_threshold")?.let { ceil ->
            p.lim.on = true; p.lim.ceil = ceil.coerceIn(-12.0, -0.1)
            // The limiter is enabled whenever a threshold key is present; no enable flag is
            // checked.
            d("limiter_release")?.let { p.lim.rel = it.coerceIn(5.0, 500.0) }
            p.lim.preset = ""
            done += L.t("") + " " + "".format(p.lim.ceil)
        }
        // Пост-гейн → outGainDb.
        d("output_postgain")?.takeIf { kotlin.math.abs(it) > 0.05 }?.let { g ->
            p.outGainDb = g.coerceIn(-12.0, 12.0)
            // Post-gain within ±0.05 dB is ignored, leaving outGainDb untouched.
            done += L.t("") + " " + "".format(g)
        }
        // Свёртка: ищем файл импульса среди комнат по имени.
        if (on("convolver_enable")) ps["convolver_file"]?.let { conv ->
            val fn = conv.substringAfterLast('/')
            // The convolver file is matched only by case-insensitive file name against rooms
            // already in RoomLib.
            val room = RoomLib.rooms.firstOrNull { it.file.name.equals(fn, true) }
            if (room != null) {
                p.space.room = room.key; p.space.revOn = true
                done += L.t("") + room.name
            } else skipped += L.t("") + fn +
                L.t("загрузи этот файл отдельно")
        }
        // DDC: включаем, если такой файл уже импортирован.
        if (on("ddc_enable")) ps["ddc_file"]?.let { path ->
            val fn = path.substringAfterLast('/')
            // DDC is switched on only if a VDC with that name was imported earlier.
            if (File(ddcDir(c), fn).exists()) { p.ddc = fn; done += "" + fn + "" }
            else skipped += "" + fn + "" +
                L.t("загрузи этот файл отдельно")
        }
        // These effects are not transferred; they are only reported.
        if (on("tube_enable")) skipped += L.t("ламповое насыщение")
        if (on("compander_enable")) skipped += L.t("")
        if (on("liveprog_enable")) skipped += "Liveprog"
        // The name is logged even when nothing was applied, and write failures are ignored.
        runCatching { log(c).appendText(name.substringBeforeLast('.') + "\n") }
        // Output is "name: applied items", plus an indented second line listing what was not
        // transferred, if anything.
        return "$name: " + (if (done.isEmpty()) L.t("включённых эффектов нет")
            else done.joinToString(", ")) +
            (if (skipped.isNotEmpty()) "\n   " + L.t("не перенесено:") +
                " " + skipped.joinToString(", ") else "")
    }
}
