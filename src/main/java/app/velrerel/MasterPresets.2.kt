package app.velrerel

import android.content.Context
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Главные пресеты: apply задаёт весь набор полей Params под выбранный пресет, add накладывает
 *  пресет поверх текущих настроек. Несколько выбранных пресетов хранятся в masterP через «+». */
object MasterPresets { val list: List<P>

    /** Подписи пресетов для режима hp; id те же, меняется только текст (title/about). */
    private val HP_NAME: Map<String, String>
    private val HP_ABOUT: Map<String, String>
    val HP_HIDDEN: Set<String>
    fun title(id: String, hp: Boolean) = if (hp) (HP_NAME[id] ?: list.firstOrNull { it.id == id }?.name ?: id)
                                         else (list.firstOrNull { it.id == id }?.name ?: id)
    fun about(id: String, hp: Boolean) = if (hp) (HP_ABOUT[id] ?: list.firstOrNull { it.id == id }?.about ?: "")
                                          else (list.firstOrNull { it.id == id }?.about ?: "")
    fun catTitle(cat: String, hp: Boolean) =
        if (hp && cat == "В дороге") "Вокруг шумно или тихо" else cat
val cats: List<String>

    /** Ключи, которые deepReset возвращает к значениям по умолчанию. */
    private val DEEP_KEYS: List<String>
    private val DQ: Map<String, String>
    private val WIDE: Map<String, Double>
    private val MID: Map<String, Double>
    val BASS_PRI: Set<String>

    /** Возвращает ключи DEEP_KEYS к значениям по умолчанию; listen сохраняется, userN обнуляется. */
    fun deepReset(p: Params) {
        val def = Params().toJson()
        val cur = p.toJson()
        for (k in DEEP_KEYS) {
            // A key with no default is removed rather than kept.
            if (def.has(k)) cur.put(k, def.get(k))
            else cur.remove(k)
        }
        val listen = p.listen
        // A failing fromJson is swallowed, leaving p as far as it got, and userN is still cleared.
        runCatching { p.fromJson(cur) }
        // fromJson can change listen, so the previous value is restored through setListen.
        if (p.listen != listen) p.setListen(listen)
        java.util.Arrays.fill(p.userN, 0.0)
    }

    /** Дополнительная настройка под конкретный пресет (кроме пресетов без сжатия). */
    private fun deep(p: Params, q: P) {
        if (q.cat != "Совсем без сжатия") {
            val dq = DQ[q.id]
            if (dq != null) {
                p.eqDyn = true
                p.dynEqP = dq
                p.dynEqAmt = 1.0
                p.dynEqOver = true
                p.hpDq()
            }
            // A fourth tone band of 3.0 or more keeps deEss at 0.25 or higher.
            if (!q.open && (q.tone?.get(3) ?: 0.0) >= 3.0) {
                p.deEss = max(p.deEss, 0.25)
            }
            if (q.id == "vocal" || q.id == "pop") {
                p.hfrOn = true
                p.hfr = max(p.hfr, if (q.id == "vocal") 0.3 else 0.25)
            }
            if (q.id == "jazz") {
                val rev = RevPresets.list.firstOrNull { it.id == "club" }
                if (rev != null) {
                    // The room is cleared before applyRev so the reverb preset takes effect
                    // instead.
                    p.space.room = ""
                    p.space.applyRev(rev)
                    p.space.mix = -28.0
                }
            }
            if (!p.hp()) {
                val wide = WIDE[q.id]
                if (wide != null) {
                    p.vcOn = true
                    p.width = max(p.width, wide)
                }
                val mid = MID[q.id]
                if (mid != null) {
                    p.vcOn = true
                    p.midDb = max(p.midDb, mid)
                }
            }
        }
    }

    /** Включает dynPart, если лимитер работает с заметной нагрузкой и движок это поддерживает. */
    fun engineFit(p: Params) {
        if (!p.dynEng && p.lim.on) {
            val ok = runCatching { if (p.direct) Caps.extras(p) else p.androidDynLoop() }.getOrDefault(false)
            // After budget caps drive at 2.0, this drive test can pass only on the soft-ceiling
            // path, where the cap is 4.0.
            if (ok && (p.lim.drive > 2.05
                        || p.lim.softOn && p.lim.soft >= 0.3
                        || p.lim.bassFirst && lowLift(p) > 4.0)) {
                p.dynPart = true
            }
        }
    }

