package app.velrerel

import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.math.roundToInt

// ---------- файлы / библиотека ----------

// Ключ выбора файла: путь и ключ в библиотеке.
private fun fileId(f: LibFile) = f.file.absolutePath + "|" + f.key

/** Окно просмотра/удаления всех скачанных и импортированных файлов. */
fun MainActivity.filesSheet() {
    // The block builds the layout and returns it at its end. The filter and the selection live in
    // fileFilter and fileSel outside the block, so they carry over when a handler calls sheetFill.
    openSheet(L.t("📁 Импульсы и файлы")) {
        val layout = u.col(0, 10)
        RoomLib.load(this@filesSheet)
        val all = FileLib.all(p)
        val ids = all.map { fileId(it) }.toSet()
        // Drops ids of files that are no longer listed. If a file vanished since it was ticked,
        // its id leaves fileSel, so counts and deletes never include it.
        fileSel.retainAll(ids)          // выбор только существующих файлов

        val card = u.card()
        card.addView(u.h("📁 Импульсы, DDC и пресеты"))
        card.addView(u.mut(L.t("Всё, что загружено с телефона и скачано наборами: импульсы .irs / .wav (комнаты и коррекция), кривые DDC .vdc, перенесённые пресеты JamesDSP. Отметь нужные — удали выбранные или всё сразу.")))
        card.addView(u.kv(L.t("Всего"), "${all.size} · ${FileLib.kb(FileLib.size(all))}"))
        val filters = u.flow(6)
        for ((kind, name) in listOf("all" to "Все", "ir" to "Импульсы", "ddc" to "DDC", "preset" to "Пресеты")) {
            // The "all" chip shows the total. Every other chip counts only entries of its kind, so
            // the kind chips can sum below the total if some file has another kind.
            val cnt = if (kind == "all") all.size else all.count { it.kind == kind }
            filters.addView(segBtn(L.t(name) + " · $cnt", fileFilter == kind) {
                fileFilter = kind; sheetFill()
            })
        }
        card.addView(filters)
        val shown = all.filter { fileFilter == "all" || it.kind == fileFilter }
        // Only ticked files under the current filter count as chosen. Ids ticked under another
        // filter stay in fileSel but are not deleted by "delete selected".
        val chosen = shown.filter { fileId(it) in fileSel }
        val actions = u.flow(6)
        // The label offers "clear" only when every shown file is ticked and the list is not empty.
        // With an empty list both sizes are 0, so the handler takes the clearing branch and its
        // loop does nothing.
        actions.addView(u.btn(if (chosen.size == shown.size && shown.isNotEmpty())
            "☐ ${L.t("Снять выбор")}" else "☑ ${L.t("Выбрать все")} (${shown.size})") {
            if (chosen.size == shown.size) shown.forEach { fileSel.remove(fileId(it)) }
            else shown.forEach { fileSel.add(fileId(it)) }
            sheetFill()
        })
        if (chosen.isNotEmpty()) {
            actions.addView(u.btn("🗑 ${L.t("Удалить выбранные")} (${chosen.size})", true) {
                AppAlert(this@filesSheet).setTitle(L.t("Удалить выбранные?"))
                    .setMessage("${L.t("Файлов:")} ${chosen.size} · ${FileLib.kb(FileLib.size(chosen))}\n${L.t("То, что ими пользовалось (комната, коррекция, DDC), выключится.")}")
                    .setPositiveButton(L.t("Удалить")) { _, _ ->
                        val n = FileLib.delete(p, chosen); fileSel.removeAll(chosen.map { fileId(it) })
                        // Engine.changed runs after the delete because the message warns that
                        // room, correction or DDC using these files turns off.
                        Engine.changed(); Tip.show(this@filesSheet, "${L.t("Удалено:")} $n")
                        sheetFill(); show()
                    }
                    .setNegativeButton(L.t("Отмена"), null).show()
            })
        }
        if (shown.isNotEmpty()) actions.addView(u.btn(if (fileFilter == "all") "🗑 ${L.t("Удалить всё")}"
            else "🗑 ${L.t("Удалить всё")} · ${L.t(mapOf("ir" to "импульсы", "ddc" to "DDC", "preset" to "пресеты")[fileFilter] ?: "")}") {
            AppAlert(this@filesSheet).setTitle(L.t("Удалить всё?"))
                .setMessage("${L.t("Файлов:")} ${shown.size} · ${FileLib.kb(FileLib.size(shown))}\n${L.t("Скачанные наборы можно будет скачать снова.")}")
                .setPositiveButton(L.t("Удалить всё")) { _, _ ->
                    val n = FileLib.delete(p, shown); fileSel.clear()
                    Engine.changed(); Tip.show(this@filesSheet, "${L.t("Удалено:")} $n")
                    sheetFill(); show()
                }
                .setNegativeButton(L.t("Отмена"), null).show()
        })
        actions.addView(u.btn("📥 ${L.t("Добавить файлы")}") {
            // runCatching swallows a failure to launch the picker, so the button then does
            // nothing. Request code 16 tells this result apart from the 19 used in irCard.
            runCatching {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 16)
            }
        })
        card.addView(actions)
        layout.addView(card)

        val list = u.card()
        if (shown.isEmpty()) list.addView(u.mut(L.t("Здесь пока пусто.")))
        // At most 400 rows are drawn, but "select all" and "delete all" still act on every shown
        // file, not just the visible ones.
        for (f in shown.take(400)) {
            val checked = fileId(f) in fileSel
            val row = u.row(8)
            // checked is captured at build time. The toggle is correct only because sheetFill
            // rebuilds the rows from fileSel after each tap.
            row.addView(u.chip(if (checked) "☑" else "☐", checked) {
                if (checked) fileSel.remove(fileId(f)) else fileSel.add(fileId(f))
                sheetFill()
            })
            val info = u.col(0, 0)
            // Files that are in use right now (used not empty) get the accent colour, and their
            // use is appended to the details line below.
            info.addView(u.text(f.title, 13.5, if (f.used.isNotEmpty()) C.acc else C.text, f.used.isNotEmpty()))
            info.addView(u.text(FileLib.details(f) +
                (if (f.used.isNotEmpty()) " · ${L.t("сейчас:")} ${f.used}" else ""),
                11.5, C.mut))
            row.addView(info, u.lp(0, -2, 1f))
            // Presets get no rename button. A false result from FileLib.rename leaves the list as
            // it was and shows an error tip.
            if (f.kind != "preset") row.addView(u.btn("✎") {
                val input = EditText(this@filesSheet).apply {
                    setText(f.file.nameWithoutExtension)
                    setTextColor(C.text)
                    setSelectAllOnFocus(true)
                }
                AppAlert(this@filesSheet).setTitle(L.t("Новое имя"))
                    .setView(input)
                    .setPositiveButton(L.t("Сохранить")) { _, _ ->
                        if (FileLib.rename(p, f, input.text.toString())) {
                            Engine.changed(); sheetFill(); show()
                        } else Tip.show(this@filesSheet, L.t("Не вышло: такое имя уже есть?"), true)
                    }
                    .setNegativeButton(L.t("Отмена"), null).show()
            })
            list.addView(row)
        }
        if (shown.size > 400) list.addView(u.mut(L.t("Показаны первые 400 — выбери «Импульсы» / «DDC» или удали лишнее.")))
        layout.addView(list)
        layout
    }
}

