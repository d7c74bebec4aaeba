/*
 * Checks that pressing back first closes an open sheet on the dash page, leaving the page in place
 * and the activity running. Two private helpers find a visible view by its exact text.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Back closes an open sheet first; the page stays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w1024dp-h600dp-land")
class BackTest {
    @Test fun backClosesSheetBeforeLeavingPage() {
        // Stores "simple" as false before the start, so the dash page and its buttons can be
        // reached.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("simple", false).commit()
        val a = startApp()
        a.navGo("dash")
        // The condition is never true, so this only waits 600 ms for the page's posted work to
        // run.
        waitUntil(600) { false }
        a.content.findViewWithText("🎚 Весь эквалайзер")!!.performClick()
        assertNotNull(a.sheet)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertNull(a.sheet)
        assertEquals("dash", a.page)
        // Back was taken up by closing the sheet, so the activity is not finishing.
        assertEquals(false, a.isFinishing)
    }
}

/**
 * Looks first in shownTexts, which skips views that are not visible. findDeep ignores visibility,
 * so this check keeps a hidden view with the same text from being returned.
 */
private fun android.view.View.findViewWithText(t: String): android.view.View? =
    shownTexts(this).let { if (t !in it) null else findDeep(this, t) }

/**
 * Depth-first search in child order that returns the first TextView whose whole text equals t.
 */
private fun findDeep(v: android.view.View, t: String): android.view.View? {
    if (v is android.widget.TextView && v.text.toString() == t) return v
    if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findDeep(v.getChildAt(i), t)?.let { return it }
    return null
}
