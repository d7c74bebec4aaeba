/*
 * walk stores the "simple" flag before startApp, so the app opens in that mode. It then clicks
 * every rail child in turn. For each one, the page must equal the entry key before ':', the error
 * card must be absent and NoCrash.caught must stay empty.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Every rail and navigation entry opens its page, and no page falls back to the error card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w1024dp-h600dp-land")
class NavigationTest {
    private fun walk(simple: Boolean) {
        // commit writes the flag synchronously, so it is stored before the app starts and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("simple", simple).commit()
        val a = startApp()
        val entries = a.navItems()
        // The rail has one child per navItems entry, which lets child i be matched with
        // entries[i].
        assertEquals(entries.size, a.rail.childCount)
        for (i in entries.indices) {
            // Cleared for each entry, so a caught error is tied to the page that raised it.
            NoCrash.caught.clear()
            a.rail.getChildAt(i).performClick()
            waitUntil(700) { false }
            val key = entries[i].first
            assertEquals(key.substringBefore(':'), a.page)
            val shown = shownTexts(a.content)
            assertTrue("$key: ${NoCrash.caught}", "⚠ Этот раздел не открылся" !in shown && NoCrash.caught.isEmpty())
        }
    }

    @Test fun fullMode() = walk(false)
    @Test fun simpleMode() = walk(true)
}
