/*
 * Decides which layer (the head unit's chip, the app's engine or Android effects) handles each
 * named effect, and builds the Russian status and explanation strings for the UI. The engine and
 * canEngine checks decide whether the app's engine is running now or can start without the user
 * doing anything. who first asks why for a blocking reason, then walks a per-effect priority list.
 * why stays silent while the engine is alive or can start, and otherwise returns a per-effect
 * message. Caps holds no mutable state of its own, so every answer follows the current Params and
 * Dev values.
 */
package app.velrerel

/** Кто что реально умеет прямо сейчас (единый источник правды). */
object Caps {

    /** Эффекты, которые в «Прямом управлении DSP» может дать движок приложения. */
    private val DIRECT_OK = setOf("space", "bassdyn", "bassfx", "vbass", "loud", "dyneq")

    /** Движок сейчас жив. */
    fun engine(p: Params): Boolean =
        !p.direct && (Dev.loop || Dev.capture || Dev.playing) ||
            p.direct && p.directSelf() && Dev.loop

    /** Движок МОЖЕТ быть жив без действий пользователя (Shizuku переподключится сам). */
    fun canEngine(p: Params): Boolean =
        !p.direct && ((p.shz() || p.mode == Mode.STEREO) && Dev.shzGranted() ||
            p.mode == Mode.ROOT ||
            p.mode == Mode.MATRIX && Dev.proj)

    /** В «Прямом управлении DSP» движок может взять на себя дополнительные эффекты. */
    fun extras(p: Params): Boolean = p.direct && (Dev.loop || Dev.shzGranted())

    /** Что делает чип магнитолы (только при задержках чипом). */
    private fun chipKinds(p: Params): Set<String> = if (p.huDelay) p.huChip else emptySet()

    /** Короткое описание пути — для строки статуса. */
    fun where(p: Params): String = when {
        // Only p.direct picks the message, and neither branch checks Dev or the engine, so callers
        // decide when this line applies.
        p.direct -> "Сейчас «Прямое управление DSP»: звук не идёт через приложение."
        else     -> "Сейчас звук не идёт через приложение (нет Shizuku или перехвата)."
    }

    /**
     * Builds the status line from a base phrase plus an optional channels suffix.
     */
    fun path(p: Params): String {
        // Branches are tried top to bottom and the first match wins. For example, direct mode with
        // Dev.loop and directSelf() true yields the line-36 text, never the line-37 one.
        val base = when {
            !p.enabled -> "Обработка выключена"
            p.direct && Dev.loop && p.directSelf() -> "Звук: «Прямое управление DSP» — у DSP нет своего эквалайзера, всё делает движок приложения (Shizuku)"
            p.direct && Dev.loop -> "Звук: «Прямое управление DSP» — эффекты Android + чип; то, чего они не умеют, — движок (Shizuku)"
            p.direct            -> "Звук: «Прямое управление DSP» — эффекты Android + чип"
            Dev.loop            -> "Звук: через приложение (Shizuku) — работает всё"
            // Reached only outside direct mode without Dev.loop. It wins over the capture line
            // whenever the engine could start but p.needEngine() is false.
            canEngine(p) && !p.needEngine() -> "Звук: эффекты Android — Shizuku подключится сам, когда понадобится (потом уже не отключается — без переходов)"
            Dev.capture         -> "Звук: через приложение (перехват) — работает всё"
            else                -> "Звук: только эффекты Android — без перехвата"
        }
        // The suffix is added to every base, including "processing off".
        val tail = if (p.huDelay) " · каналы: чип магнитолы" else ""
        return base + tail
    }

    /** Какой слой реально сделает этот эффект: "chip", "engine", "android" или null. */
    fun who(p: Params, f: String, ch: Int = 0): String? {
        if (!p.enabled) return null
        // Counts a running engine and one that can start on its own the same way, so the engine is
        // named before it is actually up.
        val eng    = engine(p) || canEngine(p)
        chipKinds(p)
        // True only when head-unit delays are on and at least one delay knob learned for
        // Engine.app is non-null. why uses the same test for "chmain".
        val onChip = p.huDelay && DspLearn.delayKnobs(Engine.app).any { it != null }
        // A blocking reason overrides every branch below, which keeps who and why consistent.
        if (why(p, f, ch) != null) return null
        // «Прямое» без собственного движка: эффекты Android + чип
        val directLimited = p.direct && (!p.directSelf() || !Dev.loop)
        return when (f) {
            "chmain" -> when {
                // In headphone mode the chip is skipped and channel levels fall through to the
                // engine or Android.
                !p.hp() && onChip -> "chip"
                eng          -> "engine"
                p.androidFx  -> "android"
                else         -> null
            }
            "bass", "tone" -> when {
                directLimited -> when {
                    (if (f == "tone") p.toneEng else p.bassEng) && extras(p) -> "engine"
                    p.eqChipNow() -> "chip"
                    else -> "android"
                }
                eng -> "engine"
                p.androidFx -> "android"
                else -> null
            }
            "lin", "hp" -> if (eng) "engine" else null
            "loud" -> when {
                // The chip takes loudness before the engine is considered.
                p.ldChipNow() -> "chip"
                eng || extras(p) -> "engine"
                p.androidFx -> "android"
                else -> null
            }
            "bassfx", "bassdyn", "space", "vbass", "dyneq" -> if (eng || extras(p)) "engine" else null
            "dly" -> when {
                onChip -> "chip"
                eng    -> "engine"
                else   -> null
            }
            "cheq", "chdyn" -> when {
                eng -> "engine"
                p.androidFx -> "android"
                else -> null
            }
            "chflt" -> when {
                // The chip wins only when it does both high-pass and low-pass for this channel.
                !p.hp() && p.chipDoes("hp", ch) && p.chipDoes("lp", ch) -> "chip"
                eng -> "engine"
                p.androidFx -> "android"
                else -> null
            }
            "eq" -> when {
                // Unlike the other effects, "eq" never returns null and falls back to "android".
                p.eqChipNow() -> "chip"
                eng           -> "engine"
                else          -> "android"
            }
            "comp" -> when {
                // In limited direct mode the compressor goes to the engine only with dynEng and
                // extras(p), otherwise to Android.
                directLimited -> if (p.dynEng && extras(p)) "engine" else "android"
                p.androidDynLoop() -> "android"
                eng    -> "engine"
                else   -> "android"
            }
            "lim" -> when {
                // The limiter also goes to the engine when only dynPart is set.
                directLimited -> if ((p.dynEng || p.dynPart) && extras(p)) "engine" else "android"
                // dynPart keeps the limiter out of Android even while androidDynLoop() holds.
                p.androidDynLoop() && !p.dynPart -> "android"
                eng    -> "engine"
                else   -> "android"
            }
            else -> null
        }
    }

