/*
 * Builds the settings-page cards as extension functions on MainActivity, and keeps the embedded
 * site WebView in step with the app's UI preferences. Theme, palette, language, scale and layout
 * flags live in the private "ui" SharedPreferences. Each card reads them when it is built, and its
 * controls write the new value, update shared state such as p, PathCol or Engine, then usually
 * call show() or build() to rebuild the page rather than patch views. The site* functions push the
 * same state into the page by evaluating JavaScript. The head-unit DSP cards act locally, or
 * forward a command through Remote when this device is a client.
 */
package app.velrerel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.SpannableString
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every UI preference in this file is read from and written to this one private store named "ui".
 */
fun MainActivity.uiPrefs(): SharedPreferences = getSharedPreferences("ui", Context.MODE_PRIVATE)

/** Whether the «Сцена» page is fitted to the screen height in landscape (on by default). */
fun MainActivity.sceneFit(): Boolean = uiPrefs().getBoolean("sceneFit", true)

/**
 * Returns the palette id saved for a theme under "pal_<theme>", or an empty string when none is
 * stored, for example palKey("studio") reads "pal_studio". The callers here then fall back to
 * Skin.defPal for that theme.
 */
fun MainActivity.palKey(theme: String = themeKey()): String =
    uiPrefs().getString("pal_$theme", "") ?: ""

/**
 * The first time "glassDef" is false or missing, this stores theme="glass" and sets glassDef, so
 * the forced glass theme is written only once. A stored "auto" is reported as "glass", but the
 * stored value itself is left as it is.
 */
fun MainActivity.themeKey(): String {
    val sp = uiPrefs()
    if (!sp.getBoolean("glassDef", false)) sp.edit().putBoolean("glassDef", true)
        .putString("theme", "glass").apply()
    val k = sp.getString("theme", "glass") ?: "glass"
    return if (k == "auto") "glass" else k
}

/**
 * Stores the theme, re-applies Theme with that theme's saved palette, then replaces the Ui helper
 * before build() so rebuilt views use it. siteTheme() runs last so the embedded page follows the
 * newly stored theme too.
 */
fun MainActivity.applyTheme(key: String) {
    uiPrefs().edit().putString("theme", key).apply()
    Theme.apply(key, palKey(key))
    u = Ui(this)
    build()
    siteTheme()
}

/**
 * Sets the site's viewport to the app's UI scale (`Ui.k`). At full scale the page uses the
 * device width; below it the page is laid out wider and zoomed out by the same factor.
 */
fun MainActivity.siteFit() {
    // Does nothing while the site WebView does not exist.
    val w = site ?: return
    val s = Ui.k
    val dens = resources.displayMetrics.density
    // Before layout the WebView width is 0, so the screen width is used instead, minus u.dp(93)
    // when isWide() is true.
    val surface = if (w.width > 0) w.width
        else resources.displayMetrics.widthPixels - (if (isWide()) u.dp(93) else 0)
    // Page width in CSS pixels is the surface pixels divided by density and by scale. Example:
    // 1024 px at density 1.0 and scale 0.8 gives 1280, so the page is laid out 1280 wide and shown
    // at 0.8.
    val pageW = (surface / dens / s).roundToInt()
    // Scales above 0.99 count as full size and get the plain device-width viewport. Anything lower
    // fixes the width and locks all three scales to s.
    val c = if (s > 0.99)
        "width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no"
    else
        "width=$pageW,initial-scale=$s,minimum-scale=$s,maximum-scale=$s,user-scalable=no"
    // Only touch the viewport meta when its content actually differs.
    w.evaluateJavascript("(function(){var m=document.querySelector('meta[name=viewport]');" +
        "if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m)}" +
        "if(m.getAttribute('content')!=='$c')m.setAttribute('content','$c')})()", null)
    // Re-apply once the WebView has been laid out.
    if (w.width <= 0) w.post { if (w.width > 0) siteFit() }
}

/** Switching to Russian reloads the site; other languages are set in place. */
fun MainActivity.siteLang(was: String) {
    val w = site ?: return
    // Only a change into Russian reloads the page. Moving from Russian to another language, or
    // between other languages, goes through CSI18N.set, with the code passed as a JSON-quoted JS
    // string literal and the call guarded so a page without CSI18N ignores it.
    if (L.lang == "ru" && was != "ru") w.reload()
    else w.evaluateJavascript("window.CSI18N&&CSI18N.set(${JSONObject.quote(L.lang)})", null)
}

/**
 * Asks the site's own model for the speaker delays at head position (x, y, z) and applies them.
 */
fun MainActivity.siteHeadDelays(x: Double, y: Double, z: Double) {
    // Without a site nothing is asked, and p.headBySite is cleared.
    val w = site
    if (w == null) { p.headBySite = false; return }
    // Each request takes a new sequence number, and the callback drops any reply whose number is
    // no longer headSeq, so only the newest position is applied. Example: requests 5 and 6 are in
    // flight, and the reply to 5 arrives after 6 was issued, so it is ignored.
    val seq = ++headSeq
    val spk = JSONArray()
    // Only the speakers from p.movedSpk() are sent, each as its id with its x and z coordinates.
    p.movedSpk().forEach { s -> spk.put(JSONObject().put("id", s.id).put("x", s.x).put("z", s.z)) }
    // New engine takes the whole layout; an older site only understands the head position.
    val js = "window.__csCalc?window.__csCalc($x,$y,$z,$spk):(window.__csHead?window.__csHead($x,$y,$z):null)"
    // evaluateJavascript delivers the script result on the UI thread as a JSON-encoded string.
    w.evaluateJavascript(js) X@{ raw ->
        if (seq != headSeq || p.delaySrc != "head") return@X
        // A JS string holding object text arrives quoted. Wrapping it as {"v":raw} and reading v
        // yields the inner text, which the second parse turns into an object. Any parse failure,
        // or a JS null, leaves o null.
        val o = if (raw == null || raw == "null") null
            else runCatching { JSONObject("{\"v\":$raw}").getString("v") }.getOrNull()
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        // With no usable answer the current delays stay, and the flag is cleared.
        if (o == null) { p.headBySite = false; return@X }
        // Corner keys map by index: FL to 0, FR to 1, RL to 2, RR to 3. A key missing from the
        // answer leaves that corner unchanged.
        arrayOf("FL", "FR", "RL", "RR").forEachIndexed { i, n ->
            if (o.has(n)) p.corners[i].ms = o.optDouble(n, p.corners[i].ms)
        }
        // The one SB value is copied into both subwoofer slots, and only when p.subN is above 0.
        // The loop touches indexes 0 and 1, so p.subs must hold at least two entries.
        if (p.subN > 0 && o.has("SB")) {
            for (i in 0 until 2) p.subs[i].ms = o.optDouble("SB", p.subs[i].ms)
        }
        // Extra channels are stored by id.
        listOf("SB", "TL", "TR").forEach { id ->
            if (o.has(id)) p.siteExtraMs[id] = o.optDouble(id)
        }
        // Success marks the delays as coming from the site and notifies the engine. The tiles are
        // redrawn only when no finger is down, so they do not change under an active touch.
        p.headBySite = true
        Engine.changed()
        if (!fingerDown) updateTiles()
    }
}

