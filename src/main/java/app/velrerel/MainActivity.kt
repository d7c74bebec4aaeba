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
import kotlin.math.roundToInt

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
    val simple get() = uiPrefs().getBoolean("simple", false)     // простой режим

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
        Theme.apply(themeKey(), palKey())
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
                            ?.setPrimaryClip(ClipData.newPlainText("crash", Crash.short(stash))) }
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
                            ?.setPrimaryClip(ClipData.newPlainText("crash", Crash.short(lesson))) }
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
        if (open != null && !pultLink(open)) {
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
        if (hasFocus && immersed) runCatching { immersive(true, true) }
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
                    val dn = fileName(uri)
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
                    val dn = fileName(uri)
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
                    val dn = fileName(uri)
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
                dspProfileAsk(raw?.let { String(it, Charsets.UTF_8) } ?: "")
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
                runOnUiThread { NoCrash.act("данные с сайта") { p.applySite(o); Engine.changed() } }
            }
        }
    }
}

/**
 * Injected once per page, since the window.__csb flag makes repeat runs do nothing. __csHead and
 * __csCalc put a custom listener point in place, and __csCalc also moves speakers by id. They then
 * run computeAll and restore the listener, lmode and speaker x/z in finally, even if computeAll
 * throws. Both return a JSON map of channel to ms, or null if anything is missing or fails. Every
 * 1500 ms the poller compares the whole serialized model with the last one and skips st() while it
 * is unchanged and a state was already sent. It calls VelreRelApp.push only when the state JSON
 * differs. Speakers with use===false are dropped. Dims fall back to 4.278 × 1.795 when the car is
 * missing or has id 'ford'.
 */
const val BRIDGE_JS = "(function(){" +
    "if(window.__csb)return;window.__csb=1;window.__csbLast='';\n" +
    // задержки каналов для точки слушателя (x,y,z); listener/lmode потом восстанавливаются
    "window.__csHead=function(x,y,z){try{var M=window.MYF;if(!M||!M.m||!window.__T200)return null;" +
    "var m=M.m,e=m.listener,lm=m.lmode,r;try{" +
    "m.listener=Object.assign({},e||{},{x:x,y:y,z:z,preset:'custom'});m.lmode=null;r=window.__T200.computeAll()" +
    "}finally{m.listener=e;m.lmode=lm}" +
    "var d={};for(var k in r.out)d[k]=r.out[k].ms;return JSON.stringify(d)}catch(err){return null}};\n" +
    // то же при временном переносе динамиков mv[{id,x,z}]; их координаты потом возвращаются
    "window.__csCalc=function(x,y,z,mv){try{var M=window.MYF;if(!M||!M.m||!window.__T200)return null;" +
    "var m=M.m,e=m.listener,lm=m.lmode,sv=[],r;try{" +
    "(mv||[]).forEach(function(q){var s=(m.speakers||[]).filter(function(t){return t.id===q.id})[0];if(s){sv.push([s,s.x,s.z]);s.x=q.x;s.z=q.z}});" +
    "m.listener=Object.assign({},e||{},{x:x,y:y,z:z,preset:'custom'});m.lmode=null;r=window.__T200.computeAll()" +
    "}finally{m.listener=e;m.lmode=lm;sv.forEach(function(a){a[0].x=a[1];a[0].z=a[2]})}" +
    "var d={};for(var k in r.out)d[k]=r.out[k].ms;return JSON.stringify(d)}catch(err){return null}};\n" +
    "function st(){try{var M=window.MYF;if(!M||!M.m)return null;var p=M.me()||{},o={};\n" +
    "var d={};try{var r=window.__T200&&window.__T200.computeAll&&window.__T200.computeAll();" +
    "if(r&&r.out)for(var k in r.out)d[k]=r.out[k].ms}catch(e){}\n" +
    // 1) эквалайзер + АЧХ fn.huDb на 31 частоте
    "o.eq={f:M.ce(),g:p.g?Array.prototype.slice.call(p.g):[],bg:p.bg||0,name:p.name||''};" +
    "try{var F=window.__T200&&window.__T200.fn;if(F&&F.huDb){o.eq.hu=[20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000].map(function(f){return +F.huDb(f).toFixed(2)})}}catch(e){}" +
    // 2) стили/компрессор/лимитер
    "try{o.styles=M.styles().map(function(x){return{k:x.k,name:x.name,g:x.g,comp:x.comp}});o.style=M.m.eq.preset||''}catch(e){}" +
    "o.comp=p.comp||null;o.lim=p.lim||null;\n" +
    // 3) pv, задержки, тримы, фильтры, динамики, слушатель, темп, размеры и машина
    "o.pv=(M.m.eq&&M.m.eq.pv)||[];" +
    "o.pvName=(M.m.eq&&M.m.eq.pvName)||'';" +
    "o.delays=d;o.trim=M.m.trim||{};o.flt=M.m.flt||{};o.my=M.m.my||{};" +
    "o.spk=(M.m.speakers||[]).filter(function(s){return s.use!==false}).map(function(s){return{ch:s.ch,type:s.type,size:s.size,x:s.x,y:s.y,z:s.z,id:s.id,coax:!!s.coax}});" +
    "o.lis=M.m.listener||null;o.temp=M.m.temp;o.dims=M.m.car&&M.m.car.id!=='ford'?{L:M.m.car.L,W:M.m.car.W}:{L:4.278,W:1.795};o.car=M.m.car&&(M.m.car.name||M.m.car.id)||'';" +
    // 4) CSCH: текущий пресет и список пресетов
    "try{if(window.CSCH){o.chp=CSCH.get();o.chpList=CSCH.presets()}}catch(e){}" +
    "return o}catch(e){return null}}\n" +
    // раз в 1.5 с отдаёт состояние в VelreRelApp.push, если оно изменилось
    "var lastM='';setInterval(function(){try{var M=window.MYF;if(!M||!M.m)return;" +
    "var sm=JSON.stringify(M.m);if(sm===lastM&&window.__csbLast)return;lastM=sm;" +
    "var s=st();if(!s)return;var j=JSON.stringify(s);" +
    "if(j!==window.__csbLast){window.__csbLast=j;VelreRelApp.push(j)}}catch(e){}},1500)})();"

