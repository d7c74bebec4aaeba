/*
 * Extension functions on MainActivity that either forward an action to the head unit (when
 * Remote.isClient() is true) or handle it locally, and that build the compatibility page.
 * compatPage fills a column with cards and graded status rows drawn by compatPageItem. It then
 * installs a `live` callback that calls show() only when compatSig() differs from the value
 * captured at build time. romName and autostartIntent read system properties and the manufacturer
 * string to choose hint texts and settings shortcuts. handleBack closes the topmost layer of the
 * current page in a fixed order, and registerBack connects it to the system back dispatcher on API
 * 33+.
 */
package app.velrerel

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

fun MainActivity.selectMode(md: Mode, user: Boolean = true) {
    // In client mode only the enum name is sent to the head unit and nothing changes locally.
    if (Remote.isClient()) { Remote.cmd(this, "mode", md.name); return }
    HuCtl.mode(this, md, user, this)
}

fun MainActivity.shizukuFlow() {
    // Клиент: просим магнитолу включить Shizuku и подсказываем, что сделать на ней
    if (Remote.isClient()) {
        Remote.cmd(this, "shz")
        // Checks run in order and the first one that fails picks the text. For example, if Shizuku
        // is installed but not running, the "not running" hint is shown even if permission was
        // never granted.
        val msg = when {
            !Dev.shzInstalled() ->
                "На магнитоле нет Shizuku: установи его из Google Play и запусти через «Отладку по Wi‑Fi»."
            !Dev.shzRunning() ->
                "Shizuku на магнитоле не запущен: открой его там и нажми «Запустить»."
            !Dev.shzGranted() ->
                "Разреши приложению DSP пользоваться Shizuku — на экране магнитолы."
            else -> "Включаю на магнитоле…"
        }
        Tip.show(this, L.t(msg), true)
        return
    }
    // The local branch walks the same ladder (installed → running → granted) with ShizukuBridge
    // and acts only on the first unmet step.
    if (!ShizukuBridge.installed()) {
        Tip.show(this, L.t("Установи Shizuku из Google Play и запусти его через «Отладку по Wi‑Fi»"), true)
        // Wrapped in runCatching so a device with no handler for the store link just keeps the tip
        // already shown.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=moe.shizuku.privileged.api"))) }
    } else if (!ShizukuBridge.running()) {
        Tip.show(this, L.t("Открой Shizuku и нажми «Запустить» (через отладку по Wi‑Fi), потом вернись сюда"), true)
        // getLaunchIntentForPackage can return null, in which case nothing is started.
        runCatching { packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
            ?.let { startActivity(it) } }
    } else if (!ShizukuBridge.granted()) {
        ShizukuBridge.request()
    } else {
        // В режиме SHIZUKU включаем сцену, если она выключена
        if (p.mode == Mode.SHIZUKU && !p.sceneOn) { p.sceneOn = true; Engine.changed() }
        // When the async grant finishes, its result text is shown, the audio is re-routed and the
        // page is redrawn a second time.
        ShizukuBridge.grantAsync { r -> Tip.show(this, L.t(r), true)
            Engine.route(); show() }
    }
    // Runs on every local branch right away, so the page is redrawn before any async grant
    // completes.
    show()
}

fun MainActivity.askProjection() {
    if (Remote.isClient()) {
        Remote.cmd(this, "proj")
        Tip.show(this, L.t("Перехват звука: разреши его на экране магнитолы (открой там приложение)."), true)
        return
    }
    val mpm = getSystemService(MediaProjectionManager::class.java)
    // The `!!` sits inside runCatching, so a missing projection service gets the same failure tip
    // as an exception thrown while starting the activity. The user's answer comes back through the
    // activity result callback.
    runCatching { startActivityForResult(mpm!!.createScreenCaptureIntent(), 11) }
        .onFailure { Tip.show(this, L.t("Перехват звука недоступен: ${it.message}"), true) }
}

// Установленные музыкальные приложения
fun MainActivity.musicApps() = Dev.musicApps(this, p)

/**
 * Builds the page top to bottom: device card, hardware report, blocked apps, permission and
 * settings rows, engine and player state, capability summary. Each row's level comes from values
 * read at build time.
 */
