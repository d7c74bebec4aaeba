/*
 * Builds the equalizer tab: a graph card with the band editor, cards for mode, phase and band
 * count, Precise Volume loading, presets, and a headroom card. Most controls write into a.p and
 * then call Engine.changed(), and many also call a.show(), which rebuilds the whole tab; drag and
 * slider updates go through eqApply instead. The graph view keeps its own arrays (values, dsp,
 * car, pv), which loadEq refills from a.p after every edit. The headroom note is refreshed through
 * a callback chained onto a.live. The top-level panel flag keeps its state across rebuilds.
 */
package app.velrerel

import android.content.ClipboardManager
import android.graphics.Color
import android.text.SpannableString
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

// ─────────────────────────────────────────────────────────────────────
//  ВКЛАДКА «ЭКВАЛАЙЗЕР»
// ─────────────────────────────────────────────────────────────────────

val HIDDEN_STYLES = setOf("base", "loud")

// Раскрыты ли панели-выпадашки на этой вкладке.
var dqPanelOpen = false
/**
 * Top-level, so it survives a.show() rebuilding the tab. When true, the presets body sits inside
 * the graph card and the separate «Пресеты» card further down is not built.
 */
var eqPanelOpen = false

/**
 * Passes the band's total target gain to Params. The drag handler sets quick to !done, and the tap
 * dialog leaves it false.
 */
fun MainActivity.setEqTotal(fq: DoubleArray, i: Int, v: Double, quick: Boolean = false) {
    p.setEqTotal(fq, i, v, quick)
}

// Готовое значение — сразу в движок; промежуточные — не чаще раза в 120 мс.
fun MainActivity.eqApply(done: Boolean) {
    // A final value reaches the engine at once. Intermediate values are coalesced: the first one
    // sets eqPending and posts Engine.changed(false) 120 ms later, and later calls in that window
    // return early. A done call does not cancel a pending post, so a trailing
    // Engine.changed(false) can still run after it.
    if (done) {
        Engine.changed()
        return
    }
    if (eqPending) return
    eqPending = true
    h.postDelayed({
        eqPending = false
        Engine.changed(false)
    }, 120L)
}

/**
 * Returns a fresh column on every call. The callbacks below capture n, fq and the views, so they
 * only stay valid until the next a.show().
 */