// keep playing in background: report the page as always visible and swallow visibility/blur events.
const val KEEP_PLAYING_JS =
    "(function(){try{" +
    "Object.defineProperty(document,'visibilityState',{get:function(){return 'visible'},configurable:true});" +
    "Object.defineProperty(document,'hidden',{get:function(){return false},configurable:true});" +
    "Object.defineProperty(document,'webkitVisibilityState',{get:function(){return 'visible'},configurable:true});\n" +
    "['visibilitychange','webkitvisibilitychange','pagehide','blur'].forEach(function(e){" +
    "window.addEventListener(e,function(ev){ev.stopImmediatePropagation()},true);" +
    "document.addEventListener(e,function(ev){ev.stopImmediatePropagation()},true)})" +
    "}catch(e){}})();"

// ═══ оболочка: рельс, страницы, шторка ═══

/** Ui окна; пересоздаётся при смене темы и конфигурации, поэтому берётся всегда свежий. */
val MainActivity.U: Ui get() = u

/** Альбомный экран: рельс слева, иначе полоса навигации снизу. */
fun MainActivity.isWide(): Boolean = resources.configuration.let { it.screenWidthDp > it.screenHeightDp }
/** Низкий экран (меньше 480dp по высоте). */
fun MainActivity.lowScreen(): Boolean = resources.configuration.screenHeightDp < 480

fun MainActivity.setPage(key: String) { page = key }
fun MainActivity.setSoundTab(tab: String) { soundTab = tab }

