/*
 * Builds the settings page of the main activity as a vertical stack of cards, plus the
 * capture-loop card and a shortcut that opens the four-channel check. Each control writes a field
 * on p and then calls Engine.changed() and Engine.route(), usually followed by show(). Those calls
 * are made in that order so the engine picks up the new value before the page is redrawn. When
 * Remote.isClient() is true, several buttons send a named command through Remote.cmd instead of
 * changing local state. setPage also installs a live callback that refreshes the log tail and load
 * figures, and rebuilds the whole page when setSig() no longer matches the snapshot taken at build
 * time.
 */
package app.velrerel

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

fun MainActivity.loopCard(): View? {
    // Returns null when p.loopy() is false, so callers that use ?.let(root::addView) add nothing.
    if (!p.loopy()) return null
    val loopCard = u.card()
    loopCard.addView(u.h("Петля захвата"))
    val asRow = u.row(6)
    asRow.addView(u.mut("Выход петли:"))
    // The running loop is stopped before Engine.route() so that routing starts again with the
    // output just chosen. The alarm chip does the same.
    asRow.addView(u.chip("Медиа (обычный)", p.loopOut == "media") { p.loopOut = "media"; Engine.changed(); ShizukuBridge.stopLoop(); Engine.route(); show() })
    asRow.addView(u.chip("Обход (поток будильника)", p.loopOut == "alarm") { p.loopOut = "alarm"; Engine.changed(); ShizukuBridge.stopLoop(); Engine.route(); show() })
    loopCard.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(asRow) })
    loopCard.addView(u.mut("Если «вход» есть, а звука не слышно — переключи на «Обход»: громкость тогда регулируется ползунком будильника."))
    // Each flag adds its own sentence, so when both are set the two messages are joined in a fixed
    // order: the loop sentence first, then the submix one.
    if (Dev.submixBad || Dev.loopBad) {
        val bad = (if (Dev.loopBad) "Петля на этом устройстве не дала звука. " else "") + (if (Dev.submixBad) "submix на этом устройстве не дал звука. " else "")
        loopCard.addView(u.note(bad, 2))
        loopCard.addView(u.btn("↻ Попробовать снова") {
            // A remote client only sends "loopRetry". Otherwise both failure flags and
            // ShizukuBridge.hold are cleared, and then the same stop-and-route sequence as the
            // output chips runs.
            if (Remote.isClient()) Remote.cmd(this, "loopRetry") else {
                p.submixBad = false; p.loopBad = false; ShizukuBridge.hold = false
                Engine.changed(); ShizukuBridge.stopLoop(); Engine.route(); show()
            }
        })
    }
    loopCard.addView(u.btn("⏹ Вернуть обычный звук (выключить петлю)") {
        if (Remote.isClient()) Remote.cmd(this, "loopOff") else {
            // Besides stopping the loop, this forces p.mode to STEREO, so routing will not start
            // the loop again.
            ShizukuBridge.stopLoop(); p.mode = Mode.STEREO; Engine.changed(); Engine.route(); show()
        }
    })
    return loopCard
}

/**
 * With the classic skin this jumps to the quad tab of the sound page. With the modern skin it
 * selects the "4 канала" sub-tab, whose key must match a tab name in the list that setPage passes
 * to subPaged.
 */
fun MainActivity.openQuad() {
    if (!Skin.modern) { page = "sound"; soundTab = "quad" }
    else { page = "set"; subSel["set"] = "4 канала" }
    fillRail(); show()
}

