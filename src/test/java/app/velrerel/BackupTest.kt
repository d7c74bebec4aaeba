/*
 * Round-trips a backup: it exports the engine parameters, one preference file and an imported room
 * WAV. It then changes or deletes each of them and imports the exported text again, checking that
 * all three come back.
 */
package app.velrerel

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /** Export, change everything, import: the preferences, the engine's settings and the user rooms come back. */
    @Test fun exportThenImportRestores() {
        val c = RuntimeEnvironment.getApplication()
        Engine.init(c)
        // Params.save is called so the saved parameters match Engine.p before the export.
        Engine.p.outGainDb = -4.0; Params.save(c, Engine.p)
        c.getSharedPreferences("misc", Context.MODE_PRIVATE).edit().putString("k", "v").putInt("n", 7).commit()
        val key = RoomLib.importFile(c, "my hall.wav", PackHost.wav(0.2, 2, 1))
        val txt = Backup.export(c)
        // check returns null for text it accepts, so the export passes its own validation.
        assertNull(Backup.check(txt))

        Engine.p.outGainDb = 0.0; Params.save(c, Engine.p)
        c.getSharedPreferences("misc", Context.MODE_PRIVATE).edit().clear().commit()
        RoomLib.delete(c, key)
        assertFalse(RoomLib.rooms.any { it.key == key })

        // import_ must report a positive count of restored items.
        assertTrue(Backup.import_(c, txt) > 0)
        assertEquals(-4.0, Engine.p.outGainDb, 1e-9)
        val sp = c.getSharedPreferences("misc", Context.MODE_PRIVATE)
        assertEquals("v", sp.getString("k", "")); assertEquals(7, sp.getInt("n", 0))
        assertTrue(RoomLib.rooms.any { it.key == key })
        // A WAV header is 44 bytes, so a longer file shows that the audio data was restored too,
        // not only a header.
        assertTrue(File(RoomLib.dir(c), key).length() > 44)
    }
}
