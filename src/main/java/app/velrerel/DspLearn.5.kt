package app.velrerel

import android.content.Context
import kotlin.jvm.Volatile

// This excerpt is part 5 of a larger DspLearn object. It covers DSP detection on the
// head unit: it builds the list of detected platforms and audio chips, reads the I2C
// and ALSA mixer state, and parses key-value text output. It uses these members, which
// are declared elsewhere in the object:
// private val CHIPS: LinkedHashMap<String, String>
// private fun sh(cmd: String): String
// fun isRoot(): Boolean
// fun dspPackages(c: Context): List<String>
// private fun has(c: Context, p: String): Boolean
// class Change
object DspLearn {

    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    class Way(val ok: Boolean, val title: String, val detail: String)

    /** Что работает на этом экземпляре. */
    @Volatile
    private var ways: List<Way>? = null

    @Volatile
    var before: Snap? = null

    @Volatile
    var beforeAt: Long = 0

    /** Зондирование — что работает на этом экземпляре. */
    fun detect(c: Context): List<Way> {
        val r = ArrayList<Way>()

        // Shizuku — с правами root или с правами оболочки.
        val root = isRoot()
        // Shizuku is always the first entry. Its detail depends on isRoot() even when Shizuku is
        // not granted.
        r.add(Way(ShizukuBridge.granted(), "Shizuku",
            if (root) "работает с правами root — видно всё, вплоть до файлов DSP-приложения"
            else "права оболочки — настройки системы, свойства, журнал"))

        // Прямой путь FYT: если пакет есть, обучение не нужно.
        val fyt = has(c, "com.syu.ms")
        r.add(Way(fyt, "FYT (com.syu.ms)",
            "прямое управление DSP по протоколу FYT — без обучения"))

        // Topway: по пакету или по наличию класса TWUtil.
        val tw = has(c, "com.tw.service") || try {
            // Any Throwable, not only a missing class, counts as no TWUtil.
            Class.forName("android.tw.john.TWUtil"); true } catch (e: Throwable) { false }
        if (tw) {
            // Эквалайзер поддерживаемого чипа — напрямую через TWUtil, иначе обучение.
            r.add(Way(true, "Topway TS",
                if (TwDsp.eqChipOk(TwDsp.knownChip(c))) "эквалайзер чипа ${TwDsp.chipName(TwDsp.knownChip(c))} — напрямую через TWUtil, без обучения; остальное — обучение"
                else "платформа найдена (TWUtil) — управление через обучение"))
        }

        // Microntek MTCD/MTCE — только по пакету; управление через обучение.
        if (has(c, "android.microntek.service") || has(c, "com.microntek.controlsettings"))
            r.add(Way(true, "Microntek MTCD/MTCE",
                "платформа найдена — управление через обучение"))
        // HCT — только по пакету; управление через обучение.
        if (has(c, "com.hct.service") || has(c, "com.hct.carsettings"))
            r.add(Way(true, "HCT", "платформа найдена — управление через обучение"))
        // Прочие платформы, распознанные HeadUnit (кроме уже перечисленных,
        // неизвестной и MTK), — управление через обучение.
        val plat = HeadUnit.platform(c)
        // These exact names are skipped because the checks above already add them. Any name
        // starting with "MTK" is never added here.
        if (plat !in setOf("FYT (com.syu.ms)", "Topway TS (TWUtil)", "Microntek MTCD/MTCE",
                "HCT", "неизвестная") && !plat.startsWith("MTK"))
            r.add(Way(true, plat, "платформа найдена — управление через обучение"))

        // Канальная карта FYT — только если связь с FYT установлена.
        if (HeadUnit.Fyt.state.ok)
            r.add(Way(FytDsp.canDelay(), "Каналы чипа FYT", FytDsp.describe()))

        // MTK/car: подтверждённый AK7604 — прямое управление; та же платформа
        // без подтверждения — приглашение запустить пробу AK7604.
        if (Ak7604.present(c))
            r.add(Way(true, "Служба car (MTK)",
                "чип AKM AK7604 — прямое управление после пробы"))
        else if (Ak7604.family(c))
            r.add(Way(true, "Служба car (MTK)",
                "родное DSP той же платформы, что у AK7604, — нажми «▶ Проба AK7604»: если левый передний стихнет, управление работает"))

        // DSP-приложения магнитолы; отмечаем, если среди них есть AKM.
        val apps = dspPackages(c)
        r.add(Way(apps.isNotEmpty(), "DSP-приложение магнитолы",
            apps.joinToString().ifEmpty { "не найдено" } +
                    if (apps.any { it.contains("akm", ignoreCase = true) }) " · чип AKM" else ""))

        // Чипы на шине I²C — определяем по имени устройства в /sys.
        val chips = sh("for d in /sys/bus/i2c/devices/*; do " +
                "n=\$(cat \$d/name 2>/dev/null); " +
                "[ -n \"\$n\" ] && echo \"\$(basename \$d)=\$n\"; done")
            .lines().filter { '=' in it }.mapNotNull { line ->
                val nm = line.substringAfter('=').lowercase()
                // This is a substring match, so the first CHIPS entry in insertion order wins when
                // several keys fit one device name.
                CHIPS.entries.firstOrNull { nm.contains(it.key) }
                    ?.let { "${it.value} (${line.substringBefore('=')})" }
            }
        // Пустой список — обычный случай: у бюджетных магнитол DSP за MCU,
        // тогда управление идёт через обучение.
        r.add(Way(chips.isNotEmpty(), "Звуковые чипы на шине I²C",
            chips.joinToString("; ").ifEmpty {
                "не видны — у бюджетных магнитол DSP обычно за MCU, тогда работает обучение"
            }))

        // ALSA-микшер (tinymix): считаем регуляторы, похожие на звуковые.
        if (sh("(command -v tinymix || ls /system/bin/tinymix /vendor/bin/tinymix) 2>/dev/null").isNotBlank()) {
            val ctrls = mixer()
            val dsp = ctrls.keys.filter {
                Regex("eq|delay|bass|treble|fade|balance|loud|gain|vol|dsp|filter|bypass", RegexOption.IGNORE_CASE)
                    .containsMatchIn(it)
            }
            // ok means tinymix listed any control at all, even if none looks like DSP.
            r.add(Way(ctrls.isNotEmpty(), "ALSA-микшер (tinymix)",
                "${ctrls.size} регуляторов, похожих на звук: ${dsp.size}" +
                        if (dsp.isEmpty()) "" else " (${dsp.take(6).joinToString()}…)"))
        } else {
            r.add(Way(false, "ALSA-микшер (tinymix)", "нет tinymix в прошивке"))
        }

        // Обучение — всегда рабочий путь (любая магнитола).
        r.add(Way(true, "Обучение", "работает с любым чипом: меняешь настройку в родном DSP — приложение находит, где она живёт"))
        // The cached list is the same instance that is returned. @Volatile makes the new list
        // visible to other threads.
        ways = r
        return r
    }

    /** Снимок строк: ключ → значение. */
    class Snap(val lines: Map<String, String?>)

    // Вывод tinymix: поля через табуляцию; в первом — номер, в четвёртом — имя
    // регулятора, с пятого — значение.
    fun mixer(): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for (line in sh("tinymix 2>/dev/null").lines()) {
            val p = line.split('\t')
            // Lines whose first field is not an integer, such as the header, are skipped. The
            // value is rejoined from the fifth field on with spaces, and a repeated control name
            // keeps the last value.
            if (p.size >= 5 && p[0].trim().toIntOrNull() != null)
                m[p[3].trim()] = p.drop(4).joinToString(" ").trim()
        }
        return m
    }

    // Строки «ключ<sep>значение» → карта; к ключу добавляется префикс.
    private fun kv(prefix: String, text: String, sep: Char = '='): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for (line in text.lines()) {
            val i = line.indexOf(sep)
            // i > 0 skips lines without the separator and lines with an empty key. Only the first
            // separator splits, so "a=b=c" gives key "a" and value "b=c". A repeated key keeps the
            // last value.
            if (i > 0) m[prefix + line.substring(0, i).trim()] = line.substring(i + 1).trim()
        }
        return m
    }
}
