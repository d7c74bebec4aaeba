// Weaker copies of bassAiRow, bassOffNote and bassGraph; the fuller ones stand in PageBass.kt. Kept out of the build (build-excludes.txt).
package app.velrerel

import android.view.View
import android.widget.LinearLayout
import kotlin.math.roundToInt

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
