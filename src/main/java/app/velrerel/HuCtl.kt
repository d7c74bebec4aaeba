package app.velrerel

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Режимы и обработка команд. Почти всё принимает Context, чтобы команду можно
 * было выполнить и с пульта, где Activity может не быть.
 */
object HuCtl {
    /**
     * Re-read from Engine on every access. Methods take one local copy so they use a single
     * profile throughout.
     */
    private val p get() = Engine.p
    private val main = Handler(Looper.getMainLooper())

    /** переключатели эффектов самой магнитолы (по именам ручек из обучения DspLearn) */
    val HW = listOf("Реверберация магнитолы", "Эхо магнитолы", "Звуковое поле магнитолы")

    /** включить/выключить эффект магнитолы по имени ручки; состояние запоминается в настройках "ui" */
    fun hwSet(c: Context, name: String, on: Boolean) {
        // An unknown knob name returns before anything is saved.
        val k = DspLearn.knobs(c).firstOrNull { it.name == name } ?: return
        // The write runs off the main thread. If the chosen value is null nothing is written, but
        // the preference below is still saved.
        Thread { (if (on) k.on else k.stock)?.let { DspLearn.write(c, k.key, it) } }.start()
        c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("hw_" + k.key, on).apply()
    }

    /** главная активность, если она сейчас на экране; иначе null */
    fun act(): MainActivity? = NoCrash.act?.takeIf { !it.isFinishing && !it.isDestroyed }

    /** сообщить пользователю; с act — всплывающая подсказка, на хосте текст ещё и уходит на пульт */
    fun say(a: MainActivity?, t: String, z: Boolean = true) {
        if (a != null) Tip.show(a, L.t(t), z)
        // The counter rises on every call, so the remote can tell a repeated identical message
        // from an old one. The remote gets t as given, not passed through L.t.
        if (Remote.role == "host") { Dev.sayT = t; Dev.sayN++ }
    }

    /** Прямое управление DSP магнитолы: включить/выключить. false — если уже в этом состоянии. */
    fun direct(c: Context, on: Boolean): Boolean {
        // Returns with no side effects at all, so callers show a message only on a real change.
        if (on == p.direct) return false
        // An explicit switch overrides a remembered resume, which enterHu or listen would
        // otherwise act on.
        p.directResume = false
        Engine.directOff(c, !on)
        if (on) {
            // Saved before any field below changes, so directRestore returns exactly the settings
            // that were in place before direct control.
            p.directSave()
            if (p.hp()) p.setListen("car")
            p.direct = true
            p.androidFx = true
            p.eqLin = false
            // задержки уходят в чип, если он известен или есть обученные ручки задержек
            if (Ak7604.active(c) || DspLearn.delayKnobs(c).any { it != null }) {
                p.huDelay = true
                p.outCh = 2; Out.quadActive = false; p.matrix4 = false
            }
            if (Ak7604.active(c)) { p.eqChip = true; p.chipFx = true }
        } else {
            p.direct = false
            p.directRestore()
            // Delays handed back to the engine only when the head unit no longer keeps them.
            if (!p.huDelay) DspLearn.leaveToEngine(c, p)
        }
        DspLearn.resync()
        Engine.changed(); Engine.route(); Engine.restartOutputs()
        return true
    }

    fun directText(on: Boolean) =
        if (on) "Прямое управление DSP включено: звук идёт как обычно, без перехвата и Shizuku."
        else "Прямое управление DSP выключено: магнитола и приложение вернулись к прежним настройкам."

    /** через 1,5 с ещё раз сверить ручки, если задержки по-прежнему в магнитоле */
    fun hu2() { main.postDelayed({ if (p.huDelay) { DspLearn.resync(); Engine.changed(false) } }, 1500) }

    /** Вход в режим «Магнитола»: задержки и каналы — в DSP магнитолы, выход — 2 канала. */
    fun enterHu(c: Context, a: MainActivity?) {
        if (p.directResume && !p.direct) {        // до этого было прямое управление — вернуть его
            p.directResume = false
            if (direct(c, true)) { a?.let { show(it) }; say(a, directText(true)) }
            hu2(); return
        }
        if (p.hp()) p.setListen("car")
        p.huDelay = true
        p.outCh = 2; Out.quadActive = false; p.matrix4 = false
        DspLearn.resync()
        Engine.changed(); Engine.restartOutputs()
        a?.let { show(it) }
        hu2()
        // The hint appears only when no delay knob has been learned.
        if (DspLearn.delayKnobs(c).all { it == null }) say(a,
            "Режим включён. Чтобы задержки и настройки каналов ушли в чип, научи приложение его регуляторам: " +
            "Настройки → Магнитола → «DSP магнитолы — обучение».")
    }

