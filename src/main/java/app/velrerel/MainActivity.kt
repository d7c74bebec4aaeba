/*
 * Hosts the app's single window. onCreate wires the singleton callbacks (Engine, Remote,
 * HeadUnit.Fyt, Params.onHead), shows stored crash reports, starts the engine and calls build();
 * after that, page changes go through show(). External intents arrive through openData, and each
 * system picker or permission answer returns through onActivityResult, keyed by the RQ_ codes.
 * There, files are read with readUri and written into Engine.p, then Engine.changed() and a show()
 * refresh follow. A show() asked for while a finger is down waits for release; onDestroy releases
 * singleton hooks only when this window owns them, and destroys both WebViews.
 */
package app.velrerel

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import rikka.shizuku.Shizuku

/** Главное окно приложения: рельс навигации + страницы в content. */
class MainActivity : Activity() {

    /**
     * Request codes that onActivityResult switches on; each picker or permission launch must use a
     * distinct code, or its result lands in the wrong branch.
     */
    companion object {
        const val RQ_PROJ = 11
        const val RQ_FILES = 12
        const val RQ_WEBFILE = 13
        const val RQ_AUTOEQ = 14
        const val RQ_ROOM = 15
        const val RQ_IMPORT = 16
        const val RQ_BK_SAVE = 17
        const val RQ_BK_LOAD = 18
        const val RQ_IR = 19
        const val RQ_DSP_SAVE = 20
        const val RQ_DSP_LOAD = 21
        const val RQ_TREE = 22
        /**
         * Page address of the bundled site, served from the app's own assets under the WebView
         * asset-loader host rather than the network.
         */
        const val SITE = "https://appassets.androidplatform.net/assets/site/index.html"
    }

    /**
     * A getter, so every access reads the current Engine.p; code here never keeps its own copy of
     * the parameters after they are replaced.
     */
    val p: Params get() = Engine.p

    lateinit var root: LinearLayout      // rail | content
    lateinit var content: FrameLayout
    lateinit var rail: LinearLayout

    /**
     * Guards code that may run before build() has assigned content, since reading an unassigned
     * lateinit property throws.
     */
    val init_content get() = ::content.isInitialized

    /**
     * Key of the current page; show() draws whatever key is stored here, and onCreate switches it
     * to "simple" when simple mode is on.
     */
    var page = "site"
    var soundTab = "eq"
    var firstBuild = true
    var curScroll: ScrollView? = null
    var scrollKey = ""

    var scnInfo: TextView? = null
    var hpfUndo: DoubleArray? = null
    val scnTiles = ArrayList<Pair<TextView, TextView>>()
    /** отложенные действия страницы */
    val delayHooks = ArrayList<() -> Unit>()
    val scnArcs = ArrayList<Skin.Arc>()
    var curPage: View? = null
    var dashShade: Shade? = null
    var sheet: View? = null
    var sheetHold: SafeFrame? = null
    var sheetMake: (() -> View)? = null
    var sheetPend = false
    var showAgain = false
    /** ключ вкладки → выбранная подвкладка */
    val subSel = HashMap<String, String>()
    var immersed = false
    /**
     * Slope choices as (key, label). Keys 24 and 25 share the same dB figure in their labels, so
     * code must compare the numeric key, not the text.
     */
    val SLOPES = listOf(12 to "12 дБ/окт", 24 to "24 дБ/окт", 25 to "24 дБ/окт · стык")
    var quadCl: Map<String, Out.Claim>? = null
    var quadTry = ""

    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread; onDestroy drops
     * all of its pending callbacks at once.
     */
    val h = Handler(Looper.getMainLooper())
    /**
     * Repeating page refresh: paused in onPause and re-posted 400 ms after onResume.
     */
    var ticker: Runnable? = null
    var live: (() -> Unit)? = null

