package app.velrerel

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Preset catalogue and the mixing of several presets into one [Params].
 */

object MasterPresets {

    // ─────────────────────── the presets ───────────────────────

    private val list: List<P>

    private val BASS_PRI: Set<String>
    private val PLACE_RANK: List<String>
    private val LIM_RANK: List<String>
    private val VOL: Set<String>

    // Average pulled halfway towards the value of largest magnitude, rounded to 0.1.
    private fun blendMixAny(list: List<Double>): Double {
        val a = list.average()
        val dev = list.maxByOrNull { abs(it) } ?: 0.0
        // Pulls the average halfway towards the largest magnitude: [1.0, 3.0] gives 2.0 + (3.0 -
        // 2.0) * 0.5 = 2.5, and [-4.0, 2.0] gives -2.5. An empty list averages to NaN, which
        // Math.round turns into 0.
        return Math.round((a + (dev - a) * 0.5) * 10) / 10.0
    }

    private fun hotLink(p: Params, sel: List<String>, parts: List<Params>) {
        // Returns when "ai_hotbass" is not selected, since indexOf gives -1.
        val h = parts.getOrNull(sel.indexOf("ai_hotbass")) ?: return
        h.lim.copyTo(p.lim); p.normOn = true
        p.normDown = h.normDown; p.normTarget = h.normTarget
        p.dynHead = maxOf(p.dynHead, h.dynHead)
        val others = parts.filter { it.bass.on }
        // The maximum includes the hot-bass part itself when its bass is on.
        val ob = others.maxOfOrNull { it.bass.boost } ?: h.bass.boost
        val osb = others.maxOfOrNull { it.bass.sub } ?: h.bass.sub
        p.bass.fromJson(h.bass.toJson()); p.bass.boost = ob; p.bass.sub = osb
        p.lim.bassFirst = true; p.lim.bassPri = true
    }

    fun mix(p: Params, sel: List<String>, sys: SystemFit.Sys? = null) {
        if (sel.any { isAi(it) }) { mixAny(p, sel, sys); return }
        // Unknown ids are dropped.
        val parts = sel.mapNotNull { id -> list.firstOrNull { it.id == id } }
        if (parts.isEmpty()) return
        if (p.softCeil() && !p.hp()) {
            parts.forEachIndexed { i, q -> if (i == 0) apply(p, q.id) else add(p, q.id) }
            if (parts.any { it.id in BASS_PRI }) bassPriority(p)
            p.masterP = sel.joinToString("+")
            return
        }
        // The snapshot is taken before any preset is applied, so each source in the budget starts
        // from the pre-mix state.
        val snap = p.toJson()
        apply(p, parts.last().id)
        if (parts.size == 1) return
        // tone: blend the curves
        if (parts.any { it.tone != null }) {
            p.toneOn = true
            val c = blendCurves(parts.mapNotNull { it.tone }, 4); c.copyInto(p.tone)
        } else p.toneOn = false
        // compressor: at least half carry one -> first style + highest-ranked place
        val comps = parts.mapNotNull { it.comp }
        // Two compressors out of four presets are enough.
        if (comps.isNotEmpty() && comps.size * 2 >= parts.size) {
            p.comp.preset(comps.first().first,
                PLACE_RANK.firstOrNull { r -> comps.any { it.second == r } } ?: comps.first().second)
        } else { p.comp.on = false; p.comp.style = ""; p.comp.place = "" }
        // limiter: first engaged preset in LIM_RANK order wins
        val lims = parts.map { it.lim }.filter { it != "off" }
        if (lims.isNotEmpty()) {
            p.lim.apply(LIM_RANK.firstOrNull { it in lims } ?: lims.first())
        } else { p.lim.on = false; p.lim.preset = "" }
        // Depends only on whether "safe" or "solid" is present, not on which limiter wins.
        p.bass.limOn = "safe" in lims || "solid" in lims
        // bass: full shelf character from the last preset that names a bass mode
        val bi = parts.lastOrNull { it.bass.isNotEmpty() }
        if (bi == null) p.bass.on = false else BassPresets.apply(p.bass, bi.bass)
        // loudness: blend
        p.smartLoud = true; p.ldEng = true
        p.smartLoudAmt = blendMix(parts.map { it.loud.first })
        p.ldBase = blendMix(parts.map { it.loud.second })
        // bass boost: average the frequencies, blend the gains
        val bbs = parts.mapNotNull { it.bb }
        if (bbs.isEmpty()) p.bbOn = false else {
            p.bbOn = true; p.bbHz = Math.round(bbs.map { it.first }.average())
            // Presets without a bass boost count as 0 dB in the gain blend, but the frequency
            // averages only presets that have one: 60 and 80 Hz give 70.
            p.bbDb = blendMix(parts.map { it.bb?.second ?: 0.0 }); p.bbW = 1; p.bbSmart = false
        }
        // virtual bass: blend once
        p.vBass = blendMix(parts.map { it.vb })
        // headroom: the largest stands (closed presets count half)
        var hr = if (parts.first().open) parts.first().head else parts.first().head * 0.5
        for (q in parts.drop(1)) hr = maxOf(hr, if (q.open) q.head else q.head * 0.5)
        p.dynHead = hr
        val open = parts.all { it.open }
        p.lim.bassFirst = !open; p.lim.bassPri = false; p.headKeep = open; p.headMan = false
        p.masterP = sel.joinToString("+")
        // bass-priority presets in the mix
        if (parts.any { it.id in BASS_PRI }) bassPriority(p)
        for (q in parts) deep(p, q)
        // Master budget: rebuild each source from the snapshot in this listen
        // context and let the master distribute the loudness among them.
        val ctx = parts.map { q ->
            Params().also { pp ->
                runCatching { pp.fromJson(snap) }
                // Each source is rebuilt in the live listen context, so all sources are measured
                // alike.
                if (pp.listen != p.listen) pp.listen = p.listen
                apply(pp, q.id)
            }
        }
        lowBudget(p, ctx)
        envelope(p, ctx)
        voiceGuard(p, ctx)
        budget(p, open)
        p.bassStack()
        engineFit(p)
    }

