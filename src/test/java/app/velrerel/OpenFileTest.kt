package app.velrerel

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenFileTest {
    /** A file opened from a file manager lands in the player with a clean name, and its playback starts. */
    @Test fun fileOpenedFromOutsideIsAddedAndPlays() {
        val app = RuntimeEnvironment.getApplication()
        val f = File(app.cacheDir, "kino_-_zvezda_po_imeni_solnce.mp3").apply { writeBytes(ByteArray(1000)) }
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get()
        val t = Engine.player!!.current()!!
        assertEquals(Uri.fromFile(f), t.uri)
        assertEquals("Кино" to "Звезда по имени солнце", t.artist to t.title)
        assertEquals("player" to "lib", a.page to PlUi.tab)
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == "player" })   // play() keeps the player's service up
    }
}
