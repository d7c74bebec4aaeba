/*
 * Builds the embedded browser page around one WebView that is created once, cached in web and
 * reused on every rebuild. Before it goes under the new address bar it is detached from its old
 * parent. Its client runs KEEP_PLAYING_JS after each page finishes loading and saves the last
 * http(s) URL in uiPrefs under "webUrl", which becomes the start page the next time the WebView is
 * created. The finished column is also stored in webLayer.
 */
package app.velrerel

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

/**
 * Встроенный браузер: строка адреса и страница. Вебвью одно на всё окно; после загрузки в страницу
 * встраивается KEEP_PLAYING_JS, чтобы музыка сайта не вставала, когда приложение не на экране.
 */
fun MainActivity.webPage(): View {
    val wv = web ?: WebView(this).apply {
        settings.javaScriptEnabled = true; settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String?) {
                v.evaluateJavascript(KEEP_PLAYING_JS, null)
                // Only URLs that begin with "http" are saved, so a page under any other scheme
                // never becomes the start page.
                if (url != null && url.startsWith("http")) uiPrefs().edit().putString("webUrl", url).apply()
            }
        }
        webChromeClient = chrome()
        downloads(this)
        loadUrl(uiPrefs().getString("webUrl", null) ?: "https://www.google.com/")
    }.also { web = it }
    (wv.parent as? ViewGroup)?.removeView(wv)
    val addr = EditText(this).apply {
        setSingleLine(); setText(wv.url ?: ""); textSize = 14f * Ui.k; setTextColor(C.text)
        background = u.bgr(C.bg, 10, C.line); setPadding(u.dp(10), u.dp(6), u.dp(10), u.dp(6))
        imeOptions = EditorInfo.IME_ACTION_GO
        setOnEditorActionListener { v, _, _ -> val s = v.text.toString().trim()
            if (s.isNotEmpty()) wv.loadUrl(if (s.contains('.') && !s.contains(' ')) (if (s.startsWith("http")) s else "https://$s")
                else "https://www.google.com/search?q=" + android.net.Uri.encode(s))
            // Returning true consumes the editor action.
            true }
    }
    val bar = u.row(6).apply { background = u.barBg(); setPadding(u.dp(8), u.dp(4), u.dp(8), u.dp(4))
        addView(u.btn("‹") { if (wv.canGoBack()) wv.goBack() })
        addView(addr, u.lp(0, -2, 1f))
        addView(u.btn("⟳") { wv.reload() })
    }
    val root = u.col(0, 0)
    root.addView(bar)
    // A height of 0 with weight 1 lets the page fill all the space below the bar.
    root.addView(wv, u.lp(-1, 0, 1f))
    webLayer = root
    return root
}
