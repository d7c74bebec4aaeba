package app.velrerel

import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory

/**
 * Splits the TLS ClientHello of YouTube connections into two records, cut inside the
 * SNI host name, so the host name is not sent whole in a single record.
 */
object YtNet {

    val SLOW: Set<String> = setOf("RU")

    // 1 forces the split on; 0 turns it on once failures arm `auto`; anything else keeps it off.
    @Volatile var mode = 0
    @Volatile var auto = false          // sticky for the process
    @Volatile var splits = 0
    var onAuto: (() -> Unit)? = null    // invoked once when failures arm `auto`

    fun on(): Boolean = mode == 1 || (mode == 0 && auto)

    fun isYt(host: String): Boolean = host.endsWith("youtube.com") || host.endsWith("googlevideo.com") ||
            host.endsWith("ytimg.com") || host.endsWith("googleusercontent.com") || host.endsWith("ggpht.com") ||
            host.endsWith("googleapis.com") || host.endsWith("youtube-nocookie.com")

    /** Wraps the platform default factory; set per connection on YouTube hosts only. */
    val factory: SSLSocketFactory by lazy {
        val base = SSLSocketFactory.getDefault() as SSLSocketFactory
        Frag(base)
    }

    fun open(u: URL): HttpURLConnection {
        val c = u.openConnection() as HttpURLConnection
        if (on() && c is HttpsURLConnection && isYt(u.host)) c.setSSLSocketFactory(factory)
        return c
    }

    /** Arms auto mode on timeouts, connect/TLS errors or resets; once armed, stays armed. */
    fun failed(e: Throwable) {
        if (mode != 0 || auto) return
        val m = e.message.orEmpty()
        if (e is SocketTimeoutException || e is ConnectException || e is SSLException ||
            m.contains("reset", true)) {
            auto = true
            onAuto?.invoke()
        }
    }

    /** Splits exactly one whole TLS handshake record into two records, cut inside the SNI
     *  host name (fallback: mid-record); null when the buffer isn't such a record. */
    fun split(b: ByteArray, off: Int, len: Int): Pair<ByteArray, ByteArray>? {
        if (len < 50 || b[off] != 0x16.toByte() || b[off + 1] != 0x03.toByte()) return null
        val rl = ((b[off + 3].toInt() and 255) shl 8) or (b[off + 4].toInt() and 255)
        if (rl + 5 != len) return null
        val body = off + 5
        val sni = findSni(b, body, rl)
        val cut = ((sni ?: body + rl / 2) - body).coerceIn(1, rl - 1)
        val a = ByteArray(5 + cut).also { a ->
            a[0] = 0x16; a[1] = b[off + 1]; a[2] = b[off + 2]
            a[3] = (cut ushr 8).toByte(); a[4] = cut.toByte()
            System.arraycopy(b, body, a, 5, cut)
        }
        val rest = rl - cut
        val c = ByteArray(5 + rest).also { a ->
            a[0] = 0x16; a[1] = b[off + 1]; a[2] = b[off + 2]
            a[3] = (rest ushr 8).toByte(); a[4] = rest.toByte()
            System.arraycopy(b, body + cut, a, 5, rest)
        }
        return a to c
    }

    /** Offset inside the host_name value of the SNI extension (about its middle),
     *  or null when it isn't found or the record is malformed. */
    fun findSni(b: ByteArray, o: Int, l: Int): Int? = runCatching {
        val e = o + l
        if (b[o] != 1.toByte()) return null                                   // not ClientHello
        val s = o + 38 + (b[o + 38].toInt() and 255) + 1                      // session_id
        val cs = s + (((b[s].toInt() and 255) shl 8) or (b[s + 1].toInt() and 255)) + 2
        val cz = cs + (b[cs].toInt() and 255) + 1                             // compression
        var p = cz + 2
        val ee = p + (((b[cz].toInt() and 255) shl 8) or (b[cz + 1].toInt() and 255))
        while (p + 4 <= minOf(ee, e)) {
            val t = ((b[p].toInt() and 255) shl 8) or (b[p + 1].toInt() and 255)
            val n = ((b[p + 2].toInt() and 255) shl 8) or (b[p + 3].toInt() and 255)
            if (t == 0) { // host_name: list_len(2) type(1) name_len(2) -> value
                val nl = ((b[p + 7].toInt() and 255) shl 8) or (b[p + 8].toInt() and 255)
                return p + 9 + maxOf(1, nl / 2)
            }
            p += 4 + n
        }
        null
    }.getOrNull()

