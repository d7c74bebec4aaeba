/*
 * Builds the dynamics pages of MainActivity: two layouts of the compressor tab (chosen by
 * Skin.modern), the limiter tab with its car-radio card, the per-channel compressor and limiter
 * card, the headroom control and the "flat sound" warning card. Widget callbacks write straight
 * into the settings under p (p.comp, p.lim) or into a Corner. Switches and preset chips then call
 * Engine.changed(), and usually show() or refill() to rebuild the page; sliders call
 * eqApply(flush). Live readouts pull meters from Procs through the activity's `live` lambda.
 * Limiter-side builders chain onto the previous handler, while both compressor tabs replace it
 * outright. Any manual edit clears the stored preset ids, so no chip stays lit for settings that
 * no longer match it.
 */
package app.velrerel

import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

// ---------------------------------------------------------- Компрессор ----

/** Нет свежего уровня или он ниже порога тишины. */
fun MainActivity.quiet(): Boolean =
    SystemClock.uptimeMillis() - Procs.peakAt > 700L ||
        Procs.peak < -70.0

/** Живая строка под графиком: насколько компрессор сжимает прямо сейчас. */
fun MainActivity.compNow(full: Boolean = true, unit: Boolean = true): String {
    // The order of branches decides which message wins: an off compressor reads "выкл" even in
    // silence, and the silence check runs only when the app's own processing produces the meters.
    val c = p.comp
    return when {
        !c.on -> L.t("выкл")
        // When Engine.internalEq() is false the Procs meters are not fed by this processing, so no
        // number is shown.
        !Engine.internalEq() -> L.t("считает Android (общий выход)")
        quiet() -> L.t("нет звука — нечего сжимать")
        // Multiband with full=true lists the three reductions from Procs.compBand indices 0, 1 and
        // 2 (low, mid, high); otherwise a single value is shown, clamped at zero by max. For
        // example, compRed 3.24 gives "−3,2 дБ", and −0.5 gives "−0,0". The '.'→',' replace fixes
        // the decimal mark whatever the default locale produced.
        c.mb && full ->
            (L.t("низ") + " −%.1f · " + L.t("середина") + " −%.1f · " + L.t("верх") + " −%.1f " + L.t("дБ")).format(
                Procs.compBand[0], Procs.compBand[1], Procs.compBand[2]
            ).replace('.', ',')
        else -> "−%.1f".format(max(Procs.compRed, 0.0)).replace('.', ',') +
            if (unit) " ${L.t("дБ")}" else ""
    }
}

/**
 * Modern compressor page with three cards: graph, switch, live row and tuning sliders; then
 * presets; then fine tuning. It ends by installing the live handler that refreshes the "now
 * compressing" value.
 */
