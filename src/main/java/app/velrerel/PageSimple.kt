/*
 * Builds the simple-mode sound screen as a column of cards, plus the switch between simple and Pro
 * mode. setSimple saves the choice in UI prefs, closes any open sheet, picks the page and
 * rebuilds; the two pills from modeSwitch call it. simplePage reads and changes the shared
 * parameter object p. Most handlers change p, call Engine.changed and then show() to redraw the
 * page from p. simplePageNums builds the delay line, simplePageCurve builds the preset EQ targets,
 * and denseOn copies compressor and limiter settings from the "full" master preset.
 */
package app.velrerel

import android.view.View
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

// Простой режим: один экран с главными ручками звука и переключатель Простой/Pro.

fun MainActivity.setSimple(on: Boolean) {
    // The flag is saved under the key "simple" before the page is chosen.
    uiPrefs().edit().putBoolean("simple", on).apply()
    closeSheet(false)
    // Turning simple mode off opens "dash" in the modern skin. Otherwise it selects the "scene"
    // sound tab and opens "sound".
    setPage(if (on) "simple" else { if (Skin.modern) "dash" else { setSoundTab("scene"); "sound" } })
    // The page has already been set at this point, so the rebuild starts on the new page.
    build()
}

/** Переключатель Простой/Pro. */
fun MainActivity.modeSwitch(): View {
    val row = u.row(4)
    // With Dsp.on the row gets a segmented background and a 3 dp inset. Without it the row stays
    // plain.
    if (Dsp.on) {
        row.background = Dsp.Seg(u.d); row.setPadding(u.dp(3), u.dp(3), u.dp(3), u.dp(3))
    }
    // Each label is paired with whether its mode is current. Because the flags are simple and
    // !simple, exactly one pill is active.
    for ((name, t) in listOf("Простой" to simple, "Pro" to !simple)) {
        val b = u.pill(name)
        if (Dsp.on) {
            // The active pill is tinted acc2 for Pro and acc for Простой. The inactive pill has no
            // background and muted text.
            val ac = if (name == "Pro") C.acc2 else C.acc
            b.background = if (t) Dsp.Lit(ac, u.dp(99).toFloat(), u.d) else null
            b.setTextColor(if (t) Skin.mix(ac, 1.35f) else C.mut)
            b.setPadding(u.dp(14), u.dp(6), u.dp(14), u.dp(6))
        } else if (t) {
            b.setTextColor(Skin.onColor(C.acc)); b.background = u.bgr(C.acc, 99, C.acc, 0)
        }
        // Tapping the pill that is already active does nothing. Tapping the other one calls
        // setSimple(true) only for Простой.
        b.setOnClickListener { if (!t) setSimple(name == "Простой") }
        row.addView(b)
    }
    return row
}

