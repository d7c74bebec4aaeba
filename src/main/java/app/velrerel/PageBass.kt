/*
 * Builds the "Sound" page and most of its tab bodies, above all the settings for the bass
 * processor held in p.bass. soundPage lays out the classic skin, and modernSound lays out the
 * modern skins. Both read soundTab to choose a body builder. Widget callbacks write straight into
 * the settings objects reached through p. Switches and chips then call Engine.changed() and show()
 * to rebuild the page. Slider and graph drags go through eqApply, passing on the flag the widget
 * supplies. The `live` property holds a refresh lambda. enhanceCard and toneCard wrap whatever was
 * there before, while bassTab overwrites it.
 */
package app.velrerel

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Classic-skin layout: a horizontally scrolling row of tab chips, then the chosen body inside a
 * vertical scroll. Tapping a chip only stores soundTab and calls show(), so the whole page is
 * rebuilt from that one field. No chip in the list carries "quad", so that branch runs only when
 * soundTab already holds it.
 */
fun MainActivity.soundPage(): View {
    // Modern skins skip the tab strip entirely and get one titled page per soundTab value.
    if (Skin.modern) return modernSound()
    val col = u.col(0, 0)
    col.addView(topBar("Звук"))
    val tabs = u.row(6)
    tabs.setPadding(u.dp(14), u.dp(10), u.dp(14), 0)
    for ((id, title) in listOf(
        "eq" to "Эквалайзер",
        "comp" to "Компрессор",
        "lim" to "Лимитер",
        "bass" to "Бас",
        "space" to "Пространство",
        "scene" to "Задержки и сцена"
    )) {
        // A chip is marked selected when its id equals the current soundTab.
        tabs.addView(u.chip(title, soundTab == id) {
            soundTab = id
            show()
        })
    }
    // The clean-sound chip sits at the end of the tab row, after the six tab chips.
    tabs.addView(cleanChip())
    // On low screens the scene tab puts the listen chips into the tab row, after a divider
    if (lowScreen() && soundTab == "scene") {
        val sep = View(this)
        sep.setBackgroundColor(C.line)
        tabs.addView(sep, LinearLayout.LayoutParams(u.dp(1), u.dp(22)))
        for (v in listenChips()) tabs.addView(v)
    }
    val tabScroll = HorizontalScrollView(this)
    tabScroll.isHorizontalScrollBarEnabled = false
    tabScroll.addView(tabs)
    col.addView(tabScroll)
    // Unknown ids fall through to the equaliser. Inserting at index 0 puts flatCard or listenHead
    // above the tab's own cards, while qualityCard is appended after the compressor content.
    val body = when (soundTab) {
        "lim" -> limTab().also { it.addView(flatCard(), 0) }
        "bass" -> bassTab()
        "comp" -> compTab().also {
            it.addView(qualityCard())
            it.addView(flatCard(), 0)
        }
        "quad" -> quadTab()
        "scene" -> sceneTab()
        "space" -> spaceTab()
        else -> eqTab().also { it.addView(listenHead(), 0) }
    }
    // Padding goes on the body before it is wrapped, so the scroll view itself stays edge to edge.
    val scroll = u.scroll(body.apply { setPadding(u.dp(14), u.dp(12), u.dp(14), u.dp(20)) })
    curScroll = scroll
    // Width -1 with height 0 and weight 1 lets the scroll take all the height left under the tab
    // row.
    col.addView(scroll, u.lp(-1, 0, 1f))
    return col
}

/**
 * «Звук» современных скинов: одна вкладка на экран, с заголовком и плашками; «Динамика»
 * (comp/lim) делится на «Компрессор» и «Лимитер» (subSel["dyn"]), «Пространство» — на сам звук и
 * «Комнаты» (subSel["space"]), эквалайзер и бас — на свои части (subSel["eq"], subSel["bass"]).
 */
fun MainActivity.modernSound(): View {
    // Both vals are assigned exactly once in every branch of the when below, which Kotlin checks
    // as definite assignment.
    val t: String; val body: View
    when (soundTab) {
        "comp", "lim" -> {
            t = "Динамика"
            // A sub-choice stored in subSel["dyn"] wins. Without one it follows soundTab, e.g.
            // soundTab "lim" with no entry gives "Лимитер".
            val sel = subSel["dyn"] ?: if (soundTab == "lim") "Лимитер" else "Компрессор"
            body = u.col(0, 10).apply {
                addView(u.row(6).apply { for (g in listOf("Компрессор", "Лимитер"))
                    // The sub-chip writes both subSel and soundTab, so the classic page would open
                    // the same tab.
                    addView(u.chip(L.t(g), g == sel) { subSel["dyn"] = g; soundTab = if (g == "Лимитер") "lim" else "comp"; show() }) })
                addView(flatCard())
                // Only the compressor variant gets qualityCard appended; the limiter body is shown
                // as built.
                addView(if (sel == "Лимитер") limTab() else compTab().also { it.addView(qualityCard()) })
            }
        }
        "bass" -> { t = "Бас"; body = subPaged("bass", bassTab(), listOf("Бас" to listOf("Бас", "Мягкость", "Чип магнитолы"),
            "Компрессор" to listOf("Компрессор баса"), "Защита" to listOf("Защита", "Лимитер баса")), "Бас") }
        "space" -> { t = "Пространство"; body = subPaged("space", spaceTab(),
            listOf("Пространство" to listOf("Реверберация", "Дилей", "Ширина", "Эффекты DSP"), "Комнаты" to listOf("Комнаты", "Свёртка")), "Пространство") }
        "scene" -> { t = "Задержки и сцена"; body = sceneTab() }
        "quad" -> { t = "4 канала"; body = quadTab() }
        else -> { t = "Эквалайзер"; body = u.col(0, 10).apply { addView(listenHead()); addView(eqBody("eq")) } }
    }
    // Title and body are handed to modernPage together.
    return modernPage(t, body)
}

/**
 * The dirtyList snapshot taken here drives the label, the selected state and the click, and show()
 * rebuilds the chip after any change.
 */
fun MainActivity.cleanChip(): View {
    val left = p.dirtyList()
    return u.chip(
        if (left.isEmpty()) "✔ Чистый звук"
        else L.t("🎯 Чистый звук: убрать") + " " + left.joinToString(", ") { L.t(it) },
        left.isEmpty()
    ) {
        // With nothing left to clear, the click only shows a tip and changes no setting.
        if (left.isEmpty()) {
            Tip.show(this, L.t("Уже чисто: компрессор и динамика каналов выключены"))
            return@chip
        }
        // The success tip lists `left` as captured before cleanSound ran, so it names what was
        // just cleared.
        p.cleanSound()
        Engine.changed()
        Tip.show(this, L.t("Готово: ") + left.joinToString(", ") { L.t(it) }, true)
        show()
    }
}

/**
 * Values 12 and 24 each get a fixed text. Any other value gets the "junction" text, whose wording
 * depends on p.hp().
 */
fun MainActivity.slopeTip(sl: Int) {
    Tip.show(this, L.t(when (sl) {
        12 -> "12 дБ/окт — мягкий срез: за октаву от частоты среза звук тише в 4 раза."
        24 -> "24 дБ/окт — крутой срез: за октаву тише в 16 раз. На самой частоте среза −3 дБ."
        else -> if (p.hp())
            "24 дБ/окт · стык — такой же крутой, но на частоте среза −6 дБ: ФВЧ и ФНЧ на одной частоте в сумме дают ровный звук, без горба."
        else
            "24 дБ/окт · стык — такой же крутой, но на частоте среза −6 дБ: ФВЧ одного динамика и ФНЧ другого на одной частоте (мид + саб, мид + твитер) в сумме дают ровный звук, без горба."
    }))
}

/**
 * Each call makes a separate BassCurve for the given BassFx. That is why bassTab can show the
 * curve on more than one card.
 */