fun MainActivity.compTabModern(): LinearLayout {
    val box = u.col(0, 12)
    val c = p.comp
    // On a wide screen the graph and the sliders sit side by side; otherwise they stack.
    val wide = isWide()

    // An owner of "engine" makes the graph taller (see the heights below) and gives it a squeeze
    // strip.
    val owner = Caps.who(p, "comp")
    val g = CompGraph(this)
    g.comp = c
    // The strip is attached when the engine owns compression or Caps.engine(p) holds; otherwise
    // spec stays null.
    g.spec = if (owner == "engine" || Caps.engine(p)) SqueezeStrip("comp") else null
    // These are lambdas, so the graph reads the current meter values each time it asks, rather
    // than a snapshot taken at build time.
    g.liveIn = { Procs.compIn }
    g.liveRed = { Procs.compRed }

    val card1 = paint(u.card(), "comp")
    execRow(card1, "comp")
    card1.addView(u.switch_(
        "Компрессор", c.on,
        "Выравнивает громкость: тихое — слышнее, громкое — не режет уши"
    ) { on ->
        c.on = on
        // show() rebuilds the page, because the hint under the graph and the preset note both
        // depend on c.on.
        Engine.changed()
        show()
    })

    // «Сейчас сжимает» — значение обновляется в live
    val now = KvRow(this, u.dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, u.dp(4), 0, u.dp(4))
        addView(u.text(L.t("Сейчас сжимает"), 13.5, C.mut), u.lp(0, -2, 1f))
        // Filled once at build time so the row is not blank before the first live tick.
        addView(u.text(compNow(), 13.5, C.text, true))
    }
    // The sliders are collected in a column of their own so the layout below can put them in the
    // right-hand column or under the graph.
    val tuning = u.col(0, 2)
    // Ручная правка снимает выбранные пресеты
    val touchTune: (Boolean) -> Unit = { flush ->
        c.style = ""
        c.place = ""
        g.invalidate()
        eqApply(flush)
    }
    // Only threshold, ratio and post gain get the extra reading lambda. These are the three values
    // the hint text says can be dragged on the graph; knee, attack and release pass none.
    tuning.addView(u.slider("Порог", -40.0, 0.0, 1.0, c.thr, { "${it.toInt()} дБ" }, { c.thr })
        { v, flush -> c.thr = v; touchTune(flush) })
    tuning.addView(u.slider("Степень", 1.0, 10.0, 0.5, c.ratio, { "%.1f : 1".format(it) }, { c.ratio })
        { v, flush -> c.ratio = v; touchTune(flush) })
    // In auto makeup mode post gain is derived, so no slider for it is offered.
    if (!c.auto)
        tuning.addView(u.slider("Громкость после сжатия", 0.0, 12.0, 0.5, c.post,
            { "+%.1f дБ".format(it) }, { c.post }) { v, flush ->
            c.post = v; touchTune(flush)
        })
    tuning.addView(u.slider("Колено (мягкость)", 0.0, 20.0, 1.0, c.knee, { "${it.toInt()} дБ" }) { v, flush ->
        c.knee = v; touchTune(flush)
    })
    tuning.addView(u.slider("Атака", 1.0, 100.0, 1.0, c.atk, { "${it.toInt()} мс" }) { v, flush ->
        c.atk = v; touchTune(flush)
    })
    tuning.addView(u.slider("Восстановление", 20.0, 1000.0, 10.0, c.rel, { "${it.toInt()} мс" }) { v, flush ->
        c.rel = v; touchTune(flush)
    })

    // A drag that is still in progress (flush=false) only resyncs the sliders under the graph's
    // root view. Rebuilding the whole page mid-gesture would replace the graph being touched, so
    // the full show() runs only on flush.
    g.onEdit = { flush ->
        eqApply(flush)
        if (flush) show() else u.syncSliders(g.rootView)
    }
    // The hint wording follows c.on, which is one reason the main switch rebuilds the page.
    val edge = u.mut(
        if (c.on) "График можно тянуть пальцем за кружочки: белая точка — порог, кружок справа — "
            + "степень сжатия, слева — громкость. Мимо кружочков страница листается."
        else "Включи компрессор — и график можно будет править пальцем."
    )
    // На широком экране — график и ручки двумя столбцами
    if (wide) {
        // Both halves get width 0 and weight 1f, so they split the row equally.
        val row = u.row(14, false)
        row.addView(u.col(0, 4).apply {
                // The graph is 350 dp tall when the engine owns compression and 250 dp otherwise;
                // the narrow layout below uses 340 and 240.
                addView(g, u.lp(-1, u.dp((if (owner == "engine") 350 else 250))))
                addView(now)
                addView(edge)
            }, u.lp(0, -2, 1f))
        row.addView(tuning, u.lp(0, -2, 1f))
        card1.addView(row)
    } else {
        card1.addView(g, u.lp(-1, u.dp((if (owner == "engine") 340 else 240))))
        card1.addView(now)
        card1.addView(edge)
        card1.addView(tuning)
    }
    box.addView(card1)

    val card = u.card()
    card.addView(u.h("Пресеты компрессора"))
    card.addView(u.text("Музыка:", 13.5, C.mut))
    val music = u.flow(6)
    // Tapping the lit music chip turns the compressor off. Any other chip applies that style and
    // keeps the current place; with no place set it uses "hp" on headphones and "city" otherwise.
    // Example: on headphones with no place, tapping a style calls preset(id, "hp").
    for (s in CompPresets.music) {
        music.addView(u.chip(s.name, c.on && c.style == s.id) {
            if (c.on && c.style == s.id) { c.on = false } else c.preset(s.id, c.place.ifEmpty {
                if (p.hp()) "hp" else "city"
            })
            Engine.changed(); show()
        })
    }
    card.addView(music)
    card.addView(u.text("Где слушаю:", 13.5, C.mut))
    val where = u.flow(6)
    for (s in CompPresets.places) {
        where.addView(u.chip(HpLabels.name("place", s.id, s.name),
            c.on && c.place == s.id) {
            // This mirrors the music chips. A lit place chip turns the compressor off; otherwise
            // the place is applied with the current style, or "uni" when no style is set.
            if (c.on && c.place == s.id) c.on = false
            else c.preset(c.style.ifEmpty { "uni" }, s.id)
            Engine.changed(); show()
        })
    }
    card.addView(where)
    // find returns null for an empty or unknown id, for instance after a manual edit cleared style
    // and place, so the note falls back to the hint.
    val activeStyle = CompPresets.music.find { it.id == c.style }
    val activePlace = CompPresets.places.find { it.id == c.place }
    if (c.on && (activeStyle != null || activePlace != null)) {
        val one = activeStyle?.let { "${L.t(it.name)}: ${L.t(it.about)}" }
        val whr = activePlace?.let {
            "${L.t(HpLabels.name("place", it.id, it.name))}: ${L.t(HpLabels.about("place", it.id, it.about))}"
        }
        // listOfNotNull drops whichever half is missing, so one or two lines appear.
        card.addView(u.note(listOfNotNull(one, whr).joinToString("\n"), 1))
    } else card.addView(u.mut("Нажми пресет музыки и места — параметры подберутся под них; потом можно поправить на графике."))
    box.addView(card)

    val fine = u.card()
    fine.addView(u.h("Тонкая настройка"))
    fine.addView(u.switch_(
        "Компенсация громкости — авто", c.auto,
        "Считается сама из порога и степени: сжатый звук не становится тише."
    ) {
        // Leaving auto mode seeds c.post from c.makeup(), so the manual value starts where the
        // derived one was.
        c.auto = it
        if (!it) c.post = c.makeup()
        c.style = ""; c.place = ""
        Engine.changed(); show()
    })
    if (!c.auto)
        fine.addView(u.slider("Компенсация громкости", 0.0, 12.0, 0.5, c.post,
            { "+%.1f дБ".format(it) }, { c.post }) { v, flush ->
            c.post = v; touchTune(flush)
        })
    fine.addView(u.switch_(
        "3 полосы: низ / середина / верх", c.mb,
        "Каждая полоса сжимается отдельно (разделы 160 Гц и 2,5 кГц). Удар бочки не «проваливает» голос и тарелки — для баса, электроники, рэпа."
    ) { on ->
        c.mb = on; c.style = ""; c.place = ""
        Engine.changed(); show()
    })
    // The checkbox state is read before the switch is built; its callback writes c.adapt.
    val adapt = c.adapt
    // The current adaptive threshold is appended only when adapt is on and Procs.compThr is above
    // −900.0. The text is fixed at build time, which is why the callback calls show().
    fine.addView(u.switch_(
        "Порог по громкости песни (сжимать только пики)",
        adapt,
        L.t("Порог сам ставится на столько дБ выше средней громкости песни (за несколько секунд): на громкой и на тихой записи сжимаются только пики, звук не плоский. «Порог» выше — нижняя граница (порог не опускается ниже него больше чем на 6 дБ). Выключено — один порог на все записи, как раньше.") +
            if (c.adapt && Procs.compThr > -900.0) "\n" + L.t("Порог сейчас:") + " ${"%.0f".format(Procs.compThr)} " + L.t("дБ") else ""
    ) { v ->
        c.adapt = v; touchTune(true); show()     // показать порог под галкой
    })
    // The offset slider exists only in adaptive mode, ranging from −3 to +8 dB in 0.5 steps.
    if (c.adapt)
        fine.addView(u.slider("На сколько выше средней громкости", -3.0, 8.0, 0.5,
            c.adaptOff, { "%+.1f дБ".format(it) }) { v, flush -> c.adaptOff = v; touchTune(flush) })
    // No show() here: nothing else on the page depends on c.rms.
    fine.addView(u.switch_(
        "Детектор по средней громкости (RMS)", c.rms,
        "Реагирует на громкость, как ухо, а не на отдельные пики — звучит естественнее. "
        + "Выкл — по пикам: жёстче ловит удары."
    ) { v ->
        c.rms = v; c.style = ""; c.place = ""; Engine.changed()
    })
    // The sidechain high-pass slider is hidden in three-band mode. Values under 5 read "выкл",
    // which with a 10 Hz step means only 0.
    if (!c.mb)
        fine.addView(u.slider("Бас не управляет сжатием (ниже)", 0.0, 300.0, 10.0, c.scHp,
            { if (it < 5.0) "выкл" else "${it.toInt()} Гц" }) { v, flush ->
            c.scHp = v; touchTune(flush)
        })
    // The mix is shown as a percentage, so 0.55 reads "55 %". The floor is 0.2, so it never drops
    // to fully dry.
    fine.addView(u.slider("Доля сжатого звука (параллельное сжатие)", 0.2, 1.0, 0.05, c.mix,
        { "${(it * 100).roundToInt()} %" }) { v, flush -> c.mix = v; touchTune(flush) })
    fine.addView(cleanChip())

    // The resetComp reset is pushed to the engine, and the page is rebuilt to show the restored
    // values.
    fine.addView(u.btn("↩ Как на сайте") { p.resetComp(); Engine.changed(); show() })

    box.addView(fine)
    // This is a plain assignment: it replaces whatever live handler existed before instead of
    // chaining onto it.
    live = {
        val kv = now.getChildAt(1) as TextView
        kv.text = compNow()
    }
    return box
}