fun MainActivity.compatPage(): View {
    val col = u.col(0, 10).apply { setPadding(u.dp(14), u.dp(12), u.dp(14), u.dp(20)) }
    val rom = romName()
    col.addView(u.card().apply {
        addView(u.text("📱 ${Build.MANUFACTURER} ${Build.MODEL} · $rom · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            16, C.text, true))
        addView(u.mut("Шаги ниже — под эту прошивку. Каждая строка проверяется сама."))
    })
    // Железо магнитолы: отчёт, который можно скопировать
    col.addView(u.card().apply {
        addView(u.text("🔧 Железо магнитолы", 15, C.text, true))
        val rep = Probe.report(HeadUnit, this@compatPage)
        addView(u.text(rep!!, 11.5, C.mut).apply {
            typeface = android.graphics.Typeface.MONOSPACE
            setTextIsSelectable(true)
        })
        // Lets the button row scroll sideways instead of wrapping when it is wider than the card.
        addView(HorizontalScrollView(this@compatPage).apply {
            isHorizontalScrollBarEnabled = false
            addView(u.row(8).apply {
                addView(u.btn("📋 Скопировать отчёт") {
                    getSystemService(android.content.ClipboardManager::class.java)
                        ?.setPrimaryClip(android.content.ClipData.newPlainText("DSP", rep))
                    Tip.show(this@compatPage, L.t("Отчёт скопирован — отправь автору (Instagram в «О программе»)"))
                })
                // переподключиться к магнитоле и перепроверить
                addView(u.btn("🔄 Проверить снова") {
                    val c = this@compatPage
                    // Reconnects to force a fresh probe. The page is redrawn now and again after 3
                    // s, but the delayed redraw only happens if the user is still on the compat
                    // page.
                    HeadUnit.Fyt.disconnect(c); HeadUnit.Fyt.connect(c)
                    h.postDelayed({ if (page == "compat") show() }, 3_000)
                    show()
                })
            })
        })
    })
    // Приложения, которые сейчас играют без матрицы, и сброс блоков
    val skipped = Engine.blocked.takeIf { it.isNotEmpty() }?.joinToString { it.substringAfterLast('.') }
    if (skipped != null) {
        col.addView(u.card().apply {
            addView(u.text("🧩 Без матрицы сейчас", 15, C.text, true))
            addView(u.mut(skipped + " — " + L.t("играют с EQ, без матрицы. Через минуту приложение пробует снова само.")))
            // Clears the blocks and redraws after 500 ms, but only if the compat page is still
            // open.
            addView(u.btn("⟲ Сбросить блоки матрицы") { Engine.resetBlocks(); h.postDelayed({ if (page == "compat") show() }, 500) })
        })
    }

    // Level 3 only on SDK 33+ when the notification permission check returns anything other than
    // 0. Below 33 this row is always level 1.
    compatPageItem(col,
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) 3 else 1,
        "Уведомления", "нужны, чтобы Android не останавливал обработку") { askPerms() }
    compatPageItem(col,
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) 1 else 3,
        "Запись звука", "для перехвата (матрица) и замеров микрофоном на сайте") { askPerms() }

    // The `== true` makes a missing PowerManager count as not exempt.
    val bat = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true
    // The detail text depends on whether the ROM name contains one of the two vendor shells.
    compatPageItem(col, if (bat) 1 else 3, "Батарея: без ограничений",
        if (rom.contains("HyperOS") || rom.contains("MIUI"))
            "HyperOS: «Контроль активности» → «Нет ограничений», иначе обработку выгрузит через ~10 мин"
        else "иначе система может остановить обработку в фоне") {
        runCatching { startActivity(Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) }
    }
    // Автозапуск: подтверждение только рукой — Android не даёт прочитать тумблер
    val autoIntent = autostartIntent()
    // A null intent means the manufacturer is not recognised, and the autostart rows are left out
    // entirely.
    if (autoIntent != null) {
        // The flag is set only by the "done" button below, because the system toggle cannot be
        // read.
        if (p.autostartDone) {
            compatPageItem(col, 1, "Автозапуск ($rom)", "отмечено тобой")
        } else {
            compatPageItem(col, 2, "Автозапуск ($rom)",
                "включи «Автозапуск» для DSP. Android не даёт приложению проверить эту галку — после включения нажми «Сделал»") {
                // If the vendor screen fails to start, the app details screen is opened instead.
                runCatching { startActivity(autoIntent) }
                    .onFailure { appDetails() }
            }
            col.addView(u.btn("✔ Сделал — автозапуск включён") { p.autostartDone = true; Engine.changed(); show() })
        }
    }
    // Закрепление в недавних (HyperOS/MIUI): галку ставим только со слов пользователя
    if (rom.contains("HyperOS") || rom.contains("MIUI")) {
        if (p.pinnedDone)
            compatPageItem(col, 1, "Закреплено в недавних", "")
        else {
            compatPageItem(col, 2, "Закрепи DSP в недавних (🔒)",
                "открой список недавних, зажми карточку DSP → замок. HyperOS не будет его закрывать")
            col.addView(u.btn("✔ Сделал — закрепил") { p.pinnedDone = true; Engine.changed(); show() })
        }
    }
    // Чем обрабатывается звук: свой движок или эффекты Android
    val hasGlobal = Dev.hasGlobal()
    run {
        val loopMode = Dev.loop
        // When the own loop engine is active, the detail text depends on Dev.bits(): 16 gives the
        // submix text, any other value gives the float text.
        if (loopMode) {
            compatPageItem(col, 1, "Свой движок: весь звук",
                if (Dev.bits() == 16)
                    "Петля submix: 48 кГц, 16 бит (качество CD) — основная петля на этой магнитоле не завелась. EQ, компрессор, лимитер и матрица — свои, для всех приложений (и Spotify)."
                else "Петля 48 кГц, 32 бит float — без потерь на округлении. EQ, компрессор, лимитер и матрица — свои, для всех приложений (и Spotify). Эффекты Android выключены.")
        } else {
            val fx = p.androidFx
            // Without the loop engine, the row's text and level depend on the androidFx setting
            // and on whether a global output effect exists.
            if (!fx)
                compatPageItem(col, 2, "Эффекты Android выключены",
                    "свой движок обрабатывает только встроенный плеер; весь звук — режим «Весь звук через Shizuku/root»")
            else {
                compatPageItem(col, if (hasGlobal) 1 else 2,
                    "EQ Android для приложений",
                    if (hasGlobal) "общий выход работает"
                    else "цепляется к каждому плееру отдельно (общий выход: Настройки → Движок)")
            }
        }
    }
    // Плееры, которые сейчас видны, и состояние звука
    run {
        val session = Engine.broadcastSessions.size
        val dump = Engine.dumpSessions.size
        val total = session + dump
        val am = getSystemService(AudioManager::class.java)
        // The stream count falls back to 0 if the service is missing or the call throws.
        val active = runCatching { am!!.activePlaybackConfigurations.size }.getOrDefault(0)
        val playing = am?.isMusicActive == true
        // Level 1 if any session is seen, or if music is playing and a global effect exists;
        // otherwise level 2. For example, total 0, music playing and no global effect gives 2.
        val state = if (total > 0) 1 else if (playing && hasGlobal) 1 else 2
        val head = "Плееры: " + when {
            total > 0 -> "вижу $total"
            playing   -> "музыка играет"
            else      -> "тишина"
        }
        val detail = when {
            // Names from broadcast sessions and from dump sessions' pkg are merged and
            // de-duplicated before joining.
            total > 0 -> (Engine.broadcastSessions.values + Engine.dumpSessions.values.map { it.pkg })
                .distinct().joinToString() + (if (hasGlobal) " · EQ работает через общий выход" else "")
            playing && hasGlobal -> "звук идёт ($active пот.) — EQ работает через общий выход; имя плеера видно с разрешением DUMP"
            playing -> "звук идёт ($active пот.), но плеер о себе не сообщил — выдай DUMP, чтобы цепляться принудительно"
            else    -> "включи музыку в Spotify — строка обновится сама"
        }
        compatPageItem(col, state, head, detail)
    }
    // DUMP выдаётся через adb
    val dump = Sessions.hasDump(this)
    compatPageItem(col, if (dump) 1 else 2,
        "DUMP: принудительно цеплять любые приложения",
        if (dump) "есть" else "adb shell pm grant $packageName android.permission.DUMP")
    // Shizuku: состояние и права оболочки
    val (shzHead, shzCode) = Dev.shzState()
    compatPageItem(col, if (shzCode == 1) 1 else 2, "Shizuku: $shzHead",
        if (shzCode == 1) "права оболочки есть: DUMP, перехват без запроса, режим «Весь звук» (и Spotify)"
        else "не обязателен, но даёт «Весь звук через Shizuku» — Spotify и любые приложения в матрице, без root") { shizukuFlow() }
    val root = Dev.root
    // Root is tri-state: true means found, null means not yet checked, false means absent. Each
    // value gets its own text.
    compatPageItem(col, if (root == true) 1 else 2, "Root",
        when (root) { true -> "есть: права выдаются автоматически"; null -> "не проверял — выбери режим «Root» в настройках"; else -> "нет (не обязателен)" })
    compatPageItem(col, if (Dev.proj) 1 else 2, "Перехват звука (для матрицы)",
        if (Dev.proj) "разрешён" else "разрешение спрашивается при включении матрицы; на Android 14+ — после каждого перезапуска") { askProjection() }

    val out = outName()
    // Выход звука: ждём Bluetooth
    val outChecked = out.startsWith("Bluetooth")
    compatPageItem(col,
        if (outChecked) 1 else 2,
        "Выход: $out",
        if (outChecked) "" else "подключись к магнитоле по Bluetooth или AUX")

    // Итог: что работает на этом устройстве
    col.addView(u.card().apply {
        addView(u.h("Что работает на этом устройстве"))
        addView(u.kv("EQ · компрессор · лимитер",
            if (Dev.loop) "свой движок — весь звук"
            else if (p.androidFx) "Android — приложения, свой — плеер" else "свой — встроенный плеер",
            C.grn))
        addView(u.kv("Матрица 4 угла с задержками",
            if (Dev.proj) "да (для разрешающих перехват)" else "после разрешения",
            if (Dev.proj) C.grn else C.yel))
        addView(u.kv("  • Spotify в матрице", "нет — Spotify запрещает перехват (играет с EQ)", C.yel))
        addView(u.kv("Встроенный плеер", "всё, включая матрицу", C.grn))
        addView(u.kv("Root", if (root == true) "да" else "нет", if (root == true) C.grn else C.mut))
    })

    col.addView(u.btn("◀ Назад в настройки") { go("set") })
    // The signature is taken after the page is built. Any later compatSig() change, such as a new
    // session count or a changed output name, triggers show().
    val mySig = compatSig()
    // перерисовать, когда меняется сигнатура состояния
    live = { if (compatSig() != mySig) show() }
    return page("Проверка совместимости", col)
}

