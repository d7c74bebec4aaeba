package app.velrerel

import kotlin.math.abs
import kotlin.math.max

object MasterPresets {

  private val list: List<P>

  /** Weighted blend of several curves; bands where a curve is near its own peak weigh more. */
  fun blendCurves(cs: List<DoubleArray>, n: Int): DoubleArray {
    // peak magnitude of each curve over the first n bands
    val peaks = cs.map { c -> (0 until n).maxOfOrNull { abs(c.getOrElse(it) { 0.0 }) } ?: 0.0 }
    return DoubleArray(n) { i ->
      var num = 0.0
      var den = 0.0
      cs.forEachIndexed { k, c ->
        val v = c.getOrElse(i) { 0.0 }
        // A curve whose peak is under 0.05 counts as flat, so it only gets the 0.02 floor weight
        // and cannot divide by a near-zero peak.
        val rel = if (peaks[k] < 0.05) 0.0 else abs(v) / peaks[k]
        // The 0.02 floor keeps den positive whenever cs is non-empty. For example, peaks 4 and 2
        // with band values 4 and 0 give weights 1.02 and 0.02, so the result is 4.08/1.04, which
        // rounds to 3.9.
        val w = rel * rel + 0.02
        den += w
        num += w * v
      }
      Math.round(num / den * 10) / 10.0
    }
  }

  /** Total low-frequency lift of a preset in dB. */
  fun lowLift(q: Params): Double =
    q.staticLiftDb() + (if (q.smartLoud) q.ldBase.coerceIn(0.0, 8.0) else 0.0) + q.bbNowDb(-12.0)

  /** Scales down the low-end boosts of p so its lift stays within 1 dB of the strongest part. */
  fun lowBudget(p: Params, parts: List<Params>) {
    // With fewer than two parts there is nothing to compare against.
    if (parts.size < 2) return
    val cap = parts.maxOf { lowLift(it) } + 1.0
    // Rounding to 0.1 dB and terms that don't scale linearly can leave the lift above cap, so up
    // to three passes run.
    repeat(3) {
      val cur = lowLift(p)
      // This stops once the lift is within 0.05 dB of cap, or is too small to scale.
      if (cur <= cap + 0.05 || cur <= 0.1) return
      // Each pass cuts by at most 70%. With cap 7 and cur 10, k is 0.7.
      val k = (cap / cur).coerceIn(0.3, 1.0)
      if (p.toneOn && p.tone[0] > 0.0) p.tone[0] = Math.round(p.tone[0] * k * 10) / 10.0
      if (p.bbOn) p.bbDb = Math.round(p.bbDb * k * 10) / 10.0
      if (p.smartLoud) p.ldBase = Math.round(p.ldBase * k * 10) / 10.0
      if (p.bass.on) {
        p.bass.boost *= k
        p.bass.sub *= k
      }
      val fn = p.fN()
      for (i in p.userN.indices) {
        // Only positive user bands at or below 200 Hz are scaled; cuts are left as they are.
        if (i < fn.size && fn[i] <= 200.0 && p.userN[i] > 0.0) {
          p.userN[i] = Math.round(p.userN[i] * k * 10) / 10.0
        }
      }
    }
  }

  /** Response in dB on the 31 ISO bands, including tone, bass boost, loudness and bass effect. */
  fun lowResp(q: Params): DoubleArray {
    val tone = if (q.toneOn && abs(q.tone[0]) > 0.01) {
      Biquad().apply { lowShelf(48000.0, Tone4.FREQ[0], q.tone[0].coerceIn(-12.0, 12.0)) }
    } else null
    val bbDb = if (q.bbOn) q.bbDb.coerceIn(0.0, 12.0) else 0.0
    val bb = if (bbDb > 0.05) {
      Biquad().apply { peaking(48000.0, q.bbHz.coerceIn(30.0, 160.0), q.bbQ(), bbDb) }
    } else null
    val ld = if (q.smartLoud) q.ldBase.coerceIn(0.0, 8.0) else 0.0
    // Loudness is modelled as a 90 Hz shelf at 0.86 of its base.
    val loud = if (ld > 0.05) Biquad().apply { lowShelf(48000.0, 90.0, 0.86 * ld) } else null
    return DoubleArray(31) { i ->
      val f = ISO31[i]
      (tone?.magDb(48000.0, f) ?: 0.0) +
        (if (q.bass.on) q.bass.addAt(f) else 0.0) +
        q.sum(i) +
        (bb?.magDb(48000.0, f) ?: 0.0) +
        (loud?.magDb(48000.0, f) ?: 0.0)
    }
  }

