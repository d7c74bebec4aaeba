package app.velrerel

import android.media.MediaDataSource

/**
 * [MediaDataSource] over a [YtStream.Chunked]; [cancel] is polled inside the blocking read.
 */
class YtSource(private val ch: YtStream.Chunked) : MediaDataSource() {
    @Volatile var cancel = false
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
        ch.readAt(position, buffer, offset, size) { cancel }
    override fun getSize(): Long = ch.size
    override fun close() = ch.release()
}
