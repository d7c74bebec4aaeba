/*
 * Builds the presets screen and handles taps on its presets, each of which opens a confirmation
 * dialog before anything changes. presetsPage builds one set of cards for headphones and a
 * different set for the car, and wires each chip to tapMaster or tapAi. Those handlers get a
 * preview from MasterPresets or AiPresets, show it through confirmPreset, and only inside the
 * confirm callback apply the change, call Engine.changed and Engine.restartOutputs, and rebuild
 * the screen with show(). The undo path, saved user presets and the one-line summary in masterName
 * read the same MasterPresets selection state.
 */
package app.velrerel

import android.view.View
import android.widget.EditText

fun presetName(id: String): String {
    // Master presets are looked up first, and any other id falls back to the AI title. The
    // headphone flag comes from Engine.listenHp(), not from p.hp().
    MasterPresets.list.firstOrNull { it.id == id }?.let { return L.t(MasterPresets.title(id, Engine.listenHp())) }
    return L.t(AiPresets.title(id, Engine.listenHp()))
}

fun MainActivity.tapMaster(id: String) {
    val m = MasterPresets.list.firstOrNull { it.id == id }
    // An id is accepted if it is in the master list or if MasterPresets.isAi says it is an AI
    // preset, which is how AI presets reach this handler in combine mode.
    if (m == null && !MasterPresets.isAi(id)) return
    val sel = MasterPresets.selected(this, p)
    // The preview returns the before/after data g and the list chg of preset ids the tap would
    // leave selected.
    val (g, chg) = MasterPresets.preview(this, p, id)
    // The title has three cases: in combine mode an already selected id reads as removal from the
    // set; otherwise a non-empty chg shows just the name; an empty chg means the tap removes the
    // preset.
    val title = if (MasterPresets.combine(this) && sel.contains(id))
        L.t("Убрать из набора:") + " " + presetName(id)
    else if (chg.isNotEmpty()) presetName(id) else L.t("Снять пресет") + " " + presetName(id)
    // The description is shown only when the tapped preset is among those that stay selected.
    val about = if (chg.contains(id)) MasterPresets.aboutAny(id, p.hp()) else null
    // An "open" master preset gets a fixed note. An AI preset gets aiNote with inSet = true only
    // when it is in chg, so a preset being removed gets no note.
    val note = if (m != null && m.open)
        "Без сжатия: компрессор и «Бас» выключены, место под подъёмы — запасом по песне: тише только громкие записи и ровно настолько, насколько нужно."
    else AiPresets.byId(id)?.takeIf { id in chg }?.let { aiNote(it, true) }
    confirmPreset(title, about, g, sel, chg, note, true) {
        // Nothing changes until the dialog is confirmed. show() runs last so the screen is rebuilt
        // from the new state.
        MasterPresets.tap(this, p, id); Engine.changed(); Engine.restartOutputs(); show()
    }
}

// Пояснение к ИИ-пресету для окна подтверждения; внутри набора — только для наушников и «без потолка».
private fun MainActivity.aiNote(a: AiPresets.Full, inSet: Boolean): String? =
    when {
        // The order of the branches matters: the headphone category wins over free, and inside a
        // set every other preset returns null before the hp/full-preset text is reached.
        a.cat == "🎧 Для наушников" -> "🎧 Пресет для наушников: меняет весь звук наушников, машину не трогает."
        a.free -> "⚡ В обход ограничителей: без компрессора, мягкости и лимитера низа; запас под подъём — по песне (клипа нет): тише только громкие записи, тихие — громче оригинала. Лимитер — только страховка."
        inSet -> null
        p.hp() -> "✨ Полный пресет, подготовленный под наушники: меняет весь звук наушников."
        else -> "✨ Полный пресет: меняет весь звук, кроме каналов (задержки, уровни, фаза, фильтры, сцена)."
    }

fun MainActivity.tapAi(id: String) {
    val a = AiPresets.byId(id) ?: return
    // In combine mode AI presets go through tapMaster, so they use the set preview rather than the
    // full-replacement path below.
    if (MasterPresets.combine(this)) { tapMaster(id); return }
    // Tapping an AI preset that is already active, while an undo point exists, offers to restore
    // the earlier settings instead of applying it again.
    if (id in MasterPresets.selected(this, p) && MasterPresets.hasUndo(this)) {
        askUndo(); return
    }
    // If build returns null, no dialog opens.
    val g = AiPresets.build(p, id) ?: return
    confirmPreset(L.t(AiPresets.title(id, p.hp())),
        AiPresets.about(id, p.hp()), g, MasterPresets.selected(this, p),
        listOf(id), aiNote(a, false), true) {
        MasterPresets.applyFull(this, p, g, id); Engine.changed(); Engine.restartOutputs(); show()
    }
}