/** Корень окна: рельс + содержимое + слой шторки; тикер раз в 250 мс обновляет живые цифры и ползунки. */
fun MainActivity.build() {
    val wide = isWide()
    content = FrameLayout(this)
    rail = FitRail(this).apply { orientation = if (wide) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        background = if (Fx.on && wide) Fx.railBg(u.d) else u.barBg(wide); setPadding(u.dp(4), u.dp(6), u.dp(4), u.dp(6)) }
    root = LinearLayout(this).apply { orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
    if (wide) {
        // Fx-темы ставят рельс справа, кроме тех, где он слева (Fx.left)
        val right = Fx.on && !Fx.left
        if (right) root.addView(content, u.lp(0, -1, 1f))
        root.addView(ScrollView(this).apply { isFillViewport = true; isVerticalScrollBarEnabled = false; addView(rail) }, u.lp(u.dp(92), -1))
        root.addView(View(this).apply { setBackgroundColor(C.line) }, 1, u.lp(1, -1))
        if (!right) root.addView(content, u.lp(0, -1, 1f))
    } else {
        root.addView(content, u.lp(-1, 0, 1f))
        root.addView(android.widget.HorizontalScrollView(this).apply { isFillViewport = true; isHorizontalScrollBarEnabled = false
            background = rail.background; addView(rail) }, u.lp(-1, -2))
    }
    val frame = FrameLayout(this).apply { background = Skin.pageBg(resources) ?: android.graphics.drawable.ColorDrawable(C.bg) }
    frame.addView(root, FrameLayout.LayoutParams(-1, -1))
    sheetHold = SafeFrame(this).apply { visibility = View.GONE }
    frame.addView(sheetHold, FrameLayout.LayoutParams(-1, -1))
    sheet = null; curPage = null
    setContentView(frame)
    fillRail()
    ticker?.let { h.removeCallbacks(it) }
    val t = object : Runnable { override fun run() {
        // an updater that throws is dropped (and reported) instead of failing four times a second
        try { live?.invoke(); u.syncSliders(curPage); sheet?.let { u.syncSliders(it) } }
        catch (e: Throwable) { if (e is OutOfMemoryError) throw e; NoCrash.soft("обновление страницы «$page»", e); live = null }
        h.postDelayed(this, 250) } }
    ticker = t; h.postDelayed(t, 400)
    show()
    firstBuild = false
}
@JvmName("buildOf") fun build(a: MainActivity) = a.build()

/** Пункты навигации: полный режим или простой; современные скины — иконки, классика — значки. */
fun MainActivity.navItems(): List<Triple<String, String, String>> =
    if (Skin.modern) (if (simple) SNAV else NAV) else (if (simple) SRAIL else RAIL)

/** Выбран ли пункт key («sound:comp» выбран и на вкладке «lim»). */
private fun MainActivity.navOn(key: String): Boolean {
    val k = key.substringBefore(':'); val sub = key.substringAfter(':', "")
    if (k != page) return false
    if (sub.isEmpty() || page != "sound") return true
    return sub == soundTab || (sub == "comp" && soundTab == "lim")
}

fun MainActivity.fillRail() {
    if (!init_content) return
    rail.removeAllViews()
    val wide = isWide()
    val items = navItems()
    for ((key, ic, title) in items) {
        val on = navOn(key)
        val col = if (on) C.acc else C.mut
        val item = RailItem(this, u.dp(18)).apply {
            orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER
            setPadding(u.dp(4), u.dp(6), u.dp(4), u.dp(6))
            if (on) background = u.plate(C.card2, 12, C.line)
        }
        val iconV: View = if (Skin.modern) android.widget.ImageView(this).apply { setImageDrawable(NavIcon(ic, col, u.d, on)) }
            else u.text(ic, 20, col).apply { gravity = android.view.Gravity.CENTER }
        val isz = u.dp(if (Fx.bigIcons) 34 else 26)
        item.addView(iconV, LinearLayout.LayoutParams(isz, isz))
        val label = u.text(L.t(title), 11, if (on) C.text else C.mut, on).apply { gravity = android.view.Gravity.CENTER; maxLines = 2 }
        item.addView(label, u.lp(-2, -2))
        item.icon = iconV; item.label = label
        item.setOnClickListener { NoCrash.act("навигация «$title»") { navGo(key) } }
        if (wide) rail.addView(item, u.lp(-1, -2)) else rail.addView(item, u.lp(u.dp(72), -2))
    }
    rail.tag = page + ":" + soundTab
}

/** Переход по навигации: страница открывается с начала. */
fun MainActivity.navGo(key: String) { scrollKey = ""; go(key) }

/** Переход на страницу "page" или "page:вкладка"; без аргумента — перестроить текущую. */
fun MainActivity.go(to: String = page) {
    val k = to.substringBefore(':'); val sub = to.substringAfter(':', "")
    page = k
    if (sub.isNotEmpty()) soundTab = sub
    closeSheet(false)
    fillRail(); show()
}

/** Построитель текущей страницы. */
fun MainActivity.pageView(): View = when (page) {
    "sound" -> soundPage()
    "dash" -> dashPage()
    "presets" -> presetsPage()
    "player" -> playerPage()
    "web" -> webPage()
    "set" -> setPage()
    "about" -> aboutPage()
    "simple" -> simplePage()
    "compat" -> compatPage()
    else -> sitePage()
}

/**
 * Перестраивает текущую страницу. Пока палец на экране — ждёт отпускания; повторный вызов во время
 * построения выполняется после него. Новая страница кладётся поверх старой и проявляется, когда
 * отрисована и прокручена туда же, где была старая (SwapOutPreDraw → swapOutFin).
 */
fun MainActivity.show() {
    if (!init_content) return
    if (fingerDown) { showWait = true; return }
    if (inShow) { showAgain = true; return }
    inShow = true
    try {
        live = null; delayHooks.clear(); scnTiles.clear(); scnArcs.clear(); scnInfo = null
        val key = "$page:$soundTab:${PlUi.tab}"
        val old = curPage
        val y = if (key == scrollKey) curScroll?.scrollY ?: 0 else 0
        val xs = if (key == scrollKey && old != null) hsList(this, old).map { it.scrollX } else emptyList()
        curScroll = null
        val v = NoCrash.page(this, "страница «$page»") { pageView() }
        for (i in content.childCount - 1 downTo 0) content.getChildAt(i).let { if (it !== old) content.removeView(it) }
        if (v.parent != null) (v.parent as ViewGroup).removeView(v)
        content.addView(v, FrameLayout.LayoutParams(-1, -1))
        curPage = v; scrollKey = key
        val gen = ++SwapState.gen
        val sc = curScroll
        if (y > 0) sc?.post { sc.scrollTo(0, y) }
        if (xs.isNotEmpty()) v.post { hsList(this, v).let { l -> if (l.size == xs.size) l.forEachIndexed { i, hs -> hs.scrollTo(xs[i], 0) } } }
        if (old != null && old !== v) {
            v.alpha = 0f
            val done = kotlin.jvm.internal.Ref.BooleanRef()
            v.viewTreeObserver.addOnPreDrawListener(SwapOutPreDraw(kotlin.jvm.internal.Ref.IntRef(), sc, y, this, v, xs, done, gen, old))
            h.postDelayed({ swapOutFin(done, gen, old, v) }, 500)
        } else SwapState.top = v
        if (rail.tag != "$page:$soundTab") fillRail()
        runCatching { immersive(fullOn() || siteFull()) }
        if (sheetMake != null) sheetFill()
    } finally { inShow = false }
    if (showAgain) { showAgain = false; h.post { show() } }
}
@JvmName("showOf") fun show(a: MainActivity) = a.show()

/** Горизонтальные прокрутки страницы v в порядке обхода. */
fun hsList(a: MainActivity, v: View): List<android.widget.HorizontalScrollView> {
    val out = ArrayList<android.widget.HorizontalScrollView>()
    fun walk(x: View) { if (x is android.widget.HorizontalScrollView) out.add(x)
        if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i)) }
    walk(v); return out
}

