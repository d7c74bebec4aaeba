package app.velrerel

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-state facts with one read surface for both modes.
 *
 *   - CLIENT mode: values are read leniently (`optString` / `optBoolean` / `optInt`) from
 *     [Remote.hostCaps], so missing keys fall back to safe defaults.
 *   - HOST mode: values are read locally, guarded with runCatching where a read may throw.
 *
 * [collect] builds the JSON that a host ships to its clients.
 */
object Dev {

    /**
     * One shared instance is returned by every empty-bag read.
     */
    private val EMPTY = JSONObject()

    /** Host capability bag. In client mode the fetched caps (EMPTY if the host hasn't
     *  answered yet); in host mode null, so reads fall through to the local path. */
    fun h(): JSONObject? =
        if (Remote.isClient()) (Remote.hostCaps ?: EMPTY) else null

    /** True on a client, where every fact below is read from the host's caps. */
    val remote: Boolean get() = Remote.isClient()

    // ----- leaf accessors: caps bag first, local path second -----

    fun hb(k: String): Boolean = h()?.optBoolean(k) ?: false

    /**
     * This gives "" both for a missing key and in host mode. There is no local path.
     */
    fun hs(k: String): String = h()?.optString(k) ?: ""

    fun ho(k: String): JSONObject = h()?.optJSONObject(k) ?: EMPTY

    /** Read [k] from the caps bag; in host mode run [local] instead, fully guarded. */
    private inline fun boolWithFallback(k: String, local: () -> Boolean): Boolean {
        // h() is read once so the choice of path cannot change partway through the call.
        val h = h()
        // Host mode turns any exception from local into false. Client mode turns a missing key
        // into false.
        return if (h == null) runCatching { local() }.getOrDefault(false) else h.optBoolean(k)
    }

    // ----- device-state facts (client: caps slice, host: guarded local) -----

    val loop: Boolean get() = boolWithFallback("loop") { ShizukuBridge.looping }

    fun shzInstalled(): Boolean = boolWithFallback("shzI") { ShizukuBridge.installed() }

    fun shzRunning(): Boolean = boolWithFallback("shzR") { ShizukuBridge.running() }

    fun shzGranted(): Boolean = boolWithFallback("shzG") { ShizukuBridge.granted() }

    /** Shizuku state short text and its kind. */
    fun shzState(): Pair<String, Int> {
        val h = h()
        // With no answer yet, this shows the fallback text and kind 2.
        if (h != null) return h.optString("shzS", "нет связи") to h.optInt("shzK", 2)
        return ShizukuBridge.state()
    }

    fun getHold(): Boolean = boolWithFallback("hold") { ShizukuBridge.hold }

    /**
     * A client defaults to 32 when the host sent no bits.
     */
    fun bits(): Int = h()?.optInt("bits", 32) ?: ShizukuBridge.bits()

    val capture: Boolean get() = boolWithFallback("cap") { Engine.captureOn }

    /**
     * The player is read once, so the null check and the playing flag refer to the same object.
     */
    val playing: Boolean get() = boolWithFallback("ply") {
        val p = Engine.player
        p != null && p.playing
    }

    val proj: Boolean get() = boolWithFallback("proj") { Engine.projection != null }

    /** Null = root state unknown. Caps reads tolerate absence; the local path is [Root]. */
    val root: Boolean?
        get() {
            val h = h()
            // The has() check keeps a missing key from reading as false; without it, unknown would
            // become "no root".
            if (h != null) return if (h.has("root")) h.optBoolean("root") else null
            return Root.known
        }

    fun rootShz(): Boolean = boolWithFallback("rootS") { Root.shizukuRoot() }

    fun rootMaybe(): Boolean = boolWithFallback("rootM") { Root.maybe() }

    fun hasGlobal(): Boolean = boolWithFallback("glob") { SessionFx.hasGlobal() }

    /**
     * A client reads 0 when the key is absent.
     */
    fun sessions(): Int = h()?.optInt("ses") ?: SessionFx.sessions().size

    fun dump(c: Context): Boolean = boolWithFallback("dump") { Sessions.hasDump(c) }

    /**
     * A client reads "" when the key is absent, and never reads the local value.
     */
    fun lastGrant(): String = h()?.optString("lastG") ?: ShizukuBridge.lastGrant