    /** Читаемое имя уровня. */
    fun whoName(p: Params, w: String): String = when (w) {
        "chip" -> "DSP магнитолы"
        "android" -> "Android"
        else -> if (p.shz()) "Shizuku" else if (p.mode == Mode.ROOT) "root" else if (p.mode == Mode.MATRIX && Dev.capture) "перехват" else "приложение"
    }

    /** Почему эффект сейчас не работает; null — работает. */
    fun why(p: Params, f: String, ch: Int = 0): String? {
        // No reason is given while processing is off or the engine is alive or can start.
        if (!p.enabled || engine(p) || canEngine(p)) return null
        // Effects in DIRECT_OK are fine whenever extras(p) holds, whatever the branch below would
        // say.
        if (f in DIRECT_OK && extras(p)) return null
        return when (f) {
            "bassfx" -> "Мягкость баса и «без гула» работают только в движке приложения."
            "chmain" -> when {
                // Channels 0 and 1 (the headphone front pair) work through Android effects when
                // androidFx is on.
                p.hp() && ch < 2 && p.androidFx -> null
                p.hp() -> "Задние каналы наушников — часть объёмной сцены: она работает только в движке приложения."
                // Learned chip delay knobs clear the complaint, matching onChip in who.
                p.huDelay && DspLearn.delayKnobs(Engine.app).any { it != null } -> null
                else -> "Задержки и уровни каналов делает движок приложения или чип магнитолы (режим «DSP магнитолы»)."
            }
            "bassdyn" -> "Компрессор и лимитер баса работают только в движке приложения."
            "hp" -> "Объёмная сцена, голос, ширина и «комната» в наушниках работают только в движке приложения."
            "lin" -> "Линейная фаза работает только в движке приложения."
            "bass" -> if (!p.direct && !p.androidFx) "«Бас» делает движок приложения. В «Прямом управлении DSP» его подъём уходит в эквалайзер." else null
            "loud" -> if (!p.chipFxNow() && !p.androidFx) "Loudness и бас-буст приложения работают в его движке. С чипом магнитолы включи «Бас-буст и Loudness — чипом»." else null
            "tone" -> if (!p.direct && !p.androidFx) "Тембр делает движок приложения. В «Прямом управлении DSP» он уходит в эквалайзер." else null
            "cheq", "chdyn" -> when {
                // Channel indexes 2 and up are the headphone rear channels.
                p.hp() && ch >= 2 -> "Задние каналы наушников — часть объёмной сцены: она работает только в движке приложения."
                p.androidFx && ch < 2 -> null
                p.androidFx -> "Без движка приложения каналы работают попарно: тыл звучит с настройками своей стороны — настраивай ПЛ / ПП."
                else -> "Отдельные каналы без движка приложения делают эффекты Android — они выключены."
            }
            "chflt" -> when {
                // In headphone mode the chip filter check below is never reached.
                p.hp() -> if (ch < 2 && p.androidFx) null else "Задние каналы наушников — часть объёмной сцены: она работает только в движке приложения."
                p.chipDoes("hp", ch) && p.chipDoes("lp", ch) -> null
                p.androidFx && ch < 2 -> null
                else -> "Без движка приложения и чипа фильтры работают попарно: тыл — как перед своей стороны (ПЛ / ПП)."
            }
            "dyneq" -> when {
                // Direct mode gets its own wording.
                p.direct -> "Динамический EQ делает движок приложения поверх DSP магнитолы — нужен Shizuku. Без него работает только обычная кривая."
                else     -> "Динамический EQ работает только в движке приложения."
            }
            "space" -> "Пространство (реверберация, дилей, комнаты, ширина, восстановление верхов) работает в движке приложения."
            "vbass" -> "Бас без саба (гармоники) работает только в движке приложения."
            else -> null
        }
    }
}