fun MainActivity.bassGraph(b: BassFx): View {
    val col = u.col(0, 4)
    val curve = BassCurve(this)
    curve.b = b
    // The curve is marked live only when Caps.who reports "engine" for "bass".
    curve.live = Caps.who(p, "bass") == "engine"
    // A true flag applies the change and rebuilds the page. A false flag applies it and only
    // resyncs the sliders under the curve's root view, so a drag keeps running.
    curve.onEdit = { soft ->
        eqApply(soft)
        if (soft) show() else u.syncSliders(curve.rootView)
    }
    // The curve is 190 dp tall on wide layouts and 210 dp otherwise.
    col.addView(curve, u.lp(-1, u.dp(if (isWide()) 190 else 210)))
    // The hint changes with b.on: drag instructions when on, a prompt to switch the processor on
    // when off.
    col.addView(u.text(L.t(if (b.on)
        "Тяни точки пальцем: объём — вверх-вниз, гул — по частоте и вниз, мягкость и срез — по частоте." else
        "Включи бас-процессор — точки на графике можно будет тянуть пальцем."), 12, C.mut))
    return col
}

// ── ТАБ «Бас» — звук + ограничитель ───────────────────────────────────────────

internal val BASS_STEPS = listOf(
    "Поднимитесь повыше — пустота под ногами потяжелеет",
    "Спуститесь пониже — бас уйдёт глубоко, лёгкость останется",
    "Придушите гул — пройдётся утренний туман на низах",
    "Наденьте мягкие обволакивающие подушки",
    "Оглянитесь по сторонам — ищем язычки пламени",
)

/**
 * Builds the bass cards in a fixed order: sound, softness, compressor, protection and limiter,
 * with the chip card in between when it exists. All closures capture the same `bass` value read
 * once from p.bass. The protection card is added directly; the others pass through gate with keys
 * "bass", "bassfx" and "bassdyn".
 */
