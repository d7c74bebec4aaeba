/*
 * Builds the sound-scene tab of MainActivity as one long column of cards and ties its controls to
 * the shared parameter object a.p, the Engine and the drawn SceneView. Nearly every control writes
 * a.p, then calls Engine.changed() or eqApply(live), and calls show() when the new value changes
 * what the page should contain. The per-corner panel is rebuilt in place by sceneTabFillPanel for
 * the corner held in selCorner. The source chips row is redrawn by sceneTabSrcChips whenever a
 * delay edit switches the source to "manual". A status refresher chained onto a.live keeps the
 * matrix and loop status lines current, and it leaves alone the text of a running test tone.
 */
package app.velrerel

import android.graphics.Color
import android.media.AudioDeviceInfo
import android.text.SpannableString
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Builds each card from the current values in a.p, so labels, chip states and which cards appear
 * are fixed at build time. Handlers that change a value the layout depends on call show(a)
 * afterwards.
 */
fun MainActivity.sceneTab(): LinearLayout {
    val a = this
    // When a.p.hp() is true the whole tab is replaced by a.hpTab(), and nothing below is built.
    if (a.p.hp()) return a.hpTab()
    val root = a.u.col(0, 12)

    // Listen row at the top
    root.addView(a.listenRow())

    // EQ and tone buttons in one scrollable row
    val t = a.u.row(8)
    t.addView(a.u.btn("🎚 Эквалайзер — окном") {
        // The equalizer sheet reuses eqBody with the key "eqS" and wraps it with withListen.
        openSheet(a, L.t("Эквалайзер")) { a.withListen(a.eqBody("eqS")) }
    })
    t.addView(a.u.btn("🎛 Тембр") {
        openSheet(a, L.t("Тембр")) {
            // Opening the tone sheet sets toneOn before the card is created, so toneCard() is
            // always built with toneOn already true.
            a.u.col(0, 10).also { c -> if (!a.p.toneOn) a.p.toneOn = true; c.addView(a.toneCard()) }
        }
    })
    // The button row sits in a horizontal scroller with its bar hidden, so narrow screens can
    // swipe to the second button instead of wrapping; the same pattern recurs for the other chip
    // rows below.
    root.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(t) })

    // matrixStatus() returns the status text and a level. Level 1 is hidden unless Ui.hints is
    // set, which is the same rule sceneTabRefreshStatus later applies to this same view.
    val (st, col) = a.matrixStatus()
    val head = a.u.note(st, col); root.addView(head)
    if (col == 1 && !Ui.hints) head.visibility = View.GONE
    // The permission button appears only when the app does the delays, the mode is MATRIX and
    // Dev.proj is still false.
    if (a.p.sceneOn && a.p.mode == Mode.MATRIX && !Dev.proj) {
        root.addView(a.u.btn("Разрешить перехват звука", true) { a.askProjection() })
    }

    // Hidden status line; the live updater below gets it
    val selfTune = a.u.mut("").apply { visibility = View.GONE }; root.addView(selfTune)

    // Loop-back status.
    if (a.p.loopy() && (a.p.submixBad || a.p.loopBad)) {
        // The warning needs a loopy() setup plus a recorded failure in either submixBad or
        // loopBad.
        root.addView(a.u.note("Петля на этом устройстве не дала звука — открой «Настройки» → «Петля захвата».", 2))
    }

    // ── Volume ─────────────────────────────────────────────────────────────────
    // The modern skin skips the volume card here.
    if (!Skin.modern) root.addView(a.volCard())

    // ── Delays ─────────────────────────────────────────────────────────────────
    val card = a.u.card()
    // The handler writes sceneOn, marks the engine changed, re-routes and then rebuilds, in that
    // order.
    card.addView(a.u.switch_("Задержки делает приложение", a.p.sceneOn,
        "Выключи, если задержки уже выставлены в магнитоле — иначе они сложатся") { v ->
        a.p.sceneOn = v; Engine.changed(); Engine.route(); show(a)
    })

    // Channel count the output reports; used by the 4-channel note below.
    val maxCh = Out.maxChannels(a)
    card.addView(a.modeRow(false))
    // With the 4-corner matrix on two outputs the delays sit either on the L/R wire or per corner.
    if (!a.p.hp() && a.p.outCh != 4 && a.p.matrix4 && !a.p.huDelay) {
        val pm = a.u.flow(6)
        pm.addView(a.u.chip("Задержки: на провод Л/П", a.p.matrixDelay != "corner") {
            a.p.matrixDelay = "wire"; Engine.changed(); show(a)
        })
        pm.addView(a.u.chip("Задержки: у каждого из 4 углов", a.p.matrixDelay == "corner") {
            a.p.matrixDelay = "corner"; Engine.changed(); show(a)
            Tip.show(a, L.t("У каждого угла своя задержка. Работает чисто, только если магнитола сама отделяет тыл (сурраунд-декодер); без него перед и тыл сложатся с провалами по частотам."), true)
        })
        card.addView(pm)
    }
    // With huDelay on, chipRowTo adds its own row to this card.
    if (a.p.huDelay) {
        a.chipRowTo(card)
    }

    card.addView(a.aiCard())
    // Phone speaker, wired headphones or Bluetooth: the matrix and the AI preset don't suit them.
    val outType = Out.realOutput(a)?.type
    // The warning fires only when matrix4 or ai is on and the output type is the built-in speaker,
    // wired headphones or A2DP. A null output type matches none of these.
    if (a.p.matrix4 || a.p.ai) when (outType) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
            // Both headphone types get the word for headphones; only the built-in speaker is named
            // as the phone speaker.
            val where = if (outType != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) "наушники" else "динамик телефона"
            card.addView(a.u.note("Сейчас звук идёт в $where: матрица и «Пресет AI» кладут тыл в левый и правый канал в противофазе. Когда левый и правый динамики рядом (телефон) или прямо в ушах, это звучит глухо и «из бочки». Они для машины. Здесь лучше «Как DSP · 2 канала» без AI, а для наушников — режим «🎧 Наушники».", 2))
            // The fix turns both matrix4 and ai off and rebuilds, which also removes this warning
            // because its condition no longer holds.
            card.addView(a.u.btn("Как для телефона: «Как DSP · 2 канала», AI выкл") {
                a.p.matrix4 = false; a.p.ai = false
                Engine.changed(); show(a)
            })
        }
    }
    // Headphone-like outputs: offer the headphones mode.
    if (outType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || outType == 3 ||
        outType == 22 || outType == 26 || outType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
        card.addView(a.u.btn(
            if (outType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                "🎧 Это наушники? Включить режим «Наушники»"
            else
                "🎧 Подключены наушники — включить режим «Наушники»",
            true) {
            a.goListen("hp"); show(a)
        })
    }

    // ── Front high-pass: report it and offer to remove it.
    val dirty = (0..1).filter { a.p.corners[it].hp > 45.0 }
    if (dirty.isNotEmpty() && !a.p.hp()) {
        card.addView(a.u.note(
            "Срез низа на передних: ${dirty.joinToString(", ") { i ->
                "${arrayOf("ПЛ","ПП")[i]} ФВЧ ${a.p.corners[i].hp.roundToInt()} Гц ${a.p.corners[i].hpSl} дБ/окт"
            }}. Если саба нет или он слабый — это и есть «мало баса»: низ ниже этой частоты не играет нигде.", 2))
        card.addView(a.u.btn("Вернуть бас передним (убрать ФВЧ ПЛ/ПП)") {
            // The old values are saved in hpfUndo before both are set to 0.0, so the undo branch
            // below can restore them.
            a.hpfUndo = doubleArrayOf(a.p.corners[0].hp, a.p.corners[1].hp)
            for (i in 0..1) a.p.corners[i].hp = 0.0
            Engine.changed()
            Tip.show(a, L.t("Срез низа у передних убран — бас вернулся"))
            show(a)
        })
    } else if (!a.p.hp()) {
        // Offer to put back the high-pass that was just removed.
        val undo = a.hpfUndo?.takeIf { a.p.corners[0].hp == 0.0 && a.p.corners[1].hp == 0.0 }
        if (undo != null) {
            // The "Было" list skips entries that were 0: saved values [80, 0] print only ПЛ 80.
            card.addView(a.u.note(L.t("✓ Срез низа у передних убран — они снова играют бас.") +
                " " + L.t("Было:") + " " + (0..1).filter { undo[it] > 0 }
                    .joinToString(", ") { "${L.t(arrayOf("ПЛ","ПП")[it])} ${undo[it].roundToInt()} ${L.t("Гц")}" }, 1))
            card.addView(a.u.btn("↩ Вернуть срез, как было") {
                // Restoring writes both saved values back, including a 0.0 one, and clears hpfUndo
                // so the offer disappears.
                for (i in 0..1) a.p.corners[i].hp = undo[i]
                a.hpfUndo = null
                Engine.changed(); show(a)
            })
        }
    }

    if (a.p.outCh == 4) {
        // The fader label shows a percentage with a dead zone: |v| < 0.025 reads "ровно", 0.3
        // reads "перед +30" and −0.45 reads "зад +45". The same slider reappears in the matrix
        // branch below.
        card.addView(a.u.slider("Фейдер  зад ↔ перед", -1.0, 1.0, 0.05, a.p.fader, { v ->
            if (abs(v) < 0.025) "ровно" else if (v > 0) "перед +" + (v * 100).roundToInt() else "зад +" + (-v * 100).roundToInt()
        }) { v, live -> a.p.fader = v; a.eqApply(live) })

        // A maxCh of 4 or more gives the positive text and note level 1. A value of 0 or less
        // means no count was reported. A value from 1 to 3 warns of a downmix; both of these get
        // level 2.
        val warn = when {
            maxCh >= 4 -> "Выход сообщает до " + maxCh + " каналов — должно работать."
            maxCh <= 0 -> "Выход не сообщает число каналов — проверь тестом «где играет» ниже."
            else -> "Выход сообщает только " + maxCh + " канала — Android смешает 4 обратно в 2. Проверь тестом «где играет»: если ЗЛ слышно спереди — вернись на 2 канала."
        }
        card.addView(a.u.note(
            "Как DSP · 4 канала: каждый угол — свой динамик со своей задержкой, как в DSP магнитолы. Без матрицы и без гребёнки. " + warn,
            if (maxCh >= 4) 1 else 2))
    } else {
        // The description is picked in this order: matrix4 off, classic kind, fixed position, and
        // otherwise the soft matrix.
        card.addView(a.u.mut(
            if (!a.p.matrix4) "Как DSP · 2 канала: левый и правый каналы — каждый одной копией сигнала со своей задержкой, уровнем, фазой и фильтрами (берутся ПЛ и ПП). Ничего не подмешивается — эха и гребёнки нет. Тыл магнитола делает сама (фейдер)."
            else if (a.p.matrixKind == "classic") "Классическая матрица (как было, эффект): тыл — полный сигнал своей стороны со сдвигом фазы 90°. Замер: голос и всё, что по центру, приходит в левый и правый провод с разницей фаз 87° — в машине без декодера звук «плывёт», центр глуше, бас слабее. Для обычной магнитолы лучше «4 динамика в 2 проводах»."
            else if (a.p.matrixPos == "fixed") "Четыре динамика в двух проводах: в каждый провод идёт смесь передней и задней копии своей стороны — в фазе и с одной задержкой, без противофазы и гребёнки. У каждой копии свои уровень, EQ, фильтры, компрессор и лимитер. Фейдер переводит звук между копиями без потери громкости. Динамики одной стороны всё равно играют один провод: это управление тембром и уровнем, а не раздельные каналы."
            else "Мягкая матрица: в тыл идёт только «пространство» (разница Л и П) — голос и центр остаются спереди и не глохнут. Громкость сторон выравнивается сама."))

        if (a.p.matrix4) {
            // Non-classic matrix with fixed corners: no source or delay choice to make.
            val simplePath = a.p.matrixKind != "classic" && a.p.matrixPos == "fixed"
            // On the simple path the source and delay-placement rows are skipped, and the
            // separation slider below relabels itself as the rear share in the wire.
            if (!simplePath) {
                val r = a.u.row(8); r.addView(a.u.text("Источники:", 13.5, C.mut))
                // Each source chip sets matrixPos to "fixed", "car" or "cal". "car" adds the angle
                // readout below, and "cal" adds calCard.
                r.addView(a.u.chip("Фиксированные углы", a.p.matrixPos == "fixed") { a.p.matrixPos = "fixed"; Engine.changed(); show(a) })
                r.addView(a.u.chip("По расположению в машине", a.p.matrixPos == "car") { a.p.matrixPos = "car"; Engine.changed(); show(a) })
                r.addView(a.u.chip("🎯 Подстроены по слуху", a.p.matrixPos == "cal") { a.p.matrixPos = "cal"; Engine.changed(); show(a) })
                card.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(r) })
            }
            if (!simplePath) {
            // Where the matrix delays go: on the L/R wire or per corner.
            val rz = a.u.row(8); rz.addView(a.u.text("Задержки:", 13.5, C.mut))
            rz.addView(a.u.chip("Как DSP — на провод Л/П", a.p.matrixDelay != "corner") { a.p.matrixDelay = "wire"; Engine.changed(); show(a) })
            rz.addView(a.u.chip("Свои у каждого угла (эффект)", a.p.matrixDelay == "corner") { a.p.matrixDelay = "corner"; Engine.changed(); show(a) })
            card.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(rz) })
            card.addView(a.u.mut(
                if (a.p.matrixDelay != "corner")
                    "Как DSP: левый провод — с задержкой ПЛ, правый — с задержкой ПП. Тыл матрицы кладётся в тот же провод без своей задержки, поэтому ничего не складывается само с собой: гребёнки и эха нет (замер: АЧХ ровная, 0,0 дБ). У тыла остаются свой уровень, EQ, фильтры и фейдер."
                else "Свои задержки углов: тыл в том же проводе, но позже переда. По двум проводам это гребёнка — звук глуше, у сведённых в сторону звуков провалы до 10 дБ. Только как эффект «объёма»."))
            }
            // Direction of each speaker from the listener, in degrees.
            if (a.p.matrixPos == "car") {
                // Each angle is atan2 of the negated x and z offsets from head to speaker. A
                // speaker straight along −z reads 0°, and one at dx = −1, dz = −1 reads +45°; the
                // text then tells users that + means left.
                val az = (0..3).map { c ->
                    Math.toDegrees(atan2(-(a.p.spk[c][0] - a.p.head[0]), -(a.p.spk[c][2] - a.p.head[2]))).roundToInt()
                }
                card.addView(a.u.mut(SpannableString(L.t("Каждый угол звучит из направления своего динамика — как он стоит в машине на сайте, от места слушателя (🎧 на схеме):") +
                    " " + (0..3).joinToString(", ") { "${L.t(a.chShort[it])} ${az[it]}°" } + " " +
                    L.t("(0° — прямо, + влево).") + " " + L.t("Пересадишь слушателя — источники сдвинутся."))))
            }

            // calCard holds the per-corner pan and phase editing and is added only while matrixPos
            // is "cal".
            if (a.p.matrixPos == "cal") card.addView(a.calCard())
            // separation runs from 0 to 1 in steps of 0.05 and is shown as a percentage, so 0.35
            // reads "35 %".
            card.addView(a.u.slider(
                if (simplePath) "Доля тыла в проводе" else "Развязка перед/зад",
                0.0, 1.0, 0.05, a.p.separation,
                { v -> "${(v * 100).roundToInt()} %" }) { v, live -> a.p.separation = v; a.eqApply(live) })
            card.addView(a.u.slider("Фейдер  зад ↔ перед", -1.0, 1.0, 0.05, a.p.fader, { v ->
                if (abs(v) < 0.025) "ровно" else if (v > 0) "перед +" + (v * 100).roundToInt() else "зад +" + (-v * 100).roundToInt()
            }) { v, live -> a.p.fader = v; a.eqApply(live) })
            // Front/rear delay difference on one side turns into a comb on two wires.
            val dms = maxOf(kotlin.math.abs(a.p.corners[0].ms - a.p.corners[2].ms),
                            kotlin.math.abs(a.p.corners[1].ms - a.p.corners[3].ms))
            // The comb note needs a gap above 0.25 ms, per-corner delays and a path that is not
            // the simple one.
            if (dms > 0.25 && a.p.matrixDelay == "corner" && !simplePath) {
                // For a 2 ms gap, f = 500, so the note reports a first dip near 250 Hz (500/dms)
                // and then further dips every 500 Hz.
                val f = 1000.0 / dms
                // sev is 1 above 15 ms, 0 at exactly 15 and −1 below. Only a positive sev names an
                // echo, and a non-classic matrix with sev ≤ 0 gets note level 1 instead of 2.
                val sev = if (dms > 15) 1 else if (dms == 15.0) 0 else -1
                card.addView(a.u.note(L.t("Перед и тыл одной стороны отличаются на ${"%.2f".format(dms)} мс — в двух каналах это гребёнка: провал около ${(500.0/dms).roundToInt()} Гц и дальше через ${f.roundToInt()} Гц" +
                    (if (sev > 0) ", на слух — эхо." else ", на слух — глуховато.")) +
                    " " + L.t(if (a.p.matrixKind == "classic") " Мягкая матрица или «Как DSP» это убирают." else
                        " В мягкой матрице это касается только «пространства», голос чистый."), if (a.p.matrixKind != "classic" && sev <= 0) 1 else 2))
            }
        }

    }
    // Side reference: which speaker of a side its single delay is counted to.
    if (!a.p.rearDelays() && (0..3).all { a.p.spkOk[it] }) {
        card.addView(a.u.text("Сторону выравнивать по:", 13.5, C.mut))
        val sf = a.u.flow(6)
        for ((id, name) in listOf("front" to "Переднему динамику", "mid" to "Середине", "rear" to "Заднему динамику")) {
            sf.addView(a.u.chip(name, a.p.sideRef == id) { a.p.sideRef = id; Engine.changed(); show(a) })
        }
        card.addView(sf)
        // sideAdjMs() gives the extra ms for left and right. They are printed signed, with two
        // decimals and a comma, so 0.5 shows as "+0,50"; the line is left out when sideRef is
        // "front".
        val adj = a.p.sideAdjMs()
        card.addView(a.u.mut(L.t("Два канала на четыре динамика: перед и зад одной стороны получают один сигнал, задержка у стороны одна. Выбери, до какого динамика её считать: спереди играет громче — по переднему, сзади (овалы, саб) — по заднему, поровну — по середине.") +
            if (a.p.sideRef != "front") " " + L.t("Сейчас добавка: Л") + " " + "%+.2f".format(adj[0]).replace('.', ',') +
                ", " + L.t("П") + " " + "%+.2f".format(adj[1]).replace('.', ',') + " " + L.t("мс") + "." else ""))
    }

    card.addView(a.u.switch_("Ровная громкость сцены", a.p.levelComp,
        "Задержки и матрица не меняют громкость Л и П: движок сам сравнивает с вариантом без задержек и выравнивает. Твои уровни, фейдер и пресеты не трогает.") { v ->
        a.p.levelComp = v; Engine.changed(); show(a)
    })
    // Bass below the split goes to both channels with one delay.
    if (a.p.outCh != 4) {
        // The switch state is derived from bassHz, so any positive value counts as on. Turning it
        // on sets 100 Hz and turning it off sets 0.0; the crossover slider then runs from 60 to
        // 200 Hz in 10 Hz steps.
        card.addView(a.u.switch_("Бас вне сцены", a.p.bassHz > 0,
            "Ниже раздела бас идёт в оба канала с ОДНОЙ задержкой и не попадает в тыл матрицы. Саб магнитолы (сумма Л+П) не гаснет, куда ни пересади слушателя. Как отдельная задержка саба в DSP.") { v ->
            a.p.bassHz = if (v) 100.0 else 0.0; Engine.changed(); show(a)
        })
        if (a.p.bassHz > 0) card.addView(a.u.slider("Раздел баса", 60.0, 200.0, 10.0, a.p.bassHz,
            { v -> "${v.roundToInt()} Гц" }) { v, live -> a.p.bassHz = v; a.eqApply(live) })
    }
    card.addView(a.u.mut("Тап по динамику на схеме — его канал: задержка, уровень, фаза, ФВЧ/ФНЧ и свой эквалайзер. Цифры задержек приходят с сайта (вкладка «Задержки»)."))
    root.addView(card)
    // suggestCard() may return null, and then nothing is added.
    a.suggestCard()?.let { root.addView(it) }
    // Wide screens put the scene and its panel side by side, otherwise one column.
    val wide = a.isWide()
    // On wide screens the scene and its panel share one row with weight 1 each, added near the
    // end; otherwise they stack.
    val split = if (wide) a.u.row(12, false) else a.u.col(0, 12)
    // The SceneView gets a.p itself and starts with the corner held in selCorner.
    val scene = SceneView(a); scene.p = a.p; scene.sel = a.selCorner
    if (!a.p.hp()) root.addView(a.channelsCard())
    val seat = a.u.card()
    seat.addView(a.u.text("Откуда задержки", 14, C.text, true))
    // srcRow is the same row object later handed to the panel and the drag callbacks, so each of
    // them can redraw it when the source changes.
    val srcRow = a.u.row(6); sceneTabSrcChips(srcRow, a)
    seat.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(srcRow) })
    seat.addView(a.u.mut("🎧 Голова = где ты сидишь. От неё считаются ТОЛЬКО задержки (звук от всех динамиков приходит к тебе одновременно), громкость каналов не меняется."))

    // Scene shift, separate from the seat.
    val scn = a.u.card(color = C.card2)
    scn.addView(a.u.text("Сцена (отдельно от места)", 14, C.text, true))
    scn.addView(a.u.mut("Сдвигает, откуда слышна сцена, — только малыми задержками (кто раньше пришёл, оттуда и звук). Громкость не трогается."))
    // Forward/back and diagonals need the matrix or four output channels.
    val scenePad = a.p.matrix4 || a.p.outCh == 4
    // The pad is a 3×3 grid filled in row order. dx goes −1/0/1 from left to right, dy goes 1/0/−1
    // from top to bottom, and the centre cell resets.
    val g = GridLayout(a).apply { columnCount = 3; rowCount = 3 }
    for ((l, dx, dy) in listOf(
        Triple("↖", -1, 1), Triple("↑", 0, 1), Triple("↗", 1, 1),
        Triple("←", -1, 0), Triple("⦿", 0, 0), Triple("→", 1, 0),
        Triple("↙", -1, -1), Triple("↓", 0, -1), Triple("↘", 1, -1)
    )) {
        // The centre and the left/right arrows are always full strength. The others are dimmed to
        // 0.35 alpha without the matrix or four channels but stay tappable; when a.p.arrow(dx, dy)
        // returns an empty result, a tip explains the limit instead.
        val live = l == "⦿" || dy == 0 || scenePad
        val btn = a.u.btn(l, l == "⦿") {
            if (l == "⦿") { a.p.sceneReset(); Engine.changed(); show(a) }
            else if (a.p.arrow(dx, dy).isEmpty()) Tip.show(a, L.t("Вперёд/назад — только с матрицей или 4 каналами"))
            else { Engine.changed(); updateTiles(a); a.scnInfo?.text = a.scenePosText() }
        }
        btn.alpha = if (live) 1f else 0.35f
        // Ui.k scales the arrow glyph. The buttons are fixed at 64×52 dp with 3 dp margins.
        btn.textSize = Ui.k * 20f
        g.addView(btn, GridLayout.LayoutParams().apply {
            width = a.u.dp(64); height = a.u.dp(52)
            setMargins(a.u.dp(3), a.u.dp(3), a.u.dp(3), a.u.dp(3))
        })
    }
    scn.addView(a.delayTiles())
    // A frame keeps the pad centred horizontally.
    val pad = FrameLayout(a).apply { addView(g, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL)) }
    scn.addView(pad)
    // Step size for the arrows, in samples.
    val stepRow = a.u.row(6); stepRow.addView(a.u.text("Шаг:", 13, C.mut))
    // The step chips offer 1, 2 or 5 samples, each labelled with its length from sampMs to three
    // decimals. Picking one only stores sceneStep and rebuilds.
    for (n in listOf(1, 2, 5)) stepRow.addView(a.u.chip("$n ${L.t("сэмпл")} · ${"%.3f".format(a.p.sampMs(n))} ${L.t("мс")}",
        a.p.sceneStep == n) { a.p.sceneStep = n; show(a) })
    scn.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(stepRow) })
    // scnInfo is kept on the activity so that the arrow handler can update the position text in
    // place.
    a.scnInfo = a.u.text(a.scenePosText(), 12.5, C.mut)
    scn.addView(a.scnInfo)
    scn.addView(a.u.mut(L.t("Стрелка двигает сцену в свою сторону: каждое нажатие — один шаг. Задержка добавляется тем динамикам, от которых звук уходит; остальные не трогаются. Обратная стрелка отменяет нажатие, ⦿ — сцена по центру. Это добавка поверх задержек с сайта/от головы.") +
        (if (!scenePad) " " + L.t("Вперёд/назад и диагонали — с матрицей или 4 каналами.") else "")))
    seat.addView(scn)

    // ── Virtual centre: voice level and stage width.
    val vc = a.u.card(color = C.card2)
    vc.addView(a.u.switch_("🎤 Виртуальный центр", a.p.vcOn,
        "Как центральный канал у Boom 3D: голос и солист (общее в Л и П) — отдельной ручкой, плюс ширина сцены. Работает во всех режимах.") { v ->
        a.p.vcOn = v; Engine.changed(); show(a)
    })
    a.vcPresets(vc)
    if (a.p.vcOn) {
        // Voice runs from −12 to +12 dB, and a magnitude under 0.05 reads "как есть". Width runs
        // from 0 to 2, reads "моно" under 0.02, and 1.0 is the value the reset button restores.
        vc.addView(a.u.slider("Голос (центр)", -12.0, 12.0, 0.5, a.p.midDb,
            { v -> if (abs(v) < 0.05) "как есть" else "%+.1f дБ".format(v) }) { v, live ->
            a.p.midDb = v; a.eqApply(live) })
        vc.addView(a.u.slider("Ширина сцены", 0.0, 2.0, 0.05, a.p.width,
            { v -> if (v < 0.02) "моно" else "${(v * 100).roundToInt()} %" }) { v, live ->
            a.p.width = v; a.eqApply(live) })
        vc.addView(a.u.btn("↺ Голос и ширину как есть") {
            a.p.midDb = 0.0; a.p.width = 1.0; Engine.changed(); show(a)
        })
    }
    seat.addView(vc)

    // Distance-based level matching only applies with the head as the delay source.
    if (a.p.delaySrc == "head") {
        // autoLevelDb(true) returns per-corner dB values. Rear values are listed only with matrix4
        // or four channels, and the lead-in word depends on whether autoLevel is already on.
        val ds = a.p.autoLevelDb(true)
        seat.addView(a.u.switch_("Выровнять громкость по расстоянию", a.p.autoLevel,
            "Ближний динамик слышно громче дальнего — звук тянется к нему, даже когда задержки верные. Включи — ближние станут тише ровно настолько, чтобы все доходили до тебя одинаково. Выключи, если уровни уже выставлены в магнитоле или на сайте. " +
            "${L.t(if (a.p.autoLevel) "Сейчас убавлено:" else "Убавит так:")} ${L.t("ПЛ")} ${"%.1f".format(ds[0])}, ${L.t("ПП")} ${"%.1f".format(ds[1])}${if (a.p.matrix4 || a.p.outCh == 4) ", ${L.t("ЗЛ")} ${"%.1f".format(ds[2])}, ${L.t("ЗП")} ${"%.1f".format(ds[3])}" else ""} ${L.t("дБ")}") { v ->
            a.p.autoLevel = v; Engine.changed(); show(a)
        })
    }
    seat.addView(a.u.mut(
        "Возьми пальцем 🎧 на схеме и пересади, куда хочешь слышать сцену — хоть под лобовое. " +
        "Задержки считаются по расстоянию до каждого динамика (звук ${a.p.sound().roundToInt()} м/с при ${a.p.tempC.roundToInt()}°C). " +
        "Или впиши цифры сам в канале."))
        // The speed of sound follows the cabin temperature; only used with the head as source.
        if (a.p.delaySrc == "head") seat.addView(a.u.slider("Температура в салоне", -20.0, 45.0, 1.0, a.p.tempC,
            { v -> "${v.roundToInt()} °C · ${(331.3 * sqrt(1 + v / 273.15)).roundToInt()} ${L.t("м/с")}" }) { v, live ->
                a.p.tempC = v; a.p.headDelays(); scene.invalidate()
                a.eqApply(live); if (live) show(a)
            })
    val seatRow = a.u.row(8)
    seatRow.addView(a.u.btn("🎧 На место водителя") {
        // Copies the three head coordinates from siteHead, then sets the source to head and
        // recomputes the delays.
        System.arraycopy(a.p.siteHead, 0, a.p.head, 0, 3)
        a.p.delaySrc = "head"; a.p.headDelays(); Engine.changed(); show(a)
    })
    // Back to the site's scene; also clears the page's last-sent marker.
    seatRow.addView(a.u.btn("↩ Всё как на сайте") {
        // resetScene() restores the site's scene, and window.__csbLast is cleared in the page, as
        // the preset chips in the panel also do.
        a.p.resetScene()
        a.site?.evaluateJavascript("window.__csbLast='';", null)
        Engine.changed(); show(a)
    })
    seatRow.addView(a.u.btn("🎯 По центру салона") {
        // Only the x coordinate is set to 0.0; the other head coordinates stay as they are.
        a.p.head[0] = 0.0; a.p.delaySrc = "head"; a.p.headDelays(); Engine.changed(); show(a)
    })
    seat.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(seatRow) })
    root.addView(seat)

    // Scene height from the screen, with a lower bound.
    val scenePx = minOf(a.u.dp(if (wide) 480 else 440), a.resources.displayMetrics.heightPixels - a.u.dp(150))
        .coerceAtLeast(a.u.dp(260))
    val scenePan = a.u.card()
    scenePan.addView(scene, a.u.lp(-1, scenePx))
    // Corner order 0..3: ПЛ ПП ЗЛ ЗП; rear corners only with the matrix or four channels.
    val cRow = a.u.row(6)
    val cNames = arrayOf("ПЛ","ПП","ЗЛ","ЗП")
    for (c in 0..3) {
        // Rear test buttons appear only with the matrix or four channels.
        if (a.p.matrix4 || a.p.outCh == 4 || c < 2) {
            // This text starts with "Играет тон", which sceneTabRefreshStatus checks so that the
            // test label is not overwritten by the status.
            cRow.addView(a.u.btn("🔊 ${cNames[c]}") { Procs.corner(c); Engine.player?.play(2); head.text = "Играет тон только из угла ${cNames[c]}" })
        }
    }
    cRow.addView(a.u.btn("🎯 Центр") {
        Procs.corner(-1); Engine.player?.play(2)
        // The same guard applies here through the "Играют пачки" prefix.
        head.text = L.t("Играют пачки тона сразу из всех каналов. Звук должен стоять одной точкой посередине панели. Тянет к ближней двери — пересади 🎧 на схеме или прибавь задержку ближнему каналу.")
    })
    // Stop clears the corner with −1, stops the player and empties the line, so the next refresh
    // writes the status again.
    cRow.addView(a.u.btn("■") { Procs.corner(-1); Engine.player?.stop(); head.text = "" })
    scenePan.addView(a.u.text("Тест «где играет»", 14, C.text, true))
    scenePan.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(cRow) })
    // The controls for what was tapped, on the side in landscape and under it in portrait.
    val panel = a.u.col(0, 10)
    fun fillPanel() = sceneTabFillPanel(panel, a, scene, srcRow)
    // The hook does nothing while a finger is down or once the panel has left the window. A hook
    // is added on every build, so hooks from earlier panels stay registered but do nothing once
    // detached.
    val panelHook: () -> Unit = { if (!a.fingerDown && panel.isAttachedToWindow) fillPanel() }
    a.delayHooks.add(panelHook)
    // In the modern skin a tap on a speaker opens the channel sheet on its "main" tab; otherwise
    // the inline panel is rebuilt for that corner.
    scene.onPick = { c -> a.selCorner = c
        if (Skin.modern) { a.chTab = "main"; a.chanSheet(c) } else fillPanel() }
    // Dragging the head forces the head source and recomputes the delays. The tiles update on
    // every call, but the chips and the panel are rebuilt only when onSite is true.
    scene.onHead = { onSite -> a.p.delaySrc = "head"; a.p.headDelays(); a.eqApply(onSite)
        updateTiles(a)
        if (onSite) { sceneTabSrcChips(srcRow, a); fillPanel() }
    }
    // Moving one speaker runs the same sequence after moveOne, plus a scene redraw.
    scene.onOneMove = { c, dx, dy, onSite ->
        a.p.moveOne(c, dx, dy); a.p.delaySrc = "head"; a.p.headDelays(); a.eqApply(onSite)
        scene.invalidate(); updateTiles(a)
        if (onSite) { sceneTabSrcChips(srcRow, a); fillPanel() }
    }
    // The panel is filled once before it is placed, so it has content on first layout.
    fillPanel()
    if (wide) { split.addView(scenePan, a.u.lp(0, -2, 1f)); split.addView(panel, a.u.lp(0, -2, 1f)) }
    else { split.addView(scenePan); split.addView(panel) }
    root.addView(split)

    val info = a.u.card()
    // The buffer length in ms divides frames by 48, so 960 frames show as 20.0 ms.
    info.addView(a.u.kv("Буфер", "${a.p.bufferFrames} кадров · ${"%.1f".format(a.p.bufferFrames / 48.0)} мс"))
    info.addView(a.u.kv("Точность задержек", "1 сэмпл (0,02 мс)"))
    root.addView(info)

    // The previous live callback is captured and invoked first, so earlier refreshers keep running
    // and this one adds the scene status on top of them.
    val prevLive = a.live
    a.live = { sceneTabRefreshStatus(prevLive, selfTune, a, head) }
    return root
}

