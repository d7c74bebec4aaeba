/*
 * Builds the Space tab: cards for the algorithmic reverb, the delay, stereo width, the head unit's
 * learned DSP switches, the impulse-response room library and IR files, stacked in one column.
 * Every control writes straight into p.space (or into preferences for head-unit knobs). It then
 * calls Engine.changed() or eqApply(fin), and usually show(). Reverb and delay preset chips are
 * highlighted by comparing against revMatch()/dlMatch(). Most sliders therefore reset revPre or
 * dlPre to that match, so the highlighted chip follows hand-edited values. The room library keeps
 * status text in roomMsg and the expanded pack in roomAll between builds.
 */
package app.velrerel

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.LinearLayout
import kotlin.math.roundToInt
import org.json.JSONObject

// The Space tab: reverb, delay, the head unit's own effects and the impulse-response room library.

fun MainActivity.spaceWhere(): String = L.t(when {
    // Branches are tried top to bottom, so direct DSP control wins over headphones, headphones
    // over a 4-output layout, and that over the matrix flag; with p.direct and p.hp() both true,
    // only the first text is shown.
    p.direct -> "«Прямое управление DSP»: эквалайзер и динамику делает DSP магнитолы, а пространство — движок приложения поверх него (через Shizuku). При первом включении звук на долю секунды плавно переходит в обработку, дальше — без переходов."
    p.hp() -> "В наушниках отражения расходятся вокруг головы — через виртуальные динамики сцены."
    p.outCh == 4 -> "4 выхода: отражения уходят и в тыл — салон звучит как помещение."
    p.matrix4 -> "Матрица: отражения уходят в тыл, звук спереди остаётся чистым."
    else -> "Отражения расходятся по сторонам стерео; сам звук не меняется — добавляется только «воздух» вокруг."
})

