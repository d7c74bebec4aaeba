package app.velrerel

import android.content.ClipData
import android.content.ClipboardManager
import android.media.AudioDeviceInfo
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

// Вкладка «4 настоящих канала». Способов открыть многоканальный вывод несколько,
// и что из них реально работает на конкретной магнитоле, заранее не известно.
// Поэтому человек слушает пробный шум и говорит, откуда он слышен; ответы
// хранятся в p.quadRes по id способа.

// Итог: подходит ли магнитола для 4 каналов, и уровень для подсветки (1 — да, 2 — неясно, 3 — нет)
fun MainActivity.quadVerdict(): Pair<String, Int> {
    // Способ проверен на слух — это главное, остальное уже не важно
    val ok = Out.ways.firstOrNull { p.quadRes.optString(it.id) == "ok" }
    // Check order matters: a verified way wins even if sound is currently going to a phone or
    // Bluetooth device, and the current-device check runs before any guess from claims.
    if (ok != null)
        return "✔ Подходит: 4 канала работают (проверено на слух, способ «${L.t(ok.name)}»)." to 1
    // Все способы, которые открываются, уже проверены — и ни один не подошёл
    val claims = quadClaims()
    // A way with no claim entry counts as opening, so it has to be tested by ear before the "all
    // tested" verdict can be given.
    val open = Out.ways.filter { claims[it.id] == null || claims[it.id]!!.opens }
    // Any recorded answer ("mix", "none", "err") counts as tested; "ok" was already handled above.
    // The isNotEmpty guard means that when no way opens, this branch is skipped and the result
    // comes from the later checks, ending at the final "does not open" line.
    if (open.isNotEmpty() && open.all { p.quadRes.optString(it.id).isNotEmpty() })
        return "✖ Не подходит: проверены все способы — магнитола отдаёт приложениям только 2 канала. Используй «4 динамика в 2 проводах»." to 3
    // Звук идёт в телефон, наушники или Bluetooth — там всегда 2 канала
    val cur = Out.realOutput(this)
    if (cur != null && cur.type in listOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET))
        return "Сейчас звук идёт в телефон, наушники или Bluetooth — это всегда 2 канала. Для 4 каналов приложение должно стоять на самой магнитоле." to 3
    if (claims.values.any { it.opens && (it.hal || it.direct) })
        return "Скорее всего подходит: магнитола сама заявляет многоканальный выход. Точно скажет проверка на слух (1 минута)." to 2
    if (claims.values.any { it.opens && it.device })
        return "Возможно подходит: выход сообщает больше 2 каналов. Точно скажет проверка на слух (1 минута)." to 2
    if (claims.values.any { it.opens })
        return "Неизвестно: магнитола заявляет только 2 канала, но прошивки часто говорят неправду. Точно скажет проверка на слух (1 минута)." to 2
    return "✖ Скорее всего не подходит: магнитола не открывает ни один многоканальный способ." to 3
}

// Что заявляет каждый способ без звука. Считается один раз и хранится в quadCl;
// если способ бросил исключение, он считается неоткрывающимся.
fun MainActivity.quadClaims(): Map<String, Out.Claim> {
    // Once quadCl is set, it is never recomputed here, so the claims stay as they were first
    // probed.
    quadCl?.let { return it }
    // Each way is probed in its own runCatching, so one failing way gets a fallback claim and does
    // not stop the others from being probed.
    val fresh = Out.ways.associate { it.id to runCatching { Out.claim(this, it) }.getOrElse { Out.Claim(false, false, false, true, "") } }
    quadCl = fresh
    return fresh
}

// Порядок перебора: сначала самые многообещающие способы, в конце — те, что не открываются
fun MainActivity.quadOrder(): List<Out.Way> {
    val c = quadClaims()
    fun rank(w: Out.Way) = when (val cl = c[w.id]) {
        null -> 1                      // нет сведений
        else -> when {
            !cl.opens -> 3             // не открывается
            cl.hal || cl.direct -> 0   // заявлен платой или прямым путём
            !cl.device -> 2            // открывается, но многоканальности не заявляет
            else -> 1                  // выход сообщает больше 2 каналов
        }
    }
    // sortedBy is stable, so ways with equal rank keep their Out.ways order. Rank 0 is hal or
    // direct, 1 is unknown or device-only, 2 opens without a claim, 3 does not open. Because
    // !opens is checked first, a way that does not open ranks 3 even if it claims hal.
    return Out.ways.sortedBy { rank(it) }
}