// === Сцена ===

// Switches output to two channels and restarts outputs if four channels were active before.
internal fun sceneTabTwo(activity: MainActivity, z: Boolean, s: String) {
    HuCtl.leaveHu(activity, activity)
    // i records whether four channels were active before outCh is overwritten. Only in that case
    // is restartOutputs called, after Engine.changed().
    val i = if (activity.p.outCh == 4) 1 else 0
    activity.p.outCh = 2
    Out.quadActive = false
    activity.p.matrix4 = z
    // Turning the matrix on sets the kind from s, and any kind other than "classic" forces fixed
    // positions, which is the simple path in sceneTab.
    if (z) {
        activity.p.matrixKind = s
        if (s != "classic")
            activity.p.matrixPos = "fixed"
    }
    Engine.changed()
    if (i != 0)
        Engine.restartOutputs()
    show(activity)
}

/**
 * Clears and refills the row, so it can be called repeatedly on the same layout. The site chip
 * only calls siteDelaysNow() and does not set delaySrc here; head and manual set it directly, and
 * head also recomputes headDelays.
 */
private fun sceneTabSrcChips(layout: LinearLayout, activity: MainActivity) {
    layout.removeAllViews()
    for (pair in listOf(
        Pair("site", "Цифры с сайта"),
        Pair("head", "По положению головы"),
        Pair("manual", "Свои цифры")
    )) {
        val s = pair.first
        val s1 = pair.second
        layout.addView(
            activity.u.chip(s1, activity.p.delaySrc == s) {
                if (s == "site")
                    activity.siteDelaysNow()
                else {
                    activity.p.delaySrc = s
                    if (s == "head")
                        activity.p.headDelays()
                    Engine.changed()
                }
                show(activity)
            }
        )
    }
}