fun MainActivity.bassTab(): LinearLayout {
    val page = u.col(0, 12)
    val bass = p.bass

    // ── Звук
    val soundCard = u.card()
    soundCard.addView(u.h("🔊 Бас"))
    // execRow is given the "bass" key for this card.
    execRow(soundCard, "bass")
    // В «Прямом управлении DSP» подъём баса делает DSP магнитолы, остальное — движок приложения
    if (p.direct && Caps.extras(p) &&
            !p.bassEng) {
        soundCard.addView(u.note(L.t(
            "«Прямое управление DSP»: подъём «Баса» делает эквалайзер DSP магнитолы, " +
                "а мягкость, «против гула», компрессор и лимитер баса — движок " +
                "приложения поверх него (через Shizuku). При первом включении " +
                "звук на долю секунды плавно переходит в обработку."), 1))
    }
    // The master switch only flips bass.on; presets and tuning values are kept.
    soundCard.addView(u.switch_("Бас-процессор", bass.on,
        "Свой компрессор баса и инструменты: объём, глубина, " +
            "без гула, мягкость, тепло, защита динамиков. Работает " +
            "до общего компрессора — бас больше не «качает» всю песню.",
        onChange = { z -> bass.on = z; Engine.changed(); show() }))
    // Starts empty. The live lambda assigned at the end of bassTab fills it through
    // updateBassSummary.
    val presetStatus = u.text("", 13, C.mut)
    soundCard.addView(presetStatus)
    soundCard.addView(
        u.text(L.t("Пресеты"), 13.5, C.mut))
    val playerRow = u.flow(6)
    // Tapping the preset that is already active switches the processor off but keeps its id. Any
    // other tap applies the preset and then calls p.bassStack(false, "").
    for (bpreset in BassPresets.list) {
        playerRow.addView(u.chip(bpreset.name,
            bass.on && bass.preset == bpreset.id, { _ ->
                if (bass.on && bass.preset == bpreset.id) bass.on = false
                else {
                    BassPresets.apply(bass, bpreset.id)
                    p.bassStack(false, "")
                }
                Engine.changed(); show()
            }))
    }
    soundCard.addView(playerRow)
    soundCard.addView(bassGraph(bass))
    // bassAiRow adds the AI preset chips right under the player presets.
    bassAiRow(soundCard, bass)
    // Пресет «ai_sys» берётся из подбора под систему
    val bassPreset =
        BassPresets.byId(bass.preset) ?: SystemFit.of(p)
            ?.takeIf { bass.preset == "ai_sys" }
            ?.let { BassPresets.sysPreset(it) }
    // A known preset shows its description; otherwise a hint to pick one is shown.
    if (bassPreset != null) {
        soundCard.addView(
            u.note(
                L.t(HpLabels.about("bass", bassPreset.id, bassPreset.about)), 1))
    } else {
        soundCard.addView(u.text(
            L.t("Нажми пресет — потом можно подправить ползунками ниже."), 12.5, C.mut))
    }
    // Range −6 to +12 dB in 0.5 dB steps. bassTabApply clears bass.preset, so a manual move drops
    // the preset highlight.
    soundCard.addView(u.slider("Объём баса", -6.0, 12.0, 0.5, bass.boost,
        { "%+.1f дБ".format(it) },
        get = { bass.boost }, onChange = { v, live -> bass.boost = v; bassTabApply(bass, this, live) }))
    // The sub step is 0.5, so "выкл" shows only at exactly 0.
    soundCard.addView(u.slider("Глубина (саб, 45 Гц)", 0.0, 10.0, 0.5, bass.sub,
        { if (it < 0.05) "выкл" else "+%.1f дБ".format(it) },
        onChange = { v, live -> bass.sub = v; bassTabApply(bass, this, live) }))
    // Сколько бас уже поднят эквалайзерами и сколько добавит процессор
    val loud = p.eqBassDb(bass.fc)
    // post and bpre come from bass.eff and are used only in the "cap" branch.
    val (post, bpre) = bass.eff(p.bassEqLow())
    soundCard.addView(u.text(L.t("Как сочетать с эквалайзерами"), 13.5, C.mut))
    val apFlow = u.flow(6)
    val bassModes = listOf("max" to "Вместо EQ (не складывать)",
        "cap" to "Поверх, с пределом", "add" to "Поверх")
    for ((vv, tt) in bassModes) {
        // Picking a mode also sets eqAware, which is true only for "cap".
        apFlow.addView(u.chip(tt, bass.eqMode == vv, {
            bass.eqMode = vv; bass.eqAware = (vv == "cap"); Engine.changed(); show()
        }))
    }
    soundCard.addView(apFlow)
    // "max" and "cap" get their own rows. "add" and any other value fall to the summing text,
    // which turns yellow when loud + boost + sub exceeds 15, e.g. 8 + 6 + 2 = 16.
    when (bass.eqMode) {
        "max" -> soundCard.addView(u.text(L.t("В басу берётся большее — эквалайзер или " +
            "«Бас», а не сумма: где «Бас» поднимает сильнее, эквалайзер уступает ему; " +
            "вырезы эквалайзера (против резонансов) остаются. Твои значения " +
            "эквалайзера не меняются — выключишь «Бас», и всё как было."), 12.5, C.mut))
        "cap" -> {
            // The cap slider calls eqApply directly, so unlike bassTabApply it leaves bass.preset
            // as is.
            soundCard.addView(u.slider("Предел подъёма баса (всего)", 6.0, 30.0, 1.0, bass.cap,
                { "+${it.toInt()} дБ" }, onChange = { v, live ->
                    bass.cap = v; eqApply(live) }))
            // Процессор урезан, если добавляет меньше, чем просит «Бас»
            val growth = maxOf(0.0, post) + bpre
            // A cut (negative) boost counts as 0 here. With boost 3 and sub 2, desire is 5.0.
            val desire = maxOf(0.0, bass.boost) + bass.sub
            // The 0.05 margin ignores rounding noise. Growth 4.0 against desire 5.0 gives 4.0 <
            // 4.95, so the text is marked as cut and drawn yellow.
            val cut = growth < desire - 0.05
            // Numbers are formatted with one decimal, then the dot is replaced by a comma, e.g.
            // 4.0 becomes " +4,0 ".
            soundCard.addView(u.text(
                L.t("Эквалайзеры уже поднимают бас на") + " +%.1f ".format(loud).replace('.', ',') +
                    L.t("дБ") + " → " + L.t("процессор добавит") +
                    " +%.1f ".format(growth).replace('.', ',') + L.t("из") +
                    " +%.1f ".format(desire).replace('.', ',') + L.t("дБ") +
                    (if (cut) " (" + L.t("урезано, чтобы не было пика") + ")" else ""),
                12.5, if (cut) C.yel else C.mut))
            // This explanation is static; it does not depend on the current values.
            soundCard.addView(u.text(L.t(
                "Пресеты ставят предел сами — у каждого свой: подъём пресета и запас под твой " +
                "эквалайзер (у голоса и SQ — меньше, у баса и SPL — больше). Предел считается на " +
                "каждой частоте: подъём EQ выше 100 Гц не отнимает саб."), 12.0, C.mut))
        }
        else -> soundCard.addView(u.text(
            L.t("Подъёмы складываются: эквалайзер") + " +%.1f ".format(loud).replace('.', ',') +
            "+ " + L.t("«Бас»") + " +%.1f ".format(maxOf(0.0, bass.boost) + bass.sub).replace('.', ',') +
            L.t("дБ") + ". " + L.t("Пики ловят компрессор баса, потолок и лимитер."),
            12.5, if (loud + bass.boost + bass.sub > 15.0) C.yel else C.mut))
    }
    // Раздел бас↔средние: где бас, а где всё остальное
    soundCard.addView(u.slider("Раздел: что считается басом", 50.0, 200.0, 5.0, bass.fc,
        { "${it.toInt()} Гц" }, onChange = { v, live -> bass.fc = v; bassTabApply(bass, this, live) }))
    // The mono switch also clears bass.preset, because it changes the sound outside any preset.
    soundCard.addView(u.switch_("Бас в моно", bass.mono,
        if (p.hp())
            "Ниже раздела — одинаково в оба уха: плотнее, бас по центру " +
                "головы, без гула от противофазы."
        else
            "Ниже раздела — одинаково в оба канала: плотнее, не «гуляет» по " +
                "салону, меньше гула от противофазы.", onChange = { z -> bass.mono = z; bass.preset = ""; Engine.changed(); show() }))
    // Defaults from a new BassFx are written into the object the callbacks hold, instead of
    // replacing p.bass.
    soundCard.addView(u.btn("↩ Бас выключить и сбросить", onClick = {
        BassFx().copyTo(bass); Engine.changed(); show()
    }))
    // Only the sound card is gated under "bass".
    page.addView(gate(soundCard, "bass"))
    // chipFxCard returns null when it does not apply, and then nothing is added.
    chipFxCard()?.let { page.addView(it) }

    // ── Мягкость и «без гула»
    val artCard = u.card()
    artCard.addView(u.h("☁️ Мягкость и без гула"))
    // bassOffNote adds the warning and the enable button only while the processor is off.
    bassOffNote(artCard, bass)
    artCard.addView(u.text(L.t(
        "Мощный, но мягкий и обволакивающий бас — это: глубина есть, гула нет, " +
            "«зубов» нет. Эти ручки за это отвечают."), 12.5, C.mut))
    artCard.addView(u.text(L.t("Пресеты мягкости"), 13.5, C.mut))
    val softFlow = u.flow(6)
    // The match is computed once per build and used for both the chip states and the note.
    val softMatch = BassSoftPresets.match(bass, p)
    for (bsoft in BassSoftPresets.list) {
        softFlow.addView(u.chip(HpLabels.name("bsoft", bsoft.id, bsoft.name),
            bass.on && softMatch == bsoft.id, { _ ->
                if (!bass.on) { bass.on = true; bass.cOn = false; bass.preset = ""
                    if (bass.boost == 0.0 && bass.sub == 0.0) { bass.boost = 3.0; bass.sub = 2.0 } }
                BassSoftPresets.apply(bass, p, bsoft.id)
                // The player preset is cleared after the soft preset, since the result no longer
                // equals it.
                bass.preset = ""
                Engine.changed(); show()
            }))
    }
    artCard.addView(softFlow)
    // The description appears only while the processor is on, even if a match exists.
    BassSoftPresets.byId(softMatch)?.let { preset ->
        if (bass.on) artCard.addView(u.note(L.t(HpLabels.about("bsoft", preset.id, preset.about)), 1))
    }
    // A second, independent curve on the same bass settings, for shaping softness and boom.
    artCard.addView(bassGraph(bass))
    // Range −12 to 0 dB. Anything above −0.05, i.e. 0, reads "выкл".
    artCard.addView(u.slider("Против гула", -12.0, 0.0, 0.5, bass.boomCut,
        { if (it > -0.05) "выкл" else "%.1f дБ".format(it) },
        get = { bass.boomCut }, onChange = { v, live -> bass.boomCut = v; bassTabApply(bass, this, live) }))
    artCard.addView(u.slider("Где гудит", 70.0, 220.0, 5.0, bass.boomF,
        { "${it.toInt()} Гц" },
        get = { bass.boomF }, onChange = { v, live -> bass.boomF = v; bassTabApply(bass, this, live) }))
    artCard.addView(u.slider("Ширина вырезки гула", 0.5, 3.0, 0.1, bass.boomQ,
        { "Q %.1f".format(it) }, onChange = { v, live -> bass.boomQ = v; bassTabApply(bass, this, live) }))
    artCard.addView(u.slider("Мягкость (без «зубов»)", 0.0, 100.0, 5.0, bass.smooth,
        { "${it.toInt()} %" },
        get = { bass.smooth }, onChange = { v, live -> bass.smooth = v; bassTabApply(bass, this, live) }))
    artCard.addView(u.slider("Тепло (мягкая сатурация)", 0.0, 100.0, 5.0, bass.warm,
        { if (it < 1.0) "выкл" else "${it.toInt()} %" }, onChange = { v, live -> bass.warm = v; bassTabApply(bass, this, live) }))
    // vBass lives on p rather than p.bass and goes straight to eqApply, so bass.preset is kept.
    artCard.addView(u.slider("Бас без саба (гармоники)", 0.0, 1.0, 0.05, p.vBass,
        { if (it < 0.02) "выкл" else "${(it * 100).roundToInt()} %" },
        onChange = { v, live -> p.vBass = v; eqApply(live) }))
    artCard.addView(u.text(L.t(
        "Тепло — бас становится слышнее и круглее на небольших динамиках. " +
            "Бас без саба — ухо достраивает низ по его гармоникам (как MaxxBass), " +
            "когда саба нет. Гудит на одной ноте — найди её ползунком «Где гудит» " +
            "и убавь «Против гула»."), 12.5, C.mut))
    // Gated under "bassfx", separately from the sound card.
    page.addView(gate(artCard, "bassfx"))

    // ── Компрессор баса
    val compCard = u.card()
    compCard.addView(u.h("🗜 Компрессор баса"))
    bassOffNote(compCard, bass)
    // Switching the compressor on also forces the processor on; switching it off leaves the
    // processor running.
    compCard.addView(u.switch_("Компрессор баса", bass.cOn,
        "Держит бас ровным: громкие удары не перегружают, тихие ноты не " +
            "пропадают. Медленная атака — удар бочки остаётся живым.", onChange = { z ->
            bass.cOn = z; if (z) bass.on = true; bass.preset = ""; Engine.changed(); show()
        }))
    compCard.addView(u.text(L.t("Пресеты компрессора"), 13.5, C.mut))
    val compPresetFlow = u.flow(6)
    // Match result for the compressor presets, passed on to every chip's click handler.
    val compPresetMatch = BassCompPresets.match(bass)
    for (preset in BassCompPresets.list) {
        compPresetFlow.addView(u.chip(HpLabels.name("bcomp", preset.id, preset.name),
            bass.on && compPresetMatch == preset.id, { compressorPresetClick(bass, compPresetMatch, preset, this, it) }))
    }
    compCard.addView(compPresetFlow)
    // As with softness, the description is shown only when the processor is on.
    BassCompPresets.byId(compPresetMatch)?.let { preset ->
        if (bass.on) compCard.addView(u.note(L.t(HpLabels.about("bcomp", preset.id, preset.about)), 1))
    }

    // Кривая компрессора баса с живыми уровнями
    if (bass.cOn) {
        // A throwaway Comp is filled from bass on every rebuild, so the graph always starts from
        // the stored values.
        val curve = Comp().apply { on = true; copyBassToComp(this, bass) }
        // The extra strip is used only when Caps.who reports "engine" for "bassdyn".
        val dyn = Caps.who(p, "bassdyn") == "engine"
        // SqueezeStrip is created only with dyn, and the graph height below grows to match.
        val threeSpecs = if (dyn) SqueezeStrip("bassc") else null
        val graph = CompGraph(this).apply {
            comp = curve; spec = threeSpecs
            // pull re-copies the five shared fields from bass into the graph's Comp.
            pull = { copyBassToComp(curve, bass) }
            // The input level is reported as null while the processor is off.
            liveIn = { if (bass.on) Procs.bassIn else null }
            liveRed = { Procs.bassRed }
            // Copies the dragged values back into the bass settings; the page is rebuilt only on
            // release (rel), so a drag is not interrupted by a rebuild.
            onEdit = { rel -> syncCompFromBass(bass, curve, this@bassTab, this, rel) }
        }
        // Height is 200 or 220 dp, plus 100 when the strip is present, e.g. narrow with dyn gives
        // 320 dp.
        compCard.addView(graph, u.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            u.dp((if (isWide()) 200 else 220) + if (dyn) 100 else 0)))
        compCard.addView(u.text(L.t(
            "Тяни кружочки пальцем: белая точка — порог, справа — степень сжатия, " +
                "слева — громкость. Мимо кружочков страница листается."), 12, C.mut))
        // Порог и степень — ещё и ползунками, для точной настройки
        compCard.addView(u.slider("Порог", -40.0, 0.0, 1.0, bass.thr,
            { "${it.toInt()} дБ" },
            get = { bass.thr }, onChange = { v, live -> bass.thr = v; bassTabApply(bass, this, live) }))
        // Ratio 1:1 to 10:1 in 0.5 steps, shown with one decimal.
        compCard.addView(u.slider("Степень", 1.0, 10.0, 0.5, bass.ratio,
            { "%.1f : 1".format(it) },
            get = { bass.ratio }, onChange = { v, live -> bass.ratio = v; bassTabApply(bass, this, live) }))
        // Кинетика: как быстро сжимает и отпускает
        compCard.addView(u.slider("Атака", 1.0, 100.0, 1.0, bass.atk,
            { "${it.toInt()} мс" },
            onChange = { v, live -> bass.atk = v; bassTabApply(bass, this, live) }))
        // Release 40–1000 ms. It has no graph handle, so no `get` is given.
        compCard.addView(u.slider("Восстановление", 40.0, 1000.0, 10.0, bass.rel,
            { "${it.toInt()} мс" },
            onChange = { v, live -> bass.rel = v; bassTabApply(bass, this, live) }))
        // The knee is edited only here; the graph copies it in but syncCompFromBass does not copy
        // it back.
        compCard.addView(u.slider("Колено (мягкость сжатия)", 0.0, 20.0, 1.0, bass.knee,
            { "${it.toInt()} дБ" },
            onChange = { v, live -> bass.knee = v; bassTabApply(bass, this, live) }))
        // Besides auto, the switch clears the preset and rebuilds, which shows or hides the manual
        // slider.
        compCard.addView(u.switch_("Компенсация громкости — авто", bass.auto,
            "Сжатый бас не становится тише.",
            onChange = { z ->
                bass.auto = z
                // Вручную — ползунок стартует с текущего автоматического значения
                if (!z) bass.post = bass.makeup()
                bass.preset = ""; Engine.changed(); show()
            }))
        // The manual makeup slider exists only while auto is off, range 0–9 dB.
        if (!bass.auto) compCard.addView(u.slider("Компенсация громкости", 0.0, 9.0, 0.5, bass.post,
            { "+%.1f дБ".format(it) },
            get = { bass.post }, onChange = { v, live -> bass.post = v; bassTabApply(bass, this, live) }))
    }
    // The crossover is printed truncated to whole Hz, e.g. 87.5 gives 87.
    if (bass.cOn) compCard.addView(u.note(L.t(
        "Пока работает компрессор баса, общий компрессор бас не трогает (ниже раздела " +
        "${bass.fc.toInt()} Гц) — бас и остальное сжимаются раздельно, каждый своим " +
        "компрессором: сжатия не складываются, мягкий бас остаётся мягким."), 1))
    // Gated under "bassdyn", the same key as the limiter card.
    page.addView(gate(compCard, "bassdyn"))

    // ── Защита
    val limCard = u.card()
    limCard.addView(u.h("🛡 Защита"))
    bassOffNote(limCard, bass)
    // The curve is added here only while the processor is on.
    if (bass.on) limCard.addView(bassGraph(bass))
    // 0–45 Hz in 1 Hz steps. Anything under 10 reads "выкл".
    limCard.addView(u.slider(
        "Срез инфранизких", 0.0, 45.0, 1.0, bass.subsonic,
        { if (it < 10.0) "выкл" else "${it.toInt()} Гц" },
        get = { bass.subsonic }, onChange = { v, live -> bass.subsonic = v; bassTabApply(bass, this, live) }))
    limCard.addView(u.text(L.t(
        "То, что ниже, динамики не играют — только греются и болтаются. Срез делает " +
            "бас чище и громче без хрипа."), 12.5, C.mut))
    val subPresetFlow = u.flow(6)
    val subPresetMatch = SubsonicPresets.match(bass.subsonic)
    // Subsonic preset chips, their row and their note are all built only when p.hp() is false.
    if (!p.hp())
        for (preset in SubsonicPresets.list)
            subPresetFlow.addView(u.chip(preset.name,
                subPresetMatch == preset.id, { subsonicPresetClick(bass, subPresetMatch, preset, this, it) }))
    if (!p.hp()) limCard.addView(subPresetFlow)
    // firstOrNull also requires !p.hp(), so for p.hp() no note is added even when a match exists.
    SubsonicPresets.list.firstOrNull { it.id == subPresetMatch && !p.hp() }?.let { preset ->
        limCard.addView(u.note(L.t(preset.about), 1))
    }
    // The protection card goes in without gate, unlike the other bass cards.
    page.addView(limCard)

    // ── Лимитер баса
    val limiterCard = u.card()
    limiterCard.addView(u.h("🧱 Лимитер баса"))
    bassOffNote(limiterCard, bass)
    // Enabling also forces the processor on and moves a ceiling at 0 (above −0.05) to −1 dB. In
    // every case limP is recomputed from the knobs and the player preset is cleared.
    limiterCard.addView(u.switch_("Лимитер баса", bass.limOn,
        if (p.hp())
            "Бас не поднимется выше потолка, как бы ни крутили объём — наушники не " +
                "хрипят. Работает отдельно от компрессора баса."
        else
            "Бас не поднимется выше потолка, как бы ни крутили объём — динамики и усилитель не " +
                "хрипят. Работает отдельно от компрессора баса.", onChange = { z ->
            bass.limOn = z
            if (z) bass.on = true
            if (z && bass.ceil > -0.05) bass.ceil = -1.0
            // пресет лимитера пересчитывается по текущим ручкам
            bass.limP = BassLimPresets.match(bass); bass.preset = ""
            Engine.changed(); show()
        }))
    limiterCard.addView(u.text(L.t("Пресеты лимитера"), 13.5, C.mut))
    val limPresetFlow = u.flow(6)
    // The match is done by BassLimPresets.match(bass) and drives the chip states, the note and the
    // click toggle.
    val playerPreset = BassLimPresets.match(bass)
    for (preset in BassLimPresets.list)
        limPresetFlow.addView(u.chip(HpLabels.name("blim", preset.id, preset.name),
            playerPreset == preset.id, { limiterPresetClick(playerPreset, preset, bass, this, it) }))
    limiterCard.addView(limPresetFlow)
    BassLimPresets.byId(playerPreset)?.let { preset ->
        limiterCard.addView(u.note(L.t(HpLabels.about("blim", preset.id, preset.about)), 1))
    }
    // The graph, sliders and detector chips exist only while the limiter is on; otherwise a short
    // explanation is shown.
    if (bass.limOn) {
        val dyn = Caps.who(p, "bassdyn") == "engine"
        // The same flag pattern as bassGraph: true applies and rebuilds, false applies and resyncs
        // the sliders.
        limiterCard.addView(BassLimGraph(this).apply {
            b = bass
            spec = if (dyn) SqueezeStrip("bassl") else null
            onEdit = { live -> eqApply(live); if (live) show()
                else this@bassTab.u.syncSliders(rootView) }
        }, u.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            u.dp((if (isWide()) 290 else 320) + if (dyn) 100 else 0)))
        limiterCard.addView(u.mut(
            "Тяни кружочки пальцем: потолок, колено — мягкость (левее — поджимает раньше и мягче). " +
                "Внизу — удар баса во времени: атака, удержание, отпускание. Шарик — где бас сейчас. " +
                "Мимо кружочков страница листается."))
        // A stored ceiling at or near 0 is shown as −1 dB, the same value the switch writes. The
        // stored value changes only when the slider moves.
        limiterCard.addView(u.slider("Потолок баса", -12.0, -0.5, 0.5,
            if (bass.ceil < -0.05) bass.ceil else -1.0,
            { "%.1f дБ".format(it) },
            get = { if (bass.ceil < -0.05) bass.ceil else -1.0 },
            onChange = { v, live -> bass.ceil = v; bassTabLimApply(bass, this, live) }))
        // bassTabLimApply clears both limP and preset, so a manual change drops both highlights.
        limiterCard.addView(u.slider("Атака", 0.5, 30.0, 0.5, bass.limAtk,
            { "%.1f мс".format(it) },
            get = { bass.limAtk },
            onChange = { v, live -> bass.limAtk = v; bassTabLimApply(bass, this, live) }))
        limiterCard.addView(u.mut(
            "Как быстро лимитер поджимает. Быстрее — бас точно не выше потолка; " +
                "медленнее — удар бочки проходит целиком (редкий выброс поймает общий лимитер)."))
        // Hold runs 0–100 ms in 5 ms steps. Below 0.5 it reads "нет", so only 0 does.
        limiterCard.addView(u.slider("Удержание", 0.0, 100.0, 5.0, bass.limHold,
            { if (it < 0.5) "нет" else "${it.toInt()} мс" },
            get = { bass.limHold }, onChange = { v, live -> bass.limHold = v; bassTabLimApply(bass, this, live) }))
        limiterCard.addView(u.mut(
            "Сколько держит сжатие после пика. 30–35 мс — период самого низа (30 Гц): " +
                "волна баса не «рвётся», без хрипа. Короче — бас быстрее, но может " +
                "трещать на 808."))
        // Release 20–500 ms in 10 ms steps.
        limiterCard.addView(u.slider("Отпускание", 20.0, 500.0, 10.0, bass.limRel,
            { "${it.toInt()} мс" },
            get = { bass.limRel }, onChange = { v, live -> bass.limRel = v; bassTabLimApply(bass, this, live) }))
        limiterCard.addView(u.mut(
            "Короче — бас быстрее возвращается после пика (плотнее, но может «дышать»); " +
                "длиннее — ровнее и мягче."))
        // 0–100 %. Anything under 1 reads "жёстко".
        limiterCard.addView(u.slider("Мягкость (колено)", 0.0, 100.0, 5.0, bass.limSoft,
            { if (it < 1.0) "жёстко" else "${it.toInt()} %" },
            get = { bass.limSoft }, onChange = { v, live -> bass.limSoft = v; bassTabLimApply(bass, this, live) }))
        limiterCard.addView(u.mut(
            "0 % — бас нетронут до самого потолка, потом срез. Больше — начинает " +
                "поджимать заранее (до 12 дБ до потолка) и плавно: лимитера не слышно, бас круглее."))
        // По пикам или по средней громкости: какой уровень идёт на лимитер
        limiterCard.addView(u.text(L.t("Что слушает лимитер"), 13.5, C.mut))
        val listenFlow = u.flow(6)
        // Changing the detector mode recomputes limP with match, unlike the sliders, which clear
        // it.
        listenFlow.addView(u.chip("По пикам", !bass.limRms, {
            bass.limRms = false; bass.limP = BassLimPresets.match(bass); bass.preset = ""
            Engine.changed(); show() }))
        listenFlow.addView(u.chip("По средней громкости", bass.limRms, {
            bass.limRms = true; bass.limP = BassLimPresets.match(bass); bass.preset = ""
            Engine.changed(); show() }))
        limiterCard.addView(listenFlow)
        limiterCard.addView(u.mut(
            if (bass.limRms) "По средней громкости (за 10 мс): короткие щелчки пропускает, " +
                "длинные басовые ноты держит ровно — мягче, без «дыхания»."
            else "По пикам: ни один пик баса не выше потолка — надёжнее всего для саба и усилителя."))
        // Сброс лимитера, не трогая его включённость
        limiterCard.addView(u.btn("↩ Лимитер баса — как по умолчанию",
            onClick = { val was = bass.limOn; bass.limReset(); bass.limOn =
                was; bass.preset = ""; Engine.changed(); show() }))
    } else {
        // This text is shown when the limiter is off; its wording depends on p.hp().
        limiterCard.addView(u.mut(
            if (p.hp()) "Выключен: бас сжимает только компрессор баса (если включён). " +
                "Включается сам с пресетом лимитера «Бережно»." else
            "Выключен: бас сжимает только компрессор баса (если включён). " +
                "Включается сам с пресетом «Защита динамиков»."))
    }
    // Защита от просадки питания — только не для наушников
    if (!p.hp()) {
        // The sag switch exists only when p.hp() is false, and its strength slider only while the
        // switch is on.
        limiterCard.addView(u.switch_("Защита от просадки питания (резкие удары)", bass.sag,
            L.t("Слабое питание магнитолы или усилителя на резком ударе баса (бочка, начало 808) проседает — динамики хрипят, а длинный ровный бас играет чисто. Защита срезает только всплеск удара: он не выше среднего баса больше заданного. Работает на большой громкости (с −18 дБ, полностью — с −6 дБ), ровный бас не трогает."),
            onChange = { z -> bass.sag = z; Engine.changed(); show() }))
        if (bass.sag) {
            // 3–12 dB in 0.5 steps. It goes straight to eqApply and keeps bass.preset.
            limiterCard.addView(u.slider("Удар выше среднего баса — не больше", 3.0, 12.0, 0.5, bass.sagDb,
                { "%.1f дБ".format(it) }, get = { bass.sagDb },
                onChange = { v, live -> bass.sagDb = v; eqApply(live) }))
        }
    }
    // The limiter card shares the "bassdyn" gate with the compressor card.
    page.addView(gate(limiterCard, "bassdyn"))

    // Строка состояния под переключателем обновляется вживую
    live = { updateBassSummary(presetStatus, bass, this) }
    return page
}

