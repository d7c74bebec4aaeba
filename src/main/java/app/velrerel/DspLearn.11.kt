package app.velrerel

import android.content.Context
import kotlin.math.roundToInt

object DspLearn {
    class Result(
        val changes: List<Change>,
        val log: List<String>,
        val file: String,
    )

    class Prog(val done: Int, val total: Int, val missing: List<String>) {
        /**
         * A zero total gives 0 instead of dividing by zero.
         */
        val pct get() = if (total == 0) 0 else (done * 100.0 / total).roundToInt()
    }

    private val CH = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")

    @Volatile
    private var kindCache: Set<String>? = null

    /** Сохраняет реестр рычагов; прежний реестр уходит в журнал отката. */
    private fun saveKnobs(c: Context, json: String) {
        val sp = prefs(c)
        val prev = sp.getString("knobs", "[]") ?: "[]"
        // Saving an identical registry adds no journal entry, so no-op saves never use up undo
        // steps.
        if (prev != json) {
            // прежний регистр — в журнал отката
            val h = hist(c)
            h.put(prev)
            // The undo journal keeps at most 100 snapshots and drops the oldest first, so the
            // depth `undoSteps` reports never exceeds 100.
            while (h.length() > 100) h.remove(0)
            sp.edit().putString("knobs", json).putString("hist", h.toString()).apply()
            if (touched(c)) guardSoon(c)
        }
        // The cache is cleared on every call, even when nothing changed.
        kindCache = null
    }

    /** Журнал снимков регистра — лестница «шаг назад». JSON-массив строк в prefs,
     *  без бюджета по байтам: глубина — это число записей, а не размер карты. */
    private fun hist(c: Context): org.json.JSONArray =
        runCatching { org.json.JSONArray(prefs(c).getString("hist", "[]")) }.getOrDefault(org.json.JSONArray())

    fun undoSteps(c: Context): Int = hist(c).length()

    /** Один шаг назад: возвращает регистр из журнала как текущий. Рычаги, которых
     *  в нём больше нет, возвращаются к заводскому значению; возвращает их имена.
     *  Журнал пуст — пустой список. */
    fun stepBack(c: Context): List<String> {
        val h = hist(c)
        if (h.length() == 0) return emptyList()
        val prev = h.getString(h.length() - 1)
        h.remove(h.length() - 1)
        // The current registry must be read before the journal entry overwrites "knobs". Otherwise
        // `terms`, the knobs present now but absent after the rollback, would come out empty.
        val cur = knobs(c)
        prefs(c).edit().putString("knobs", prev).putString("hist", h.toString()).apply()
        kindCache = null
        if (touched(c)) guardSoon(c)
        val now = knobs(c)
        // рычаги, пропавшие после отката
        val terms = cur.filter { k -> now.none { it.key == k.key } }
        // Stock values are written back only once the head unit has been touched. This runs on the
        // single push thread, so these writes keep their order relative to other queued pushes.
        if (terms.isNotEmpty() && prefs(c).getBoolean("touched", false)) pushPool.execute {
            runCatching {
                val stopped = LinkedHashSet<String>()
                for (k in terms) {
                    write(c, k.key, k.stock, stopped)
                    sentK.remove(k.key)
                }
                if (stopped.isNotEmpty()) stopLater(stopped)
            }
        }
        // The sent-value cache is cleared at once on the calling thread, so later pushes resend
        // every value rather than trusting the old cache.
        sentK.clear()
        // Several knobs can share a display name, so each name is reported once.
        return terms.map { it.name }.distinct()
    }

    /** Сброс реестра — приложение «забывает» свои рычаги, а тронутые
     *  регуляторы возвращаются к заводским значениям. */
    fun resetLearning(c: Context) {
        val cur = knobs(c)
        // The registry is captured before `saveKnobs` empties it, so the queued task still sees
        // every knob to restore.
        if (cur.isNotEmpty() && prefs(c).getBoolean("touched", false)) pushPool.execute {
            runCatching {
                val stopped = LinkedHashSet<String>()
                for (k in cur) write(c, k.key, k.stock, stopped)
                if (stopped.isNotEmpty()) stopLater(stopped)
            }
            sentK.clear()
        }
        // Because the old registry differs from "[]", it is pushed into the journal, and
        // `stepBack` can undo the reset.
        saveKnobs(c, "[]")
        prefs(c).edit().putBoolean("done", false).apply()
        clearCand(c)
        last = null; before = null
    }

    fun isDone(c: Context) = prefs(c).getBoolean("done", false)
    fun setDone(c: Context, v: Boolean) = prefs(c).edit().putBoolean("done", v).apply()

    fun progress(c: Context): Prog {
        var done = 0
        val missing = ArrayList<String>()
        fun put(ok: Boolean, label: String) { if (ok) done++ else missing.add(label) }
        val delays = delayKnobs(c)
        for (i in 0 until 4) put(delays[i] != null, "Задержка ${CH[i]}")
        val levels = kindKnobs(c, "lvl")
        for (i in 0 until 4) put(levels[i] != null, "Громкость канала ${CH[i]}")
        val phases = kindKnobs(c, "inv")
        for (i in 0 until 4) put(phases[i] != null, "Фаза ${CH[i]}")
        put(kindKnobs(c, "hp").any { it != null }, "ФВЧ")
        put(kindKnobs(c, "lp").any { it != null }, "ФНЧ")
        val ks = chipKinds(c)
        put("eq" in ks, "Эквалайзер")
        put("bb" in ks, "Бас-буст (сила)")
        put("ld" in ks, "Loudness")
        // There are 17 items in total (4+4+4+1+1+3). For example, 8 done gives `pct` 47.
        return Prog(done, done + missing.size, missing)
    }

