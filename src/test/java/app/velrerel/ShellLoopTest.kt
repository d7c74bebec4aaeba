package app.velrerel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackPolicyShadow::class])
class ShellLoopTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun unbind() { ShizukuBridge.stopLoop(); ShizukuBridge.binder = null }

    /** The app's own user service runs the command; a failing one ends in "ERR…". */
    @Test fun execRunsThroughShellService() {
        Engine.init(app)
        ShizukuBridge.binder = ShellService(app)
        assertEquals("hi\n", ShizukuBridge.exec("echo hi"))
        assertTrue(ShizukuBridge.exec("echo no >&2; exit 3").startsWith("ERR"))
    }

    @Test fun rootFoundOnlyWithSu() {
        val paths = Root.PATHS
        try {
            Root.PATHS = listOf("/nonexistent/su")
            assertFalse(Root.available(true))
            Root.PATHS = listOf(File("stubs/su").absolutePath)
            assertTrue(Root.available(true))
            assertEquals("hi", Root.exec("echo hi")?.trim())
        } finally { Root.PATHS = paths; Root.known = null }
    }

    /** Code 2 starts LoopCore pumping the captured mix into the fd it is handed; stopLoop ends it. */
    @Test fun serviceLoopPumpsCapturedPcm() {
        Engine.init(app)
        var n = 0L
        // Other apps' sound, as the loopback mix hands it over: a 1 kHz tone at -6 dBFS.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(a: FloatArray, off: Int, len: Int, blocking: Boolean): Int {
                for (i in off until off + len step 2) { val v = 0.5f * sin(2 * PI * 1000 * n++ / 48000).toFloat(); a[i] = v; a[i + 1] = v }
                Thread.sleep(len / 96L)
                return len
            }
        })
        val svc = ShellService(app)
        val f = File(app.cacheDir, "loop.pcm")
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        data.writeParcelable(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE),
            Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        data.writeInt(12345); data.writeInt(48000); data.writeInt(512); data.setDataPosition(0)
        svc.transact(2, data, reply, 0); reply.setDataPosition(0)
        assertEquals("ok", reply.readString())
        assertTrue(waitUntil { f.length() > 48000 * 8 })
        ShizukuBridge.binder = svc
        ShizukuBridge.stopLoop()
        val len = f.length(); Thread.sleep(200)
        assertEquals(len, f.length())
        val pcm = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        assertEquals(0.5f, (0 until pcm.limit()).maxOf { abs(pcm[it]) }, 0.01f)
    }
}
