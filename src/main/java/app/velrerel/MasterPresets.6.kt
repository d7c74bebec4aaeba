package app.velrerel

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Undo, preview and saved ("mine") preset handling of the MasterPresets object, plus the
// preset holder class P. Members used here that are defined in the object's other parts:
//   init block assigning VOL and MINE_KEYS
//   fun isAi(id: String): Boolean
//   private fun openSet(sel: List<String>): Boolean
//   fun budget(params: Params, open: Boolean)
//   fun known(id: String): Boolean
//   fun mix(params: Params, sel: List<String>, sys: SystemFit.Sys? = null)
//   private fun key(params: Params): String
//   private fun holds(prefs: SharedPreferences, params: Params): Boolean
//   private fun changed(undo: String?, params: Params): String
object MasterPresets {

    class P(
        val id: String, val name: String,
        val tone: DoubleArray?,
        val comp: Pair<String, String>?,
        val lim: String, val about: String,
        val bass: String = "",
        val loud: Pair<Double, Double> = 1.0 to 0.0,
        val bb: Pair<Double, Double>? = null,
        val vb: Double = 0.0,
        val head: Double = 0.0,
        val cat: String = "",
        val open: Boolean = false
    )

    // Assigned in the object's init block.
    private val VOL: Set<String>
    val MINE_KEYS: List<String>

    // Rebuilds the undo base on top of the current state: keys changed by the last apply
    // are taken back from the stored undo, volume keys missing now are restored from it.
    private fun undoBase(prefs: SharedPreferences, params: Params): String {
        /**
         * An unreadable or missing undo falls back to an empty object rather than failing.
         */
        val u = runCatching { JSONObject(prefs.getString("undo", "{}")!!) }.getOrNull() ?: JSONObject()
        val keysStr = prefs.getString("keys", null)
        if (keysStr != null) {
            runCatching { JSONArray(keysStr) }.getOrNull()?.let { keys ->
                val base = toJson(params)
                for (i in 0 until keys.length()) {
                    val k = keys.getString(i)
                    // Keys the last apply changed go back to their undo value, or are dropped if
                    // undo lacked them. Other keys keep their current value, so edits made after
                    // the apply survive.
                    if (u.has(k)) base.put(k, u.get(k)) else base.remove(k)
                }
                // Volume keys are only filled in when absent now. A present volume is never
                // overwritten from undo.
                for (k in VOL) {
                    if (u.has(k) && !base.has(k)) base.put(k, u.get(k))
                }
                return base.toString()
            }
        }
        /**
         * Without a readable "keys" list, the stored undo is used unchanged.
         */
        return u.toString()
    }

    private fun saveAfter(prefs: SharedPreferences, params: Params, sel: String) {
        prefs.edit().putString("sel", sel).putString("after", key(params))
            .putString("keys", changed(prefs.getString("undo", null), params)).apply()
    }