/**
 * Clears the player preset, then passes the flag unchanged to eqApply; the name hasChip does not
 * change that.
 */
fun bassTabApply(fx: BassFx, activity: MainActivity, hasChip: Boolean) {
    fx.preset = ""; activity.eqApply(hasChip)
}

/** Toggles a bass compressor preset: clicking the current one turns compression off. */
fun compressorPresetClick(fx: BassFx, current: String, preset: BassCompPresets.P, activity: MainActivity, view: View) {
    // The toggle-off case needs the processor on as well. If the processor is off, tapping the
    // matching preset turns it on and applies the preset.
    if (fx.on && current == preset.id) {
        fx.cOn = false
    } else {
        if (!fx.on) fx.on = true
        BassCompPresets.apply(fx, preset.id)
    }
    fx.preset = ""
    Engine.changed()
    activity.show()
}

/** Copy the bass compressor settings into the graph's compressor. */
private fun copyBassToComp(comp: Comp, fx: BassFx) {
    // Only threshold, ratio, knee, auto and makeup reach the graph's Comp; attack and release stay
    // in bass.
    comp.thr = fx.thr
    comp.ratio = fx.ratio
    comp.knee = fx.knee
    comp.auto = fx.auto
    comp.post = fx.post
}

/** Pull compressor state back into the Bass tab settings. */
private fun syncCompFromBass(fx: BassFx, comp: Comp, activity: MainActivity, graph: CompGraph, hasChip: Boolean) {
    // The graph's edits are copied back into fx field by field.
    fx.thr = comp.thr
    fx.ratio = comp.ratio
    fx.auto = comp.auto
    fx.post = comp.post

    // The preset is cleared first, then the change is applied, then either a full rebuild on
    // release or a slider resync mid-drag.
    bassTabApply(fx, activity, hasChip)
    if (hasChip) activity.show() else activity.u.syncSliders(graph.rootView)
}