/**
 * Classic compressor page, used when Skin.modern is off. The presets sit above the graph in
 * horizontally scrolling rows, the basic sliders get their own card, and the fine-tuning card
 * follows.
 */
fun MainActivity.compTab(): LinearLayout {
    if (Skin.modern) return compTabModern()
    val box = u.col(0, 12)
    val c = p.comp
    val owner = Caps.who(p, "comp")

    val g = CompGraph(this)
    g.comp = c
    g.spec = if (owner == "engine" || Caps.engine(p)) SqueezeStrip("comp") else null
    g.liveIn = { Procs.compIn }
    g.liveRed = { Procs.compRed }

    val card1 = paint(u.card(), "comp")
    execRow(card1, "comp")
    card1.addView(u.switch_(
        "Компрессор", c.on,
        "Выравнивает громкость: тихое — слышнее, громкое — не режет уши"
    ) { on ->
        c.on = on
        Engine.changed()
        // Unlike the modern page, this only repaints the graph. The preset note and hint text keep
        // their build-time state until something else calls show().
        g.invalidate()
    })

    card1.addView(u.text("Музыка:", 13.5, C.mut))
    val music = u.row(6)
    for (s in CompPresets.music)
        music.addView(u.chip(s.name, c.on && c.style == s.id) {
            if (c.on && c.style == s.id) { c.on = false } else c.preset(s.id, c.place.ifEmpty {
                if (p.hp()) "hp" else "city"
            })
            Engine.changed(); show()
        })
    // A horizontal scroller with its scrollbar hidden lets a chip row wider than the screen be
    // swiped.
    card1.addView(HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(music)
    })

    card1.addView(u.text("Где слушаю:", 13.5, C.mut))
    val where = u.row(6)
    for (s in CompPresets.places)
        where.addView(u.chip(HpLabels.name("place", s.id, s.name),
            c.on && c.place == s.id) {
            if (c.on && c.place == s.id) c.on = false
            else c.preset(c.style.ifEmpty { "uni" }, s.id)
            Engine.changed(); show()
        })
    card1.addView(HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(where)
    })
    val activeStyle = CompPresets.music.find { it.id == c.style }
    val activePlace = CompPresets.places.find { it.id == c.place }
    // When the compressor is off and no preset matches, nothing is added here; the "own settings"
    // hint appears only while it is on.
    if (c.on && (activeStyle != null || activePlace != null)) {
        val one = activeStyle?.let { "${L.t(it.name)}: ${L.t(it.about)}" }
        val whr = activePlace?.let {
            "${L.t(HpLabels.name("place", it.id, it.name))}: ${L.t(HpLabels.about("place", it.id, it.about))}"
        }
        card1.addView(u.note(listOfNotNull(one, whr).joinToString("\n"), 1))
    } else if (c.on)
        card1.addView(u.mut("Своя настройка. Нажми пресет музыки и места — параметры подберутся под них; потом можно поправить ползунками."))

    g.onEdit = { flush ->
        eqApply(flush)
        if (flush) show() else u.syncSliders(g.rootView)
    }
    // The graph is 330 dp tall when the engine owns compression and 230 dp otherwise.
    card1.addView(g, u.lp(-1, u.dp((if (owner == "engine") 330 else 230))))

    // Child 1 of this row is the value the live handler at the end rewrites.
    val expl = KvRow(this, u.dp(8)).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, u.dp(4), 0, u.dp(4))
        addView(u.text(L.t("Сейчас сжимает"), 13.5, C.mut), u.lp(0, -2, 1f))
        addView(u.text(compNow(), 13.5, C.text, true))
    }
    card1.addView(expl)
    box.addView(card1)

    // The basic sliders share one edit lambda that clears both preset ids, repaints the graph and
    // pushes the change with eqApply.
    val card2 = u.card()
    // Ручная правка снимает выбранные пресеты
    val touch: (Boolean) -> Unit = { flush ->
        c.style = ""; c.place = ""
        g.invalidate(); eqApply(flush)
    }
    card2.addView(u.slider("Порог", -40.0, 0.0, 1.0, c.thr, { "${it.toInt()} дБ" }, { c.thr })
        { v, flush -> c.thr = v; touch(flush) })
    card2.addView(u.slider("Степень", 1.0, 10.0, 0.5, c.ratio, { "%.1f : 1".format(it) }, { c.ratio })
        { v, flush -> c.ratio = v; touch(flush) })
    card2.addView(u.slider("Атака", 1.0, 100.0, 1.0, c.atk, { "${it.toInt()} мс" }) { v, flush ->
        c.atk = v; touch(flush)
    })
    card2.addView(u.slider("Восстановление", 20.0, 1000.0, 10.0, c.rel, { "${it.toInt()} мс" }) { v, flush ->
        c.rel = v; touch(flush)
    })
    card2.addView(u.slider("Колено (мягкость)", 0.0, 20.0, 1.0, c.knee, { "${it.toInt()} дБ" }) { v, flush ->
        c.knee = v; touch(flush)
    })
    // As on the modern page, leaving auto copies c.makeup() into c.post before the manual slider
    // appears.
    card2.addView(u.switch_(
        "Компенсация громкости — авто", c.auto,
        "Считается сама из порога и степени: сжатый звук не становится тише."
    ) { on ->
        c.auto = on
        if (!on) c.post = c.makeup()
        c.style = ""; c.place = ""
        Engine.changed(); show()
    })
    if (!c.auto)
        card2.addView(u.slider("Компенсация громкости", 0.0, 12.0, 0.5, c.post,
            { "+%.1f дБ".format(it) }, { c.post }) { v, flush ->
            c.post = v; touch(flush)
        })
    box.addView(card2)

    val auto = u.card()
    auto.addView(u.h("Тонкая настройка"))
    auto.addView(u.switch_(
        "3 полосы: низ / середина / верх", c.mb,
        "Каждая полоса сжимается отдельно (разделы 160 Гц и 2,5 кГц). Удар бочки не «проваливает» голос и тарелки — для баса, электроники, рэпа."
    ) { on ->
        c.mb = on; c.style = ""; c.place = ""
        Engine.changed(); show()
    })
    val adapt = c.adapt
    auto.addView(u.switch_(
        "Порог по громкости песни (сжимать только пики)",
        adapt,
        L.t("Порог сам ставится на столько дБ выше средней громкости песни (за несколько секунд): на громкой и на тихой записи сжимаются только пики, звук не плоский. «Порог» выше — нижняя граница (порог не опускается ниже него больше чем на 6 дБ). Выключено — один порог на все записи, как раньше.") +
            if (c.adapt && Procs.compThr > -900.0) "\n" + L.t("Порог сейчас:") + " ${"%.0f".format(Procs.compThr)} " + L.t("дБ") else ""
    ) { v ->
        c.adapt = v; touch(true); show()     // показать порог под галкой
    })
    // The offset slider appears only while adaptive threshold is on; the page rebuild from the
    // switch adds or removes it.
    if (c.adapt)
        auto.addView(u.slider("На сколько выше средней громкости", -3.0, 8.0, 0.5,
            c.adaptOff, { "%+.1f дБ".format(it) }) { v, flush -> c.adaptOff = v; touch(flush) })
    auto.addView(u.switch_(
        "Детектор по средней громкости (RMS)", c.rms,
        "Реагирует на громкость, как ухо, а не на отдельные пики — звучит естественнее. "
        + "Выкл — по пикам: жёстче ловит удары."
    ) { v ->
        c.rms = v; c.style = ""; c.place = ""; Engine.changed()
    })
    // The sidechain slider is hidden in multiband mode; below 5 Hz it reads as off.
    if (!c.mb)
        auto.addView(u.slider("Бас не управляет сжатием (ниже)", 0.0, 300.0, 10.0, c.scHp,
            { if (it < 5.0) "выкл" else "${it.toInt()} Гц" }) { v, flush ->
            c.scHp = v; touch(flush)
        })
    auto.addView(u.slider("Доля сжатого звука (параллельное сжатие)", 0.2, 1.0, 0.05,
        c.mix, { "${(it * 100).roundToInt()} %" }) { v, flush -> c.mix = v; touch(flush) })
    // This note explains the parallel mix; unlike the modern page, there is no extra chip after
    // it.
    auto.addView(u.mut("Меньше 100 % — к сжатому подмешивается исходный звук: плотность есть, а удары барабанов остаются живыми."))

    auto.addView(u.btn("↩ Как на сайте") { p.resetComp(); Engine.changed(); show() })

    box.addView(auto)
    // This is again a plain replacement of live, not a chain.
    live = {
        val kv = (expl.getChildAt(1) as TextView)
        kv.text = compNow()
    }
    return box
}

