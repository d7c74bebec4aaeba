package app.velrerel

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.roundToInt

// Общие куски звуковых страниц: «Слушаю», громкость, путь звука, задержки, кто что делает.

/** Чипы «где слушаю»: автомобиль или наушники (у каждого свой профиль). */
fun MainActivity.listenChips(): List<View> = listOf(
    segBtn("🚗 " + L.t("Автомобиль"), !p.hp()) { goListen("car"); show() },
    segBtn("🎧 " + L.t("Наушники"), p.hp()) { goListen("hp"); show() })

fun MainActivity.goListen(to: String) = HuCtl.listen(this, to, this)

/** Строка «Слушаю:» с чипами. */
fun MainActivity.listenRow(): View = u.flow(6).apply {
    addView(u.text(L.t("Слушаю:"), 13.5, C.mut).apply { minHeight = u.touch; gravity = android.view.Gravity.CENTER_VERTICAL })
    for (c in listenChips()) addView(c)
}

/** Шапка вкладки эквалайзера: «Слушаю» и путь звука (в современных скинах он уже в заголовке). */
fun MainActivity.listenHead(): View = listenRow().apply { if (!Skin.modern) (this as ViewGroup).addView(u.pill(L.t(modeName()), if (p.enabled) 1 else 2)) }

/** Тело с «Слушаю» сверху (для окна эквалайзера). */
fun MainActivity.withListen(v: View): View = u.col(0, 10).apply { addView(listenRow()); addView(v) }

/** Эквалайзер; в современных скинах — по частям «Кривая / Пресеты / Настройки», выбор помнится в subSel[key]. */
fun MainActivity.eqBody(key: String): View = if (!Skin.modern) eqTab() else subPaged(key, eqTab(),
    listOf("Кривая" to listOf("Эквалайзер —"), "Пресеты" to listOf("Пресеты")), "Настройки")

/** Карточка громкости DSP (−24…+24 дБ поверх всего). */
fun MainActivity.volCard(): View = u.card().apply {
    addView(u.h("🔊 " + L.t("Громкость")))
    addView(u.slider("Громкость DSP", -24.0, 24.0, 0.5, p.outGainDb,
        { if (kotlin.math.abs(it) < 0.05) L.t("как есть") else String.format("%+.1f " + L.t("дБ"), it) }, { p.outGainDb }) { v, f ->
        p.outGainDb = v; eqApply(f) })
}

/** Что сейчас делает путь звука: текст и уровень (1 — всё хорошо, 2 — внимание). */
fun MainActivity.matrixStatus(): Pair<String, Int> = when {
    !p.enabled -> L.t("Обработка выключена — звук идёт как есть") to 2
    p.hp() -> L.t("🎧 Наушники: сцена и задержки считаются для ушей") to 1
    p.mode == Mode.MATRIX && !Dev.proj -> L.t("Матрице нужен перехват звука — разреши его кнопкой ниже") to 2
    p.loopy() && (p.submixBad || p.loopBad) -> L.t("Петля захвата не дала звука — открой «Настройки» → «Петля захвата»") to 2
    p.huDelay -> L.t("Задержки и каналы делает DSP магнитолы") to 1
    p.outCh == 4 -> L.t("4 выхода Android: каждый угол — свой канал") to 1
    p.matrix4 -> L.t("Матрица: 4 угла в двух проводах") to 1
    else -> L.t("2 канала: задержки на левый и правый провод") to 1
}

/** Выбор раскладки выхода: 2 канала, матрица, 4 выхода, DSP магнитолы. */
fun MainActivity.modeRow(compact: Boolean): View {
    val f = u.flow(6)
    if (!compact) f.addView(u.text(L.t("Выход:"), 13.5, C.mut).apply { minHeight = u.touch; gravity = android.view.Gravity.CENTER_VERTICAL })
    val two = !p.huDelay && p.outCh != 4
    f.addView(segBtn("Как DSP · 2 канала", two && !p.matrix4) { sceneTabTwo(this, false, "") })
    f.addView(segBtn("4 динамика в 2 проводах", two && p.matrix4 && p.matrixKind != "classic") { sceneTabTwo(this, true, "soft") })
    if (!compact) f.addView(segBtn("Классическая матрица", two && p.matrix4 && p.matrixKind == "classic") { sceneTabTwo(this, true, "classic") })
    f.addView(segBtn("Как DSP · 4 канала", !p.huDelay && p.outCh == 4) { quadUse(Out.way().id); show() })
    if (chipOk() || DspLearn.delayKnobs(this).any { it != null })
        f.addView(segBtn("DSP магнитолы", p.huDelay) { HuCtl.enterHu(this, this); show() })
    return f
}

/** Головное устройство делает задержки: что отдано чипу и кнопка обратно в приложение. */
fun MainActivity.chipRowTo(card: LinearLayout) {
    val k = DspLearn.delayKnobs(this)
    card.addView(u.note(L.t("Задержки уходят в DSP магнитолы:") + " " +
        (0..3).joinToString(" · ") { chShort[it] + " " + (if (k.getOrNull(it) != null || Ak7604.active(this)) "✔" else "—") }, 1))
    card.addView(u.btn("↩ " + L.t("Задержки — приложением")) { HuCtl.leaveHu(this, this); show() })
}

/** Задержки каналов для показа, мс: у DSP магнитолы — как ушли в неё, иначе итог приложения. */
fun MainActivity.shownDelays(): DoubleArray = if (p.huDelay) DoubleArray(4) { p.corners[it].ms } else p.finalMs4()

/** Итоговые задержки приложения: от самого раннего канала. */
fun MainActivity.finalDelays(): DoubleArray = p.finalMs4()

