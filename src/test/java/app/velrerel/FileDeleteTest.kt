/*
 * Deletes one impulse file through the files sheet and checks the result in the rebuilt sheet, in
 * FileLib, on disk and in the parameters. Two files are imported: one set as the IR, the other as
 * the space room. Only the selected file goes, the IR that used it is switched off, and the room
 * keeps its file.
 */
package app.velrerel

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the files sheet deletes leaves FileLib, the disk and the settings that used it. */
@RunWith(RobolectricTestRunner::class)
class FileDeleteTest {
    /** A 16-bit mono 48 kHz WAV with a click at the start, as a user's impulse file. */
    private fun wav(n: Int = 480): ByteArray = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        // A 44-byte header is followed by the data. The RIFF size is 36 plus the data bytes, and
        // the fmt chunk is 16 bytes long.
        put("RIFF".toByteArray()); putInt(36 + n * 2); put("WAVEfmt ".toByteArray()); putInt(16)
        // The fmt chunk holds format 1 (PCM), one channel, 48000 Hz, a byte rate of 96000 (48000 ×
        // 2), a block align of 2 and 16 bits per sample.
        putShort(1); putShort(1); putInt(48000); putInt(96000); putShort(2); putShort(16)
        // One full-scale sample opens the data, and the rest stays zero. The default of 480
        // samples makes 10 ms of audio and a 1004-byte file.
        put("data".toByteArray()); putInt(n * 2); putShort(Short.MAX_VALUE)
    }.array()

    /**
     * Depth-first search that returns the first TextView under this view that matches pred.
     */
    private fun View.find(pred: (TextView) -> Boolean): TextView? =
        if (this is TextView && pred(this)) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(pred) } }

    /**
     * Idles the main looper after each click, so rebuilt views and dialogs exist before the next
     * lookup.
     */
    private fun tap(v: View?) { v!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun impulseDeletedInTheSheetIsGoneAndSwitchedOff() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val p = a.p
        val hall = RoomLib.importFile(a, "hall.wav", wav())
        val plate = RoomLib.importFile(a, "plate.wav", wav())
        // The IR uses hall and the room uses plate, so deleting hall must change only the IR.
        p.ir.key = hall; p.ir.on = true; p.space.room = plate
        a.filesSheet()
        val sheet = a.sheetHold!!
        // the row's check box sits beside the file's title
        val title = sheet.find { it.text.toString() == RoomLib.nameOf(hall) }!!
        // Goes up two parents from the title to the row, then finds that row's unchecked box "☐".
        tap((title.parent.parent as ViewGroup).find { it.text.toString() == "☐" })
        // The delete button shows the number of selected files, so "(1)" confirms exactly one is
        // selected.
        tap(sheet.find { it.text.startsWith("🗑") && it.text.endsWith("(1)") })
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(null, sheet.find { it.text.toString() == RoomLib.nameOf(hall) })   // the sheet is rebuilt without it
        assertEquals(listOf(plate), FileLib.all(p).filter { it.kind == "ir" }.map { it.key })
        assertFalse(File(RoomLib.dir(a), hall).exists())
        // Deleting the file in use clears the IR key and switches the IR off.
        assertEquals("" to false, p.ir.key to p.ir.on)
        assertEquals(plate, p.space.room)
    }
}