// Вкладка на телефоне-пульте: проверка идёт на самой магнитоле, здесь только итог и команды
fun MainActivity.quadRemote(): LinearLayout {
    val c = u.col(0, 12)

    c.addView(u.card().apply {
        addView(u.h("4 настоящих канала"))
        // A null verdict from the head unit gives empty text at level 2.
        val (text, level) = Dev.quadVerdict() ?: ("" to 2)
        addView(u.note(text, level))
        // Переключать 2/4 канала отсюда можно, только если на магнитоле уже есть проверенный способ
        val ok = Dev.quadOkId()?.let { id -> Out.ways.firstOrNull { it.id == id } }
        addView(u.flow(6).apply {
            if (ok != null) {
                // With huDelay set, neither chip is marked active.
                addView(u.chip("4 выхода Android", p.outCh == 4 && !p.huDelay) { Remote.cmd(this@quadRemote, "out", "4") })
                addView(u.chip("2 канала", p.outCh != 4 && !p.huDelay) { Remote.cmd(this@quadRemote, "out", "2") })
            }
            addView(u.btn("▶ " + L.t("Открыть проверку на магнитоле")) {
                Remote.cmd(this@quadRemote, "quadTest")
                Tip.show(this@quadRemote, L.t("Проверка — на экране магнитолы: шум должен идти только из того динамика, который назван."), true)
            })
        })
        addView(u.mut("Проверка 4 каналов идёт на самой магнитоле: она играет шум в каждый динамик, а ты отвечаешь, откуда он слышен. Итог приходит сюда сам."))
    })
    return c
}

// Переключение вывода: на пульте — командой магнитоле, на магнитоле — напрямую
fun MainActivity.quadUse(id: String?) {
    // From the remote only "2" or "4" is sent, never the way id itself.
    if (Remote.isClient()) Remote.cmd(this, "out", if (id == null) "2" else "4")
    else HuCtl.quadUse(id)
}