private fun sceneTabTestCorner(i: Int, tt: TT, ss: Array<String>, view: View) {
    // Starts the test through Engine.testCorner and writes a label naming corner i from ss, so i
    // must be a valid index into ss.
    Engine.testCorner(i)
    tt.setText("Играет тон только из угла ${ss[i]}. Слышно из другого динамика — подстрой «Развязку».")
}

// Shifts the corner delay by d ms (0..20, two decimals) and refreshes the panel.
private fun sceneTabFillPanelStep(corner: Corner, activity: MainActivity, text: EditText, view: SceneView, layout: LinearLayout, d: Double) {
    // Adds d, clamps the result to 0..20 ms and rounds it to two decimals. For example, 3.456 +
    // 0.1 gives 3.556, then 355.6 rounds to 356, giving 3.56; 19.99 + 0.1 clamps to 20.0.
    corner.ms = ((corner.ms + d).coerceIn(0.0, 20.0) * 100).roundToInt() / 100.0
    activity.p.delaySrc = "manual"
    // Locale.US keeps a dot as the decimal mark whatever the device locale is.
    text.setText(String.format(Locale.US, "%.2f", corner.ms))
    activity.eqApply(true)
    view.invalidate()
    // The source is now manual, so the chips row is redrawn to match.
    sceneTabSrcChips(layout, activity)
}

