/*
 * Builds complete sound settings from named presets and applies simple EQ curves onto a shared
 * Params state. Each Full preset is a lambda that edits Params through private helpers (base,
 * free, glue, loudLim, maxBass and others); build copies the caller's Params, resets the sound
 * keys through neutral, runs the lambda and then headphone tuning, system fitting, bass stacking
 * and headroom passes in a fixed order. EQ curves are turned into per-band gains by log-frequency
 * interpolation in curveAt and setEq. Headphone variants wrap the background presets with hpBase.
 * Lookups such as byId, title and about search list before hpList.
 */
package app.velrerel

import kotlin.math.ln
import kotlin.math.min

/** Библиотека полных пресетов звука: каждый пресет — набор правок единого аудио-state Params. */
object AiPresets {
  /**
   * One preset: set receives the Params being built and mutates it in place; free marks presets
   * whose headroom and limiter are recomputed by free() at the end of build.
   */
  data class Full(val id: String, val name: String, val cat: String, val about: String = "", val free: Boolean = false, val set: (Params) -> Unit)

  /** Заполняет пользовательские полосы EQ по кривой pts (частота → дБ) с шагом 0,1 дБ; лишние полосы обнуляются. */
  fun setEq(p: Params, pts: List<Pair<Double, Double>>) {
    /**
     * Band centre frequencies; userN entries past this size get 0.0, so a curve never writes a
     * band that has no frequency.
     */
    val b = p.fN()
    for (i in p.userN.indices)
      /**
       * The gain is rounded to 0.1 dB: a curve value of 2.345 gives round(23.45) = 23, stored as
       * 2.3.
       */
      p.userN[i] = if (i < b.size) curveAt(pts, b[i]).let { Math.round(it * 10.0) / 10.0 } else 0.0
  }

  /** Значение кривой на частоте f: за краями — крайние узлы, между узлами — интерполяция по логарифму частоты. */
  fun curveAt(pts: List<Pair<Double, Double>>, f: Double): Double {
    // Out-of-range frequencies are clamped to the end gains, so a single-point curve gives the
    // same gain at every frequency; an empty list throws from first().
    if (f <= pts.first().first) return pts.first().second
    if (f >= pts.last().first) return pts.last().second
    // Assumes pts is sorted by ascending frequency; the first segment whose upper node reaches f
    // is used.
    for (i in 1 until pts.size) {
      val (f0, g0) = pts[i - 1]; val (f1, g1) = pts[i]
      // Example with nodes 60→3.0 and 100→2.5 at f = 80: ln(80/60)/ln(100/60) ≈ 0.563, so the gain
      // is 3.0 − 0.5·0.563 ≈ 2.72.
      if (f <= f1) return g0 + (g1 - g0) * (ln(f / f0) / ln(f1 / f0))
    }
    return 0.0
  }

  /** Ключи звуковых настроек, которые neutral() возвращает к значениям Params() по умолчанию. */
  val SOUND_KEYS = listOf(
    "comp", "bassFx", "sLd", "sLdA", "ldB", "ldE",
    "hKeep", "hMan", "dynH", "dynA2", "aG", "xf",
    "width", "wOn", "mono", "sHi", "midDb", "vcOn", "hfr", "hfrOn", "tOn", "tone",
    "lim", "bbOn", "bbHz", "bbDb", "bbW", "bbSm", "vB", "eqDyn", "dqP", "dqA", "dqO", "norm",
    "normD", "normT", "space", "userN", "rvL", "rvLOn", "rvM", "rvMOn", "tSoftOn", "tSoft", "tLoud", "dess",
  )

