package app.velrerel

import kotlin.math.min

object AiPresets {

    private val list: List<Full>

    private val hpList: List<Full>

    private fun hpTune(p: Params, free: Boolean) {
        if (!free) {
            val g = p.lim.guard
            // apply("hp") also rewrites guard, so the caller's value is saved first and put back
            // after.
            p.lim.apply("hp")
            p.lim.guard = g
            p.lim.bassFirst = true
        } else {
            p.lim.ceil = min(p.lim.ceil, -1.0)
        }
        if (p.xfeed < 1) p.xfeed = 1
        if (p.deEss < 0.4) p.deEss = 0.4
        val fr = p.fN()
        for (i in p.userN.indices) {
            if (i < fr.size && fr[i] > 6000 && p.userN[i] > 0.0)
                // Cuts positive boosts above 6000 Hz by 30%, rounded to 0.1, e.g. 4.0 becomes 2.8.
                // Cuts and flat bands stay as they are.
                p.userN[i] = Math.round(p.userN[i] * 0.7 * 10) / 10.0
        }
        if (p.space.revOn) p.space.mix -= 3.0
    }

    /**
     * The main list wins when the same id is in both lists.
     */
    fun byId(id: String): Full? = list.firstOrNull { it.id == id } ?: hpList.firstOrNull { it.id == id }

    fun about(id: String, hp: Boolean): String =
        if (hp) HP_ABOUT[id] ?: byId(id)?.about ?: "" else byId(id)?.about ?: ""

    fun build(
        p: Params,
        id: String,
        sys: SystemFit.Sys? = runCatching { SystemFit.active(Engine.app, p) }.getOrNull(),
        stack: Boolean = true
    ): Params? {
        val pr = byId(id) ?: return null
        val np = Params()
        // JSON round trip copies p into a fresh Params. A failed copy is ignored, so np keeps its
        // defaults.
        runCatching { fromJson(np, toJson(p)) }
        neutral(np)
        pr.set(np)
        np.masterP = pr.id
        if (np.hp() && pr.cat != "🎧 Для наушников") hpTune(np, pr.free)
        np.hpDq()
        if (!pr.free && !np.hp() && np.userMax(0.0, 99.9) >= 4.0) np.lim.bassPri = true
        if (sys != null) SystemFit.fit(np, sys)
        if (stack) np.bassStack(true)
        if (pr.free) freeHead(np)
        MasterPresets.headroom(np)
        MasterPresets.engineFit(np)
        return np
    }

    fun freeHead(p: Params) = free(p)

    class Full(val id: String, val name: String, val cat: String, val about: String, val free: Boolean = false, val set: (Params) -> Unit)

    private val HP_ABOUT: Map<String, String>

    val eqList: List<EqStyle>

    val eqCats: List<String>

    val EQ_HP_HIDDEN: Set<String>

    class EqStyle(val id: String, val name: String, val about: String, val pts: List<Pair<Double, Double>>, val cat: String = "Основные")

    fun eqAbout(st: EqStyle, hp: Boolean): String =
        if (hp && st.id == "aieq_loud")
            "Для громкого прослушивания: меньше низ-середины (там гудит и мажет), чуть больше верха."
        else st.about

    fun buildEq(p: Params, id: String): Params? {
        val pr = eqList.firstOrNull { it.id == id } ?: return null
        val np = Params()
        runCatching { fromJson(np, toJson(p)) }
        setEq(np, pr.pts)
        return np
    }

    fun applyEq(p: Params, id: String) = eqList.firstOrNull { it.id == id }?.let { setEq(p, it.pts) } ?: Unit

    fun eqNow(p: Params): EqStyle? {
        val fr = p.fN()
        return eqList.firstOrNull { st ->
            p.userN.indices.all { i ->
                i >= fr.size || Math.abs(p.userN[i] - Math.round(curveAt(st.pts, fr[i]) * 10) / 10.0) < 0.06
            }
        }?.takeIf { it.id != "aieq_flat" || p.userN.none { v -> Math.abs(v) > 0.01 } }
    }
}