fun MainActivity.askUndo() {
    // Without an undo preview, the tap does nothing.
    val g = MasterPresets.undoPreview(this) ?: return
    confirmPreset(L.t("Вернуть, как было до пресета?"), null, g,
        MasterPresets.selected(this, p), emptyList()) {
        // undo reports success. Engine.changed and Engine.restartOutputs run only on success, but
        // the screen is rebuilt either way.
        if (MasterPresets.undo(this, p)) {
            Engine.changed(); Engine.restartOutputs()
            Tip.show(this, L.t("Вернул все настройки, как были до пресета"))
        } else Tip.show(this, L.t("Вернуть не вышло"), true)
        show()
    }
}

fun MainActivity.presetsPage(): View {
    val v = u.col(0, 12)
    val combine = MasterPresets.combine(this)
    val sel = MasterPresets.selected(this, p)

    u.card().also { c ->
        c.addView(u.h("🎚 Пресеты на всю систему"))
        c.addView(u.mut("Нажми пресет — откроется окно: что изменится (было → станет) и какие пресеты снимутся. Применяется только по «Применить». Каналы (задержки, уровни, фаза, фильтры) пресеты не трогают."))
        // The value is shown in the muted colour when nothing is selected and in the accent colour
        // otherwise.
        c.addView(u.kv("Сейчас", masterName(), if (sel.isEmpty()) C.mut else C.acc))
        // The headroom advice is shown only for the car; its text depends on whether soft-ceiling
        // mode is on.
        if (!p.hp()) {
            c.addView(u.mut(
                if (p.softCeil())
                    "Включён «Режим мягкого звука»: пресеты громче, до самого потолка (запас — только под подъём низа, чтобы бас не съедался). Магнитола хрипит рано — опусти «Громкость DSP» на 3–6 дБ, возьми «Громко без хрипа» или выключи режим мягкого звука (Настройки)."
                else
                    "Пресеты оставляют запас 3,5 дБ до потолка — громкость добавляй ручкой магнитолы. Хрипит всё равно — опусти «Громкость DSP»."))
        }
        // The advice to turn off the head unit's loudness is shown only for the car, and only when
        // p.chipFxNow() is false.
        if (!p.hp() && !p.chipFxNow())
            c.addView(u.mut("Loudness и бас-буст в самой магнитоле лучше выключить: пресеты делают свою тонкомпенсацию, а магнитола стоит после приложения — низ поднимется дважды, и она захрипит раньше."))

        u.flow(6).also { f ->
            f.addView(segBtn("Один пресет", !combine) { if (combine) { MasterPresets.setCombine(this, false); show() } })
            f.addView(segBtn("Несколько сразу", combine) { if (!combine) { MasterPresets.setCombine(this, true); show() } })
            c.addView(f)
        }

        // Переключатель «Под мою систему» / «Общие» — только когда для машины есть данные системы.
        SystemFit.of(p)?.let { sf ->
            val on = SystemFit.on(this)
            u.flow(6).also { f ->
                f.addView(segBtn("🚗 " + L.t("Под мою систему"), on) {
                    if (!on) { SystemFit.setOn(this, true); show() } })
                f.addView(segBtn("🌐 " + L.t("Общие"), !on) {
                    if (on) { SystemFit.setOn(this, false); show() } })
                c.addView(f)
            }
            // The line under the switch reads sf.desc only when the switch is on; otherwise it
            // shows the generic text.
            c.addView(u.mut(if (on)
                L.t("Пресеты считаются под твою машину с сайта:") + " ${sf.desc}. " +
                L.t("Низ, который система не играет, не поднимается — без хрипа и пустой траты мощности.")
            else L.t("Общие пресеты — усреднённые, для любых систем.")))
        }

        if (combine) c.addView(u.mut(
            "Пресеты сочетаются по-умному: от каждого — лучшее, без сложения подъёмов (тембр и бас — среднее, подтянутое к самому выраженному; компрессор — характер первого и место самого бережного; лимитер — самый бережный). Повторное нажатие убирает пресет из набора. Пресеты от ИИ — полные, они заменяют набор."))
        // The reset button appears only while MasterPresets has an undo point.
        if (MasterPresets.hasUndo(this))
            c.addView(u.btn("✖ Сбросить все пресеты", true) { askUndo() })
    }.let(v::addView)

    u.card().also { c ->
        c.addView(u.h("⭐ Мои"))
        c.addView(mineRow())
    }.let(v::addView)

    // Headphones get their own layout and return early. That layout uses headphone titles and
    // leaves out ids in the HP_HIDDEN lists.
    if (p.hp()) {
        u.card().also { c ->
            c.addView(u.h("🎧 Для наушников"))
            c.addView(u.mut("Свои пресеты наушников — поверх коррекции под модель (AutoEQ)."))
            u.flow(6).also { f ->
                AiPresets.hpList.forEach { a ->
                    f.addView(u.chip(a.name, a.id in sel) { tapAi(a.id) })
                }
            }.let(c::addView)
            // The card is attached before its last note is appended. The note still appears,
            // because it is added to the same card view.
            v.addView(c)
            c.addView(u.mut("Все пресеты ниже подготовлены под наушники: лимитер бережный к Bluetooth, верх без лишних подъёмов, антишипение, мягкий кроссфид."))
        }
        AiPresets.cats.forEach { cat ->
            val known = AiPresets.list.filter { it.cat == cat && it.id !in AiPresets.HP_HIDDEN }
            // In the headphone layout a category whose presets are all hidden gets no card at all.
            if (known.isEmpty()) return@forEach
            u.card().also { cc ->
                cc.addView(u.h(AiPresets.catTitle(cat, true)))
                if (cat == "⚡ От ИИ — без потолка")
                    cc.addView(u.mut(
                        "В обход ограничителей приложения — с умом: без компрессора, мягкости и лимитера низа, место под подъём — запасом по песне, клипа нет. Тише становятся только громкие записи и ровно настолько, насколько нужно подъёму."))
                u.flow(6).also { f ->
                    known.forEach { a -> f.addView(u.chip(AiPresets.title(a.id, true), a.id in sel) { tapAi(a.id) }) }
                }.let(cc::addView)
                v.addView(cc)
            }
        }
        MasterPresets.cats.forEach { cat ->
            u.card().also { c ->
                c.addView(u.h(MasterPresets.catTitle(cat, true)))
                u.flow(6).also { f ->
                    MasterPresets.list.filter { it.cat == cat && it.id !in MasterPresets.HP_HIDDEN }.forEach { m ->
                        val t = MasterPresets.title(m.id, true)
                        // In combine mode, selected master presets get a check mark in front of
                        // the translated title.
                        f.addView(u.chip(if (combine && m.id in sel) "✓ ${L.t(t)}" else t, m.id in sel) { tapMaster(m.id) })
                    }
                }.let(c::addView)
                v.addView(c)
            }
        }
        // Skin.modern chooses which page wrapper holds the same content.
        return if (Skin.modern) modernPage("Пресеты", v) else page("Пресеты", v)
    }

    // The car layout uses raw category names and preset names, applies no hidden filter, and does
    // not skip empty categories.
    AiPresets.cats.forEach { cat ->
        u.card().also { c ->
            c.addView(u.h(cat))
            u.flow(6).also { f ->
                if (cat == "⚡ От ИИ — без потолка")
                    c.addView(u.mut(
                        "В обход ограничителей приложения — с умом: без компрессора, мягкости и лимитера низа, место под подъём — запасом по песне, клипа нет. Тише становятся только громкие записи и ровно настолько, насколько нужно подъёму."))
                AiPresets.list.filter { it.cat == cat }.forEach { a ->
                    f.addView(u.chip(a.name, a.id in sel) { tapAi(a.id) })
                }
            }.let(c::addView)
            v.addView(c)
        }
    }
    MasterPresets.cats.forEach { cat ->
        u.card().also { c ->
            c.addView(u.h(cat))
            u.flow(6).also { f ->
                MasterPresets.list.filter { it.cat == cat }.forEach { m ->
                    f.addView(u.chip(if (combine && m.id in sel) "✓ ${L.t(m.name)}" else m.name, m.id in sel) { tapMaster(m.id) })
                }
            }.let(c::addView)
            v.addView(c)
        }
    }
    return if (Skin.modern) modernPage("Пресеты", v) else page("Пресеты", v)
}