/** Смена страницы готова: старая уходит, новая проявляется. */
fun swapOutFin(done: kotlin.jvm.internal.Ref.BooleanRef, gen: Int, old: View, v: View) {
    done.element = true
    (old.parent as? ViewGroup)?.removeView(old)
    v.alpha = 1f
    if (gen == SwapState.gen) SwapState.top = v
}

/** Шторка поверх страницы: заголовок с ✕ и тело из make(); show() перестраивает её вместе со страницей. */
fun MainActivity.openSheet(title: String, make: () -> View) {
    sheetMake = {
        u.col(0, 10).apply {
            setPadding(u.dp(16), u.dp(12), u.dp(16), u.dp(24))
            addView(u.row(8).apply {
                addView(u.h(L.t(title)).apply { setPadding(0, 0, 0, 0) }, u.lp(0, -2, 1f))
                addView(u.btn("✕") { closeSheet() })
            })
            addView(make())
        }
    }
    sheetFill()
}
@JvmName("openSheetOf") fun openSheet(a: MainActivity, title: String, make: () -> View) = a.openSheet(title, make)

/** Заново строит открытую шторку (после изменений внутри неё), сохраняя прокрутку. */
fun MainActivity.sheetFill() {
    val mk = sheetMake ?: return
    val hold = sheetHold ?: return
    val y = (sheet as? ScrollView)?.scrollY ?: 0
    hold.removeAllViews()
    val body = NoCrash.page(this, "шторка") { mk() }
    val sc = u.scroll(body).apply { background = u.plate(C.bg2, 18, C.line); isClickable = true }
    hold.setBackgroundColor(0x88000000.toInt()); hold.isClickable = true
    hold.setOnClickListener { closeSheet() }
    val dm = resources.displayMetrics
    hold.addView(sc, if (isWide()) FrameLayout.LayoutParams(minOf(u.dp(620), (dm.widthPixels * 0.8f).toInt()), -1, android.view.Gravity.END)
        else FrameLayout.LayoutParams(-1, (dm.heightPixels * 0.86f).toInt(), android.view.Gravity.BOTTOM))
    hold.visibility = View.VISIBLE
    sheet = sc
    if (y > 0) sc.post { sc.scrollTo(0, y) }
}