  /** Сброс звука в нейтраль: звуковые ключи берутся из дефолтного Params(), отсутствующие в нём — удаляются. */
  fun neutral(p: Params) {
    // A fresh Params() gives the default values, serialised so they can be copied key by key.
    val defSnap = toJson(Params())
    val src = toJson(p)
    // A key missing from the defaults is removed rather than copied, so fromJson does not keep the
    // current value for it.
    for (k in SOUND_KEYS) if (defSnap.has(k)) src.put(k, defSnap.get(k)) else src.remove(k)
    val keepListen = p.listen
    // The defaults are written back into the same object p, so only the listed keys change and
    // everything else round-trips through JSON.
    runCatching { fromJson(p, src) }         // ошибка разбора не прерывает сброс
    if (p.listen != keepListen) p.listen = keepListen   // «Где играет» сбросу не подлежит
  }

  // ── компоненты: структурные помощники для сборки пресетов ──
  private fun base(p: Params) {                  // чистая база: компрессор и бас выкл, лимитер clean
    // Resets the limiter and the bass chain to a known state; later helpers in a preset lambda
    // layer their changes on top, so base must run first.
    p.lim.apply("clean"); p.lim.guard = true; p.lim.bassFirst = true
    p.lim.soft = 0.0; p.lim.drive = 0.0
    p.comp.on = false; p.comp.style = ""; p.comp.place = ""
    p.bass.on = false; p.toneOn = false; p.smartLoud = true; p.ldEng = true; p.smartLoudAmt = 1.0; p.ldBase = 0.0; p.bbOn = false
    p.vBass = 0.0
    p.dynAuto = true; p.dynHead = 0.0; p.autoGain = true; p.headKeep = false; p.headMan = false   // автоматический запас
    p.lim.bassPri = false                       // бас-приоритет включается только в maxBass
  }

  /**
   * headExtra adds extra headroom in dB on top of the value derived from the EQ, bass boost and
   * loudness base.
   */
  private fun free(p: Params, headExtra: Double = 0.0) {   // без обработки: запас под подъёмы EQ/баса/громкости, не больше 12 дБ
    p.comp.on = false; p.bass.on = false; p.toneSoftOn = false
    // Unlike base, bassFirst is switched off here, and the ceiling is fixed at −0.3 dB.
    p.lim.apply("clean"); p.lim.ceil = -0.3; p.lim.rel = 60.0; p.lim.drive = 0.0; p.lim.soft = 0.0; p.lim.hold = 0.0; p.lim.guard = true; p.lim.bassFirst = false
    p.autoGain = false; p.dynAuto = false; p.headKeep = true; p.headMan = false                     // авто-запасы ВЫКЛ, запас = dynHead ниже
    // Example: userMax() = 3, bbOn with bbDb = 3, userMax(0.0, 99.9) = 2, ldBase = 0.5 gives
    // max(3, 5) + 0.5 = 5.5 dB; a negative ldBase adds nothing and the total is clamped to 0–12.
    p.dynHead = (maxOf(p.userMax().coerceAtLeast(0.0), (if (p.bbOn) p.bbDb else 0.0) + p.userMax(0.0, 99.9).coerceAtLeast(0.0))
       + p.ldBase.coerceAtLeast(0.0) + headExtra).coerceIn(0.0, 12.0)
  }

  /**
   * Attack 25 ms, release 160 ms and knee 8 dB are fixed; only threshold, ratio, mix, make-up
   * (post) and sidechain high-pass vary per preset.
   */
  private fun glue(p: Params, thr: Double, ratio: Double, mix: Double, post: Double, scHp: Double = 100.0) {   // однополосный RMS-компрессор
    p.comp.on = true; p.comp.style = ""; p.comp.place = ""
    p.comp.thr = thr; p.comp.ratio = ratio; p.comp.atk = 25.0; p.comp.rel = 160.0; p.comp.knee = 8.0
    p.comp.mix = mix; p.comp.scHp = scHp; p.comp.rms = true
    p.comp.mb = false; p.comp.auto = false; p.comp.post = post
  }
  /**
   * Turns on the bass boost at hz with gain dB, width 1 and the smart mode off.
   */
  private fun bb(p: Params, hz: Double, dB: Double) { p.bbOn = true; p.bbHz = hz; p.bbDb = dB; p.bbW = 1; p.bbSmart = false }
  private fun ld(p: Params, amt: Double, base: Double) { p.smartLoudAmt = amt; p.ldBase = base }
  private fun wide(p: Params, w: Double, mid: Double = 0.0) { p.vcOn = true; p.width = w; p.midDb = mid }
  /**
   * An unknown reverb id leaves space untouched; otherwise room is cleared before the reverb
   * preset is applied and its mix is then overridden.
   */
  private fun rev(p: Params, id: String, mix: Double) { RevPresets.list.find { it.id == id }?.let { p.space.room = ""; p.space.applyRev(it); p.space.mix = mix } }
  /** Плотный компрессор: как glue, но с фильтром сайдчейна на 120 Гц. */
  private fun dense(p: Params, thr: Double, ratio: Double, mix: Double, post: Double) { glue(p, thr, ratio, mix, post, scHp = 120.0) }

