package app.velrerel

import android.content.Context
import android.os.Binder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import kotlin.system.exitProcess

/**
 * Служба оболочки Shizuku (процесс shell/root), её зовёт ShizukuBridge.call сырыми кодами:
 * 1 — команда sh -c, ответ — её вывод ("ERR…" при сбое); 2 — LoopCore качает PCM в переданный fd
 * (порядок: fd, uid, rate, frames); 3 — остановить петлю; 16777115 — Shizuku закрывает службу.
 */
class ShellService(private val c: Context) : Binder() {
    @Volatile private var pump: Thread? = null
    @Volatile private var stop = false

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            1 -> reply?.writeString(run(data.readString() ?: ""))
            2 -> reply?.writeString(start(data))
            3 -> { halt(); reply?.writeString("ok") }
            16777115 -> { halt(); exitProcess(0) }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }

    private fun run(cmd: String): String = try {
        val p = ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        val rc = p.waitFor()
        if (rc == 0) out else "ERR $rc: $out"
    } catch (e: Throwable) {
        "ERR ${e.message}"
    }

    private fun start(d: Parcel): String {
        val fd = d.readParcelable<ParcelFileDescriptor>(javaClass.classLoader) ?: return "ERR нет канала"
        val uid = d.readInt(); val rate = d.readInt(); val frames = d.readInt()
        halt()
        val core = LoopCore(c, uid, rate, frames, "loop")
        val st = try { core.open() } catch (e: Throwable) { "ERR ${e.cause?.message ?: e.message}" }
        if (st != "ok") { core.close(); fd.close(); return st }
        stop = false
        pump = Thread({
            // Closing our end tells the reader in the app that the loop is over.
            ParcelFileDescriptor.AutoCloseOutputStream(fd).use { out ->
                try { core.pump(out) { !stop } } catch (_: Throwable) {} finally { core.close() }
            }
        }, "cs-shell-pump").also { it.start() }
        return "ok"
    }

    private fun halt() {
        stop = true
        pump?.let { runCatching { it.join(1000) } }
        pump = null
    }
}