  /** Pulls the user EQ of p down wherever its low end exceeds the envelope of all parts. */
  fun envelope(p: Params, parts: List<Params>) {
    if (parts.size < 2) return
    val resps = parts.map { lowResp(it) }
    val env = DoubleArray(31) { i -> resps.maxOf { it[i] } }
    repeat(4) {
      val cur = lowResp(p)
      val fn = p.fN()
      val over = DoubleArray(31) { i ->
        if (ISO31[i] <= 320.0) max(0.0, cur[i] - env[i] - 0.2) else 0.0
      }
      var changed = false
      for (i in p.userN.indices) {
        if (i < fn.size && fn[i] <= 360.0) {
          val cut = Params.interpLog(ISO31, over, fn[i])
          if (cut > 0.05) {
            // Only 80% of the overshoot is removed per pass, and p is re-measured on the next
            // pass, for at most four passes.
            p.userN[i] = Math.round((p.userN[i] - cut * 0.8).coerceIn(-12.0, 12.0) * 10) / 10.0
            changed = true
          }
        }
      }
      if (!changed) return
    }
  }

  /** Adds presence to p when its voice-to-bass balance falls behind the voiced parts. */
  fun voiceGuard(p: Params, parts: List<Params>) {
    // mean of ds over the ISO bands between lo and hi
    fun avg(ds: DoubleArray, lo: Double, hi: Double): Double {
      val idx = (0 until 31).filter { ISO31[it] in lo..hi }
      return idx.sumOf { ds[it] } / idx.size
    }

    fun pres(q: Params): Double =
      avg(DoubleArray(31) { q.sum(it) }, 1500.0, 4000.0) +
        (if (q.toneOn) q.tone[2] * 0.5 else 0.0) +
        (if (q.vcOn) q.midDb.coerceIn(0.0, 6.0) * 0.5 else 0.0)

    fun bass(q: Params): Double = avg(lowResp(q), 50.0, 120.0)

    if (parts.size < 2) return
    val voiced = parts.filter { pres(it) >= 1.5 }
    if (voiced.isEmpty()) return
    // The target is the best presence-minus-bass balance among parts with at least 1.5 dB of
    // presence.
    val target = voiced.maxOf { pres(it) - bass(it) }
    val own = pres(p) - bass(p)
    if (own >= target - 0.5) return
    // Gain is 60% of the shortfall, capped at 3 dB. With target 4 and own 1, gain is 1.8.
    val gain = ((target - own) * 0.6).coerceIn(0.0, 3.0)
    if (gain < 0.2) return
    val bq = Biquad().apply { peaking(48000.0, 2500.0, 1.1, gain) }
    val fn = p.fN()
    for (i in p.userN.indices) {
      if (i < fn.size && fn[i] in 700.0..8000.0) {
        p.userN[i] = Math.round((p.userN[i] + bq.magDb(48000.0, fn[i])).coerceIn(-12.0, 12.0) * 10) / 10.0
      }
    }
  }

  fun isAi(id: String): Boolean = AiPresets.byId(id) != null

  fun known(id: String): Boolean = list.any { it.id == id } || isAi(id)

  fun aboutAny(id: String, hp: Boolean): String =
    if (list.any { it.id == id }) about(id, hp) else AiPresets.about(id, hp)

  fun about(id: String, hp: Boolean): String = if (hp) {
    when(id){
      "mylet"  -> "👂 Smak marki gra tu rolę. T może ściąć najwyższe syki mocniej, niż narzuca niska Target curve."
      "udtech" -> "🔊 Most Śmierci: tonun wewnątrz dopuszczalnej tolerancji, wygładzanie S jest delikatne, a praca northbridge'a dzieje się nisko."
      "beyer"  -> "📊 Most w standardowej wersji, z sub-basem dosypanym od razu."
      "beef"   -> "🎚️ Most w standardowej wersji."
      "bfree"  -> "🎯 Most w standardowej wersji."
      "land"   -> "🗺️ Most Śmierci: masa na dole, praca krzywizny i wygładzanie S wybiegnie na liniowy szelf tam, gdzie będzie zdecydowanie głośny rdzeń techno."
      "pp_earl"-> "👂 Most jest zwartym podbiciem branym tuż obok awersji."
      else     -> "👂 Most Śmierci z pełnym zestawem."
    }
  } else when(id){
    "mylet"  -> "👂 Speaker character sits here; later the tool tightens the top end when sharper sibilance lands."
    "udtech" -> "🔊 Most Śmierci: controlled tone is unconstrained in the safety zone, S-shaping stays light and lives higher."
    "beyer"  -> "📊 front system: controlled treble, sub and bass bite."
    "beef"   -> "🎚️ Most Śmierci: most vocal energy chases the slier bite."
    "bfree"  -> "🎯 Most Śmierci: voicing is polite, less sibilance."
    "land"   -> "🗺️ Most Śmierci: tiered emphasis: brutal bass, stiff and glassy source curve, and S mostly above the linear shoelf"
    "pp_earl"-> "👂 Most Śmierci: a broad, low polarity."
    else     -> "👂 Most Śmierci: curve region earlier, sub power higher."
  }
}