  /** Пресет лимитера с мягким режимом; настройки бас-приоритета сохраняются. */
  private fun loudLim(p: Params, id: String) {
    // The two bass-priority flags are saved before apply and written back after it, so loading a
    // limiter preset cannot change them.
    val keep = p.lim.bassFirst; val bp = p.lim.bassPri
    p.lim.apply(id); p.lim.guard = true; p.lim.softOn = true
    p.lim.bassFirst = keep; p.lim.bassPri = bp
  }

  private fun eq(p: Params, vararg pts: Pair<Double, Double>) { setEq(p, pts.toList()) }

  /** Громкий лимитер solid с true peak и нормализацией вниз до −16 LUFS; настройки бас-приоритета сохраняются. */
  fun hotLim(p: Params) {
    // Same save-and-restore of bassFirst and bassPri as loudLim, around the solid limiter preset
    // with true-peak on.
    val keep = p.lim.bassFirst; val bp = p.lim.bassPri; p.lim.apply("solid"); p.lim.tp = true; p.lim.guard = true
    p.lim.softOn = true; p.lim.drive = 0.0
    p.lim.bassFirst = keep; p.lim.bassPri = bp
    p.normOn = true; p.normDown = true; p.normTarget = -16.0
    // Raises dynHead to 2 dB but never lowers a larger value set earlier in the preset.
    p.dynHead = maxOf(p.dynHead, 2.0)   // запас не меньше 2 дБ
  }

  /** Макс-бас: бас-блок из библиотечных пресетов с подъёмом удара и саба, сабсоник sub, виртуальный бас ql. */
  private fun maxBass(p: Params, bass: String, bassSoft: String, bassComp: String, bassLim: String,
                      peakDip: String, sub: Double, ql: Double = 0.0) {
    // Four library presets fill the bass block in order; the boosts below are added to whatever
    // they left.
    BassPresets.apply(p.bass, bass); BassSoftPresets.apply(p.bass, p, bassSoft)
    BassCompPresets.apply(p.bass, bassComp); BassLimPresets.apply(p.bass, bassLim)
    // Example: a library boost of 11 dB plus 2 would be 13 and is capped at 12.
    p.bass.boost = (p.bass.boost + 2.0).coerceAtMost(12.0)   // +2 дБ удара
    p.bass.sub = (p.bass.sub + 1.5).coerceAtMost(10.0)       // +1,5 дБ саба
    p.bass.subsonic = sub; p.bass.mono = true; p.bass.preset = ""   // итог не совпадает ни с одним бас-пресетом
    p.vBass = ql
    p.lim.bassFirst = true; p.lim.bassPri = true; p.lim.guard = true   // бас-приоритет включается только здесь
    p.eqDyn = true; p.dynEqP = peakDip; p.dynEqAmt = 1.0; p.dynEqOver = true
    // These overwrite any earlier ld() call, so in the background presets, which call ld(p, 1.2,
    // 0.3) before maxBass, ldBase ends up 0.5.
    p.smartLoud = true; p.ldEng = true; p.smartLoudAmt = 1.2; p.ldBase = 0.5
    // Fixed at 2 dB here, replacing any earlier value; hotLim run afterwards keeps it at 2.
    p.dynHead = 2.0   // 2 дБ запаса под лимитер
    p.autoGain = true
    p.bassEng = true
  }