/**
 * Level 1 shows ✔, 2 shows ⚠, and any other value shows ✖. The detail goes on a second line only
 * when it is non-empty. A level-1 row never gets a button, even if onOpen is passed.
 */
private fun MainActivity.compatPageItem(col: LinearLayout, level: Int, title: String, detail: String, onOpen: (() -> Unit)? = null) {
    val note = u.note(((if (level == 1) "✔" else if (level == 2) "⚠" else "✖") +
        "  " + title + (if (detail.isNotEmpty()) "\n$detail" else "")), level)
    // Рядом с невыполненным шагом — кнопка «Открыть»; ✔ показываем без кнопки.
    if (onOpen == null || level == 1)
        col.addView(note)
    else
        col.addView(u.row(8, false).apply {
            addView(note, u.lp(0, -2, 1f))
            addView(u.btn("Открыть") { onOpen() })
        })
}

// Сигнатура страницы настроек: по этим значениям её и перерисовываем.
fun MainActivity.setSig(): String {
    // Values are joined with "|", so a change in any one of them changes the string.
    return listOf(Sessions.hasDump(this), ShizukuBridge.state().first, ShizukuBridge.lastGrant,
        Engine.projection != null, Root.known, p.mode, SessionFx.hasGlobal()
    ).joinToString("|")
}