/** Toggles a subsonic filter preset: clicking the current one sets the filter to 0 Hz. */
fun subsonicPresetClick(fx: BassFx, current: String, preset: SubsonicPresets.P, activity: MainActivity, view: View) {
    // A tap on the matching preset writes 0.0 Hz; otherwise it writes the preset's frequency. Only
    // a positive frequency also switches the processor on.
    fx.subsonic = if (current == preset.id) 0.0 else preset.hz
    if (fx.subsonic > 0.0) fx.on = true
    fx.preset = ""
    Engine.changed()
    activity.show()
}

/**
 * Unlike bassTabApply, this also clears limP, since a hand-tuned limiter no longer equals a named
 * preset.
 */
private fun bassTabLimApply(fx: BassFx, activity: MainActivity, hasChip: Boolean) {
    fx.limP = ""; fx.preset = ""; activity.eqApply(hasChip)
}

/** Toggles a limiter preset: clicking the current one turns the limiter off. */
fun limiterPresetClick(current: String, preset: BassLimPresets.P, fx: BassFx, activity: MainActivity, view: View) {
    // No fx.on check here, unlike the compressor toggle: a match always switches the limiter off,
    // and any other tap applies the preset and forces the processor on.
    if (current == preset.id) {
        fx.limOn = false
    } else {
        BassLimPresets.apply(fx, preset.id)
        fx.on = true
    }
    fx.preset = ""
    Engine.changed()
    activity.show()
}