fun MainActivity.eqTab(): LinearLayout {
    val a = this
    val v = a.u.col(0, 12)
    v.addView(a.toneCard())

    val eqCard = a.paint(a.u.card(), "eq")
    eqCard.addView(a.u.row(6).apply {
        // Russian plural for the band count. n%10 == 1 (except 11) gives «полоса», n%10 in 2..4
        // (except 12..14) gives «полосы», anything else gives «полос». For example 21 gives
        // полоса, 22 gives полосы, 11 and 16 give полос.
        addView(a.u.h("Эквалайзер — ${a.p.nBands} " +
            if (a.p.nBands % 10 == 1 && a.p.nBands != 11) "полоса" else
                if (a.p.nBands % 10 in 2..4 && a.p.nBands !in 12..14) "полосы" else "полос")
            .apply { setPadding(0, 0, 0, 0) },
            a.u.lp(0, -2, 1f))
    })

    // В стиле modern настройки — отдельной карточкой; иначе всё в одной.
    val card = if (Skin.modern) a.u.card().apply {
        addView(a.u.h("Настройки эквалайзера"))
    } else eqCard

    // In headphone mode (hp()) the car-stereo EQ choice and its explanation are left out; only the
    // headphone note is shown.
    if (!a.p.hp()) card.addView(a.u.text("EQ магнитолы", 13.5, C.mut))
    // Each segment flips useDsp, pushes it to the engine and rebuilds, so the explanation text
    // below always matches the current mode.
    if (!a.p.hp()) card.addView(a.segs(listOf(
        Triple("Стоит в магнитоле", !a.p.useDsp) {
            a.p.useDsp = false; Engine.changed(); a.show() },
        Triple("Делает приложение", a.p.useDsp) {
            a.p.useDsp = true; Engine.changed(); a.show() }
    )))
    if (a.p.hp()) card.addView(a.u.mut(
        "🎧 Наушники: здесь свой эквалайзер — поверх коррекции AutoEQ."))
    if (!a.p.hp()) card.addView(a.u.mut(
        (if (a.p.useDsp) "Приложение делает и EQ магнитолы с сайта (как его считает сайт — колокола с их Q и бас-буст), и Precise Volume поверх. В самой магнитоле EQ должен быть ровным, иначе он сложится дважды. "
        else "EQ магнитолы стоит в самой магнитоле — приложение его НЕ повторяет (иначе дважды — «бочка»). Здесь только Precise Volume и твоя правка — они ложатся поверх магнитолы, как на сайте. ") +
        "Жёлтая линия — что получится в машине: магнитола + приложение. Тяни полосу — звук меняется сразу, тап — точное число. " +
        (if (a.p.siteEqName.isNotEmpty()) "Стиль на сайте: «${a.p.siteEqName}»." else "Сайт ещё не прислал настройки — открой вкладку «Сайт».")))

    // Turning the chip EQ on clears eqLin, and choosing linear phase clears eqChip, so the two can
    // never be on together. Turning the chip off does not bring eqLin back.
    if (a.chipOk() && !a.p.hp()) card.addView(a.u.switch_(
        "Эквалайзер — чипом магнитолы",
        a.p.eqChip,
        "Твоя кривая уходит в эквалайзер чипа AK7604 (16 или 40 полос, " +
        "шаг 1 дБ, ±12 дБ). Чип считает её уже после громкости — как родная " +
        "обработка: подъёмам не нужен запас, лимитер их не трогает. " +
        "Эквалайзеры каналов и всё остальное — по-прежнему в приложении."
    ) {
        a.p.eqChip = it
        if (it) a.p.eqLin = false
        Engine.changed(); a.show()
    })

    // Если линейная фаза включена, но здесь недоступна — объясняем почему.
    if (!a.p.direct) Caps.why(a.p, "lin")?.let { why ->
        if (a.p.eqLin) card.addView(
            a.u.note("⚠ " + L.t(why) + " " + L.t(Caps.where(a.p)), 2))
    }

    // Фаза EQ. Чип и линейная фаза взаимоисключающие.
    if (!a.p.direct) {
        // The phase choice is hidden entirely when p.direct is set.
        card.addView(a.u.text("Фаза EQ", 13.5, C.mut))
        card.addView(a.segs(listOf(
            Triple("Обычная", !a.p.eqLin) { a.p.eqLin = false; Engine.changed(); a.show() },
            Triple("Линейная фаза", a.p.eqLin) {
                a.p.eqLin = true
                a.p.eqChip = false
                Engine.changed(); a.show()
            }
        )))
    }
    if (!a.p.direct) card.addView(a.u.mut(
        if (a.p.eqLin) if (a.p.hp())
            "Обычный EQ чуть сдвигает частоты по времени там, где меняет их громкость. Здесь та же кривая, но все частоты идут вместе — атака барабанов и струн чётче. Цена: звук задерживается на 0,09 с — для музыки незаметно, а видео чуть отстаёт: для видео выключи."
        else "Обычный EQ (как в любой магнитоле) чуть сдвигает частоты по времени там, где меняет их громкость. Здесь та же кривая, но все частоты идут вместе — атака барабанов и струн чётче. Цена: звук задерживается на 0,09 с — для музыки незаметно, а видео чуть отстаёт: для видео выключи."
        else if (a.p.hp())
            "Обычная — без задержки. «Линейная фаза» — та же кривая без фазовых сдвигов (задержка 0,09 с)."
        else "Обычная — как в любой магнитоле, без задержки. «Линейная фаза» — та же кривая без фазовых сдвигов (задержка 0,09 с)."
    ))

    // When this is on, dynEqCard() is appended after the graph and settings cards.
    card.addView(a.u.switch_("Динамический EQ", a.p.eqDyn,
        if (a.p.eqDyn)
            "Кривая эквалайзера остаётся как есть (и с линейной фазой тоже), а поверх неё работают полосы, которые меняются сами по ходу музыки — гул, шипящие, удар 808 у потолка убираются только в тот момент, когда они есть; в тихих местах можно добавить бас и воздух. Пресеты и живой график — в карточке «Динамический эквалайзер»."
        else "Поверх кривой — полосы, которые сами меняются по ходу музыки. Работает и с обычной, и с линейной фазой."
    ) { a.p.eqDyn = it; Engine.changed(); a.show() })

    // Размер
    val bandsRow = a.u.row(6)
    bandsRow.addView(a.u.text("Полос", 13.5, C.mut),
        a.u.lp(0, -2, 1f))
    // The value is not clamped here, and the same goes for the + button. Any range limit is left
    // to setBands.
    bandsRow.addView(a.u.btn("−") { a.p.setBands(a.p.nBands - 1); Engine.changed(); a.show() })
    bandsRow.addView(a.u.text("${a.p.nBands}", 16, C.text, true)
        .apply { setPadding(a.u.dp(6),0,a.u.dp(6),0) })
    bandsRow.addView(a.u.btn("+") { a.p.setBands(a.p.nBands + 1); Engine.changed(); a.show() })
    card.addView(bandsRow)
    // A segment lights up only when nBands equals it exactly. Counts reached with ± that are not
    // in this list leave no segment active.
    card.addView(a.segs(listOf(10, 15, 16, 20, 31, 32).map { n ->
        Triple(n.toString(), a.p.nBands == n) { a.p.setBands(n); Engine.changed(); a.show() }}))

    // График
    val n = a.p.nBands
    // fq holds the band frequencies for the current count. Any count change rebuilds the tab, so
    // the closures below never see an outdated n.
    val fq = a.p.fN()

    val edit = EqView(a, fq)
    val hp = a.p.hp()

    // values — сайт + правка, dsp — EQ магнитолы (у наушников — их коррекция),
    // car — что выйдет в итоге, pv — Precise Volume.
    fun loadEq() {
        // values is the site curve at the band plus the user offset. dsp is the ISO31 curve
        // interpolated at the band: the headphone correction in hp mode, otherwise the site's car
        // EQ. car adds dsp unless useDsp is on and not hp. For example, with values 2 and dsp 3,
        // car is 2 when the app does the car EQ and 5 otherwise.
        for (i in 0 until n) {
            edit.values[i] = a.p.siteAt(fq[i]) + a.p.userN[i]
            edit.dsp[i] = Params.interpLog(ISO31, if (hp) a.p.hpEq else a.p.siteDsp, fq[i])
            edit.car[i] = edit.values[i] + (if (a.p.useDsp && !hp) 0.0 else edit.dsp[i])
            edit.pv[i] = if (a.p.usePv) Params.interpLog(ISO31, a.p.sitePv, fq[i]) + a.p.pvShift() else 0.0
        }
        edit.invalidate()
    }

    // This fill must come before the bass overlay, because bassVis reads edit.car.
    loadEq()

    // The bass overlay is derived per band from car, so it is recomputed after every edit. It is
    // null when bass is off.
    edit.bass = if (a.p.bass.on)
        Array(n) { i -> a.p.bassVis(fq[i], edit.car[i]) } else null

    // gain is the band's new total. Params stores it, and then the arrays and overlay are refilled
    // from Params, so the graph shows what Params actually kept.
    edit.onChange = { i, gain, done ->
        a.setEqTotal(fq, i, gain, !done)
        loadEq()
        edit.bass = if (a.p.bass.on)
            Array(n) { k -> a.p.bassVis(fq[k], edit.car[k]) } else null
        edit.invalidate()
        a.eqApply(done)
    }

    // Тап по полосе — ввод точного значения.
    edit.onTap = { i ->
        val input = a.u.number(a.p.siteAt(fq[i]) + a.p.userN[i]) { }
        AppAlert(a)
            .setTitle(L.t("Полоса ${i+1} · ${fq[i].roundToInt()} Гц, дБ"))
            .setView(input)
            .setPositiveButton("OK") { _,_ ->
                input.text.toString().replace(',', '.').toDoubleOrNull()?.let {
                    // Commas are accepted as the decimal mark, and text that does not parse is
                    // ignored. The value is clamped to ±12: "-3,5" gives -3.5 and "20" gives 12.
                    // The engine is updated directly, without throttling.
                    a.setEqTotal(fq, i, it.coerceIn(-12.0, 12.0))
                    Engine.changed()
                    loadEq()
                    edit.bass = if (a.p.bass.on)
                        Array(n) { k -> a.p.bassVis(fq[k], edit.car[k]) } else null
                    edit.invalidate()
                }
            }
            .setNegativeButton(L.t("Отмена"), null)
            .show()
    }

    // Ширина — по числу полос: 46 dp на полосу, но не уже экрана за вычетом
    // полей; если не влезает — горизонтальная прокрутка.
    val fit = a.resources.displayMetrics.widthPixels -
        a.u.dp(if (a.isWide()) 208 else 108)
    // Both sides are in pixels. With 31 bands the graph is 1426 dp wide and scrolls. With 10
    // bands, 460 dp can be narrower than fit, and then the graph stretches to fit and does not
    // scroll.
    val graphW = maxOf(a.u.dp(n * 46), fit)
    val sc = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = true }
    val graphFrame = FrameLayout(a).apply {
        addView(edit, FrameLayout.LayoutParams(graphW, a.u.dp(280)))
    }
    // Оси по краям — вне прокрутки.
    val chart = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(EqAxis(a), LinearLayout.LayoutParams(a.u.dp(24), a.u.dp(280)))
        addView(sc, LinearLayout.LayoutParams(0, a.u.dp(286), 1f))
        addView(EqAxis(a, right = true), LinearLayout.LayoutParams(a.u.dp(24), a.u.dp(280)))
    }
    sc.addView(graphFrame, FrameLayout.LayoutParams(graphW, a.u.dp(280)))
    eqCard.addView(chart, a.u.lp(-1, a.u.dp(286)))

    val hint = a.u.mut("")
    // Non-breaking spaces keep each arrow attached to its neighbouring word when the hint wraps.
    hint.text = SpannableString(L.t("← листай полосы пальцем вбок · тяни полосу вверх-вниз →")
        .replace("← ", "←\u00a0").replace(" →", "\u00a0→"))
    hint.visibility = View.VISIBLE
    eqCard.addView(hint)

    val legend = a.u.row(14)
    legend.addView(a.u.text(
        if (hp) "┅ коррекция наушников" else "┅ EQ магнитолы", 12, C.acc))
    legend.addView(a.u.text(
        if (hp) "━ в ушах" else "━ в машине", 12, C.yel))
    legend.addView(a.u.text("▮ итог в движке", 12, C.text))
    eqCard.addView(legend)

    a.bassLegend()?.let { eqCard.addView(it) }

    val phaseRow = a.u.row(6)
    phaseRow.addView(a.u.text("Precise Volume:", 13.5, C.mut))
    phaseRow.addView(a.u.chip("Как в приложении (±)", a.p.pvNorm) {
        a.p.pvNorm = true; Engine.changed(); a.show() })
    phaseRow.addView(a.u.chip("Как в файле AutoEQ (в минус)", !a.p.pvNorm) {
        a.p.pvNorm = false; Engine.changed(); a.show() })
    eqCard.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(phaseRow) })
    eqCard.addView(a.u.flow(6).apply {
        addView(a.u.btn("📋 " + L.t("Вставить кривую Precise Volume")) { pvPasteClick(a, it) })
        addView(a.u.btn("↺ " + L.t("Встроенная кривая")) { pvBuiltinClick(a, it) }) })

    // Toggles the flag and rebuilds the tab. The block before the presets card then avoids showing
    // the body twice.
    eqCard.addView(a.u.btn(if (eqPanelOpen) "✨ Пресеты эквалайзера ▴" else "✨ Пресеты эквалайзера ▾") {
        eqPanelOpen = !eqPanelOpen; a.show() })
    if (eqPanelOpen) eqCard.addView(a.eqPresetsBody())

    val eqBtns = a.u.row(8)
    eqBtns.addView(a.u.btn("↩ Как на сайте") { a.p.resetEq(); Engine.changed(); a.show() })
    // Only switches tabs and blanks the page's __csbLast value; nothing in Params changes here.
    eqBtns.addView(a.u.btn("⇩ Взять с сайта заново") {
        a.go("site"); a.site?.evaluateJavascript("window.__csbLast='';",null) })
    eqCard.addView(eqBtns)

    v.addView(eqCard)
    // The two cards differ only in the modern skin, where settings go in a second card below the
    // graph.
    if (card !== eqCard) v.addView(card)

    if (a.p.eqDyn) v.addView(a.dynEqCard())

    // When the presets panel is open above, the body is not shown a second time.
    if (!eqPanelOpen) {
        val presets = a.u.card()
        presets.addView(a.u.h("Пресеты"))
        presets.addView(a.eqPresetsBody())
        v.addView(presets)
    }

    // Запас под подъём EQ и общий уровень перед обработкой.
    val head = a.u.card()
    // headDb() is shown negated with a sign, so a highest band of +3 is printed as -3.0.
    head.addView(a.u.switch_("Запас под подъём EQ (авто)", a.p.autoHead,
        "Выкл (обычно): подняла полоса — эта частота стала громче, пики ловит лимитер, а «Громкость как у оригинала» не даёт EQ в минусе сделать звук тише. Вкл: перед эквалайзером всё опускается на самую высокую полосу (" + String.format("%+.1f", -a.p.headDb()) + " дБ), перед компрессором возвращается — громкость та же, поднятая полоса громче; меняется только то, какой уровень видит «Бас»."
    ) { a.p.autoHead = it; Engine.changed(); a.show() })
    // Range ±12 dB in 0.5 dB steps. Changes go through eqApply rather than Engine.changed()
    // directly.
    head.addView(a.u.slider(
        if (a.p.autoHead) "Подстройка уровня поверх авто" else "Общий уровень перед обработкой (запас от перегрузки)",
        -12.0, 12.0, 0.5, a.p.preGain, { String.format("%+.1f дБ", it) }
    ) { nv, live -> a.p.preGain = nv; a.eqApply(live) })
    val mx = a.p.sumMax()
    // Only shown with auto headroom off and the highest summed band more than 1 dB below zero.
    if (mx < -1.0 && !a.p.autoHead) head.addView(a.u.mut(
        "Итог EQ ниже нуля — звук тише, но форма та же: её задаёт разница между полосами. Громкость возвращает общий уровень. Самая высокая полоса сейчас " +
        String.format("%+.1f", mx) + " дБ."))
    if (!a.p.autoHead) head.addView(a.u.btn(
        "⇧ Поднять уровень: самая высокая полоса — к 0 дБ") {
        // Rounds -mx - 0.5 to the nearest 0.5 dB, then clamps it to ±12. For mx = -3.2: 2.7 → ×2 =
        // 5.4 → 5 → 2.5 dB, which leaves the top band at -0.7. If mx is above zero, the result is
        // negative; for mx = 1.0 it gives -1.5.
        a.p.preGain = ((-mx - 0.5) * 2).roundToInt() / 2.0
        a.p.preGain = a.p.preGain.coerceIn(-12.0, 12.0)
        Engine.changed(); a.show() })
    val note = a.u.note("", 1); head.addView(note)
    // Запас до перегрузки пересчитывается вживую, поверх прежнего обработчика.
    val prevSite = a.live
    // Wraps whatever a.live held and calls it first, so the earlier handler keeps running. over =
    // -(sumMax + preGain + headDb); for example 3 + (-4) + 0 gives 1.0 dB of headroom. The peak
    // band is searched over the 31 ISO31 indices, whatever the current band count.
    a.live = {
        prevSite?.invoke()
        val over = -(a.p.sumMax() + a.p.preGain + a.p.headDb())
        val peak = (0..30).maxBy { a.p.sum(it) }
        val hp = a.p.hp()
        if (over >= 0.0) {
            // A non-negative over gives the green message. Outside headphone mode it also names
            // the stereo volume step, radioClip - 2 out of radioMax.
            note.text = L.t(if (hp)
                "✔ Запас до перегрузки " + String.format("%.1f", over) + " дБ — чисто на любой громкости."
            else
                "✔ Запас до перегрузки " + String.format("%.1f", over) + " дБ — чисто на любой громкости до " +
                (a.p.radioClip - 2) + "/" + a.p.radioMax + ".")
            note.setTextColor(Color.parseColor("#9FF0C9"))
        } else {
            // A negative over names the worst ISO31 band and suggests lowering the level by -over;
            // for example over = -3 suggests 3.0 dB.
            note.text = L.t(if (hp)
                "⚠ Полоса " + (peak + 1) + " (" + ISO31[peak].toInt() + " Гц, " + String.format("%+.1f", a.p.sum(peak)) +
                ") выше 0 дБ — на большой громкости звук может перегрузиться. Лимитер подстрахует, но лучше убавь «Общий уровень» на " +
                String.format("%.1f", -over) + " дБ."
            else
                "⚠ Полоса " + (peak + 1) + " (" + ISO31[peak].toInt() + " Гц, " + String.format("%+.1f", a.p.sum(peak)) +
                ") перегрузит магнитолу ближе к " + (a.p.radioClip - 2) + "/" + a.p.radioMax +
                ". Лимитер подстрахует, но лучше убавь «Общий уровень» на " +
                String.format("%.1f", -over) + " дБ.")
            note.setTextColor(Color.parseColor("#F6D58A"))
        }
    }
    v.addView(head)
    // In the modern skin this card is not added here.
    if (!Skin.modern) v.addView(a.enhanceCard())
    return v
}