    fun apply(p: Params, id: String) {
        val q = list.firstOrNull { it.id == id } ?: return
        // Clears the previous preset's extras before deep adds this one's.
        deepReset(p)
        deep(p, q)
        val tone = q.tone
        if (tone == null) {
            p.toneOn = false
        } else {
            p.toneOn = true
            for (i in 0 until 4) p.tone[i] = tone[i]
        }
        val comp = q.comp
        if (comp == null) {
            p.comp.on = false
            p.comp.style = ""
            p.comp.place = ""
        } else {
            p.comp.preset(comp.first, comp.second)
        }
        if (q.lim == "off") {
            p.lim.on = false
            p.lim.preset = ""
        } else {
            p.lim.apply(q.lim)
        }
        if (q.bass.isEmpty()) {
            p.bass.on = false
        } else {
            BassPresets.apply(p.bass, q.bass)
        }
        p.smartLoud = true
        p.ldEng = true
        p.smartLoudAmt = q.loud.first
        p.ldBase = q.loud.second
        val bb = q.bb
        if (bb == null) {
            p.bbOn = false
        } else {
            p.bbOn = true
            p.bbHz = bb.first
            p.bbDb = bb.second
            p.bbW = 1
            p.bbSmart = false
        }
        p.vBass = q.vb
        // Presets that are not open get half the headroom, so a head of 6.0 gives 3.0.
        p.dynHead = if (!q.open) q.head * 0.5 else q.head
        p.masterP = q.id
        p.headKeep = q.open
        p.headMan = false
        p.lim.bassFirst = !q.open
        p.lim.bassPri = false
        p.bass.limReset()
        // The bass limiter is on only for the "safe" and "solid" limiter presets.
        p.bass.limOn = q.lim == "safe" || q.lim == "solid"
        if (q.id in BASS_PRI) {
            bassPriority(p)
        }
        // Order matters: budget caps what bassPriority and the preset set, and engineFit then
        // reads the capped limiter drive.
        budget(p, q.open)
        p.bassStack()
        engineFit(p)
    }

    fun bassPriority(p: Params) {
        p.lim.bassFirst = true
        p.lim.bassPri = !p.hp()
        val bp = BassPresets.byId(p.bass.preset)
        val fx = if (bp != null) BassFx().also { bp.f(it) } else null
        // Порог басового компрессора не менялся вручную: ослабляем его и компенсируем makeup
        if (p.bass.on && p.bass.cOn && fx != null && abs(p.bass.thr - fx.thr) < 0.01) {
            val makeup = fx.makeup()
            // Raises the threshold by 8 with a ceiling of -2, so -20 becomes -12 and -6 becomes
            // -2. Release is 0.6 times the preset's with a floor of 60, so 200 becomes 120.
            p.bass.thr = (fx.thr + 8.0).coerceAtMost(-2.0)
            p.bass.rel = (fx.rel * 0.6).coerceAtLeast(60.0)
            p.bass.auto = false
            p.bass.post = makeup
        }
        if (p.bass.on) {
            p.bass.limOn = true
        }
    }

    /** Ограничивает суммарные подъёмы, чтобы пресет не перегружал выход. */
    fun budget(p: Params, open: Boolean) {
        // With a soft ceiling outside hp mode, only the drive is capped (at 4.0); the tone, bb and
        // headroom limits below are skipped.
        if (p.softCeil() && !p.hp()) {
            if (!open) p.dynAuto = true
            if (p.lim.on) p.lim.drive = min(p.lim.drive, 4.0)
            return
        }
        if (p.bass.on) {
            if (p.bbOn) p.bbDb = min(p.bbDb, 3.0)
            if (p.toneOn) p.tone[0] = min(p.tone[0], 3.0)
        }
        if (p.toneOn) {
            p.tone[3] = min(p.tone[3], if (p.hp()) 2.5 else 4.5)
            p.tone[2] = min(p.tone[2], if (p.hp()) 2.0 else 3.5)
        }
        if (p.hp()) {
            // In hp mode, deEss below 0.4 is raised to 0.5.
            if (p.deEss < 0.4) p.deEss = 0.5
            if (p.comp.on && p.comp.place != "night" && p.comp.place != "quiet") {
                p.comp.preset(p.comp.style, "hp")
            }
        }
        p.ldBase = min(p.ldBase, 2.0)
        if (p.lim.on) p.lim.drive = min(p.lim.drive, 2.0)
        if (!open) p.dynAuto = true
        headroom(p)
    }