    /**
     * Three label sets for the same four channels, all in one index order (0 front left … 3 rear
     * right), so an index chosen in one set names the same channel in the others.
     */
    val chFull = arrayOf("Перед левый", "Перед правый", "Зад левый", "Зад правый")
    val chShort = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
    val chMid = arrayOf("Перед Л", "Перед П", "Зад Л", "Зад П")
    var chTab = "main"
    var dashHeadOpen = false
    var dashCh = -1

    var aeqT: Char? = null; var aeqQ = ""
    var eqPending = false
    var presetPick = ""

    var cardShown = false
    var headSeq = 0
    var backCb: Any? = null
    var inShow = false           // идёт построение экрана
    var offerOpen = false
    var fileCb: ValueCallback<Array<Uri>>? = null
    var plFirst = 0
    var plTop = 0
    var plFling = false
    var selCorner = 0
    /**
     * Read from preferences on every access, so a toggle elsewhere takes effect at the next show()
     * without a restart.
     */
    val simple get() = uiPrefs(this).getBoolean("simple", false)     // простой режим

    lateinit var u: Ui

    var site: WebView? = null
    var web: WebView? = null
    var webLayer: View? = null
    var plList: ListView? = null

    /**
     * Navigation entries as (page key, icon key, title); some page keys carry a sub-key after a
     * colon.
     */
    val NAV = listOf(
        Triple("dash","scene","Сцена"),
        Triple("sound:comp","dyn","Динамика"),
        Triple("sound:bass","bass","Бас"),
        Triple("sound:space","space","Пространство"),
        Triple("presets","q4","Пресеты"),
        Triple("player","play","Плеер"),
        Triple("site","site","Сайт"),
        Triple("web","web","Браузер"),
        Triple("set","set","Настройки"),
        Triple("about","info","О программе")
    )

    /**
     * Rail buttons as (page key, glyph, title) for the full mode; SRAIL is the simple-mode
     * counterpart, with "simple" in place of "sound".
     */
    val RAIL = listOf(
        Triple("site","\uD83C\uDF10","Сайт"),
        Triple("sound","\uD83C\uDF9A","Звук"),
        Triple("player","\u25B6\uFE0F","Плеер"),
        Triple("web","\uD83E\uDDED","Браузер"),
        Triple("set","\u2699\uFE0F","Настройки")
    )

    /** навигация простого режима */
    val SNAV = listOf(
        Triple("simple","eq","Звук"),
        Triple("player","play","Плеер"),
        Triple("site","site","Сайт"),
        Triple("web","web","Браузер"),
        Triple("set","set","Настройки")
    )

    val SRAIL = listOf(
        Triple("simple","\uD83C\uDF9A","Звук"),
        Triple("site","\uD83C\uDF10","Сайт"),
        Triple("player","\u25B6\uFE0F","Плеер"),
        Triple("web","\uD83E\uDDED","Браузер"),
        Triple("set","\u2699\uFE0F","Настройки")
    )

    /**
     * Ten octave-band centre frequencies in Hz, from 31.5 to 16000.
     */
    val OCT = doubleArrayOf(31.5,63.0,125.0,250.0,500.0,1000.0,2000.0,4000.0,8000.0,16000.0)
    var hpSel = 0
    /**
     * Eight hearing-test frequencies; hearThr keeps one threshold per frequency for each of the
     * two ears, all starting at -50.
     */
    val HEAR_F = doubleArrayOf(250.0,500.0,1000.0,2000.0,3000.0,4000.0,6000.0,8000.0)
    var hearEar = 0
    var hearStep = -1
    /** пороги по двум ушам на частотах HEAR_F */
    val hearThr = Array(2){ DoubleArray(8){ -50.0 } }

    var roomMsg = ""
    var irMsg = ""
    var stackAfter = 0.0
    var stackDone = ""

