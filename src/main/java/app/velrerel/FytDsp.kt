package app.velrerel

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/** Per-channel delay (and optionally level) in the DSP of FYT head units, written through the
 *  head unit service. Every write is confirmed by its echo; a write that is not confirmed
 *  restores the stock values read before our first write and switches the feature off. */
object FytDsp {

    const val CHIP_AK7604 = 11
    const val C_DLY = 32       // write: delay of a channel
    const val C_GAIN = 53      // write: level of a channel, 0..16
    const val C_INDEP = 55     // write: 0 = channel levels separate from balance
    const val MS_MAX = 8.0
    const val U_CHIP = 1
    const val U_DLY = 34       // echo: delay of a channel
    const val U_FIELD = 32
    const val U_GAIN = 53      // echo: level of a channel
    const val U_INDEP = 55     // echo: 0 = levels separate, 1 = levels from balance
    const val U_MODE = 33
    const val U_STEREO = 64    // 1 = delays enabled

    /** Channel codes in the order of DspLearn.CH. */
    val CHC = intArrayOf(0x11000, 0x12000, 0x21000, 0x22000)

    /**
     * Echoes for all six codes are stored, but the checks only read the four in CHC.
     */
    private val CHANNEL_SET = setOf(0x10000, 0x11000, 0x12000, 0x20000, 0x21000, 0x22000)

    val WATCH = intArrayOf(U_DLY, U_GAIN, U_INDEP, U_STEREO, U_FIELD, U_MODE)

    class Prof(val name: String, val max: Int, val levels: Boolean) {
        /** Chip steps per millisecond: max covers 8 ms. */
        val perMs get() = max / 8.0
    }

    /** On a remote client the profile comes from the host's state. */
    fun prof(): Prof? =
        if (Remote.isClient()) Dev.ho("fyt").optJSONObject("pf")
            ?.let { Prof(it.optString("n"), it.optInt("max"), it.optBoolean("lv")) }
        else profHere()

    private fun profHere(): Prof? = when (chip) {
        // All state starts at −1, so there is no profile until the chip, field, mode or stereo
        // echoes arrive.
        6 -> if (field == 1 && mode == 0) Prof("ADI (C32107)", 100, false) else null
        10 -> if (mode == 1) Prof("ADI (C32107S)", 160, false) else null
        11 -> if (stereo == 1) Prof("AK7604", 100, true) else null
        else -> null                                                 // unknown chip — no profile
    }

    private val lock = Object()
    @Volatile var chip: Int = -1
    @Volatile var indep: Int = -1
    @Volatile var stereo: Int = -1
    @Volatile var field: Int = -1
    @Volatile var mode: Int = -1
    val dly = ConcurrentHashMap<Int, Int>()

    /** Last echoed level per channel code. */
    val gain = ConcurrentHashMap<Int, Int>()

    /** When set, used instead of the head unit service to send commands. */
    @Volatile var tx: ((Int, IntArray) -> Boolean)? = null

    private fun send(code: Int, vararg a: Int): Boolean {
        // When tx is set, the head unit service is never called.
        tx?.let { return it(code, a) }
        return HeadUnit.Fyt.cmd(code, *a)
    }

    fun onUpdate(code: Int, ints: IntArray) {
        when (code) {
            U_GAIN -> if (ints.size >= 2 && ints[0] in CHANNEL_SET)
                // Inside the window set by subscribing(), a level echo is stored inverted: a
                // reported 3 is kept as 13. After the window, echoes are stored as they arrive.
                gain[ints[0]] = if (System.currentTimeMillis() < flushUntil) 16 - ints[1] else ints[1]
            U_INDEP -> ints.getOrNull(0)?.let { indep = it }
            U_STEREO -> ints.getOrNull(0)?.let { stereo = it }
            U_CHIP -> ints.getOrNull(0)?.let { chip = it }
            U_FIELD -> if (ints.size == 1) field = ints[0]
            U_MODE -> if (ints.size == 1) mode = ints[0]
            U_DLY -> if (ints.size >= 2 && ints[0] in CHANNEL_SET) dly[ints[0]] = ints[1]
            else -> return   // unknown code — we don't wake the waiters
        }
        // Any handled echo wakes every waiter, each of which re-checks its own condition.
        synchronized(lock) { lock.notifyAll() }
    }

    /** Level echoes arriving within 1.5 s after subscribing are read as 16 − value. */
    fun subscribing() { flushUntil = System.currentTimeMillis() + 1500 }

    /** Waits up to echoMs for the chip's echo to satisfy the check. */
    private fun await(check: () -> Boolean): Boolean {
        val t = System.currentTimeMillis()
        synchronized(lock) {
            while (!check()) {
                val left = echoMs - (System.currentTimeMillis() - t)
                if (left <= 0) return false
                // The wait is capped at 50 ms, so the check is re-run even if no notify comes. The
                // loop also absorbs spurious wakeups.
                lock.wait(minOf(left, 50L))
            }
            return true
        }
    }