fun MainActivity.spaceTab(): LinearLayout {
    val t = U.col(0, 12)
    val s = p.space

    val main = U.card()
    main.addView(U.h("🌌 Реверберация"))
    main.addView(U.switch("Включить", s.revOn, L.t("Отражения помещения добавляются к звуку: исходный звук не меняется.")) {
        s.revOn = it
        // Start from the second preset the first time the effect is turned on
        // without a preset or room picked.
        if (it && s.revPre.isEmpty() && s.room.isEmpty()) {
            s.applyRev(RevPresets.list[1])
        }
        Engine.changed()
        show()
    })
    main.addView(SpaceMini(this, s, C.acc), U.lp(-1, U.dp(64)))

    val revFlow = U.flow(6)
    // curRev is taken once per build and closed over by every chip, so tapping the chip that
    // currently matches switches reverb off instead of reapplying the same preset.
    val curRev = s.revMatch()
    // Only presets that HpLabels.shown accepts get a chip, but the description below searches the
    // full list, so a matched preset without a chip still shows its text.
    RevPresets.list.filter { HpLabels.shown("rev", it.id) }.forEach { pr ->
        revFlow.addView(U.chip(pr.name, curRev == pr.id) {
            // Switching off through the active chip keeps all reverb values, so turning it back on
            // restores the same sound.
            if (curRev == pr.id) s.revOn = false else s.applyRev(pr)
            Engine.changed(); show()
        })
    }
    main.addView(revFlow)
    RevPresets.list.find { it.id == curRev }?.let { main.addView(U.mut(L.t(it.about))) }

    // Room summary + picker shortcut
    main.addView(U.text(L.t("Комната:") + " " + (if (s.room.isEmpty()) L.t("алгоритм (настраивается ниже)") else RoomLib.nameOf(s.room)),
        13.5, C.text, true))
    val rr = U.flow(6)
    rr.addView(U.btn("🏛 Выбрать комнату…") { subSel["space"] = "Комнаты"; show() })
    if (s.room.isNotEmpty()) rr.addView(U.btn("Без комнаты (алгоритм)") { s.room = ""; Engine.changed(); show() })
    main.addView(rr)

    // Each slider writes on every callback and hands its fin flag to eqApply; recomputing revPre
    // afterwards lets a manual edit drop or regain the preset highlight.
    main.addView(U.slider("Уровень отражений (микс)", -40.0, 0.0, 0.5, s.mix, { spDb(it) }) { v, fin ->
        s.mix = v; s.revPre = s.revMatch(); eqApply(fin) })
    // Tail-shaping sliders exist only while no impulse room is chosen; with a room they are
    // hidden, but their stored values stay in s.
    if (s.room.isEmpty()) {
        main.addView(U.slider("Время затухания", 0.2, 12.0, 0.1, s.decay, { fmtS(it) }) { v, fin ->
            s.decay = v; s.revPre = s.revMatch(); eqApply(fin); if (fin) show() })
        main.addView(U.slider("Размер помещения", 0.0, 1.0, 0.01, s.size, { pct(it) }) { v, fin ->
            s.size = v; s.revPre = s.revMatch(); eqApply(fin) })
        main.addView(U.slider("Предзадержка", 0.0, 250.0, 1.0, s.pre, { "${it.roundToInt()} " + L.t("мс") }) { v, fin ->
            s.pre = v; s.revPre = s.revMatch(); eqApply(fin); if (fin) show() })
        main.addView(U.slider("Ранние отражения", 0.0, 1.0, 0.01, s.er, { pct(it) }) { v, fin ->
            s.er = v; s.revPre = s.revMatch(); eqApply(fin) })
        main.addView(U.slider("Яркость хвоста", 0.0, 1.0, 0.01, s.bright, { pct(it) }) { v, fin ->
            s.bright = v; s.revPre = s.revMatch(); eqApply(fin) })
        // Density, width and voice ducking never touch revPre, so moving them leaves the preset
        // highlight as it was.
        main.addView(U.slider("Плотность", 0.0, 1.0, 0.01, s.diff, { pct(it) }) { v, fin ->
            s.diff = v; eqApply(fin) })
    }
    main.addView(U.slider("Ширина отражений", 0.0, 1.5, 0.01, s.width, { pct(it) }) { v, fin ->
        s.width = v; eqApply(fin) })
    main.addView(U.slider("Срез низа у отражений", 20.0, 1000.0, 5.0, s.lowCut, { fmtHz(it) }) { v, fin ->
        s.lowCut = v; s.revPre = s.revMatch(); eqApply(fin) })
    main.addView(U.slider("Срез верха у отражений", 1000.0, 20000.0, 100.0, s.highCut, { fmtHz(it) }) { v, fin ->
        s.highCut = v; s.revPre = s.revMatch(); eqApply(fin) })
    main.addView(U.slider("Не мешать голосу", 0.0, 1.0, 0.01, s.duck,
        { if (it < 0.01) L.t("выкл") else pct(it) }) { v, fin -> s.duck = v; eqApply(fin) })
    main.addView(U.mut(spaceWhere() + " " + L.t("«Срез низа» держит бас чистым, «Не мешать голосу» приглушает отражения, пока звучит громкое — слова и удары не размываются.")))
    t.addView(gate(main, "space"))

    val dly = U.card()
    dly.addView(U.h("🔁 Дилей (эхо)"))
    dly.addView(U.switch("Включить", s.dlOn, L.t("Повторы звука через заданное время.")) { on ->
        s.dlOn = on
        // Unlike reverb, the second delay preset is applied whenever dlPre is empty, regardless of
        // any room choice.
        if (on && s.dlPre.isEmpty()) s.applyDl(DlPresets.list[1])
        Engine.changed(); show()
    })
    val dlFlow = U.flow(6)
    val curDl = s.dlMatch()
    DlPresets.list.forEach { pr ->
        dlFlow.addView(U.chip(pr.name, curDl == pr.id) {
            if (curDl == pr.id) s.dlOn = false else s.applyDl(pr)
            Engine.changed(); show()
        })
    }
    dly.addView(dlFlow)
    DlPresets.list.find { it.id == curDl }?.let { dly.addView(U.mut(L.t(it.about))) }

    val modeFlow = U.flow(6)
    modeFlow.addView(U.text(L.t("Повторы:"), 13.5, C.mut))
    // Each pair is the stored mode key and its label; picking a mode recomputes dlPre because the
    // mode takes part in preset matching.
    listOf("mono" to "Моно", "stereo" to "Стерео", "ping" to "Пинг-понг", "haas" to "Хаас (шире)").forEach { (k, l) ->
        modeFlow.addView(U.chip(l, s.dlMode == k) { s.dlMode = k; s.dlPre = s.dlMatch(); Engine.changed(); show() })
    }
    dly.addView(modeFlow)
    dly.addView(U.slider("Время", 10.0, 2000.0, 1.0, s.dlMs, { "${it.roundToInt()} " + L.t("мс") }) { v, fin ->
        s.dlMs = v; s.dlPre = s.dlMatch(); eqApply(fin); if (fin) show() })
    // The right-channel ratio only applies to stereo mode and ranges from a quarter to twice the
    // left time; its label reads as a percentage of the left channel.
    if (s.dlMode == "stereo")
        dly.addView(U.slider("Правый канал", 0.25, 2.0, 0.01, s.dlRatio, { pct(it) + " " + L.t("от левого") }) { v, fin ->
            s.dlRatio = v; s.dlPre = s.dlMatch(); eqApply(fin) })
    // Feedback is hidden in haas mode but its value stays in s.fb for when another mode is picked.
    if (s.dlMode != "haas")
        dly.addView(U.slider("Повторы (обратная связь)", 0.0, 0.9, 0.01, s.fb, { pct(it) }) { v, fin ->
            s.fb = v; s.dlPre = s.dlMatch(); eqApply(fin); if (fin) show() })
    dly.addView(U.slider("Уровень повторов", -40.0, 0.0, 0.5, s.dlMix, { spDb(it) }) { v, fin ->
        s.dlMix = v; s.dlPre = s.dlMatch(); eqApply(fin) })
    // The delay filter cutoffs do not refresh dlPre, so they never change which delay chip is lit.
    dly.addView(U.slider("Срез низа у повторов", 20.0, 2000.0, 5.0, s.dlLow, { fmtHz(it) }) { v, fin ->
        s.dlLow = v; eqApply(fin) })
    dly.addView(U.slider("Срез верха у повторов", 1000.0, 20000.0, 100.0, s.dlHigh, { fmtHz(it) }) { v, fin ->
        s.dlHigh = v; eqApply(fin) })
    dly.addView(U.mut(L.t("Каждый повтор тише предыдущего на «Повторы»; фильтры работают в петле — повторы с каждым разом темнее, как у настоящего эха. «Хаас» — без слышимых повторов: правый канал позже на 10–20 мс, звук шире.")))
    t.addView(gate(dly, "space"))

    t.addView(widthCard())
    // A null head-unit card (headphones, or nothing to offer) is simply skipped.
    hwSpaceCard()?.let { t.addView(it) }
    t.addView(roomsCard())
    t.addView(irCard())
    return t
}