// -------------------------------------------------------------- Лимитер ----

/** Авто-запас под бас и ползунок запаса под динамику с живой строкой. */
fun MainActivity.dynHeadSlider(): View {
    // The auto switch rebuilds the page because the slider label below depends on p.dynAuto.
    val box = u.col(0, 4)
    box.addView(u.switch_(
        "Авто-запас под бас", p.dynAuto,
        "Обычно не нужен: пики от баса убирает «лимитер низа» (Лимитер), не трогая остальной звук. Вкл: на входе обработки звук опускается на подъём низа и перед компрессором возвращается — громкость та же, меняется только уровень, который видит «Бас»."
    ) { on ->
        p.dynAuto = on
        Engine.changed(); show()
    })
    // Живая строка: текущий запас и сколько срезал лимитер
    val line = u.text("", 12.5, C.mut)
    box.addView(line)
    // The previous handler is kept and invoked first, so several live lines can share one `live`
    // slot.
    val dynPrev = live
    // Shows headroom and limiter cut to one decimal, using the default locale's decimal mark. When
    // p.headKeep is set it adds guardDb clamped at zero, so −0.4 prints "0.0".
    live = {
        dynPrev?.invoke()
        line.text = L.t("Сейчас запас:") +
            " ${"%.1f".format(Procs.headDb)} ${L.t("дБ")} · ${L.t("лимитер срезал")} " +
            "${"%.1f".format(Procs.limCut)} ${L.t("дБ")}" +
            (if (p.headKeep) " · ${L.t("по песне тише на")} " +
                "${"%.1f".format(Procs.guardDb.coerceAtLeast(0.0))} ${L.t("дБ")}" else "")
    }
    // In auto mode the label calls the value a minimum. headMan becomes true only above 0.05 dB,
    // so dragging back to 0 marks the headroom as not manual. The formatter shows "нет" below
    // 0.05.
    box.addView(u.slider(
        if (p.dynAuto) "Запас под динамику (не меньше)" else "Запас под динамику",
        0.0, 12.0, 0.5, p.dynHead,
        { if (it < 0.05) L.t("нет") else "%.1f ${L.t("дБ")}".format(it) }
    ) { v, flush ->
        p.dynHead = v; p.headMan = v > 0.05; eqApply(flush)
    })
    // This is a static explanation with no values in it.
    box.addView(u.mut(
        "Для динамичной музыки (тяжёлый рок, живые барабаны): приложение оставляет столько дБ " +
        "свободными, и бочка, бас, гроул бьют в полную силу, а не срезаются лимитером. " +
        "Звук станет тише — добери ручкой громкости магнитолы. 4–6 дБ обычно хватает; если " +
        "«Лимитер срезал» ниже всё время больше 2–3 дБ — прибавь запас."
    ))
    return box
}