fun MainActivity.irCard(): LinearLayout {
    val card = u.card()
    val ir = p.ir
    card.addView(u.h("🧩 Свёртка-коррекция (JamesDSP / ViPER)"))
    card.addView(u.mut(L.t("Весь звук проходит через импульс — как Convolver в JamesDSP и ViPER4Android: импульсы наушников и колонок, «звук как в…», коррекция АЧХ. «Комнаты» выше — другое: там импульс добавляет только отражения поверх звука.")))
    // Turning the switch on with no impulse chosen only shows a tip, and ir.on stays false. show()
    // runs in both cases, so the redraw puts the switch back off.
    card.addView(u.switch_("Включить свёртку", ir.on, L.t("Задержка звука +21 мс (свёртка работает блоками).")) { v ->
        if (v && ir.key.isEmpty()) Tip.show(this, L.t("Сначала выбери или добавь импульс ниже"), true)
        else { ir.on = v; Engine.changed() }
        show()
    })
    card.addView(u.kv(L.t("Импульс"),
        if (ir.key.isEmpty()) L.t("не выбран")
        else RoomLib.nameOf(ir.key) +
            (RoomLib.rooms.firstOrNull { it.key == ir.key }
                ?.let { " · ${FileLib.details(LibFile("ir", it.name, it.file, it.key, it.pack, ""))}" } ?: ""),
        if (ir.active()) C.acc else C.mut))
    if (irMsg.isNotEmpty()) card.addView(u.note(irMsg, 1))
    // A load error is shown only while the convolution is active, so a stale Ir.error stays hidden
    // when it is switched off.
    if (Ir.error.isNotEmpty() && ir.active())
        card.addView(u.note("${L.t("Не загрузился:")} ${Ir.error}", 3))

    val actions = u.flow(6)
    actions.addView(u.btn("📂 ${L.t("Добавить .irs / .wav")}", true) {
        runCatching {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 19)
        }
    })
    actions.addView(u.btn("📁 ${L.t("Все файлы…")}") { filesSheet() })
    card.addView(actions)

    val mine = RoomLib.rooms.filter { it.pack == "user" }
    if (mine.isNotEmpty()) {
        card.addView(u.text(L.t("Мои импульсы"), 13.5, C.mut))
        val chips = u.flow(6)
        for (r in mine) {
            // Tapping the chip of the impulse already selected toggles ir.on. Tapping another chip
            // selects that impulse and always turns convolution on.
            chips.addView(u.chip(r.name, ir.key == r.key) {
                if (ir.key == r.key) ir.on = !ir.on
                else { ir.key = r.key; ir.on = true }
                Engine.changed(); show()
            })
        }
        card.addView(chips)
    }

    if (ir.key.isNotEmpty()) {
        // Each slider writes its value on every change but calls Engine.changed only when live is
        // true.
        card.addView(u.slider("Уровень после свёртки", -12.0, 6.0, 0.5, ir.gain,
            { "%+.1f дБ".format(it) }) { v, live ->
            ir.gain = v; if (live) Engine.changed()
        })
        card.addView(u.slider("Через импульс (сухой / мокрый)", 0.0, 1.0, 0.05, ir.mix,
            { if (it > 0.995) L.t("весь звук") else "${(it * 100).roundToInt()} %" }) { v, live ->
            ir.mix = v; if (live) Engine.changed()
        })
        card.addView(u.slider("Перекрёстный канал (как в ViPER)", 0.0, 1.0, 0.05, ir.cross,
            { if (it < 0.01) L.t("выкл") else "${(it * 100).roundToInt()} %" }) { v, live ->
            ir.cross = v; if (live) Engine.changed()
        })
        // Anything under 0.5 ms shows as automatic, so 0 means auto rather than a zero offset.
        card.addView(u.slider("Пропустить в начале", 0.0, 200.0, 1.0, ir.start,
            { if (it < 0.5) L.t("авто") else "${it.roundToInt()} ${L.t("мс")}" }) { v, live ->
            ir.start = v; if (live) Engine.changed()
        })
        // Under 0.01 means the whole impulse. Below 1 s the value is shown in milliseconds, so
        // 0.25 shows as "250 мс"; otherwise in seconds, so 1.5 shows as "1,50 с". Any dot becomes
        // a comma.
        card.addView(u.slider("Длина импульса", 0.0, 4.0, 0.05, ir.len,
            { if (it < 0.01) L.t("весь (до 4 с)")
              else (if (it < 1.0) "%.0f мс" else "%.2f с").format(if (it < 1.0) it * 1000 else it).replace('.', ',') }) { v, live ->
            ir.len = v; if (live) Engine.changed()
        })
        val norms = u.flow(6)
        norms.addView(u.text(L.t("Уровень импульса:"), 12.5, C.mut))
        for ((m, name) in listOf(
            "peak" to "По пику АЧХ (без перегруза)",
            "energy" to "По энергии",
            "off" to "Как в файле")) {
            // ir.norm takes one of "peak", "energy" or "off". The selected segment is the one
            // equal to the current value.
            norms.addView(segBtn(L.t(name), ir.norm == m) {
                ir.norm = m; Engine.changed(); show()
            })
        }
        card.addView(norms)
    }
    return gate(card, "space")
}