fun MainActivity.quadTab(): LinearLayout {
    // На телефоне-пульте рулить выходом и перебором нечем — только итог
    if (Remote.isClient()) return quadRemote()
    val c = u.col(0, 12)

    val max = Out.maxChannels(this)
    val dev = Out.realOutput(this)

    // В наушниках 4 канала не нужны — предлагаем переключиться на режим машины
    if (p.hp()) {
        c.addView(u.card().apply {
            addView(u.h("🎧 Сейчас — наушники"))
            addView(u.mut("4 выхода нужны только в машине. В наушниках 4 виртуальных динамика стоят вокруг головы — «Сцена». Выбери «Автомобиль», и вернутся твои настройки машины, включая 4 канала."))
            addView(u.btn("🚗 Слушаю в машине", true) { goListen("car"); show() })
        })
        return c
    }

    c.addView(u.card().apply {
        addView(u.h("4 настоящих канала"))
        addView(u.text("Каждый из 4 динамиков получает свой сигнал: своя задержка, уровень, EQ, компрессор и лимитер — как в магнитоле с DSP.", 13.5, C.text))
        addView(u.mut("Работает, когда приложение стоит на самой магнитоле и она отдаёт 4 выхода. С телефона по Bluetooth идут только 2 канала — там выбирай «4 динамика в 2 проводах» во вкладке «Задержки и сцена»."))
        val w = Out.way()
        addView(u.note(when {
            p.outCh != 4 -> "Сейчас: 2 канала (4 канала выключены)."
            // lastErr is shown only when 4 channels are on, because the outCh check comes first.
            Out.lastErr.isNotEmpty() -> "Способ «${L.t(w.name)}» магнитола не открыла — звук идёт в 2 канала. Попробуй другой способ."
            p.quadRes.optString(w.id) == "ok" -> "Сейчас: 4 канала, способ «${L.t(w.name)}» — проверен на слух."
            else -> "Сейчас: 4 канала, способ «${L.t(w.name)}» — ещё не проверен. Нажми «Проверить»."
        }, if (p.outCh == 4 && Out.lastErr.isEmpty() && p.quadRes.optString(w.id) == "ok") 1 else 2))
        addView(u.kv("Выход", (dev?.productName?.toString() ?: "?") + " · " + L.t(
            if (max > 0) "сообщает каналов: $max" else "число каналов не сообщает")))
        addView(u.mut("Сколько каналов сообщает выход — только подсказка: прошивки магнитол часто говорят «2», а играют 4, и наоборот. Верить можно только проверке на слух."))
    })

    // Пошаговая проверка по очереди — идёт поверх обычного списка
    if (quadTry.isNotEmpty()) {
        // quadTry must hold an id from Out.ways, because first throws when nothing matches.
        val w = Out.ways.first { it.id == quadTry }
        c.addView(u.card(color = C.card2).apply {
            addView(u.h("Проверка: " + L.t(w.name)))
            if (Out.lastErr.isNotEmpty())
                addView(u.note("Магнитола не открыла этот способ. Жми «Дальше».", 3))
            else
                addView(u.text("Сейчас шум должен идти ТОЛЬКО из заднего левого динамика. Что слышно?", 14, C.text, true))
            val b = u.row(8)
            if (Out.lastErr.isEmpty()) {
                b.addView(u.btn("✔ Только сзади слева", true) { quadRecord(w, "ok") })
                b.addView(u.btn("И спереди, и сзади") { quadRecord(w, "mix") })
                b.addView(u.btn("Не тот динамик / тишина") { quadRecord(w, "none") })
            } else b.addView(u.btn("Дальше", true) { quadRecord(w, "err") })
            b.addView(u.btn("■ Стоп") {
                // Stopping clears quadTry without recording an answer, and the output stays on
                // whichever way was last switched in.
                quadTry = ""; Procs.corner(-1); Engine.player?.stop(); show()
            })
            addView(HorizontalScrollView(this@quadTab).apply {
                isHorizontalScrollBarEnabled = false
                addView(b)
            })
        })
    } else {
        c.addView(u.card().apply {
            val b = u.row(8)
            b.addView(u.btn("▶ Найти рабочий способ (проверка по очереди)", true) {
                val first = quadOrder()[0]
                quadTry = first.id
                quadUse(first.id)
                h.postDelayed({ Engine.testCorner(2); show() }, 900L)
                show()
            })
            b.addView(u.btn("📄 Что сообщает магнитола") {
                runCatching { Probe.report(HeadUnit, this@quadTab) }.let { r ->
                    val txt = r.exceptionOrNull()?.toString() ?: r.getOrThrow()
                    AppAlert(this@quadTab).setTitle(L.t("Выходы звука магнитолы")).setMessage(L.t(txt))
                        .setPositiveButton("OK", null)
                        .setNeutralButton(L.t("Копировать")) { _, _ ->
                            this@quadTab.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("DSP", txt))
                            Tip.show(this@quadTab, L.t("Скопировано — отправь автору (Instagram в «О программе»)"))
                        }.show()
                }
            })
            if (p.outCh == 4) b.addView(u.btn("Выключить 4 канала") { quadUse(null); show() })
            addView(HorizontalScrollView(this@quadTab).apply {
                isHorizontalScrollBarEnabled = false
                addView(b)
            })
            addView(u.mut("Приложение по очереди включает каждый способ и играет шум в задний левый канал. Ты отвечаешь, откуда он слышен. Первый способ, где шум только сзади слева, запоминается."))
        })
    }

    // Все способы по порядку перебора, с тем, что они заявили, и итогом проверки на слух
    c.addView(u.card().apply {
        addView(u.h("Все способы"))
        addView(u.mut("Пометки справа от названия — что удалось узнать без звука: «плата» — способ заявлен звуковой платой магнитолы, «выход» — устройством вывода, «прямой» — есть путь без смешивания, «не открывается» — магнитола его отвергла."))
        quadOrder().forEach { w ->
            val mode = p.quadRes.optString(w.id)
            // The row is marked current only while 4 channels are on and this is the saved way.
            val cur = p.outCh == 4 && p.quadWay == w.id
            val claimed = quadClaims()[w.id]
            val row = u.row(8)
            val info = u.col(0, 1).apply {
                addView(u.text((if (cur) "● " else "") + L.t(w.name), 14, if (cur) C.acc else C.text, true))
                addView(u.text(w.about, 12.5, C.mut))
                if (claimed != null)
                    addView(u.text(L.t("Магнитола:") + " " +
                        listOfNotNull(
                            if (claimed.hal) L.t("плата") + " ✔" else null,
                            if (claimed.device) L.t("выход") + " ✔" else null,
                            if (claimed.direct) L.t("прямой") + " ✔" else null,
                            if (!claimed.opens) L.t("не открывается") else null
                        ).ifEmpty { listOf(L.t("не заявляет")) }.joinToString(" · "), 12,
                        if (!claimed.opens) C.red else if (claimed.any) C.grn else C.mut))
            }
            // На широком экране описание стоит в строке рядом с кнопками, на узком — над ней
            if (isWide()) row.addView(info, u.lp(0, -2, 1f)) else addView(info)
            row.addView(u.pill(when (mode) { "ok" -> "✔ работает"; "mix" -> "смешивает"; "none" -> "не то"; "err" -> "не открылся"; else -> "не проверен" },
                if (mode == "ok") 1 else if (mode == "") 0 else 3))
            row.addView(u.btn(if (cur) "🔊 Проверить" else "Включить") {
                if (!cur) quadUse(w.id)
                quadTry = w.id
                // When this way is already active nothing is switched, so the noise starts after
                // only 50 ms.
                h.postDelayed({ Engine.testCorner(2); show() }, if (cur) 50L else 900L)
                show()
            })
            addView(row)
        }
    })

    // Тест 4 углов при включённых 4 каналах, когда не идёт пошаговая проверка
    if (p.outCh == 4 && quadTry.isEmpty()) c.addView(u.card().apply {
        addView(u.h("Проверка всех углов"))
        val b = u.row(8)
        arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП").forEachIndexed { i, n -> b.addView(u.btn("🔊 " + n) { Engine.testCorner(i) }) }
        b.addView(u.btn("■ Стоп") { Procs.corner(-1); Engine.player?.stop() })
        addView(HorizontalScrollView(this@quadTab).apply {
            isHorizontalScrollBarEnabled = false
            addView(b)
        })
        addView(u.mut("Каждая кнопка — шум только из своего динамика. Задержки, уровни и обработка каждого канала — во вкладке «Задержки и сцена»."))
    })

    return c
}

