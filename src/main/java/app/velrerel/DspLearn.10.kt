package app.velrerel

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException

// This excerpt is one part of the DspLearn object. It covers the periodic tick that
// schedules checks and flat pushes, the check itself, and the reading of values
// from the device. The members it relies on, declared in other parts:
//   private fun sh(cmd: String): String
//   fun dspPackages(c: Context): List<String>
//   fun mixer(): Map<String, String>
//   private fun readParam(c: Context, k: String): String
//   fun foreground(): String
//   private fun prefs(c: Context): SharedPreferences
//   fun desired(c: Context, q: Params): LinkedHashMap<String, String>
//   fun flatWanted(c: Context): Boolean
//   fun pushFlat(c: Context, p: Params)
//   private fun send(c: Context, want: Map<String, String>)
//   class Change, class Snap
object DspLearn {

    @Volatile private var akFlatRetry = 0L
    @Volatile private var before: Snap? = null
    @Volatile private var checking = false
    @Volatile private var kindCache: Set<String>? = null
    @Volatile private var lastTick = 0L
    @Volatile private var nextPer = 0L
    @Volatile var pending = false
    @Volatile private var retries = 0
    @Volatile private var retryAt = 0L
    @Volatile private var twNext = 0L

    private val sentK = ConcurrentHashMap<String, String>()

