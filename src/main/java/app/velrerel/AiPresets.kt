package app.velrerel

import kotlin.math.ln

/** Библиотека полных пресетов звука: каждый пресет — набор правок единого аудио-state Params. */
object AiPresets {
  data class Full(val id: String, val cat: String, val name: String, val apply: (Params) -> Unit, val tuning: String = "")

  /** Заполняет пользовательские полосы EQ по кривой pts (частота → дБ) с шагом 0,1 дБ; лишние полосы обнуляются. */
  fun setEq(p: Params, pts: List<Pair<Double, Double>>) {
    val b = p.fN()
    for (i in p.userN.indices)
      /**
       * Rounds to 0.1 dB, so 2.746 becomes 2.7. Bands beyond the length of fN() are zeroed rather
       * than left with old values.
       */
      p.userN[i] = if (i < b.size) curveAt(pts, b[i]).let { Math.round(it * 10.0) / 10.0 } else 0.0
  }

  /** Значение кривой на частоте f: за краями — крайние узлы, между узлами — интерполяция по логарифму частоты. */
  fun curveAt(pts: List<Pair<Double, Double>>, f: Double): Double {
    // pts must be non-empty, because first() throws on an empty list. It must also be sorted by
    // ascending frequency.
    if (f <= pts.first().first) return pts.first().second
    if (f >= pts.last().first) return pts.last().second
    for (i in 1 until pts.size) {
      val (f0, g0) = pts[i - 1]; val (f1, g1) = pts[i]
      // Linear in log frequency, so each octave gets equal weight. Between 60 Hz (3.0) and 100 Hz
      // (2.5), f = √6000 ≈ 77.5 Hz is halfway and gives 2.75 dB.
      if (f <= f1) return g0 + (g1 - g0) * (ln(f / f0) / ln(f1 / f0))
    }
    // Reached only when pts is not in ascending frequency order.
    return 0.0
  }

  /** Ключи звуковых настроек, которые neutral() возвращает к значениям Params() по умолчанию. */
  val SOUND_KEYS = listOf(
    "comp", "bass", "bassOverSpace", "smartLoud", "smartLoudAmt", "ldBase", "ldEng",
    "headKeep", "headMan", "dynHead", "dynAuto", "autoGain", "xfeed",
    "width", "width1k", "width2k", "midDb", "vcOn", "wFreq", "wStages", "toneOn", "toneDb",
    "lim", "bb", "vBass", "eqDyn", "dynEqP", "dynEqAmt", "tr", "normOn",
    "normDown", "normTarget", "space", "userN", "mix", "toneSoftOn", "toneSoftDb", "toneSoftPos", "deEss",
  )

  /** Сброс звука в нейтраль: звуковые ключи берутся из дефолтного Params(), отсутствующие в нём — удаляются. */
  fun neutral(p: Params) {
    val defSnap = toJson(Params())
    val src = toJson(p)
    for (k in SOUND_KEYS) if (defSnap.has(k)) src.put(k, defSnap.get(k)) else src.remove(k)
    // Captured before fromJson so that the reset can never change the playback target.
    val keepListen = p.listen
    runCatching { fromJson(p, src) }         // ошибка разбора не прерывает сброс
    if (p.listen != keepListen) p.listen = keepListen   // «Где играет» сбросу не подлежит
  }

  // ── компоненты: структурные помощники для сборки пресетов ──
  private fun base(p: Params) {                  // чистая база: компрессор и бас выкл, лимитер clean
    p.lim.apply("clean"); p.lim.guard = true; p.lim.bassFirst = true
    p.lim.soft = 0.0; p.lim.drive = 0.0
    p.comp.on = false; p.comp.style = ""; p.comp.place = ""
    p.bass.on = false; p.toneOn = false; p.smartLoud = true; p.ldEng = true; p.smartLoudAmt = 1.0; p.ldBase = 0.0; p.bbOn = false
    p.vBass = 0.0
    p.dynAuto = true; p.dynHead = 0.0; p.autoGain = true; p.headKeep = false; p.headMan = false   // автоматический запас
    p.lim.bassPri = false                       // бас-приоритет включается только в maxBass
  }