/**
 * Opens a dialog to paste a GraphicEQ-style curve. The clipboard is read inside runCatching, so a
 * missing service, an empty clip with no item 0, or a read refusal just leaves the field empty.
 */
private fun pvPasteClick(a: MainActivity, it: View) {
    val input = EditText(a).apply {
        hint = "GraphicEQ: 20 -8.0; 25 -7.0; 32 -5.5; …"; setTextColor(C.text)
        setHintTextColor(C.mut); minLines = 3; setTextSize(13f) }
    // Если в буфере обмена уже похожий на GraphicEQ текст — подставляем его.
    runCatching {
        val cb = a.getSystemService(ClipboardManager::class.java)
        val text = cb?.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        // Prefills only when the text contains digits, whitespace and then an optional minus and a
        // digit. "20 -8.0" matches.
        if (Regex("\\d+\\s+-?\\d").containsMatchIn(text)) input.setText(text)
    }
    AppAlert(a)
        .setTitle(L.t("Кривая Precise Volume"))
        .setMessage(L.t("Вставь текст из Precise Volume (Auto EQ → экспорт) или из файла GraphicEQ. Если текст уже скопирован — он подставлен."))
        .setView(input)
        .setPositiveButton("OK") { _,_ ->
            val n = a.p.pvFromText(input.text.toString())
            // pvFromText returns how many points it parsed. Zero leaves usePv untouched and shows
            // the error tip.
            if (n > 0) {
                a.p.usePv = true; Engine.changed()
                Tip.show(a, L.t("Загружено точек:") + " $n"); a.show()
            } else Tip.show(a,
                L.t("Не похоже на GraphicEQ: нужны пары «частота усиление»"), true)
        }
        .setNegativeButton(L.t("Отмена"), null)
        .show()
}