    /**
     * Headphone listening uses its own prefs file, so undo and selection are kept per output.
     */
    private fun pr(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(if (Engine.listenHp()) "master_hp" else "master", 0)

    fun selected(ctx: Context, params: Params): List<String> {
        val prefs = pr(ctx)
        // A stored selection only counts while the stored state still holds for these params.
        if (!holds(prefs, params)) return emptyList()
        val s = prefs.getString("sel", "") ?: ""
        return s.split("+").filter { it.isNotEmpty() }
    }

    private fun finish(ctx: Context, params: Params, sel: List<String>) {
        if (sel.isEmpty()) return
        val sys = SystemFit.active(ctx, params)
        // Any AI id routes the whole selection through mix with the system fit. Budget, fit and
        // bassStack are then skipped.
        if (sel.any { isAi(it) }) {
            mix(params, sel, sys)
            return
        }
        mix(params, sel)
        // The budget is only applied when two or more presets are stacked.
        if (sel.size > 1) budget(params, openSet(sel))
        if (sys != null) SystemFit.fit(params, sys, false)
        params.bassStack()
    }

    fun combine(ctx: Context): Boolean = pr(ctx).getBoolean("combine", false)

    fun setCombine(ctx: Context, on: Boolean) {
        pr(ctx).edit().putBoolean("combine", on).apply()
    }

    fun tap(ctx: Context, params: Params, id: String) {
        val prefs = pr(ctx)
        if (prefs.contains("undo")) {
            when {
                // The session still holds, so the base is rebuilt from undo. Otherwise a fresh
                // session starts from the current state with an empty selection.
                holds(prefs, params) -> prefs.edit().putString("undo", undoBase(prefs, params)).commit()
                else -> prefs.edit().putString("undo", toJson(params).toString()).putString("sel", "").remove("keys").commit()
            }
        } else {
            prefs.edit().putString("undo", toJson(params).toString()).putString("sel", "").remove("keys").commit()
        }
        // Ids that are no longer known are dropped from the stored selection.
        val cur = (prefs.getString("sel", "") ?: "").split("+").filter { it.isNotEmpty() && known(it) }.toMutableList()
        if (combine(ctx)) {
            // With combine on, a tap toggles the id, e.g. [a,b] tapping b gives [a]. With it off,
            // tapping the sole selected id clears it and any other tap replaces, e.g. [b] tapping
            // b gives [] and [a,b] tapping b gives [b].
            if (!cur.remove(id)) cur.add(id)
        } else {
            val wasOnly = cur == listOf(id)
            cur.clear()
            if (!wasOnly) cur.add(id)
        }
        // Params are reset to the undo base first, so presets stack on the base and not on the
        // previous result.
        runCatching { fromJson(params, JSONObject(prefs.getString("undo", "{}")!!)) }
        finish(ctx, params, cur)
        params.masterP = cur.joinToString("+")
        // An empty selection ends the session. Params stay at the base state restored above.
        if (cur.isEmpty()) { prefs.edit().remove("undo").remove("sel").remove("after").remove("keys").apply() } else { saveAfter(prefs, params, params.masterP) }
    }

    // Builds the state a tap on [id] would give in a separate Params, without writing prefs
    // or changing [params]. Returns that state and the resulting selection.
    fun preview(ctx: Context, params: Params, id: String): Pair<Params, List<String>> {
        val prefs = pr(ctx)
        val hasSess = prefs.contains("undo") && holds(prefs, params)
        val base = Params()
        // With no live session the preview starts from the current params.
        runCatching { fromJson(base, if (!hasSess) toJson(params) else JSONObject(undoBase(prefs, params))) }
        val cur = (if (hasSess) prefs.getString("sel", "") ?: "" else "").split("+")
            .filter { it.isNotEmpty() && known(it) }.toMutableList()
        if (combine(ctx)) {
            if (!cur.remove(id)) cur.add(id)
        } else {
            val wasOnly = cur == listOf(id); cur.clear(); if (!wasOnly) cur.add(id)
        }
        finish(ctx, base, cur)
        base.masterP = cur.joinToString("+")
        return base to cur
    }

    fun undoPreview(ctx: Context): Params? = before(ctx)

    fun minePreview(ctx: Context, params: Params, i: Int): Params? {
        val e = mine(ctx).optJSONObject(i) ?: return null
        val s = e.optJSONObject("s") ?: return null
        val base = toJson(params)
        for (k in MINE_KEYS) if (s.has(k)) base.put(k, s.get(k))
        // An overlay of saved keys is not a named preset, so masterP is cleared.
        return Params().also { runCatching { fromJson(it, base) }; it.masterP = "" }
    }

    fun applyFull(ctx: Context, params: Params, after: Params, id: String) {
        val prefs = pr(ctx)
        // An undo that still holds is kept, so repeated applies undo back to the state before the
        // first one.
        if (prefs.contains("undo")) { if (!holds(prefs, params)) prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit() }
        else prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit()
        // The listening target is kept as it was, not taken from the applied state.
        val lst = params.listen; runCatching { fromJson(params, toJson(after)) }; if (params.listen != lst) params.listen = lst
        params.masterP = id
        saveAfter(prefs, params, id)
    }

    fun hasUndo(ctx: Context): Boolean = pr(ctx).contains("undo")

    fun before(ctx: Context): Params? {
        val prefs = pr(ctx)
        val s = prefs.getString("undo", null) ?: return null
        return runCatching { Params().also { fromJson(it, JSONObject(s)) } }.getOrNull()
    }

    fun undo(ctx: Context, params: Params): Boolean {
        val prefs = pr(ctx)
        val s = prefs.getString("undo", null) ?: return false
        runCatching { fromJson(params, JSONObject(s)) }.onFailure { return false }
        params.masterP = ""
        prefs.edit().remove("undo").remove("sel").remove("after").remove("keys").apply()
        return true
    }

    // Saved presets always live in the "master" prefs.
    private fun prMine(ctx: Context) =
        ctx.getSharedPreferences("master", 0)

    /**
     * A stored value that cannot be parsed reads as an empty list.
     */
    fun mine(ctx: Context): JSONArray = runCatching { JSONArray(prMine(ctx).getString("mine", "[]")) }.getOrDefault(JSONArray())
    private fun putMine(ctx: Context, a: JSONArray) { prMine(ctx).edit().putString("mine", a.toString()).apply() }
    private fun snap(params: Params): JSONObject {
        val full = toJson(params); val out = JSONObject()
        for (k in MINE_KEYS) if (full.has(k)) out.put(k, full.get(k))
        return out
    }
    // Replaces the entry with the same name, else appends a new one.
    fun saveMine(ctx: Context, params: Params, name: String) {
        val a = mine(ctx)
        for (i in 0 until a.length()) {
            // A same-named entry is replaced in place and keeps its position.
            if (a.optJSONObject(i)?.optString("name") == name) { a.put(i, JSONObject().put("name", name).put("s", snap(params))); putMine(ctx, a); return }
        }
        a.put(JSONObject().put("name", name).put("s", snap(params))); putMine(ctx, a)
    }
    // Applies only the MINE_KEYS stored in the entry; the rest of params stays.
    fun applyMine(ctx: Context, params: Params, i: Int) {
        val s = mine(ctx).optJSONObject(i)?.optJSONObject("s") ?: return
        val prefs = pr(ctx)
        if (prefs.contains("undo")) { if (!holds(prefs, params)) prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit() }
        else prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit()
        val base = toJson(params)
        for (k in MINE_KEYS) if (s.has(k)) base.put(k, s.get(k))
        runCatching { fromJson(params, base) }
        params.masterP = ""
        saveAfter(prefs, params, "")
    }
    // True when every key stored in the entry matches the current value (compared as text).
    fun isMine(ctx: Context, params: Params, i: Int): Boolean {
        val s = mine(ctx).optJSONObject(i)?.optJSONObject("s") ?: return false
        // The snapshot goes through text, so its values take the same form as the stored entry
        // parsed from text.
        val cur = JSONObject(snap(params).toString())
        for (k in MINE_KEYS) if (s.has(k)) { if (s.opt(k)?.toString() != cur.opt(k)?.toString()) return false }
        return true
    }
    fun delMine(ctx: Context, i: Int) { val a = mine(ctx); a.remove(i); putMine(ctx, a) }

    fun headroom(params: Params) {
    }
}
