/*
 * Switches the app language from the settings «Вид» page and checks the rail labels after each
 * choice. In English, any Cyrillic text still on the page must be one of the language names
 * themselves.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings → Вид → Язык: English or Українська draws the whole app again in that language, Русский brings it back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w1024dp-h600dp-land")
class LanguageTest {
    /**
     * The settings sub-page is chosen before navGo so that the language chips are on screen. The
     * wait's condition never holds, so it simply lets the redraw run for 300 ms.
     */
    private fun MainActivity.pick(name: String) { subSel["set"] = "Вид"; navGo("set"); tap(name); waitUntil(300) { false } }

    @Test fun languageChipRedrawsTheApp() {
        val a = startApp()
        a.pick("English")
        assertEquals(listOf("Sound", "Player", "Site", "Browser", "Settings"), shownTexts(a.rail))
        val cyr = Regex("[А-Яа-яЁё]")
        // The values of L.names are subtracted because the language chips keep their own names in
        // every language.
        val left = shownTexts(a.content).filter { cyr.containsMatchIn(it) } - L.names.values.toSet()
        assertTrue(left.toString(), left.isEmpty())
        a.pick("Українська")
        assertEquals(listOf("Звук", "Плеєр", "Сайт", "Браузер", "Налаштування"), shownTexts(a.rail))
        a.pick("Русский")
        assertEquals(listOf("Звук", "Плеер", "Сайт", "Браузер", "Настройки"), shownTexts(a.rail))
    }
}
