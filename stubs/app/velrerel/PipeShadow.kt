// Stand-in for the kernel's pipe behind ParcelFileDescriptor.createPipe: Robolectric's pipe is a
// temporary file, whose reader meets end of stream at once. This one is a FIFO in a temporary
// directory, so the read end blocks until the write end brings data and ends when every write end
// is closed. A write end sent in a Parcel travels as a second opening of the FIFO (the binder's
// dup), so the sender may close its own at once. Unlike the kernel's, a write end also holds the
// FIFO open for reading: writing after the reader has gone fills the pipe instead of failing.
package app.velrerel

import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

@Implements(ParcelFileDescriptor::class)
class PipeShadow : ShadowParcelFileDescriptor() {
    private var fifo: File? = null

    @Implementation
    override fun writeToParcel(out: Parcel, flags: Int) {
        val f = fifo ?: return super.writeToParcel(out, flags)
        val id = ReflectionHelpers.getStaticField<AtomicInteger>(ShadowParcelFileDescriptor::class.java, "NEXT_FILE_ID").incrementAndGet()
        ReflectionHelpers.getStaticField<MutableMap<Int, RandomAccessFile>>(ShadowParcelFileDescriptor::class.java, "filesInTransitById")[id] = RandomAccessFile(f, "rw")
        out.writeInt(id)
        if (flags and Parcelable.PARCELABLE_WRITE_RETURN_VALUE != 0) close()
    }

    companion object {
        // Declared as Any: a Kotlin static may not hide the parent's createPipe of the same signature.
        @Implementation @JvmStatic fun createPipe(): Any {
            val f = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("PipeShadow").toFile(), "${UUID.randomUUID()}")
            check(ProcessBuilder("mkfifo", f.path).start().waitFor() == 0) { "mkfifo failed" }
            // The write end opens read-write, which a FIFO allows without waiting for a reader.
            val w = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
            val r = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
            Shadow.extract<PipeShadow>(w).fifo = f
            return arrayOf(r, w)
        }
    }
}