/**
 * Writes the theme CSS into a single style element with id cs-theme, created once and then
 * overwritten, so repeated calls replace the styles instead of stacking them. The theme-color meta
 * is updated only if the page already has one, and both values go in as JSON-quoted JS string
 * literals.
 */
fun MainActivity.siteTheme() {
    val css = JSONObject.quote(Theme.css(themeKey()))
    val bg = JSONObject.quote(Theme.get(themeKey()).bg)
    site?.evaluateJavascript("(function(){var s=document.getElementById('cs-theme');" +
        "if(!s){s=document.createElement('style');s.id='cs-theme';document.head.appendChild(s)}" +
        "s.textContent=$css;var m=document.querySelector('meta[name=theme-color]');" +
        "if(m)m.content=$bg;})()", null)
    site?.setBackgroundColor(C.bg)
}

/** Path colours for a theme's pill: from the active palette in skin themes, else from the
 * theme's own colours. */
fun MainActivity.themePathCols(t: Theme.T): IntArray {
    // Themes in this set take their colours from the chosen palette. Any other theme uses the
    // accent, corner, card and text colours stored in its Theme.T.
    val appKey = setOf("glass", "cockpit", "studio", "garage", "aurora", "carbon", "dsp")
    return if (t.key in appKey) {
        // The palette is the saved id for this theme, else the theme's default. When neither
        // matches an entry, Skin.pals[0] is used, so an unknown stored id still yields a palette.
        val pal = Skin.pals.find { it.id == palKey(t.key).ifEmpty { Skin.defPal(t.key) } } ?: Skin.pals[0]
        // Only these four themes use acc2 as the second colour. cockpit, studio and garage repeat
        // the accent.
        val glass = t.key in setOf("glass", "aurora", "carbon", "dsp")
        // studio builds its four corner colours as acc, acc, acc2, acc2 instead of using the
        // palette's corner list. The callers in viewCard use indexes 0, 1 and 2 of the result.
        PathCol.compute(Color.parseColor(pal.acc),
            Color.parseColor(if (glass) pal.acc2 else pal.acc),
            (if (t.key == "studio") listOf(pal.acc, pal.acc, pal.acc2, pal.acc2) else pal.corner).map { Color.parseColor(it) }.toIntArray(),
            Color.parseColor(t.card), Color.parseColor(t.text))
    } else PathCol.compute(Color.parseColor(t.acc),
        Color.parseColor(t.acc2), t.corner.map { Color.parseColor(it) }.toIntArray(),
        Color.parseColor(t.card), Color.parseColor(t.text))
}