    /** Кнопка «Магнитола»: при известном чипе AK7604 сразу включается прямое управление. */
    fun huOn(c: Context, a: MainActivity?) {
        if (Ak7604.active(c) && !p.direct) {
            Engine.directOff(c, false)
            if (direct(c, true)) {
                a?.let { show(it) }
                say(a, directText(true))
            }
            hu2(); return
        }
        enterHu(c, a)
    }

    /** Выход из режима «Магнитола»: прямое управление запоминается для возврата, задержки отдаются движку. */
    fun leaveHu(c: Context, a: MainActivity?) {
        val pd = p
        if (pd.direct) {
            Engine.directOff(c, true)
            // Remembered so that the next enterHu turns direct control back on.
            pd.directResume = true
            pd.direct = false
            pd.directRestore()
            if (pd.huDelay) DspLearn.resync()
            else DspLearn.leaveToEngine(c, pd)
            Engine.route()
            say(a, "Прямое управление DSP выключено: этот режим обрабатывает звук в самом приложении.")
        }
        // Runs whether or not direct control was on, so leaving always takes the delays out of the
        // head unit.
        if (pd.huDelay) { pd.huDelay = false; DspLearn.leaveToEngine(c, pd) }
    }

    /** Выбрать способ вывода 4 каналов; null — вернуться к 2 каналам. */
    fun quadUse(id: String?) {
        val pd = p
        if (id != null && pd.hp()) pd.setListen("car")
        if (id == null) { pd.outCh = 2; Out.quadActive = false }
        else {
            pd.outCh = 4; pd.quadWay = id; Out.wayId = id; Out.quadActive = true
            pd.matrix4 = false
            // Four channels always turn the scene on. The null branch leaves matrix4 and sceneOn
            // untouched.
            pd.sceneOn = true
        }
        Engine.changed(); Engine.restartOutputs()
    }

    /** Выход: «2m» — 2 канала без матрицы, «2» — 2 канала, «4» — первый проверенный способ 4 каналов. */
    fun out(c: Context, v: String, a: MainActivity?) {
        val pd = p
        // "2m" also clears matrix4 but keeps headphones. "2" and "4" switch headphones to the car
        // profile.
        when (v) {
            "2m" -> { leaveHu(c, a); pd.outCh = 2; Out.quadActive = false; pd.matrix4 = false; Engine.changed(); Engine.restartOutputs() }
            "2" -> { leaveHu(c, a); if (pd.hp()) pd.setListen("car")
                pd.outCh = 2; Out.quadActive = false; Engine.changed(); Engine.restartOutputs() }
            "4" -> {
                leaveHu(c, a); if (pd.hp()) pd.setListen("car")
                // The first way in Out.ways order whose stored result is "ok" wins. A way with no
                // stored result gives "" and is skipped.
                val way = Out.ways.firstOrNull { pd.quadRes.optString(it.id) == "ok" }
                if (way != null) quadUse(way.id)
                else say(a, "Сначала проверь, какой способ 4 каналов работает на этой магнитоле.")
            }
        }
    }

    /** Клиент пульта переключается на наушники: остановить связь и слушать на телефоне. */
    fun hpFromRemote(c: Context): Boolean {
        if (!Remote.isClient()) return false
        Remote.stop(c, true); listen(c, "hp", null); return true
    }

