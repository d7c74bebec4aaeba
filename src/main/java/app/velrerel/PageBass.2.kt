package app.velrerel

import android.view.View
import android.widget.LinearLayout
import kotlin.math.roundToInt

// ── ТАБ «Бас» — звук + ограничитель ───────────────────────────────────────────

internal val BASS_STEPS = listOf(
    "Поднимитесь повыше — пустота под ногами потяжелеет",
    "Спуститесь пониже — бас уйдёт глубоко, лёгкость останется",
    "Придушите гул — пройдётся утренний туман на низах",
    "Наденьте мягкие обволакивающие подушки",
    "Оглянитесь по сторонам — ищем язычки пламени",
)

fun MainActivity.bassTab(): LinearLayout {
    // bass points at p.bass, so every control on this page writes straight into the profile.
    val page = u.col(0, 12)
    val bass = p.bass

    // ── Звук
    val soundCard = u.card()
    soundCard.addView(u.h("🔊 Бас"))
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
    soundCard.addView(u.switch_("Бас-процессор", bass.on,
        "Свой компрессор баса и инструменты: объём, глубина, " +
            "без гула, мягкость, тепло, защита динамиков. Работает " +
            "до общего компрессора — бас больше не «качает» всю песню.",
        onChange = { z -> bass.on = z; Engine.changed(); show() }))
    val presetStatus = u.text("", 13, C.mut)
    soundCard.addView(presetStatus)
    soundCard.addView(
        u.text(L.t("Пресеты"), 13.5, C.mut))
    val playerRow = u.flow(6)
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
    bassAiRow(soundCard, bass)
    // Пресет «ai_sys» берётся из подбора под систему
    val bassPreset =
        BassPresets.byId(bass.preset) ?: SystemFit.of(p)
            ?.takeIf { bass.preset == "ai_sys" }
            ?.let { BassPresets.sysPreset(it) }
    if (bassPreset != null) {
        soundCard.addView(
            u.note(
                L.t(HpLabels.about("bass", bassPreset.id, bassPreset.about)), 1))
    } else {
        soundCard.addView(u.text(
            L.t("Нажми пресет — потом можно подправить ползунками ниже."), 12.5, C.mut))
    }
    soundCard.addView(u.slider("Объём баса", -6.0, 12.0, 0.5, bass.boost,
        { "%+.1f дБ".format(it) },
        getValue = { bass.boost }, onChange = { v, live -> bass.boost = v; bassTabCh(bass, this, live) }))
    soundCard.addView(u.slider("Глубина (саб, 45 Гц)", 0.0, 10.0, 0.5, bass.sub,
        { if (it < 0.05) "выкл" else "+%.1f дБ".format(it) },
        onChange = { v, live -> bass.sub = v; bassTabCh(bass, this, live) }))
    // Сколько бас уже поднят эквалайзерами и сколько добавит процессор
    val loud = p.eqBassDb(bass.fc)
    val (post, bpre) = bass.eff(p.bassEqLow())
    soundCard.addView(u.text(L.t("Как сочетать с эквалайзерами"), 13.5, C.mut))
    val apFlow = u.flow(6)
    val bassModes = listOf("max" to "Вместо EQ (не складывать)",
        "cap" to "Поверх, с пределом", "add" to "Поверх")
    for ((vv, tt) in bassModes) {
        apFlow.addView(u.chip(tt, bass.eqMode == vv, {
            // eqAware is true only in "cap" mode. Every mode chip rewrites it.
            bass.eqMode = vv; bass.eqAware = (vv == "cap"); Engine.changed(); show()
        }))
    }
    soundCard.addView(apFlow)
    when (bass.eqMode) {
        "max" -> soundCard.addView(u.text(L.t("В басу берётся большее — эквалайзер или " +
            "«Бас», а не сумма: где «Бас» поднимает сильнее, эквалайзер уступает ему; " +
            "вырезы эквалайзера (против резонансов) остаются. Твои значения " +
            "эквалайзера не меняются — выключишь «Бас», и всё как было."), 12.5, C.mut))
        "cap" -> {
            soundCard.addView(u.slider("Предел подъёма баса (всего)", 6.0, 30.0, 1.0, bass.cap,
                { "+${it.toInt()} дБ" }, onChange = { v, live ->
                    bass.cap = v; eqApply(live) }))
            // Процессор урезан, если добавляет меньше, чем просит «Бас»
            val growth = maxOf(0.0, post) + bpre
            val desire = maxOf(0.0, bass.boost) + bass.sub
            val cut = growth < desire - 0.05
            soundCard.addView(u.text(
                L.t("Эквалайзеры уже поднимают бас на") + " +%.1f ".format(loud).replace('.', ',') +
                    L.t("дБ") + " → " + L.t("процессор добавит") +
                    " +%.1f ".format(growth).replace('.', ',') + L.t("из") +
                    " +%.1f ".format(desire).replace('.', ',') + L.t("дБ") +
                    (if (cut) " (" + L.t("урезано, чтобы не было пика") + ")" else ""),
                12.5, if (cut) C.yel else C.mut))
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
        { "${it.toInt()} Гц" }, onChange = { v, live -> bass.fc = v; bassTabCh(bass, this, live) }))
    soundCard.addView(u.switch_("Бас в моно", bass.mono,
        if (p.hp())
            "Ниже раздела — одинаково в оба уха: плотнее, бас по центру " +
                "головы, без гула от противофазы."
        else
            "Ниже раздела — одинаково в оба канала: плотнее, не «гуляет» по " +
                "салону, меньше гула от противофазы.", onChange = { z -> bass.mono = z; bass.preset = ""; Engine.changed(); show() }))
    soundCard.addView(u.btn("↩ Бас выключить и сбросить", onClick = {
        BassFx().copyTo(bass); Engine.changed(); show()
    }))
    page.addView(gate(soundCard, "bass"))

    // ── Мягкость и «без гула»
    val artCard = u.card()
    artCard.addView(u.h("☁️ Мягкость и без гула"))
    bassOffNote(artCard, bass)
    artCard.addView(u.text(L.t(
        "Мощный, но мягкий и обволакивающий бас — это: глубина есть, гула нет, " +
            "«зубов» нет. Эти ручки за это отвечают."), 12.5, C.mut))
    artCard.addView(u.text(L.t("Пресеты мягкости"), 13.5, C.mut))
    val softFlow = u.flow(6)
    val softMatch = BassSoftPresets.match(bass, p)
    for (bsoft in BassSoftPresets.list) {
        softFlow.addView(u.chip(HpLabels.name("bsoft", bsoft.id, bsoft.name),
            bass.on && softMatch == bsoft.id, { _ ->
                if (!bass.on) { bass.on = true; bass.cOn = false; bass.preset = ""
                    if (bass.boost == 0.0 && bass.sub == 0.0) { bass.boost = 3.0; bass.sub = 2.0 } }
                BassSoftPresets.apply(bass, p, bsoft.id)
                // Cleared after applying, because hand-tuned softness no longer matches a named
                // bass preset.
                bass.preset = ""
                Engine.changed(); show()
            }))
    }
    artCard.addView(softFlow)
    BassSoftPresets.byId(softMatch)?.let { preset ->
        if (bass.on) artCard.addView(u.note(L.t(HpLabels.about("bsoft", preset.id, preset.about)), 1))
    }
    artCard.addView(bassGraph(bass))
    artCard.addView(u.slider("Против гула", -12.0, 0.0, 0.5, bass.boomCut,
        { if (it > -0.05) "выкл" else "%.1f дБ".format(it) },
        getValue = { bass.boomCut }, onChange = { v, live -> bass.boomCut = v; bassTabCh(bass, this, live) }))
    artCard.addView(u.slider("Где гудит", 70.0, 220.0, 5.0, bass.boomF,
        { "${it.toInt()} Гц" },
        getValue = { bass.boomF }, onChange = { v, live -> bass.boomF = v; bassTabCh(bass, this, live) }))
    artCard.addView(u.slider("Ширина вырезки гула", 0.5, 3.0, 0.1, bass.boomQ,
        { "Q %.1f".format(it) }, onChange = { v, live -> bass.boomQ = v; bassTabCh(bass, this, live) }))
    artCard.addView(u.slider("Мягкость (без «зубов»)", 0.0, 100.0, 5.0, bass.smooth,
        { "${it.toInt()} %" },
        getValue = { bass.smooth }, onChange = { v, live -> bass.smooth = v; bassTabCh(bass, this, live) }))
    artCard.addView(u.slider("Тепло (мягкая сатурация)", 0.0, 100.0, 5.0, bass.warm,
        { if (it < 1.0) "выкл" else "${it.toInt()} %" }, onChange = { v, live -> bass.warm = v; bassTabCh(bass, this, live) }))
    // vBass lives on p, not on bass. It goes through eqApply rather than bassTabCh.
    artCard.addView(u.slider("Бас без саба (гармоники)", 0.0, 1.0, 0.05, p.vBass,
        { if (it < 0.02) "выкл" else "${(it * 100).roundToInt()} %" },
        onChange = { v, live -> p.vBass = v; eqApply(live) }))
    artCard.addView(u.text(L.t(
        "Тепло — бас становится слышнее и круглее на небольших динамиках. " +
            "Бас без саба — ухо достраивает низ по его гармоникам (как MaxxBass), " +
            "когда саба нет. Гудит на одной ноте — найди её ползунком «Где гудит» " +
            "и убавь «Против гула»."), 12.5, C.mut))
    page.addView(gate(artCard, "bassfx"))

    // ── Компрессор баса
    val compCard = u.card()
    compCard.addView(u.h("🗜 Компрессор баса"))
    bassOffNote(compCard, bass)
    compCard.addView(u.switch_("Компрессор баса", bass.cOn,
        "Держит бас ровным: громкие удары не перегружают, тихие ноты не " +
            "пропадают. Медленная атака — удар бочки остаётся живым.", onChange = { z ->
            bass.cOn = z; if (z) bass.on = true; bass.preset = ""; Engine.changed(); show()
        }))
    compCard.addView(u.text(L.t("Пресеты компрессора"), 13.5, C.mut))
    val compPresetFlow = u.flow(6)
    val compPresetMatch = BassCompPresets.match(bass)
    for (preset in BassCompPresets.list) {
        compPresetFlow.addView(u.chip(HpLabels.name("bcomp", preset.id, preset.name),
            bass.on && compPresetMatch == preset.id, { confirmReplace {
                if (!bass.on) { bass.on = true }
                BassCompPresets.apply(bass, preset.id)
                bass.preset = ""
                Engine.changed(); show() } }))
    }
    compCard.addView(compPresetFlow)
    BassCompPresets.byId(compPresetMatch)?.let { preset ->
        if (bass.on) compCard.addView(u.note(L.t(HpLabels.about("bcomp", preset.id, preset.about)), 1))
    }

    // Кривая компрессора баса с живыми уровнями
    if (bass.cOn) {
        // The curve is a separate Comp holding copies of the bass fields. pull re-copies the same
        // five fields, so slider changes reach the drawn curve. Attack and release are not part of
        // the static curve.
        val curve = Comp().apply {
            on = true; thr = bass.thr; ratio = bass.ratio
            knee = bass.knee; auto = bass.auto; post = bass.post }
        val dyn = Caps.who(p, "bassdyn") == "engine"
        val threeSpecs = if (dyn) SqueezeStrip("bassc") else null
        val graph = CompGraph(this).apply {
            comp = curve; spec = threeSpecs
            pull = { curve.thr = bass.thr; curve.ratio = bass.ratio;
                curve.knee = bass.knee; curve.auto = bass.auto; curve.post = bass.post }
            liveIn = { if (bass.on) Procs.bassIn else null }
            liveRed = { Procs.bassRed }
            // Applies the edit on every move. The page is rebuilt only when rel is false, so a
            // drag is not interrupted by a rebuild.
            onEdit = { rel -> eqApply(rel); if (!rel) show() }
        }
        // Height is 200 dp wide or 220 dp narrow, plus 100 dp for the squeeze strip when the
        // engine handles bassdyn. For example, narrow with the engine gives 320 dp.
        compCard.addView(graph, u.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            u.dp((if (isWide()) 200 else 220) + if (dyn) 100 else 0)))
        compCard.addView(u.text(L.t(
            "Тяни кружочки пальцем: белая точка — порог, справа — степень сжатия, " +
                "слева — громкость. Мимо кружочков страница листается."), 12, C.mut))
        // Порог и степень — ещё и ползунками, для точной настройки
        compCard.addView(u.slider("Порог", -40.0, 0.0, 1.0, bass.thr,
            { "${it.toInt()} дБ" },
            getValue = { bass.thr }, onChange = { v, live -> bass.thr = v; bassTabCh(bass, this, live) }))
        compCard.addView(u.slider("Степень", 1.0, 10.0, 0.5, bass.ratio,
            { "%.1f : 1".format(it) },
            getValue = { bass.ratio }, onChange = { v, live -> bass.ratio = v; bassTabCh(bass, this, live) }))
        // Кинетика: как быстро сжимает и отпускает
        compCard.addView(u.slider("Атака", 1.0, 100.0, 1.0, bass.atk,
            { "${it.toInt()} мс" },
            onChange = { v, live -> bass.atk = v; bassTabCh(bass, this, live) }))
        compCard.addView(u.slider("Восстановление", 40.0, 1000.0, 10.0, bass.rel,
            { "${it.toInt()} мс" },
            onChange = { v, live -> bass.rel = v; bassTabCh(bass, this, live) }))
        compCard.addView(u.slider("Колено (мягкость сжатия)", 0.0, 20.0, 1.0, bass.knee,
            { "${it.toInt()} дБ" },
            onChange = { v, live -> bass.knee = v; bassTabCh(bass, this, live) }))
        compCard.addView(u.switch_("Компенсация громкости — авто", bass.auto,
            "Сжатый бас не становится тише.",
            onChange = { z ->
                bass.auto = z
                // Вручную — ползунок стартует с текущего автоматического значения
                if (!z) bass.post = bass.makeup()
                bass.preset = ""; Engine.changed(); show()
            }))
        // The manual makeup slider exists only while auto makeup is off.
        if (!bass.auto) compCard.addView(u.slider("Компенсация громкости", 0.0, 9.0, 0.5, bass.post,
            { "+%.1f дБ".format(it) },
            getValue = { bass.post }, onChange = { v, live -> bass.post = v; bassTabCh(bass, this, live) }))
    }
    // The split frequency in this note is read from the current fc when the page is built.
    if (bass.cOn) compCard.addView(u.note(L.t(
        "Пока работает компрессор баса, общий компрессор бас не трогает (ниже раздела " +
        "${bass.fc.toInt()} Гц) — бас и остальное сжимаются раздельно, каждый своим " +
        "компрессором: сжатия не складываются, мягкий бас остаётся мягким."), 1))
    page.addView(gate(compCard, "bassdyn"))

    // ── Защита
    val limCard = u.card()
    limCard.addView(u.h("🛡 Защита"))
    bassOffNote(limCard, bass)
    if (bass.on) limCard.addView(bassGraph(bass))
    limCard.addView(u.slider(
        "Срез инфранизких", 0.0, 45.0, 1.0, bass.subsonic,
        { if (it < 10.0) "выкл" else "${it.toInt()} Гц" },
        getValue = { bass.subsonic }, onChange = { v, live -> bass.subsonic = v; bassTabCh(bass, this, live) }))
    limCard.addView(u.text(L.t(
        "То, что ниже, динамики не играют — только греются и болтаются. Срез делает " +
            "бас чище и громче без хрипа."), 12.5, C.mut))
    val subPresetFlow = u.flow(6)
    val subPresetMatch = SubsonicPresets.match(bass.subsonic)
    // Subsonic presets and their note are hidden for headphones. The cutoff slider stays visible.
    if (!p.hp())
        for (preset in SubsonicPresets.list)
            subPresetFlow.addView(u.chip(preset.name,
                subPresetMatch == preset.id, {
                    bass.subsonic = preset.subsonic
                    bass.cutSonic =
                        preset.cutSonic
                    bass.preset = ""; Engine.changed(); show()
                }))
    if (!p.hp()) limCard.addView(subPresetFlow)
    SubsonicPresets.list.firstOrNull { it.id == subPresetMatch && !p.hp() }?.let { preset ->
        limCard.addView(u.note(L.t(preset.about), 1))
    }
    // The protection card is added without gate, unlike the other cards.
    page.addView(limCard)

    // ── Лимитер баса
    val limiterCard = u.card()
    limiterCard.addView(u.h("🧱 Лимитер баса"))
    bassOffNote(limiterCard, bass)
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
    val playerPreset = BassLimPresets.match(bass)
    for (preset in BassLimPresets.list)
        limPresetFlow.addView(u.chip(HpLabels.name("blim", preset.id, preset.name),
            playerPreset == preset.id, { confirmReplace {
                BassLimPresets.apply(bass, preset.id)
                Engine.changed(); show() } }))
    limiterCard.addView(limPresetFlow)
    BassLimPresets.byId(playerPreset)?.let { preset ->
        limiterCard.addView(u.note(L.t(HpLabels.about("blim", preset.id, preset.about)), 1))
    }
    if (bass.limOn) {
        val dyn = Caps.who(p, "bassdyn") == "engine"
        limiterCard.addView(BassLimGraph(this).apply {
            b = bass
            spec = if (dyn) SqueezeStrip("bassl") else null
            // Here a live edit rebuilds the page. Otherwise only the sliders are re-synced from
            // bass.
            onEdit = { live -> eqApply(live); if (live) show()
                else this@bassTab.u.syncSliders(rootView) }
        }, u.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            u.dp((if (isWide()) 290 else 320) + if (dyn) 100 else 0)))
        limiterCard.addView(u.mut(
            "Тяни кружочки пальцем: потолок, колено — мягкость (левее — поджимает раньше и мягче). " +
                "Внизу — удар баса во времени: атака, удержание, отпускание. Шарик — где бас сейчас. " +
                "Мимо кружочков страница листается."))
        // Shows −1 dB for an unset ceiling, matching the value the switch writes, so the slider
        // never starts outside its range.
        limiterCard.addView(u.slider("Потолок баса", -12.0, -0.5, 0.5,
            if (bass.ceil < -0.05) bass.ceil else -1.0,
            { "%.1f дБ".format(it) },
            getValue = { if (bass.ceil < -0.05) bass.ceil else -1.0 },
            onChange = { v, live -> bass.ceil = v; bassTabLch(bass, this, live) }))
        limiterCard.addView(u.slider("Атака", 0.5, 30.0, 0.5, bass.limAtk,
            { "%.1f мс".format(it) },
            getValue = { bass.limAtk },
            onChange = { v, live -> bass.limAtk = v; bassTabLch(bass, this, live) }))
        limiterCard.addView(u.mut(
            "Как быстро лимитер поджимает. Быстрее — бас точно не выше потолка; " +
                "медленнее — удар бочки проходит целиком (редкий выброс поймает общий лимитер)."))
        limiterCard.addView(u.slider("Удержание", 0.0, 100.0, 5.0, bass.limHold,
            { if (it < 0.5) "нет" else "${it.toInt()} мс" },
            getValue = { bass.limHold }, onChange = { v, live -> bass.limHold = v; bassTabLch(bass, this, live) }))
        limiterCard.addView(u.mut(
            "Сколько держит сжатие после пика. 30–35 мс — период самого низа (30 Гц): " +
                "волна баса не «рвётся», без хрипа. Короче — бас быстрее, но может " +
                "трещать на 808."))
        limiterCard.addView(u.slider("Отпускание", 20.0, 500.0, 10.0, bass.limRel,
            { "${it.toInt()} мс" },
            getValue = { bass.limRel }, onChange = { v, live -> bass.limRel = v; bassTabLch(bass, this, live) }))
        limiterCard.addView(u.mut(
            "Короче — бас быстрее возвращается после пика (плотнее, но может «дышать»); " +
                "длиннее — ровнее и мягче."))
        limiterCard.addView(u.slider("Мягкость (колено)", 0.0, 100.0, 5.0, bass.limSoft,
            { if (it < 1.0) "жёстко" else "${it.toInt()} %" },
            getValue = { bass.limSoft }, onChange = { v, live -> bass.limSoft = v; bassTabLch(bass, this, live) }))
        limiterCard.addView(u.mut(
            "0 % — бас нетронут до самого потолка, потом срез. Больше — начинает " +
                "поджимать заранее (до 12 дБ до потолка) и плавно: лимитера не слышно, бас круглее."))
        // По пикам или по средней громкости: какой уровень идёт на лимитер
        limiterCard.addView(u.text(L.t("Что слушает лимитер"), 13.5, C.mut))
        val listenFlow = u.flow(6)
        listenFlow.addView(u.chip("По пикам", !bass.limRms, {
            // Switching between peak and RMS detection can change which limiter preset matches, so
            // limP is recomputed here too.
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
        limiterCard.addView(u.mut(
            if (p.hp()) "Выключен: бас сжимает только компрессор баса (если включён). " +
                "Включается сам с пресетом лимитера «Бережно»." else
            "Выключен: бас сжимает только компрессор баса (если включён). " +
                "Включается сам с пресетом «Защита динамиков»."))
    }
    // Защита от просадки питания — только не для наушников
    if (!p.hp()) {
        // This switch exists only outside headphone mode.
        limiterCard.addView(u.switch_("Защита от просадки питания (резкие удары)", bass.sag,
            L.t("Слабое питание магнитолы или усилителя на резком ударе баса (бочка, начало 808) проседает — динамики хрипят, а длинный ровный бас играет чисто. Защита срезает только всплеск удара: он не выше среднего баса больше заданного. Работает на большой громкости (с −18 дБ, полностью — с −6 дБ), ровный бас не трогает."),
            onChange = { z -> bass.sag = z; Engine.changed(); show() }))
        if (bass.sag) {
            limiterCard.addView(u.slider("Удар выше среднего баса — не больше", 3.0, 12.0, 0.5, bass.sagDb,
                { "%.1f дБ".format(it) }, getValue = { bass.sagDb },
                onChange = { v, live -> bass.sagDb = v; eqApply(live) }))
        }
    }
    page.addView(gate(limiterCard, "bassdyn"))

    // Строка состояния под переключателем обновляется вживую
    setLive { presetStatus.text = if (bass.on) {
        // −0.05 dB is the same off threshold the boom slider's label uses.
        val boom = if (bass.boomCut < -0.05) " + вырезка гула %.1f дБ".format(bass.boomCut) else ""
        val warm = if (bass.warm >= 1) " + тепло ${bass.warm.toInt()}%" else ""
        val limiting = when {
            bass.limOn && bass.limP.isNotEmpty() -> " · лимитер: '${BassLimPresets.byId(bass.limP)?.name}'"
            bass.limOn -> " · лимитер: своя кривая"
            else -> ""
        }
        "Эффект: объём %+.1f дБ, глубина +%.1f дБ%s%s%s.".format(
            bass.boost, bass.sub, boom, warm, limiting) + "\n" +
            "Выбрано: '${BassPresets.byId(bass.preset)?.name}'. " +
            (if (bass.preset != "ai_self") "" else "Пресет уже играет — " +
                Aec.effect(Aec.atLevel(p.musLvl, p.eng.musicBoostToMax))) +
            BASS_STEPS[Lessons.levelIdx(p, BASS_STEPS.size)]
    } else "Бас выключен — звук без поправки."
    }
    return page
}

// Ряд ИИ-подбора баса: шаги — в bassTry, «Применить» переносит рецепт в настройки баса.
fun MainActivity.bassAiRow(container: LinearLayout, b: BassFx) {
    val wrap = u.col(0, 6)
    val label = if (b.preset == "ai_self") "Свой набор: ${b.tryNote}" else "Пресет: ИИ-бот"
    wrap.addView(AiRow(this, label, { d -> envShared(this, d) },
        { p, corr -> bassTry(this, p, corr) },
        {
            // The general recipe is applied first. The system-specific recipe then overwrites it
            // when a system fit exists, and marks the preset "ai_sys" so the lookup above can
            // rebuild it.
            b.on = true
            recipe(this, b).applyTo(b)
            SystemFit.of(p)?.let { sys ->
                recipeIn(this, b, sys).applyTo(b); b.preset = "ai_sys" }
            Engine.changed(); refresh()
        }, {
            // The system note is shown only when the system owns the bass control.
            val cappedB = Caps.who(p, "bass") == Caps.SYSTEM
            if (cappedB) SystemFit.note(b.boost, b.sub) else null
        }))
    container.addView(wrap)
}

fun MainActivity.bassOffNote(c: LinearLayout, b: BassFx) {
    if (!b.on)
        c.addView(u.note(
            "Выключено — модуль не вмешивается в звук."))
}

// График баса с точкой вырезки гула, которую можно тянуть пальцем
fun MainActivity.bassGraph(b: BassFx): View {
    val g = BassXyGraph(this)
    g.bass = b
    // The boom handle is not updated by the graph itself, so its value is pushed from b.boomCut
    // after every graph edit. The page is rebuilt only when the edit is not relative.
    g.onChange = { x, y, relative, boom ->
        bassTabCh(b, this, relative);   if (!relative) show()
        boom.setValue(b.boomCut, false)   // пульт свой — синхрон вручную
    }
    val boom = XyParam(this, g, "гул",
        0,
        { it.boomCut },
        { r, v -> r.boomCut = v },
        fmt@{ if (it > -0.05) "вырезка гула выкл" else "%.1f дБ".format(it) },
        note@{ "Срезает гудение на одной частоте — тянуть за саму точку: " +
            "вверх-вниз уменьшает глубину вырезки, влево-вправо двигает её." },
        { !b.on },
        { off -> bassTabCh(b, this, false);  if (off) show() })
    g.addView(boom, XyGraph.XY_LP)
    return g
}