    // Average pulled halfway towards the value of largest magnitude, rounded to 0.1.
    private fun blendMix(list: List<Double>): Double {
        val a = list.average(); val dev = list.maxByOrNull { abs(it) } ?: 0.0
        return Math.round((a + (dev - a) * 0.5) * 10) / 10.0
    }

    /** Params as JSON without the volatile keys in [VOL]. */
    private fun js(p: Params): JSONObject = p.toJson().also { j ->
        VOL.forEach { j.remove(it) }
    }.let { JSONObject(it.toString()) }

    private fun key(p: Params): String = js(p).toString()

    /** True when the stored "after" state holds the live value for every key
     *  in the stored key list; without a key list the whole blobs must match. */
    private fun holds(r: SharedPreferences, p: Params): Boolean {
        val after = r.getString("after", null) ?: return false
        // With no stored key list, the whole blob without the volatile keys must match.
        val keys = r.getString("keys", null) ?: return after == key(p)
        val state = runCatching { JSONObject(after) }.getOrNull() ?: return false
        val arr = runCatching { JSONArray(keys) }.getOrNull() ?: return false
        val live = js(p)
        for (i in 0 until arr.length()) {
            val k = arr.getString(i)
            // Values are compared as strings, and a key missing on both sides counts as equal.
            if (state.opt(k)?.toString() != live.opt(k)?.toString()) return false
        }
        return true
    }

    /** JSON array of the keys whose values differ between [undo] and the live params. */
    private fun changed(undo: String?, p: Params): String {
        val now = js(p)
        val before = runCatching {
            // With no undo state, or unparsable JSON, the baseline is empty, so every live key
            // counts as changed.
            JSONObject(undo ?: "{}").also { o -> VOL.forEach { o.remove(it) } }
        }.getOrDefault(JSONObject())
        val diff = LinkedHashSet<String>()
        for (k in now.keys()) {
            if (now.opt(k)?.toString() != before.opt(k)?.toString()) diff.add(k)
        }
        for (k in before.keys()) {
            // Keys dropped from the live params also count as changed.
            if (!now.has(k)) diff.add(k)
        }
        return JSONArray(diff.toList()).toString()
    }

}