fun MainActivity.closeSheet(anim: Boolean = true) {
    val s = sheet; val hold = sheetHold
    sheet = null; sheetMake = null
    if (hold == null) return
    if (s == null || !anim || android.os.Build.FINGERPRINT == "robolectric") { hold.removeAllViews(); hold.visibility = View.GONE; return }
    s.animate().alpha(0f).setDuration(160).withEndAction { if (sheet == null) { hold.removeAllViews(); hold.visibility = View.GONE } }
}
@JvmName("closeSheetOf") fun closeSheet(a: MainActivity, anim: Boolean = true) = a.closeSheet(anim)

/** Страница классического скина: полоса с заголовком, плашка пульта и прокручиваемое тело. */
fun MainActivity.page(title: String, body: View): View {
    val col = u.col(0, 0)
    col.addView(topBar(title))
    remoteBanner()?.let { col.addView(it, u.lp(-1, -2).apply { setMargins(u.dp(14), u.dp(8), u.dp(14), 0) }) }
    body.setPadding(u.dp(14), u.dp(12), u.dp(14), u.dp(20))
    val sc = u.scroll(body); curScroll = sc
    col.addView(sc, u.lp(-1, 0, 1f))
    return col
}

/** Страница современных скинов: заголовок с плашками прокручивается вместе с телом. */
fun MainActivity.modernPage(title: String, body: View): View {
    val col = u.col(0, 10).apply { setPadding(u.dp(14), u.dp(12), u.dp(14), u.dp(20)) }
    col.addView(u.flow(6).apply { addView(u.text(L.t(title), 20, C.text, true).apply {
        if (Fx.on) { Fx.title()?.let { typeface = it }; letterSpacing = Fx.titleSpacing() } }); fillPills(this) })
    remoteBanner()?.let { col.addView(it) }
    col.addView(body)
    val sc = u.scroll(col); curScroll = sc
    return sc
}

/**
 * Делит карточки root на подвкладки по их заголовку (начинается с или содержит строку группы);
 * выбор помнится в subSel[key], карточки без группы идут в def.
 */
