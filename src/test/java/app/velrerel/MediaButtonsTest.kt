/*
 * Loads three tracks sorted by title with shuffle off and picks the first, A. It then builds the
 * player notification through MediaCtl and replays each action's saved PendingIntent into a new
 * EngineService. The asserts show action 2 moving forward and action 0 moving back: A→B→C→B.
 */
package app.velrerel

import android.app.Notification
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The player notification's next/previous buttons reach the player through EngineService. */
@RunWith(RobolectricTestRunner::class)
class MediaButtonsTest {
    @Test fun notificationButtonsMoveThePlayer() {
        val app = RuntimeEnvironment.getApplication()
        Engine.init(app)
        val pl = Engine.player!!
        pl.loadLibrary(listOf("A", "B", "C").mapIndexed { i, t -> Track(Uri.parse("content://media/external/audio/media/${i + 1}"), t) })
        pl.setSort("title", true); pl.setShuffle(false)
        pl.pick(pl.order[0])
        val acts = MediaCtl.notification(app, Notification.Builder(app, "engine")).build().actions
        // Each press creates a new service and hands it the action's intent through startCommand.
        fun press(i: Int) = Robolectric.buildService(EngineService::class.java, shadowOf(acts[i].actionIntent).savedIntent).create()
            .startCommand(0, 1)
        press(2); assertEquals("B", pl.current()!!.title)
        press(2); assertEquals("C", pl.current()!!.title)
        press(0); assertEquals("B", pl.current()!!.title)
        // Ends the playback started by pick.
        pl.stop()
    }
}