// ----- "Вид" card -----
fun MainActivity.viewCard(): View {
    // The card is built anew on each page rebuild. Every control here ends in show() or build(),
    // so it never updates its own views in place.
    val card = u.card()
    card.addView(u.h("Вид"))
    // On modern skins a flowing row of pills and a hint pill comes first.
    if (Skin.modern) card.addView(u.flow(6).apply { fillPills(this); addView(hintPill()) })
    // Path colours on the mode buttons
    card.addView(u.switch_("Цвета по исполнителю", PathCol.on,
        "Кнопки режимов подсвечены цветом своего пути звука: эффекты Android, DSP магнитолы или свой движок (Shizuku, root, перехват). Цвета берутся из текущей палитры и меняются вместе с ней.") { on ->
        PathCol.on = on; uiPrefs().edit().putBoolean("pathCol", on).apply(); show() })
    // Extended look — badges on cards + thin colour frame
    card.addView(u.switch_("Расширенный вид (подробнее)", PathCol.ext,
        "На карточках — метка, кто делает функцию, и рамка её цвета; в серых карточках — кнопка «Включить через Shizuku». Выключено — вид как обычно.") { on ->
        PathCol.ext = on; uiPrefs().edit().putBoolean("uiExt", on).apply(); show() })
    // Immersive mode stays on when either this switch or siteFull() asks for it, so switching this
    // off keeps full screen while siteFull() is true.
    card.addView(u.switch_("Во весь экран (как в играх)", fullOn(),
        "Строка уведомлений (время, значки) и кнопки Android спрятаны — приложению больше места. Показать — провести от верхнего или нижнего края, через пару секунд они прячутся сами. Если магнитола рисует свою строку прошивкой, она может не спрятаться — тогда ничего не меняется.") { on ->
        uiPrefs().edit().putBoolean("full", on).apply(); immersive(on || siteFull(), true); show() })
    // The toggle is offered only while the screen is wider than it is tall. In portrait it is
    // hidden, but the stored value is kept.
    if (resources.configuration.screenWidthDp > resources.configuration.screenHeightDp) {
        card.addView(u.switch_("«Сцена» по размеру экрана", sceneFit(),
            "Только в горизонтальном положении (магнитола, планшет или телефон боком): страница «Сцена» целиком подгоняется под высоту экрана — без прокрутки. Сначала прячутся подсказки, потом всё чуть уменьшается, но не мельче 60 %. Выключено — как было: страница листается. Вертикально — всегда как было.") { on ->
            uiPrefs().edit().putBoolean("sceneFit", on).apply(); show() })
    }
    // "Звук плоский" warning at the top of "Динамики".
    card.addView(u.switch_("Предупреждение «Звук плоский»", flatWarn(),
        "Вверху «Динамики» — только когда звук правда сплющен, «как из старого радио» (перепады громкости записи сжаты втрое и больше); лёгкое поджатие пиков не в счёт. Карточку можно свернуть в одну строку. Выключено — не показывается.") { on ->
        uiPrefs().edit().putBoolean("flatWarn", on).apply(); show() })

    // Theme
    card.addView(u.text("Тема", 14, C.text, true))
    val tRow = u.row(6)
    // Sort rank for the theme chips: dsp first (-1), then glass, cockpit, studio, aurora, carbon,
    // garage, and any other key last at 6. Subtracting ranks in -1..6 cannot overflow, and
    // sortedWith is stable, so unknown themes keep their Theme.all order.
    val order = { k: String -> when(k){"glass"->0;"cockpit"->1;"studio"->2;"aurora"->3;"carbon"->4;"garage"->5;"dsp"->-1;else->6} }
    for (t in Theme.all.sortedWith { a, b -> order(a.key) - order(b.key) }) {
        val chip = u.chip("${t.emoji} ${t.title}", themeKey()==t.key) { applyTheme(t.key) }
        // With path colours on, the chip background is wrapped in a StripeOver of path colours 1,
        // 2 and 0, in that order.
        if (PathCol.on) { val c = themePathCols(t); chip.background = StripeOver(chip.background, intArrayOf(c[1],c[2],c[0]), chip.resources.displayMetrics.density) }
        tRow.addView(chip)
    }
    // The row sits in a horizontal scroller, so a long row is swiped instead of wrapping.
    card.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled=false; addView(tRow) })

    // Palette chips; hidden while Fx or Dsp is on
    if (Skin.real && !Fx.on && !Dsp.on) {
        card.addView(u.text("Палитра", 14, C.text, true))
        val pRow = u.row(8).apply { for (p2 in Skin.pals) {
            // The outlined palette is the one saved for the current theme, or the theme's default
            // when none is saved.
            val myK = palKey().ifEmpty { Skin.defPal(themeKey()) }
            val accent = Color.parseColor(p2.acc)
            // Non-glass skins get a flat gradient running from acc to acc.
            val acc2c = Color.parseColor(if (Skin.glass) p2.acc2 else p2.acc)
            val chip = TT(this@viewCard).apply {
                text = p2.title; textSize = (Ui.k * 13f).toFloat(); gravity = Gravity.CENTER; minHeight = u.touch
                setPadding(u.dp(14), u.dp(6), u.dp(14), u.dp(6))
                setTextColor(Skin.onColor(accent)); typeface = Typeface.DEFAULT_BOLD
                background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(accent, acc2c)).apply {
                    // Glass skins get a large 99 dp radius for a pill shape, and others a 6 dp
                    // corner. The selected palette also gets a 3 dp white outline.
                    cornerRadius = u.dp(if (Skin.glass) 99 else 6).toFloat()
                    if (myK == p2.id) setStroke(u.dp(3), Color.WHITE) }
                // Saves the palette for the current theme only, then re-applies that same theme so
                // Theme picks up the palette and the UI rebuilds.
                setOnClickListener { uiPrefs().edit().putString("pal_"+themeKey(), p2.id).apply(); applyTheme(themeKey()) }
            }
            // The same stripe as on the theme chips, but computed from this palette together with
            // the current C.card and C.text.
            if (PathCol.on) { val pc = PathCol.compute(Color.parseColor(p2.acc),
                Color.parseColor(if (Skin.glass) p2.acc2 else p2.acc),
                (if (Skin.studio) listOf(p2.acc,p2.acc,p2.acc2,p2.acc2) else p2.corner).map { Color.parseColor(it) }.toIntArray(),
                C.card, C.text)
                chip.background = StripeOver(chip.background, intArrayOf(pc[1],pc[2],pc[0]), chip.resources.displayMetrics.density) }
            addView(chip)
        } }
        card.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled=false; addView(pRow) })
    }

    // Legend of the path colours.
    run {
        // The legend is shown in every case. When path colours are off it is dimmed to 55 %
        // opacity.
        val box = u.col(0, 4).apply { if (!PathCol.on) alpha = 0.55f }
        box.addView(u.text(L.t("Цвета режимов в этой палитре"), 13, C.mut, true))
        // Each entry is a colour, a name and a description. The last entry uses C.mut and stands
        // for controls that do nothing at the moment.
        for ((c, name, sub) in listOf(Triple(PathCol.android, "Эффекты Android", "эквалайзер, компрессор, лимитер на плеерах — без перехвата"),
            Triple(PathCol.chip, "DSP магнитолы", "чип или обученный DSP магнитолы: задержки, фильтры, EQ, Loudness"),
            Triple(PathCol.engine, "Свой движок", "Shizuku, root, перехват или встроенный плеер — весь звук через приложение"),
            Triple(C.mut, "Серый", "сейчас не работает"))) {
            val line = u.row(10); line.gravity = Gravity.CENTER_VERTICAL
            // A 28×6 dp swatch in the entry's colour.
            val sw = View(this@viewCard).apply { background = u.bgr(c, 99, c, 0) }
            line.addView(sw, LinearLayout.LayoutParams(u.dp(28), u.dp(6)))
            line.addView(u.text(L.t(name), 13.5, c, true)); box.addView(line)
            // The description is indented 38 dp, which is the 28 dp swatch plus the 10 dp row gap,
            // so it lines up under the name.
            val sub2 = u.text(L.t(sub), 12.5, C.mut); sub2.setPadding(u.dp(38), 0, 0, u.dp(4)); box.addView(sub2)
        }
        card.addView(box)
    }

    // Language
    card.addView(u.text("Язык", 14, C.text, true))
    // The old language is saved before L.set, so siteLang can tell whether the change moves into
    // Russian and needs a reload. build() redraws the app in the new language first.
    val lRow = u.row(6); for ((c2,name) in L.names) lRow.addView(u.chip(name, L.lang==c2) { val was = L.lang; L.set(this, c2); build(); siteLang(was) })
    card.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled=false; addView(lRow) })
    card.addView(u.mut("Язык общий: приложение и сайт внутри него."))

    // UI scale
    card.addView(u.text("Масштаб интерфейса", 14, C.text, true))
    // 0 stands for Auto. The selected chip is found by exact float equality, which matches because
    // the stored value is one of the same literals written by these chips.
    val cur = uiPrefs().getFloat("scale", 0f)
    val sRow = u.row(6)
    // The Auto label shows the scale Ui.auto would pick for this configuration, for example 0.85
    // shows as 85 %.
    val autoPct = (Ui.auto(resources.configuration) * 100).roundToInt()
    var pairs = listOf(0f to "Авто ($autoPct %)")

    pairs += listOf(0.7f to "70 %", 0.8f to "80 %", 0.9f to "90 %", 1.0f to "100 %", 1.1f to "110 %", 1.25f to "125 %")
    // A tap stores the scale, runs Ui.compute and makes a new Ui before build(), so the rebuilt
    // views use the new scale.
    for ((v, lbl) in pairs) sRow.addView(u.chip(lbl, cur==v) {
        uiPrefs().edit().putFloat("scale", v).apply(); Ui.compute(this); u = Ui(this); build() })
    card.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled=false; addView(sRow) })
    card.addView(u.mut("Авто ужимает интерфейс на магнитолах с низким экраном (7\" 1024×600), чтобы всё влезло. Сайт внутри приложения подстраивает размер текста так же."))
    return card
}