/**
 * The head unit's own DSP effects: one switch per learned knob listed in [HuCtl.HW].
 * Null in headphone mode, and also when nothing is learned and no AK7604 is present.
 */
fun MainActivity.hwSpaceCard(): LinearLayout? {
    if (p.hp()) return null
    // Only learned knobs whose names appear in HuCtl.HW become switches here.
    val found = DspLearn.knobs(this).filter { it.name in HuCtl.HW }
    val card = U.card()
    card.addView(U.h("🎛 Эффекты DSP магнитолы"))
    if (found.isEmpty()) {
        card.addView(U.mut(L.t("Если в родном приложении магнитолы есть реверберация, эхо или «звуковое поле» — включи «Обучение» (Настройки → Магнитола), подвигай их там, и они появятся здесь: магнитола будет делать их сама, без движка приложения.")))
        card.addView(U.btn("🎓 Обучение") {
            page = "set"; subSel["set"] = "Магнитола"; fillRail(); show()
        })
        // With no matching knobs, the hint card is kept if other knobs were learned or an AK7604
        // is detected; otherwise the whole card is dropped.
        return if (DspLearn.knobs(this).isNotEmpty() || Ak7604.present(this)) card else null
    }
    val prefs = uiPrefs()
    // On a remote client the switch state comes from the host's "hw" object by knob name; locally
    // it is the hw_<key> preference, off by default.
    found.forEach { k ->
        val on = if (Remote.isClient()) Dev.ho("hw").optBoolean(k.name)
            else prefs.getBoolean("hw_${k.key}", false)
        card.addView(U.switch(L.t(k.name), on,
            L.t("Делает сама магнитола: «вкл» — как его поставило родное приложение, «выкл» — заводское значение.")) { want ->
            if (Remote.isClient()) {
                // The client only sends the wanted state; it neither stores a preference nor
                // redraws.
                Remote.cmd(this, "hw", JSONObject().put("n", k.name).put("v", want))
            } else {
                // The register write runs off the UI thread; if the knob has no learned on value
                // (or no stock value when switching off), the thread exits without writing.
                Thread { DspLearn.write(this, k.key, if (want) { k.on ?: return@Thread } else { k.stock ?: return@Thread }) }.start()
                // The preference is saved immediately on the UI thread, independent of the
                // background write.
                prefs.edit().putBoolean("hw_${k.key}", want).apply()
                show()
            }
        })
    }
    card.addView(U.mut(L.t("Эффекты магнитолы и «Пространство» приложения складываются — обычно достаточно одного из них.")))
    return card
}

