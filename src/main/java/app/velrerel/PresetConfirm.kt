package app.velrerel

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

/** Общий показ диалога «что изменится» с превью кривой. */
fun MainActivity.confirmPreset(
    title: String,
    about: String?,
    after: Params,
    selWas: List<String> = emptyList(),
    selNow: List<String> = emptyList(),
    badge: String? = null,
    fit: Boolean = false,
    apply: () -> Unit
) {
    var body = u.col(0, 8).apply { setPadding(u.dp(18), u.dp(8), u.dp(18), u.dp(4)) }

    // Бейдж и описание пресета.
    if (badge != null) body.addView(u.note(L.t(badge), 2))
    if (!about.isNullOrEmpty()) body.addView(u.mut(L.t(about)))

    // Подгонка под выбранную систему, если она есть.
    if (fit) {
        val sys = SystemFit.active(this, p)
        if (sys != null) body.addView(u.kv("\uD83D\uDE97 " + L.t("Под твою систему"), sys.desc, C.acc))
    }

    // Какие выбранные пресеты снимутся, добавятся и останутся.
    val removed = selWas.filter { it !in selNow }
    // Added and kept ids follow the order of selNow, and removed ids follow the order of selWas.
    val added = selNow.filter { it !in selWas }
    if (removed.isNotEmpty())
        body.addView(u.kv(L.t("Снимется"), presetNames(removed), C.yel))
    if (added.isNotEmpty())
        body.addView(u.kv(L.t("Добавится"), presetNames(added), C.acc))
    val stillActive = selNow.filter { it in selWas }
    if (stillActive.isNotEmpty())
        body.addView(u.kv(L.t("Останется"), presetNames(stillActive), C.mut))

    // Наглядное превью: кривая ДО (серо) и ПОСЛЕ (цветом) на текущей громкости.
    body.addView(PresetCurve(this).apply { a = p; b = after; vol = Procs.volDb }, u.lp(ViewGroup.LayoutParams.MATCH_PARENT, u.dp(150)))
    body.addView(u.text(L.t("серым — сейчас, цветом — после (на текущей громкости)"), 11.5, C.mut))

    val rows = PresetDiff.rows(p, after)
    val changed = rows.filter { it.changed }
    if (changed.isEmpty()) body.addView(u.mut(L.t("Звук не изменится — всё уже так.")))
    for (r in changed) body.addView(u.kv(r.name, "${r.was}  →  ${r.now}", C.acc))

    val more = PresetDiff.otherChanges(p, after)
    if (more > 0) body.addView(u.mut(L.t("И ещё тонких настроек:") + " $more"))

    // Предупреждение о том, что сейчас не прозвучит, и список неизменённых настроек.
    presetExecNote(after)?.let { body.addView(it) }
    // These are the rows whose value stays the same. The line is hidden when every row changed.
    val dormant = rows.filter { !it.changed }.map { it.name }.joinToString(", ")
    if (dormant.isNotEmpty()) {
        body.addView(u.text(L.t("Без изменений:") + " " + dormant, 11.5, C.mut))
    }

    AppAlert(this).setTitle(L.t(title)).setView(ScrollView(this).apply { addView(body) })
        .setPositiveButton(L.t("Применить")) { _, _ -> apply() }
        .setNegativeButton(L.t("Отмена"), null).show()
}

/**
 * Названия пресетов по id: мастер-пресеты — по заголовку, остальные — по имени
 * ИИ-пресета, иначе сам id.
 */
private fun MainActivity.presetNames(ids: List<String>): String =
    ids.joinToString(", ") { id ->
        if (MasterPresets.list.any { it.id == id })
            // The title depends on p.hp(), so it can differ with current params.
            L.t(MasterPresets.title(id, p.hp()))
        else
            L.t(AiPresets.byId(id)?.name ?: id)
    }

/**
 * Кнопка «Сбросить пресеты» для указанных областей: снимает пресеты, которые можно
 * откатить. null — нечего снимать.
 */
fun MainActivity.areaResetBtn(vararg areas: String): View? {
    // Only areas that have a saved undo state when the button is built are collected. With none,
    // no button is returned.
    val live = areas.filter { PresetUndo.current(this, it, p) != null }
    if (live.isEmpty()) return null
    return u.btn("✖ " + L.t("Сбросить пресеты")) {
        var any = false
        // Every collected area is undone even if one fails. any records whether at least one undo
        // succeeded.
        for (a in live) if (PresetUndo.undo(this, a, p)) any = true
        if (any) { Engine.changed(); Tip.show(this, L.t("Пресеты сняты — как было до них")) }
        // The screen is redrawn even when nothing was undone.
        show(this)
    }
}

/**
 * Пресет области. Если он уже активен — снимает его: откат через PresetUndo, а без сохранённого
 * состояния — через fallback. Иначе применяет f.
 * @param quick без диалога подтверждения; так же simple (простая страница), tab (вкладка сцены
 * наушников) и manualOnly (ручные настройки каналов, их «было → станет» не показывает).
 */