// ----- AI preset card -----
fun MainActivity.aiCard(): View {
    val card = u.card(color = C.card2)
    card.addView(u.switch_("🤖 Пресет AI — сцена песни на 4 стороны", p.ai,
        "Каждая частота разбирается ~190 раз в секунду: что звучит слева — в ПЛ, справа — в ПП, вокал по центру — между передними, «воздух» и реверб — в тыл. Гитара, которая ходит по кругу, ходит и здесь. Бас идёт во все стороны поровну — задние динамики не остаются без низа. Каждая сторона — отдельный сигнал, задержки и EQ на неё ставятся без эха. Задержка анализа 21 мс одинаковая для всех каналов.") {
        // Turning AI on with fewer than 4 outputs and no 4-way matrix also enables the matrix,
        // with kind "soft" and delay "wire". Turning AI off leaves the matrix settings as they
        // are.
        p.ai = it; if (it && p.outCh != 4 && !p.matrix4) { p.matrix4 = true; p.matrixKind = "soft"; p.matrixDelay = "wire" }
        Engine.changed(); show() })
    // The depth slider and the live readout exist only while AI is on.
    if (p.ai) {
        card.addView(u.slider("Глубина — сколько «пространства» в тыл", 0.0, 1.0, 0.05, p.aiDepth,
            { "${(it*100).roundToInt()} %" }) { v, fin -> p.aiDepth = v; eqApply(fin) })
        // An empty label that the live hook below fills in.
        val now = u.mut(""); card.addView(now)
        // Chains onto any existing live callback: the previous one runs first, then this label is
        // refreshed from Procs.aiRear. A negative value means there is no analysis yet. Otherwise
        // the value is a fraction, so 0.37 shows as 37 %.
        val prev = live; live = { prev?.invoke(); val r = Procs.aiRear
            now.text = if (r < 0) L.t("Включится, когда заиграет музыка через приложение.") else "${L.t("Сейчас в тыл уходит")} ${(r*100).roundToInt()} %" }
        // The note depends on whether there are 4 real outputs or only 2 wires.
        card.addView(u.note(if (p.outCh == 4) "4 выхода: каждая сторона играет из своего динамика — разделение настоящее." else
            "2 провода: тыл кладётся в провода фазой 90° (как матрица). Магнитола без DSP раздаёт провод Л одинаково на ПЛ и ЗЛ — перёд и тыл разделит только её «сурраунд» или 4-канальный выход («Как DSP · 4 канала»). Проверено на виртуальной машине.", 1))
    }
    // Solo one side; rear sides only when there are four channels.
    u.row(6).apply {
        addView(u.text("Соло:", 13.5, C.mut))
        val nm = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
        // solo -1 means off. Solo changes call Engine.changed(false), while the AI switch above
        // calls Engine.changed().
        addView(u.chip("выкл", p.solo < 0) { p.solo = -1; Engine.changed(false); show() })
        // The front sides 0 and 1 are offered in every case. The rear sides 2 and 3 are offered
        // only with the 4-way matrix or 4 outputs.
        for (c2 in 0..3) if (c2 < 2 || p.matrix4 || p.outCh == 4) addView(u.chip(nm[c2], p.solo == c2) { p.solo = c2; Engine.changed(false); show() })
    }.let { p2 -> card.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(p2) }) }
    // With solo set and fewer than 4 outputs, a warning names the soloed side, using the same
    // label order as the chips.
    if (p.solo >= 0 && p.outCh != 4) card.addView(u.note(
        "Соло ${arrayOf("ПЛ","ПП","ЗЛ","ЗП")[p.solo]} по 2 проводам: магнитола без DSP сыграет его и спереди, и сзади этой стороны — отрежь фейдером магнитолы. Чисто один динамик — в «Как DSP · 4 канала».", 1))
    return card
}

