/*
 * Builds four settings cards for the main activity (sound restoration and loudness,
 * frequency-dependent width, settings backup, and import of external DSP files), plus small number
 * formatters they share. Each switch or chip writes its value into p, calls Engine.changed() and
 * then show(this), so the screen is rebuilt and dependent sliders appear or vanish; sliders
 * instead hand their value to eqApply. The quality card also extends the live callback so its
 * status lines refresh from Procs readings. The backup and import buttons only launch system
 * document pickers with request codes 16, 17 and 18, and their results come back through the
 * activity's result callback.
 */
package app.velrerel

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// === Экстра-карточки: качество, ширина, бэкап, импорт ===

fun MainActivity.qualityCard(): View {
    val c = u.card()
    c.addView(u.h("🎚 Качество и громкость треков"))
    c.addView(u.text(L.t("Восстановление звука"), 14, C.text, true))
    c.addView(u.mut(L.t("Для любых записей — старых, «грязных», сжатых (MP3, Bluetooth): " +
        "приложение по ходу песни сравнивает звук с тем, как звучат современные записи, " +
        "и плавно подправляет только то, чего не хватает. Современные треки не трогаются.")))

    c.addView(u.switch_("Низ — бас в грудь, без гула", p.rvLoOn,
        L.t("Где баса меньше, чем у современных треков, — он подтягивается; " +
        "гул ниже 25 Гц (пластинки, плёнка) срезается.")) {
        // Rebuilding with show is what makes the strength slider below appear or disappear, since
        // it is only added while this switch is on.
        p.rvLoOn = it; Engine.changed(); show(this)
    })
    if (p.rvLoOn) {
        // Values under 0.01 read as off, otherwise as a percent (0.35 shows 35 %). The same 0.01
        // cut-off decides in live whether the status line has anything to say.
        c.addView(u.slider("Сила низа", 0.0, 1.0, 0.05, p.rvLo,
            { if (it < 0.01) L.t("выкл") else pct(it) }) { v, f -> p.rvLo = v; eqApply(f) })
    }
    // Created empty and filled only by the live callback below, so it stays blank until that
    // callback runs.
    val lowNote = u.text("", 12.5, C.mut)
    c.addView(lowNote)

    c.addView(u.switch_("Середина — без «каши» и «носа», разборчиво", p.rvMidOn,
        L.t("«Каша» 200–450 Гц и «нос» около 1 кГц вырезаются, глухая середина " +
        "становится разборчивой.")) {
        p.rvMidOn = it; Engine.changed(); show(this)
    })
    if (p.rvMidOn) {
        c.addView(u.slider("Сила середины", 0.0, 1.0, 0.05, p.rvMid,
            { if (it < 0.01) L.t("выкл") else pct(it) }) { v, f -> p.rvMid = v; eqApply(f) })
    }
    val midNote = u.text("", 12.5, C.mut)
    c.addView(midNote)

    c.addView(u.switch_("Верх — воздух и яркость", p.hfrOn,
        L.t("Срезанный верх (MP3, Bluetooth — обычно выше 15–16 кГц) достраивается гармониками; " +
        "глухой верх старых записей поднимается; шипение плёнки в тихих местах приглушается.")) {
        p.hfrOn = it; Engine.changed(); show(this)
    })
    if (p.hfrOn) {
        c.addView(u.slider("Сила верха", 0.0, 1.0, 0.05, p.hfr,
            { if (it < 0.01) L.t("выкл") else pct(it) }) { v, f -> p.hfr = v; eqApply(f) })
    }
    val hfNote = u.text("", 12.5, C.mut)
    c.addView(hfNote)

    // Громкость треков в одно целое.
    c.addView(u.switch_("Одинаковая громкость треков", p.normOn,
        L.t("Громкость каждого трека меряется в первые 3 с и плавно подводится к одной — " +
        "не нужно крутить ручку от песни к песне. Новый трек узнаётся по паузе.")) {
        p.normOn = it; Engine.changed(); show(this)
    })
    // Created even when normalisation is off; it is then never attached to the card, but live
    // still writes text into it.
    val normNote = u.text("", 12.5, C.mut)
    if (p.normOn) {
        // The target runs from -24 to -8 in 0.5 steps and is labelled with spDb, so -14.0 reads
        // -14,0 дБ.
        c.addView(u.slider("Цель", -24.0, -8.0, 0.5, p.normTarget,
            { spDb(it) }) { v, f -> p.normTarget = v; eqApply(f) })
        c.addView(normNote)
        c.addView(u.switch_("Только громкие — тише", p.normDown,
            L.t("Треки громче цели (сведённые «в ноль», с тяжёлым басом — трэп, 808, Miyagi) " +
            "убавляются до неё, тихие не поднимаются. Подъём баса ложится в запас, а не в потолок: " +
            "бас качает, а не упирается в лимитер и не хрипит.")){ v ->
                p.normDown = v; Engine.changed(); show(this) })
    }

    // Живые строки обновляются в live, после прежнего обработчика.
    val prev = live
    // The earlier live handler is captured and called first, so handlers set up by other cards
    // keep running; assigning without chaining would stop their updates. Readings only show past a
    // dead band: low lift above 0.25, mud or box below -0.25, presence or brightness above 0.25,
    // hiss below -0.5. For example, rvMud -1.3 gives «каша» -1,3 дБ. A trackDb under -90 is
    // treated as no signal yet.
    live = {
        prev?.invoke()
        val low = p.rvLoOn && p.rvLo > 0.01
        lowNote.text = qualityLine(low,
            listOfNotNull(
                if (Procs.rvLow > 0.25) L.t("низ") + " " + spDb(Procs.rvLow) else null,
                if (Procs.rvRumble) L.t("гул срезан") else null),
            "Низ в порядке — поправлять нечего")
        val mid = p.rvMidOn && p.rvMid > 0.01
        midNote.text = qualityLine(mid,
            listOfNotNull(
                if (Procs.rvMud < -0.25) L.t("«каша»") + " " + spDb(Procs.rvMud) else null,
                if (Procs.rvBox < -0.25) L.t("«нос»") + " " + spDb(Procs.rvBox) else null,
                if (Procs.rvPres > 0.25) L.t("разборчивость") + " " + spDb(Procs.rvPres) else null),
            "Середина в порядке — поправлять нечего")
        val hf = p.hfrOn && p.hfr > 0.01
        hfNote.text = qualityLine(hf,
            listOfNotNull(
                if (Procs.hfCut > 0.0) L.t("срез") + " " + fmtHz(Procs.hfCut) + " — " + L.t("достраивается") else null,
                if (Procs.rvTop > 0.25) L.t("яркость") + " " + spDb(Procs.rvTop) else null,
                if (Procs.rvHiss < -0.5) L.t("шипение") + " " + spDb(Procs.rvHiss) else null),
            "Верх в порядке — поправлять нечего")
        normNote.text = if (Procs.trackDb < -90) L.t("Жду звук…")
            else L.t("Трек:") + " " + spDb(Procs.trackDb) + " · " + L.t("поправка") + " " + spDb(Procs.normDb)
    }
    // The card is returned through gate with the key "space" rather than directly.
    return gate(c, "space")
}