    @Volatile var echoMs = 900L
    @Volatile var flushUntil = 0L

    /** Delays are usable when the chip is known and every channel reported a delay within range. */
    fun canDelay(): Boolean = if (Remote.isClient())
        Dev.ho("fyt").optBoolean("canD")
    else prof()?.let { p -> CHC.all { val c = dly[it] ?: -1; c in 0..p.max } } ?: false

    /** Levels additionally need a profile with levels, a known INDEP state and all levels in 0..16. */
    fun canGain(): Boolean {
        if (Remote.isClient()) return Dev.ho("fyt").optBoolean("canG")
        // A missing level counts as −1 and blocks levels.
        return canDelay() && prof()?.levels == true && indep in 0..1 &&
            CHC.all { val g = gain[it] ?: -1; g in 0..16 }
    }

    private fun prefs(c: Context) = c.getSharedPreferences("fytdsp", Context.MODE_PRIVATE)
    /** The user's wish, kept regardless of whether the chip accepted it. */
    fun wanted(c: Context) = if (Remote.isClient()) Dev.ho("fyt").optBoolean("want")
        else prefs(c).getBoolean("on", false)
    fun on(c: Context) = if (Remote.isClient()) Dev.ho("fyt").optBoolean("on")
        else wanted(c) && canDelay() && !prefs(c).getBoolean("bad", false)
    /** Separate per-channel levels, switched on top of the delays. */
    fun lvlWanted(c: Context) = if (Remote.isClient()) Dev.ho("fyt").optBoolean("lvl")
        else prefs(c).getBoolean("lvl", false)
    fun lvlOn(c: Context): Boolean = on(c) && lvlWanted(c) && canGain()

    /** Failure code ("dly<n>", "lvl<n>", "indep") → text for the user. */
    fun whyText(code: String): String {
        val ch = code.drop(3).toIntOrNull()?.let { L.t(DspLearn.CH.getOrNull(it) ?: "?") } ?: ""
        return when {
            code.startsWith("dly") -> "${L.t("магнитола не подтвердила задержку канала")} $ch"
            code.startsWith("lvl") -> "${L.t("магнитола не подтвердила уровень канала")} $ch"
            else -> L.t("магнитола не перешла на уровни каналов отдельно от баланса")
        }
    }
    fun badWhy(c: Context): String? = if (Remote.isClient()) Dev.ho("fyt").optString("bad").takeIf { it.isNotEmpty() }
        else if (prefs(c).getBoolean("bad", false)) whyText(prefs(c).getString("why", "") ?: "") else null

