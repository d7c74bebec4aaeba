package app.velrerel

import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import org.json.JSONObject

import java.util.Locale
import kotlin.math.abs

private fun sceneTabFillPanel(layout: LinearLayout, activity: MainActivity, view: SceneView, layout1: LinearLayout) {
    // The panel is rebuilt from scratch by many of its own handlers to refresh chip states and
    // labels, so old views must be cleared first or every card would be added again.
    layout.removeAllViews()
    val corner = activity.p.corners[activity.selCorner]
    val title = arrayOf("Перед левый", "Перед правый", "Зад левый", "Зад правый")[activity.selCorner]
    val card = activity.u.card()
    card.addView(activity.u.text(title, 16, C.corner[activity.selCorner], true))

    val delayRow = activity.u.row(6)
    val text = activity.u.number(corner.ms) { d ->
        corner.ms = d.coerceIn(0.0, 20.0)
        activity.p.delaySrc = "manual"
        Engine.changed()
        view.invalidate()
    }
    delayRow.addView(activity.u.btn("\u22120,10") {
        sceneTabFillPanelStep(corner, activity, text, view, layout1, -0.1)
    })
    delayRow.addView(activity.u.btn("\u22120,01") {
        sceneTabFillPanelStep(corner, activity, text, view, layout1, -0.01)
    })
    delayRow.addView(text, activity.u.lp(activity.u.dp(96), -2))
    delayRow.addView(activity.u.text("мс", 13, C.mut))
    delayRow.addView(activity.u.btn("+0,01") {
        sceneTabFillPanelStep(corner, activity, text, view, layout1, 0.01)
    })
    delayRow.addView(activity.u.btn("+0,10") {
        sceneTabFillPanelStep(corner, activity, text, view, layout1, 0.1)
    })
    // Path = ms × sound() / 10, e.g. 2.5 ms × 343 / 10 = 85.75, shown as "85.8" (or "85,8", as the
    // default locale decides).
    val path = "%.1f".format(corner.ms * activity.p.sound() / 10)
    card.addView(activity.u.text("Задержка (" + path + " см пути звука)", 13.5, C.mut))
    val delayScroll = HorizontalScrollView(activity)
    delayScroll.isHorizontalScrollBarEnabled = false
    delayScroll.addView(delayRow)
    card.addView(delayScroll)
    card.addView(activity.u.slider("", 0.0, 20.0, 0.01, corner.ms, { d -> "%.2f мс".format(d) }) { d, done ->
        corner.ms = d
        activity.p.delaySrc = "manual"
        // Locale.US keeps a dot in the number field whatever the device locale, unlike the label
        // formats elsewhere.
        text.setText("%.2f".format(Locale.US, d))
        view.invalidate()
        // Source chips are rebuilt only when the drag ends, not on every slider tick.
        if (done) {
            sceneTabSrcChips(layout1, activity)
        }
        eqApply(activity, done)
    })
    card.addView(activity.u.slider("Уровень", -24.0, 6.0, 0.5, corner.db, { d -> "%+.1f дБ".format(d) }) { d, done ->
        corner.db = d
        eqApply(activity, done)
    })

    val toggles = activity.u.row(8)
    toggles.addView(activity.u.chip(if (corner.inv) "Фаза 180°" else "Фаза 0°", corner.inv) {
        corner.inv = !corner.inv
        Engine.changed()
        sceneTabFillPanel(layout, activity, view, layout1)
    })
    toggles.addView(activity.u.chip(if (corner.mute) "Канал выключен" else "Канал играет", !corner.mute) {
        corner.mute = !corner.mute
        Engine.changed()
        view.invalidate()
        sceneTabFillPanel(layout, activity, view, layout1)
    })
    card.addView(toggles)
    // The hint appears only for a muted channel when the head unit handles delays and hp() is
    // false.
    if (activity.p.huDelay && !activity.p.hp() && corner.mute) {
        card.addView(activity.u.mut(
            if (Ak7604.on)
                "DSP магнитолы не умеет выключать канал совсем — он убавлен на 10 дБ (тише чип не даёт)."
            else
                "DSP магнитолы выключать канал не умеет — убавь уровень этого канала его регулятором."
        ))
    }
    card.addView(activity.u.btn("\u21a9 Канал как на сайте (задержка, уровень, фильтры, EQ, бас, динамика)") {
        activity.p.resetCorner(activity.selCorner)
        activity.p.delaySrc = "manual"
        Engine.changed()
        view.invalidate()
        sceneTabSrcChips(layout1, activity)
        sceneTabFillPanel(layout, activity, view, layout1)
    })

    if (Skin.modern) {
        // Compact skin: channel tiles open the channel sheet instead of the inline card
        val channels = activity.u.card()
        channels.addView(activity.u.text("Каналы", 14, C.text, true))
        val ds = shownDelays(activity)
        val flow = activity.u.flow(8)
        for (i in 0 until 4) {
            // The two front channels always get a tile; rear tiles appear only with matrix4, four
            // outputs or rear delays.
            if (activity.p.matrix4 || activity.p.outCh == 4 || activity.p.rearDelays() || i < 2) {
                val c = activity.p.corners[i]
                val tile = activity.u.col(0, 2)
                tile.background = activity.u.plate(C.card2, 16,
                    if (i == activity.selCorner) C.corner[i] else C.line)
                tile.setPadding(activity.u.dp(14), activity.u.dp(9), activity.u.dp(14), activity.u.dp(9))
                tile.minimumWidth = activity.u.dp(132)
                tile.addView(activity.u.text(activity.chFull[i], 12.5, C.corner[i], true))
                // The tile shows shownDelays(), which can differ from the corner's own ms value.
                tile.addView(activity.u.text(ms2(activity, ds[i]) + " " + L.t("мс"), 19, C.text, true))
                tile.addView(activity.u.text(
                    "%+.1f".format(c.db).replace('.', ',') + " " + L.t("дБ") +
                        (if (c.mute) " · " + L.t("выкл") else ""),
                    12, C.mut))
                tile.setOnClickListener {
                    activity.selCorner = i
                    activity.chTab = "main"
                    chanSheet(activity, i)
                }
                flow.addView(tile)
            }
        }
        channels.addView(flow)
        channels.addView(activity.u.mut("Нажми на канал — откроется окно: задержка и уровень, эквалайзер, фильтры, компрессор, лимитер."))
        layout.addView(channels)
        val tabs = activity.u.row(6, false)
        for (i in 0 until 4) {
            tabs.addView(activity.u.chip(activity.chShort[i], i == activity.selCorner) {
                activity.selCorner = i
                view.sel = i
                view.invalidate()
                sceneTabFillPanel(layout, activity, view, layout1)
            }, activity.u.lp(0, -2, 1.0f))
        }
        layout.addView(tabs)
    } else {
        layout.addView(card)
    }

    val presetsCard = activity.u.card()
    presetsCard.addView(activity.u.text("Готовые пресеты канала", 14, C.text, true))
    val list = ChPresets.selected(corner)
    val presetRow = activity.u.row(6)
    for (p in ChPresets.all.filter { HpLabels.shown("chpr", it.id) }) {
        // "Flat" is lit only when no preset is stacked and the processing still matches flat.
        val on = if (p.id == "flat") {
            list.isEmpty() && ChPresets.match(corner) == "flat"
        } else {
            list.contains(p.id)
        }
        presetRow.addView(activity.u.chip(p.title, on) {
            sceneTabPresetChip(corner, p, activity, layout, view, layout1, it)
        })
    }
    val presetScroll = HorizontalScrollView(activity)
    presetScroll.isHorizontalScrollBarEnabled = false
    presetScroll.addView(presetRow)
    presetsCard.addView(presetScroll)
    if (list.isNotEmpty()) {
        // Stored ids with no matching preset are dropped from the summary.
        val chosen = list.mapNotNull { id -> ChPresets.all.firstOrNull { it.id == id } }
        presetsCard.addView(activity.u.mut(
            chosen.joinToString(" + ") { L.t(it.title) } + ". " +
                L.t("Пресеты складываются: тип динамика — один, подгонки (вокал, больше баса, меньше гула, тыл) — поверх. Нажми ещё раз — снять.")
        ))
    } else if (ChPresets.match(corner) != "flat") {
        presetsCard.addView(activity.u.mut("Своё: фильтры и EQ правлены вручную или пришли с сайта."))
    }
    val copyRow = activity.u.row(8)
    copyRow.addView(activity.u.btn("Этот канал — на все 4 (фильтры, EQ, буст, динамика)") {
        for (other in activity.p.corners) {
            // The identity check keeps the source channel from copying onto itself.
            if (other !== corner) {
                corner.procTo(other)
            }
        }
        Engine.changed()
        Engine.route()
        sceneTabFillPanel(layout, activity, view, layout1)
        Tip.show(activity, L.t("Готово: обработка этого канала скопирована на все 4. Задержки и уровни сцены не тронуты."))
    })
    presetsCard.addView(copyRow)
    layout.addView(presetsCard)

    val siteCard = activity.u.card()
    siteCard.addView(activity.u.text("Пресет обработки каналов", 14, C.text, true))
    val siteChList = activity.p.siteChList
    if (siteChList.length() != 0) {
        val siteRow = activity.u.row(6)
        for (i in 0 until siteChList.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole row.
            val o = siteChList.optJSONObject(i) ?: continue
            val id = o.optString("id")
            siteRow.addView(activity.u.chip(o.optString("t"), activity.p.siteChPreset == id) {
                var preset = id
                // Without the site WebView there is nothing to send the preset to, so the user is
                // sent to the site tab and the stored preset stays unchanged.
                if (activity.site == null) {
                    Tip.show(activity, L.t("Сначала открой вкладку «Сайт»"))
                    go(activity, "site")
                } else {
                    // Tapping the active preset again switches between auto and off
                    if (activity.p.siteChPreset == preset) {
                        // Re-tapping the active chip sends "off" when it is "auto" and "auto" for
                        // any other id.
                        preset = if (preset == "auto") "off" else "auto"
                    }
                    activity.site?.evaluateJavascript(
                        "window.CSCH&&CSCH.set(" + JSONObject.quote(preset) + ");window.__csbLast='';", null)
                    activity.p.siteChPreset = preset
                    // The refresh waits 1800 ms for the site page to apply the preset and only
                    // runs if the sound page is still showing, since the panel's views are
                    // otherwise not on screen.
                    activity.h.postDelayed({
                        if (activity.page == "sound") {
                            sceneTabFillPanel(layout, activity, view, layout1)
                        }
                    }, 1800L)
                }
            })
        }
        if (activity.p.siteChPreset == "own") {
            // This chip only marks the state; tapping it does nothing.
            siteRow.addView(activity.u.chip("\u270f\ufe0f Своё (правлено на сайте)", true) { })
        }
        val siteScroll = HorizontalScrollView(activity)
        siteScroll.isHorizontalScrollBarEnabled = false
        siteScroll.addView(siteRow)
        siteCard.addView(siteScroll)
        val idx = (0 until siteChList.length()).firstOrNull {
            siteChList.optJSONObject(it)?.optString("id") == activity.p.siteChPreset
        }
        // A missing match maps to index -1, for which optJSONObject returns null, so no
        // description is added.
        siteChList.optJSONObject(idx ?: -1)?.let {
            siteCard.addView(activity.u.mut(it.optString("d")))
        }
    } else {
        siteCard.addView(activity.u.mut("Пресеты приходят с сайта — открой вкладку «Сайт» один раз (можно без интернета)."))
    }
    siteCard.addView(activity.u.btn("\ud83c\udf10 Открыть «Каналы» на сайте") {
        go(activity, "site")
        // The 400 ms delay gives the site tab time to open before the tool is called; any script
        // error is swallowed.
        activity.h.postDelayed({
            activity.site?.evaluateJavascript("try{MYF.tool('chp')}catch(e){}", null)
        }, 400L)
    })
    siteCard.addView(activity.u.mut("Пресет ставит всем каналам фильтры, EQ, буст баса, компрессор и лимитер — по динамикам с сайта. Правишь здесь — меняется только в приложении; «↩ Как на сайте» вернёт сайтовое."))
    layout.addView(siteCard)

    val filters = activity.u.card()
    filters.addView(activity.u.text("Фильтры канала", 14, C.text, true))
    if (activity.p.fltPaired()) {
        filters.addView(activity.u.mut(L.t("Чип делает ФВЧ и ФНЧ на пару: у второго динамика пары — то же самое.")))
    }
    filters.addView(activity.u.slider("ФВЧ (срез низа)", 0.0, 500.0, 5.0, corner.hp,
        { d -> if (d <= 0.0) "выкл" else "${d.toInt()} Гц" }) { d, done ->
        corner.hp = d
        // Each cutoff or slope change is passed to pairFlt so a paired speaker gets the same
        // filter.
        activity.p.pairFlt(activity.selCorner)
        view.invalidate()
        eqApply(activity, done)
    })
    val hpSlopes = activity.u.row(6)
    for ((slope, label) in activity.SLOPES) {
        hpSlopes.addView(activity.u.chip(label, corner.hpSl == slope) {
            corner.hpSl = slope
            activity.p.pairFlt(activity.selCorner)
            slopeTip(activity, slope)
            Engine.changed()
            sceneTabFillPanel(layout, activity, view, layout1)
        })
    }
    filters.addView(hpSlopes)
    filters.addView(activity.u.slider("ФНЧ (срез верха)", 0.0, 20000.0, 50.0, corner.lp,
        { d -> if (d <= 0.0) "выкл" else "${d.toInt()} Гц" }) { d, done ->
        corner.lp = d
        activity.p.pairFlt(activity.selCorner)
        view.invalidate()
        eqApply(activity, done)
    })
    val lpSlopes = activity.u.row(6)
    for ((slope, label) in activity.SLOPES) {
        lpSlopes.addView(activity.u.chip(label, corner.lpSl == slope) {
            corner.lpSl = slope
            activity.p.pairFlt(activity.selCorner)
            slopeTip(activity, slope)
            Engine.changed()
            sceneTabFillPanel(layout, activity, view, layout1)
        })
    }
    filters.addView(lpSlopes)
    // In the modern skin these cards are built but not placed; the channel tiles open chanSheet
    // instead.
    if (!Skin.modern) {
        layout.addView(filters)
    }

    val eqCard = activity.u.card()
    eqCard.addView(activity.u.text("Эквалайзер канала (10 полос)", 14, C.text, true))
    for (i in 0 until 10) {
        // Bands of 1000 Hz and above are shown as whole kHz, e.g. 2000.0 becomes "2 кГц".
        val hz = if (OCT10[i] >= 1000.0) "${(OCT10[i] / 1000).toInt()} кГц" else "${OCT10[i]} Гц"
        eqCard.addView(activity.u.slider("${i + 1} · $hz", -12.0, 12.0, 0.5, corner.eq[i],
            { d -> "%+.1f дБ".format(d) }) { d, done ->
            corner.eq[i] = d
            eqApply(activity, done)
        })
    }
    eqCard.addView(activity.u.btn("\u21ba Сбросить EQ канала") {
        corner.eq.fill(0.0)
        Engine.changed()
        sceneTabFillPanel(layout, activity, view, layout1)
    })
    if (!Skin.modern) {
        layout.addView(eqCard)
    }

    val bassCard = activity.u.card()
    bassCard.addView(activity.u.text("Буст баса канала", 14, C.text, true))
    bassCard.addView(activity.u.slider("Подъём", -6.0, 12.0, 0.5, corner.bb,
        { d -> if (abs(d) < 0.05) "выкл" else "%+.1f дБ".format(d) }) { d, done ->
        corner.bb = d
        eqApply(activity, done)
    })
    bassCard.addView(activity.u.slider("Ниже частоты", 30.0, 200.0, 5.0, corner.bbHz,
        { d -> "${d.toInt()} Гц" }) { d, done ->
        corner.bbHz = d
        eqApply(activity, done)
    })
    bassCard.addView(activity.u.slider("Добавка уровня канала", -24.0, 12.0, 0.5, corner.lvl,
        { d -> "%+.1f дБ".format(d) }) { d, done ->
        corner.lvl = d
        eqApply(activity, done)
    })
    if (!Skin.modern) {
        layout.addView(bassCard)
    }

    val dyn = dynCard(activity, corner) {
        sceneTabFillPanel(layout, activity, view, layout1)
    }
    if (!Skin.modern) {
        layout.addView(dyn)
    }

    val note = if (activity.p.mode == Mode.STEREO && !Dev.loop) {
        "\u26a0 В режиме «Без матрицы» обработку каналов для Spotify и всего звука делает эффект Android — только передние (ПЛ/ПП, по сторонам); задние и всё остальное — встроенный плеер или режим «Весь звук через Shizuku/root»."
    } else {
        "\u2714 Работает во всех режимах — «Как DSP», матрица, 4 канала — для всего звука, что идёт через DSP."
    }
    // Style 1 for the check-marked text, 2 for the warning.
    layout.addView(activity.u.note(note, if (note.startsWith("\u2714")) 1 else 2))
}
