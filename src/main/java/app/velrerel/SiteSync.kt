package app.velrerel

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Keeps the embedded PWA up to date.
 */
object SiteSync {

    const val BASE = "https://site-host.example/"
    // адрес сайта для обновлений; запуск может указать свой
    @Volatile var base = BASE
    // Lowest build number assumed for the site assets baked into the APK.
    const val BUILT = 64

    private val MUST = listOf("index.html", "mech.js", "eqsafe.js", "clipcalc.js", "mode.js", "chan.js", "cars.js", "privacy.html")
    private val OPT = listOf("chp.js", "i18n.js", "lang/en.json", "lang/uk.json", "manifest.webmanifest")

    // --- WebGL guard, injected into the patched index.html -----------------------------
    // Wraps HTMLCanvasElement.getContext: when a WebGL context cannot be created, a stub
    // Proxy is returned instead of null (and window.__glFake is set), so scripts that
    // expect a WebGL context keep running. A real context is returned unchanged.
    private const val GL_GUARD = "(function(){if(window.__glGuard)return;window.__glGuard=1;var g=HTMLCanvasElement.prototype.getContext;\n" +
        "function fake(cv){var names={},ids={},n=40000;function id(k){if(!(k in ids)){ids[k]=++n;names[n]=k}return ids[k]}\n" +
        "var fixed={VERSION:7938,SHADING_LANGUAGE_VERSION:35724};\n" +
        "var fn={getParameter:function(p){var k=p===7938?'VERSION':p===35724?'SHADING_LANGUAGE_VERSION':(names[p]||'');"+
        "if(k==='VERSION')return'WebGL 2.0 (none)';if(k==='SHADING_LANGUAGE_VERSION')return'WebGL GLSL ES 3.00';if(k==='VIEWPORT'||k==='SCISSOR_BOX')return new Int32Array([0,0,cv.width||1,cv.height||1]);if(k.indexOf('MAX_')===0)return 16;if(k==='COLOR_CLEAR_VALUE')return new Float32Array(4);return 0},\n" +
        "getExtension:function(){return null},getSupportedExtensions:function(){return[]},getContextAttributes:function(){return{alpha:true,antialias:false,depth:true,stencil:false,premultipliedAlpha:true,preserveDrawingBuffer:false,powerPreference:'default',failIfMajorPerformanceCaveat:false}},\n" +
        "getShaderPrecisionFormat:function(){return{precision:23,rangeMin:127,rangeMax:127}},getProgramParameter:function(){return 0},getShaderParameter:function(){return 1},getProgramInfoLog:function(){return''},getShaderInfoLog:function(){return''},\n" +
        "checkFramebufferStatus:function(){return id('FRAMEBUFFER_COMPLETE')},isContextLost:function(){return false},getError:function(){return 0},getUniformLocation:function(){return null},getAttribLocation:function(){return -1},\n" +
        "readPixels:function(){},getActiveUniform:function(){return null},getActiveAttrib:function(){return null}};\n" +
        // Any other method or enum falls through the Proxy: enums get unique ids, create*/fence* return objects.
        "return new Proxy({canvas:cv,drawingBufferWidth:cv.width||1,drawingBufferHeight:cv.height||1},{get:function(t,k){if(k in t)return t[k];if(typeof k!=='string')return undefined;if(k in fn)return fn[k];if(k in fixed)return fixed[k];if(/^[A-Z0-9_]+$/.test(k))return id(k);if(/^(create|fence)/.test(k))return function(){return{}};return function(){}}})}\n" +
        "HTMLCanvasElement.prototype.getContext=function(t){var c=null;try{c=g.apply(this,arguments)}catch(e){}if(!c&&/webgl/.test(String(t))){window.__glFake=1;if(!this.__fk)this.__fk=fake(this);return this.__fk}return c}})();"

    @Volatile var busy = false
    @Volatile var last = ""