    // Single background thread for every push and check.
    private val pushPool: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "cs-learn-push").apply { isDaemon = true } }

    // Scheduled moments (elapsedRealtime) at which a check or flat push is due.
    private val due = ConcurrentSkipListSet<Long>()

    // Per-key timestamps of recent re-sends, used to stop endless flapping.
    private val flaps = ConcurrentHashMap<String, MutableList<Long>>()

    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    /** Waits up to 5 s for the push thread to finish what is queued. */
    internal fun drain() {
        // The single thread runs tasks in order, so the empty task finishes after earlier work; a
        // timeout or interrupt is swallowed.
        runCatching { pushPool.submit {}.get(5L, TimeUnit.SECONDS) }
    }

    fun onShizuku() {
        due.add(SystemClock.elapsedRealtime() + 1500)
    }

    fun onWake() {
        val now = SystemClock.elapsedRealtime()
        due.add(now + 2000)
        due.add(now + 10000)
    }

    fun tick(c: Context, p: Params) {
        val now = SystemClock.elapsedRealtime()
        if (p.enabled && !p.huDelay && !Remote.isClient()
            && (TwDsp.drift || now >= twNext) && TwDsp.engaged(c)
        ) {
            // Set before queuing, so the next heal waits 60 s unless TwDsp.drift is raised.
            twNext = now + 60000
            val params = p.copy()
            pushPool.execute {
                runCatching {
                    TwDsp.heal(c, params) {
                        // Healing is allowed only while no DSP app is in front; a failed
                        // foreground lookup allows it. flap("tw") is reached only then, so only
                        // allowed attempts count toward the limit.
                        runCatching { !dspPackages(c).contains(foreground()) }.getOrDefault(true) && !flap("tw")
                    }
                }
            }
        }
        if (p.enabled && !p.huDelay && !Remote.isClient()) {
            // headSet is a live view, so clearing it removes every moment up to now: each due
            // moment fires once, and several overdue ones merge into one push.
            val hit = due.headSet(now, true)
            val empty = hit.isEmpty()
            hit.clear()
            // The flat retry runs only when no moment fired, at most once per 30 s, because
            // akFlatRetry moves forward before the push is queued.
            val akRetry = empty && flatWanted(c) && Ak7604.failed() && now >= akFlatRetry &&
                runCatching { Ak7604.active(c) }.getOrDefault(false)
            if (akRetry) {
                akFlatRetry = now + 30000
            }
            if ((!empty || akRetry) && flatWanted(c)) {
                val params = p.copy()
                pushPool.execute {
                    runCatching {
                        if (Ak7604.active(c)) {
                            if (!Ak7604.isFlat(c) || Ak7604.failed() || Ak7604.verify() > 0) {
                                Ak7604.pushFlat(c)
                            }
                        } else {
                            sentK.clear()
                            pushFlat(c, params)
                        }
                    }
                }
            }
        }
        // A long gap between ticks means the device slept: schedule extra passes.
        if (lastTick != 0L && now - lastTick > 20000L) {
            due.add(now + 3000)
            due.add(now + 15000)
        }
        lastTick = now
        // before must be null and checking false, so at most one check is queued or running at a
        // time.
        if (p.enabled && p.huDelay && before == null && !checking && !Remote.isClient()) {
            // This branch and the one above differ on huDelay, so each due moment is consumed by
            // only one of them.
            val hit = due.headSet(now, true)
            val fired = hit.isNotEmpty()
            hit.clear()
            val periodic = now >= nextPer
            if (periodic) {
                nextPer = now + 60000
            }
            val scheduled = periodic || TwDsp.drift
            val stuck = pending || FytDsp.pending || Ak7604.failed()
            if (!stuck) {
                retries = 0
            }
            val retry = stuck && now >= retryAt
            if (fired || scheduled || retry) {
                if (retry) {
                    retries++
                    retryAt = now + if (retries > 4) 120000 else 15000
                }
                // Set on the tick thread before queuing, so a tick arriving before the check
                // starts cannot queue a second one.
                checking = true
                val params = p.copy()
                pushPool.execute {
                    try {
                        // Only a fired moment or a retry gets a full check; a periodic or drift
                        // pass stays light.
                        check(c, params, fired || retry)
                    } catch (_: Throwable) {
                    }
                    // Reached even when check throws, because every Throwable is caught above.
                    checking = false
                }
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun check(c: Context, q: Params, full: Boolean): Int {
        if (Remote.isClient()) return 0
        if (Ak7604.active(c)) {
            if (full) {
                val bad = runCatching { Ak7604.verify() }.getOrDefault(0)
                if (bad > 0 || Ak7604.failed()) {
                    Ak7604.push(c, q)
                }
                return bad
            }
            return 0
        }
        if (FytDsp.on(c) && full) {
            FytDsp.pending = false
            FytDsp.pushNow(c, q)
        }
        // TwDsp adds nothing to the count on a full check; on a light one it adds 1 when heal
        // returns true.
        var diverged = if (full && TwDsp.engaged(c)) {
            if (TwDsp.differs() == null) {
                TwDsp.resend()
                TwDsp.pushNow(c, q)
            } else {
                TwDsp.heal(c, q)
            }
            0
        } else if (TwDsp.engaged(c) && (TwDsp.drift || !full) && TwDsp.heal(c, q) {
                runCatching { !dspPackages(c).contains(foreground()) }.getOrDefault(true) && !flap("tw")
            }
        ) {
            1
        } else {
            0
        }
        val want = desired(c, q)
        if (want.isEmpty()) return 0
        val have = readMany(c, want.keys)
        val off = want.filter { (k, v) ->
            val cur = have[k]
            // A key whose value could not be read (null) is never counted as off.
            cur != null && !same(cur, v)
        }
        // Leave the values alone while a DSP app is in the foreground.
        if (off.isNotEmpty() && runCatching { dspPackages(c).contains(foreground()) }.getOrDefault(false)) {
            return 0
        }
        for (k in off.keys) {
            // A key re-sent 3 times in 10 minutes stops counting and keeps its sentK entry.
            if (!flap(k)) {
                sentK.remove(k)
                diverged++
            }
        }
        if (diverged > 0) {
            Engine.note("DSP магнитолы: сверка — разошлось $diverged, досылаю")
        }
        // pending alone forces a resend even when nothing diverged.
        if (diverged > 0 || pending) {
            send(c, want)
        }
        return diverged
    }

    private fun same(a: String, b: String): Boolean {
        val x = a.trim()
        val y = b.trim()
        if (x == y) return true
        val dx = x.toDoubleOrNull()
        val dy = y.toDoubleOrNull()
        // Numbers compare with a tolerance, so "1" and "1.0" are equal.
        return dx != null && dy != null && Math.abs(dx - dy) < 1e-06
    }

    /** True once [k] was re-sent 3 times within the last 10 minutes. */
    private fun flap(k: String): Boolean {
        // Wall-clock time, so a clock change shifts the window. A true result records no hit, so
        // the key frees up 10 minutes after its oldest hit.
        val now = System.currentTimeMillis()
        val hits = flaps.getOrPut(k) { Collections.synchronizedList(ArrayList()) }
        synchronized(hits) {
            hits.removeAll { now - it > 600000L }
            if (hits.size < 3) {
                hits.add(now)
                return false
            }
        }
        return true
    }

    @Throws(IOException::class)
    fun readMany(c: Context, keys: Collection<String>): Map<String, String?> {
        val out = HashMap<String, String?>()
        val shell = keys.filter { it.startsWith("settings/") || it.startsWith("prop/") }
        if (shell.isNotEmpty()) {
            // One shell call for all keys; each answer is preceded by an "@@<index>" marker line.
            val cmd = StringBuilder()
            shell.forEachIndexed { i, k ->
                cmd.append("echo @@$i; ")
                if (k.startsWith("settings/")) {
                    // Keys must be "settings/<ns>/<name>"; without a second '/' the destructuring
                    // throws.
                    val (ns, name) = k.removePrefix("settings/").split('/', limit = 2)
                    // Only letters of the namespace reach the command, and quotes are stripped
                    // from names, so each name stays one quoted word.
                    val table = ns.filter { it.isLetter() }
                    cmd.append("settings get $table '${name.replace("'", "")}'; ")
                } else {
                    cmd.append("getprop '${k.removePrefix("prop/").replace("'", "")}'; ")
                }
            }
            val raw = sh(cmd.toString())
            // On "ERR" no shell key is put in the result: absent, not null.
            if (!raw.startsWith("ERR")) {
                var idx = -1
                val buf = StringBuilder()
                fun flush() {
                    if (idx >= 0 && idx < shell.size) {
                        val v = buf.toString().trim()
                        // An empty or "null" answer maps to null.
                        out[shell[idx]] = if (v.isEmpty() || v == "null") null else v
                    }
                }
                for (line in raw.lines()) {
                    val m = Regex("^@@(\\d+)$").find(line.trim())
                    if (m != null) {
                        flush()
                        idx = m.groupValues[1].toInt()
                        buf.setLength(0)
                        continue
                    }
                    // Lines before the first marker are dropped.
                    if (idx >= 0) {
                        buf.append(line)
                        buf.append('\n')
                    }
                }
                flush()
            }
        }
        if (keys.any { it.startsWith("tw/") }) {
            val regs = TwDsp.readRegs()
            for (k in keys) {
                if (k.startsWith("tw/")) {
                    // "tw/<index>" gives the register as an unsigned byte, e.g. -1 becomes "255";
                    // a bad index or no registers gives null.
                    out[k] = k.removePrefix("tw/").toIntOrNull()
                        ?.let { regs?.getOrNull(it) }
                        ?.let { (it.toInt() and 0xff).toString() }
                }
            }
        }
        if (keys.any { it.startsWith("mix/") }) {
            val mix = mixer()
            for (k in keys) {
                if (k.startsWith("mix/")) {
                    out[k] = mix[k.removePrefix("mix/")]
                }
            }
        }
        for (k in keys) {
            if (k.startsWith("param/")) {
                out[k] = readParam(c, k.removePrefix("param/"))
            }
        }
        return out
    }

    fun forget(c: Context) {
        prefs(c).edit().remove("knobs").apply()
        kindCache = null
    }
}