    val loopBad: Boolean get() = boolWithFallback("lpBad") { Engine.p.loopBad }

    val submixBad: Boolean get() = boolWithFallback("sxBad") { Engine.p.submixBad }

    // ----- adaptive-DSP learner facts -----

    fun pendWhy(): Int = h()?.optInt("pendW") ?: DspLearn.pendingWhy

    fun pendNames(): String = h()?.optString("pendN") ?: DspLearn.pendingNames

    fun found(c: Context): Boolean = boolWithFallback("found") { foundHere(c) }

    /** Local check whether a DSP is present on this unit; the fallback [found] uses. */
    private fun foundHere(c: Context): Boolean {
        if (runCatching { Ak7604.present(c) || Ak7604.active(c) }.getOrDefault(false)) return true
        // A single non-null delay knob is enough to count as found.
        for (k in DspLearn.delayKnobs(c)) if (k != null) return true
        if (runCatching { HeadUnit.Fyt.canUse() }.getOrDefault(false)) return true
        return false
    }

    // ----- app pickers -----

    /**
     * The availability pairs for the app picker, client mode only. Built from the host-shipped
     * `apps` array, or from the forced stand-ins when the host shipped none. Null in host mode.
     */
    fun apps(): List<Pair<String, String>>? {
        val h = h() ?: return null
        // With no apps array, each forced id stands as both package and label.
        val arr = h.optJSONArray("apps") ?: return Engine.p.forced.map { it to it }
        val out = ArrayList<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            // Rows that are not arrays are skipped, and missing cells read as "".
            val row = arr.optJSONArray(i) ?: continue
            out += row.optString(0) to row.optString(1)
        }
        return out
    }

    /**
     * Resolve the installed music/voice packages: a fixed list of known players, everything
     * answering the APP_MUSIC category, and the forced packages. Fully guarded; the result is
     * folded into a LinkedHashMap so the order stays stable.
     */
    fun musicApps(c: Context, p: Params): List<Pair<String, String>> {
        val known = listOf(
            "com.spotify.music", "ru.yandex.music", "com.vkontakte.android", "com.uma.musicvk",
            "com.google.android.apps.youtube.music", "com.google.android.youtube", "deezer.android.app",
            "com.soundcloud.android", "com.apple.android.music", "com.aspiro.tidal",
            "com.zvooq.openplay", "com.maxmpz.audioplayer", "com.aimp.player", "ru.mts.music.android",
            "com.amazon.mp3", "org.telegram.messenger",
        )
        val pm = c.packageManager
        val apps = LinkedHashMap<String, String>()
        for (id in known) {
            runCatching {
                // getApplicationInfo throws for a package that is not installed, and runCatching
                // skips it.
                val label = pm.getApplicationLabel(pm.getApplicationInfo(id, 0)).toString()
                apps[id] = label
            }
        }
        runCatching {
            // An explicit package query (MAIN+MUSIC category) - needs QUERY_ALL_PACKAGES or
            // <queries>. Without it the result is filtered and only the explicit probes above
            // resolve.
            val q = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC)
            for (ri: ResolveInfo in pm.queryIntentActivities(q, 0)) {
                val id = ri.activityInfo.packageName
                val label = ri.loadLabel(pm).toString()
                // A package already probed keeps its first position in the map but gets this
                // label.
                apps[id] = label
            }
        }
        // Forced packages are only added when nothing above found them, and they use the package
        // id as their label.
        for (id in p.forced) if (id !in apps) apps[id] = id
        return apps.toList()
    }

    // ----- Quad-way verdict -----

    /** The host's verdict line and its kind; null in host mode. */
    fun quadVerdict(): Pair<String, Int>? {
        val h = h()
        if (h != null) return h.optString("qV", "Проверка 4 каналов — на экране магнитолы (Настройки → «4 канала»).") to
                h.optInt("qK", 2)
        return null
    }

    /** The id of the way the host measured as "ok", or null when there is none. */
    fun quadOkId(): String? {
        val h = h()
        if (h != null) {
            val id = h.optString("qOk")
            // An empty id, which collect sends when no way passed, is treated as none.
            if (id.isNotEmpty()) return id
        }
        return null
    }

    // ----- main collector -----

    fun collect(c: Context, p: Params): JSONObject {
        val j = JSONObject()
        // This is read once and reused for the chip name and to gate the xo and akLast keys.
        val hasAk = runCatching { Ak7604.active(c) }.getOrDefault(false)
        val chips = runCatching { DspLearn.chipKinds(c) }.getOrDefault(emptySet())
        j.put("ak", hasAk)
            .put("kinds", JSONArray(chips.toList()))
            .put("dly", p.huDly)
            .put("hd", p.huDelay)
            .put("dir", p.direct)
            .put("mode", p.mode.name)
        // An empty string is still put here, because only null omits the key.
        collectPut(j, "chip") {
            when {
                hasAk -> "AK7604"
                // A negative knownChip means no known chip, so the Topway branch is skipped.
                TwDsp.present() && TwDsp.knownChip(c) >= 0 -> "Topway ${TwDsp.chipName(TwDsp.knownChip(c))}"
                chips.isNotEmpty() -> L.t("выученный")
                else -> ""
            }
        }
        // A null versionName leaves the key out.
        collectPut(j, "ver") { c.packageManager.getPackageInfo(c.packageName, 0).versionName }
        collectPut(j, "akP") { Ak7604.present(c) }
        collectPut(j, "akK") { Ak7604.known(c) }
        collectPut(j, "akR") { Ak7604.reachable() }
        collectPut(j, "akV") { Ak7604.viaShizuku() }
        if (hasAk) {
            collectPut(j, "xo") { Ak7604.xoverInfo() }
            collectPut(j, "akLast") { Ak7604.lastPush }
        }
        // This only records whether each delay knob exists, as one boolean per slot.
        collectPut(j, "dk") { JSONArray(DspLearn.delayKnobs(c).map { it != null }) }
        collectPut(j, "kk") {
            val kk = JSONObject()
            for (k in listOf("lvl", "inv", "hp", "lp")) {
                kk.put(k, JSONArray(DspLearn.kindKnobs(c, k).map { it != null }))
            }
            kk
        }
        collectPut(j, "kn") { JSONArray(DspLearn.knobs(c).map { it.name }) }
        collectPut(j, "hw") {
            // the stored hardware switches of the knobs that have one
            val ui = c.getSharedPreferences("ui", Context.MODE_PRIVATE)
            val hw = JSONObject()
            for (k in DspLearn.knobs(c).filter { it.name in HuCtl.HW }) {
                // The pref key uses k.key, while the JSON key uses k.name.
                hw.put(k.name, ui.getBoolean("hw_${k.key}", false))
            }
            hw
        }
        collectPut(j, "ready") { DspLearn.ready() }
        collectPut(j, "done") { DspLearn.isDone(c) }
        collectPut(j, "found") { foundHere(c) }
        collectPut(j, "pendW") { DspLearn.pendingWhy }
        collectPut(j, "pendN") { DspLearn.pendingNames }
        // the head-unit audio control and its calibrated controls
        collectPut(j, "fyt") {
            val fyt = HeadUnit.Fyt
            val f = JSONObject()
            f.put("use", fyt.canUse()).put("act", fyt.active).put("cal", fyt.calibrated)
                .put("calg", fyt.calibrating).put("stOk", fyt.state.ok)
            f.put("canD", FytDsp.canDelay()).put("canG", FytDsp.canGain())
                .put("want", FytDsp.wanted(c)).put("on", FytDsp.on(c)).put("lvl", FytDsp.lvlWanted(c))
            f.put("over", FytDsp.over).put("last", FytDsp.lastPush)
            FytDsp.badWhy(c)?.let { f.put("bad", it) }
            FytDsp.prof()?.let { f.put("pf", JSONObject().put("n", it.name).put("max", it.max).put("lv", it.levels)) }
            // Controls are only listed once the unit is active and calibrated.
            if (fyt.active && fyt.calibrated) {
                val ctls = JSONArray()
                for (ct in fyt.ctls.filter { it.ok }) {
                    // Controls with no current value are left out.
                    val cur = ct.cur() ?: continue
                    ctls.put(JSONObject().put("k", ct.key).put("t", ct.title).put("min", ct.min).put("max", ct.max).put("v", cur))
                }
                f.put("ctls", ctls)
            }
            f
        }
        collectPut(j, "flat") { DspLearn.flatWanted(c) }
        // Topway DSP state
        collectPut(j, "tw") {
            val tw = JSONObject()
            val present = TwDsp.present()
            tw.put("p", present)
            if (present) {
                val chip = TwDsp.knownChip(c)
                tw.put("t", chip).put("w", TwDsp.wanted(c)).put("on", TwDsp.on(c))
                    .put("d", TwDsp.describe(c))
                TwDsp.badWhy(c)?.let { tw.put("bad", it) }
                if (chip >= 0) tw.put("max", TwDsp.maxDb(chip))
            }
            tw
        }
        // Shizuku state
        collectPut(j, "loop") { ShizukuBridge.looping }
        collectPut(j, "shzI") { ShizukuBridge.installed() }
        collectPut(j, "shzR") { ShizukuBridge.running() }
        collectPut(j, "shzG") { ShizukuBridge.granted() }
        collectPut(j, "shzS") { ShizukuBridge.state().first }
        collectPut(j, "shzK") { ShizukuBridge.state().second }
        collectPut(j, "hold") { ShizukuBridge.hold }
        collectPut(j, "bits") { ShizukuBridge.bits() }
        collectPut(j, "lastG") { ShizukuBridge.lastGrant }
        // live facts
        collectPut(j, "cap") { Engine.captureOn }
        collectPut(j, "ply") { val pl = Engine.player; pl != null && pl.playing }
        collectPut(j, "proj") { Engine.projection != null }
        // The root key is only written when the state is known, so otherwise a client's has("root")
        // check fails and it reads the root state as unknown (null).
        Root.known?.let { j.put("root", it) }
        collectPut(j, "rootS") { Root.shizukuRoot() }
        collectPut(j, "rootM") { Root.maybe() }
        collectPut(j, "glob") { SessionFx.hasGlobal() }
        collectPut(j, "ses") { SessionFx.sessions().size }
        collectPut(j, "dump") { Sessions.hasDump(c) }
        collectPut(j, "lpBad") { p.loopBad }
        collectPut(j, "sxBad") { p.submixBad }
        // id of the first way whose quad check came out "ok", or ""
        collectPut(j, "qOk") {
            // The empty string keeps the key present; quadOkId treats "" the same as no passing
            // way.
            Out.ways.firstOrNull { p.quadRes.optString(it.id) == "ok" }?.id ?: ""
        }
        // the quad panel's verdict, when the panel is open or a way passed
        val act: MainActivity? = NoCrash.act
        // This reads back the qOk value put just above, so the qOk step has to stay before it.
        if (act != null && (act.quadCl != null || j.optString("qOk").isNotEmpty()))
            // If this throws, qV and qK stay absent and the client shows its default verdict text
            // with kind 2.
            runCatching { act.quadVerdict().let { j.put("qV", it.first).put("qK", it.second) } }
        collectPut(j, "apps") { apps(c) }
        // These keys are only sent while sayN is positive.
        if (sayN > 0) j.put("sayN", sayN).put("sayT", sayT)
        return j
    }

    /** Run one collect() field fail-soft and only set its key when there is a value. */
    private inline fun collectPut(j: JSONObject, key: String, v: () -> Any?) {
        // Both a thrown read and a null value leave the key out, and the client's opt reads then
        // return their defaults.
        runCatching { v()?.let { j.put(key, it) } }
    }

    /** App picker pairs as JSON, cached for a minute. */
    private var appsC: JSONArray? = null
    private var appsAt = 0L

    private fun apps(c: Context): JSONArray {
        val now = System.currentTimeMillis()
        // The list is reused for 60 000 ms. One built at t is returned until t + 59 999.
        appsC?.let { if (now - appsAt < 60_000) return it }
        val arr = JSONArray()
        // This reads Engine.p, not the Params passed to collect.
        for ((pkg, label) in musicApps(c, Engine.p)) {
            arr.put(JSONArray().put(pkg).put(label))
        }
        appsC = arr; appsAt = now
        return arr
    }

    @Volatile var sayN = 0
    @Volatile var sayT = ""
}