/** Одна строка живого окна качества: на чём сейчас работает блок или нечего делать. */
private fun qualityLine(on: Boolean, needs: List<String>, okMsg: String): String = when {
    // A disabled block yields an empty string, and before Procs.rvSeen the waiting text wins even
    // when needs is not empty.
    !on -> ""
    !Procs.rvSeen -> L.t("Жду звук…")
    // okMsg arrives untranslated and is localised here, while the entries of needs were already
    // translated by the caller.
    needs.isEmpty() -> L.t(okMsg)
    else -> L.t("Сейчас:") + " " + needs.joinToString(" · ")
}

/** Ширина по частотам: пресеты и ползунки. */
fun MainActivity.widthCard(): View {
    val c = u.card()
    c.addView(u.h("↔ Ширина по частотам"))
    c.addView(u.switch_("Включить", p.widthOn,
        L.t("Выключатель сохраняет положения ползунков.")) { v ->
        p.widthOn = v; Engine.changed(); show(this)
    })

    // Пресеты чипами; тап по активному выключает ширину.
    val fl = u.flow(6)
    // Each chip compares its preset id with cur to decide whether it is drawn as active.
    val cur = WidthPresets.match(p)
    // When p.hp() is true, the preset with id cabin is left out of the list.
    for (ps in WidthPresets.list.filterNot { p.hp() && it.id == "cabin" }) {
        fl.addView(u.chip(ps.name, cur == ps.id) {
            // Tapping the active chip only clears widthOn and leaves monoHz and sideHi untouched,
            // so switching width back on restores the same preset.
            if (cur == ps.id) p.widthOn = false
            else { p.widthOn = true; p.monoHz = ps.mono; p.sideHi = ps.hi }
            Engine.changed(); show(this)
        })
    }
    c.addView(fl)
    // The description appears only when some preset's id equals cur.
    WidthPresets.list.firstOrNull { it.id == cur }?.let { ps -> c.addView(u.note(L.t(ps.about), 1)) }

    // Values under 1 Hz read as off; otherwise the value is rounded, so 120.0 shows 120 Гц.
    c.addView(u.slider("Бас в центр (моно ниже)", 0.0, 250.0, 5.0, p.monoHz,
        { if (it < 1) L.t("выкл") else "${it.roundToInt()} " + L.t("Гц") }) { v, f -> p.monoHz = v; eqApply(f) })
    // Within ±0.05 dB of zero the label reads as unchanged instead of showing a signed number.
    c.addView(u.slider("Верхи шире", -6.0, 9.0, 0.5, p.sideHi,
        { if (abs(it) < 0.05) L.t("как есть") else spDb(it) }) { v, f -> p.sideHi = v; eqApply(f) })

    c.addView(u.mut(L.t(
        if (p.hp())
            "«Бас в центр» собирает низ в середину — плотнее и одинаково в обоих ушах. " +
            "«Верхи шире» раздвигает только верх: сцена шире, голос и бас остаются на месте."
        else
            "«Бас в центр» собирает низ в середину — плотнее и одинаково у обоих " +
            "ушей/дверей. «Верхи шире» раздвигает только верх: сцена шире, голос и бас " +
            "остаются на месте.")))
    return gate(c, "space")
}