/**
 * Lists the inputs the compat page reads (battery exemption, playback, session counts, dump,
 * projection, global effect, output, permissions, root). Any change among them makes the live
 * callback redraw.
 */
fun MainActivity.compatSig(): String {
    val am = getSystemService(AudioManager::class.java)
    return listOf(
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true,
        am?.isMusicActive == true,
        Engine.broadcastSessions.size,
        Engine.dumpSessions.size,
        Sessions.hasDump(this),
        Engine.projection != null,
        SessionFx.hasGlobal(),
        outName(),
        checkSelfPermission("android.permission.RECORD_AUDIO"),
        if (Build.VERSION.SDK_INT >= 33) checkSelfPermission("android.permission.POST_NOTIFICATIONS") else 0,
        Root.known,
    ).joinToString("|")
}

// Имя прошивки/оболочки по system-property — без root.
private fun MainActivity.romNameProp(key: String): String =
    runCatching {
        // Reads the property through reflection. Any exception, such as a missing class or method
        // or a failed cast, yields an empty string.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java).invoke(null, key) as String
    }.getOrDefault("")
/**
 * Properties are checked in a fixed order and the first non-empty one wins. If none is set, the
 * first 30 characters of Build.DISPLAY are returned.
 */
fun MainActivity.romName(): String {
    romNameProp("ro.mi.os.version.name").let { if (it.isNotEmpty()) return "HyperOS $it" }
    romNameProp("ro.miui.ui.version.name").let { if (it.isNotEmpty()) return "MIUI $it" }
    romNameProp("ro.build.version.oneui").let {
        if (it.isNotEmpty()) {
            val n = it.toIntOrNull()
            // A numeric value is split into major and minor parts. For example, 50100 gives
            // 50100/10000 = 5 and (50100/100)%100 = 1, so "5.1". A non-numeric value is used as it
            // is.
            val v = if (n != null) "${n / 10000}.${(n / 100) % 100}" else it
            return "One UI $v"
        }
    }
    romNameProp("ro.build.version.opporom").let { if (it.isNotEmpty()) return "ColorOS $it" }
    // This property is returned raw, with no prefix added.
    romNameProp("ro.build.version.emui").let { if (it.isNotEmpty()) return it }
    return Build.DISPLAY.take(30)
}

