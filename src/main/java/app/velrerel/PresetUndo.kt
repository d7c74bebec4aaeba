package app.velrerel

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * One applied preset is remembered per area (separate stores for the main engine and the HP engine). Every
 * applied preset REPLACES whatever was recorded, and it shows as applied while the state still matches it.
 * Undo restores the previous state. The record persists via prefs, so it survives restarts.
 *
 * The GOTCHA this fixes: you load a preset (pointing the undo at it), tweak something (changing it), then
 * load the next preset — your tweak is then LOST from the undo stack, so undoing wouldn't restore it (it
 * only reverted to the last fully-loaded preset). So when a new preset is applied, if the state has changed
 * since the last preset, we FOLD that drift in first: our recorded baseline (b, the pre-preset state)
 * is extended to include the drift, so the drift survives the undo.
 */
object PresetUndo {

    /**
     * The store is picked by Engine.listenHp() on every call, so the same area name reads and
     * writes a different record depending on which engine is being listened to.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(if (Engine.listenHp()) "pundo_hp" else "pundo", Context.MODE_PRIVATE)

    // Exclude "mP" so it never marks a state as changed.
    private fun snapshot(p: Params): JSONObject = JSONObject(toJson(p).also { it.remove("mP") }.toString())

    // Compare two JSON values by their serialized form; a missing key only equals another missing key.
    private fun same(a: Any?, b: Any?): Boolean = a?.toString() == b?.toString()

    private fun record(ctx: Context, area: String) =
        prefs(ctx).getString(area, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    // Is the stored record an accurate description of the current state? (every field of the last preset's
    // snapshot still holds in the current state). If so, diff-comparing against it is valid.
    private fun holds(o: JSONObject, cur: JSONObject): Boolean {
        val a = o.optJSONObject("a") ?: return false
        // An empty "a" never matches, so a record without changes can never show as applied or be
        // undone.
        if (a.length() == 0) return false
        val it = a.keys()
        while (it.hasNext()) { val k = it.next(); if (!same(a.opt(k), cur.opt(k))) return false }
        return true
    }

    /** Apply a preset and point the undo at it + record the previous state. */
    fun apply(ctx: Context, area: String, id: String, p: Params, f: (Params) -> Unit) {
        val before = snapshot(p)
        // The old record is reused only if the state still matches it. If anything drifted since
        // then, prev is null and the drifted state itself becomes the baseline below, so the drift
        // survives undo.
        val prev = record(ctx, area)?.takeIf { holds(it, before) }
        f(p)
        val after = snapshot(p)
        val keys = LinkedHashSet<String>()
        // Only keys present after f are compared, so a key that f removes never enters the record.
        after.keys().forEach { if (!same(after.opt(it), before.opt(it))) keys.add(it) }
        val b = prev?.optJSONObject("b")
        // Keys from the earlier baseline are kept even when this preset leaves them alone, so undo
        // also reverts what earlier presets changed.
        b?.keys()?.forEach { keys.add(it) }
        // The pre-preset state of each key: the earliest baseline we know if there was a prior preset (b
        // covers everything that differed before), else the state just before this preset (before).
        val bb = JSONObject(); val aa = JSONObject()
        for (k in keys) {
            // For example, preset 1 sets gain 0→3 and records b={gain:0}. Preset 2 then sets gain
            // 3→5 with nothing else touched. b still says gain:0, so one undo returns to 0, not 3.
            val ov = if (b != null && b.has(k)) b.get(k) else before.opt(k)
            if (ov != null) bb.put(k, ov)
            after.opt(k)?.let { aa.put(k, it) }
        }
        // A preset that changes nothing leaves the existing record untouched.
        if (aa.length() == 0) return
        prefs(ctx).edit().putString(area, JSONObject().put("id", id).put("b", bb).put("a", aa).toString()).apply()
    }

    /** The id of the last-applied preset if the current state is still exactly it, else null (manually changed). */
    fun current(ctx: Context, area: String, p: Params): String? {
        val o = record(ctx, area) ?: return null
        return if (holds(o, snapshot(p))) o.optString("id") else null
    }

    fun undoPreview(ctx: Context, area: String, p: Params): Params? {
        val o = record(ctx, area) ?: return null
        if (!holds(o, snapshot(p))) return null
        val merged = toJson(p)
        val b = o.getJSONObject("b")
        val it = b.keys(); while (it.hasNext()) { val k = it.next(); merged.put(k, b.get(k)) }
        // A failure inside fromJson is ignored here and the new Params is still returned.
        return Params().also { runCatching { fromJson(it, merged) } }
    }

    /**
     * Restore the recorded pre-preset state into p. The restored state is built on a separate copy first
     * (undoPreview) and then copied into p. The listen target and masterP always survive.
     * Returns false on failure.
     */
    fun undo(ctx: Context, area: String, p: Params): Boolean {
        val merged = undoPreview(ctx, area, p) ?: return false
        val keepListen = p.listen
        val keepMP = p.masterP
        // On failure the record is not cleared.
        if (runCatching { fromJson(p, toJson(merged)) }.isFailure) return false
        if (p.listen != keepListen) p.listen = keepListen
        p.masterP = keepMP
        // Undo is single-level: the record is removed, so a second undo returns false until
        // another preset is applied.
        clear(ctx, area)
        return true
    }

    /** Forget the stored preset+baseline. */
    fun clear(ctx: Context, area: String) { prefs(ctx).edit().remove(area).apply() }
}