// Записывает ответ на слух и сразу останавливает тестовый шум. «ok» завершает перебор,
// иначе включается следующий способ по порядку и сразу играет проверочный шум.
private fun MainActivity.quadRecord(w: Out.Way, result: String) {
    p.quadRes.put(w.id, result)
    // The noise is stopped before the answer moves on, so it does not keep playing while the next
    // way is switched in.
    Procs.corner(-1); Engine.player?.stop()
    if (result == "ok") {
        quadTry = ""
        Engine.changed(); Tip.show(this, L.t("Готово: 4 канала работают. Способ запомнен."), true); show(); return
    }
    val order = quadOrder()
    // indexOfFirst gives -1 when w is no longer in the order, so -1 + 1 = 0 restarts from the
    // first way. Claims are cached, so the order is the same between answers.
    val next = order.getOrNull(order.indexOfFirst { it.id == w.id } + 1)
    if (next == null) {
        // Ни один способ не подошёл — возвращаемся на 2 канала
        quadTry = ""; quadUse(null)
        Tip.show(this, L.t("Ни один способ не подошёл — эта магнитола отдаёт приложениям только 2 канала."), true); show(); return
    }
    quadTry = next.id
    quadUse(next.id)
    // Corner 2 is rear left (see the ПЛ/ПП/ЗЛ/ЗП order below), which is the speaker the prompt
    // names. The noise starts 900 ms after the switch, not at the same moment.
    h.postDelayed({ Engine.testCorner(2); show() }, 900L)
    show()
}