/**
 * Off gives "выкл", silence gives "нет звука", otherwise the current reduction. E.g. bassRed 2.4
 * with the limiter on and bassCut 1.0 gives "Сжатие баса −2,4 дБ · лимитер −1,0 дБ" before
 * translation.
 */
fun updateBassSummary(summary: TT, fx: BassFx, activity: MainActivity) {
    summary.text = when {
        !fx.on -> L.t("выключен")
        else -> fun(): String {
            if (activity.quiet()) return L.t("нет звука")
            val reduction = String.format(" −%.1f ", Procs.bassRed).replace('.', ',')
            var txt = L.t("Сжатие баса") + reduction + L.t("дБ")
            if (fx.limOn) txt += " · " + L.t("лимитер") +
                String.format(" −%.1f ", Procs.bassCut).replace('.', ',') + L.t("дБ")
            return txt
        }()
    }
}

/** Card with the head unit chip's own bass boost, loudness and equalizer switches;
 *  null when the chip is absent or hp() is set. */
fun MainActivity.chipFxCard(): View? {
    // Returns null when the chip presence check fails or p.hp() is set.
    if (!Ak7604.present(this) || p.hp()) return null
    val card = u.card()
    card.addView(u.h("🎛 Чип магнитолы"))
    // Without chipOk, the card only explains and offers a jump to the settings page on the
    // "Магнитола" sub-tab; fillRail runs before show().
    if (!chipOk()) {
        card.addView(u.mut(
            "Бас-буст, Loudness и эквалайзер может делать сам чип магнитолы — " +
            "после громкости, как родное приложение, звучит глубже. Работает в режиме " +
            "«DSP магнитолы» с каналами через чип."))
        card.addView(u.btn("Включить режим чипа…") {
            page = "set"; subSel["set"] = "Магнитола"; fillRail(); show()
        })
        return card
    }
    // This switch flips p.chipFx and then rebuilds.
    card.addView(u.switch_(
        "Бас-буст и Loudness — чипом", p.chipFx,
        "Бас-буст (54–214 Гц, до +8 дБ) и Loudness делает сам чип — " +
        "после громкости, как в родном приложении. Настраиваются ниже, как обычно, и полными пресетами."
    ) { on -> p.chipFx = on; Engine.changed(); show() })
    // Turning the chip equaliser on also forces p.eqLin false; turning it off leaves eqLin as is.
    card.addView(u.switch_(
        "Эквалайзер — чипом", p.eqChip,
        "Кривая общего эквалайзера приложения уходит в эквалайзер чипа (шаг 1 дБ). " +
        "Звучит после громкости, как родная обработка."
    ) { on -> p.eqChip = on; if (on) p.eqLin = false; Engine.changed(); show() })
    return card
}

/**
 * Builds the loudness and app bass-boost card. Sub-controls appear only while their switch is on,
 * and the live lambda is extended to refresh two hint lines.
 */