fun MainActivity.setPage(): View {
    val root = u.col(0, 12); root.setPadding(u.dp(14), u.dp(12), u.dp(14), u.dp(20))
    root.addView(viewCard())
    // quadHU and the later p.hp() checks read the same value, which hides the four-channel card
    // for headphones.
    val quadHU = p.hp()
    if (!quadHU) {
        // A remote client prefers the verdict reported by Dev and falls back to the local
        // quadVerdict() when that is null.
        val qv = (if (Remote.isClient()) Dev.quadVerdict() else null)
            ?: quadVerdict()
        val (qstat, qtone) = qv
        val quadCard = u.card(); quadCard.addView(u.h("4 настоящих канала (как DSP)"))
        quadCard.addView(u.note(qstat, qtone))
        root.addView(quadCard)
        // Each child is removed from quadTab before it is added to root, because an Android view
        // can have only one parent and addView throws if it still has one. The loop always takes
        // index 0 until the tab is empty.
        if (Skin.modern) { val qt = quadTab(); while (qt.childCount > 0) { val v = qt.getChildAt(0); qt.removeViewAt(0); root.addView(v) } }
        else quadCard.addView(u.btn("Открыть проверку 4 каналов", qtone != 1) { page = "sound"; soundTab = "quad"; show() })
    }
    if (!p.hp()) {
        huDspCard()?.let(root::addView)
        root.addView(directCard())
        root.addView(learnCard())
    } else {
        val ph = u.card()
        ph.addView(u.h("🎧 Наушники"))
        ph.addView(u.mut(L.t("Здесь только то, что нужно наушникам.")))
        root.addView(ph)
    }

    root.addView(u.card().apply {
        addView(u.h(if (p.hp()) "Как звук попадает в приложение" else "Как работает матрица с задержками"))
        addView(u.mut("Эквалайзер, компрессор и лимитер работают всегда и со всеми приложениями. Здесь выбирается только способ для матрицы 4 угла с задержками."))
        Dev.hasGlobal()
        // The HU mode is left out of the list when p.hp() is true. Every other mode always gets a
        // row.
        Mode.values().forEach { m -> if (!(m == Mode.HU && p.hp())) {
            val (text, tone) = when (m) {
                Mode.STEREO -> (if (p.androidFx) "EQ Android" else "только плеер") to 1
                Mode.MATRIX  -> (if (Dev.proj) "разрешено" else "нужно разрешение") to (if (Dev.proj) 1 else 2)
                // Dev.root is treated as three-valued: true, then a Shizuku-backed root, then
                // false, and null falls through to the "проверить" label. Tone 1 is used only for
                // the two root-available cases.
                Mode.ROOT    -> (if (Dev.root == true) "root есть" else if (Dev.rootShz()) "root через Shizuku" else if (Dev.root == false) "нет root" else "проверить") to (if (Dev.root == true || Dev.rootShz()) 1 else 2)
                Mode.SHIZUKU -> Dev.shzState()
                // the chip counts as found when it is active or at least one delay knob is known
                Mode.HU      -> if (Ak7604.active(this@setPage) || DspLearn.delayKnobs(this@setPage).any { it != null }) Dev.shzState() else "чип не найден — научи" to 2
            }
            val sel = p.mode == m
            val mc = if (PathCol.on) modeCol(m) else C.acc2
            val mc1 = if (PathCol.on) modeCol(m) else C.acc
            addView(u.row(12, false).apply {
                // Masking with 0x00FFFFFF keeps the RGB part and the OR replaces the alpha. For
                // example, mc = 0xFF3366CC becomes the fill 0x403366CC (alpha 64 of 255) when
                // selected, or the border 0x663366CC when PathCol.on and not selected.
                background = u.bgr(if (sel) (mc and 0x00FFFFFF) or 0x40000000 else C.card2, 12, if (sel) mc else if (PathCol.on) (mc and 0x00FFFFFF) or 0x66000000 else C.line)
                setPadding(u.dp(12), u.dp(10), u.dp(12), u.dp(10))
                addView(u.text(if (sel) "◉" else "○", 18, if (!sel && !PathCol.on) C.mut else mc1))
                val modeTexts = u.col(0, 2)
                modeTexts.addView(u.text(m.title, 15, if (!PathCol.on) C.text else mc1, true))
                // A wide layout puts the status pill at the row's end, capped at 240 dp. A narrow
                // layout stacks the pill under the title, above the description.
                if (isWide()) { modeTexts.addView(u.mut(m.about)); addView(modeTexts, u.lp(0, -2, 1f)); addView(u.pill(text, tone).apply { maxWidth = u.dp(240) }) }
                else { modeTexts.addView(u.pill(text, tone), LinearLayout.LayoutParams(-2, -2).apply { topMargin = u.dp(3); bottomMargin = u.dp(2) }); modeTexts.addView(u.mut(m.about)); addView(modeTexts, u.lp(0, -2, 1f)) }
                setOnClickListener { selectMode(m) }
            })
        } }
    })
    loopCard()?.let(root::addView)

    root.addView(u.card().apply {
        addView(u.h("Принудительно цеплять приложения"))
        val dumpOk = Dev.dump(this@setPage)
        addView(u.note(if (dumpOk) "✔ Разрешение DUMP есть — вижу звук всех приложений, даже тех, что не сообщают о себе." else "⚠ Без разрешения DUMP вижу только плееры, которые сообщают о себе (Spotify, YouTube Music…). Чтобы цеплять любые приложения принудительно — один раз выдай разрешение (root — сам, кнопкой ниже; без root — командой через компьютер).", if (dumpOk) 1 else 2))
        // The adb command is selectable so it can be copied. It contains the real package name of
        // the running app.
        if (!dumpOk) { addView(u.text("adb shell pm grant $packageName android.permission.DUMP", 12.5, C.cyan).apply { setTextIsSelectable(true) })
            val shz = Dev.shzState().first
            addView(u.btn(if (Dev.shzGranted()) "Выдать через Shizuku (Shizuku: $shz)" else "Выдать через Shizuku — сначала разрешить") { shizukuFlow() })
            // Any previous grant result is shown with tone 1 if it starts with "✔" and with tone 3
            // otherwise.
            if (Dev.lastGrant().isNotEmpty()) addView(u.note(Dev.lastGrant(), if (Dev.lastGrant().startsWith("✔")) 1 else 3))
            addView(u.btn("Выдать через root") {
                // The root grant runs on a new thread and only posts the toast and redraw back
                // with runOnUiThread. A remote client just sends "root".
                if (Remote.isClient()) Remote.cmd(this@setPage, "root") else Thread {
                    Root.available(true); val msg = Root.grantAll(packageName)
                    runOnUiThread { Tip.show(this@setPage, L.t("root: $msg"), true); show() }
                }.start()
            }) }
        addView(u.mut("Отметь приложения. Пусто — цепляюсь ко всем, что играют."))
        // When Dev.apps() returns null, the list falls back to musicApps().
        val candidates = Dev.apps() ?: musicApps()
        for ((pkg, name) in candidates) {
            // Switching adds or removes the package in p.forced, then re-routes so the change
            // applies at once.
            addView(u.switch_(name, pkg in p.forced, pkg) { on -> if (on) p.forced.add(pkg) else p.forced.remove(pkg); Engine.changed(); Engine.route() })
        }
    })

    val spotifyCard = u.card().apply {
        addView(u.h("Spotify в матрице"))
        val spInstalled = Sessions.installed(this@setPage, "com.spotify.music")
        val spCap = if (spInstalled) Sessions.captureAllowed(this@setPage, "com.spotify.music") else null
        val webEngaged = p.shz() && ShizukuBridge.looping
        // The branches are checked in order. A missing package wins first, an engaged Shizuku loop
        // wins over the capture check, and a null spCap means the capture policy could not be
        // read.
        val (note, tone) = when {
            !spInstalled -> "Spotify не установлен." to (if (webEngaged) 1 else 2)
            webEngaged -> "✔ Режим «Весь звук через Shizuku» работает — Spotify идёт через матрицу без всяких патчей." to 1
            spCap == null -> "Не могу проверить без разрешения DUMP — по умолчанию Spotify запрещает перехват. Проще всего: режим «Весь звук через Shizuku»." to 2
            spCap -> "✔ Этот Spotify разрешает перехват — матрица с задержками на нём работает." to 1
            else -> "⚠ Этот Spotify запрещает перехват: EQ, компрессор и лимитер на нём работают, а в режиме «Матрица» задержек нет. Выход без патча — режим «Весь звук через Shizuku»." to 2
        }
        addView(u.note(note, tone))
        // The patch guide appears only when capture is known to be refused and the loop is not
        // engaged.
        if (spCap == false && !webEngaged) {
            addView(u.mut("Как сделать, чтобы работала и матрица (так же делают в RootlessJamesDSP):\n"
                + "1) Установи ReVanced Manager с официального сайта revanced.app.\n"
                + "2) Установи обычный Spotify из Google Play (если ещё нет).\n"
                + "3) В ReVanced Manager выбери Spotify и включи патч «Remove screen capture restriction» (снимает запрет перехвата звука).\n"
                + "4) Собери и установи пропатченный Spotify (обычный перед этим удали — иначе конфликт подписи).\n"
                + "5) Вернись сюда — эта карточка станет зелёной сама.\n"
                + "Важно: это изменённая версия Spotify — делаешь на свой риск, обновления Spotify придётся патчить заново."))
            // runCatching keeps the page from crashing when no activity can handle the link.
            addView(u.btn("🌐 Открыть revanced.app") { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://revanced.app"))) } })
            addView(u.mut("Без патча: слушай через встроенный плеер (матрица работает всегда) или через приложения, которые разрешают перехват — режим «Матрица» покажет, кто разрешает."))
        }
    }
    // The card is always built, but a remote client never shows it.
    if (!Remote.isClient()) root.addView(spotifyCard)
    if (!p.hp()) root.addView(remoteCard())
    root.addView(backupCard()); root.addView(importCard())

    // Declared outside the apply block so the live callback below can reach the load row after the
    // block assigns it.
    val lbl: KvRow
    root.addView(u.card().apply {
        addView(u.h("Движок"))
        addView(u.row(6).apply {
            addView(u.mut("Буфер:"))
            // Each chip stores its frame count and re-routes. The selected chip is the one equal
            // to p.bufferFrames, so a value outside this list leaves no chip selected.
            listOf(256, 512, 1024, 2048).forEach { n ->
                addView(u.chip(n.toString(), p.bufferFrames == n) { p.bufferFrames = n; Engine.changed(); Engine.route(); show() })
            }
        })
        addView(u.mut("Меньше — меньше задержка звука, но на слабых магнитолах возможны щелчки. Есть щелчки — увеличь."))
        addView(u.note("Свой движок: эквалайзер (подгонка 31 полосы до 0,03 дБ), компрессор, лимитер с просмотром вперёд, матрица и задержки. В режиме «Весь звук через Shizuku/root» им обрабатывается всё, включая Spotify, а эффекты Android выключаются сами — двойного EQ нет.", 1))
        addView(u.switch_(
            "Эффекты Android для других приложений (режимы без петли)", p.androidFx,
            "«Без матрицы» и «Матрица (перехват)»: EQ цепляется к плееру средствами Android. Работает не на всех прошивках."
        ) { v -> p.androidFx = v; Engine.changed(); Engine.route(); show() })
        if (p.androidFx) addView(u.switch_(
            "…и общий выход (сессия 0)", p.useGlobal,
            "На новых Android часто «включается», но звук не меняет."
        ) { v -> p.useGlobal = v; Engine.changed(); Engine.route(); show() })
        lbl = u.kv("Нагрузка", "")
        addView(lbl)
        addView(u.mut("Сколько времени процессор тратит на обработку звука от длины блока (100 % — не успевает, будут щелчки) и сколько кадров в секунду рисует «Сцена». Замерь до и после обновления — увидишь разницу на своей магнитоле."))
        addView(u.switch_(
            "Автостарт",
            p.autoStart,
            "Обработка включается сама после перезагрузки и после сна магнитолы. Магнитолы, которые при выключении зажигания закрывают приложения (FYT и многие другие), будит Shizuku — он должен быть запущен."
        ) { v -> p.autoStart = v; Engine.changed(); show() })
        // If the head-unit check throws, getOrDefault(false) hides the wake-status row instead of
        // failing the page.
        if (p.autoStart && p.enabled &&
            runCatching { DspLearn.headUnit(this@setPage).yes }.getOrDefault(false)
        ) addView(u.kv(L.t("После сна магнитолы"), WakeWatch.text(),
            if (WakeWatch.state == "ok") C.acc else C.mut))
        addView(u.kv("Сайт внутри приложения", "v55 (встроен)"))
        addView(u.flow(8).apply {
            addView(u.btn("🌐 Открыть онлайн-версию") { site?.loadUrl("https://online-site.example/"); go("site") })
            addView(u.btn("↩ Встроенная") { site?.loadUrl("https://appassets.androidplatform.net/assets/site/index.html"); go("site") })
        })
    })

    root.addView(u.btn("🩺 Проверка совместимости", true) { go("compat") })
    val logCard = u.card(); logCard.addView(u.h("Журнал")); val logView = u.mut(""); logCard.addView(logView)
    root.addView(logCard)
    // Snapshot of the page signature. The live callback compares setSig() against it and calls
    // show() when the two differ.
    val sig = setSig()
    if (!Skin.modern) root.addView(aboutCard())
    // The log is read under its own lock and only the first 12 entries are joined. An empty result
    // shows a placeholder instead of a blank view.
    live = { val logTail = synchronized(Engine.log) { Engine.log.take(12).joinToString("\n") }; logView.text = if (logTail.isEmpty()) "пока пусто" else logTail
        if (setSig() != sig) show()
        (lbl.getChildAt(1) as? TextView)?.text = if (System.nanoTime() - Procs.loadAt > 1_000_000_000) L.t("обработка сейчас не идёт") + (CarView.fpsNow().takeIf { it > 0 }?.let { " · «Сцена» $it " + L.t("к/с") } ?: "")
        else "%.1f %% ".format(Procs.loadPct) + L.t("(пик") + " %.0f %%) · ".format(Procs.loadMax) + L.t("блок") + " %.1f ".format(Procs.blockMs) + L.t("мс") + (CarView.fpsNow().takeIf { it > 0 }?.let { " · «Сцена» $it " + L.t("к/с") } ?: "") }
    // With the modern skin the same root is split into named tabs under the key "set", and the
    // last argument is "Подключение". The classic skin shows root as one scrolling page.
    if (Skin.modern) return modernPage("Настройки", subPaged("set", root,
        listOf("Вид" to listOf("Вид"),
               "4 канала" to listOf("4 настоящих", "Все способы", "Проверка всех углов", "Сейчас шум должен идти"),
               "Магнитола" to listOf("Прямое управление DSP", "DSP магнитолы"),
               "Подключение" to listOf("Как работает матрица", "Как звук попадает", "Принудительно", "Spotify", "Петля", "Shizuku"),
               "Пульт" to listOf("📱"), "Файлы" to listOf("💾", "📥"),
               "Движок и журнал" to listOf("Движок", "Журнал")), "Подключение"))
    return page("Настройки", root)
}