    /** Layers TLS from the base factory over a [FragSock] wrapping the plain socket. */
    private class Frag(private val base: SSLSocketFactory) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket =
            base.createSocket(FragSock(s), host, port, autoClose)
        override fun createSocket(host: String, port: Int): Socket =
            createSocket(Socket(host, port), host, port, true)
        override fun createSocket(host: String, port: Int, la: InetAddress?, lp: Int): Socket =
            createSocket(Socket(host, port, la, lp), host, port, true)
        override fun createSocket(a: InetAddress, port: Int): Socket =
            createSocket(Socket(a, port), a.hostName, port, true)
        override fun createSocket(a: InetAddress, port: Int, la: InetAddress?, lp: Int): Socket =
            createSocket(Socket(a, port, la, lp), a.hostName, port, true)
        override fun createSocket(): Socket = base.createSocket()
    }

    /** Forwards everything; SNI-split on the first write, then done. */
    private class FragOut(private val o: OutputStream, private val sock: Socket) : OutputStream() {
        private var first = true
        override fun write(v: Int) { first = false; o.write(v) }
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (first) {
                first = false
                split(b, off, len)?.let { (a, c) ->
                    splits++
                    // Send each record in its own segment, with a short pause between them.
                    runCatching { sock.tcpNoDelay = true }
                    o.write(a); o.flush()
                    Thread.sleep(3)
                    o.write(c)
                    o.flush()
                    return
                }
            }
            o.write(b, off, len)
        }
        override fun flush() = o.flush()
        override fun close() = o.close()
    }

    /** Delegates to the inner socket; only the output stream is wrapped. */
    private class FragSock(private val s: Socket) : Socket() {
        private val out by lazy { FragOut(s.getOutputStream(), s) }
        override fun getInputStream() = s.getInputStream()
        override fun getOutputStream() = out
        override fun connect(a: SocketAddress?) = s.connect(a)
        override fun connect(a: SocketAddress?, t: Int) = s.connect(a, t)
        override fun bind(a: SocketAddress?) = s.bind(a)
        override fun getInetAddress() = s.inetAddress
        override fun getLocalAddress() = s.localAddress
        override fun getPort() = s.port
        override fun getLocalPort() = s.localPort
        override fun getRemoteSocketAddress(): SocketAddress? = s.remoteSocketAddress
        override fun getLocalSocketAddress(): SocketAddress? = s.localSocketAddress
        override fun setTcpNoDelay(on: Boolean) = s.setTcpNoDelay(on)
        override fun getTcpNoDelay() = s.tcpNoDelay
        override fun setSoLinger(on: Boolean, l: Int) = s.setSoLinger(on, l)
        override fun getSoLinger() = s.soLinger
        override fun setSoTimeout(t: Int) = s.setSoTimeout(t)
        override fun getSoTimeout() = s.soTimeout
        override fun setSendBufferSize(n: Int) = s.setSendBufferSize(n)
        override fun getSendBufferSize() = s.sendBufferSize
        override fun setReceiveBufferSize(n: Int) = s.setReceiveBufferSize(n)
        override fun getReceiveBufferSize() = s.receiveBufferSize
        override fun setKeepAlive(on: Boolean) = s.setKeepAlive(on)
        override fun getKeepAlive() = s.keepAlive
        override fun close() = s.close()
        override fun shutdownInput() = s.shutdownInput()
        override fun shutdownOutput() = s.shutdownOutput()
        override fun isConnected() = s.isConnected
        override fun isBound() = s.isBound
        override fun isClosed() = s.isClosed
        override fun isInputShutdown() = s.isInputShutdown
        override fun isOutputShutdown() = s.isOutputShutdown
        override fun toString() = "Frag[$s]"
    }
}
