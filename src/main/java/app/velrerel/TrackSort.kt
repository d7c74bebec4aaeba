package app.velrerel

import java.text.CollationKey
import java.text.Collator
import java.util.Locale

/** Сортировка треков: сначала группа (цифры, кириллица, латиница, прочее, пустые в конец),
 *  внутри группы — Collator языка интерфейса. Ключи кэшируются в самом Track. */
object TrackSort {
    /**
     * Group decides first. The collation key is compared only within the same group.
     */
    class K(val g: Int, val k: CollationKey) : Comparable<K> {
        override fun compareTo(other: K): Int =
            if (g != other.g) g.compareTo(other.g) else k.compareTo(other.k)
    }

    // язык интерфейса; если он недоступен — «ru»
    fun lang() = runCatching { L.lang }.getOrDefault("ru")
    /**
     * PRIMARY strength ignores case and accents, e.g. "a", "A" and "á" compare equal.
     */
    fun collator(): Collator = Collator.getInstance(Locale(if (lang() == "en") "en" else lang())).apply { strength = Collator.PRIMARY }
    // 0 цифры · 1–2 кириллица и латиница (порядок зависит от языка) · 3 прочие буквы · 4 без букв и цифр;
    // пустые строки получают группу 9 и уходят в конец
    private fun group(s: String, ru: Boolean): Int {
        val ch = s.firstOrNull { it.isLetterOrDigit() }
        return when {
            ch == null -> 4
            ch.isDigit() -> 0
            // Cyrillic block U+0400–U+04FF comes first unless the language is "en".
            ch in '\u0400'..'\u04FF' -> if (ru) 1 else 2
            // Below 0x250 means Basic Latin through Latin Extended-B. It comes first only for
            // "en".
            ch.code < 0x250 -> if (ru) 2 else 1
            else -> 3
        }
    }
    /**
     * cl and col are shared between callers, and one Collator serves every key.
     */
    @Synchronized
    fun prep(list: Collection<Track>, l: String = lang()) {
        // The collator is rebuilt only when the language changes.
        if (l != cl || col == null) { cl = l; col = Collator.getInstance(Locale(l)).apply { strength = Collator.PRIMARY } }
        // Every language other than "en" uses the Cyrillic-first order.
        val c = col!!; val ruOrder = l != "en"
        // Group 9 puts empty strings after group 4, the entries without letters or digits.
        fun key(v: String) = K(if (v.isEmpty()) 9 else group(v, ruOrder), c.getCollationKey(v))
        list.forEach { t ->
            if (t.kLang != l || t.kT == null) {
                t.kT = key(t.title); t.kA = key(t.artist)
                // порядок файлов — по имени файла, без имени — по заголовку
                t.kF = key(t.file.ifEmpty { t.title })
                t.kLang = l
            }
        }
    }
    private var cl = ""
    private var col: Collator? = null
}
