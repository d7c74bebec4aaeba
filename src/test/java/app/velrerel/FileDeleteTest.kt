package app.velrerel

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the files sheet deletes leaves FileLib, the disk and the settings that used it. */
@RunWith(RobolectricTestRunner::class)
class FileDeleteTest {
    /** A 16-bit mono 48 kHz WAV with a click at the start, as a user's impulse file. */
    private fun wav(n: Int = 480): ByteArray = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + n * 2); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(48000); putInt(96000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(n * 2); putShort(Short.MAX_VALUE)
    }.array()

    @Test fun deletedImpulseIsGoneAndSwitchedOff() {
        val app = RuntimeEnvironment.getApplication()
        Engine.app = app
        val p = Params()
        val hall = RoomLib.importFile(app, "hall.wav", wav())
        val plate = RoomLib.importFile(app, "plate.wav", wav())
        p.ir.key = hall; p.ir.on = true; p.space.room = plate
        assertEquals(listOf(hall, plate), FileLib.all(p).map { it.key })
        assertEquals(1, FileLib.delete(p, FileLib.all(p).filter { it.key == hall }))
        assertEquals(listOf(plate), FileLib.all(p).map { it.key })
        assertFalse(File(RoomLib.dir(app), hall).exists())
        assertEquals("" to false, p.ir.key to p.ir.on)
        assertEquals(plate, p.space.room)
    }
}