// ----- About card (with support links) -----
fun MainActivity.aboutCard(): View {
    val card = u.card()
    card.addView(u.h("ℹ️ О приложении"))
    // The contact handle and card number are read from the site's index.html.
    val html = SiteSync.indexHtml(this)
    // The handle is the first mx="..." match made of letters, digits, underscore and dot. With no
    // match, a placeholder name is used.
    val insta = Regex("mx=\"([A-Za-z0-9_.]+)\"").find(html)?.groupValues?.get(1) ?: "example_author"
    // myf stays null unless the myfCard() pattern with four 4-digit groups is found. The groups
    // are joined with spaces for display.
    val myf = Regex("""function myfCard\(\)\{return\["(\d{4})","(\d{4})","(\d{4})","(\d{4})"\]""")
        .find(html)?.groupValues?.drop(1)?.joinToString(" ")
    // A null versionName or a failed lookup both show as "?".
    val appVer = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "?"
    card.addView(u.text("${C.emoji} DSP", 18, C.text, true))
    card.addView(u.mut("Настройка автозвука под твою машину: сайт с 3D-расстановкой динамиков и задержками + свой DSP-движок — эквалайзер, компрессор, лимитер, матрица на 4 угла, обработка каждого канала. Родился из Ford Transit Connect автора."))
    // App version and where the site copy came from.
    card.addView(u.kv("Приложение", appVer))
    // The site version comes from the HTML, with "?" when it is empty, followed by whether the
    // downloaded copy or the built-in one is in use.
    card.addView(u.kv("Сайт", SiteSync.siteVer(html).ifEmpty { "?" } +
        (if (SiteSync.usingLive(this)) " (скачан с сайта)" else " (встроенный)")))
    u.row(8).apply {
        addView(u.btn("📷 Автор в Instagram", true) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/$insta"))) } })
        // Toggles the support box. The flag is kept on the activity, so it survives the rebuild
        // that show() does.
        addView(u.btn("💳 Поддержать") { cardShown = !cardShown; show() })
    }.let { card.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(it) }) }
    if (cardShown) {
        val box = u.card(color = C.card2)
        // The non-breaking space keeps the closing emoji on the same line as the last word.
        box.addView(u.mut("").apply { visibility = View.VISIBLE; text = SpannableString(
            L.t("Если приложение помогло — можно поддержать автора любым удобным способом. Спасибо! 🙏").replace(" 🙏", "\u00A0🙏")) })
        // Card number — tap to copy.
        if (myf != null) {
            box.addView(u.text(L.t("💳 Карта monobank (гривны, ₴)"), 13.5, C.mut))
            box.addView(u.text(myf, 20, C.text, true).apply { gravity = Gravity.CENTER; letterSpacing = 0.06f })
            box.addView(u.btn("📋 Скопировать номер") {
                // Spaces are removed before copying, so only the 16 digits go to the clipboard.
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("card", myf.replace(" ", "")))
                Tip.show(this, L.t("Номер скопирован"))
            })
        }
        box.addView(u.flow(8).apply {
            addView(u.btn("🍩 Donatello — картой") { openLink("https://donatello.to/author-example") })
        })
        box.addView(u.text(L.t("Tribute — в Telegram или на сайте, без Telegram:"), 13.5, C.mut))
        box.addView(u.flow(8).apply {
            addView(u.btn("✈️ Telegram · доллары ($)") { openLink("https://t.me/tribute/app?startapp=DONATION_ID_USD") })
            addView(u.btn("🌐 Сайт · доллары ($)") { openLink("https://web.tribute.tg/d/DONATION_ID_USD") })
            addView(u.btn("✈️ Telegram · рубли (₽)") { openLink("https://t.me/tribute/app?startapp=DONATION_ID_RUB") })
            addView(u.btn("🌐 Сайт · рубли (₽)") { openLink("https://web.tribute.tg/d/DONATION_ID_RUB") })
        })
        box.addView(u.mut("Способов несколько только потому, что разные карты работают в разных платёжных системах. Выбирай любой, который принимает твоя карта, — проект один и тот же для всех.").apply { visibility = View.VISIBLE })
        box.addView(u.mut("Или напиши автору в Instagram @$insta — идеи, ошибки, фото своей установки."))
        card.addView(box)
    }
    card.addView(u.text("Сайт внутри приложения", 14, C.text, true))
    // The status line is the live version or the built-in build, then the last check time if one
    // is recorded, then SiteSync.last when it is not empty.
    val siteState = if (SiteSync.usingLive(this)) "Скачан с audio-site.example: " + SiteSync.liveVersion(this)
        else "Встроенная копия (сборка " + SiteSync.built(this) + ")."
    // A stored time of 0 or less means no check yet, and nothing is added. Otherwise the
    // millisecond time is shown as day.month hours:minutes.
    val checked = SiteSync.checkedTime(this).let { if (it > 0) " Проверено: " + SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(it)) + "." else "" }
    card.addView(u.mut(siteState + checked +
        if (SiteSync.last.isNotEmpty()) " " + SiteSync.last else ""))
    // This switch only stores the setting through SiteSync.setAuto and does not rebuild the page.
    card.addView(u.switch_("Обновлять сайт сам", SiteSync.auto(this),
        "Когда есть интернет — раз в 6 часов берёт свежую версию с audio-site.example. Нет интернета — работает встроенная.") { SiteSync.setAuto(this, it) })
    u.flow(8).apply {
        addView(u.btn(if (SiteSync.busy) "⏳ Проверяю…" else "🔄 Проверить сейчас") {
            // The result goes through runOnUiThread before it touches views. The site reloads only
            // when the check reports a change.
            SiteSync.check(this@aboutCard, true) { changed, msg ->
                runOnUiThread { Tip.show(this@aboutCard, L.t(msg), true); if (changed) site?.reload(); show() } }
            show() })   // redraw at once so the busy label shows
        // Offered only while the downloaded copy is in use. It switches back to the built-in copy
        // and reloads the site.
        if (SiteSync.usingLive(this@aboutCard)) addView(u.btn("↩ Встроенная версия") {
            SiteSync.useBuiltIn(this@aboutCard); site?.reload(); show() })
        // Opens the privacy page in the site tab.
        addView(u.btn("🔒 Конфиденциальность") {
            // Switches to the site tab first, then loads the page 300 ms later through handler h,
            // so the load happens after the tab switch.
            go("site"); h.postDelayed({ site?.loadUrl("https://appassets.androidplatform.net/assets/site/privacy.html") }, 300) })
    }.let { flow -> card.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(flow) }) }
    return card
}

