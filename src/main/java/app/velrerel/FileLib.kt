package app.velrerel

import java.io.File
import kotlin.math.roundToInt

object FileLib {
    private fun presetLog(): File =
        File(Engine.app.filesDir, "imported_presets.txt")

    /** Everything the user can manage: room/correction IRs, imported DDC files (sorted by name)
     *  and imported presets. */
    fun all(p: Params): List<LibFile> {
        val out = mutableListOf<LibFile>()
        for (r in RoomLib.rooms) out += LibFile(
            "ir", r.name, r.file, r.key, r.pack,
            listOfNotNull(
                if (p.space.room == r.key) L.t("комната") else null,
                if (p.ir.key == r.key) L.t("коррекция") else null,
            ).joinToString(", "),
        )
        Import.ddcDir(Engine.app).listFiles()
            ?.filter { it.name.endsWith(".vdc", true) }
            ?.sortedBy { it.name.lowercase() }?.forEach { f ->
                out += LibFile("ddc", f.nameWithoutExtension, f, f.name, "ddc",
                    if (p.ddc == f.name) "DDC" else "")
            }
        // Every preset entry points at the log file itself, one per non-blank line.
        presetLog().takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }?.forEach { n ->
            out += LibFile("preset", n, presetLog(), n, "preset", "")
        }
        return out
    }

    /**
     * Presets are skipped because their file is the shared log, which would otherwise be counted
     * once per preset.
     */
    fun size(l: List<LibFile>): Long =
        l.filter { it.kind != "preset" }.sumOf { it.file.length() }

    /** Removes the files and everything that pointed at them, then rescans the room library.
     *  Returns how many entries were removed. */
    fun delete(p: Params, l: List<LibFile>): Int {
        val app = Engine.app
        var n = 0
        for (f in l) {
            when (f.kind) {
                "preset" -> {
                    val log = presetLog()
                    // Drops every line equal to the key, duplicates included.
                    log.writeText(log.readLines().filter { it != f.key }.joinToString("") { "$it\n" })
                    n++
                }
                "ir" -> {
                    // References are cleared even if the delete then fails; only successful
                    // deletes are counted.
                    if (p.space.room == f.key) p.space.room = ""
                    if (p.ir.key == f.key) { p.ir.key = ""; p.ir.on = false }
                    Ir.forget(f.key)
                    RoomLib.forget(f.key)
                    if (f.file.delete()) n++
                }
                "ddc" -> {
                    if (p.ddc == f.key) p.ddc = ""     // key is the file name
                    if (f.file.delete()) n++
                }
            }
        }
        // Чистим папки пакетов, в которых не осталось аудио.
        RoomLib.dir(app).listFiles()?.filter { it.isDirectory }?.forEach { d ->
            if (d.listFiles()?.none { RoomLib.isAudio(it.name) } != false) d.deleteRecursively()
        }
        // Rescans after empty pack folders are gone. A folder whose listing fails counts as empty
        // and is removed too.
        RoomLib.rescan(app)
        Import.clearCache()
        return n
    }

    /** Renames a user file on disk and in whatever references it, so the selection in params
     *  keeps pointing at the renamed file. */
    fun rename(p: Params, f: LibFile, name: String): Boolean {
        // Characters not allowed in file names become underscores, and a blank result is refused.
        val safe = name.replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
        if (safe.isEmpty()) return false
        if (f.kind == "preset") {
            // Presets live as lines of the shared log, so only their line is renamed.
            val log = presetLog()
            log.writeText(log.readLines().map { if (it == f.key) safe else it }.joinToString("") { "$it\n" })
            return true
        }
        // Preserve the extension the file already has
        val ext = f.file.extension
        // Adds the extension only if missing: "hall" becomes "hall.wav", "hall.WAV" stays as is.
        val nf = File(f.file.parentFile, if (safe.endsWith(".$ext", true)) safe else "$safe.$ext")
        // Never overwrites an existing file. Params change only after the rename on disk succeeds.
        if (nf.exists() || !f.file.renameTo(nf)) return false
        when (f.kind) {
            "ir" -> {
                // IR keys are pack/file name, so the key changes with the name.
                val newKey = "${f.pack}/${nf.name}"
                if (p.space.room == f.key) p.space.room = newKey
                if (p.ir.key == f.key) p.ir.key = newKey
                Ir.forget(f.key)
                RoomLib.forget(f.key)
                RoomLib.rescan(Engine.app)
            }
            "ddc" -> { if (p.ddc == f.key) p.ddc = nf.name; Import.clearCache() }
        }
        return true
    }

    /**
     * From 1 MiB up, megabytes with a decimal comma (1572864 bytes gives "1,5 МБ"). Below that,
     * whole kilobytes (1536 gives "2 КБ").
     */
    fun kb(b: Long): String =
        if (b >= 1 shl 20) "%.1f ".format(b / 1.048576e6).replace('.', ',') + L.t("МБ")
        else "${(b / 1024.0).roundToInt()} " + L.t("КБ")

    /** Info line under each file. */
    fun details(f: LibFile): String = when (f.kind) {
        "ir" -> {
            // The sample rate drops a trailing zero decimal, so 48000 shows "48 кГц" and 44100
            // shows "44,1 кГц". Durations under a second show in ms.
            val i = Ir.info(f.file)
            listOfNotNull(
                RoomLib.packName(f.pack), i?.takeIf { it.ch > 0 }?.let { "${it.ch} " + L.t("кан.") },
                i?.takeIf { it.sr > 0 }?.let { "%.1f ".format(it.sr / 1e3).replace(",0 ", " ").replace(".0 ", " ").replace('.', ',') + L.t("кГц") },
                i?.takeIf { it.sec > 0 }?.let {
                    (if (it.sec < 1) "%.0f " else "%.1f ").format(if (it.sec < 1) it.sec * 1e3 else it.sec)
                        .replace('.', ',') + L.t(if (it.sec < 1) "мс" else "с")
                },
                kb(f.file.length()),
            ).joinToString(" · ")
        }
        "ddc" -> "DDC · ${kb(f.file.length())}"
        else -> L.t("перенесённый пресет JamesDSP")
    }
}