  private fun free(p: Params, headExtra: Double = 0.0) {   // без обработки: запас под подъёмы EQ/баса/громкости, не больше 12 дБ
    p.comp.on = false; p.bass.on = false; p.toneSoftOn = false
    p.lim.apply("clean"); p.lim.ceil = -0.3; p.lim.rel = 60.0; p.lim.drive = 0.0; p.lim.soft = 0.0; p.lim.hold = 0.0; p.lim.guard = true; p.lim.bassFirst = false
    p.autoGain = false; p.dynAuto = false; p.headKeep = true; p.headMan = false                     // авто-запасы ВЫКЛ, запас = dynHead ниже
    // Headroom is the larger of the peak EQ boost and the bass-boost path, plus ldBase and
    // headExtra. For example, userMax 4, bbDb 3 and a second userMax term of 2 give max(4, 5) = 5;
    // adding ldBase 0.3 gives 5.3. The result is clamped to 0–12.
    p.dynHead = (maxOf(p.userMax().coerceAtLeast(0.0), (if (p.bbOn) p.bbDb else 0.0) + p.userMax(0.0, 99.9).coerceAtLeast(0.0))
       + p.ldBase.coerceAtLeast(0.0) + headExtra).coerceIn(0.0, 12.0)
  }

  private fun glue(p: Params, thr: Double, ratio: Double, mix: Double, post: Double, scHp: Double = 100.0) {   // однополосный RMS-компрессор
    p.comp.on = true; p.comp.style = ""; p.comp.place = ""
    p.comp.thr = thr; p.comp.ratio = ratio; p.comp.atk = 25.0; p.comp.rel = 160.0; p.comp.knee = 8.0
    p.comp.mix = mix; p.comp.scHp = scHp; p.comp.rms = true
    p.comp.mb = false; p.comp.auto = false; p.comp.post = post
  }
  private fun bb(p: Params, hz: Double, dB: Double) { p.bbOn = true; p.bbHz = hz; p.bbDb = dB; p.bbW = 1; p.bbSmart = false }
  private fun ld(p: Params, amt: Double, base: Double) { p.smartLoudAmt = amt; p.ldBase = base }
  private fun wide(p: Params, w: Double, mid: Double = 0.0) { p.vcOn = true; p.width = w; p.midDb = mid }
  /**
   * An unknown id leaves space untouched. The room is cleared before the reverb preset is applied.
   */
  private fun rev(p: Params, id: String, mix: Double) { RevPresets.list.find { it.id == id }?.let { p.space.room = ""; p.space.applyRev(it); p.space.mix = mix } }
  /** Плотный компрессор: как glue, но с фильтром сайдчейна на 120 Гц. */
  private fun dense(p: Params, thr: Double, ratio: Double, mix: Double, post: Double) { glue(p, thr, ratio, mix, post, scHp = 120.0) }

  /** Пресет лимитера с мягким режимом; настройки бас-приоритета сохраняются. */
  private fun loudLim(p: Params, id: String) {
    // These are read before lim.apply so that the values in effect before the preset are written
    // back after it.
    val keep = p.lim.bassFirst; val bp = p.lim.bassPri
    p.lim.apply(id); p.lim.guard = true; p.lim.softOn = true
    p.lim.bassFirst = keep; p.lim.bassPri = bp
  }

  private fun eq(p: Params, vararg pts: Pair<Double, Double>) { setEq(p, pts.toList()) }

  /** Громкий лимитер solid с true peak и нормализацией вниз до −16 LUFS; настройки бас-приоритета сохраняются. */
  fun hotLim(p: Params) {
    val keep = p.lim.bassFirst; val bp = p.lim.bassPri; p.lim.apply("solid"); p.lim.tp = true; p.lim.guard = true
    p.lim.softOn = true; p.lim.drive = 0.0
    p.lim.bassFirst = keep; p.lim.bassPri = bp
    p.normOn = true; p.normDown = true; p.normTarget = -16.0
    // maxOf keeps any larger headroom that is already set.
    p.dynHead = maxOf(p.dynHead, 2.0)   // запас не меньше 2 дБ
  }

