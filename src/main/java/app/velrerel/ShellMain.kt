package app.velrerel

import android.content.Context
import android.os.Looper
import java.io.FileDescriptor
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * Shell-mode entry point: opens a LoopCore with the session, sample rate,
 * block size and tag given as arguments, reports "OPEN <status> <tag>" on
 * stderr, then pumps the core's output to stdout.
 */
object ShellMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Missing or non-numeric arguments fall back to -1, 48000, 512 and "loop".
        val session = args.getOrNull(0)?.toIntOrNull() ?: -1
        val sr = args.getOrNull(1)?.toIntOrNull() ?: 48000
        val blk = args.getOrNull(2)?.toIntOrNull() ?: 512
        val pkg = args.getOrNull(3) ?: "loop"
        val err = System.err
        try {
            val core = LoopCore(shellContext(), session, sr, blk, pkg)
            val st = core.open()
            err.println("OPEN $st $pkg")
            err.flush()
            // The status line is printed and flushed before the exit code 2, so the caller always
            // reads it.
            if (st != "ok") exitProcess(2)
            val out = FileOutputStream(FileDescriptor.out)
            try {
                // The predicate is always true, so pumping stops only by returning or throwing.
                core.pump(out) { true }
            } catch (e: Throwable) {
                err.println("END ${e.message}")
            } finally {
                core.close()
            }
        } catch (e: Throwable) {
            // Uses the cause's message when there is one.
            err.println("ERR ${e.javaClass.simpleName}: ${e.cause?.message ?: e.message}")
            err.flush()
        }
        // Exits 0 after ERR and END as well as after a normal finish.
        exitProcess(0)
    }
}

/** Context inside a bare app_process: the main Looper and a fresh ActivityThread's system context. */
fun shellContext(): Context {
    if (Looper.getMainLooper() == null) Looper.prepareMainLooper()
    val at = Class.forName("android.app.ActivityThread")
    return at.getMethod("getSystemContext").invoke(at.getMethod("systemMain").invoke(null)) as Context
}