  // ══ Фоновые библиотечные ══
  val list: List<Full> = buildList {
    // The background presets skip base(), so they act on the neutral state that build prepares and
    // on whatever their helpers set.
    add(Full("bg_pop", "Pop", "🎶 Фоновые") { p ->
      eq(p, 60.0 to 3.0, 100.0 to 2.5, 600.0 to 0.5, 3000.0 to 0.5, 6000.0 to 0.5, 10000.0 to 0.5, 16000.0 to 0.5)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      loudLim(p, "hp2"); ld(p, 1.2, 0.3); maxBass(p, "kick", "balance", "mids", "smooth", "warm", 5.0)
    })
    add(Full("bg_latino", "Latin", "🎶 Фоновые") { p ->
      eq(p, 60.0 to 2.5, 100.0 to 2.5, 600.0 to 0.0, 1000.0 to 0.5, 3000.0 to 1.5, 6000.0 to 1.5, 8000.0 to 1.5)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      loudLim(p, "hp"); ld(p, 1.2, 0.3); maxBass(p, "sub", "warm", "upper", "deep", "balance", 6.0)
    })
    add(Full("bg_jazz", "Jazz", "🎶 Фоновые") { p ->
      eq(p, 40.0 to 3.5, 100.0 to 2.0, 300.0 to 1.0, 600.0 to 0.5, 2000.0 to 0.5, 6000.0 to 0.0, 12000.0 to -0.5, 16000.0 to -1.0)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      loudLim(p, "hp2"); ld(p, 1.2, 0.3); maxBass(p, "deep", "lift", "body", "dynamic", "balance", 3.5)
    })
    add(Full("bg_soft", "Chill", "🎶 Фоновые") { p ->
      eq(p, 60.0 to 2.0, 100.0 to 1.5, 600.0 to 0.0, 1000.0 to 0.0, 3000.0 to -0.5, 6000.0 to -1.0, 10000.0 to -1.0, 16000.0 to -1.5)
      glue(p, 12.0, 4.0, 0.90, 2.0)
      loudLim(p, "hp"); ld(p, 1.2, 0.3); maxBass(p, "balance", "depth", "warm", "deep", "warm", 3.5)
    })

    // ══ Напор ══
    add(Full("ai_maxrock", "🎸 Рок", "🥊 Напор", "Рок громко и плотно: бочка и бас в грудь, гитары и голос вперёд, удары не срезаются.") { p ->
      base(p); eq(p, 60.0 to 3.0, 120.0 to 1.5, 400.0 to -1.0, 2500.0 to 1.5, 6000.0 to 2.0, 12000.0 to 1.5)
      // This and the other car presets call base() first so that compressor, bass and limiter
      // start from the same state.
      glue(p, -20.0, 3.0, 0.80, 2.0); loudLim(p, "solid"); maxBass(p, "punch", "tight", "rock", "rock", "dq_rock", 30.0)
    })
    add(Full("ai_wall", "🤘 Метал", "🥊 Напор", "Стена гитар без каши: бубнящая середина убрана, быстрая бочка читается, верх с атакой.") { p ->
      base(p); eq(p, 50.0 to 2.5, 100.0 to 2.0, 300.0 to -2.0, 500.0 to -1.5, 3000.0 to 2.0, 8000.0 to 2.5)
      dense(p, -22.0, 3.5, 0.85, 2.5); loudLim(p, "solid"); wide(p, 1.1)
      // Bass is set through two library presets directly, without maxBass's boosts, the dynamic EQ
      // and the bass-priority flags.
      BassPresets.apply(p.bass, "punch"); BassLimPresets.apply(p.bass, "rock")
    })
    add(Full("ai_rapvoc", "🎤 Рэп и голос", "🥊 Напор", "Тяжёлый 808 и голос сверху: бас глубокий, но каждое слово читается.") { p ->
      base(p); eq(p, 40.0 to 3.5, 80.0 to 2.5, 250.0 to -1.0, 2500.0 to 2.0, 5000.0 to 1.5, 12000.0 to 1.0)
      glue(p, -20.0, 3.0, 0.80, 2.0); loudLim(p, "solid"); maxBass(p, "deep", "round", "808", "dense", "dq_rap", 22.0); wide(p, 1.0, 1.5)
    })

    // ══ Максимум баса ══
    add(Full("ai_max808", "🎹 Басовые партии", "💪 Максимум баса", "Длинные 808 и басовые линии ровной стеной: глубоко и громко, без хрипа.") { p ->
      base(p); eq(p, 30.0 to 3.0, 60.0 to 3.0, 150.0 to 0.0, 3000.0 to 0.5, 10000.0 to 1.0)
      glue(p, -20.0, 2.5, 0.70, 1.5); loudLim(p, "solid"); maxBass(p, "deep", "round", "808", "dense", "dq_808_soft", 22.0)
    })
    add(Full("ai_maxsoft", "💪 Бас мягко", "💪 Максимум баса", "Много баса, но круглого и тёплого: обволакивает салон, а не долбит.") { p ->
      base(p); eq(p, 40.0 to 3.0, 80.0 to 3.0, 200.0 to 0.0, 3000.0 to 0.5, 10000.0 to 1.0)
      loudLim(p, "warm"); maxBass(p, "soft", "velvet", "even", "soft", "dq_808_soft", 25.0)
    })
    add(Full("ai_maxsub", "🌊 Максимум саба", "💪 Максимум баса", "Упор в самый низ, 30–60 Гц: саб давит, гул и хрип прибраны.") { p ->
      base(p); eq(p, 30.0 to 3.5, 50.0 to 3.0, 120.0 to 0.0, 3000.0 to 0.5)
      loudLim(p, "solid"); maxBass(p, "deep", "clean", "808", "dense", "dq_bass_safe", 22.0)
    })
    add(Full("ai_maxdoors", "🚪 Бас на дверях", "💪 Максимум баса", "Для машин без саба: бас слышен на дверных динамиках за счёт обертонов, самый низ в двери не гонится.") { p ->
      base(p); eq(p, 60.0 to 1.0, 100.0 to 2.5, 200.0 to 0.5, 3000.0 to 0.5)
      loudLim(p, "solid"); maxBass(p, "ai_doors", "nosub", "even", "guard", "dq_door", 45.0, 0.45)
    })
    add(Full("ai_maxall", "🔥 Бас на всё", "💪 Максимум баса", "Максимум баса и на саб, и на двери: глубоко и плотно, потолок держит лимитер.") { p ->
      base(p); eq(p, 40.0 to 3.5, 80.0 to 3.0, 200.0 to 0.0, 3000.0 to 1.0, 10000.0 to 1.5)
      glue(p, -20.0, 3.0, 0.80, 2.0); loudLim(p, "loud"); maxBass(p, "pump", "round", "even", "dense", "dq_bass_safe", 28.0, 0.2)
    })
    add(Full("ai_maxspl", "📢 Громко (SPL)", "💪 Максимум баса", "Максимум громкости и баса — на стоянке, показать систему. Слушай, не хрипит ли.") { p ->
      base(p); eq(p, 40.0 to 4.0, 60.0 to 4.0, 150.0 to 0.0, 3000.0 to 1.0)
      loudLim(p, "max"); maxBass(p, "spl", "tight", "guard", "loud", "dq_sub_guard", 30.0)
    })
    add(Full("ai_hotbass", "♨️ Горячий бас", "💪 Максимум баса", "Бас у самого потолка, а громкие записи тише: громкость треков выровнена вниз до −16 LUFS, перегруза нет.") { p ->
      base(p); eq(p, 40.0 to 3.0, 80.0 to 3.0, 200.0 to 0.0, 3000.0 to 0.5)
      // hotLim follows maxBass so its bassFirst/bassPri save and restore keeps the flags maxBass
      // turned on.
      maxBass(p, "pump", "tube", "guard", "loud", "dq_bass_safe", 28.0); hotLim(p)
    })

    // ══ Плотно, воздух, как в записи ══
    add(Full("ai_club", "🔊 Электро", "🧱 Плотно", "Качающий низ, плотная середина и блеск сверху — как в клубе.") { p ->
      base(p); eq(p, 50.0 to 3.5, 100.0 to 2.5, 400.0 to -1.0, 3000.0 to 0.5, 8000.0 to 2.0, 14000.0 to 2.5)
      // The reverb is added last with the club reverb preset at −30 mix.
      dense(p, -20.0, 3.0, 0.85, 2.0); loudLim(p, "loud"); BassPresets.apply(p.bass, "pump"); wide(p, 1.15); rev(p, "club", -30.0)
    })
    add(Full("ai_vocal", "🎧 Поп и голос", "✨ Воздух", "Голос впереди и разборчив, сверху воздух, бас плотный, но не мешает.") { p ->
      base(p); eq(p, 60.0 to 1.5, 200.0 to -0.5, 1000.0 to 0.5, 2500.0 to 2.0, 6000.0 to 1.5, 12000.0 to 2.0)
      glue(p, -18.0, 2.5, 0.80, 1.5); loudLim(p, "clean"); wide(p, 1.05, 2.0); rev(p, "vocal", -32.0)
    })
    add(Full("ai_ref", "🎻 Как в записи", "🎻 Живой звук", "Как в записи: без сжатия, чуть ровнее низ и воздух сверху. Лимитер только страхует.") { p ->
      base(p); eq(p, 40.0 to 1.0, 100.0 to 0.5, 1000.0 to 0.0, 10000.0 to 0.5, 16000.0 to 1.0)
    })

    // ══ Без потолка ══
    add(Full("md_legend", "🏆 Легенда", "⚡ От ИИ — без потолка", "Громкий звук старой школы: бас и воздух без компрессора и лимитера низа.", free = true) { p ->
      base(p); eq(p, 40.0 to 4.0, 80.0 to 3.5, 250.0 to 0.0, 3000.0 to 1.0, 10000.0 to 2.5); bb(p, 50.0, 3.0)
    })
  }