/** Экран простого режима. */
fun MainActivity.simplePage(): View {
    val col = u.col(0, 12)

    // «Слушаю:» и чипы выбора, где слушать.
    col.addView(u.flow(6).also { f ->
        f.addView(u.text(L.t("Слушаю:"), 13.5, C.mut))
        for (c in listenChips()) f.addView(c)
    })

    // Задние каналы показываются отдельно, только если они реально есть.
    val mulSpeakers = p.hp() || p.rearDelays() || p.matrix4 || p.outCh == 4
    // Опрос ручек задержек магнитолы; результат здесь не используется.
    if (p.huDelay) DspLearn.delayKnobs(this).any { it != null }

    // Место слушателя и задержки.
    if (!p.hp()) col.addView(paint(u.card().apply {
        addView(u.h("🪑 Куда садишься"))
        addView(u.mut("Задержки, как в DSP магнитолы: звук от всех динамиков приходит к тебе одновременно — сцена перед тобой. Потяни кружок слушателя или нажми динамик."))
        addView(CarView(this@simplePage).apply {
            selfAnim = true
            // An out-of-range width falls back to 1.8. For example, 3.0 becomes 1.8, while 2.0 is
            // kept.
            carW = if (p.carW in 1.2..2.6) p.carW else 1.8
            // The depth is at least 2.8 and reaches 0.6 past the rear speakers. For example, a
            // rear z of 2.5 gives 3.1.
            zMax = maxOf(2.8, p.spk[2][2] + 0.6, p.spk[3][2] + 0.6)
            for (i in 0..3) {
                // Без задних каналов задние динамики показываются заглушёнными.
                spk[i][0] = p.spk[i][0]; spk[i][1] = p.spk[i][2]
                mute[i] = chCorner(i).mute || (!mulSpeakers && i >= 2)
            }
            hx = p.head[0]; hz = p.head[2]
            canDrag = !p.hp()
            // Without rear channels a rear speaker opens its front twin through i % 2, so 2 opens
            // 0 and 3 opens 1.
            onSpeaker = { i -> chanSheet(if (mulSpeakers) i else i % 2) }
            // A head move sets the delay source to "head" and recomputes delays. During a live
            // move the page is redrawn with show(); otherwise only updateTiles() runs.
            onHead = { x, z, live -> p.head[0] = x; p.head[2] = z; p.delaySrc = "head"
                p.headDelays(); Engine.changed(live); if (live) show() else updateTiles() }
        }, u.lp(-1, u.dp(200)))
        // Какая из кнопок мест сейчас совпадает с положением слушателя.
        val driverOk = p.delaySrc == "head" &&
            (0..2).all { abs(p.head[it] - p.siteHead[it]) < 0.02 }
        // Центр checks only x and is suppressed when Водитель matches, so at most one of the two
        // is lit.
        val centerOk = p.delaySrc == "head" && abs(p.head[0]) < 0.02 && !driverOk
        addView(u.flow(6).also { fl ->
            fl.addView(segBtn("Водитель", driverOk) {
                // Водитель copies all three coordinates from siteHead. Центр only zeroes x and
                // keeps y and z.
                for (i in 0..2) p.head[i] = p.siteHead[i]
                p.delaySrc = "head"; p.headDelays(); Engine.changed(); show()
            })
            fl.addView(segBtn("Центр", centerOk) {
                p.head[0] = 0.0; p.delaySrc = "head"
                p.headDelays(); Engine.changed(); show()
            })
            // Кнопка есть, только если с сайта пришли ненулевые задержки.
            if (p.siteMs.any { it > 0.0 }) {
                // Lit only while the source is "site" and no speaker has been moved since.
                fl.addView(segBtn("Цифры с сайта", p.delaySrc == "site" && !p.spkMoved) {
                    siteDelaysNow(); show()
                })
            }
        })
        // Текущие задержки по каналам, обновляются через delayHooks.
        val rearCnt = if (mulSpeakers) 4 else 2
        val repN = u.mut(simplePageNums(rearCnt), 12.5).also { it.visibility = View.VISIBLE }
        addView(repN)
        // The hook refreshes the text when delays change, without a rebuild. Each call to
        // simplePage adds one more hook to delayHooks.
        delayHooks.add { repN.text = simplePageNums(rearCnt) }
        // Caps.who gives "chip" for the head unit, null when nothing does the delays, and any
        // other value for the app.
        val ms = u.mut(L.t(when (Caps.who(p, "dly")) {
            "chip" -> "Задержки делает магнитола."
            null -> "Задержки сейчас не работают: звук идёт мимо приложения, а чип магнитолы их не делает."
            else -> "Задержки делает приложение." }), 12.5)
        ms.visibility = View.VISIBLE
        addView(ms)
    }, "dly"))

    // Эквалайзер: готовые кривые чипами и вход в свою кривую.
    col.addView(paint(u.card().apply {
        addView(u.h("🎚 Эквалайзер"))

        // n holds the band frequencies used to resample the presets. mine is the current user
        // curve that is compared against them.
        val n = p.fN(); val mine = p.userN
        val chips = u.flow(6)
        for ((name, id) in listOf("Ровно" to null, "Бас" to "bass", "Голос" to "voice")) {
            val target = simplePageCurve(n, id)
            // A chip is lit when every user band is within 0.05 dB of its target. Ровно's target
            // is all zeros, so it is lit for a flat curve.
            val on = (mine.indices).all { abs(mine[it] - target[it]) < 0.05 }
            // Tapping Ровно while it is lit returns early. The other chips go to areaPreset with
            // an apply lambda that copies the target, skipping indices past q.userN, and a reset
            // lambda that zeroes every band.
            chips.addView(u.chip(name, on) { if (id == null && on) return@chip
                areaPreset("eq", "simple:" + (id ?: "flat"), name, null, on,
                    { q -> for (i in target.indices) if (i < q.userN.size) q.userN[i] = target[i] },
                    { q -> for (i in q.userN.indices) q.userN[i] = 0.0 }, simple = true) })
        }
        chips.addView(u.chip("✏ Своя кривая", false) {
            openSheet(L.t("Эквалайзер")) { withListen(eqBody("eqS")) }
        })
        addView(chips)
        // This note appears only when the DSP is in use or a site EQ name is set.
        if (p.useDsp || p.siteEqName.isNotEmpty())
            addView(u.mut("Подгонка под салон с сайта остаётся — это правка поверх неё."))
        val eqM = u.mut(L.t(if (p.eqChipNow()) "Эквалайзер делает магнитола."
            else "Эквалайзер делает приложение."), 12.5)
        eqM.visibility = View.VISIBLE
        addView(eqM)
    }, "eq"))

    // Loudness и бас-буст; при чипе магнитолы диапазон и шаг бас-буста меньше.
    val ldChip = p.ldChipNow()
    col.addView(paint(u.card().apply {
        addView(u.h("🔊 Loudness и бас-буст"))
        addView(u.switch("Loudness", p.smartLoud,
                "Тише громкость — больше низа и верха, как кнопка Loudness на магнитоле.") { on ->
            p.smartLoud = on; eqApply(true); show() })
        // The amount slider appears only for app-side loudness. Values from 0 to 3 are shown as
        // percent, so 1.5 reads "150 %".
        if (p.smartLoud && !ldChip) addView(u.slider("Сколько добавлять на тихой", 0.0, 3.0, 0.1,
                p.smartLoudAmt, { "${(it * 100).roundToInt()} %" }) { v, live ->
            p.smartLoudAmt = v; eqApply(live) })
        addView(u.switch("Бас-буст", p.bbOn,
                "Подъём низа, как Bass Boost магнитолы.") { on ->
            p.bbOn = on; eqApply(true); show() })
        // With the chip the range is 0–8 dB in 1 dB steps; otherwise it is 0–12 dB in 0.5 dB
        // steps. The stored value is clamped for display, so 10 dB with the chip shows 8.
        if (p.bbOn) addView(u.slider("Сила бас-буста", 0.0, if (ldChip) 8.0 else 12.0,
                if (ldChip) 1.0 else 0.5, p.bbDb.coerceIn(0.0, if (ldChip) 8.0 else 12.0),
                { ("+%.1f " + L.t("дБ")).format(it) }) { v, live -> p.bbDb = v; eqApply(live) })
        val ldM = u.mut(L.t(if (ldChip) "Делает чип магнитолы — после громкости, общая громкость не проседает."
              else "Делает приложение."), 12.5)
        ldM.visibility = View.VISIBLE
        addView(ldM)
        // The warning appears whenever Caps.why returns a reason for "loud".
        if (Caps.why(p, "loud") != null) addView(u.note(L.t(
            "Сейчас музыка идёт мимо приложения — эти ручки приложения не слышны. Как пустить звук через приложение — «Все ручки (Pro)» → «Настройки» → «Подключение»."), 2))
    }, "loud"))

    // Фильтры по каналам: чип на каждый канал с кратким итогом настроек.
    col.addView(paint(u.card().apply {
        addView(u.h(if (p.hp()) "🔈 Каналы наушников" else "🔈 Фильтры, как в магнитоле"))
        addView(u.mut(if (p.hp())
            "ФВЧ/ФНЧ, уровень и фаза каждого виртуального динамика — нажми динамик."
        else "ФВЧ/ФНЧ, уровень и фаза каждого динамика — нажми динамик."))
        addView(u.flow(6).also { f ->
            val cnt = if (mulSpeakers) 4 else 2
            for (i in 0 until cnt) {
                // Each summary shows the high-pass and low-pass only when they are positive, and
                // the gain only from 0.05 dB up. For example, -3 becomes "-3,0 дБ".
                val c = chCorner(i); val l = mutableListOf<String>()
                if (c.hp > 0) l += L.t("ФВЧ") + " ${c.hp.roundToInt()}"
                if (c.lp > 0) l += L.t("ФНЧ") + " ${c.lp.roundToInt()}"
                if (abs(c.db) >= 0.05) l += "%+.1f".format(c.db).replace('.', ',') + " " + L.t("дБ")
                f.addView(u.chip(L.t(chShort[i]) + if (l.isEmpty()) "" else " · " + l.joinToString(" · "),
                    false) { chanSheet(i) })
            }
        })
    }, "chflt"))

    // suggestCard may return null, in which case nothing is added.
    suggestCard()?.let { col.addView(it) }

    // Один тумблер на компрессор и лимитер; прежние настройки хранятся в "denseBak".
    col.addView(u.card().apply {
        // The switch is on only when all five comp and lim fields match the "Громче" setup
        // exactly.
        val honked = p.comp.on &&
            p.comp.style == "uni" && p.comp.place == "city" &&
            p.lim.on && p.lim.preset == "loud"
        addView(u.switch("Плотнее и громче", honked,
            "Компрессор и лимитер «Громче» из пресетов: тихие места слышнее, пики не хрипят. Выключишь — вернётся как было.") { on ->
            if (on) { uiPrefs().edit().putString("denseBak", p.toJson().toString()).apply()
                denseOn(p) }
            else {
                val bak = uiPrefs().getString("denseBak", null)
                // The snapshot is parsed into a fresh Params, and only comp and lim are copied
                // back. If parsing throws, runCatching leaves p unchanged.
                if (bak != null) runCatching {
                    val was = Params(); was.fromJson(JSONObject(bak)); was.comp.copyTo(p.comp)
                    was.lim.copyTo(p.lim) }
                // Без снимка компрессор выключается, лимитер ставится в «clean».
                else { p.comp.on = false; p.lim.apply("clean") }
                // The backup is removed in both branches, so the next switch-on takes a new
                // snapshot.
                uiPrefs().edit().remove("denseBak").apply() }
            Engine.changed()
            show() })
    })

    // В наушниках карточки наушников встают в начало экрана, сразу после «Слушаю:».
    if (p.hp()) {
        // Start at 1 so the first card lands after the "Слушаю:" row at index 0. Each insert moves
        // the slot forward, which keeps the cards in order; minOf keeps the index within
        // childCount.
        var insAt = 1
        fun ins(v: View) { col.addView(v, minOf(insAt, col.childCount)); insAt++ }
        ins(u.card().apply {
            addView(u.note(L.t("Звук идёт в наушники — включён режим «Наушники». Настройки машины сохранены."), 1))
            addView(u.btn("🚗 Слушаю в машине") { goListen("car"); show() })
        })
        ins(hpCard())
        ins(gate(u.card().apply {
            addView(u.h("🎧 Сцена в наушниках"))
            val hpView = HpView(this@simplePage)
            hpView.p = p
            hpView.sel = hpSel
            hpView.onMove = { live -> Engine.changed(live) }
            addView(hpView, u.lp(-1, u.dp(220)))
            addView(u.flow(6).also { f ->
                // Название, углы передних и задних, доля комнаты.
                for ((t, room) in listOf(
                        Triple("Стандарт 4.0", 30.0, 110.0) to 0.25,
                        Triple("Широко", 45.0, 120.0) to 0.3,
                        Triple("Зал", 35.0, 140.0) to 0.6,
                        Triple("Чисто (без комнаты)", 30.0, 120.0) to 0.0)) {
                    // A preset is lit when both angles are within 0.5° and the room share is
                    // within 0.01.
                    f.addView(segBtn(t.first, abs(p.hpFront - t.second) < 0.5 &&
                            abs(p.hpRear - t.third) < 0.5 && abs(p.hpRoom - room) < 0.01) {
                        // Applying a preset also zeroes the rotation and calls hpReset.
                        p.hpFront = t.second; p.hpRear = t.third; p.hpRoom = room; p.hpRot = 0.0
                        p.hpReset(); Engine.changed(); show()
                    })
                }
            })
            addView(u.mut("Тяни динамики пальцем. 4 виртуальных стоят как в студии: перед ±30°, тыл ±110°."))
        }, "hp", live = true))
    }

    // Пространство: реверберация и эхо из готовых пресетов.
    col.addView(gate(u.card().apply {
        addView(u.h("🌌 Пространство"))
        // match is the id of the reverb preset the current settings match, if any.
        val space = p.space; val match = space.revMatch()
        addView(u.flow(6).also { f ->
            f.addView(segBtn("Выкл", !space.revOn && !space.dlOn) {
                space.revOn = false; space.dlOn = false; Engine.changed(); show() })
            for (id in listOf("cabin", "room", "studio", "club", "hall", "church"))
                // Listed ids that are missing from RevPresets.list get no button.
                RevPresets.list.find { it.id == id }?.let { preset ->
                    f.addView(segBtn(preset.name, match == preset.id) {
                        // Tapping the preset that already matches turns reverb off; any other
                        // preset is applied.
                        if (match == preset.id) space.revOn = false else space.applyRev(preset)
                        Engine.changed(); show() }) }
            f.addView(segBtn("Эхо", space.dlOn) {
                // Echo toggles. Turning it on applies the second entry of DlPresets.list.
                if (space.dlOn) space.dlOn = false else space.applyDl(DlPresets.list[1])
                Engine.changed(); show() })
        })
        addView(u.mut(L.t("Отражения помещения вокруг звука; сам звук не меняется. Комнаты, дилей и тонкие ручки — в Pro, раздел «Пространство».")))
    }, "space"))

    // Сводка: что делает магнитола, что приложение и что сейчас не работает.
    col.addView(u.card().apply {
        addView(u.h("Кто что делает"))
        val chip = ArrayList<String>(); val app = ArrayList<String>(); val off = ArrayList<String>()
        // Sorts each name into head unit, app or not working, using the same mapping as the delay
        // note.
        fun put(name: String, key: String) = when (Caps.who(p, key)) {
            "chip" -> chip.add(name)
            null -> off.add(name)
            else -> app.add(name)
        }
        fun line(list: List<String>, who: String) {
            if (list.isEmpty()) return
            // The list is translated and joined, then its first letter is capitalised, for example
            // "задержки, эквалайзер" becomes "Задержки, эквалайзер".
            val s = list.joinToString(", ") { L.t(it) }.replaceFirstChar { it.uppercase() }
            addView(u.text(s + " — " + L.t(who) + ".", 13.5, C.text))
        }
        // Delays and EQ are always listed. The other three are listed only when they are switched
        // on.
        put("задержки", "dly")
        put("эквалайзер", "eq")
        if (p.smartLoud || p.bbOn) put("Loudness и бас-буст", "loud")
        if (p.comp.on) put("компрессор", "comp")
        if (p.lim.on) put("лимитер", "lim")
        line(chip, "магнитола")
        line(app, "приложение")
        if (off.isNotEmpty()) addView(u.text(L.t("Сейчас не работает:") + " " +
            off.joinToString(", ") { L.t(it) } + ".", 13.5, C.mut))
        // Идёт ли звук через приложение.
        val viaApp = Dev.loop || Dev.capture || Dev.hasGlobal() || Dev.sessions() > 0
        addView(u.note(L.t(when {
            !p.enabled -> "Обработка выключена — звук идёт как есть."
            viaApp -> "Музыка идёт через приложение. Если какое-то приложение запрещает перехват звука — оно играет мимо, с обработкой магнитолы."
            else -> "Музыка сейчас идёт мимо приложения — работает только то, что делает магнитола." }),
            if (p.enabled && viaApp) 1 else 2))
        // The radio note needs either an Ak7604 chip or at least one learned delay knob.
        if (Ak7604.present(this@simplePage) || DspLearn.delayKnobs(this@simplePage).any { it != null }) {
            val radio = u.mut("Радио и AUX обрабатывает только DSP магнитолы.", 12.5)
            radio.visibility = View.VISIBLE
            addView(radio)
        }
    })

    col.addView(u.btn("⚙ Все ручки (Pro)") { setSimple(false) })
    // The modern skin wraps the same column in modernPage instead of page.
    return if (Skin.modern) modernPage("Звук", col) else page("Звук", col)
}

