package app.velrerel

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

fun MainActivity.soundPage(): View {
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
        tabs.addView(u.chip(title, soundTab == id) {
            soundTab = id
            show()
        })
    }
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
    // Any id not listed here, including the default, shows the equalizer tab.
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
    val scroll = u.scroll(body.apply { setPadding(u.dp(14), u.dp(12), u.dp(14), u.dp(20)) })
    curScroll = scroll
    col.addView(scroll, u.lp(-1, 0, 1f))
    return col
}

/**
 * «Звук» современных скинов: одна вкладка на экран, с заголовком и плашками; «Динамика»
 * (comp/lim) делится на «Компрессор» и «Лимитер» (subSel["dyn"]), «Пространство» — на сам звук и
 * «Комнаты» (subSel["space"]).
 */
fun MainActivity.modernSound(): View {
    val t: String; val body: View
    when (soundTab) {
        "comp", "lim" -> {
            t = "Динамика"
            val sel = subSel["dyn"] ?: if (soundTab == "lim") "Лимитер" else "Компрессор"
            body = u.col(0, 10).apply {
                addView(u.row(6).apply { for (g in listOf("Компрессор", "Лимитер"))
                    addView(u.chip(L.t(g), g == sel) { subSel["dyn"] = g; soundTab = if (g == "Лимитер") "lim" else "comp"; show() }) })
                addView(flatCard())
                addView(if (sel == "Лимитер") limTab() else compTab().also { it.addView(qualityCard()) })
            }
        }
        "bass" -> { t = "Бас"; body = bassTab() }
        "space" -> { t = "Пространство"; body = subPaged("space", spaceTab(),
            listOf("Пространство" to listOf("Реверберация", "Дилей", "Ширина", "Эффекты DSP"), "Комнаты" to listOf("Комнаты", "Свёртка")), "Пространство") }
        "scene" -> { t = "Задержки и сцена"; body = sceneTab() }
        "quad" -> { t = "4 канала"; body = quadTab() }
        else -> { t = "Эквалайзер"; body = eqTab().also { it.addView(listenHead(), 0) } }
    }
    return modernPage(t, body)
}

fun MainActivity.cleanChip(): View {
    // The list is read once when the page is built; the click handler uses that snapshot, and
    // show() rebuilds the chip afterwards.
    val left = p.dirtyList()
    return u.chip(
        if (left.isEmpty()) "✔ Чистый звук"
        else L.t("🎯 Чистый звук: убрать") + " " + left.joinToString(", ") { L.t(it) },
        left.isEmpty()
    ) {
        // With nothing to clean, only a tip is shown: no engine update and no rebuild.
        if (left.isEmpty()) {
            Tip.show(this, L.t("Уже чисто: компрессор и динамика каналов выключены"))
            return@chip
        }
        p.cleanSound()
        Engine.changed()
        Tip.show(this, L.t("Готово: ") + left.joinToString(", ") { L.t(it) }, true)
        show()
    }
}

fun MainActivity.slopeTip(sl: Int) {
    // Any slope other than 12 or 24 is treated as the junction variant; 12 dB ≈ 20·log10(4) and 24
    // dB ≈ 20·log10(16), hence "4 times" and "16 times".
    Tip.show(this, L.t(when (sl) {
        12 -> "12 дБ/окт — мягкий срез: за октаву от частоты среза звук тише в 4 раза."
        24 -> "24 дБ/окт — крутой срез: за октаву тише в 16 раз. На самой частоте среза −3 дБ."
        else -> if (p.hp())
            "24 дБ/окт · стык — такой же крутой, но на частоте среза −6 дБ: ФВЧ и ФНЧ на одной частоте в сумме дают ровный звук, без горба."
        else
            "24 дБ/окт · стык — такой же крутой, но на частоте среза −6 дБ: ФВЧ одного динамика и ФНЧ другого на одной частоте (мид + саб, мид + твитер) в сумме дают ровный звук, без горба."
    }))
}

fun MainActivity.bassGraph(b: BassFx): View {
    val col = u.col(0, 4)
    val curve = BassCurve(this)
    curve.b = b
    curve.live = Caps.who(p, "bass") == "engine"
    // A soft edit rebuilds the whole page; other edits only resync the sliders under the curve's
    // root view.
    curve.onEdit = { soft ->
        eqApply(soft)
        if (soft) show() else u.syncSliders(curve.rootView)
    }
    col.addView(curve, u.lp(-1, u.dp(if (isWide()) 190 else 210)))
    col.addView(u.text(L.t(if (b.on)
        "Тяни точки пальцем: объём — вверх-вниз, гул — по частоте и вниз, мягкость и срез — по частоте." else
        "Включи бас-процессор — точки на графике можно будет тянуть пальцем."), 12, C.mut))
    return col
}