    /**
     * Clearing bad lets a user who switches the feature on again retry after a failure. resend
     * forces every value to be written once more.
     */
    fun setOn(c: Context, on: Boolean) { prefs(c).edit().putBoolean("on", on).remove("bad").remove("why").apply(); resend() }
    fun setLvl(c: Context, on: Boolean) { prefs(c).edit().putBoolean("lvl", on).apply(); resend() }
    /** Forget what was sent, so the next push writes everything again. */
    fun resend() { sentD.fill(null); sentG.fill(null) }
    /** 60 ms debounce on a single worker thread: only the latest params get written. */
    private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "cs-fyt").apply { isDaemon = true } }
    private val pend = AtomicReference<Params?>(null)

    /** Only the host writes to the chip; a remote client returns at once. */
    fun push(c: Context, p: Params) {
        if (Remote.isClient()) return
        // Only a push that finds nothing pending schedules a task. Later pushes within the 60 ms
        // only replace the pending params, and the task writes whichever arrived last.
        if (pend.getAndSet(p.copy()) != null) return
        // Exceptions end up in lastPush instead of stopping the worker.
        pool.execute { Thread.sleep(60); pend.getAndSet(null)?.let { try { apply(c, it) } catch (e: Throwable) { lastPush = "✖ ${e.message}" } } }
    }

    /** Writes synchronously. */
    fun pushNow(c: Context, p: Params) = apply(c, p)

    /** dB relative to the loudest corner → chip level: 3 dB per step, 8 = loudest, 1 = lowest, 0 = silent. */
    fun step(db: Double, quiet: Boolean): Int =
        if (quiet) 0 else (Math.round(db / 3.0).toInt() + 8).coerceIn(1, 8)

    @Volatile var lastPush = ""; @Volatile var over = false

    fun describe(): String {
        fun tr(s: String) = L.t(s)
        val dev = "${tr("драйвер")}=${if (chip<0) "?" else chip}${prof()?.let { " (${it.name})" } ?: ""}"
        val fld = "${tr("поле")}=$field"; val m = "${tr("режим")}=$mode"
        val mp = "${tr("задержки")}=${CHC.joinToString(",") { dly[it]?.toString() ?: "?" }}"
        val gg = "${tr("уровни")}=${CHC.joinToString(",") { gain[it]?.toString() ?: "?" }}"
        val ip = "${tr("уровни отдельно")}=${when(indep){0->tr("да");1->tr("нет (от баланса)");else->"?"}}"
        val st = "${tr("задержки включены")}=${when(stereo){1->tr("да");0->tr("нет");else->"?"}}"
        val cna = tr(if (canDelay()) "задержки чипом можно" else "задержки чипом — нет")
        return "FYT: $dev · $fld · $m · $mp · $gg · $ip · $st → $cna"
    }

    /** Values sent per channel; verify compares them with the echoes. */
    private val sentD = arrayOfNulls<Int>(4)
    private val sentG = arrayOfNulls<Int>(4)
    @Volatile var pending = false   // a send failed; the next verify pushes again

    /**
     * apply and restoreNow both synchronize on FytDsp itself. await waits on the separate lock, so
     * onUpdate can still wake it while a write holds this monitor.
     */
    @Synchronized private fun apply(c: Context, p: Params) {
        if (!on(c)) return
        val pr = prof() ?: return                    // we don't know the chip — don't touch it
        saveStock(c)                                // once, before our first write
        // The 0.04 ms margin keeps rounding noise from being reported as truncation.
        val m = p.finalMs4(); over = m.any { it > MS_MAX + 0.04 }
        // Delays first.
        for (w in 0..3) {
            // For example, 2.5 ms with max 100 gives perMs 12.5, so 31.25 rounds to 31. With max
            // 160 it gives 50. Values past 8 ms are clamped to max.
            val code = (Math.round(m[w] * pr.perMs)).toInt().coerceIn(0, pr.max)
            val k = CHC[w]
            // A value the chip already echoes is not rewritten but still recorded, so verify keeps
            // watching it.
            if (dly[k] != code) {
                // A failed send is not a chip rejection, so the feature stays on. Verify pushes
                // again later.
                if (!send(C_DLY, k, code)) { pending = true; lastPush = "✖ ${L.t("служба FYT не отвечает — отправлю, когда подключится")}"; return }
                if (!await { dly[k] == code }) {   // one retry
                    // The retry's send result is ignored; only the echo decides.
                    send(C_DLY, k, code)
                    if (!await { dly[k] == code }) { fail(c, "dly$w"); return }
                }
                // Marks the chip as changed only after the echo confirmed the write.
                sentD[w] = code; touch(c)
            } else sentD[w] = code
        }
        // Levels need INDEP=0 (levels separate from balance).
        if (lvlOn(c)) {
            if (indep != 0) {
                if (!send(C_INDEP, 0)) { pending = true; lastPush = "✖ ${L.t("служба FYT не отвечает — отправлю, когда подключится")}"; return }
                if (!await { indep == 0 }) { fail(c, "indep"); return }
                // tI records that INDEP was changed by us, so restore knows to undo it.
                touch(c); prefs(c).edit().putBoolean("tI", true).apply()   // we switched INDEP ourselves
            }
            // Clamping at 0 means corners all at −6 dB step down to 6 rather than being lifted to
            // 8.
            val max = p.corners.maxOf { it.db }.coerceAtLeast(0.0)
            for (w in 0..3) {
                val cn = p.corners[w]; val k = CHC[w]
                // The loudest corner gets the top step, others go down by their difference; muted or not solo → silent.
                val g = step(cn.db - max, cn.mute || (p.solo in 0..3 && p.solo != w))
                if (gain[k] != g) {
                    if (!send(C_GAIN, k, g)) { pending = true; lastPush = "✖ ${L.t("служба FYT не отвечает — отправлю, когда подключится")}"; return }
                    if (!await { gain[k] == g }) { send(C_GAIN, k, g)   // one retry
                        if (!await { gain[k] == g }) { fail(c, "lvl$w"); return } }
                    sentG[w] = g; touch(c)
                } else sentG[w] = g
            }
        } else if (prefs(c).getBoolean("tI", false)) restoreLevels(c)  // levels switched off — back to stock
        // Cleared only once every delay and level write was confirmed.
        pending = false
        // One line: the delays as the chip echoed them.
        lastPush = "✔ ${L.t("в чипе")} ${pr.name}: " + (0..3).joinToString(" · ") { w ->
            "${L.t(DspLearn.CH[w])} ${"%.2f".format(Locale.US, (dly[CHC[w]] ?: 0) / pr.perMs)} ${L.t("мс")}" } +
            (if (over) " · ${L.t("урезано до 8 мс")}" else "")
    }

    /** Marks that we actually wrote to the chip, so restore has something to undo. */
    private fun touch(c: Context) { if (!prefs(c).getBoolean("t", false)) prefs(c).edit().putBoolean("t", true).apply() }

    /** Rejected or silent write → mark bad, restore stock and switch off. No retries. */
    private fun fail(c: Context, why: String) {
        lastPush = "✖ ${whyText(why)} — ${L.t("вернул как было и выключил")}"
        prefs(c).edit().putBoolean("bad", true).putString("why", why).apply()
        restoreNow(c); Engine.note("FYT: $why — эксперимент выключен")
        // Tell the UI the feature went off.
        runCatching { Handler(Looper.getMainLooper()).post { runCatching { Engine.changed(false) } } }
    }

    /** Saves the chip's own values before our first write. */
    private fun saveStock(c: Context) {
        // Stock is removed by restoreNow, so the next enable saves the chip's values at that time.
        if (prefs(c).contains("stock")) return   // already saved — don't overwrite with our values
        // Levels are saved only if all four were reported.
        val o = JSONObject().put("d", JSONArray(CHC.map { dly[it] ?: 0 })).put("i", indep)
        if (CHC.all { gain.containsKey(it) }) o.put("g", JSONArray(CHC.map { gain[it] }))
        prefs(c).edit().putString("stock", o.toString()).apply()
    }
    private fun stock(c: Context): JSONObject? = prefs(c).getString("stock", null)?.let {
        runCatching { JSONObject(it) }.getOrNull()
    }

    /** Stock had INDEP=0 → write the saved levels back; otherwise return INDEP to 1. */
    private fun restoreLevels(c: Context) {
        val sc = stock(c)
        // A missing stock or a missing INDEP value is treated as 1, so only INDEP is reset.
        if ((sc?.optInt("i", 1) ?: 1) == 0) {
            // If stock has no levels, nothing is written here.
            sc?.optJSONArray("g")?.let { g -> for (w in 0..3) send(C_GAIN, CHC[w], g.getInt(w).coerceIn(0, 16)) }
        } else send(C_INDEP, 1)
        sentG.fill(null); prefs(c).edit().remove("tI").apply()
    }

    /** Writes stock back, only if we wrote something before. */
    fun restore(c: Context) {
        // Nothing is sent unless a confirmed write happened since stock was saved.
        if (Remote.isClient() || !prefs(c).getBoolean("t", false)) return
        pool.execute { try { restoreNow(c) } catch (_: Throwable) {} }
    }

    @Synchronized private fun restoreNow(c: Context) {
        // Without a profile, saved delays are clamped to 100.
        val sc = stock(c); val mx = prof()?.max ?: 100
        var ok = true
        sc?.optJSONArray("d")?.let { for (w in 0..3) { val v = it.getInt(w).coerceIn(0, mx)
            if (dly[CHC[w]] != v) ok = send(C_DLY, CHC[w], v) && ok } }
        // Levels: when we switched INDEP ourselves, or stock had INDEP=1 and the chip is now at 0.
        if (prefs(c).getBoolean("tI", false) ||
            (sc?.optInt("i", 1) == 1 && indep == 0))
            restoreLevels(c)
        resend()
        if (!ok) { Engine.note("FYT: задержки вернуть не удалось"); return }
        // After this, a later apply treats the chip's current values as stock.
        prefs(c).edit().remove("t").remove("tI").remove("stock").apply()
        Engine.note("FYT: заводские задержки возвращены")
    }

    /** Compares the sent values with the chip's echoes; anything changed (or a pending send)
     *  is pushed again. Returns how many values were found changed. */
    fun verify(c: Context, p: Params): Int {
        if (!on(c)) return 0
        var fix = 0
        for (w in 0..3) { val s = sentD[w] ?: continue; if (dly[CHC[w]] != s) { sentD[w] = null; fix++ } }   // forgotten → resent below
        if (lvlOn(c)) {
            // If INDEP drifted off 0, all levels are forgotten and this counts as one change.
            if (indep != 0) { if (sentG.any { it != null }) { sentG.fill(null); fix++ } }     // INDEP left 0: all levels must be written again
            else for (w in 0..3) { val s = sentG[w] ?: continue; if (gain[CHC[w]] != s) { sentG[w] = null; fix++ } } }
        // This writes synchronously on the caller's thread.
        if (fix > 0 || pending) pushNow(c, p)
        return fix
    }

    /** Takes the chip's current delays into the params as manual delays. */
    fun importTo(p: Params): Boolean {
        val pr = prof() ?: return false
        if (!canDelay()) return false
        // For example, code 31 with perMs 12.5 imports as 2.48 ms.
        for (w in 0..3) p.corners[w].ms = (dly[CHC[w]] ?: 0) / pr.perMs
        p.delaySrc = "manual"
        return true
    }
}