/**
 * Defaults to true; the ✕ chip in the warning card writes false.
 */
fun MainActivity.flatWarn(): Boolean = uiPrefs().getBoolean("flatWarn", true)

/** Предупреждение «Звук плоский»: показывается, пока перепады громкости сжаты. */
fun MainActivity.flatCard(): View {
    // The card starts hidden. If the warning is disabled it returns without a live handler, so it
    // stays hidden until the page is built again.
    val card = u.card().apply { visibility = View.GONE }
    if (!flatWarn()) return card

    // The fold state persists under "flatFold" across rebuilds.
    var folded = uiPrefs().getBoolean("flatFold", false)
    // Passes an empty action; the real toggle is set with setOnClickListener below, once applyFold
    // exists.
    val toggle = u.chip(if (folded) "Подробнее ▾" else "Свернуть ▴", false) { }
    val head = u.row(8)
    head.addView(u.text(L.t("⚠ Звук плоский"), 15, C.text, true).apply { maxLines = 2 },
        u.lp(0, -2, 1f))
    head.addView(toggle)
    // Dismissing writes the preference and hides the card. The live handler also checks flatWarn()
    // on every tick, so the card cannot reappear.
    head.addView(u.chip("✕", false) {
        uiPrefs().edit().putBoolean("flatWarn", false).apply()
        card.visibility = View.GONE
        Tip.show(this,
            L.t("Предупреждение выключено. Вернуть — Настройки → Вид → «Предупреждение «Звук плоский»»"))
    })
    card.addView(head)

    val body = u.col(0, 6)
    val msg = u.text("", 13.5, C.text).also { body.addView(it) }
    val how = u.mut("").also { body.addView(it) }
    body.addView(u.text(L.t("Пресеты всей системы, которые не сплющивают (сначала покажут «было → станет»):"), 13, C.mut))
    val row = u.flow(6)
    // Each GENRES entry is a label and an id; the id is passed to tapAi.
    for ((label, id) in FlatFix.GENRES)
        row.addView(u.chip(label, false) {
            tapAi(id)
        })
    body.addView(row)
    card.addView(body)

    // Applies `folded` to both the body visibility and the toggle label; it is called once right
    // away to restore the saved state.
    fun applyFold() {
        body.visibility = if (folded) View.GONE else View.VISIBLE
        toggle.text = L.t(if (folded) "Подробнее ▾" else "Свернуть ▴")
    }

    toggle.setOnClickListener {
        folded = !folded
        uiPrefs().edit().putBoolean("flatFold", folded).apply()
        applyFold()
    }
    applyFold()

    // Когда звук перестал быть плоским, карточка держится ещё 10 тиков;
    // если обработка перестала идти — прячется сразу.
    var calmTicks = 0
    // The handler chains to the earlier one so existing live lines keep updating.
    val feedPrev = live
    live = {
        feedPrev?.invoke()
        val flat = FlatFix.flat()
        calmTicks = when {
            // While flat, each tick re-arms the counter to 10. After that, if FlatFix.live()
            // reports that processing has stopped, it drops to 0 at once; otherwise it counts 10,
            // 9, … 0 and the card hides on the tenth calm tick.
            flat -> 10
            calmTicks > 0 && !FlatFix.live() -> 0
            calmTicks > 0 -> calmTicks - 1
            else -> calmTicks
        }
        val shown = calmTicks > 0 && flatWarn()
        if (shown) {
            // Одно число держим здесь и в заголовке, чтобы оба не разъехались
            val crushed = (Procs.flatDb * 100).coerceIn(0.0, 100.0).toInt()
            // The causes from FlatFix are joined with "; " after the message, and the colon part
            // is left out when the list is empty.
            val names = FlatFix.causes(p)
            // The title repeats the percentage. For example, Procs.flatDb 0.374 gives 37, because
            // toInt truncates after clamping to 0..100.
            head.getChildAt(0).let {
                (it as TextView).text = L.t("⚠ Звук плоский") +
                    " · " + L.t("перепады сжаты до $crushed %")
            }
            // The %% in the pattern becomes a literal percent sign.
            msg.text = L.t("Перепады громкости записи (удары, припевы, тихие места) сейчас сжаты до %d %%".format(crushed)) +
                (if (names.isNotEmpty()) ": ${names.joinToString("; ")}" else "") + "."
            // The explanation differs depending on whether FlatFix.intended(p) treats the
            // compression as part of the chosen preset.
            how.text = L.t(if (FlatFix.intended(p))
                "Сжатие задумано пресетом (ночь, трасса, город, речь) — плотность там нужна. Хочется живее — выбери пресет ниже."
            else
                "Обычно так бывает, когда сжатие складывается из нескольких пресетов или подъёмы низа упираются в потолок. Пресет ниже меняет весь звук и не сплющивает.")
        }
        card.visibility = if (shown) View.VISIBLE else View.GONE
    }
    return card
}