    val fileSel = HashSet<String>()
    var fileFilter = "all"
    var roomAll = ""
    var calCorner = 2
    var filter = ""
    var learnBusy = ""
    /**
     * Assignable control names. Per-channel groups follow the chShort order ПЛ, ПП, ЗЛ, ЗП, so the
     * channel index is the offset inside each group of four.
     */
    val KNOB_NAMES = listOf(
        "Задержка ПЛ","Задержка ПП","Задержка ЗЛ","Задержка ЗП",
        "Фейдер","Баланс",
        "Громкость канала ПЛ","Громкость канала ПП","Громкость канала ЗЛ","Громкость канала ЗП",
        "Фаза ПЛ","Фаза ПП","Фаза ЗЛ","Фаза ЗП",
        "ФВЧ ПЛ","ФВЧ ПП","ФВЧ ЗЛ","ФВЧ ЗП",
        "ФНЧ ПЛ","ФНЧ ПП","ФНЧ ЗЛ","ФНЧ ЗП",
        "Бас-буст (сила)","Loudness",
        "Реверберация магнитолы","Эхо магнитолы","Звуковое поле магнитолы",
        "Эквалайзер — полоса…",
        "Бас","Сабвуфер","Тонкомпенсация","Эквалайзер","Фаза","Другое")

    /**
     * The permission answer may arrive off the UI thread, so both outcomes are posted with
     * runOnUiThread. The same listener instance is removed in onDestroy, which is why it is kept
     * in a field.
     */
    val shizukuListener = Shizuku.OnRequestPermissionResultListener { _, result ->
        runOnUiThread(if (result == PackageManager.PERMISSION_GRANTED) Runnable { shizukuFlow() }
            else Runnable { Tip.show(this, L.t("Shizuku: разрешение не дано")) })
    }

