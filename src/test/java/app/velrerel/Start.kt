package app.velrerel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.RelayStub
import stubs.SiteHostStub
import stubs.YtmServer
import java.io.File

/**
 * The app's start (a launcher, not a test): `mvn -B test -Dtest=Start -Dpage=<key>` starts MainActivity
 * under Robolectric on a head unit's landscape screen, with the outside hosts pointed at the stand-ins
 * in stubs/, opens the page <key> (site, simple, dash, sound:eq, …, presets, player, web, set, about,
 * compat), prints the page's visible texts and writes target/screens/<key>.png. With -Dshizuku=granted
 * (or denied, stopped) Shizuku is installed and its server runs and grants (refuses; is not started).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w1024dp-h600dp-land", shadows = [ShizukuShadow::class, PipeShadow::class, ProjectionShadow::class,
    ProjectionShadow.Policies::class, LoopbackPolicyShadow::class, FloatTrackShadow::class])
class Start {
    @Test fun run() {
        val key = System.getProperty("page")?.takeIf { it.isNotBlank() } ?: "site"
        SiteSync.base = SiteHostStub(64, "55").url
        Remote.siteUrl = RelayStub().url
        val ytm = YtmServer(); Ytm.base = ytm.base; SpotifyImport.fakePage = ytm::spotifyPage
        PackHost.start(); AutoEqDb.raw = PackHost.url("results/"); RoomLib.host = PackHost.url("")
        System.getProperty("shizuku")?.takeIf { it.isNotBlank() }?.let { ShizukuShadow.start(running = it != "stopped", grants = it == "granted") }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.navGo(key)
        waitUntil(1500) { false }
        val root = a.window.decorView
        fun texts(v: View, out: MutableList<String>) {
            if (v.visibility != View.VISIBLE || v.alpha == 0f) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
        println("── page $key ──"); ArrayList<String>().also { texts(root, it) }.forEach(::println)
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/screens/$key.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── ${f.path}")
    }
}
