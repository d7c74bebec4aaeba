package app.velrerel

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.SiteHostStub

/** Texts of the visible views under v. */
fun shownTexts(v: View): List<String> {
    if (v.visibility != View.VISIBLE) return emptyList()
    val out = ArrayList<String>()
    if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
    if (v is ViewGroup) for (i in 0 until v.childCount) out += shownTexts(v.getChildAt(i))
    return out
}

/** Starts the app's window as the launcher does, with the site host pointed at its stand-in. */
fun startApp(): MainActivity {
    SiteSync.base = SiteHostStub(64, "55").url
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitUntil(600) { false } }
}

/** The first start after install opens the simple screen; once settings are saved, the full app opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w1024dp-h600dp-land")
class AppStartTest {
    @Test fun freshInstallStartsInSimpleMode() {
        val a = startApp()
        assertEquals("simple", a.page)
        val rail = shownTexts(a.rail)
        assertEquals(listOf("Звук", "Плеер", "Сайт", "Браузер", "Настройки"), rail)
        assertTrue("Слушаю:" in shownTexts(a.content))
    }

    @Test fun laterStartOpensFullMode() {
        RuntimeEnvironment.getApplication().getSharedPreferences("cs", 0).edit().putString("params_v1", "{}").commit()
        val a = startApp()
        assertFalse(a.simple)
        assertEquals("site", a.page)
        assertTrue("Сцена" in shownTexts(a.rail))
        assertTrue("🌐 Сайт DSP Car" in shownTexts(a.content))
    }
}
