/*
 * Drives the native-DSP learning card against a PrivShell that is handed to DspLearn through
 * testSh. The test edits the shell's system settings between the card's steps. texts gathers every
 * TextView in a view tree depth first, and tap clicks the first text with a given prefix, then
 * waits for the card's work to finish. off clears DspLearn's static fields after each test.
 */
package app.velrerel

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.PrivShell

@RunWith(RobolectricTestRunner::class)
class LearnCardTest {
    private val sh = PrivShell()

    /**
     * DspLearn keeps the shell, the snapshot and the results in static fields; clearing them stops
     * the next test from starting with this one's state.
     */
    @After fun off() { DspLearn.testSh = null; DspLearn.before = null; DspLearn.last = null; DspLearn.ways = null }

    private fun texts(v: View, out: MutableList<TextView> = ArrayList()): List<TextView> {
        if (v is TextView) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }
    private fun MainActivity.tap(prefix: String) {
        val b = texts(learnCard()).first { it.text.startsWith(prefix) }
        b.performClick()
        // A step's work is done once learnBusy is empty. Without this wait, the next tap or the
        // read of the card could see an unfinished step.
        waitUntil { learnBusy.isEmpty() }
    }

    /** On the learning card: check the head unit, «1 · Запомнить», move a setting in the native
     *  DSP, «3 · Что изменилось» — the moved control is listed and offered as «Задержка ПЛ». */
    @Test fun threeStepDiffOffersTheMovedControl() {
        DspLearn.testSh = sh
        // The key is "0" when step 1 takes its snapshot and "40" afterwards, so step 3 has this
        // change to report.
        sh.settings["system"]!!["dsp_delay_fl"] = "0"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.tap("🔎 Проверить магнитолу")
        a.tap("1 · Запомнить")
        sh.settings["system"]!!["dsp_delay_fl"] = "40"
        a.tap("3 · Что изменилось")
        val shown = texts(a.learnCard()).map { it.text.toString() }
        assertTrue(shown.toString(), shown.contains("settings/system/dsp_delay_fl"))
        assertTrue(shown.toString(), shown.any { it.contains("Задержка ПЛ") })
        // After the diff, the card still offers step 1 again.
        assertTrue(shown.toString(), shown.any { it.startsWith("1 · Запомнить") })
    }
}