    /**
     * Куда слушать: "hp" — наушники, "car" — автомобиль. У каждого свой профиль.
     * Прямое управление при уходе в наушники выключается и возвращается при выборе «Автомобиль».
     */
    fun listen(c: Context, to: String, a: MainActivity?) {
        val pd = p
        // Any value other than "hp" counts as the car, so an unknown target is treated as "car".
        if (pd.hp() == (to == "hp")) return                  // уже
        val sp = c.getSharedPreferences("ui", Context.MODE_PRIVATE)
        if (to == "hp") {
            if (pd.direct) {
                pd.directResume = true
                pd.direct = false; pd.directRestore()
                if (pd.huDelay) DspLearn.resync() else DspLearn.leaveToEngine(c, pd)
                // The flag is kept in preferences, so direct control still returns on the next
                // "car" choice after a restart. It is set only when direct control was on.
                sp.edit().putBoolean("hpFromDirect", true).apply()
            }
        }
        // Outputs restart only when setListen reports a real profile switch.
        if (pd.setListen(to)) Engine.restartOutputs()
        if (to == "car" && sp.getBoolean("hpFromDirect", false)) {
            sp.edit().remove("hpFromDirect").apply()
            if (direct(c, true)) { a?.let { show(it) }; say(a, directText(true)) }
        }
        Engine.changed(); Engine.route()
        say(a, if (to == "hp")
            "🎧 Наушники: свой звук. Настройки машины сохранены и вернутся при выборе «Автомобиль»."
            else "🚗 Автомобиль: вернулись настройки машины. Настройки наушников сохранены.", false)
    }

    /** Сменить режим (всё, что нужно уметь и с пульта — через Context). */
    fun mode(c: Context, md: Mode, user: Boolean, a: MainActivity?) {
        val pd = p
        // всё, кроме стерео, обрабатывает звук в приложении — прямое управление гаснет
        if (md != Mode.STEREO && pd.direct) {
            // Only a user command calls directOff. Direct control is cleared in either case.
            if (user) Engine.directOff(c, true)
            pd.direct = false; pd.directRestore()
            if (pd.huDelay) DspLearn.resync() else DspLearn.leaveToEngine(c, pd)
            say(a, "Прямое управление DSP выключено: этот режим обрабатывает звук в самом приложении.")
        }
        pd.mode = md
        Engine.changed()
        when (md) {
            Mode.STEREO -> { Engine.route(); a?.let { show(it) } }
            Mode.MATRIX -> {
                if (!pd.sceneOn) { pd.sceneOn = true; Engine.changed() }
                if (Engine.projection == null) {                           // разрешения ещё нет → спросить
                    if (a != null) a.askProjection()
                    else say(null, "Перехват звука: разреши его на экране магнитолы (открой там приложение).")
                } else Engine.route()
                a?.let { show(it) }
            }
            Mode.HU -> {
                if (pd.hp()) pd.setListen("car")
                pd.huDelay = true; pd.outCh = 2; Out.quadActive = false; pd.matrix4 = false
                pd.androidFx = true
                if (Ak7604.active(c)) { pd.eqChip = true; pd.chipFx = true }
                DspLearn.resync()
                Engine.changed(); Engine.route(); Engine.restartOutputs()
                shizuku(c, a)
                hu2()
            }
            Mode.SHIZUKU -> shizuku(c, a)
            Mode.ROOT -> Thread {                 // проверка su долгая: не держим главный поток
                val root = Root.available(true)
                // Permissions are granted if either root or a Shizuku grant is present.
                val ok = root || ShizukuBridge.granted()
                if (ok) Root.grantAll(c.packageName)
                main.post {
                    val s = if (root) "Root есть — включаю весь звук через DSP"
                            else if (ok) "su не найден — весь звук пойдёт через Shizuku"
                            else "Root не найден — на телефоне используй Shizuku"
                    say(a, s)
                    if (ok) { if (!pd.sceneOn) { pd.sceneOn = true; Engine.changed() }
                        Engine.route() }
                    a?.let { show(it) }; Remote.hostChanged()
                }
            }.start()
        }
    }

    /** Shizuku: с экрана — полная проверка и запрос; с пульта — проверки и выдача разрешений. */
    fun shizuku(c: Context, a: MainActivity?) {
        if (a != null) { a.shizukuFlow(); return }
        val say = { t: String -> say(a, t) }
        if (!ShizukuBridge.installed()) { say("На магнитоле нет Shizuku: установи его из Google Play и запусти через «Отладку по Wi\u2011Fi»."); return }
        if (!ShizukuBridge.running())  { say("Shizuku на магнитоле не запущен: открой его там и нажми «Запустить»."); return }
        if (!ShizukuBridge.granted())  { say("Разреши приложению DSP пользоваться Shizuku — на экране магнитолы."); return }
        // The scene is forced on only in SHIZUKU mode. HU mode also calls this and keeps its scene
        // setting.
        if (p.mode == Mode.SHIZUKU && !p.sceneOn) { p.sceneOn = true; Engine.changed() }
        // The callback is posted to the main thread before it touches the engine and the remote.
        ShizukuBridge.grantAsync { r -> main.post { say(r); Engine.route(); Remote.hostChanged() } }
    }