    override fun onCreate(b: Bundle?) {
        // Remote hooks are set before super.onCreate and check isFinishing, so a remote update
        // arriving during teardown does not rebuild a closing window.
        Remote.onUi = { runOnUiThread { if (!isFinishing) show() } }
        Remote.onSay = { t -> runOnUiThread { if (!isFinishing) Tip.show(this, t, true) } }
        super.onCreate(b)
        registerBack()
        Crash.install(applicationContext)
        NoCrash.install(this)
        // простой режим по умолчанию только при первом запуске без сохранённых параметров
        val up0 = getSharedPreferences("ui", 0)
        // The simple-mode flag is written only once. It becomes true only when the "cs"
        // preferences hold no "params_v1", so a fresh install starts in simple mode and a user who
        // has saved settings does not.
        if (!up0.contains("simple"))
            up0.edit().putBoolean("simple", !getSharedPreferences("cs", 0).contains("params_v1")).apply()
        if (up0.getBoolean("simple", false)) page = "simple"
        // Engine, language, metrics and theme are set up before Ui(this) is made, and u must exist
        // before build() runs further down.
        Engine.init(this)
        L.init(this)
        Ui.compute(this)
        Theme.apply(themeKey(this), palKey(this))
        u = Ui(this)
        WebView.setWebContentsDebuggingEnabled(false)
        // Only forwards engine updates to live, the updater of whichever page is currently drawn;
        // when live is null, nothing happens.
        Engine.onUi = {
            if (page != "set" && page != "compat") { }
            live?.invoke()
        }
        // go() is wrapped in runCatching so that a power event arriving mid-rebuild cannot crash
        // the window.
        Engine.onPower = { if (!isFinishing) runCatching { go() } }
        askPerms()
        // мягкие сбои показываем, только если нет отчёта о падении
        var softMsg: String? = null
        // A soft error is shown only when no crash.txt exists. peekSoft only looks, and takeSoft
        // is called only when the dialog will really be shown, so the stored message is not used
        // up otherwise.
        if (Crash.peekSoft(this) != null && !File(filesDir, "crash.txt").exists()) softMsg = Crash.takeSoft(this)
        softMsg?.let { stash ->
            h.postDelayed({ runCatching {
                // Posted 600 ms later so the dialog opens over the built window. The text is cut
                // to 1500 characters, while the clipboard gets Crash.short(stash).
                AppAlert(this).setTitle(L.t("Была ошибка — приложение не закрылось"))
                    .setMessage(L.t("Скопируй отчёт и отправь автору — Instagram в «О программе». По отчёту причину найдут и исправят.") + "\n\n" + stash.take(1500))
                    .setPositiveButton(L.t("Копировать")){ _, _ ->
                        runCatching { getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("crash", Crash.short(stash))) }
                        Tip.show(this, L.t("Скопировано"))
                    }.setNegativeButton(L.t("Закрыть"), null).show()
            }}, 600)
        }
        // отчёт о падении прошлого запуска — с кнопкой «копировать»
        val lesson = Crash.take(this)
        // Crash.take returns the report of an earlier crash, or null; it gets the same delayed
        // dialog as the soft error.
        if (lesson != null) {
            h.postDelayed({ runCatching {
                AppAlert(this).setTitle(L.t("Приложение закрылось с ошибкой"))
                    .setMessage(L.t("Скопируй отчёт и отправь автору — Instagram в «О программе». По отчёту причину найдут и исправят.") + "\n\n" + lesson.take(1500))
                    .setPositiveButton(L.t("Копировать")){ _, _ ->
                        runCatching { getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("crash", Crash.short(lesson))) }
                        Tip.show(this, L.t("Скопировано"))
                    }.setNegativeButton(L.t("Закрыть"), null).show()
            }}, 600)
        }
        // Wrapped because registering the Shizuku listener can throw when that service is
        // unavailable; the window then carries on without it.
        runCatching { Shizuku.addRequestPermissionResultListener(shizukuListener) }
        startEngine(this)
        // build() runs after the engine has started and before the p.onHead and HeadUnit hooks, so
        // those hooks act on a window whose layout already exists.
        build()
        // задержки головного устройства → на сайт
        p.onHead = { hp -> siteHeadDelays(hp.head[0], hp.head[1], hp.head[2]) }
        // сайт заранее загружается в фоне, если его ещё не открывали
        h.postDelayed({ if (site == null) runCatching { preloadSite() } }, 1500)
        // Head-unit changes redraw only the pages that show head-unit data.
        HeadUnit.Fyt.onChange = { if (page == "set" || page == "compat") show() }
        HeadUnit.Fyt.connect(this)
        // проверка обновления сайта → тост и перезагрузка
        SiteSync.check(this) { ok, msg ->
            if (ok) runOnUiThread { Tip.show(this, L.t(msg)); site?.reload() }
        }
        // Only on a fresh launch: when the window is re-created with a saved Bundle, the same
        // intent is not opened a second time.
        if (b == null) openData(intent)
    }

    // ═══ корень ═══

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); openData(intent) }

    /** Открытие файла извне или запуск с bg=true (поднять движок и уйти в фон).
     *  Повторная обработка того же intent отсекается флагом csDone. */
    private fun openData(intent: Intent?) {
        // A null intent, one already marked csDone, or one with neither data nor bg=true is
        // ignored.
        intent ?: return
        if (intent.getBooleanExtra("csDone", false)) return
        val open = intent.data
        val bg = intent.getBooleanExtra("bg", false)
        if (open == null && !bg) return
        // The mark is written into the intent object itself, which onNewIntent installs with
        // setIntent, so a later look at getIntent() sees it as handled.
        intent.putExtra("csDone", true)
        // moveTaskToBack is posted so it runs after the current lifecycle step, once the engine
        // start has been requested.
        if (bg) { startEngine(this); h.post { runCatching { moveTaskToBack(true) } } }
        // A link that pultLink accepts is consumed there; any other uri is treated as media, added
        // to the player and shown.
        if (open != null && !pultLink(this, open)) {
            addFiles(this, listOf(open))
            page = "player"; show()
        }
    }

    /**
     * The ticker is stopped while the window is hidden, so page updates do not run in the
     * background.
     */
    override fun onPause() { super.onPause(); ticker?.let { h.removeCallbacks(it) }
        runCatching { site?.onPause() } }
    override fun onResume() {
        super.onResume()
        runCatching { site?.onResume() }
        // The ticker is removed before it is posted, so resuming never leaves two copies queued.
        ticker?.let { h.removeCallbacks(it); h.postDelayed(it, 400) }
        // These pages show state that may change while the window is away, so they are redrawn;
        // the content check keeps show() from running before build().
        if (::content.isInitialized && (page == "compat" || page == "set" || page == "player")) show()
        // The engine is started again on return only if the user has it enabled.
        if (p.enabled) startEngine(this)
    }
    /** полноэкранный режим переприменяется при возврате фокуса */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system may drop full-screen mode when focus is lost, so it is set again each time
        // focus comes back while immersed is true.
        if (hasFocus && immersed) runCatching { immersive(this, true, true) }
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Metrics are recomputed first, then a fresh Ui and a full build(), so the layout matches
        // the new size or orientation.
        Ui.compute(this); u = Ui(this); build()
    }

    var fingerDown = false; var touchSeq = 0; var holdUntil = 0L; var holdY = 0
    /** отложенный show(), выполняется после отпускания пальца */
    var showWait = false

    /**
     * fingerDown follows the current gesture. touchSeq counts the gestures, and holdUntil resets
     * at every touch-down.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { fingerDown = true; touchSeq++; holdUntil = 0 }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { fingerDown = false }
        }
        val r = super.dispatchTouchEvent(ev)
        // A show() deferred by showWait runs once the finger is up. It is posted, so the rebuild
        // happens after this event has been delivered, not inside it.
        if (!fingerDown && showWait) { showWait = false; h.post { show() } }
        return r
    }

    override fun onRequestPermissionsResult(rc: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(rc, perms, res)
        for (i in perms.indices)
            // The library is scanned only when its own permission was granted; return stops after
            // the first match, so the scan never runs twice.
            if (perms[i] == Library.perm() && res.getOrNull(i) == PackageManager.PERMISSION_GRANTED) {
                scanLibrary(this, true); return
            }
    }
    /** Читает содержимое uri не больше max байт. При превышении — null,
     *  а с cut=true — первые max байт. Ошибки чтения дают null. */
    fun readUri(uri: Uri, max: Int, cut: Boolean = false): ByteArray? = runCatching {
        // Asks for at most max+1 bytes in all, so one extra byte shows an overflow. With max = 10
        // and an 11-byte stream, total becomes 11, which gives null, or the first 10 bytes when
        // cut is true; a 10-byte stream is returned whole.
        contentResolver.openInputStream(uri)?.use { s ->
            val bo = ByteArrayOutputStream(); val buf = ByteArray(65536); var total = 0
            while (true) { val n = s.read(buf, 0, minOf(buf.size, max + 1 - total)); if (n <= 0) break
                bo.write(buf, 0, n); total += n; if (total > max) break }
            if (total > max) if (cut) bo.toByteArray().copyOf(max) else null else bo.toByteArray()
        } }.getOrNull()

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(rc: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(rc, resultCode, data)
        when (rc) {
            RQ_PROJ -> {
                // The screen-capture grant is passed as extras to EngineService, started in the
                // foreground. show() is delayed 800 ms so the page is redrawn after the service
                // has had time to start.
                if (resultCode == RESULT_OK && data != null) {
                    val svc = Intent(this, EngineService::class.java)
                        .putExtra("projCode", resultCode).putExtra("projData", data)
                    startForegroundService(svc)
                    h.postDelayed({ show() }, 800)
                } else
                    Tip.show(this, L.t("Без разрешения матрица работает только во встроенном плеере"), true)
            }
            RQ_FILES -> {
                if (resultCode == RESULT_OK && data != null) {
                    val uris = ArrayList<Uri>()
                    // A multi-select answer fills clipData; a single pick arrives only as data.
                    // The same pattern is used in RQ_ROOM, RQ_IMPORT and RQ_IR.
                    data.clipData?.let { for (i in 0 until it.itemCount) uris.add(it.getItemAt(i).uri) }
                        ?: data.data?.let { uris.add(it) }
                    addFiles(this, uris); show()
                }}
            // The WebView callback is answered even on cancel (parseResult then gives null), and
            // then cleared, so the page can open its chooser again.
            RQ_WEBFILE -> { fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data)); fileCb = null }
            // файл AutoEQ → коррекция наушников
            RQ_AUTOEQ -> if (resultCode == RESULT_OK && data != null) {
                data.data?.let { uri ->
                    val text = readUri(uri, 200000, true)?.let { String(it, Charsets.UTF_8) } ?: ""
                    val eq = AutoEq.parse(text)
                    if (eq == null) {
                        Tip.show(this, L.t("Это не файл AutoEQ: нужен GraphicEQ.txt или ParametricEQ.txt с autoeq.app"), true)
                    } else {
                        eq.copyInto(p.hpEq)
                        // Stored as "<first>|<packed>" when a parametric form is found, and as an
                        // empty string otherwise.
                        p.hpEqF = AutoEq.parametric(text)?.let { "${it.first}|${AutoEq.pack(it.second)}" } ?: ""
                        val dn = runCatching {
                            contentResolver.query(uri, arrayOf("_display_name"), null, null, null)
                                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                        }.getOrNull()
                        // The extension is dropped: "Headphones.txt" becomes "Headphones". A name
                        // without a dot stays whole, and a missing name falls back to "AutoEQ".
                        p.hpEqName = (dn ?: "AutoEQ").substringBeforeLast('.')
                        Engine.changed()
                        Tip.show(this, L.t("Коррекция наушников загружена:") + " " + p.hpEqName)
                        show()
                    }
                }
            }
            // IR комнаты из системного пикера; неподходящие файлы считаются отдельно
            RQ_ROOM -> if (resultCode == RESULT_OK && data != null) {
                val uris = ArrayList<Uri>()
                data.clipData?.let { for (i in 0 until it.itemCount) uris.add(it.getItemAt(i).uri) }
                    ?: data.data?.let { uris.add(it) }
                var last = ""; var bad = 0
                // Each file is checked alone: an unreadable or too-large file, or one that is
                // neither a readable WAV nor named as audio, only raises bad, and the loop goes
                // on.
                for (uri in uris) runCatching {
                    val dn = fileName(this, uri)
                    val raw = readUri(uri, 80_000_000) ?: run { bad++; return@runCatching }
                    if (raw.size > 80_000_000) { bad++; return@runCatching }
                    if (RoomLib.readWav(raw) == null && !RoomLib.isAudio(dn)) { bad++; return@runCatching }
                    last = RoomLib.importFile(this, dn, raw)
                }.onFailure { bad++ }
                // Only the last imported file becomes the active room; reverb is switched on and
                // revPre is cleared.
                if (last.isNotEmpty()) { p.space.room = last; p.space.revOn = true; p.space.revPre = ""; Engine.changed() }
                // With 3 files chosen and 1 rejected, this reads "Добавлено: 2 · не подошло: 1";
                // if nothing was added, only the rejected part remains.
                roomMsg = (if (last.isNotEmpty()) L.t("Добавлено:") + " ${uris.size - bad}" else "") +
                    (if (bad > 0) " · ${L.t("не подошло:")} $bad" else "")
                show()
            }
            // загрузка файлов → отчёт по каждому
            RQ_IMPORT -> if (resultCode == RESULT_OK && data != null) {
                val uris = ArrayList<Uri>()
                data.clipData?.let { for (i in 0 until it.itemCount) uris.add(it.getItemAt(i).uri) }
                    ?: data.data?.let { uris.add(it) }
                val lines = ArrayList<String>()
                for (uri in uris) runCatching {
                    val dn = fileName(this, uri)
                    val raw = readUri(uri, 64_000_000)
                    // Files over 64000000 bytes, or unreadable ones, make readUri return null and
                    // add no line; a thrown error adds an "ошибка:" line instead.
                    if (raw != null) lines.add(Import.add(this, dn, raw, p))
                }.onFailure { lines.add(L.t("ошибка:") + " ${it.message}") }
                // Engine.changed() is called once after the whole batch, not for each file.
                Engine.changed()
                AppAlert(this).setTitle(L.t("Загрузка файлов"))
                    .setMessage(lines.joinToString("\n"))
                    .setPositiveButton("OK", null).show()
                show()
            }
            // сохранение настроек в выбранный файл
            RQ_BK_SAVE -> if (resultCode == RESULT_OK && data != null) {
                val target = data.data
                if (target != null) runCatching {
                    // Mode "wt" truncates the chosen file, so a shorter export leaves no old bytes
                    // behind it.
                    contentResolver.openOutputStream(target, "wt")?.use(
                        { it.write(Backup.export(this).toByteArray(Charsets.UTF_8)) })
                    Tip.show(this, L.t("Настройки сохранены в файл"))
                }.onFailure { Tip.show(this, L.t("Не удалось сохранить:") + " ${it.message}", true) }
            }
            // загрузка настроек из файла → подтверждение → замена
            RQ_BK_LOAD -> if (resultCode == RESULT_OK) data?.data?.let { uri ->
                val raw = readUri(uri, 48_000_000)
                val json = raw?.let { String(it, Charsets.UTF_8) } ?: ""
                // check returns null for usable JSON and a message otherwise; return then leaves
                // onActivityResult before any confirmation is shown.
                val bad = Backup.check(json)
                if (bad != null) { Tip.show(this, bad, true); return }
                AppAlert(this).setTitle(L.t("Загрузить настройки?"))
                    .setMessage(L.t("Все текущие настройки заменятся настройками из файла."))
                    .setPositiveButton(L.t("Загрузить")){ _, _ -> runCatching {
                        Backup.import_(this, json)
                        Engine.changed(); Engine.route()
                        // recreate() rebuilds the window so that every page is drawn again from
                        // the replaced settings.
                        Tip.show(this, L.t("Настройки загружены")); recreate()
                    }.onFailure { Tip.show(this, L.t("Не удалось:") + " ${it.message}", true) } }
                    .setNegativeButton(L.t("Отмена"), null).show()
            }
            // IR реверберации из системного пикера
            RQ_IR -> if (resultCode == RESULT_OK && data != null) {
                val uris = ArrayList<Uri>()
                data.clipData?.let { for (i in 0 until it.itemCount) uris.add(it.getItemAt(i).uri) }
                    ?: data.data?.let { uris.add(it) }
                var last = ""; var bad = 0
                for (uri in uris) runCatching {
                    val dn = fileName(this, uri)
                    val raw = readUri(uri, 80_000_000) ?: run { bad++; return@runCatching }
                    // Same acceptance rule as RQ_ROOM, but the last imported file becomes the
                    // active IR instead.
                    if (raw.size > 80_000_000 || (RoomLib.readWav(raw) == null && !RoomLib.isAudio(dn))) { bad++; return@runCatching }
                    last = RoomLib.importFile(this, dn, raw)
                }.onFailure { bad++ }
                if (last.isNotEmpty()) { p.ir.key = last; p.ir.on = true; Engine.changed() }
                irMsg = (if (last.isNotEmpty()) L.t("Добавлено:") + " ${uris.size - bad}" else "") +
                    (if (bad > 0) " · ${L.t("не подошло:")} $bad" else "")
                show()
            }
            // профиль DSP в файл
            RQ_DSP_SAVE -> if (resultCode == RESULT_OK && data != null) {
                val target = data.data
                if (target != null) runCatching {
                    // The version name is written into the profile; "?" is used when it cannot be
                    // read or is null.
                    val ver = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrDefault("?") ?: "?"
                    contentResolver.openOutputStream(target, "wt")?.use(
                        { it.write(DspLearn.profileJson(this, ver).toByteArray(Charsets.UTF_8)) })
                    Tip.show(this, L.t("Профиль DSP сохранён в файл"))
                }.onFailure { Tip.show(this, L.t("Не удалось сохранить:") + " ${it.message}", true) }
            }
            // профиль DSP из файла
            RQ_DSP_LOAD -> if (resultCode == RESULT_OK) data?.data?.let { uri ->
                val raw = readUri(uri, 4_000_000)
                // The profile is cut off at 4000000 bytes with no truncation, so a larger file
                // reaches dspProfileAsk as an empty string.
                dspProfileAsk(this, raw?.let { String(it, Charsets.UTF_8) } ?: "")
            }
            RQ_TREE -> if (resultCode == RESULT_OK && data != null) data.data?.let { addTree(it) }
        }
    }

    // системный «Назад» для старых Android
    @Suppress("DEPRECATION")
    @Deprecated("старые Android (до 13)")
    override fun onBackPressed() {
        // handleBack returns true when it consumed the press; only otherwise does the system close
        // the window.
        if (!handleBack()) super.onBackPressed()
    }

    override fun onDestroy() {
        // головное устройство отпускаем только при настоящем закрытии
        if (isFinishing && HeadUnit.Fyt.active)
            // A window destroyed by a configuration change is not finishing, so the head unit
            // stays held across the rebuild.
            HeadUnit.Fyt.use(false)
        ticker?.let { h.removeCallbacks(it) }
        runCatching { Shizuku.removeRequestPermissionResultListener(shizukuListener) }
        // Clears every posted runnable, including the delayed dialogs and the site preload, so
        // none of them touches a destroyed window.
        h.removeCallbacksAndMessages(null)
        // слушатели синглтонов снимаем, только если они принадлежат этому окну
        if (NoCrash.act === this || NoCrash.act === null) {
            Engine.onUi = null; Engine.onPower = null
            Remote.onUi = null; Remote.onSay = null
            HeadUnit.Fyt.onChange = null
            Engine.player?.onChange = null
            p.onHead = null
            NoCrash.act = null
        }
        // WebView отцепить от родителя и уничтожить
        site?.let { runCatching { (it.parent as? ViewGroup)?.removeView(it); it.destroy() } }; site = null
        web?.let { runCatching { (it.parent as? ViewGroup)?.removeView(it); it.destroy() } }; web = null
        super.onDestroy()
    }

    /** мост сайт → нативное приложение */
    inner class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, so everything that
         * touches views or parameters is sent to runOnUiThread.
         */
        @Throws(JSONException::class)
        @JavascriptInterface fun info(): String =
            JSONObject().put("app","DSP").put("ver","1.0").put("mode", p.mode.name).toString()
        @JavascriptInterface fun lang(): String = L.lang
        /**
         * The text is cut to 200 characters before translation and display.
         */
        @JavascriptInterface fun toast(msg: String) { runOnUiThread { Tip.show(this@MainActivity, L.t(msg.take(200))) } }
        /** сайт прислал настройки → применить */
        @JavascriptInterface fun push(json: String) {
            // The JSON is parsed on the bridge thread, and malformed input is dropped silently by
            // runCatching. The change itself runs on the UI thread, inside NoCrash.act, under the
            // label "данные с сайта".
            runCatching {
                val o = JSONObject(json)
                runOnUiThread { NoCrash.act("данные с сайта") { applySite(p, o); Engine.changed() } }
            }
        }
    }
}