  // ══ HP: те же пресеты поверх наушниковой базы ══
  val hpList: List<Full> = list.filter { it.cat == "🎶 Фоновые" }.map { f ->
    f.copy(id = "hp_" + f.id.removePrefix("bg_"), cat = "🎧 Для наушников", set = { p -> hpBase(p); f.set.invoke(p) }) } +
    Full("hp_bt", "🔵 Bluetooth без перегруза", "🎧 Для наушников", "Для наушников по Bluetooth: пики с запасом ниже 0 дБ, верх без лишних подъёмов — кодек не хрипит.") { p ->
      hpBase(p); p.lim.ceil = -1.5; p.lim.tp = true; p.deEss = 0.6
      // The EQ is applied after hpBase, which only resets state, so this curve is what remains in
      // the bands.
      eq(p, 40.0 to 2.0, 100.0 to 1.0, 1000.0 to 0.0, 8000.0 to -0.5, 16000.0 to -1.5)
    }

  /** Наушниковая база: чистая база, лимитер hp, кроссфид и де-эссер. */
  private fun hpBase(p: Params) {
    // hpBase runs before each wrapped background preset, so the preset's own limiter and bass
    // calls override its hp limiter where they set the same fields.
    base(p)
    p.lim.apply("hp"); p.lim.guard = true; p.lim.bassFirst = true
    // Crossfeed 1 and de-esser 0.5 set the levels that hpTune later treats as minimums for other
    // presets.
    p.xfeed = 1; p.deEss = 0.5
  }