/** Строка задержек первых [count] каналов в мс. */
private fun MainActivity.simplePageNums(count: Int): String {
    // The first count delays are joined by three spaces, and "мс" is added once at the end.
    val ds = shownDelays()
    return (0 until count).joinToString("   ") { L.t(chShort[it]) + " " + ms2(ds[it]) } + " " + L.t("мс")
}

/** Кривая пресета канала [id], пересчитанная на частоты [n]; без пресета — ровная. */
private fun MainActivity.simplePageCurve(n: DoubleArray, id: String?): DoubleArray {
    // A null or unknown id gives no source curve, so every band of the result is 0.
    val src = if (id == null) null else (ChPresets.all.find { it.id == id }?.eq)
    // The result has p.userN's length. Bands past the end of n stay at 0; the rest are
    // interpolated on the OCT grid.
    return DoubleArray(p.userN.size) { i -> if (src != null && i < n.size) Params.interpLog(OCT, src, n[i]) else 0.0 }
}

/** Компрессор и лимитер из мастер-пресета «full»; остальное в [p] не трогается. */
fun denseOn(p: Params) {
    // A fresh Params means the preset starts from defaults. Only listen is carried over from p
    // before the preset is applied.
    val params = Params()
    if (params.listen != p.listen) params.listen = p.listen
    MasterPresets.apply(params, "full")
    // Only the compressor and limiter leave the scratch object.
    params.comp.copyTo(p.comp)
    params.lim.copyTo(p.lim)
}