/**
 * Clears the pasted source and zeroes sitePv before pvBuiltin() fills it, then blanks the page's
 * __csbLast and rebuilds.
 */
private fun pvBuiltinClick(a: MainActivity, it: View) {
    // Вернуть встроенную кривую
    a.p.pvSrc = ""
    a.p.sitePv.fill(0.0); a.p.pvBuiltin()
    a.site?.evaluateJavascript("window.__csbLast='';",null)
    Engine.changed(); a.show()
}

// Переключатель из сегментов одинаковой ширины: Triple(label, active, onClick).
fun MainActivity.segs(items: List<Triple<String, Boolean, () -> Unit>>): View {
    // Every segment gets width 0 with weight 1, so they split the row equally however long the
    // labels are.
    val a = this
    val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
    items.forEachIndexed { i, (label, active, click) ->
        row.addView(
            (a.u.chip(label, active) { _ -> click() } as TextView).apply {
                // The chip's minimum widths are cleared, so the weights alone decide the width.
                minWidth = 0; minimumWidth = 0
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(a.u.dp(4), paddingTop, a.u.dp(4), paddingBottom)
                runCatching {
                    // Text auto-shrinks from the current size down to the smaller of 10 sp or two
                    // pixels below it, in 1 px steps. For example, a 28 px text with 10 sp = 30 px
                    // gives a 26–28 px range. Any failure is swallowed, and the chip keeps its
                    // fixed size.
                    val mx = textSize.toInt()
                    val mn = minOf(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 10f, a.resources.displayMetrics
                        ).toInt(), mx - 2
                    )
                    if (mn >= 4 && mx > mn)
                        setAutoSizeTextTypeUniformWithConfiguration(mn, mx, 1,
                            TypedValue.COMPLEX_UNIT_PX)
                }
            },
            LinearLayout.LayoutParams(0, -2, 1f).apply {
                // The 5 dp gap goes only between segments, not before the first one.
                if (i > 0) leftMargin = a.u.dp(5)
            })
    }
    return row
}