  /**
   * Seven category titles; the headphone category used by hpList is not among them.
   */
  val cats = listOf("🥊 Напор", "💪 Максимум баса", "🧱 Плотно", "✨ Воздух", "🎻 Живой звук", "⚡ От ИИ — без потолка", "🎶 Фоновые")

  // Пресеты, скрытые в режиме наушников (категории «Напор» и «Максимум баса» — под машину).
  val HP_HIDDEN = list.filter { it.cat == "🥊 Напор" || it.cat == "💪 Максимум баса" }.map { it.id }.toSet()
  // Заголовки категорий в режиме наушников.
  private val HP_CAT = mapOf("✨ Воздух" to "✨ Air")
  // Названия пресетов в режиме наушников.
  private val HP_NAME = mapOf(
    "md_legend" to "Masters 5"
  )

  /**
   * Renamed only in headphone mode and only when HP_CAT has the category; otherwise the title is
   * unchanged.
   */
  fun catTitle(cat: String, hp: Boolean): String = (if (hp) HP_CAT[cat] else null) ?: cat

  /**
   * Fallback chain: headphone name, then the preset's own name, then the raw id when no preset has
   * that id.
   */
  fun title(id: String, hp: Boolean): String = (if (hp) HP_NAME[id] else null) ?: byId(id)?.name ?: id