    /** Заново собирает выбранные пресеты поверх сохранённой базы. */
    fun reapply(ctx: Context, p: Params) {
        val sel = selected(ctx, p)
        if (sel.isEmpty()) return
        val base = Params()
        // If the saved base fails to parse, base stays at default Params.
        runCatching { base.fromJson(JSONObject(undoBase(pr(ctx), p))) }
        if (base.listen != p.listen) base.setListen(p.listen)
        finish(ctx, base, sel)
        val listen = p.listen
        runCatching { p.fromJson(base.toJson()) }
        if (p.listen != listen) p.setListen(listen)
        p.masterP = sel.joinToString("+")
        saveAfter(pr(ctx), p, p.masterP)
    }

    private fun openSet(sel: List<String>): Boolean =
        sel.isNotEmpty() && sel.all { s -> list.firstOrNull { it.id == s }?.open == true }

    /** id пресета из masterP, если текущие настройки совпадают с ним; иначе "". */
    fun match(p: Params): String {
        val q = list.firstOrNull { it.id == p.masterP } ?: return ""
        val ref = Params()
        // The reference must share listen, or applying the preset could give different values.
        if (ref.listen != p.listen) ref.setListen(p.listen)
        apply(ref, q.id)
        // Values are compared with small tolerances, so rounding after a save still matches.
        val toneOk = if (ref.toneOn) p.toneOn && (0..3).all { abs(p.tone[it] - ref.tone[it]) < 0.01 }
                     else !p.toneOn
        val compOk = if (ref.comp.on) p.comp.on && p.comp.style == ref.comp.style && p.comp.place == ref.comp.place
                     else !p.comp.on
        val bassOk = if (ref.bass.on) p.bass.on && p.bass.preset == ref.bass.preset
                     else !p.bass.on
        val bbOk = if (ref.bbOn) p.bbOn && abs(p.bbHz - ref.bbHz) < 0.5 && abs(p.bbDb - ref.bbDb) < 0.05
                   else !p.bbOn
        if (toneOk && compOk && bassOk && bbOk
            && (if (ref.lim.on) p.lim.on && p.lim.preset == ref.lim.preset else !p.lim.on)) {
            return q.id
        }
        return ""
    }

    fun add(p: Params, id: String) {
        val q = list.firstOrNull { it.id == id } ?: return
        val tone = q.tone
        if (tone != null) {
            if (!p.toneOn) {
                p.toneOn = true
                for (i in 0 until 4) p.tone[i] = tone[i]
            } else {
                // add sums the bands and clamps each to -9..9, so 5.0 plus 6.0 gives 9.0.
                for (i in 0 until 4) p.tone[i] = (p.tone[i] + tone[i]).coerceIn(-9.0, 9.0)
            }
        }
        val comp = q.comp
        if (comp != null) {
            p.comp.preset(comp.first, comp.second)
        }
        // add never switches the limiter off, and a "clean" preset does not replace a limiter that
        // is already on.
        if (q.lim != "off" && (q.lim != "clean" || !p.lim.on)) {
            p.lim.apply(q.lim)
        }
        if (q.bass.isNotEmpty()) {
            BassPresets.apply(p.bass, q.bass)
        }
        p.smartLoud = true
        p.ldEng = true
        p.smartLoudAmt = max(p.smartLoudAmt, q.loud.first)
        p.ldBase = max(p.ldBase, q.loud.second)
        val bb = q.bb
        if (bb != null) {
            if (!p.bbOn) {
                p.bbOn = true
                p.bbHz = bb.first
                p.bbDb = bb.second
                p.bbW = 1
                p.bbSmart = false
            } else {
                p.bbDb = max(p.bbDb, bb.second)
            }
        }
        p.vBass = max(p.vBass, q.vb)
        // add keeps the larger value; no deepReset runs, so extras from deep pile up across added
        // presets.
        p.dynHead = max(p.dynHead, if (!q.open) q.head * 0.5 else q.head)
        if (q.open) {
            p.lim.bassFirst = false
        } else {
            p.headKeep = false
        }
        deep(p, q)
        p.bassStack()
        engineFit(p)
    }
}