// ── library ──
fun MainActivity.roomsCard(): LinearLayout {
    // The library is loaded first so RoomLib.rooms and the installed-pack checks below reflect the
    // files on disk.
    RoomLib.load(this)
    val c = U.card()
    val s = p.space
    c.addView(U.h("🏛 Комнаты (импульсы)"))
    c.addView(U.mut(L.t("Настоящее помещение, записанное импульсом: звук получает его отражения один в один (свёртка). Свои файлы .wav и .irs (JamesDSP, ViPER4Android) и наборы из интернета.")))
    c.addView(U.text(L.t("Сейчас:") + " " + (if (s.room.isEmpty()) L.t("алгоритм") else RoomLib.nameOf(s.room)), 13.5, C.text, true))
    // roomMsg survives rebuilds and is filled in by the refresh and download callbacks.
    if (roomMsg.isNotEmpty()) c.addView(U.note(roomMsg, 1))
    val act = U.flow(6)
    act.addView(U.btn("📂 Свой файл (.wav / .irs …)", primary = true) {
        runCatching {
            // Opens the system picker for any file type with multi-select; the result returns with
            // request code 15, and runCatching swallows the error when no picker is available.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 15)
        }
    })
    act.addView(U.btn("🌐 Обновить список") {
        // refresh reports a pack count or null on failure, and the callback hops to the UI thread
        // before updating roomMsg.
        roomMsg = L.t("Проверяю…"); show(); RoomLib.refresh(this) { n ->
            runOnUiThread { roomMsg = if (n == null) L.t("Не удалось — нет интернета?") else L.t("Наборов в списке:") + " $n"; show() } }
    })
    if (s.room.isNotEmpty()) act.addView(U.btn("Без комнаты") { s.room = ""; Engine.changed(); show() })
    c.addView(act)

    // Room chips grouped by pack. The "mit" pack shows only its first 40 rooms
    // until "Показать все" is tapped; other packs show up to 400.
    val groups = RoomLib.rooms.groupBy { it.pack }
    groups.forEach { (pack, list) ->
        val hdr = U.row(6); hdr.addView(U.text(RoomLib.packName(pack) + " · ${list.size}", 14, C.text, true),
            U.lp(0, -2, 1f))
        hdr.addView(U.btn("🗑") {
            AppAlert(this).setTitle(RoomLib.packName(pack))
                .setMessage(L.t("Удалить все комнаты этого набора с телефона?"))
                .setPositiveButton(L.t("Удалить")) { _, _ ->
                    if (list.any { it.key == s.room }) s.room = ""
                    RoomLib.deletePack(this, pack); Engine.changed(); show()
                }.setNegativeButton(L.t("Отмена"), null).show()
        })
        c.addView(hdr)
        val fl = U.flow(6)
        val cap = if (pack == "mit" && roomAll != pack) 40 else 400
        val shown = list.take(cap)
        shown.forEach { r ->
            val chip = U.chip(r.name + (if (r.ch == 4) " · 4ch" else ""), s.room == r.key) {
                // Choosing a room also switches reverb on and clears revPre; tapping the selected
                // room goes back to the algorithm.
                if (s.room == r.key) s.room = "" else { s.room = r.key; s.revOn = true; s.revPre = "" }
                Engine.changed(); show()
            }
            // Files in the user pack can be deleted one by one with a long press.
            if (pack == "user") chip.setOnLongClickListener {
                AppAlert(this).setTitle(r.name).setMessage(L.t("Удалить этот файл?"))
                    .setPositiveButton(L.t("Удалить")) { _, _ -> if (s.room == r.key) s.room = ""; RoomLib.delete(this, r.key); Engine.changed(); show() }
                    .setNegativeButton(L.t("Отмена"), null).show(); true
            }
            fl.addView(chip)
        }
        c.addView(fl)
        // A "mit" pack of 120 rooms shows 40 chips and the button "Показать все (120)"; tapping it
        // sets roomAll to "mit", and the next build lists all 120, up to 400.
        if (pack == "mit" && list.size > 40 && roomAll != pack) {
            c.addView(U.btn(L.t("Показать все") + " (${list.size})") { roomAll = pack; show() })
        }
    }
    if (groups.isNotEmpty()) {
        c.addView(U.btn("📁 " + L.t("Все файлы: выбрать и удалить…")) { filesSheet() })
    }

    // Downloadable packs not yet on the device
    val avail = RoomLib.packs.filter { !RoomLib.installed(it.id) }
    if (avail.isNotEmpty()) {
        c.addView(U.text(L.t("Скачать наборы"), 14, C.text, true))
        avail.forEach { pk ->
            val box = U.col(0, 4); box.background = U.plate(C.card2, 12, C.line)
            box.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10))
            // A zero count hides the number; sizes are rounded, so 12.6 MB reads as 13, and a zero
            // size hides the label.
            box.addView(U.text(pk.name + if (pk.count > 0) " · ${pk.count}" else "", 14, C.text, true))
            box.addView(U.mut(L.t(pk.about), 12.5))
            box.addView(U.text(L.t("Условия:") + " " + L.t(pk.license), 11.5, C.mut))
            val br = U.flow(6)
            br.addView(U.btn("⬇ " + L.t("Скачать") + if (pk.sizeMb > 0.0) " (${pk.sizeMb.roundToInt()} " + L.t("МБ") + ")" else "",
                primary = true) {
                roomMsg = L.t("Качаю…") + " ${pk.name}"; show()
                // Progress messages update roomMsg without show(), so they appear at the next
                // rebuild; completion redraws and shows RoomLib.error when the count is null.
                RoomLib.download(this, pk, { m -> runOnUiThread { roomMsg = "$m · ${pk.name}" } },
                    { n -> runOnUiThread { roomMsg = if (n == null) L.t("Не скачалось:") + " ${RoomLib.error}"
                        else "${pk.name}: " + L.t("комнат") + " $n"; show() } })
            })
            // The source link is offered only for packs with a page, and a missing browser is
            // swallowed by runCatching.
            if (pk.page.isNotEmpty()) br.addView(U.btn("🔗 " + L.t("Источник")) {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pk.page))) } })
            box.addView(br); c.addView(box)
        }
    }
    return gate(c, "space")
}

/** A readable name for a picked file, from the system's display-name column. */
fun MainActivity.fileName(uri: Uri): String = runCatching {
    // If the query throws, returns no row or a null name, the fallback is the text after the last
    // slash of the URI's last segment, and "file" when even that is absent.
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
}.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