    /** Забрать всё прочитанное из DSP магнитолы в профиль.
     *
     *  Нет регулятора → поле остаётся как есть. */
    fun importTo(c: Context, p: Params): String {
        if (Remote.isClient()) return "Забрать настройки — на магнитоле"
        // у известного чипа свой импорт
        if (Ak7604.known(c)) return Ak7604.importTo(c, p)
        val taken = ArrayList<String>()
        val knobs = knobs(c)
        val mstatus = TwDsp.importTo(c, p)
        if (mstatus != null) {
            if (mstatus == "эквалайзер") { taken.add(mstatus); if (TwDsp.wanted(c)) p.eqChip = true }
            // при выученных рычагах не возвращаемся — их берём ниже
            else if (knobs.isEmpty()) return mstatus
        }
        if (FytDsp.on(c)) { if (FytDsp.importTo(p)) taken.add("задержки") }
        for (i in 0..3) {
            val ch = p.corners[i]
            // `findLast` lets the most recently learned knob with this name win.
            val ms = knobs.findLast { it.name == "Задержка ${CH[i]}" && it.scale > 0 }
                ?.let { it.value(read(c, it.key)) }
            if (ms != null) {
                ch.ms = ms.coerceIn(0.0, 20.0)
                taken.add("задержки")
            }
            // Level allows a negative scale, unlike delay and filters, which require a positive
            // one.
            val db = knobs.findLast { it.name == "Громкость канала ${CH[i]}" && it.scale != 0.0 }
                ?.let { it.value(read(c, it.key)) }
            if (db != null) {
                ch.db = db.coerceIn(-24.0, 12.0)
                taken.add("уровни")
            }
            val inv = knobs.findLast { it.name == "Фаза ${CH[i]}" && it.unit == "sw" }
                ?.let { read(c, it.key) }?.trim()
            if (inv != null) {
                // Phase counts as inverted only when the trimmed reading equals the trimmed "on"
                // value. Any other reading clears it.
                ch.inv = inv == knobs.findLast { it.name == "Фаза ${CH[i]}" && it.unit == "sw" }
                    ?.on?.trim()
                taken.add("фаза")
            }
            val hp = knobs.findLast { it.name == "ФВЧ ${CH[i]}" && it.scale > 0 }
                ?.let { it.value(read(c, it.key)) }
            if (hp != null) {
                ch.hp = hp.coerceIn(0.0, 500.0)
                taken.add("ФВЧ")
            }
            val lp = knobs.findLast { it.name == "ФНЧ ${CH[i]}" && it.scale > 0 }
                ?.let { it.value(read(c, it.key)) }
            if (lp != null) {
                ch.lp = lp.coerceIn(0.0, 20000.0)
                taken.add("ФНЧ")
            }
        }
        // задержки взяты с головы — источник задержек ручной
        if (taken.contains("задержки")) p.delaySrc = "manual"
        // сила ниже 0.5 дБ — бас-буст выключен
        knobs.findLast { it.name == "Бас-буст (сила)" && it.scale != 0.0 }
            ?.let { it.value(read(c, it.key)) }?.let {
                p.bbDb = it.coerceIn(0.0, 12.0)
                p.bbOn = it >= 0.5
                p.chipFx = true
                taken.add("бас-буст")
            }
        // Loudness — тумблер: включён, если значение совпадает с on
        knobs.findLast { it.name == "Loudness" && it.unit == "sw" }
            ?.let { read(c, it.key) }?.trim()
            ?.let {
                p.smartLoud = it == knobs.findLast { k -> k.name == "Loudness" && k.unit == "sw" }
                    ?.on?.trim()
                p.chipFx = true
                taken.add("Loudness")
            }
        val eq = eqKnobs(c).mapNotNull { (f, k) ->
            (k.value(read(c, k.key)))?.let { f to it }
        }
        if (eq.isNotEmpty()) {
            p.eqTarget = eq
            p.eqChip = true
            taken.add("эквалайзер")
        }
        return if (taken.isEmpty()) "Нечего забирать: регуляторы родного DSP ещё не выучены."
        else "Забрал из DSP магнитолы: ${taken.distinct().joinToString(", ") { L.t(it) }}."
    }

    fun resync() {
        sentK.clear()
        Ak7604.resend()
        FytDsp.resend()
        TwDsp.resend()
    }

    fun touch(c: Context) {
        val was = prefs(c).getBoolean("touched", false)
        prefs(c).edit().putBoolean("touched", true).apply()
        // первое касание — ставим защиту
        if (!was) guardSoon(c)
    }

    @Volatile
    private var last: Result? = null
    @Volatile
    private var before: Snap? = null
    // очередь записи не на главном потоке
    private val pushPool = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "cs-learn-push").apply { isDaemon = true }
    }
    private val sentK = java.util.concurrent.ConcurrentHashMap<String, String>()
}