/** Плитки задержек сцены (мс и путь звука в см); updateTiles() обновляет их без перестройки. */
fun MainActivity.delayTiles(): View {
    val ds = shownDelays()
    val row = u.row(6)
    for (i in 0..3) {
        val ms = u.text(ms2(ds[i]), 16, C.text, true)
        val cm = u.text("${(ds[i] * p.sound() / 10).roundToInt()} " + L.t("см"), 11, C.mut)
        row.addView(u.col(0, 1).apply { background = u.plate(C.card, 12, C.line); setPadding(u.dp(8), u.dp(6), u.dp(8), u.dp(6))
            addView(u.text(L.t(chShort[i]), 11, C.corner[i], true)); addView(ms); addView(cm) }, u.lp(0, -2, 1f))
        scnTiles.add(ms to cm)
    }
    return row
}

/** Сдвиг сцены словами: на сколько сэмплов задержан каждый канал. */
fun MainActivity.scenePosText(): String =
    if (p.sceneOff.all { it == 0 }) L.t("Сцена по центру — сдвига нет")
    else L.t("Сдвиг сцены:") + " " + (0..3).filter { p.sceneOff[it] > 0 }.joinToString(" · ") {
        L.t(chShort[it]) + " +" + p.sceneOff[it] + " " + L.t("сэмпл") + " (" + "%.2f".format(p.sampMs(p.sceneOff[it])).replace('.', ',') + " " + L.t("мс") + ")" }

/** Советы по настройке (Suggest): что поправить и кнопка «Применить»; null — советов нет. */
fun MainActivity.suggestCard(): View? {
    val list = Suggest.list(p).filter { !it.done }
    if (list.isEmpty()) return null
    return u.card().apply {
        addView(u.h("💡 " + L.t("Советы")))
        for (s in list) {
            addView(u.text(L.t(s.title), 14, C.text, true))
            addView(u.text(s.data, 13, C.acc))
            addView(u.mut(L.t(s.why)))
            addView(u.btn(L.t("Применить")) { s.apply(p); Engine.changed(); show() })
        }
    }
}

/** Строка «кто это делает» (приложение, Android, DSP магнитолы); одна на карточку. */
fun MainActivity.execRow(card: LinearLayout, feat: String) {
    for (i in card.childCount - 1 downTo 0) if (card.getChildAt(i).tag === ExecTag) card.removeViewAt(i)
    val w = Caps.who(p, feat) ?: return
    card.addView(u.text("⚙ " + L.t("Делает:") + " " + L.t(Caps.whoName(p, w)), 12, if (PathCol.on) PathCol.of(w) else C.mut).apply { tag = ExecTag },
        if (card.childCount > 0) 1 else 0)
}

/** Предупреждение, когда подъёмы низа складываются в слишком большую сумму. */
fun MainActivity.stackWarn(card: LinearLayout) {
    val (sum, parts) = p.stackLow()
    if (sum <= 12.0) return
    card.addView(u.note(L.t("Подъёмы низа складываются:") + " +" + "%.1f".format(sum).replace('.', ',') + " " + L.t("дБ") + " (" +
        parts.joinToString(", ") { L.t(it.first) + " +" + "%.1f".format(it.second).replace('.', ',') } + ")", 2))
    card.addView(u.btn(L.t("Убавить до +12 дБ")) { stackDone = p.smoothStack(12.0).joinToString(", "); stackAfter = p.stackLow().first
        Engine.changed(); Tip.show(this, L.t("Готово:") + " " + stackDone); show() })
}

/** Чип магнитолы может делать эквалайзер. */
fun MainActivity.chipOk(): Boolean = p.huDelay && (Ak7604.active(this) || "eq" in p.huChip)

/** Кнопка «Чип» в выборе, кто делает EQ. */
fun MainActivity.eqChipBtn(): View = segBtn("Чип магнитолы", p.eqChip && chipOk()) {
    p.eqChip = true; p.eqLin = false; Engine.changed(); show() }

/** Цвет пути звука режима (легенда в «Вид»). */
fun MainActivity.modeCol(m: Mode): Int = when (m) { Mode.HU -> PathCol.chip; Mode.STEREO -> PathCol.android; else -> PathCol.engine }

/** Карточка «Прямое управление DSP»: звук как обычно, приложение только крутит ручки магнитолы. */
fun MainActivity.directCard(): View = u.card().apply {
    addView(u.h("🎛 " + L.t("Прямое управление DSP")))
    addView(u.switch_("Прямое управление DSP", p.direct,
        "Без перехвата и Shizuku: задержки, уровни и EQ уходят в ручки магнитолы, эффекты — через Android") { on ->
        if (Remote.isClient()) Remote.cmd(this@directCard, "dir", on)
        else if (HuCtl.direct(this@directCard, on)) Tip.show(this@directCard, L.t(HuCtl.directText(on)), true)
        show() })
}

/** Пояснение канала, когда задержки делает DSP магнитолы. */
fun MainActivity.huRouteNote(i: Int): String {
    val k = DspLearn.delayKnobs(this).getOrNull(i)
    return L.t(chFull[i]) + ": " + L.t(if (k != null || Ak7604.active(this)) "задержка уходит в DSP магнитолы, уровень и EQ — приложением"
        else "у магнитолы нет ручки задержки этого канала — задержку делает приложение")
}

/** Строка карточки, которую сейчас нельзя трогать: касания гасятся. */
@SuppressLint("ClickableViewAccessibility")
fun MainActivity.swallow(v: View) {
    v.setOnTouchListener { _, e -> if (e.actionMasked == android.view.MotionEvent.ACTION_UP) Tip.show(this, L.t("Сейчас не работает — см. предупреждение в карточке")); true }
}

/** Включить обработку через Shizuku. */
fun MainActivity.shizukuOffer() = selectMode(Mode.SHIZUKU)