/**
 * If startActivity throws, for example because no app can handle the URL, the URL is shown as a
 * tip instead.
 */
private fun MainActivity.openLink(url: String) {
    if (runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isFailure)
        Tip.show(this, url)
}

// ----- HU DSP card (FYT; falls back to Topway) -----
fun MainActivity.huDspCard(): View? {
    // The FYT card is used when its basic controls are usable, or chip delays are possible or
    // wanted. Otherwise the Topway card is used, which can itself be null.
    val chipOn = FytDsp.canDelay() || FytDsp.wanted(this)
    if (HeadUnit.Fyt.canUse() || chipOn)
        return u.card().apply {
            addView(u.h("🎛 DSP магнитолы"))
            // On a remote client the calibration state comes from the host's "fyt" info (key
            // calg). Locally it comes from HeadUnit.Fyt.
            val calibrating = if (Remote.isClient())
                Dev.ho("fyt").optBoolean("calg") else HeadUnit.Fyt.calibrating
            // During calibration only a waiting note is shown. The controls appear on a later
            // rebuild.
            if (calibrating) addView(u.note(
                "⏳ Подключаюсь к DSP магнитолы: проверяю команды и диапазоны (звук на несколько секунд выключен)…", 2)) else {
                if (HeadUnit.Fyt.canUse()) fytBasicTo(this)
                if (chipOn) fytChipTo(this)
            }
        }
    return twCard()
}

// ----- HU DSP card — Topway -----

/** Topway head-unit DSP card; null when no Topway DSP is present. */
fun MainActivity.twCard(): View? {
    if (!TwDsp.present()) return null
    return u.card().apply {
        addView(u.h("🎛 DSP магнитолы · Topway"))
        val chip = TwDsp.knownChip(this@twCard)
        if (chip < 0) {
            // Chip not known yet: ask the head unit and redraw the settings page when it answers.
            addView(u.mut("Спрашиваю магнитолу, какой у неё звуковой чип…"))
            // The probe callback redraws only if the settings page is still open, so a late answer
            // does not rebuild some other page.
            TwDsp.probeAsync(this@twCard) {
                runOnUiThread { if (page == "set") show() }
            }
            return@apply
        }
        // The chip name is green when its EQ commands are supported and yellow otherwise.
        addView(u.kv("Звуковой чип", TwDsp.chipName(chip),
            if (TwDsp.eqChipOk(chip)) C.grn else C.yel))

        // For unsupported chips the card ends after the advice, and no chip switches are added.
        if (!TwDsp.eqChipOk(chip)) {
            addView(u.note(L.t("Пока эквалайзер делает приложение, родной EQ Topway поставь ровным (все полосы в 0, без пресета) и выключи в нём Loudness и бас-буст — иначе два эквалайзера сложатся и бас перегрузится."), 2))
            addView(u.mut(L.t("У этого чипа другие команды — их без живой магнитолы не проверить, поэтому приложение их не шлёт. Эквалайзер и всё остальное — движком (Shizuku); то, что есть в родном EQ, можно выучить («Научить приложение»).")))
            return@apply
        }
        val wanted = TwDsp.wanted(this@twCard)
        addView(u.switch_("Эквалайзер — чипом магнитолы",
            wanted,
            L.t("Кривая эквалайзера приложения уходит в 16 полос чипа") + " " +
                TwDsp.chipName(chip) + " " + L.t("(±") +
                String.format("%.0f", TwDsp.maxDb(chip)) + " " +
                L.t("дБ) — так же, как это делает родной EQ Topway: на любом звуке, даже радио и Bluetooth, без Shizuku. Пока включено, родной EQ стоит в режиме «Свой». Выключишь, выключишь обработку или закроешь приложение — полосы и режим вернутся, как были.")) {
                // On a client the toggle is sent to the host as "tw", and locally HuCtl.tw applies
                // it. The redraw 400 ms later happens only if the settings page is still shown.
                if (Remote.isClient()) Remote.cmd(this@twCard, "tw", it)
                else HuCtl.tw(this@twCard, it)
                h.postDelayed({ if (page=="set") show() }, 400)
            })

        val flatW = TwDsp.flatWanted(this@twCard)
        addView(u.switch_("Родной EQ — ровно, пока эквалайзер делает приложение", flatW,
            L.t("Когда эквалайзер делает движок приложения (не «DSP магнитолы» или EQ не чипом), все 16 полос родного EQ — 0 дБ: два эквалайзера не складываются. Выключишь обработку или закроешь приложение — родной EQ вернётся, как был.")
        ) {
            // The local branch also calls Engine.changed() after storing the flat setting.
            if (Remote.isClient()) Remote.cmd(this@twCard, "twFlat", it)
            else { TwDsp.setFlat(this@twCard, it); Engine.changed() }
            h.postDelayed({ if (page == "set") show() }, 400)
        })

        // && binds tighter than ||, so the advice shows when both switches are off, or whenever
        // badWhy reports a reason.
        if (!wanted && !flatW || TwDsp.badWhy(this@twCard) != null) addView(
            u.note(L.t("Пока эквалайзер делает приложение, родной EQ Topway поставь ровным (все полосы в 0, без пресета) и выключи в нём Loudness и бас-буст — иначе два эквалайзера сложатся и бас перегрузится."), 2))

        // A non-null reason means the chip EQ switched itself off.
        TwDsp.badWhy(this@twCard)?.let { why ->
            addView(u.note(
                L.t("Выключилось само:") + " " + L.t(why) + ". " +
                L.t("Эквалайзер снова делает приложение. Включить снова — переключателем."), 3))
        }

        if (wanted) {
            // The reminder appears when either p.huDelay or p.eqChip is off.
            if (!p.huDelay || !p.eqChip) addView(u.note(
                "Включи режим «DSP магнитолы» — тогда эквалайзер пойдёт в чип.", 2))
            addView(u.btn("↩ EQ чипа — как было") {
                if (Remote.isClient()) Remote.cmd(this@twCard, "twReset")
                else HuCtl.twReset(this@twCard, this@twCard)
                // Redraws after 900 ms, whatever page is open by then.
                h.postDelayed({ show() }, 900)
            })
        }
        addView(u.mut(TwDsp.describe(this@twCard)))
    }
}

