package app.velrerel

import kotlin.math.abs

// Part 4 of 6 of the MasterPresets object. It holds the mixing routine that
// combines the selected presets into one set of parameters, and the two fields it reads.
// Members used here and declared in other parts (list and BASS_PRI are initialized there too):
//   fun apply(p: Params, id: String)
//   fun engineFit(p: Params)
//   fun bassPriority(p: Params)
//   fun budget(p: Params, open: Boolean)
//   fun blendCurves(cs: List<DoubleArray>, n: Int): DoubleArray
//   fun lowBudget(p: Params, parts: List<Params>)
//   fun envelope(p: Params, parts: List<Params>)
//   fun voiceGuard(p: Params, parts: List<Params>)
//   fun isAi(id: String): Boolean
//   private fun mixAnyBlend(list: List<Double>): Double
//   private fun hotLink(p: Params, sel: List<String>, parts: List<Params>)
//   class P
object MasterPresets {
    private val list: List<P>
    // Seçimde bunlardan biri varsa bassPriority uygulanır.
    private val BASS_PRI: Set<String>


    private fun mixAny(p: Params, sel: List<String>, sys: SystemFit.Sys?) {
        val listen = p.listen
        // temiz baz JSON
        val base = p.toJson()
        val solo = sel.size == 1
        // her seçiği varlığına göre güvenli uygula — yoksa AiPresets.build fallback'e düşer
        val built = sel.map { id ->
            if (list.any { it.id == id }) {
                // Each copy keeps the caller's listen value even if the JSON round trip changes
                // it.
                Params().also { c -> runCatching { c.fromJson(base) }; if (c.listen != listen) c.listen = listen; apply(c, id) }
            } else runCatching {
                val c = Params().also { it.fromJson(base); if (it.listen != listen) it.listen = listen }
                AiPresets.build(c, id, if (solo) sys else null, solo)
            }.getOrNull()
        }
        val parts = built.filterNotNull()
        if (parts.isEmpty()) return
        // built has one entry per sel item, and parts keeps built's order, so validSel[i] always
        // matches parts[i].
        val validSel = sel.filterIndexed { i, _ -> built[i] != null }
        // taban: son başarılı seçim
        runCatching { p.fromJson(parts.last().toJson()) }
        if (p.listen != listen) p.listen = listen
        p.masterP = sel.joinToString("+")
        // With one surviving part, p is just that part's copy, and none of the later fitting steps
        // run.
        if (parts.size == 1) return
        // eğriler: AI seçimleri varsa yalnız onlardan, yoksa hepsinden
        val aiParts = validSel.indices.filter { isAi(validSel[it]) }.map { parts[it] }
        val acc = aiParts.ifEmpty { parts }
        blendCurves(acc.map { it.userN }, p.userN.size).copyInto(p.userN)
        // TON ORTALAMASI: birden fazla ton seçimi blend'lenir
        val tonps = parts.filter { it.toneOn }
        p.toneOn = tonps.isNotEmpty()
        if (tonps.isNotEmpty()) blendCurves(tonps.map { it.tone }, 4).copyInto(p.tone)
        val cps = parts.filter { it.comp.on }
        // KOMPRESÖR: çoğunluk açsa ilk açanınki; yoksa kapat
        if (cps.isNotEmpty() && cps.size * 2 >= parts.size) cps.first().comp.copyTo(p.comp) else p.comp.on = false
        // LIMITER: açanlardan en düşük ceiling
        val lps = parts.filter { it.lim.on }
        // The lowest ceiling is the strictest one.
        if (lps.isEmpty()) p.lim.on = false else lps.minByOrNull { it.lim.ceil }!!.lim.copyTo(p.lim)
        // BAS: açık olan son seçimden
        val bassSrc = parts.lastOrNull { it.bass.on }
        if (bassSrc != null) p.bass.fromJson(bassSrc.bass.toJson()) else p.bass.on = false
        p.smartLoud = parts.any { it.smartLoud }
        if (parts.any { it.smartLoud && it.ldEng }) p.ldEng = true
        p.smartLoudAmt = mixAnyBlend(parts.map { it.smartLoudAmt })
        p.ldBase = mixAnyBlend(parts.map { it.ldBase })
        val bbs = parts.filter { it.bbOn }
        p.bbOn = bbs.isNotEmpty()
        if (bbs.isNotEmpty()) {
            // Average of the enabled frequencies, rounded. For example, 45 and 50 give 47.5, which
            // becomes 48.
            p.bbHz = Math.round(bbs.map { it.bbHz }.average()).toDouble()
            // Parts with bbOn off count as 0 dB, so they pull the blended gain down.
            p.bbDb = mixAnyBlend(parts.map { if (it.bbOn) it.bbDb else 0.0 })
            p.bbW = 1
            p.bbSmart = false
        }
        p.vBass = parts.maxOf { it.vBass }
        p.deEss = parts.maxOf { it.deEss }
        p.hfrOn = parts.any { it.hfrOn }
        // If no part has hfrOn, hfr keeps the last selection's value.
        p.hfr = parts.filter { it.hfrOn }.maxOfOrNull { it.hfr } ?: p.hfr
        val vcs = parts.filter { it.vcOn }
        p.vcOn = vcs.isNotEmpty()
        if (vcs.isNotEmpty()) {
            // genişlik: 1.0'dan en çok sapan
            p.width = vcs.maxByOrNull { abs(it.width - 1.0) }!!.width
            p.midDb = vcs.maxOf { it.midDb }
        }
        val ws = parts.filter { it.widthOn }
        p.widthOn = ws.isNotEmpty()
        if (ws.isNotEmpty()) {
            p.monoHz = ws.maxOf { it.monoHz }
            p.sideHi = mixAnyBlend(ws.map { it.sideHi })
        }
        parts.lastOrNull { it.space.revOn }?.space?.copyTo(p.space)
        parts.lastOrNull { it.eqDyn }?.let {
            p.eqDyn = true
            p.dynEqP = it.dynEqP
            p.dynEqAmt = it.dynEqAmt
            p.dynEqOver = it.dynEqOver
        }
        p.dynHead = parts.maxOf { it.dynHead }
        p.headKeep = parts.all { it.headKeep }
        p.dynAuto = parts.any { it.dynAuto }
        p.autoGain = parts.all { it.autoGain }
        // bassFirst is always true when headKeep is off.
        p.lim.bassFirst = !p.headKeep || parts.all { it.lim.bassFirst }
        p.lim.bassPri = parts.any { it.lim.bassPri }
        p.headMan = false
        // This runs after bass and limiter are merged, so it adjusts the mixed values.
        if (validSel.any { it in BASS_PRI }) bassPriority(p)
        // NORMLEME: açanlardan en düşük hedef
        val nps = parts.filter { it.normOn }
        p.normOn = nps.isNotEmpty()
        if (nps.isNotEmpty()) {
            p.normTarget = nps.minOf { it.normTarget }
            p.normDown = nps.all { it.normDown }
        }
        hotLink(p, validSel, parts)
        lowBudget(p, parts)
        envelope(p, parts)
        voiceGuard(p, parts)
        budget(p, p.headKeep)
        if (sys != null) SystemFit.fit(p, sys, true)
        p.bass.eqMode = "max"
        p.bassStack(true)
        // tüm seçimler ücretsiz AI ise freeHead
        if (validSel.all { AiPresets.byId(it)?.free == true }) AiPresets.freeHead(p)
        engineFit(p)
    }
}