/**
 * Limiter page: ceiling card, limiter card, car-radio card (the last two are added only when not
 * on headphones), then the trigger counter. Three optional live lines are chained onto `live`.
 */
fun MainActivity.limTab(): LinearLayout {
    val box = u.col(0, 12)
    val l = p.lim

    // ceilCard is shown only for the car setup; on headphones it is skipped.
    if (!p.hp()) box.addView(ceilCard())

    val card = paint(u.card(), "lim")
    execRow(card, "lim")
    // The switch only notifies the engine; the page is not rebuilt.
    card.addView(u.switch_(
        if (p.hp()) "Лимитер — защита от перегруза" else "Лимитер — защита магнитолы и динамиков",
        l.on, "Не даёт сигналу превысить потолок, без щелчков"
    ) { on -> l.on = on; Engine.changed() })

    val byEngine = Caps.who(p, "lim") == "engine"
    // The classic skin shows a SqueezeView; the modern skin gets a strip inside LimGraph further
    // down instead.
    if (byEngine && !Skin.modern)
        card.addView(SqueezeView(this, "lim"))
    val row = u.row(6)
    for (pre in LimPresets.list) {
        val title = HpLabels.name("lim", pre.id, pre.name)
        row.addView(u.chip(title, l.on && l.preset == pre.id) {
            // The "safe" preset is the only one that also drives p.bass.limOn: selecting it turns
            // the bass limiter on, and deselecting it turns that off. Other presets leave it as it
            // is.
            if (l.on && l.preset == pre.id) { l.on = false; if (pre.id == "safe") p.bass.limOn = false }
            else { l.apply(pre.id); if (pre.id == "safe") p.bass.limOn = true }
            Engine.changed(); show()
        })
    }
    card.addView(HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(row)
    })
    // The note appears only when l.preset matches a listed id; after a manual edit clears it, no
    // note is shown.
    LimPresets.list.find { it.id == l.preset }?.let {
        card.addView(u.note("${L.t(HpLabels.name("lim", it.id, it.name))}: ${L.t(HpLabels.about("lim", it.id, it.about))}", 1))
    }

    card.addView(u.switch_(
        "Сначала — лимитер низа", l.bassFirst,
        "Если пик получается из-за баса или бочки, убавляется только низ (ниже 140 Гц) — ровно настолько, чтобы влезть под потолок. Голос, гитары и тарелки на ударе не проседают и звук не «качается»; общий лимитер почти не работает. Уровень при этом не убавляется — запас не нужен."
    ) { on ->
        l.bassFirst = on
        // Changing this clears the preset id, so no chip stays lit for settings that no longer
        // match it.
        l.preset = ""
        Engine.changed(); show()
    })

    card.addView(u.switch_(
        "\uD83D\uDEE1 Не упираться в потолок", l.guard,
        "Если лимитер (или лимитер низа) начинает резать постоянно, а не только редкие пики, вход плавно убавляется — звук остаётся живым и объёмным, бас не съедается. Выключи, если хочешь созна" +
        "тельно упереться в потолок (плотно, «радийно»)."
    ) { on ->
        l.guard = on; Engine.changed(); show()
    })
    // This note is shown whenever p.softCeil() holds, whatever the guard switch says.
    if (p.softCeil())
        card.addView(u.mut("Сейчас включён «Режим мягкого звука» — «Не упираться в потолок» не действует, мягкость лимитера всегда включена."))
    // Живая строка: насколько защита сейчас убавила вход
    if (l.guard && l.on) {
        val red = u.mut("")
        card.addView(red)
        val prev = live
        live = {
            prev?.invoke()
            red.text = if (Procs.guardDb < 0.05) L.t("Сейчас: лимитер ловит только пики")
                else L.t("Сейчас убавлено на входе:") + " %.1f ".format(Procs.guardDb).replace('.', ',') + L.t("дБ")
        }
    }
    // This warning about the radio amplifier applies to the car setup only.
    if (!p.hp()) {
        card.addView(u.mut("Лимитер и «Не упираться в потолок» берегут от цифрового перегруза, но не от перегруза усилителя магнитолы: если динамики хрипят рано — опусти «Громкость DSP» (вкладка «Громкость») на 3–6 дБ, а громкость добавь ручкой магнитолы."))
    }

    // The graph is 190 dp on wide screens and 210 dp otherwise, plus 100 dp when the engine owns
    // limiting; for example, a narrow screen with the engine gives 310 dp.
    if (Skin.modern) {
        val g = LimGraph(this)
        g.lim = l
        g.spec = if (byEngine || Caps.engine(p)) SqueezeStrip("lim") else null
        g.onEdit = { flush ->
            eqApply(flush)
            if (flush) show() else u.syncSliders(g.rootView)
        }
        card.addView(g, u.lp(-1, u.dp((if (isWide()) 190 else 210)
            + (if (byEngine) 100 else 0))))
        card.addView(u.mut(
            if (l.on) "График можно тянуть пальцем: полка — потолок, наклонная линия — усиление на входе."
            else "Включи лимитер — и график можно будет править пальцем."))
    }
    // Ручная правка снимает выбранный пресет
    val touch = { flush: Boolean -> l.preset = ""; eqApply(flush) }
    // As on the compressor page, the ceiling and drive sliders get a reading lambda; the other
    // limiter sliders do not.
    card.addView(u.slider("Потолок", -12.0, 0.0, 0.5, l.ceil, { "%.1f дБ".format(it) },
        { l.ceil }) { v, flush -> l.ceil = v; touch(flush) })
    card.addView(u.slider("Усиление на входе (громче)", 0.0, 12.0, 0.5, l.drive,
        { if (it < 0.05) "выкл" else "+%.1f дБ".format(it) }, { l.drive })
        { v, flush -> l.drive = v; touch(flush) })
    card.addView(u.mut("Поднимает всю песню, а лимитер не даёт пикам выйти за потолок — тихие записи становятся громче без хрипа. Больше +6 дБ — звук плотный, но плоский."))
    card.addView(u.switch_("Мягкое ограничение пиков", l.softOn,
        "Короткие пики (удар малого барабана) не давятся усилением, а плавно скругляются — громче и теплее, без «проседаний» звука. Выключи — пики режутся строго по потолку."
    ) { on -> l.softOn = on; Engine.changed(); show() })
    // The softness slider exists only while soft limiting is on; below 0.02 it reads "выкл".
    if (l.softOn)
        card.addView(u.slider("Мягкость", 0.0, 1.0, 0.05, l.soft,
            { if (it < 0.02) "выкл" else "${(it * 100).roundToInt()} %" }) { v, flush ->
            l.soft = v; touch(flush)
        })
    card.addView(u.slider("Отпускание", 10.0, 500.0, 5.0, l.rel, { "${it.toInt()} мс" }) { v, flush ->
        l.rel = v; touch(flush)
    })
    // Hold below 0.5 ms reads "выкл".
    card.addView(u.slider("Удержание", 0.0, 50.0, 1.0, l.hold,
        { if (it < 0.5) "выкл" else "${it.toInt()} мс" }) { v, flush -> l.hold = v; touch(flush) })
    card.addView(u.mut("После пика усиление ждёт это время и только потом возвращается — на басу звук не «дрожит»."))
    card.addView(u.slider("Просмотр вперёд (без щелчков)", 1.0, 10.0, 0.5, l.look,
        { "%.1f мс".format(it) }) { v, flush -> l.look = v; touch(flush) })
    card.addView(u.switch_("Пики между сэмплами (True Peak)", l.tp,
        if (p.hp())
            "Настоящая волна на выходе бывает выше, чем цифры в записи (до +3 дБ на верхах) — Bluetooth-кодек и наушники хрипят, хотя «по цифрам» всё чисто. Лимитер видит и такие пики."
        else
            "Настоящая волна на выходе бывает выше, чем цифры в записи (до +3 дБ на верхах) — усилитель магнитолы хрипит, хотя «по цифрам» всё чисто. Лимитер видит и такие пики."
    ) { on -> l.tp = on; Engine.changed() })
    // The resetLim reset is pushed to the engine, and the page is rebuilt.
    card.addView(u.btn("↩ Как на сайте") { p.resetLim(); Engine.changed(); show() })
    box.addView(card)

    // The card is always built but added only when not on headphones; see the check before the
    // counter card.
    val radio = u.card()
    radio.addView(u.h("Перегрузка по громкости ТВОЕЙ магнитолы"))
    // The working range shown ends two steps below the clipping step.
    radio.addView(u.mut("Шкала 0–${p.radioMax}, хрип с ${p.radioClip} (с сайта «Моя магнитола» или выстави сам ниже). Рабочая — до ${p.radioClip - 2}."))
    // Narrowing the scale pulls radioClip down with it. Engine.changed and show() run only on
    // flush, so the clip slider's maximum, which is taken from radioMax at build time, updates
    // after release.
    radio.addView(u.slider("Шкала громкости магнитолы (максимум)", 15.0, 60.0, 1.0,
        p.radioMax.toDouble(), { it.toInt().toString() }) { v, flush ->
        p.radioMax = v.toInt()
        // Сузили шкалу — граница хрипа не может остаться выше неё
        if (p.radioClip > p.radioMax) p.radioClip = p.radioMax
        if (flush) { Engine.changed(); show() }
    })
    // The upper bound is p.radioMax as it was when this page was built.
    radio.addView(u.slider("Хрип начинается с деления", 5.0, p.radioMax.toDouble(), 1.0,
        p.radioClip.toDouble(), { it.toInt().toString() }) { v, flush ->
        p.radioClip = v.toInt()
        if (flush) { Engine.changed(); show() }
    })
    radio.addView(u.mut("Эти два числа ничего не режут в звуке — это подсказка по шкале громкости. Динамику съедает лимитер, когда в него упираются пики; против этого — «Запас под динамику» ниже."))
    radio.addView(dynHeadSlider())
    // A chip is in use if it does either EQ or effects right now; chipBoost is the largest boost
    // it would apply.
    val chip = p.eqChipNow() || p.chipFxNow()
    val chipBoost = p.chipBoostDb()
    radio.addView(u.switch_(
        "Запас под эквалайзер чипа", p.chipHead,
        L.t("Выкл (обычно): чип только вырезает — все подъёмы эквалайзера и бас-буст делает приложение до лимитера: чип не перегружается (нет треска), громкость та же. Вкл: все подъёмы и бас-буст делает чип, а звук приходит в него тише ровно на самый большой подъём — прибавь громкость магнитолы.")
    ) { on -> p.chipHead = on; Engine.changed(); show() })
    // Three cases: no chip in use, chip with no boosts, or chip with boosts. For example,
    // chipBoost 4.5 with p.chipHead on reads "+4.5 дБ → звук в чип −4.5 дБ".
    val chipNote = when {
        !chip -> L.t("Сейчас эквалайзер и бас-буст делает не чип — запас не нужен и не работает.")
        chipBoost < 0.05 -> L.t("Подъёмов в чипе сейчас нет — запас 0 дБ.")
        else -> L.t("Самый большой подъём в чипе:") + " +%.1f ".format(chipBoost) + L.t("дБ") +
            if (p.chipHead) " → " + L.t("звук в чип") + " −%.1f ".format(chipBoost) + L.t("дБ")
            else " · " + L.t("остальное — приложение до лимитера")
    }
    val chipLine = u.mut(chipNote, 12.5).also { it.visibility = View.VISIBLE }
    radio.addView(chipLine)
    radio.addView(VolumeBar(this).apply { max = p.radioMax; clip = p.radioClip }, u.lp(-1, u.dp(110)))
    // gain sums the EQ maximum, pre-gain and headroom; the safe step sits three below the clip
    // step. Example: radioClip 30 and radioMax 40 give notes for 27/40, 29/40 and 30/40. With gain
    // 2.0 the first note adds a margin of 1.0 dB (−2.0 + 3).
    val gain = p.sumMax() + p.preGain + p.headDb()
    val safe = p.radioClip - 3
    val hint = p.radioMax
    radio.addView(u.note("✔ На $safe/$hint с текущим EQ — чисто" +
        (if (gain > 0.0) ", но запас всего ${"%.1f".format(-gain + 3)} дБ" else ""), 1))
    radio.addView(u.note("⚠ На ${p.radioClip - 1}/${p.radioMax} лимитер будет работать постоянно — звук станет «плоским».", 2))
    radio.addView(u.note("✖ На ${p.radioClip}/${p.radioMax} и выше — хрип магнитолы, даже с лимитером. Убавь бас или громкость.", 3))
    if (!p.hp()) box.addView(radio)

    // The counter card is added for every setup, including headphones.
    val cnt = u.card()
    val hits = u.kv("Срабатываний (наш движок)", "—")
    cnt.addView(hits)
    box.addView(cnt)
    val cntPrev = live
    // Shows the trigger count and the largest cut. The bass limiter cut is appended only when
    // bassFirst is on, and without the app's own EQ a fixed text is shown instead.
    live = {
        cntPrev?.invoke()
        (hits.getChildAt(1) as TextView).text =
            if (Engine.internalEq()) "${Procs.limHits} · макс. −${"%.1f".format(Procs.limCut)} дБ" +
                (if (p.lim.bassFirst) " · ${L.t("низ")} −${"%.1f".format(Procs.bassLimCut)} ${L.t("дБ")}" else "")
            else "считает Android (общий выход)"
    }
    return box
}

