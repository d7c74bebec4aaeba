/*
 * Builds the in-app WebView that serves the bundled site from assets through WebViewAssetLoader,
 * and links it to the activity. ensureSite creates the view once and caches it in site.
 * preloadSite, siteDelaysNow and sitePage all reach the view through ensureSite, and sitePage
 * detaches it from any earlier parent before putting it under a scrolling header row. After each
 * page load the client re-fits the view, injects BRIDGE_JS and applies the theme. A download
 * listener and a chrome client handle files, microphone requests and file choosing, and immersive
 * hides or shows the system bars.
 */
package app.velrerel

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.HorizontalScrollView

import androidx.webkit.WebViewAssetLoader

fun MainActivity.preloadSite() { ensureSite() }

/** Сбрасывает последний снимок сайта, чтобы он прислал состояние заново, и показывает задержки. */
fun MainActivity.siteDelaysNow() {
    // The flag returned here picks which of the two messages below is shown.
    val useSiteDelays = p.useSiteDelays()
    Engine.changed()
    // Creates the WebView if none exists yet. If creation throws, wv is null and the script call
    // is skipped.
    val wv = site ?: runCatching { ensureSite() }.getOrNull()
    wv?.evaluateJavascript("window.__csbLast='';", null)
    if (!useSiteDelays) {
        Tip.show(this, L.t("Сайт ещё не прислал задержки. Открой вкладку «Сайт» — цифры подтянутся сами через пару секунд."), true)
    } else {
        // Joins the four channels 0..3, each as its short label followed by its delay formatted by
        // ms2.
        Tip.show(this, L.t("Задержки с сайта:") + " " + (0..3).joinToString("  ") { i ->
            L.t(chShort[i]) + " " + ms2(p.siteMs[i])
        } + " " + L.t("мс"), true)
    }
}

fun MainActivity.fullOn(): Boolean = uiPrefs().getBoolean("full", false)

/** Полноэкранный режим: вкладка «Сайт» в альбомной ориентации на низком экране (меньше 480dp). */
fun MainActivity.siteFull(): Boolean {
    if (page != "site") return false
    val c = resources.configuration
    // Example: 800×400 dp is landscape and under 480 dp high, so true. 900×520 dp is false.
    return c.screenWidthDp > c.screenHeightDp && c.screenHeightDp < 480
}

/** Включить или выключить скрытие системных полос. */
fun MainActivity.immersive(on: Boolean, force: Boolean = false) {
    // A repeated call with the same state does nothing unless force is set, which applies the
    // flags again even when immersed already matches on.
    if (on == immersed && !force) return
    immersed = on
    // On API 30 and later the insets controller is used, and swiping shows the bars only for a
    // moment.
    if (Build.VERSION.SDK_INT >= 30) {
        window.insetsController?.apply {
            if (on) {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            } else show(WindowInsets.Type.systemBars())
        }
    } else {
        // Older releases use the deprecated visibility flags. IMMERSIVE_STICKY keeps the bars
        // hidden after a swipe, and 0 clears every flag.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (on)
            (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) else 0
    }
}

/** Создаёт вебвью сайта один раз и держит его в site; сайт грузится из assets. */
fun MainActivity.ensureSite(): WebView {
    // Returns the cached view, so every caller shares one WebView and the site loads only once.
    site?.let { return it }
    val wv = WebView(this)
    // Only paths under /assets/ on the loader's domain are answered, by SiteSync.handler.
    val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", SiteSync.handler(this))
        .build()
    wv.settings.javaScriptEnabled = true
    wv.settings.domStorageEnabled = true
    wv.settings.databaseEnabled = true
    wv.settings.mediaPlaybackRequiresUserGesture = false
    wv.settings.allowFileAccess = false
    wv.setBackgroundColor(C.bg)
    wv.settings.useWideViewPort = true
    wv.settings.loadWithOverviewMode = false
    // Page scripts reach Bridge as VelreRelApp. The BRIDGE_JS injected on page finish pushes state
    // through it.
    wv.addJavascriptInterface(Bridge(), "VelreRelApp")
    wv.webViewClient = object : WebViewClient() {
        // The loader returns null for URLs it does not handle, which lets WebView load them
        // normally.
        override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? =
            loader.shouldInterceptRequest(r.url)

        override fun onPageCommitVisible(v: WebView, url: String?) {
            siteFit()
        }

        /** Встраивает в страницу скрипт, который раз в 1.5 с шлёт изменившееся состояние сайта в VelreRelApp.push. */
        override fun onPageFinished(v: WebView, url: String?) {
            siteFit()
            v.evaluateJavascript(BRIDGE_JS, null)
            siteTheme()
        }

        // свои ассеты открываются в вебвью, остальные ссылки — во внешнем приложении
        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
            // URLs without a host stay in the WebView, and so does the asset host.
            val h = r.url.host ?: return false
            if (h == "appassets.androidplatform.net") return false
            // If no app can open the link, the error is swallowed. Returning true still cancels
            // the load inside the WebView.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
            return true
        }
    }
    wv.webChromeClient = chrome()
    downloads(wv)
    // This https URL on the loader's domain goes through shouldInterceptRequest to the /assets/
    // handler.
    wv.loadUrl("https://appassets.androidplatform.net/assets/site/index.html")
    // The view is cached only after setup. If anything above throws, site stays null and the next
    // call tries again.
    site = wv
    return wv
}