fun MainActivity.subPaged(key: String, root: ViewGroup, groups: List<Pair<String, List<String>>>, def: String): View {
    fun head(v: View): String = when (v) {
        is android.widget.TextView -> v.text?.toString() ?: ""
        is ViewGroup -> (0 until v.childCount).asSequence().map { head(v.getChildAt(it)) }.firstOrNull { it.isNotBlank() } ?: ""
        else -> ""
    }
    val parts = LinkedHashMap<String, MutableList<View>>()
    for ((g, _) in groups) parts[g] = ArrayList()
    val cards = (0 until root.childCount).map { root.getChildAt(it) }
    root.removeAllViews()
    for (c in cards) {
        val h = head(c)
        val g = groups.firstOrNull { (_, keys) -> keys.any { k -> h.startsWith(k) || h.contains(k) || h.contains(L.t(k)) } }?.first ?: def
        parts.getOrPut(g) { ArrayList() }.add(c)
    }
    val have = parts.filterValues { it.isNotEmpty() }.keys.toList()
    val sel = subSel[key]?.takeIf { it in have } ?: have.firstOrNull() ?: def
    val out = u.col(0, 10)
    val chips = u.row(6)
    for (g in have) chips.addView(u.chip(L.t(g), g == sel) { subSel[key] = g; show() })
    out.addView(android.widget.HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chips) })
    val body = (root as? LinearLayout)?.takeIf { it.orientation == LinearLayout.VERTICAL } ?: u.col(0, 10)
    (root.parent as? ViewGroup)?.removeView(root)
    for (c in parts[sel].orEmpty()) body.addView(c)
    out.addView(body)
    return out
}

/** Разрешения: микрофон, уведомления (Android 13+) и музыка для библиотеки. */
fun MainActivity.askPerms() {
    val want = arrayListOf(android.Manifest.permission.RECORD_AUDIO)
    if (android.os.Build.VERSION.SDK_INT >= 33) want.add(android.Manifest.permission.POST_NOTIFICATIONS)
    want.add(Library.perm())
    val miss = want.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (miss.isNotEmpty()) runCatching { requestPermissions(miss.toTypedArray(), 1) }
}

/** Куда сейчас идёт звук. */
fun MainActivity.outName(): String {
    val am = getSystemService(android.media.AudioManager::class.java) ?: return L.t("динамик")
    val outs = runCatching { am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS).toList() }.getOrDefault(emptyList())
    fun has(vararg t: Int) = outs.firstOrNull { it.type in t }
    has(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)?.let { return "Bluetooth · ${it.productName}" }
    has(android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES, android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET)?.let { return L.t("проводные наушники / AUX") }
    has(android.media.AudioDeviceInfo.TYPE_USB_DEVICE, android.media.AudioDeviceInfo.TYPE_USB_HEADSET)?.let { return "USB · ${it.productName}" }
    has(android.media.AudioDeviceInfo.TYPE_BUS)?.let { return L.t("шина магнитолы") }
    return L.t("динамик")
}

/** Плашки состояния в строке заголовка: путь звука и связь пульта. */
fun MainActivity.fillPills(row: ViewGroup) {
    row.addView(u.pill(if (p.enabled) "● " + L.t(modeName()) else "○ " + L.t("обработка выключена"), if (p.enabled) 1 else 2))
    if (Remote.role == "client") row.addView(u.pill("📱 " + L.t(if (Remote.link.isEmpty()) "пульт: нет связи" else "пульт"),
        if (Remote.link.isEmpty()) 2 else 1))
}

/** Плашка «Подсказки»: показывает или прячет длинные пояснения (ui pref "hints"). */
fun MainActivity.hintPill(): View = u.pill("💡 " + L.t(if (Ui.hints) "Подсказки: вкл" else "Подсказки: выкл"), if (Ui.hints) 1 else 0).apply {
    setOnClickListener { Ui.hints = !Ui.hints; uiPrefs().edit().putBoolean("hints", Ui.hints).apply(); show() }
}

/** Обновляет плитки задержек и запускает отложенные действия страницы. */
fun MainActivity.updateTiles() {
    val ds = shownDelays()
    for ((i, t) in scnTiles.withIndex()) if (i < ds.size) {
        t.first.text = ms2(ds[i]); t.second.text = "${(ds[i] * p.sound() / 10).roundToInt()} " + L.t("см")
    }
    for (f in delayHooks.toList()) runCatching { f() }
}
@JvmName("updateTilesOf") fun updateTiles(a: MainActivity) = a.updateTiles()
