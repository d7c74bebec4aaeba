/*
 * Lists other apps' audio playback sessions and checks whether a package allows its playback to be
 * captured. Both checks work by running dumpsys commands and parsing their text, and neither runs
 * unless the DUMP permission is granted. scan reads "dumpsys audio" and builds one AppSession per
 * session id. captureAllowed reads "dumpsys package" and caches each definite answer per package.
 * A failed command yields empty text, so scan then returns an empty list and captureAllowed
 * returns null.
 */
package app.velrerel

import android.content.Context
import android.content.pm.PackageManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Regex
import kotlin.text.RegexOption

object Sessions {
    fun hasDump(ctx: Context) = ctx.checkSelfPermission(android.Manifest.permission.DUMP) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Runs the command with stderr merged into stdout and returns all output once the process
     * exits; any exception gives an empty string.
     */
    private fun run(vararg cmd: String) = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val s = BufferedReader(InputStreamReader(p.inputStream)).use { it.readText() }
        p.waitFor(); s
    } catch (_: Throwable) {
        ""
    }

    fun scan(ctx: Context): List<AppSession> {
        if (!hasDump(ctx)) return emptyList()
        val dump = run("dumpsys", "audio")
        // Keyed by session id, so a session seen on several lines keeps its last line's data,
        // while the map keeps first-seen order.
        val seen = LinkedHashMap<Int, AppSession>()
        val pm = ctx.packageManager
        // For "u/pid:10123/4567", group 1 (10123) is taken as the uid and the second number is
        // ignored.
        val reU = Regex("u/pid:(\\d+)/(\\d+)")
        val reS = Regex("session(?:Id)?[:=](\\d+)", RegexOption.IGNORE_CASE)
        val reSt = Regex("state:(\\w+)")
        val reUs = Regex("usage=(\\w+)")
        for (line in dump.lineSequence()) {
            if (!line.contains("AudioPlaybackConfiguration")) continue
            val u = reU.find(line) ?: continue
            val sm = reS.find(line) ?: continue
            val uid = u.groupValues[1].toInt()
            val sid = sm.groupValues[1].toInt()
            // Skips non-positive session ids and this app's own playback.
            if (sid <= 0 || uid == android.os.Process.myUid()) continue
            // With a shared uid only the first package is used; an unmapped uid gets a "uid N"
            // label.
            val pkg = pm.getPackagesForUid(uid)?.firstOrNull() ?: "uid $uid"
            // A missing state gives null, which is not equal to "started", so the session counts
            // as inactive.
            val active = reSt.find(line)?.groupValues?.get(1).equals("started", true)
            val usage = reUs.find(line)?.groupValues?.get(1) ?: ""
            seen[sid] = AppSession(sid, uid, pkg, active, usage)
        }
        return seen.values.toList()
    }

    // Usages eligible for playback capture.
    fun capturable(usage: String) = usage.isEmpty() || usage == "USAGE_MEDIA" ||
            usage == "USAGE_GAME" || usage == "USAGE_UNKNOWN" ||
            usage == "1" || usage == "14" || usage == "0"

    /**
     * Holds only definite true/false answers, so null outcomes are retried on the next call.
     */
    private val capCache = ConcurrentHashMap<String, Boolean>()

    // true/false if determinable, null if unknown (no DUMP or dump unreadable).
    fun captureAllowed(ctx: Context, pkg: String): Boolean? {
        capCache[pkg]?.let { return it }
        if (!hasDump(ctx)) return null
        val line = run("dumpsys", "package", pkg).lineSequence()
            .firstOrNull { it.contains("privateFlags=") } ?: return null
        // The flag is searched only on the first line containing "privateFlags=".
        return line.contains("ALLOW_AUDIO_PLAYBACK_CAPTURE").also { capCache[pkg] = it }
    }

    fun installed(ctx: Context, pkg: String) = try {
        ctx.packageManager.getApplicationInfo(pkg, 0); true
    } catch (_: Throwable) {
        false
    }

    /**
     * Returns -1 when the package cannot be looked up.
     */
    fun uidOf(ctx: Context, pkg: String) = try {
        ctx.packageManager.getApplicationInfo(pkg, 0).uid
    } catch (_: Throwable) {
        -1
    }
}