// путь к экрану «Автозапуск» под каждого производителя (подтверждение — только рукой)
fun MainActivity.autostartIntent(): android.content.Intent? {
    // Matches lowercase substrings of the manufacturer; the first matching branch picks the
    // component.
    val m = Build.MANUFACTURER.lowercase()
    val cmp = when {
        m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") ->
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        m.contains("huawei") || m.contains("honor") ->
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        m.contains("oppo") || m.contains("realme") || m.contains("oneplus") ->
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        m.contains("vivo") ->
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        m.contains("samsung") ->
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
        else -> null
    }
    // Unknown manufacturers get null, which hides the autostart rows on the compat page.
    cmp ?: return null
    val intent = android.content.Intent().setComponent(cmp)
    // If the vendor activity does not resolve, the app details screen is returned instead. So
    // every recognised manufacturer gets a non-null intent.
    return if (packageManager.resolveActivity(intent, 0) != null) intent
           else android.content.Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
               Uri.parse("package:$packageName"))
}
/**
 * Returns the runCatching Result; a failure to start is swallowed.
 */
fun MainActivity.appDetails() = runCatching {
    startActivity(android.content.Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$packageName")))
}

// Единый обработчик «Назад»: закрывает верхний слой текущей страницы.
fun MainActivity.handleBack(): Boolean {
    // The order is fixed: sheet, then Dash shade, web history, compat page, player folder, online
    // shade, and finally the online screen's own step back. Returns false when none of them
    // applies.
    if (sheet != null) { closeSheet(); return true }
    // штора Dash открыта — Назад/свайп закрывают именно её, а не всё приложение
    val sh = dashShade
    // The shade is closed only while it is open and attached to a window; a detached shade still
    // held in dashShade is ignored.
    if (dashShade != null && page == "dash" && sh!!.open && sh.isAttachedToWindow) {
        sh.settle(false); return true
    }
    // Uses the site view on the "site" page or the web view on the "web" page, and null on any
    // other page.
    val site = (if (page == "site") site else null) ?: (if (page == "web") web else null)
    if (site?.canGoBack() == true) { site.goBack(); return true }
    // From the compat page, back always returns to settings.
    if (page == "compat") { go("set"); return true }
    // Файлы: из вложенной папки — назад к списку папок
    if (page == "player" && PlUi.tab == "folders" && PlUi.folder != null) { PlUi.folder = null; show(); return true }
    // Поиск онлайн: штора открыта — Назад только её закрывает
    val onSh = On.shadeRef
    if (onSh != null && page == "player" && PlUi.tab == "online" && onSh.open && onSh.isAttachedToWindow) {
        onSh.settle(false); return true
    }
    // Экран поиска онлайн сам решает, есть ли куда сделать шаг назад
    if (page == "player" && PlUi.tab == "online" && onlineBack()) return true
    return false
}

// Системный Назад/свайп регистрируется один раз; если обработчику нечего закрыть — приложение уходит в фон.
fun MainActivity.registerBack() {
    // Registers only on API 33+ and only once; a non-null backCb blocks repeat registration.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backCb != null) return
    val cb = object : android.window.OnBackInvokedCallback { override fun onBackInvoked() {
        if (handleBack()) return
        // Nothing left to close: the task is moved to the background instead of finishing the
        // activity.
        moveTaskToBack(true)
    } }
    runCatching {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
        // backCb is set only after registration succeeds, so a failed attempt is tried again on
        // the next call.
        backCb = cb
    }
}