/** Компрессор и лимитер одного канала: пресеты, тумблеры и ползунки. */
fun MainActivity.dynCard(cr: Corner, refill: () -> Unit): View {
    // Per-channel card. Switches and preset chips call refill() rather than show(); sliders only
    // call eqApply, so the page is not rebuilt while dragging.
    val box = u.card()
    box.addView(u.text("Компрессор и лимитер канала", 14, C.text, true))

    // Подсвечен пресет, который звучит сейчас; оба выключены — «off»
    val row = u.row(6)
    // With both processors off, the chip whose id is "off" is lit. Tapping the lit chip applies
    // "off"; any other chip applies its own id.
    val active = if (cr.cOn || cr.lOn) cr.dynP else "off"
    for (pr in ChanDynPresets.list)
        row.addView(u.chip(pr.name, active == pr.id) {
            val to = if (active == pr.id) "off" else pr.id
            ChanDynPresets.apply(cr, to)
            Engine.changed(); refill()
        })
    box.addView(HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(row)
    })

    // Toggling rebuilds through refill so the slider block below appears or disappears; dynP is
    // cleared so no preset chip stays lit.
    box.addView(u.switch_("Компрессор канала", cr.cOn, null) {
        cr.cOn = it; cr.dynP = ""; Engine.changed(); refill()
    })
    if (cr.cOn) {
        // The channel threshold reaches down to −50 dB, further than the main compressor's −40.
        box.addView(u.slider("Порог", -50.0, 0.0, 1.0, cr.cThr, { "%.0f дБ".format(it) })
            { v, flush -> cr.cThr = v; cr.dynP = ""; eqApply(flush) })
        box.addView(u.slider("Степень", 1.0, 10.0, 0.5, cr.cRat, { "%.1f:1".format(it) })
            { v, flush -> cr.cRat = v; cr.dynP = ""; eqApply(flush) })
        box.addView(u.slider("Атака", 1.0, 100.0, 1.0, cr.cAtt, { "${it.toInt()} мс" })
            { v, flush -> cr.cAtt = v; cr.dynP = ""; eqApply(flush) })
        box.addView(u.slider("Спад", 20.0, 1000.0, 10.0, cr.cRel, { "${it.toInt()} мс" })
            { v, flush -> cr.cRel = v; cr.dynP = ""; eqApply(flush) })
        box.addView(u.slider("Компенсация громкости", 0.0, 12.0, 0.5, cr.cPost,
            { "+%.1f дБ".format(it) }) { v, flush -> cr.cPost = v; cr.dynP = ""; eqApply(flush) })
    }
    box.addView(u.switch_("Лимитер канала", cr.lOn, "Динамик этого канала не получит сигнал выше потолка") {
        cr.lOn = it; cr.dynP = ""; Engine.changed(); refill()
    })
    if (cr.lOn) {
        box.addView(u.slider("Потолок", -12.0, 0.0, 0.5, cr.lCeil, { "%.1f дБ".format(it) })
            { v, flush -> cr.lCeil = v; cr.dynP = ""; eqApply(flush) })
        // The release slider is offered only for the car setup; on headphones it is not shown.
        if (!p.hp())
            box.addView(u.slider("Отпускание", 10.0, 500.0, 5.0, cr.lRel, { "${it.toInt()} мс" })
                { v, flush -> cr.lRel = v; cr.dynP = ""; eqApply(flush) })
    }
    return box
}