fun MainActivity.enhanceCard(): View {
    val c = u.card()
    c.addView(u.h("✨ Улучшения звука"))
    execRow(c, "loud")
    stackWarn(c)

    c.addView(u.switch_("Loudness",
        p.smartLoud, if (p.hp())
            "Тонкомпенсация, только по-честному: на тихой громкости ухо хуже слышит низ и верх — их подъём растёт по кривым равной громкости (до +15 дБ низа и +6 дБ верха), на громкой остаётся только постоянная часть. Подъём плавный, без «бубнения»; ниже 22 Гц срезается, чтобы не тратить запас на гул."
        else "Как кнопка Loudness на магнитоле, только по-честному: на тихой громкости ухо хуже слышит низ и верх — их подъём растёт по кривым равной громкости (до +15 дБ низа и +6 дБ верха), на громкой остаётся только постоянная часть. Подъём плавный, без «бубнения»; ниже 22 Гц срезается, чтобы не тратить запас на гул.")
    { v -> p.smartLoud = v; Engine.changed(); show() })

    // Both hints are created unconditionally, so the live lambda can always write to them even
    // when they are not on screen.
    val ldModeHint = u.text("", 12.5, C.mut)
    val bbCurHint = u.text("", 12.5, C.mut)
    // When the chip does the loudness, only a note is shown and the app's loudness sliders are
    // hidden.
    if (p.smartLoud && p.ldChipNow()) {
        c.addView(u.note(L.t("Loudness делает чип магнитолы — его собственная кривая, после громкости, как в родном приложении."), 1))
    } else if (p.smartLoud) {
        // пресеты режима тонкомпенсации
        val f = u.flow(6)
        // Each mode is an (amount, base) pair, e.g. "Hi-Fi" is amount 1.0 with 2 dB constant.
        enhanceCardMode(f, this, "Мягко", 0.7, 1.0)
        enhanceCardMode(f, this, "Hi-Fi", 1.0, 2.0)
        enhanceCardMode(f, this, "Постоянный", 0.0, 6.0)
        enhanceCardMode(f, this, "Мощно", 1.4, 4.0)
        c.addView(f)
        // Amount 0–3 is shown as a percentage, e.g. 1.4 reads "140 %".
        c.addView(u.slider("Сколько добавлять на тихой", 0.0, 3.0, 0.1, p.smartLoudAmt,
            { v -> "${(v * 100).roundToInt()} %" }) { v, fin ->
            p.smartLoudAmt = v; eqApply(fin)
        })
        // Below 0.05 reads "нет"; the step is 0.5, so only 0 does.
        c.addView(u.slider("Постоянно (на любой громкости)", 0.0, 8.0, 0.5, p.ldBase,
            { v -> if (v < 0.05) L.t("нет") else String.format("+%.1f " + L.t("дБ"), v) }) { v, fin ->
            p.ldBase = v; eqApply(fin)
        })
        c.addView(ldModeHint)
    }

    // The app bass-boost switch; its sub-controls appear only while it is on.
    c.addView(u.switch_("🔊 Бас-буст приложения",
        p.bbOn, if (p.hp())
            "Подъём низа на выбранной частоте — частота, сила и ширина свои, а «умный» режим на большой громкости сам убавляет подъём, чтобы звук не хрипел."
        else "Подъём низа на выбранной частоте — как Bass Boost магнитолы, но частота, сила и ширина свои, а «умный» режим на большой громкости сам убавляет подъём, чтобы динамики не хрипели.")
    { v -> p.bbOn = v; Engine.changed(); show() })
    if (p.bbOn) {
        val bc = p.chipFxNow()      // бас-буст идёт через чип → частоты чипа, до +8 дБ
        if (bc) c.addView(u.note(L.t("Бас-буст делает чип магнитолы (после громкости): частоты чипа, до +8 дБ."), 1))
        val ff = u.flow(6)
        // Chip mode offers the chip's own frequency table; otherwise seven fixed frequencies from
        // 40 to 134 Hz.
        val freqs = if (bc) Ak7604.BB_HZ
        else intArrayOf(40, 54, 60, 68, 86, 108, 134)
        for (f in freqs)
            // A frequency counts as selected within 0.5 Hz, because bbHz is stored as a Double.
            ff.addView(u.chip("$f " + L.t("Гц"), abs(p.bbHz - f) < 0.5) {
                p.bbHz = f.toDouble(); Engine.changed(); show()
            })
        c.addView(ff)
        // Through the chip: 0–8 dB in 1 dB steps. In the app: 0–12 dB in 0.5 steps.
        c.addView(u.slider("Сила бас-буста", 0.0, if (bc) 8.0 else 12.0, if (bc) 1.0 else 0.5, p.bbDb,
            { v -> String.format("+%.1f " + L.t("дБ"), v) }) { v, fin ->
            p.bbDb = v; eqApply(fin)
        })
        val wf = u.flow(6)
        // Width is stored as an index: 0 narrow, 1 normal, 2 wide.
        for ((w, name) in listOf(
            0 to "Узко (точечно)", 1 to "Обычно", 2 to "Широко (мягко)")
        ) wf.addView(u.chip(name, p.bbW == w) { p.bbW = w; Engine.changed(); show() })
        c.addView(wf)
        // This switch flips p.bbSmart and then rebuilds.
        c.addView(u.switch_("Умный: на большой громкости убавляется",
            p.bbSmart, "До −12 дБ громкости — полный подъём, к максимуму — половина: на тихой бас плотный, на громкой динамики не хрипят.")
        { v -> p.bbSmart = v; Engine.changed(); show() })
        // Filled by the live lambda with the current frequency and gain.
        c.addView(bbCurHint)
    }
    gate(c, "loud")

    // обновлять подсказки при live
    val prev = live
    // Chains onto the previous live lambda so earlier refreshes keep running. The loudness hint
    // shows p.loudBassDb(−30.0). The boost hint prints bbHz as a Double, e.g. "54.0 Гц, +3.0 дБ"
    // in a dot locale. The trailing Unit keeps the lambda's result Unit.
    live = {
        prev?.invoke()
        ldModeHint.text = if (p.smartLoud) {
            // Evaluated at −30.0, a fixed level used for the "quiet" figure in the hint.
            val corr = p.loudBassDb(-30.0)
            "Сейчас: тихо ≈ +${"%.1f".format(corr)} дБ, на громкой — ближе к постоянной"
        } else ""
        bbCurHint.text = if (p.bbOn)
            "${p.bbHz} " + L.t("Гц") + String.format(", +%.1f " + L.t("дБ"), p.bbDb)
        else ""
        Unit
    }
    return c
}

// A second tap on the already selected mode switches the loudness help off.
private fun enhanceCardMode(f: Flow, a: MainActivity, label: String, amt: Double, base: Double) {
    // A mode is shown as active when both stored values are within 0.05 of its pair.
    val active = Math.abs(a.p.smartLoudAmt - amt) < 0.05 && Math.abs(a.p.ldBase - base) < 0.05
    f.addView(
        a.u.chip(label, active) {
            // The same test is re-run inside the click against the current values. A second tap
            // switches loudness off and leaves the amount and base as they were.
            if (Math.abs(a.p.smartLoudAmt - amt) < 0.05 && Math.abs(a.p.ldBase - base) < 0.05) {
                a.p.smartLoud = false
            } else {
                a.p.smartLoudAmt = amt
                a.p.ldBase = base
            }
            Engine.changed()
            show(a)
        }
    )
}


/**
 * Builds a four-band tone card. Presets, sliders and softness settings all write into p.tone and
 * p.toneOn; the live text shows what Procs.tone currently applies.
 */
fun MainActivity.toneCard(): View {
    val c = u.card()
    // Label order follows the index used for p.tone, Procs.tone and preset arrays, 0 to 3.
    val names = arrayOf("Бас (до 100 Гц)", "Тело (около 300 Гц)", "Голос (около 3 кГц)", "Верх (от 8 кГц)")
    c.addView(u.switch_("🎛 Тембр — 4 ручки", p.toneOn, "Быстрая настройка характера звука поверх эквалайзера: бас, тело, голос, верх.") {
        p.toneOn = it; Engine.changed(); show(this)
    })
    execRow(c, "tone")
    // With tone off on a classic skin, only the switch is shown; modern skins always show the full
    // card.
    if (!p.toneOn && !Skin.modern) return gate(c, "tone")
    val row = u.row(6)
    for ((pName, pT) in TonePresets.list) {
        // A preset is active when tone is on and all four bands are within 0.01 of its values.
        val act = p.toneOn && (0..3).all { Math.abs(p.tone[it] - pT[it]) < 0.01 }
        row.addView(
            u.chip(pName, act) {
                // Tapping the active preset switches tone off; any other tap copies its four
                // values and switches tone on.
                if (p.toneOn && (0..3).all { Math.abs(p.tone[it] - pT[it]) < 0.01 }) {
                    p.toneOn = false; Engine.changed(); show(this)
                } else {
                    for (i in 0..3) p.tone[i] = pT[i]
                    p.toneOn = true; Engine.changed(); show(this)
                }
            }
        )
    }
    // The preset row scrolls sideways without a scroll bar.
    val scr = HorizontalScrollView(this); scr.isHorizontalScrollBarEnabled = false; scr.addView(row); c.addView(scr)
    // The AI tone chips follow the player presets.
    toneAiRow(c)
    // Each band runs −12 to +12 dB. Values within 0.05 of zero read "0".
    for (i in 0..3) {
        c.addView(u.slider(
            names[i], -12.0, 12.0, 0.5, p.tone[i],
            { v -> if (Math.abs(v) < 0.05) "0" else "%+.1f дБ".format(v) }
        ) { v, fin ->
            p.tone[i] = v
            // Moving a band while tone is off switches tone on. The full rebuild waits for the
            // final flag, so the switch updates without breaking the drag.
            if (!p.toneOn) {
                p.toneOn = true
                if (fin) { Engine.changed(); show(this) } else eqApply(fin)
            } else eqApply(fin)
        })
    }
    // Written by the live lambda set below.
    val liveTxt = u.text("", 12.5, C.mut)
    c.addView(liveTxt)
    c.addView(
        u.switch_(
            "Мягкость добавки",
            p.toneSoftOn,
            "Выключена — добавка тембра всегда целиком, ничего сама не убавляет."
        ) { p.toneSoftOn = it; Engine.changed(); show(this) }
    )
    // Shown only while softness is on. coerceAtLeast makes a stored value under 0.05 start the
    // slider at 0.05.
    if (p.toneSoftOn) c.addView(
            u.slider(
                "Сколько мягкости", 0.05, 1.0, 0.05, p.toneSoft.coerceAtLeast(0.05),
                { v -> "${(v * 100).roundToInt()} %" }
            ) { v, fin -> p.toneSoft = v; eqApply(fin) }
        )
    c.addView(u.mut("Мягко — добавка сама убавляется там, где эта полоса в песне и так громкая: бас плотный, но не бубнит и не забивает лимитер. Жёстко — добавка всегда полная."))
    // The de-essing rows sit inside the tone card.
    deEssRows(c)
    // Values under 0.03 read "выкл".
    c.addView(
        u.slider("Тонкомпенсация тембра", 0.0, 1.0, 0.05, p.toneLoud,
            { v -> if (v < 0.03) "выкл" else "${(v * 100).roundToInt()} %" }
        ) { v, fin -> p.toneLoud = v; eqApply(fin) }
    )
    c.addView(u.mut("Чем тише громкость, тем больше добавляется бас и немного верх — на тихой громкости звук не становится «плоским»."))
    // The previous lambda, or a no-op when none is set, so the new one can always call it.
    val prevLive = live?:{}
    // The added values are shown only when Engine.internalEq() is true; otherwise the text is
    // cleared.
    live = {
        prevLive()
        liveTxt.setText(if (Engine.internalEq()) L.t("Сейчас добавлено:") + " " + (0..3).joinToString("  ") { "%+.1f".format(Procs.tone[it]) } + " " + L.t("дБ") else "")
    }
    return gate(c, "tone")
}