fun MainActivity.areaPreset(
    area: String, id: String, name: String, about: String?,
    active: Boolean,
    f: (Params) -> Unit, fallback: ((Params) -> Unit)? = null,
    badge: String? = null, fit: Boolean = false, quick: Boolean = false, done: () -> Unit = {},
    simple: Boolean = false, tab: Boolean = false, manualOnly: Boolean = false
) {
    val quick = quick || simple || tab || manualOnly
    if (active) {
        val preview = PresetUndo.undoPreview(this, area, p)
        // A saved undo state takes priority. Without one, the preview is a copy of the current
        // params with the fallback applied. When neither exists there is nothing to revert, so
        // only a tip is shown.
        val probe = preview
            ?: if (fallback != null) fullCopy(p).apply(fallback) else null
        if (probe == null) {
            Tip.show(this, L.t("Этот пресет уже стоит"))
            return
        }
        if (quick) {
            areaPresetGo(area, fallback, done)
            return
        }
        confirmPreset(
            L.t("Снять пресет") + " " + L.t(name),
            if (preview != null)
                "Вернётся, как было до пресета." else "Вернётся к исходному.",
            probe
        ) {
            areaPresetGo(area, fallback, done)
        }
    } else if (quick) {
        // Quick mode skips the dialog but keeps the same order as confirmation: apply, done,
        // notify the engine, redraw.
        PresetUndo.apply(this, area, id, p, f)
        done()
        Engine.changed()
        show(this)
    } else {
        confirmPreset(name, about, fullCopy(p).apply(f),
            badge = badge, fit = fit) { PresetUndo.apply(this, area, id, p, f); done(); Engine.changed(); show(this) }
    }
}

private fun MainActivity.areaPresetGo(area: String, fallback: ((Params) -> Unit)?, done: () -> Unit) {
    // When undo has nothing to restore, the fallback is applied to the live params, if there is
    // one. The stored state for the area is cleared either way, so the preset no longer counts as
    // active.
    if (!PresetUndo.undo(this, area, p)) {
        fallback?.invoke(p)
        PresetUndo.clear(this, area)
    }
    done()
    Engine.changed()
    show(this)
}

/** Глубокая копия параметров через JSON; ошибки копирования игнорируются. */
fun fullCopy(p: Params): Params {
    val c = Params()
    // If the JSON round trip fails, c keeps default values, and previews then compare against
    // defaults.
    runCatching { fromJson(c, toJson(p)) }
    return c
}

/**
 * Предупреждение о том, что из целевых настроек сейчас не прозвучит или будет сделано
 * эффектами Android лишь приблизительно. null — предупреждать не о чем.
 */
fun MainActivity.presetExecNote(a: Params): View? {
    // When processing is off, nothing is going to sound anyway, so there is nothing to warn about.
    if (!a.enabled) return null
    val real = ArrayList<String>()   // сейчас не прозвучит
    val approx = ArrayList<String>()        // Android сделает приблизительно
    fun addIfWhy(active: Boolean, chain: String, label: String) {
        if (active && Caps.why(a, chain) != null) real.add(label)
    }
    addIfWhy(a.space.active(), "space", "пространство (реверберация, дилей)")
    // These settings are all checked against the "space" chain. A label is listed only when the
    // setting is active and Caps.why returns a reason.
    addIfWhy(
        a.vcActive() || a.deEss > 0.001 || a.hfrNow() > 0.001 ||
            a.monoNow() > 1.0 || kotlin.math.abs(a.sideNow()) > 0.05, "space",
        "ширина, голос, антишипение, верха"
    )
    addIfWhy(a.bass.on, "bassdyn", "«Бас» (компрессор, мягкость, против гула)")
    addIfWhy(a.vBass > 0.02, "vbass", "бас без саба")
    addIfWhy(a.eqDyn, "dyneq", "динамический EQ")
    // Loudness или бас-буст, которые сейчас не берёт на себя чип.
    addIfWhy(a.smartLoud && !a.ldChipNow() || a.bbOn && !a.chipFxNow(), "loud", "Loudness и бас-буст")
    // Компрессор и лимитер на эффектах Android — только приблизительно.
    if (a.comp.on && Caps.who(a, "comp") == "android"
        && (a.comp.mix < 0.99 || a.comp.rms || a.comp.scHp > 0.5)) approx.add("компрессор (параллельное сжатие, детектор)")
    if (a.lim.on && Caps.who(a, "lim") == "android"
        && (a.lim.drive > 2.05 || (a.lim.softOn && a.lim.soft > 0.05))) approx.add("лимитер (усиление на входе, мягкость)")
    if (real.isEmpty() && approx.isEmpty()) return null
    val s = StringBuilder()
    if (real.isNotEmpty()) {
        s.append(L.t("Сейчас не прозвучит (это делает только движок — нужен Shizuku):")).append(" ")
            .append(real.joinToString(", ") { L.t(it) }).append(".")
    }
    if (approx.isNotEmpty()) {
        // A line break is added only when both sections are present.
        if (s.isNotEmpty()) s.append("\n")
        s.append(L.t("Эффекты Android сделают приблизительно:")).append(" ")
            .append(approx.joinToString(", ") { L.t(it) }).append(".")
    }
    return u.note(s.toString(), 2)
}