    /** штатный DSP (Tw): включить/выключить */
    fun tw(c: Context, on: Boolean) {
        val pd = p
        TwDsp.setOn(c, on)
        // Turning it off clears only eqChip. huDelay keeps its value.
        if (on) { pd.huDelay = true; pd.eqChip = true; DspLearn.resync() }
        else pd.eqChip = false
        Engine.changed()
    }

    /** штатный DSP (Tw): вернуть исходные значения */
    fun twReset(c: Context, a: MainActivity?) { TwDsp.setOn(c, false); TwDsp.setFlat(c, false); p.eqChip = false; Engine.changed(); say(a, "Возвращаю исходные значения", false) }
    /** штатный DSP (FYT): включить/выключить */
    fun fyt(c: Context, on: Boolean) {
        val pd = p; FytDsp.setOn(c, on)
        if (on) { pd.huDelay = true; pd.outCh = 2; Out.quadActive = false; pd.matrix4 = false; DspLearn.resync() }
        else {
            FytDsp.restore(c)
            // задержки остаются в магнитоле, если есть обученные ручки задержек или чип AK7604
            if (!DspLearn.knobs(c).any { k -> k.name.startsWith("Задержка ") })
                if (!Ak7604.active(c)) pd.huDelay = false
        }
        Engine.changed()
    }
    fun fytReset(c: Context, a: MainActivity?) { FytDsp.setOn(c, false); FytDsp.restore(c); Engine.changed(); say(a, "Возвращаю исходные значения", false) }

    /**
     * Тумблер «FYT DSP»: запоминает выбор, при включении калибрует и затем выравнивает настройки
     * в фоне; done зовётся после калибровки.
     */
    fun fytUse(c: Context, on: Boolean, done: () -> Unit) {
        val h = HeadUnit.Fyt
        // The choice is saved before calibration, whatever its result.
        c.getSharedPreferences("hudsp", Context.MODE_PRIVATE).edit().putBoolean("want", on).apply()
        if (on) {
            h.use(true)
            h.calibrate(c) {
                // done is called at once and does not wait for flat, which runs on its own thread.
                Thread { h.flat() }.start()
                done()
            }
        } else h.use(false)
    }

    /** Повторить петлю Shizuku: сбросить признаки сбоя и перезапустить маршрут. */
    fun loopRetry() {
        val pd = p
        pd.submixBad = false; pd.loopBad = false
        ShizukuBridge.hold = false
        Engine.changed()
        // The loop is stopped after the fault flags are cleared and before route, so route starts
        // a fresh loop with the flags clear.
        ShizukuBridge.stopLoop()
        Engine.route()
    }

    /** Полностью отключить петлю: остановить её и вернуть стерео. */
    fun loopOff() {
        ShizukuBridge.stopLoop()
        p.mode = Mode.STEREO
        Engine.changed()
        Engine.route()
    }