/**
 * Builds the AI bass preset chips. The system-fit entry comes first when SystemFit.of returns a
 * system; SystemFit.active then decides whether AI presets get fitted to it.
 */
fun MainActivity.bassAiRow(c: LinearLayout, b: BassFx) {
    val sys = SystemFit.of(p)
    val active = SystemFit.active(this, p)
    c.addView(u.text(L.t("✨ От ИИ") + (if (active != null) " · " + L.t("под твою систему") else ""), 13.5, C.mut))
    // The reset button is added only when areaResetBtn returns one.
    areaResetBtn("bass", "tone")?.let { c.addView(it) }
    val g = u.flow(6)
    // The system preset, if any, comes first. The remaining AI presets are filtered by
    // HpLabels.shown.
    val pres = buildList {
        if (sys != null) add(BassPresets.sysPreset(sys))
        addAll(BassPresets.ai.filter { HpLabels.shown("bass", it.id) })
    }
    // A chip is selected when the processor is on and its id is stored as the bass preset.
    for (q in pres) g.addView(u.chip(q.name, b.on && b.preset == q.id) {
        // The apply lambda fits the bass to the active system for every preset except "ai_sys",
        // then calls bassStack. The last argument is true when a system is active or the preset is
        // "ai_sys".
        areaPreset("bass", q.id, q.name, HpLabels.about("bass", q.id, q.about), b.on && b.preset == q.id,
            { p -> BassPresets.applyP(p.bass, q); if (active != null && q.id != "ai_sys") SystemFit.fitBass(p.bass, active); p.bassStack(false, "") },
            { p -> p.bass.on = false },
            "✨ Пресет от ИИ: бас добавлен умеренно, с запасом до потолка.",
            active != null || q.id == "ai_sys")
    })
    c.addView(g)
}

/** ИИ-пресеты тона: (название, описание, значения полос). При активной системе
 *  значения полос подогнаны под неё. */
fun MainActivity.toneAiValues(): List<Triple<String, String, DoubleArray>> {
    // SystemFit.of decides whether the system entry is added; SystemFit.active decides whether the
    // other presets are fitted.
    val sys = SystemFit.of(p)
    val active = SystemFit.active(this, p)
    val out = mutableListOf<Triple<String, String, DoubleArray>>()
    if (sys != null) out.add(Triple("✨ Под мою систему", TonePresets.sysAbout(sys), TonePresets.sysTone(sys)))
    for (q in TonePresets.ai) {
        // With an active system each AI curve is passed through fitTone; otherwise q.g is used as
        // it is.
        val v = if (active != null) SystemFit.fitTone(q.g, active) else q.g
        out.add(Triple(HpLabels.name("tone", q.id, q.name), HpLabels.about("tone", q.id, q.about), v))
    }
    return out
}

fun MainActivity.toneAiRow(c: LinearLayout) {
    // Here only the active system matters, both for the label and for the last areaPreset
    // argument.
    val sys = SystemFit.active(this, p)
    c.addView(u.text(L.t("✨ От ИИ") + (if (sys != null) " · " + L.t("под твою систему") else ""), 13.0, C.mut))
    val row = u.row(6)
    for ((name, about, v) in toneAiValues()) {
        // Selection is worked out from the band values, not from a stored id.
        row.addView(u.chip(name, toneAiSame(v)) {
            // The display name is passed as the preset id. The apply lambda copies four bands and
            // switches tone on; the off lambda only switches tone off.
            areaPreset("tone", name, name, about, toneAiSame(v),
                { p -> for (i in 0 until 4) p.tone[i] = v[i]; p.toneOn = true },
                { p -> p.toneOn = false },
                "✨ Тембр от ИИ: небольшие сдвиги, запаса до потолка хватает.",
                sys != null || name == "✨ Под мою систему")
        })
    }
    c.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(row) })
}

/** Стоит ли тон уже на этом пресете: совпадение до 0.01 по всем четырём полосам. */
private fun MainActivity.toneAiSame(v: DoubleArray): Boolean {
    // Switched-off tone never matches any preset.
    if (!p.toneOn) return false
    // The negated test also treats a NaN difference as a mismatch, since every comparison with NaN
    // is false.
    for (i in 0..3) if (!(abs(p.tone[i] - v[i]) < 0.01)) return false
    return true
}

/**
 * Returns without adding anything while the processor is on.
 */
fun MainActivity.bassOffNote(c: LinearLayout, b: BassFx) {
    if (b.on) return
    c.addView(u.note(L.t("«Бас» выключен — эти настройки работают внутри него. Пресеты и выключатели ниже включат его сами."), 2))
    // The button switches the processor on and rebuilds the page.
    c.addView(u.btn("🔊 " + L.t("Включить «Бас»")) { b.on = true; Engine.changed(); show(this) })
}

// Пресеты вокала: каждый задаёт midDb и width.

fun MainActivity.vcPresets(c: LinearLayout) {
    // Builds the vocal preset chips. The match from VcPresets.match is used for the selected
    // state, the toggle and the note.
    val g = u.flow(6)
    val cur = VcPresets.match(p)
    for (q in VcPresets.list) {
        g.addView(u.chip(q.name, cur == q.id) {
            // Tapping the matching preset switches vocals off and keeps midDb and width. Any other
            // tap switches vocals on and writes both values.
            if (cur == q.id) p.vcOn = false else { p.vcOn = true; p.midDb = q.mid; p.width = q.width }
            Engine.changed(); show(this)
        })
    }
    c.addView(g)
    // A note is added only when some preset's id equals the match.
    VcPresets.list.find { it.id == cur }?.let { c.addView(u.note(L.t(it.about), 1)) }
}

/**
 * The switch state is derived from p.deEss > 0.001. Switching on writes 0.5 and switching off
 * writes 0.0, so there is no separate flag.
 */
fun MainActivity.deEssRows(c: LinearLayout) {
    c.addView(u.switch_("🐍 Антишипение (шипящие и тарелки)", p.deEss > 0.001,
        "Убавляет верх только в те моменты, когда шипящие «с/ш/ц» и тарелки выпирают — остальное время звук не меняется. В Bluetooth-наушниках убирает «шуршание» кодека на ярком верхе.") { on ->
        p.deEss = if (on) 0.5 else 0.0; Engine.changed(); show(this)
    })
    // The strength slider starts at 0.1, so it can never set a value that reads as off.
    if (p.deEss > 0.001) {
        c.addView(u.slider("Сила антишипения", 0.1, 1.0, 0.05, p.deEss, { "${(it * 100).roundToInt()} %" }) { v, live -> p.deEss = v; eqApply(live) })
    }
}