// Toggles a channel preset on the corner and rebuilds the panel.
private fun sceneTabFillPanelToggle(corner: Corner, preset: ChPresets.P, activity: MainActivity, layout: LinearLayout, view: SceneView, layout1: LinearLayout) {
    // After the toggle, pairFlt runs for selCorner, the engine is notified and the panel is
    // rebuilt so that the lit chips match the new selection.
    ChPresets.toggle(corner, preset.id)
    activity.p.pairFlt(activity.selCorner)
    Engine.changed()
    sceneTabFillPanel(layout, activity, view, layout1)
}

// Updates the loop status line and, unless a test tone is playing, the matrix status line.
private fun sceneTabRefreshStatus(onRefresh: (() -> Unit)?, loopText: TT, activity: MainActivity, matrixText: TT) {
    // onRefresh is the previous a.live; it may be null and runs before this status work.
    onRefresh?.invoke()
    loopText.text = if (ShizukuBridge.looping)
        "Петля (${ShizukuBridge.mode}): вход ${activity.fmtDb(ShizukuBridge.inDb)} → выход ${activity.fmtDb(ShizukuBridge.outDb)} → ${ShizukuBridge.outName}"
    else ""
    loopText.visibility = if (ShizukuBridge.looping) View.VISIBLE else View.GONE
    val (status, level) = activity.matrixStatus()
    // The status is written only when the line is not showing a test-tone label. Once the stop
    // button empties the line, the next refresh takes over again.
    if (!matrixText.text.startsWith("Играет тон") && !matrixText.text.startsWith("Играют пачки")) {
        matrixText.text = status
        matrixText.setTextColor(Color.parseColor(if (level == 1) "#9FF0C9" else "#F6D58A"))
        // Level 1 text is hidden unless Ui.hints is set, matching the rule used when sceneTab
        // first builds this line.
        matrixText.visibility = if (level != 1 || Ui.hints) View.VISIBLE else View.GONE
    }
}