  /** Макс-бас: бас-блок из библиотечных пресетов с подъёмом удара и саба, сабсоник sub, виртуальный бас ql. */
  private fun maxBass(p: Params, bass: String, bassSoft: String, bassComp: String, bassLim: String,
                      peakDip: String, sub: Double, ql: Double = 0.0) {
    BassPresets.apply(p.bass, bass); BassSoftPresets.apply(p.bass, p, bassSoft)
    BassCompPresets.apply(p.bass, bassComp); BassLimPresets.apply(p.bass, bassLim)
    // The boost is capped at 12 dB, so 11 becomes 12 rather than 13.
    p.bass.boost = (p.bass.boost + 2.0).coerceAtMost(12.0)   // +2 дБ удара
    p.bass.sub = (p.bass.sub + 1.5).coerceAtMost(10.0)       // +1,5 дБ саба
    p.bass.subsonic = sub; p.bass.mono = true; p.bass.preset = ""   // итог не совпадает ни с одним бас-пресетом
    p.vBass = ql
    p.lim.bassFirst = true; p.lim.bassPri = true; p.lim.guard = true   // бас-приоритет включается только здесь
    p.eqDyn = true; p.dynEqP = peakDip; p.dynEqAmt = 1.0; p.dynEqOver = true
    p.smartLoud = true; p.ldEng = true; p.smartLoudAmt = 1.2; p.ldBase = 0.5
    p.dynHead = 2.0   // 2 дБ запаса под лимитер
    p.autoGain = true
    p.bassEng = true
  }

  // ══ Фоновые библиотечные ══
  val list: List<Full> = buildList {
    add(Full("bg_pop", "bg", "Pop", { p ->
      eq(p, 60.0 to 3.0, 100.0 to 2.5, 600.0 to 0.5, 3000.0 to 0.5, 6000.0 to 0.5, 10000.0 to 0.5, 16000.0 to 0.5)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      // Order matters here. maxBass runs last and overwrites ldBase with 0.5 and smartLoudAmt with
      // 1.2, sets dynHead to 2.0 and turns on the limiter's bass priority.
      loudLim(p, "hp2"); ld(p, 1.2, 0.3); maxBass(p, "kick", "balance", "mids", "smooth", "warm", 5.0)
    }))
    add(Full("bg_latino", "bg", "Latin", { p ->
      eq(p, 60.0 to 2.5, 100.0 to 2.5, 600.0 to 0.0, 1000.0 to 0.5, 3000.0 to 1.5, 6000.0 to 1.5, 8000.0 to 1.5)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      loudLim(p, "hp"); ld(p, 1.2, 0.3); maxBass(p, "sub", "warm", "upper", "deep", "balance", 6.0)
    }))
    add(Full("bg_jazz", "bg", "Jazz", { p ->
      eq(p, 40.0 to 3.5, 100.0 to 2.0, 300.0 to 1.0, 600.0 to 0.5, 2000.0 to 0.5, 6000.0 to 0.0, 12000.0 to -0.5, 16000.0 to -1.0)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      loudLim(p, "hp2"); ld(p, 1.2, 0.3); maxBass(p, "deep", "lift", "body", "dynamic", "balance", 3.5)
    }))
    add(Full("bg_soft", "bg", "Chill", { p ->
      eq(p, 60.0 to 2.0, 100.0 to 1.5, 600.0 to 0.0, 1000.0 to 0.0, 3000.0 to -0.5, 6000.0 to -1.0, 10000.0 to -1.0, 16000.0 to -1.5)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      loudLim(p, "hp"); ld(p, 1.2, 0.3); maxBass(p, "balance", "depth", "warm", "deep", "warm", 3.5)
    }))
  }

  // ══ HP: те же пресеты поверх наушниковой базы ══
  val hpList: List<Full> = list.map { f -> f.copy(apply = { p -> hpBase(p); f.apply.invoke(p) }) }

  /** Наушниковая база: чистая база, лимитер hp, кроссфид и де-эссер. */
  private fun hpBase(p: Params) {
    base(p)
    p.lim.apply("hp"); p.lim.guard = true; p.lim.bassFirst = true
    p.xfeed = 1; p.deEss = 0.5
  }

  val cats = listOf("push", "bass", "sub", "dynamic", "dense", "warm", "air", "wide", "hall", "loud", "purelim", "natünhi", "bg")

  // Категории, скрытые в режиме наушников.
  val HP_HIDDEN = setOf("push", "bass", "wide", "adai")
  // Заголовки категорий в режиме наушников.
  private val HP_CAT = mapOf("wide" to "Шир", "hall" to "Зал", "air" to "Air", "dynamic" to "Drama")
  // Названия пресетов в режиме наушников.
  private val HP_NAME = mapOf(
    "md_legend" to "Masters 5"
  )

  /**
   * Outside headphone mode, or when no mapping exists, the category key itself is shown.
   */
  fun catTitle(cat: String, hp: Boolean): String = (if (hp) HP_CAT[cat] else null) ?: cat

  /**
   * The fallback order is the headphone name, then the name from byId, then the raw id.
   */
  fun title(id: String, hp: Boolean): String = (if (hp) HP_NAME[id] else null) ?: byId(id)?.name ?: id
}