/** Страница вкладки «Сайт»: прокручиваемая строка заголовка с плашкой и переключателями над вебвью. */
fun MainActivity.sitePage(): View {
    // The cached view may still sit in a page built earlier. A View can have only one parent, so
    // it is removed first; otherwise addView below would throw.
    val wv = ensureSite()
    (wv.parent as? ViewGroup)?.removeView(wv)
    val root = u.col(0, 0)
    // Shows the synced text with style 1 once a site sync time has been recorded, otherwise the
    // waiting text with style 2.
    val stat = u.pill(
        if (p.lastSiteSync > 0) "⟳ с движком: синхр." else "⟳ жду сайт",
        if (p.lastSiteSync > 0) 1 else 2
    )
    val rowHead = u.row(6)
    rowHead.addView(u.text("🌐 Сайт DSP Car", 13, C.text, true))
    rowHead.addView(stat)
    rowHead.addView(modeSwitch())
    fillPills(rowHead)
    val top = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(C.bg2)
        setPadding(u.dp(10), u.dp(4), u.dp(10), u.dp(4))
    }
    top.addView(rowHead)
    root.addView(top)
    // Fixed at 100 so the system font scale does not enlarge the site's text.
    wv.settings.textZoom = 100
    siteFit()
    root.addView(wv, u.lp(-1, 0, 1f))
    return root
}

/** Загрузки с сайта через системный менеджер в папку «Загрузки»; если не вышло — ссылка открывается снаружи. */
fun MainActivity.downloads(wv: WebView) {
    wv.setDownloadListener { url, ua, cd, mime, _ ->
        if (!url.startsWith("http")) {
            Tip.show(this, L.t("Этот файл встроенный браузер скачать не может"))
            return@setDownloadListener
        }
        // The name is guessed from the URL, Content-Disposition and MIME type. It is used both as
        // the notification title and as the file name in Downloads.
        val name = URLUtil.guessFileName(url, cd, mime)
        runCatching {
            val rq = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mime)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            // User-Agent and the WebView's cookies for the URL are forwarded, so the download
            // request carries the same session as the page.
            if (!ua.isNullOrEmpty()) rq.addRequestHeader("User-Agent", ua)
            CookieManager.getInstance().getCookie(url)?.let { rq.addRequestHeader("Cookie", it) }
            (getSystemService(android.content.Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(rq)
            Tip.show(this, L.t("Скачиваю — файл появится в «Загрузках»:") + " " + name, true)
        }.onFailure {
            // If building or enqueuing the request fails, the URL is handed to an external app. A
            // failure there is ignored.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }
}

/** Разрешение на микрофон и выбор файлов для страниц сайта. */
fun MainActivity.chrome() = object : WebChromeClient() {
    override fun onPermissionRequest(r: PermissionRequest) {
        // Granting, denying and the permission prompt all run on the UI thread.
        runOnUiThread {
            // Every requested resource is granted when RECORD_AUDIO is already held. Otherwise the
            // app asks for permissions and denies this request, so the page has to ask again
            // later.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) r.grant(r.resources)
            else { askPerms(); r.deny() }
        }
    }

    override fun onShowFileChooser(w: WebView, cb: ValueCallback<Array<Uri>>, fp: FileChooserParams): Boolean {
        fileCb?.onReceiveValue(null) // прежний выбор отменяем
        // The callback is kept until the activity result for request code 13 answers it.
        fileCb = cb
        return try {
            // If the intent cannot be started, fileCb is cleared and false tells WebView that no
            // chooser was shown.
            startActivityForResult(fp.createIntent(), 13); true
        } catch (_: Throwable) { fileCb = null; false }
    }
}