// Ряд своих пресетов: нажатие — применить, долгое нажатие — удалить, последний чип сохраняет текущий звук.
fun MainActivity.mineRow(): View = u.flow(6).apply {
    // The saved presets come as a JSON array, and each chip keeps its array index i for the apply,
    // preview and delete calls.
    val mine = MasterPresets.mine(this@mineRow)
    for (i in 0 until mine.length()) {
        val o = mine.optJSONObject(i) ?: continue
        val nm = o.optString("name") ?: continue
        val tt = u.chip("⭐ $nm", MasterPresets.isMine(this@mineRow, p, i)) {
            // Tapping the active saved preset while an undo point exists offers undo instead of
            // applying it again.
            if (MasterPresets.isMine(this@mineRow, p, i) && MasterPresets.hasUndo(this@mineRow)) { askUndo(); return@chip }
            val g = MasterPresets.minePreview(this@mineRow, p, i) ?: return@chip
            confirmPreset("⭐ $nm", null, g, MasterPresets.selected(this@mineRow, p), emptyList()) {
                MasterPresets.applyMine(this@mineRow, p, i); Engine.changed(); Engine.restartOutputs()
                Tip.show(this@mineRow, L.t("Включён свой пресет:") + " $nm"); show()
            }
        }
        // Returning true consumes the long press so the normal tap does not fire as well. Deleting
        // by index then rebuilds the row.
        tt.setOnLongClickListener {
            AppAlert(this@mineRow).setTitle(L.t("Удалить «$nm»?"))
                .setPositiveButton(L.t("Удалить")) { _, _ -> MasterPresets.delMine(this@mineRow, i); show() }
                .setNegativeButton(L.t("Отмена"), null).show()
            true
        }
        addView(tt)
    }
    addView(u.chip("💾 Сохранить как свой", false) {
        val sel = MasterPresets.selected(this@mineRow, p)
        // The default name joins the selected preset names, for example two selected presets
        // become "Мой · A + B". With nothing selected it numbers the next slot, so after 2 saved
        // presets it suggests "Мой 3".
        val edit = EditText(this@mineRow); edit.setText(if (sel.isNotEmpty()) L.t("Мой") + " · " + sel.joinToString(" + ") { presetName(it) } else L.t("Мой") + " " + (MasterPresets.mine(this@mineRow).length() + 1))
        edit.setTextColor(C.text); edit.setSelectAllOnFocus(true)
        AppAlert(this@mineRow).setTitle(L.t("Название пресета"))
            .setMessage(L.t("Сохранится всё звучание как сейчас: эквалайзер приложения, тембр, компрессор, лимитер, «Бас» с компрессором и лимитером баса, Loudness, бас-буст, запас, динамический EQ, антишипение, верха, голос и ширина, пространство. Сцена (задержки и уровни каналов) — нет. То же имя — перезапишет."))
            .setView(edit).setPositiveButton(L.t("Сохранить")) { _, _ ->
                MasterPresets.saveMine(this@mineRow, p, edit.text.toString().trim().ifEmpty { L.t("Мой") })
                // A name that is blank after trimming falls back to the base word, so a preset is
                // never saved without a name.
                show()
            }.setNegativeButton(L.t("Отмена"), null).show()
    })
}

/**
 * When no preset is selected, the name of the first saved preset that isMine reports as matching
 * is used. The return inside the inline let returns from masterName itself.
 */
fun MainActivity.masterName(): String =
    MasterPresets.selected(this, p).let { s ->
        if (s.isEmpty()) { val mine = MasterPresets.mine(this)
            for (i in 0 until mine.length()) if (MasterPresets.isMine(this, p, i))
                return "⭐ " + (mine.optJSONObject(i)?.optString("name") ?: "") }
        // The fallback text is used only when nothing is selected and no saved preset matches;
        // otherwise the selected names are joined with " + ".
        if (s.isEmpty()) L.t("свой") else s.joinToString(" + ") { presetName(it) }
    }

fun MainActivity.masterRow(): View = u.flow(6).apply {
    // The button shows the current summary from masterName and opens the "presets" page. The
    // non-breaking spaces keep the arrow attached to the text.
    addView(u.btn("🎚 " + L.t("Пресеты:") + " ${masterName()}\u00a0\u00a0›") { go("presets") })
    // The quick undo button appears only while an undo point exists.
    if (MasterPresets.hasUndo(this@masterRow))
        addView(u.btn("↩ Как было") { askUndo() })
}