// === Резервная копия настроек в JSON ===

fun MainActivity.backupCard(): LinearLayout {
    val c = u.card()
    c.addView(u.h("💾 Резервная копия настроек"))
    c.addView(u.mut(L.t("Все настройки в один файл: звук машины и наушников, вид, пресеты, " +
        "обученные регуляторы магнитолы, свои профили AutoEQ и свои комнаты. " +
        "Пригодится при переустановке и переносе на другую магнитолу.")))
    val fl = u.flow(6)
    fl.addView(u.btn("💾 Сохранить в файл", true) {
        // runCatching swallows any failure to launch, such as no app handling the intent, so the
        // tap then simply does nothing.
        runCatching {
            // Locale.US keeps the date stamp in the suggested file name in ASCII digits whatever
            // the device locale.
            val n = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Request code 17 identifies the create-document result that carries the target file
            // for saving.
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "DSP-настройки-$n.json"), 17)
        }
    })
    fl.addView(u.btn("📂 Загрузить из файла") {
        runCatching {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 18)
        }
    })
    c.addView(fl)
    return c
}

// === Импорт файлов из JamesDSP / ViPER4Android ===

fun MainActivity.importCard(): LinearLayout {
    val c = u.card()
    c.addView(u.h("📥 Файлы JamesDSP и ViPER4Android"))
    c.addView(u.mut(L.t("Импульсы .irs / .wav — в «Комнаты»; кривые DDC .vdc — коррекция звука; " +
        "пресеты JamesDSP (.tar) — эквалайзер, бас, реверберация, кроссфид, ширина и лимитер " +
        "переносятся в приложение.")))
    c.addView(u.btn("📥 Загрузить файлы…", true) {
        runCatching {
            // Request code 16 together with EXTRA_ALLOW_MULTIPLE lets several files come back in
            // one result.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 16) }
    })
    // Импортированные кривые DDC: переключатель для каждой.
    val vdcs = Import.list(this).filter { it.kind == "vdc" }
    // Only imported entries of kind vdc get rows, and with none the heading is skipped as well.
    if (vdcs.isNotEmpty()) {
        c.addView(u.text(L.t("Коррекция DDC"), 13.5, C.text, true))
        for (item in vdcs) {
            val row = u.row(6)
            row.addView(u.text(item.title, 13, if (item.active) C.acc else C.text,
                item.active), u.lp(0, -2, 1f))
            row.addView(u.chip(if (item.active) "Вкл" else "Выкл", item.active) {
                // Toggle, notify the engine, then rebuild so the chip text and title colour
                // reflect the new state.
                Import.toggleVdc(this, item); Engine.changed(); show(this)
            })
            c.addView(row)
        }
    }

    // Сводка по всем файлам: число и размер; по нажатию — полный список.
    val all = FileLib.all(p)
    // The count is the size of FileLib.all(p) and the size is FileLib.kb of their total; tapping
    // opens filesSheet.
    c.addView(u.btn("📁 " + L.t("Все файлы") + " (${all.size} · ${FileLib.kb(FileLib.size(all))})" +
        " — " + L.t("удалить, переименовать")) { filesSheet() })
    return c
}

/**
 * Always signed with one decimal and a comma: -6.0 gives -6,0 дБ and 2.0 gives +2,0 дБ.
 */
fun MainActivity.spDb(v: Double) = "%+.1f".format(v).replace('.', ',') + " " + L.t("дБ")
/**
 * Below 10 it keeps one decimal, otherwise none: 4.5 gives 4,5 с and 12.4 gives 12 с.
 */
fun MainActivity.fmtS(v: Double) = (if (v < 10) "%.1f".format(v) else "%.0f".format(v))
    .replace('.', ',') + " " + L.t("с")
/**
 * From 1000 up, kilohertz with one decimal and a trailing ,0 dropped, so 16000 gives 16 кГц and
 * 15500 gives 15,5 кГц; below that, rounded hertz, so 440.4 gives 440 Гц.
 */
fun MainActivity.fmtHz(v: Double): String = (if (v >= 1000) "%.1f".format(v / 1000).replace('.', ',')
    .removeSuffix(",0") + " " + L.t("кГц")
    else "${v.roundToInt()} " + L.t("Гц"))
/**
 * Scales a 0–1 fraction to a rounded percent: 0.35 gives 35 %, and 0.004 gives 0 %.
 */
fun MainActivity.pct(v: Double) = "${(v * 100).roundToInt()} %"