/**
 * Builds the card for the corner in calCorner. A corner chip tapped while a test is running
 * (Procs.test ≥ 0) moves the test tone to the new corner.
 */
fun MainActivity.calCard(): View {
    val layout = u.card(color = C.card2)
    layout.addView(u.text("🎯 Подстройка матрицы под твою магнитолу", 14, C.text, true))
    layout.addView(u.mut("Каждая магнитола раскладывает Л/П по тылу по-своему. Выбери угол, нажми «▶ Слушать» и крути два ползунка, пока шум не будет идти ТОЛЬКО из этого угла, а остальные динамики не замолчат. Так для каждого угла — дальше музыка кодируется ровно под твою магнитолу."))
    val ss = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
    val cRow = u.row(6)
    for (i in 0 until 4) {
        cRow.addView(u.chip(ss[i], calCorner == i) {
            calCorner = i
            if (Procs.test >= 0) Engine.testCorner(i)   // живьём переключаем корнер под слушание
            show(this)
        })
    }
    layout.addView(cRow)
    // The corner is copied into a local once, so the button and slider handlers keep editing the
    // corner shown at build time.
    val selCorner = calCorner
    // Прослушивание выбранного угла
    val listen = Procs.test == selCorner
    // Listening means Procs.test equals this corner. The button then stops via corner(−1);
    // otherwise it starts the test for this corner.
    layout.addView(u.btn(if (listen) "■ Стоп" else "▶ Слушать ${ss[selCorner]}", !listen) {
        if (listen) { Procs.corner(-1); Engine.player?.stop() } else Engine.testCorner(selCorner)
        show(this)
    })

    // Два ползунка: PAN и PHASE для выбранного угла
    layout.addView(u.slider("Баланс Л ↔ П", 0.0, 1.0, 0.01, p.calPan[selCorner], { v ->
        when { v < 0.02 -> "только Л"; v > 0.98 -> "только П"
            else -> "Л ${((1 - v) * 100).roundToInt()} · П ${(v * 100).roundToInt()}" }
    }) { v, live -> p.calPan[selCorner] = v; eqApply(live) })
    // The stored phase is wrapped into 0..360 before display: −90 % 360 is −90, adding 360 gives
    // 270, and 270 % 360 stays 270. The labels name 0, 180 and 90/270 specially.
    layout.addView(u.slider("Фаза П относительно Л", 0.0, 345.0, 15.0, ((p.calPh[selCorner] % 360) + 360) % 360, { v ->
        val d = v.roundToInt()
        "$d°${when (d) { 0 -> " (в фазе)"; 180 -> " (противофаза)"; 90, 270 -> " (сдвиг ¼)"; else -> "" }}"
    }) { v, live -> p.calPh[selCorner] = v; eqApply(live) })

    // Кнопки калибровки (разные наборы, все в одном ряду)
    layout.addView(u.text("Начать с готового кодирования (для всех углов):", 13, C.mut))
    val setRow = u.row(6)
    // isOn is true only if all eight values match within 1e-6. Front left pan must be 0 and front
    // right 1, with both front phases 0; rear left pan must be rFront and rear right 1 − rFront,
    // with both rear phases equal to rRear.
    fun isOn(rFront: Double, rRear: Double): Boolean =
        abs(p.calPan[0]) < 1e-6 && abs(p.calPan[1] - 1.0) < 1e-6 &&
        abs(p.calPan[2] - rFront) < 1e-6 && abs(p.calPan[3] - (1 - rFront)) < 1e-6 &&
        abs(p.calPh[0]) < 1e-6 && abs(p.calPh[1]) < 1e-6 &&
        abs(p.calPh[2] - rRear) < 1e-6 && abs(p.calPh[3] - rRear) < 1e-6
    // put writes that same pattern into q. For (0.33, 180) this gives rear left pan 0.33, rear
    // right pan 0.67 and rear phases of 180.
    fun put(q: Params, rFront: Double, rRear: Double) {
        q.calPan[0] = 0.0; q.calPh[0] = 0.0
        q.calPan[1] = 1.0; q.calPh[1] = 0.0
        q.calPan[2] = rFront; q.calPh[2] = rRear
        q.calPan[3] = 1 - rFront; q.calPh[3] = rRear
    }
    // Each chip passes areaPreset the "surr" key, the label, whether the preset is currently on,
    // put as the apply step, and a step that copies calPan and calPh from a fresh Params. It also
    // passes manualOnly = true.
    fun setAll(label: String, rFront: Double, rRear: Double) {
        setRow.addView(u.chip(label, isOn(rFront, rRear)) {
            areaPreset("surr", label, label, null, isOn(rFront, rRear),
                { q -> put(q, rFront, rRear) },
                { q -> val z = Params(); for (i in 0 until 4) { q.calPan[i] = z.calPan[i]; q.calPh[i] = z.calPh[i] } },
                manualOnly = true)
        })
    }
    setAll("Pro Logic II (как у магнитол и Boom)", 0.33, 180.0)
    setAll("Pro Logic I (тыл моно)", 0.50, 180.0)
    setAll("Тыл сильнее в свою сторону", 0.22, 180.0)
    setAll("Тыл со сдвигом ¼", 0.33, 90.0)
    layout.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(setRow) })

    // Сброс (в ОДИН ряд)
    val rowRst = u.row(8)
    // calDefault resets the shown corner, or all four with the second button; both buttons then
    // notify the engine and rebuild.
    rowRst.addView(u.btn("↺ Угол по умолчанию") {
        p.calDefault(selCorner)
        Engine.changed()
        show(this)
    })
    rowRst.addView(u.btn("↺ Все углы") {
        for (i in 0 until 4) p.calDefault(i)
        Engine.changed()
        show(this)
    })
    layout.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(rowRst) })

    layout.addView(u.mut("Подсказка: для тыла обычно помогает фаза около 180° (противофаза) и баланс ближе к своей стороне. Для переда — фаза 0° и баланс в свою сторону. Сохраняется сразу."))
    return layout
}