// Пресеты эквалайзера: разложены по категориям, выбранный подсвечен.
fun MainActivity.eqPresetsBody(): LinearLayout {
    // Built-in presets are grouped by category, then come site styles (not in headphone mode),
    // then the user's own presets.
    val a = this
    val box = a.u.col(0, 8)
    a.areaResetBtn("eq")?.let { box.addView(it) }
    val siteStyles = a.p.sitePresets
    val curStyle = AiPresets.eqNow(a.p)
    AiPresets.eqCats.forEach { cat ->
        val items = AiPresets.eqList.filter {
            it.cat == cat && !(a.p.hp() && it.id in AiPresets.EQ_HP_HIDDEN) }
        if (items.isEmpty()) return@forEach
        box.addView(a.u.text("✨ ${L.t(cat)}", 13.5, C.mut))
        val f = a.u.flow(6)
        items.forEach { e ->
            f.addView(a.u.chip(e.name, curStyle?.id == e.id) {
                a.areaPreset("eq", e.id, "✨ ${L.t(e.name)}", AiPresets.eqAbout(e, a.p.hp()), curStyle?.id == e.id,
                    { AiPresets.applyEq(it, e.id) }, { it.userN.indices.forEach { b -> it.userN[b] = 0.0 } })
            })
        }
        box.addView(f)
    }

    // Частоты сайта; пока сайт их не прислал — стандартный набор.
    val siteFreqs = a.p.siteFreqs ?: JSONArray(listOf(30,50,80,125,200,300,500,800,1000,1250,2000,3000,5000,8000,12000,16000))
    // Стили с сайта — кроме режима наушников.
    if (!a.p.hp()) {
        // No site styles yet produces only a hint.
        if (siteStyles.length() == 0) {
            box.addView(a.u.mut(
            "Стили сайта появятся, когда откроется вкладка «Сайт» (приложение их возьмёт оттуда)."))
        } else {
            box.addView(a.u.text("С сайта", 13.5, C.mut))
            val site = a.u.flow(6)
            for (idx in 0 until siteStyles.length()) {
                val st = siteStyles.optJSONObject(idx) ?: continue
                val key = st.optString("k")
                // "base" and "loud" never get a chip.
                if (key in HIDDEN_STYLES) continue
                // The "base" style is offered as the reset action for other styles, and there is
                // no reset when the site sent none.
                val siteBase = (0 until siteStyles.length()).map { siteStyles.optJSONObject(it) }.find { it?.optString("k") == "base" }
                // Applying a site style turns on useDsp first, then maps the style onto siteFreqs
                // (the site's list or the 16-value fallback). The done callback writes
                // a.p.siteStyle into the page; JSONObject.quote makes it a valid JS string, and
                // the script's own try/catch swallows page errors.
                site.addView(a.u.chip(st.optString("name", key), key == a.p.siteStyle) {
                    a.areaPreset("eq", "site:$key", st.optString("name", key), st.optString("d").takeIf { it.isNotEmpty() },
                        key == a.p.siteStyle,
                        {
                            it.useDsp = true
                            it.applySiteStyle(st, siteFreqs)
                        },
                        if (siteBase != null && key != "base") { { q: Params -> q.applySiteStyle(siteBase, siteFreqs) } } else null, done = {
                        // Сообщаем сайту выбранный стиль.
                        a.site?.evaluateJavascript("try{MYF.m.eq.preset=${JSONObject.quote(a.p.siteStyle)};MYF.save();MYF.refresh()}catch(e){}", null)
                    })
                })
            }
            box.addView(site)
        }
    }
    // Свои пресеты в приложении; удаление — долгим нажатием.
    box.addView(a.u.text("Мои (в приложении)", 13.5, C.mut))
    val f2 = a.u.flow(6)
    // A chip is lit when PresetUndo reports "app:" plus its name. Two presets with the same name
    // would both light up.
    val curApp = PresetUndo.current(a, "eq", a.p)
    a.p.appPresets.forEachIndexed { i, pr ->
        val lbl = "app:" + pr.optString("name")
        a.u.chip("⭐ " + pr.optString("name"), curApp == lbl) {
            a.areaPreset("eq", lbl, "⭐ ${pr.optString("name")}", null, curApp == lbl, { it.loadPreset(pr) })
        }.apply {
            // Removes by the index captured at build time; the rebuild that follows re-indexes the
            // list. Returning true consumes the long press, so the normal click does not fire.
            setOnLongClickListener {
                AppAlert(a).setTitle(L.t("Удалить «${pr.optString("name")}»?"))
                    .setPositiveButton(L.t("Удалить")) { _,_ ->
                        a.p.appPresets.removeAt(i); Engine.changed(); a.show() }
                    .setNegativeButton(L.t("Нет"), null).show(); true
            }
        }.let { f2.addView(it) }
    }
    f2.addView(a.u.btn("💾 Сохранить текущий") {
        // The default name counts existing presets, for example «Мой 3» when two exist. A blank
        // name after trimming becomes «Мой», and duplicate names are not checked.
        val input = EditText(a).apply { setText("Мой ${a.p.appPresets.size + 1}"); setTextColor(C.text) }
        AppAlert(a).setTitle(L.t("Название пресета")).setView(input)
            .setPositiveButton(L.t("Сохранить")) { _,_ -> a.p.savePreset(input.text.toString().trim().ifEmpty { "Мой" }); Engine.changed(); a.show() }
            .setNegativeButton(L.t("Отмена"), null).show()
    })
    box.addView(f2)
    box.addView(a.u.mut("Свой пресет хранит всё: полосы, общий уровень, компрессор и лимитер. Удалить — долгое нажатие."))
    return box
}