// ----- HU DSP — FYT chip channel delays and levels -----
fun MainActivity.fytChipTo(c: LinearLayout) {
    // Chip delay controls need both a profile and canDelay(). on combines the stored setting with
    // the huDelay mode.
    val pr = FytDsp.prof()
    val on = FytDsp.on(this) && p.huDelay
    val haveDelay = pr != null && FytDsp.canDelay()
    c.addView(u.text(L.t("Каналы чипа · эксперимент"), 14, C.text, true).apply { setPadding(0, u.dp(8), 0, 0) })
    if (!haveDelay) {                                              // no chip delays reported
        // If the FYT service state is ok, the chip is no longer reported. If not, the app is still
        // waiting for the service.
        c.addView(u.mut(if (if (Remote.isClient()) Dev.ho("fyt").optBoolean("stOk") else HeadUnit.Fyt.state.ok)
            "Магнитола больше не сообщает подходящий чип — задержки чипом сейчас не работают, их делает приложение."
            else "⏳ Жду ответа службы FYT…"))
        // If chip delays are still wanted but unavailable, this button turns the wish off.
        if (FytDsp.wanted(this)) c.addView(u.btn("Выключить задержки чипом") {
            if (Remote.isClient()) Remote.cmd(this, "fytOff") else { FytDsp.setOn(this, false); Engine.changed() }; show() })
        return
    }
    // haveDelay being true guarantees that pr is not null here.
    val p0 = pr!!
    // The step in ms is 1/perMs, printed with two decimals in Locale.US so the decimal mark is a
    // dot. For example perMs 48 gives "0.02".
    c.addView(u.switch_("Задержки каналов — чипом", on,
        L.t("Магнитола сообщила: чип") + " ${p0.name}, " + L.t("задержка каждого канала до 8 мс, шаг") +
        " ${String.format(Locale.US, "%.2f", 1.0/p0.perMs)} " + L.t("мс") + ". " +
        L.t("Включишь — задержки, которые ты настраиваешь в приложении, ставит сам чип: на любом звуке, даже радио и Bluetooth. Каждая команда проверяется по ответу магнитолы: не подтвердилось — всё возвращается как было и выключается само. Это эксперимент: команды взяты из кода службы FYT, на живой магнитоле их ещё никто не проверял — проверь на слух.")
    ) {
        if (Remote.isClient()) Remote.cmd(this, "fyt", it) else HuCtl.fyt(this, it)
        show() })
    // Why the chip delays switched themselves off.
    FytDsp.badWhy(this)?.let { why ->
        c.addView(u.note(
            L.t("Выключилось само:") + " " + L.t(why) + ". " +
            L.t("Всё вернул как было. Включить снова — переключателем."), 3))
    }
    // The level, over-limit, last-push and reset controls appear only while chip delays are on.
    if (!on) return
    // Levels need both the profile's levels flag and canGain().
    if (p0.levels && FytDsp.canGain()) {
        c.addView(u.switch_("Уровни каналов — чипом (ступени ≈3 дБ)", FytDsp.lvlWanted(this),
            "Уровень, «Канал выключен» и «Соло» каждого угла делает чип. Ступени грубые (≈3 дБ), чип только убавляет. Пока включено, баланс и фейдер родного DSP не действуют — их делает приложение. Выключишь — уровни снова от баланса магнитолы."
        ) {
            if (Remote.isClient()) Remote.cmd(this, "fytLvl", it) else { FytDsp.setLvl(this, it); Engine.changed() }
            show() })
    }
    // The note shows when a requested delay went past the chip's 8 ms and was cut.
    if (if (Remote.isClient()) Dev.ho("fyt").optBoolean("over") else FytDsp.over) {
        c.addView(u.note("Чип умеет задержку до 8 мс — больше урезано. Обычно это значит, что в «Сцене» слишком большая разница расстояний.", 2))
    }
    // The last push status comes from the host on a client and is local otherwise. It is shown
    // only when it is not empty.
    val last = if (Remote.isClient()) Dev.ho("fyt").optString("last") else FytDsp.lastPush
    if (last.isNotEmpty()) c.addView(u.mut(last))
    c.addView(u.btn("↩ Задержки чипа — заводские") {
        if (Remote.isClient()) Remote.cmd(this, "fytReset") else HuCtl.fytReset(this, this)
        h.postDelayed({ show() }, 900) })
}