    /**
     * Команда с пульта. Activity трогается только если она на экране;
     * остальное меняет параметры движка.
     *
     * bool: true или строка "true" → вкл.
     */
    fun run(c: Context, cmd: String, v: Any? = null) {
        val a = act()
        val pd = p
        when (cmd) {
            "mode"      -> { val md = runCatching { Mode.valueOf(v.toString()) }.getOrNull() ?: return; mode(c, md, true, a) }
            "tw"        -> tw(c, runOn(v))
            "fyt"       -> fyt(c, runOn(v))
            "fytUse"    -> fytUse(c, runOn(v)) { main.post { a?.let { show(it) }; Remote.hostChanged() } }
            "fytSet"    -> {
                val o = v as? JSONObject ?: return
                val f = HeadUnit.Fyt
                val ctl = f.ctls.firstOrNull { it.ok && it.key == o.optString("k") } ?: return
                f.set(ctl, o.optInt("v")) { ok ->
                    main.post {
                        if (!ok) say(a, "✖ Магнитола не приняла", false)
                        a?.let { show(it) }
                        Remote.hostChanged()
                    }
                }
            }
            "listen"    -> listen(c, v.toString(), a)
            "out"       -> out(c, v.toString(), a)
            "hw" -> { val o = v as? JSONObject ?: return; hwSet(c, o.optString("n"), o.optBoolean("v")) }
            "huOff"     -> leaveHu(c, a)
            "dir"       -> if (direct(c, runOn(v))) { a?.let { show(it) }; say(a, directText(runOn(v))) }
            "hu"        -> huOn(c, a)
            "huFlat"    -> { DspLearn.setFlat(c, runOn(v)); Engine.changed() }
            "twFlat"    -> { TwDsp.setFlat(c, runOn(v)); Engine.changed() }
            "twReset"   -> twReset(c, a)
            "fytFlat"   -> Thread { HeadUnit.Fyt.flat(); main.post { a?.let { show(it) }; Remote.hostChanged() } }.start()
            "fytReset"  -> fytReset(c, a)
            "fytLvl"    -> { FytDsp.setLvl(c, runOn(v)); Engine.changed() }
            "fytOff"    -> { FytDsp.setOn(c, false); Engine.changed() }
            "fytStock"  -> HeadUnit.Fyt.restore()
            "proj"      -> { if (a != null) a.askProjection() else say(null, "Перехват звука: разреши его на экране магнитолы (открой там приложение).") }
            "root"      -> Thread {                 // проверка su долгая: не держим главный поток
                Root.available(true); val g = Root.grantAll(c.packageName)
                main.post { say(a, "root: $g"); a?.let { show(it) }; Remote.hostChanged() }
            }.start()
            "restore"   -> {   // вернуть DSP магнитолы к исходным; каждая часть — отдельно, сбой одной не мешает другой
                DspLearn.setFlat(c, false)
                runCatching { DspLearn.restoreAll(c, true) }
                runCatching { if (HeadUnit.Fyt.active) HeadUnit.Fyt.use(false) }
                say(a, "Возвращаю настройки DSP магнитолы к исходным", false)
            }
            "loopRetry" -> { loopRetry(); say(a, "Включаю петлю заново", false) }
            "shz"       -> shizuku(c, a)
            "loopOff"   -> loopOff()
            "quadTest"  -> { if (a != null) a.openQuad() else say(null, "Проверка 4 каналов — на экране магнитолы: открой там приложение (Настройки → «4 канала»).") }
            "akProbe"   -> { if (a != null) a.akProbeAsk() else say(null, "Проба AK7604 — на экране магнитолы: открой там приложение (Настройки → Магнитола).") }
            "import"    -> Thread {
                val g = runCatching { DspLearn.importTo(c, pd) }.getOrElse { "✖ ${it.message}" }
                main.post { Engine.changed(); say(a, g); a?.let { show(it) }; Remote.hostChanged() }
            }.start()
            else        -> return   // неизвестная команда
        }
        // Runs after every handled command. An unknown command or a failed parse returns earlier,
        // so the screen is not refreshed. isFinishing is checked again because the post runs
        // later.
        if (a != null) main.post { if (!a.isFinishing) show(a) }
    }

    /** bool может прийти как JSON-bool или строкой "true". */
    private fun runOn(v: Any?): Boolean = v == true || v == "true"

    /**
     * Эффекты после правки профиля: b — профиль до правки в JSON; по изменившимся ключам
     * перестроить движок, выходы и петлю.
     */
    fun afterSet(c: Context, b: JSONObject) {
        val pd = p
        val now = pd.toJson()
        // Keys are compared by their string form. A key missing on both sides counts as unchanged,
        // and a key present on only one side counts as changed.
        fun ch(k: String) = b.opt(k)?.toString() != now.opt(k)?.toString()
        if (ch("enabled")) {
            val was = pd.enabled
            // The edited value is flipped back to its previous state and the new value goes
            // through Engine.setEnabled, so the engine itself makes the switch rather than finding
            // the field already changed.
            pd.enabled = !was; Engine.setEnabled(c, was)
        }
        if (ch("huDel")) { if (!pd.huDelay) DspLearn.leaveToEngine(c, pd) else DspLearn.resync() }
        if (ch("och") && pd.outCh != 4) Out.quadActive = false
        if (ch("och") || ch("m4") || ch("lis")) Engine.restartOutputs()
        // A loop change already stops the loop and reroutes, so the later route checks are
        // skipped.
        if (ch("lout")) { ShizukuBridge.stopLoop(); Engine.route(); return }
        if (ch("afx") || ch("glob") || ch("buf") || ch("forced")) Engine.route()
    }
}