  /**
   * Adjusts a non-headphone preset for headphone playback inside build.
   */
  private fun hpTune(p: Params, free: Boolean) {
    if (!free) {
      // The hp limiter preset replaces the current limiter, but the guard setting chosen by the
      // preset is kept.
      val g = p.lim.guard
      p.lim.apply("hp")
      p.lim.guard = g
      p.lim.bassFirst = true
    } else {
      // Free presets keep their own limiter; only the ceiling is pushed down to −1 dB or below.
      p.lim.ceil = min(p.lim.ceil, -1.0)
    }
    // These only raise crossfeed and de-esser to a floor and never lower higher values.
    if (p.xfeed < 1) p.xfeed = 1
    if (p.deEss < 0.4) p.deEss = 0.4
    val fr = p.fN()
    for (i in p.userN.indices) {
      if (i < fr.size && fr[i] > 6000 && p.userN[i] > 0.0)
        // Only positive bands above 6 kHz are scaled: 2.5 dB → 1.75 → round(17.5) = 18 → 1.8 dB.
        p.userN[i] = Math.round(p.userN[i] * 0.7 * 10) / 10.0
    }
    // Lowers the reverb mix by 3 when reverb is on.
    if (p.space.revOn) p.space.mix -= 3.0
  }

  /**
   * Ids from list take precedence over hpList ids.
   */
  fun byId(id: String): Full? = list.firstOrNull { it.id == id } ?: hpList.firstOrNull { it.id == id }

  /**
   * In headphone mode a HP_ABOUT text wins; with no match in either map or list the result is an
   * empty string.
   */
  fun about(id: String, hp: Boolean): String =
    if (hp) HP_ABOUT[id] ?: byId(id)?.about ?: "" else byId(id)?.about ?: ""