    private fun prefs(c: Context) = c.getSharedPreferences("site", Context.MODE_PRIVATE)
    fun liveDir(c: Context) = File(c.filesDir, "site_live")
    fun usingLive(c: Context): Boolean {
        // Only use a downloaded tree that is newer than the build baked into the APK.
        if (!File(liveDir(c), "index.html").isFile) return false
        if (!prefs(c).getBoolean("useLive", true)) return false       // manual kill switch
        return prefs(c).getInt("build", 0) > built(c)
    }
    fun auto(c: Context) = prefs(c).getBoolean("auto", true)
    fun setAuto(c: Context, v: Boolean) { prefs(c).edit().putBoolean("auto", v).apply() }
    fun liveVersion(c: Context) = prefs(c).getString("ver", "") ?: ""
    fun liveTime(c: Context) = prefs(c).getLong("time", 0L)
    fun checkedTime(c: Context) = prefs(c).getLong("checked", 0L)

    @Volatile private var builtC = 0

    /** The site build baked into this APK, read from the asset site/sw.js, but never below BUILT. */
    fun built(c: Context): Int {
        if (builtC > 0) return builtC
        val fromFile = runCatching {
            c.assets.open("site/sw.js").bufferedReader().use { r ->
                Regex("myford-v(\\d+)").find(r.readText())?.groupValues?.get(1)?.toIntOrNull()
            }
        }.getOrNull() ?: 0
        builtC = maxOf(BUILT, fromFile)
        return builtC
    }

    /** index.html currently in effect: the downloaded copy or the baked asset. */
    fun indexHtml(c: Context): String = runCatching {
        if (usingLive(c)) File(liveDir(c), "index.html").readText()
        else c.assets.open("site/index.html").bufferedReader().use { it.readText() }
    }.getOrDefault("")

    /**
     * Adapts index.html for the app: injects the WebGL guard, prefixes lx with the site
     * address when running inside the app, and keeps the service worker from registering
     * inside the app.
     */
    fun appPatch(s: String): String {
        var h = s
        if (!h.contains("__glGuard")) h = h.replaceFirst("<head>", "<head><script>" + GL_GUARD + "</script>")
        if (!h.contains("var lx=(window.VelreRelApp") && h.contains("}var lx="))
            h = h.replaceFirst("}var lx=", "}var lx=(window.VelreRelApp?\"${BASE}\":\"\")+")
        // No service worker inside the app.
        if (!h.contains("\"serviceWorker\"in navigator&&!window.VelreRelApp") && h.contains("\"serviceWorker\"in navigator&&"))
            h = h.replaceFirst("\"serviceWorker\"in navigator&&", "\"serviceWorker\"in navigator&&!window.VelreRelApp&&")
        return h
    }