// ----- HU DSP — stock (basic switch + live controls + reset) -----
fun MainActivity.fytBasicTo(c: LinearLayout) {
    // host is true on a Remote client, and the values then come from the host's "fyt" info object.
    val host = Remote.isClient()
    val f = HeadUnit.Fyt
    val info = Dev.ho("fyt")
    val act = if (host) info.optBoolean("act") else f.active
    val cal = if (host) info.optBoolean("cal") else f.calibrated
    c.addView(u.switch_("Использовать DSP магнитолы", act,
        "Найден встроенный процессор магнитолы (FYT). Включишь — приложение им управляет: по умолчанию делает его ровным (всё делает свой движок, без двойной обработки), а ниже можно подстроить его вручную. При выключении и закрытии приложения — назад к заводским."
    ) {
        if (host) Remote.cmd(this, "fytUse", it)
        else { HuCtl.fytUse(this, it) { show() }; show() } })
    // The manual controls appear only when the DSP is both active and calibrated.
    if (act && cal) {
        // A common shape for controls from either source: key, title, range, current value and a
        // setter.
        class Row(val key: String, val title: String, val min: Int, val max: Int, val v: Int, val set: (Int) -> Unit)
        // Result of a control change on the head unit: warn on refusal, then redraw the settings page.
        fun res(ok: Boolean) {
            if (!ok) Tip.show(this, L.t("✖ Магнитола не приняла"))
            h.postDelayed({ if (page == "set") show() }, 150)
        }
        // On a client the rows come from the host's ctls array. Entries that are not objects are
        // skipped, and each setter sends fytSet with the key and value.
        val rows = if (host) {
            val arr = info.optJSONArray("ctls") ?: JSONArray()
            (0 until arr.length()).mapNotNull { idx ->
                val o = arr.optJSONObject(idx) ?: return@mapNotNull null
                Row(o.optString("k"), o.optString("t"), o.optInt("min"), o.optInt("max"), o.optInt("v")) { v ->
                    Remote.cmd(this, "fytSet", JSONObject().put("k", o.optString("k")).put("v", v))
                }
            }
        } else f.ctls.filter { it.ok }.mapNotNull { ctl ->
            val v = ctl.cur() ?: return@mapNotNull null
            // Locally, only controls marked ok that have a readable current value become rows.
            Row(ctl.key, ctl.title, ctl.min, ctl.max, v) { n -> f.set(ctl, n, ::res) }
        }
        for (r in rows) {
            // v0 is fixed at build time, so − and + send v0 − 1 and v0 + 1. Several taps before
            // the redraw send the same value.
            val v0 = r.v
            c.addView(u.row(8).apply {
                addView(u.text(L.t(r.title), 14, C.text), u.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(u.btn("−") { r.set(v0 - 1) })
                // The midpoint rounds up: with min 0 and max 15 it is 8, so a value of 5 shows as
                // -3. With max 14 it is 7.
                val mid = (r.min + r.max + 1) / 2
                // Loudness shows its raw step ("выкл" at the minimum); the others are shown relative to the middle.
                val txt = when { r.key == "loud" && v0 == r.min -> L.t("выкл")
                    r.key == "loud" -> v0.toString()
                    else -> "%+d".format(v0 - mid) }
                addView(u.text(txt, 15, C.text, true)); addView(u.btn("+") { r.set(v0 + 1) }) })
        }
        u.row(8).apply {
            addView(u.btn("⚖️ Магнитолу ровно") {
                // Locally, flattening runs on a new thread, off the UI thread. The redraw follows
                // 700 ms later.
                if (host) Remote.cmd(this@fytBasicTo, "fytFlat") else Thread { f.flat() }.start()
                h.postDelayed({ show() }, 700) })
            addView(u.btn("↩ Заводские") { if (host) Remote.cmd(this@fytBasicTo, "fytStock") else f.restore(); h.postDelayed({ show() }, 800) })
        }.let { c.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(it) }) }
        // On a client there is no list of refused controls, so it is empty.
        val unsupported = if (host) emptyList<String>() else f.ctls.filter { !it.ok }.map { L.t(it.title) }
        c.addView(u.mut("Управляется: " + rows.joinToString(", ") { L.t(it.title) } + (if (unsupported.isNotEmpty()) ". Не принимает: " + unsupported.joinToString(", ") + "." else ".")))
    }
}

// ----- Soft sound mode card -----
fun MainActivity.ceilCard(): View {
    val card = u.card()
    card.addView(u.h("🔊 Режим мягкого звука"))
    // The description text depends on the current mode.
    card.addView(u.switch_("Режим мягкого звука", p.softCeil(),
        if (p.softCeil())
            "Мягкость лимитера — всегда, лимитер низа убавляет бас при любом пике, «Не упираться в потолок» выключено, пресеты складываются мягче и громче (тембр суммируется, запас — только под подъём низа). Звук ровный и мягкий; если магнитола на большой громкости хрипит — опусти «Громкость DSP»."
        else
            "Выключен: лимитер низа режет только низ, «Не упираться в потолок» следит за лимитером, запас под усилитель магнитолы — только когда её громкость у верха (переключатель ниже).") { on ->
        CeilMode.set(this, on)
        // runCatching keeps a failure here from skipping Engine.changed() and the redraw.
        runCatching { MasterPresets.reapply(this, p) }   // re-apply the presets for the new mode
        Engine.changed(); show() })
    // Amp headroom switch (AmpGuard); not shown when p.hp() is set.
    if (!p.hp()) {
        // Shown only while p.hp() is false.
        card.addView(u.switch_("Запас под усилитель на большой громкости", AmpGuard.on,
            "Вкл (обычно): когда громкость магнитолы у верха, потолок плавно опускается до −3,5 дБ на максимуме — её усилитель не хрипит; на средней и тихой громкости не действует. Выкл: потолок всегда полный — на максимуме до 3,5 дБ громче; захрипит — включи обратно.") { on ->
            AmpGuard.set(this, on); Engine.changed(); show() })
    }
    return card
}

/** Страница «О программе»: карточка aboutCard. */
fun MainActivity.aboutPage(): View {
    val col = u.col(0, 10).apply { addView(aboutCard()) }
    // Скриншот-тур есть только в сборке со снимками.
    if (Variant.SHOTS) col.addView(u.btn("📸 " + L.t("Снять экраны")) { shotTour() })
    // Modern skins use modernPage and others use page, both with the same title.
    return if (Skin.modern) modernPage("О программе", col) else page("О программе", col)
}