  /**
   * Returns a new Params with the preset applied, or null for an unknown id; the changes are made
   * on the copy np.
   */
  fun build(
    p: Params,
    id: String,
    sys: SystemFit.Sys? = runCatching { SystemFit.active(Engine.app, p) }.getOrNull(),
    stack: Boolean = true
  ): Params? {
    val pr = byId(id) ?: return null
    val np = Params()
    // A failed copy is ignored, leaving np with default values before the reset.
    runCatching { fromJson(np, toJson(p)) }
    // Sound keys are reset before pr.set, so each preset starts from defaults while listen and
    // other non-sound keys come from p.
    neutral(np)
    pr.set(np)
    np.masterP = pr.id
    // Headphone-category presets already carry their tuning through hpBase, so hpTune is applied
    // only to the others.
    if (np.hp() && pr.cat != "🎧 Для наушников") hpTune(np, pr.free)
    np.hpDq()
    // Strong user EQ, 4 dB or more as measured by userMax(0.0, 99.9), turns on limiter bass
    // priority for non-free presets outside headphone mode.
    if (!pr.free && !np.hp() && np.userMax(0.0, 99.9) >= 4.0) np.lim.bassPri = true
    if (sys != null) SystemFit.fit(np, sys)
    if (stack) np.bassStack(true)
    // freeHead runs after fitting and stacking, so the computed headroom reflects the final EQ and
    // bass; it also resets the limiter, hence the headphone ceiling is applied afterwards.
    if (pr.free) { freeHead(np); if (np.hp() && pr.cat != "🎧 Для наушников") np.lim.ceil = min(np.lim.ceil, -1.0) }
    // The final headroom and engine passes run for every preset, free or not.
    MasterPresets.headroom(np)
    MasterPresets.engineFit(np)
    return np
  }

  /**
   * Public entry to free() with no extra headroom.
   */
  fun freeHead(p: Params) = free(p)

  /**
   * Headphone-mode descriptions, looked up by about() before the preset's own text.
   */
  private val HP_ABOUT = mapOf(
    "ai_club" to "Качающий низ, плотная середина и блеск сверху — как на танцполе, но бережно к ушам.",
    "md_legend" to "Громкий звук старой школы в наушниках: бас и воздух без компрессора, запас — по песне.",
  )

  val eqCats = listOf("Основные")

  val eqList = listOf(
    EqStyle("aieq_flat", "Ровно", "Эквалайзер без подъёмов и вырезов: звук как в записи.", listOf(1000.0 to 0.0)),
    EqStyle("aieq_loud", "Громко и чисто", "Для громкого прослушивания: меньше гула салона на низ-середине, чуть больше верха.",
      listOf(40.0 to 0.0, 150.0 to -1.5, 300.0 to -2.0, 600.0 to -1.0, 2000.0 to 0.0, 5000.0 to 1.0, 10000.0 to 1.5, 16000.0 to 1.0)),
  )

  // Стили эквалайзера, скрытые в режиме наушников.
  val EQ_HP_HIDDEN = emptySet<String>()

  /**
   * A named EQ curve; pts uses the same frequency → dB pairs as setEq.
   */
  class EqStyle(val id: String, val name: String, val about: String, val pts: List<Pair<Double, Double>>, val cat: String = "Основные")

  fun eqAbout(st: EqStyle, hp: Boolean): String =
    if (hp && st.id == "aieq_loud")
      "Для громкого прослушивания: меньше низ-середины (там гудит и мажет), чуть больше верха."
    else st.about

  /**
   * Unlike build, the sound keys are not reset: only the user EQ bands of the copy change.
   */
  fun buildEq(p: Params, id: String): Params? {
    val pr = eqList.firstOrNull { it.id == id } ?: return null
    val np = Params()
    runCatching { fromJson(np, toJson(p)) }
    setEq(np, pr.pts)
    return np
  }

  /**
   * Writes into p directly; an unknown id leaves p unchanged, and Unit is returned in both cases.
   */
  fun applyEq(p: Params, id: String) = eqList.firstOrNull { it.id == id }?.let { setEq(p, it.pts) } ?: Unit

  /**
   * Reports the first style whose rounded curve matches every band within 0.06 dB; bands without a
   * frequency are ignored.
   */
  fun eqNow(p: Params): EqStyle? {
    val fr = p.fN()
    // The flat style additionally needs every band, including those past fr, within 0.01 of zero,
    // otherwise the result is null.
    return eqList.firstOrNull { st ->
      p.userN.indices.all { i ->
        i >= fr.size || Math.abs(p.userN[i] - Math.round(curveAt(st.pts, fr[i]) * 10) / 10.0) < 0.06
      }
    }?.takeIf { it.id != "aieq_flat" || p.userN.none { v -> Math.abs(v) > 0.01 } }
  }
}