    private fun get(url: String): ByteArray? = try {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 8000; readTimeout = 15000; instanceFollowRedirects = true
            setRequestProperty("Cache-Control", "no-cache")
            try {
                if (responseCode != 200) null
                else this.inputStream.use { it.readBytes() }
            } finally { disconnect() }
        }
    } catch (e: Throwable) { null }

    private fun sha(b: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(it) }.take(12)

    /** Pulls the site version (var xR) out of a page. */
    fun siteVer(html: String): String =
        Regex("""var xR="([^"]+)"""").find(html)?.groupValues?.get(1).orEmpty()

    /**
     * @param force skip the 6 h throttle and the auto setting
     * @param onDone  (updated, message) - called off the main thread
     */
    fun check(c: Context, force: Boolean = false, onDone: (Boolean, String) -> Unit = { _, _ -> }) {
        if (busy) return
        if (!force && (!auto(c) || System.currentTimeMillis() - checkedTime(c) < 21_600_000L)) return
        busy = true
        Thread {
            var did = false
            try {
                prefs(c).edit().putLong("checked", System.currentTimeMillis()).apply()

                // sw.js carries the remote build number; the query changes once a minute.
                val sw = get(base + "sw.js?cs=" + System.currentTimeMillis() / 60_000)
                                ?.toString(Charsets.UTF_8)
                val remote = sw?.let { Regex("myford-v(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
                if (sw == null) { last = "Нет связи с сайтом — работает ${if (!usingLive(c)) "встроенная" else "скачанная"} версия"; return@Thread }
                val curBuild = if (usingLive(c)) maxOf(built(c), prefs(c).getInt("build", 0)) else built(c)
                if (remote == null || remote <= curBuild) { last = "Сайт свежий (сборка $curBuild)"; return@Thread }

                val html = get(base + "index.html?cs=" + System.currentTimeMillis() / 60_000)
                if (html == null || html.size < 200_000) { last = "Нет связи с сайтом — работает ${if (!usingLive(c)) "встроенная" else "скачанная"} версия"; return@Thread }
                val page = html.toString(Charsets.UTF_8)
                if ("window.MYF=" !in page) { last = "Сайт ответил странно — оставил прежнюю версию"; return@Thread }
                val pageHash = sha(html)

                val tmp = File(c.filesDir, "site_dl").apply { deleteRecursively(); mkdirs() }
                File(tmp, "index.html").writeText(appPatch(page))
                // Every required file must download, otherwise the running version is kept.
                for (rel in MUST.drop(1)) {
                    val b = get(base + rel) ?: run { last = "Не скачался $rel — оставил прежнюю версию"; tmp.deleteRecursively(); return@Thread }
                    File(tmp, rel).apply { parentFile?.mkdirs(); writeBytes(b) }
                }
                for (rel in OPT) get(base + rel)?.let { File(tmp, rel).apply { parentFile?.mkdirs(); writeBytes(it) } }
                val live = liveDir(c)
                live.deleteRecursively(); if (!tmp.renameTo(live)) { tmp.copyRecursively(live, overwrite = true); tmp.deleteRecursively() }
                prefs(c).edit()
                    .putString("hash", pageHash)
                    .putInt("build", remote)
                    .putString("ver", siteVer(page) + " · сборка $remote")
                    .putLong("time", System.currentTimeMillis())
                    .putBoolean("useLive", true)
                    .apply()
                last = "Сайт обновлён до версии ${siteVer(page)}"
                did = true
            } catch (t: Throwable) {
                last = "Обновление не вышло: ${t.message}"
            } finally { busy = false; Engine.note(last); onDone(did, last) }
        }.start()
    }

    /** Revert to whatever version was baked into the APK. */
    fun useBuiltIn(c: Context) {
        prefs(c).edit().putBoolean("useLive", false).apply()
        last = "Включена встроенная версия сайта"
    }

    // ---- WebView asset handler ------------------------------------------------------

    private fun mime(n: String): String = when (n.substringAfterLast('.').lowercase()) {
        "html" -> "text/html"; "js" -> "application/javascript"; "css" -> "text/css"
        "json", "webmanifest" -> "application/json"; "png" -> "image/png"; "svg" -> "image/svg+xml"
        else -> "application/octet-stream"
    }

    /**
     * Serves files from the downloaded site while it is in use; everything else falls
     * back to the baked assets.
     */
    fun handler(c: Context): WebViewAssetLoader.PathHandler {
        val base = WebViewAssetLoader.AssetsPathHandler(c)
        return WebViewAssetLoader.PathHandler { path ->
            if (path.startsWith("site/") && usingLive(c)) {
                val root = liveDir(c)
                val f = File(root, path.removePrefix("site/"))
                // traversal guard
                val safe = runCatching { f.canonicalPath.startsWith(root.canonicalPath + File.separator) }.getOrDefault(false)
                if (safe && f.isFile) {
                    return@PathHandler WebResourceResponse(
                        mime(f.name),
                        if (mime(f.name).startsWith("text") || "javascript" in mime(f.name) || "json" in mime(f.name)) "utf-8" else null,
                        FileInputStream(f)
                    )
                }
            }
            base.handle(path)
        }
    }
}