/**
 * Rebuilds the panel for selCorner from scratch. layout is the panel and layout1 is the source
 * chips row; handlers that change which chips are lit call this function again.
 */
private fun sceneTabFillPanel(layout: LinearLayout, activity: MainActivity, view: SceneView, layout1: LinearLayout) {
    layout.removeAllViews()
    val corner = activity.p.corners[activity.selCorner]
    val title = arrayOf("Перед левый", "Перед правый", "Зад левый", "Зад правый")[activity.selCorner]
    val card = activity.u.card()
    card.addView(activity.u.text(title, 16, C.corner[activity.selCorner], true))

    val delayRow = activity.u.row(6)
    // Typed delays are clamped to 0..20 ms but not rounded, unlike the step buttons.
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
    // Centimetres of sound path are ms × speed ÷ 10: 1 ms at 343 m/s is 343 mm, shown as "34.3".
    val path = "%.1f".format(corner.ms * activity.p.sound() / 10)
    card.addView(activity.u.text("Задержка (" + path + " см пути звука)", 13.5, C.mut))
    val delayScroll = HorizontalScrollView(activity)
    delayScroll.isHorizontalScrollBarEnabled = false
    delayScroll.addView(delayRow)
    card.addView(delayScroll)
    // While dragging, done is false: the value, the field and the scene update, but the chips row
    // is redrawn only when done is true, and eqApply receives the same flag.
    card.addView(activity.u.slider("", 0.0, 20.0, 0.01, corner.ms, { d -> "%.2f мс".format(d) }) { d, done ->
        corner.ms = d
        activity.p.delaySrc = "manual"
        // Locale.US keeps the field's dot decimal, matching what the step buttons write.
        text.setText("%.2f".format(Locale.US, d))
        view.invalidate()
        if (done) {
            sceneTabSrcChips(layout1, activity)
        }
        activity.eqApply(done)
    })
    card.addView(activity.u.slider("Уровень", -24.0, 6.0, 0.5, corner.db, { d -> "%+.1f дБ".format(d) }) { d, done ->
        corner.db = d
        activity.eqApply(done)
    })

    val toggles = activity.u.row(8)
    // The phase and mute chips flip their boolean and rebuild the panel, so the chip label and lit
    // state follow.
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
    // The mute note appears only with huDelay on, outside hp(), on a muted corner; its text
    // depends on Ak7604.on.
    if (activity.p.huDelay && !activity.p.hp() && corner.mute) {
        card.addView(activity.u.mut(
            if (Ak7604.on)
                "DSP магнитолы не умеет выключать канал совсем — он убавлен на 10 дБ (тише чип не даёт)."
            else
                "DSP магнитолы выключать канал не умеет — убавь уровень этого канала его регулятором."
        ))
    }
    // After resetCorner the source is manual, so both the chips row and this panel are redrawn.
    card.addView(activity.u.btn("\u21a9 Канал как на сайте (задержка, уровень, фильтры, EQ, бас, динамика)") {
        activity.p.resetCorner(activity.selCorner)
        activity.p.delaySrc = "manual"
        Engine.changed()
        view.invalidate()
        sceneTabSrcChips(layout1, activity)
        sceneTabFillPanel(layout, activity, view, layout1)
    })

    // In the modern skin the inline delay card is not added. Tiles show each corner's delay and
    // level instead, and the filter, EQ, bass and dynamics cards below are built but not added.
    if (Skin.modern) {
        // Compact skin: channel tiles open the channel sheet instead of the inline card
        val channels = activity.u.card()
        channels.addView(activity.u.text("Каналы", 14, C.text, true))
        val ds = activity.shownDelays()
        val flow = activity.u.flow(8)
        for (i in 0 until 4) {
            // Rear tiles appear with the matrix, four channels or rearDelays().
            if (activity.p.matrix4 || activity.p.outCh == 4 || activity.p.rearDelays() || i < 2) {
                val c = activity.p.corners[i]
                val tile = activity.u.col(0, 2)
                tile.background = activity.u.plate(C.card2, 16,
                    if (i == activity.selCorner) C.corner[i] else C.line)
                tile.setPadding(activity.u.dp(14), activity.u.dp(9), activity.u.dp(14), activity.u.dp(9))
                tile.minimumWidth = activity.u.dp(132)
                tile.addView(activity.u.text(activity.chFull[i], 12.5, C.corner[i], true))
                // The tile delay comes from shownDelays(), formatted by ms2, rather than directly
                // from corner.ms.
                tile.addView(activity.u.text(activity.ms2(ds[i]) + " " + L.t("мс"), 19, C.text, true))
                tile.addView(activity.u.text(
                    "%+.1f".format(c.db).replace('.', ',') + " " + L.t("дБ") +
                        (if (c.mute) " · " + L.t("выкл") else ""),
                    12, C.mut))
                tile.setOnClickListener {
                    activity.selCorner = i
                    activity.chTab = "main"
                    activity.chanSheet(i)
                }
                flow.addView(tile)
            }
        }
        channels.addView(flow)
        channels.addView(activity.u.mut("Нажми на канал — откроется окно: задержка и уровень, эквалайзер, фильтры, компрессор, лимитер."))
        layout.addView(channels)
        val tabs = activity.u.row(6, false)
        for (i in 0 until 4) {
            // The chips share the row equally by weight. Picking one sets selCorner, updates the
            // scene's sel, redraws it and rebuilds the panel.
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
        // "flat" is lit only when no preset is selected and match(corner) reports "flat". Every
        // other preset is lit when its id is in the selected list.
        val on = if (p.id == "flat") {
            list.isEmpty() && ChPresets.match(corner) == "flat"
        } else {
            list.contains(p.id)
        }
        presetRow.addView(activity.u.chip(p.title, on) {
            sceneTabFillPanelToggle(corner, p, activity, layout, view, layout1)
        })
    }
    val presetScroll = HorizontalScrollView(activity)
    presetScroll.isHorizontalScrollBarEnabled = false
    presetScroll.addView(presetRow)
    presetsCard.addView(presetScroll)
    if (list.isNotEmpty()) {
        // Selected ids with no entry in ChPresets.all are dropped from the summary.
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
        // Every other corner receives procTo from this one, and the identity check !== skips
        // copying onto itself.
        for (other in activity.p.corners) {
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
            // Entries that are not JSON objects are skipped.
            val o = siteChList.optJSONObject(i) ?: continue
            val id = o.optString("id")
            siteRow.addView(activity.u.chip(o.optString("t"), activity.p.siteChPreset == id) {
                var preset = id
                // Without a loaded site page the tap only shows a tip and switches to the site
                // tab.
                if (activity.site == null) {
                    Tip.show(activity, L.t("Сначала открой вкладку «Сайт»"))
                    activity.go("site")
                } else {
                    // Tapping the active preset again switches between auto and off
                    if (activity.p.siteChPreset == preset) {
                        preset = if (preset == "auto") "off" else "auto"
                    }
                    // JSONObject.quote turns the id into a quoted, escaped JS string. CSCH.set is
                    // called only if window.CSCH exists, and __csbLast is cleared as in the "Всё
                    // как на сайте" button.
                    activity.site?.evaluateJavascript(
                        "window.CSCH&&CSCH.set(" + JSONObject.quote(preset) + ");window.__csbLast='';", null)
                    activity.p.siteChPreset = preset
                    // After 1800 ms the panel is rebuilt, but only if the page is still "sound".
                    activity.h.postDelayed({
                        if (activity.page == "sound") {
                            sceneTabFillPanel(layout, activity, view, layout1)
                        }
                    }, 1800L)
                }
            })
        }
        // "own" has no entry in the list, so a lit chip with an empty handler is added to mark it.
        if (activity.p.siteChPreset == "own") {
            siteRow.addView(activity.u.chip("\u270f\ufe0f Своё (правлено на сайте)", true) { })
        }
        val siteScroll = HorizontalScrollView(activity)
        siteScroll.isHorizontalScrollBarEnabled = false
        siteScroll.addView(siteRow)
        siteCard.addView(siteScroll)
        // idx is the position of the current preset. When none matches, optJSONObject(-1) returns
        // null and no description is added.
        val idx = (0 until siteChList.length()).firstOrNull {
            siteChList.optJSONObject(it)?.optString("id") == activity.p.siteChPreset
        }
        siteChList.optJSONObject(idx ?: -1)?.let {
            siteCard.addView(activity.u.mut(it.optString("d")))
        }
    } else {
        siteCard.addView(activity.u.mut("Пресеты приходят с сайта — открой вкладку «Сайт» один раз (можно без интернета)."))
    }
    siteCard.addView(activity.u.btn("\ud83c\udf10 Открыть «Каналы» на сайте") {
        activity.go("site")
        // The tool call runs 400 ms after switching tabs and is wrapped in a try/catch inside the
        // page.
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
    // Both filter sliders treat 0 as off. After each change pairFlt(selCorner) runs before the
    // redraw and eqApply.
    filters.addView(activity.u.slider("ФВЧ (срез низа)", 0.0, 500.0, 5.0, corner.hp,
        { d -> if (d <= 0.0) "выкл" else "${d.toInt()} Гц" }) { d, done ->
        corner.hp = d
        activity.p.pairFlt(activity.selCorner)
        view.invalidate()
        activity.eqApply(done)
    })
    val hpSlopes = activity.u.row(6)
    // SLOPES pairs each slope value with its label. A slope chip rebuilds the panel because the
    // lit chip changes.
    for ((slope, label) in activity.SLOPES) {
        hpSlopes.addView(activity.u.chip(label, corner.hpSl == slope) {
            corner.hpSl = slope
            activity.p.pairFlt(activity.selCorner)
            activity.slopeTip(slope)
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
        activity.eqApply(done)
    })
    val lpSlopes = activity.u.row(6)
    for ((slope, label) in activity.SLOPES) {
        lpSlopes.addView(activity.u.chip(label, corner.lpSl == slope) {
            corner.lpSl = slope
            activity.p.pairFlt(activity.selCorner)
            activity.slopeTip(slope)
            Engine.changed()
            sceneTabFillPanel(layout, activity, view, layout1)
        })
    }
    filters.addView(lpSlopes)
    if (!Skin.modern) {
        layout.addView(filters)
    }

    val eqCard = activity.u.card()
    eqCard.addView(activity.u.text("Эквалайзер канала (10 полос)", 14, C.text, true))
    for (i in 0 until 10) {
        // Band labels switch to kHz from 1000 Hz up and truncate: a band at 2000 prints "2 кГц"
        // and one at 500 prints "500 Гц".
        val hz = if (OCT10[i] >= 1000.0) "${(OCT10[i] / 1000).toInt()} кГц" else "${OCT10[i].toInt()} Гц"
        eqCard.addView(activity.u.slider("${i + 1} · $hz", -12.0, 12.0, 0.5, corner.eq[i],
            { d -> "%+.1f дБ".format(d) }) { d, done ->
            corner.eq[i] = d
            activity.eqApply(done)
        })
    }
    eqCard.addView(activity.u.btn("\u21ba Сбросить EQ канала") {
        // The reset sets all ten gains to 0.0 in place and rebuilds, so the sliders show the new
        // values.
        corner.eq.fill(0.0)
        Engine.changed()
        sceneTabFillPanel(layout, activity, view, layout1)
    })
    if (!Skin.modern) {
        layout.addView(eqCard)
    }

    val bassCard = activity.u.card()
    bassCard.addView(activity.u.text("Буст баса канала", 14, C.text, true))
    // A boost with a magnitude under 0.05 reads as off. The two sliders that follow set bbHz
    // within 30..200 Hz and the per-corner extra level lvl within −24..+12 dB.
    bassCard.addView(activity.u.slider("Подъём", -6.0, 12.0, 0.5, corner.bb,
        { d -> if (abs(d) < 0.05) "выкл" else "%+.1f дБ".format(d) }) { d, done ->
        corner.bb = d
        activity.eqApply(done)
    })
    bassCard.addView(activity.u.slider("Ниже частоты", 30.0, 200.0, 5.0, corner.bbHz,
        { d -> "${d.toInt()} Гц" }) { d, done ->
        corner.bbHz = d
        activity.eqApply(done)
    })
    bassCard.addView(activity.u.slider("Добавка уровня канала", -24.0, 12.0, 0.5, corner.lvl,
        { d -> "%+.1f дБ".format(d) }) { d, done ->
        corner.lvl = d
        activity.eqApply(done)
    })
    if (!Skin.modern) {
        layout.addView(bassCard)
    }

    // dynCard receives a callback that rebuilds this panel. Like the other processing cards, it is
    // added only outside the modern skin.
    val dyn = activity.dynCard(corner) {
        sceneTabFillPanel(layout, activity, view, layout1)
    }
    if (!Skin.modern) {
        layout.addView(dyn)
    }

    // The warning text is chosen for STEREO mode without Dev.loop. The note level then follows
    // from whether the text starts with the check mark.
    val note = if (activity.p.mode == Mode.STEREO && !Dev.loop) {
        "\u26a0 В режиме «Без матрицы» обработку каналов для Spotify и всего звука делает эффект Android — только передние (ПЛ/ПП, по сторонам); задние и всё остальное — встроенный плеер или режим «Весь звук через Shizuku/root»."
    } else {
        "\u2714 Работает во всех режимах — «Как DSP», матрица, 4 канала — для всего звука, что идёт через DSP."
    }
    layout.addView(activity.u.note(note, if (note.startsWith("\u2714")) 1 else 2))
}
