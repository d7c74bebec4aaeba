/*
 * Cleans a track's title, artist and album from its file name and tags, and turns Latin-letter
 * Russian or Ukrainian text into Cyrillic. resolve drives the work: it repairs tag encoding with
 * fixEnc, strips site junk with clean, and splits the file name with parseFile. It then chooses
 * between tag and file-name values, and only when a part is purely Latin does it load the
 * dictionaries. Dictionary evidence from evidence, lang and follows picks a language per part,
 * convert rewrites the words, and caseFix sets capitalisation. Loaded dictionaries are cached in
 * shared state guarded by lock, and source must be set before any language detection can happen.
 */
package app.velrerel

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.zip.GZIPInputStream

/**
 * Чистит имя трека и тег исполнителя от мусора и разбирает «Исполнитель - Название».
 * Латиницу, в которой по частотным словарям видна русская или украинская речь,
 * переводит в кириллицу.
 */
object TrackName {
    /** Латинская запись кириллических букв (для ключей словаря). */
    private val RU = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "yo", 'ж' to "zh",
        'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o",
        'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh", 'ц' to "ts",
        'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu",
        'я' to "ya"
    )
    /**
     * Ukrainian overrides: г becomes h and и becomes y, and apostrophes are dropped; so "гора"
     * gives "hora" here but "gora" with RU.
     */
    private val UK = RU + mapOf(
        'г' to "h", 'ґ' to "g", 'є' to "ye", 'и' to "y", 'і' to "i", 'ї' to "yi",
        '\'' to "", '\u02bc' to "", '\u2019' to ""
    )

    /**
     * A domain label followed by one of the listed endings, not followed by a letter or digit, so
     * ".ru" matches but ".rush" does not.
     */
    private val SITE = "(?:www\\.)?[a-z0-9][a-z0-9-]*\\.(?:ru|su|ua|by|kz|com|net|org|info|biz|me|fm|cc|tv|io|to|pro|club|top|xyz|online|site|mobi)(?![a-z0-9])"
    /**
     * Removes a whole bracketed group that has a domain anywhere inside it, including the
     * surrounding text in the brackets.
     */
    private val junkBr = Regex("[\\[({][^\\[\\](){}]*?" + SITE + "[^\\[\\](){}]*[\\])}]", RegexOption.IGNORE_CASE)
    private val junkUrl = Regex("(?:https?://)?" + SITE, RegexOption.IGNORE_CASE)
    /**
     * Whole-string placeholders, optionally followed by "#" and a number: "Track 05" and "Unknown
     * Artist" match, but "Track of the day" does not.
     */
    private val generic = Regex(
        "^(?:track|трек|дорожка|доріжка|audio|аудио|аудіо|unknown|неизвестен|невідомий|невідомо|" +
                "без названия|без назви|untitled|new recording|запись|запис|<unknown>|unknown artist|" +
                "various artists|сборник|збірка)\\s*#?\\s*\\d*$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Leading track numbers: "12. ", "3)", "[4]" and a zero-led "07". "1999 - x" is kept because a
     * separator must follow at most three digits.
     */
    private val num = Regex("^\\s*(?:\\d{1,3}\\s*[.)_:-]+|0\\d{1,2}(?!\\d)|\\[\\d{1,3}])\\s*")
    /**
     * Alternates letter runs (with marks and apostrophes) and non-letter runs, so joining all
     * matches rebuilds the input; convert and caseFix depend on that.
     */
    private val words = Regex("[\\p{L}\\p{M}'\u2019\u02bc]+|[^\\p{L}\\p{M}'\u2019\u02bc]+")
    private val vowels = Regex("[aeiouy]")
    /**
     * Letter patterns typical of romanized Russian, tested on the lowercase letters-only word; a
     * hit adds 1.0 to the Cyrillic score.
     */
    private val ruStrong = Regex("zh|kh|shch|tsy|[^aeiou]yy|iy$|yj$|ij$|yu|ya$|yo[^u]|ogo$|ego$|nny")
    /**
     * Weaker endings and clusters, worth 0.5 when no strong pattern matched.
     */
    private val ruWeak = Regex("(?:ov|ev|ii|aya|oy|ykh|ikh)$|vs|zn|zd|tsk|chk")
    /** Служебные слова, которые в середине названия пишутся строчными. */
    private val SMALL = setOf(
        "и", "в", "во", "на", "с", "со", "к", "ко", "о", "об", "от", "до", "по", "за",
        "из", "у", "не", "ни", "а", "но", "же", "ли", "бы", "для", "без", "над", "под", "при", "про",
        "через", "і", "й", "та", "з", "із", "зі", "що", "як"
    )
    /**
     * English words kept lowercase mid-title by caseFix for Latin text.
     */
    private val EN_SMALL = setOf(
        "a", "an", "the", "and", "or", "but", "nor", "of", "in", "on", "at", "to", "by", "for", "from",
        "with", "as", "vs", "feat"
    )

    /** Буквосочетания латиницы для побуквенной кириллизации. */
    private val R_MULTI = listOf(
        "shch" to "щ", "sch" to "щ", "zh" to "ж", "kh" to "х", "ts" to "ц",
        "ch" to "ч", "sh" to "ш", "yu" to "ю", "ya" to "я", "yo" to "ё",
        "ye" to "е", "ju" to "ю", "ja" to "я"
    )
    /**
     * Checked in list order with firstOrNull, so "shch" must precede "sh"; unlike R_MULTI there is
     * no "sch" or "yo", and "ye" gives є.
     */
    private val U_MULTI = listOf(
        "shch" to "щ", "zh" to "ж", "kh" to "х", "ts" to "ц", "ch" to "ч",
        "sh" to "ш", "yu" to "ю", "ya" to "я", "ye" to "є", "yi" to "ї", "ju" to "ю", "ja" to "я"
    )
    /**
     * No entry for y: letters decides y by context; x expands to two letters.
     */
    private val R_ONE = mapOf(
        'a' to "а", 'b' to "б", 'v' to "в", 'g' to "г", 'd' to "д", 'e' to "е", 'z' to "з", 'i' to "и",
        'k' to "к", 'l' to "л", 'm' to "м", 'n' to "н", 'o' to "о", 'p' to "п", 'r' to "р", 's' to "с",
        't' to "т", 'u' to "у", 'f' to "ф", 'h' to "х", 'c' to "ц", 'x' to "кс", 'w' to "в", 'q' to "к",
        'j' to "й"
    )
    /**
     * Ukrainian overrides of single letters.
     */
    private val U_ONE = R_ONE + mapOf('h' to "г", 'i' to "і", 'y' to "и", 'g' to "ґ")

    // ── Словари ──────────────────────────────────────────────────────────────
    /** Частотные словари русского, украинского и английского. */
    @Volatile private var dict: Dict? = null
    /**
     * Once set, dict() returns null at once; release leaves this flag as it is.
     */
    @Volatile private var dictFailed = false
    /**
     * Serialises loading in dict() with clearing in release.
     */
    private val lock = Any()

    /** Сбрасывает словари; при следующем обращении они читаются заново из [source]. */
    fun release() {
        // Only the cached dictionaries are dropped; the next dict() call reloads them from source.
        synchronized(lock) { dict = null }
    }

    /** Загружены ли словари. */
    fun dictReady(): Boolean = dict != null

    /** Лениво читает три словаря при первом обращении. */
    private fun dict(): Dict? {
        // Fast path without the lock; the second check under the lock makes concurrent first
        // callers load only once.
        dict?.let { return it }
        if (dictFailed) return null
        synchronized(lock) {
            dict?.let { return it }
            // With no source, null is returned without marking failure, so a later call after
            // source is set can still load.
            val src = source ?: return null
            // An exception while opening becomes a null stream, and Lex.read returns null for it,
            // so each language may be missing on its own.
            val ru = Lex.read(runCatching { src("ru") }.getOrNull()) { keys(it, false) }
            val uk = Lex.read(runCatching { src("uk") }.getOrNull()) { keys(it, true) }
            // English words are keyed by themselves, not by norm; evidence looks them up by the
            // plain lowercase word.
            val en = Lex.read(runCatching { src("en") }.getOrNull()) { listOf(it) }
            if (ru == null && uk == null) {
                // Нет ни русского, ни украинского словаря: больше не пытаемся.
                dictFailed = true
                return null
            }
            // Only one of ru or uk is needed; en may be null.
            return Dict(ru, uk, en).also { dict = it }
        }
    }

    /** Латинская запись кириллического слова [w]. */
    private fun lat(w: String, uk: Boolean, yo: Boolean = false): String {
        val map = if (uk) UK else RU
        val sb = StringBuilder()
        for (c in w) sb.append(if (yo && c == 'ё') "e" else (map[c] ?: ""))
        return sb.toString()
    }

    /** Ключи поиска для словарного слова: его нормализованные латинские записи. */
    private fun keys(w: String, uk: Boolean): Collection<String> {
        // A set, so variants that normalise to the same key are kept once; for "ёж" both "yozh"
        // and "ezh" become "ezh" after norm.
        val out = LinkedHashSet<String>(4)
        out.add(norm(lat(w, uk)))
        // Для ё — ещё и отдельный вариант записи.
        if ('ё' in w) out.add(norm(lat(w, uk, yo = true)))
        // Украинское г может читаться и как ґ.
        if (uk && 'г' in w) out.add(norm(lat(w.replace('г', 'ґ'), uk = true)))
        return out
    }

    /** Ключ для словарного поиска: только латинские буквы, с заменами буквосочетаний и без повторов подряд. */
    fun norm(s: String): String {
        // Replacement order matters: "shch" is handled before "sch" and "sh". After j and y become
        // i, for example, "Yuliya" becomes "iuliia".
        val r = s.lowercase(Locale.ROOT).filter { it in 'a'..'z' }
            .replace("shch", "sh").replace("sch", "sh").replace("tch", "ch").replace("kh", "h").replace("ts", "c")
            .replace("tz", "c").replace("ph", "f").replace("w", "v").replace("ck", "k").replace("q", "k")
            .replace("x", "ks").replace("yo", "e").replace("jo", "e")
            .replace('j', 'i').replace('y', 'i')
        val sb = StringBuilder()
        for (c in r) {
            // Collapses repeated letters, so "iuliia" becomes "iulia" and "anna" becomes "ana".
            if (sb.isEmpty() || sb[sb.length - 1] != c) sb.append(c)
        }
        val out = sb.toString()
        // A leading "ie" from ye/je spellings loses its i, so "yelena" and "elena" share the key
        // "elena".
        if (out.startsWith("ie")) return out.substring(1)
        return out
    }

    /**
     * The basic Unicode Cyrillic block U+0400 to U+04FF.
     */
    private fun cyr(c: Char) = c in 'Ѐ'..'ӿ'

    fun hasCyr(s: String) = s.any { cyr(it) }

    private fun hasLat(s: String) = s.any { it in 'a'..'z' || it in 'A'..'Z' }

    /**
     * Reports bad bytes instead of replacing them, so a wrong guess yields null; an unknown
     * charset name also yields null.
     */
    private fun strictDecode(b: ByteArray, cs: String): String? =
        runCatching {
            Charset.forName(cs).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b))
                .toString()
        }.getOrNull()

    /**
     * Чинит кириллицу, испорченную неверной кодировкой:
     *  1) UTF-8, прочитанный как cp1251;
     *  2) UTF-8 или cp1251, прочитанные как ISO-8859-1.
     */
    fun fixEnc(s0: String?): String {
        // Null becomes an empty string.
        if (s0.isNullOrEmpty()) return s0.orEmpty()
        // 1
        val vfm = Regex("[\u0420\u0421][\u0402-\u040f\u0452-\u045f\u00a0-\u00bf\u2010-\u203a\u2116\u0490\u0491\u0401\u0451]")  // пары, в которые превращается кириллица UTF-8 в cp1251
        // At least two suspicious pairs are required before re-encoding is tried.
        if (vfm.findAll(s0).count() >= 2) {
            // Re-encodes to cp1251 bytes and decodes them strictly as UTF-8; the result is
            // accepted only with at least two Cyrillic characters.
            val bytes = runCatching { s0.toByteArray(Charset.forName("windows-1251")) }.getOrNull()
            val back = bytes?.let { strictDecode(it, "UTF-8") }
            if (back != null && back.count { cyr(it) } >= 2) return back
        }
        // 2
        if (s0.any { it.code >= 0x100 }) return s0
        val bytes = s0.toByteArray(Charsets.ISO_8859_1)
        // Looks for the lead bytes of two-byte UTF-8 Cyrillic followed by a continuation byte,
        // seen as Latin-1 characters.
        if (Regex("[\u00d0\u00d1][\u0080-\u00bf]").containsMatchIn(s0)) {
            val back = strictDecode(bytes, "UTF-8")
            if (back != null && back.count { cyr(it) } >= 2) return back
        }
        // Counts characters in the upper Latin-1 letter range; these need to be at least two and
        // at least half of all letters. Six of eight letters passes (12 ≥ 8), while two of ten
        // fails.
        val acsii = s0.count { it in 'À'..'ÿ' }
        val letters = s0.count { it.isLetter() }
        if (acsii >= 2 && acsii * 2 >= letters) {
            val back = String(bytes, Charset.forName("windows-1251"))
            // Accepted only when the cp1251 reading has at least as many Cyrillic characters as
            // were counted.
            if (back.count { cyr(it) } >= acsii) return back
        }
        return s0
    }

    /** Убирает мусор сайтов, подчёркивания, %20 и неразрывные пробелы. */
    fun clean(s0: String?): String {
        if (s0 == null) return ""
        // Underscores become spaces before the site patterns run, so domains joined by underscores
        // are still found.
        var s = s0.replace('_', ' ').replace("%20", " ").replace('\u00a0', ' ')
        s = junkBr.replace(s, " ")
        s = junkUrl.replace(s, " ")
        s = Regex("\\s+").replace(s, " ")
        // Trims whitespace, then the listed punctuation from both ends: "- Song ." gives "Song".
        return s.trim().trim(*charArrayOf('-', '–', '—', '_', '|', ',', ';', ':', '~', '•', '·', '*', '.', ' '))
    }

    /**
     * Rejects blank text, whole-string placeholders, and text without any letter or digit.
     */
    private fun ok(s: String) = s.isNotBlank() && !generic.matches(s.trim()) && s.any { it.isLetterOrDigit() }

    /**
     * Removes only a leading track number.
     */
    fun noNum(s: String) = s.replace(num, "").trim()

    // ── Разбор имени файла ────────────────────────────────────────────────────
    fun base(name: String?): String {
        if (name == null) return ""
        // Drops any path up to the last slash.
        var s = name.substringAfterLast('/').trim()
        val dot = s.lastIndexOf('.')
        // Cuts an extension of up to five characters after a dot that is not first. "song.mp3"
        // loses ".mp3", while "Mr. Big - Song" and ".hidden" stay whole.
        if (dot > 0 && s.length - dot <= 6) s = s.substring(0, dot)
        return s.trim()
    }

    /**
     * Returns artist to title; the artist is empty when no separator is found.
     */
    fun parseFile(name: String?): Pair<String, String> {
        val s = base(name)
        // Checked before clean turns underscores into spaces.
        val underscored = '_' in s
        val body = noNum(clean(s))
        // The first separator in this list that occurs past position 0 wins, split at its first
        // occurrence.
        for (dash in listOf(" - ", " – ", " — ", " -- ", " _ ")) {
            val i = body.indexOf(dash)
            if (i > 0) return fin(body.substring(0, i), body.substring(i + dash.length))
        }
        // Голый дефис тоже разделяет исполнителя и название, если за ним не цифра
        // и в имени он один (или имя было с подчёркиваниями).
        val i = body.indices.firstOrNull { body[it] == '-' && it > 0 && it < body.length - 1 && !body[it + 1].isDigit() } ?: -1
        if (i > 0 && i < body.length - 1) {
            val a = body.substring(0, i)
            val t = body.substring(i + 1)
            val realSplit = underscored || body.count { it == '-' } == 1
            if (realSplit && a.any { it.isLetter() } && t.any { it.isLetter() }) {
                return fin(body.substring(0, i), body.substring(i + 1))
            }
        }
        // Unsplit text becomes the title.
        return "" to body
    }

    private fun fin(a: String, t: String): Pair<String, String> {
        // Removes bracketed tags such as "(Official Video)", "[HD]", "(720p)" or "(Lyrics)" after
        // trimming edge punctuation from the title.
        val title = Regex("\\s*[\\[(](?:official[^\\])]*|lyrics?|lyric video|audio|video|hd|hq|\\d{3,4}p|клип|премьера[^\\])]*)[\\])]", RegexOption.IGNORE_CASE).replace(t.trim().trim(*charArrayOf('-', '–', '—', '_', '|', ',', ';', ':', '~', '.', ' ')), "").trim()
        val artist = a.trim().trim(*charArrayOf('-', '–', '—', '_', '|', ',', ';', ':', '~', '.', ' '))
        // If nothing remains of the title, the artist text is used as the title and the artist
        // becomes empty.
        return if (title.isEmpty()) "" to artist else artist to title
    }

    // ── Детект языка ─────────────────────────────────────────────────────────

    /** Свидетельства языка в тексте по словарям. */
    private class Ev(
        val ru: Double, val uk: Double, val en: Double, val strong: Double,
        val hit: Int, val n: Int, val long: Boolean, val common: Boolean
    )

    /**
     * Scores only purely Latin words that start with a letter and have at least three letters and
     * a vowel; n counts these words, and hit counts the ones that look Russian or Ukrainian.
     */
    private fun evidence(d: Dict, s: String): Ev {
        var ru = 0.0; var uk = 0.0; var en = 0.0; var strong = 0.0
        var hit = 0; var n = 0; var long = false; var common = false
        /**
         * Weight by dictionary index: found before index 50,000 counts 1.0, later 0.5, missing 0.
         */
        fun wt(i: Int) = when { i < 0 -> 0.0; i < 50_000 -> 1.0; else -> 0.5 }
        for (m in words.findAll(s)) {
            val w = m.value
            if (!w[0].isLetter() || w.any { cyr(it) }) continue   // слова с кириллицей не учитываем
            val lw = w.lowercase(Locale.ROOT).filter { it in 'a'..'z' }
            if (lw.length < 3 || !vowels.containsMatchIn(lw)) continue
            n++
            val k = norm(lw)
            // Russian and Ukrainian lookups use the norm key, English uses the lowercase word.
            val ir = d.ru?.find(k) ?: -1; val iu = d.uk?.find(k) ?: -1; val ie = d.en?.find(lw) ?: -1
            val st = when {
                ruStrong.containsMatchIn(lw) -> 1.0
                ruWeak.containsMatchIn(lw) -> 0.5
                else -> 0.0
            }
            // Слово из русского или украинского словаря либо с признаками записи, которого нет в английском.
            val rMatch = ir >= 0 || iu >= 0 || (st > 0 && ie < 0)
            if (rMatch) hit++
            if ((ir in 0..49_999) || (iu in 0..49_999)) common = true   // частое слово словаря
            // Words known in English skip pattern scoring. A word found only in English adds 1.0
            // to en; otherwise relative positions decide. For example, ru index 1,000 of 100,000
            // (0.01) against en index 5,000 of 50,000 (0.1) gives ru 0.5.
            if (ie >= 0) {
                if (ir < 0 && iu < 0) en += 1.0
                else {
                    // Слово есть и в английском: сравниваем относительные места в словарях.
                    val ra = if (ir >= 0) ir / d.ruN else 9.0
                    val ua = if (iu >= 0) iu / d.ukN else 9.0
                    if (minOf(ra, ua) <= ie / d.enN) { if (ir >= 0) ru += 0.5; if (iu >= 0) uk += 0.5; if (lw.length >= 5) long = true }
                    else en += 0.5
                }
                continue
            }
            // Dictionary weight plus pattern score. The pattern bonus is withheld from ru when
            // only uk knows the word, and from uk when only ru does; strong sums the better side
            // per word.
            val pr = wt(ir) + if (ir < 0 && iu >= 0) 0.0 else st
            val pu = wt(iu) + if (iu < 0 && ir >= 0) 0.0 else st
            ru += pr; uk += pu; strong += maxOf(pr, pu)
            // long marks that some word of five or more letters scored, which lets a score below
            // 1.0 still count in lang.
            if (pr > 0 || pu > 0) { if (lw.length >= 5) long = true }
        }
        return Ev(ru, uk, en, strong, hit, n, long, common)
    }

    /** Язык части текста: 0 = не определён, 1 = ru, 2 = uk. */
    private fun lang(e: Ev, otherEn: Boolean): Int {
        val e1 = maxOf(e.ru, e.uk)
        // If the other part is plain English, this part needs strong evidence of at least 1.0.
        if (otherEn && e.strong < 1.0) return 0   // другая часть по-английски, а сильных признаков мало
        // слабые совпадения, английский перевешивает или мало слов найдено
        if (e1 < 0.5 || e1 < 1.0 && !e.long || e1 <= e.en || e.hit * 10 < e.n * 6) return 0
        // A tie between uk and ru goes to Russian.
        return if (e.uk > e.ru) 2 else 1
    }

    /**
     * True only when there is English evidence and no Russian or Ukrainian score at all.
     */
    private fun english(e: Ev) = e.en >= 1.0 && e.ru == 0.0 && e.uk == 0.0

    /** Кириллическая запись латинского слова: из словаря, иначе побуквенно. */
    private fun word(d: Dict, w: String, kind: Int): String {
        val lw = w.lowercase(Locale.ROOT).filter { it in 'a'..'z' }
        val k = norm(lw)
        val ir = d.ru?.find(k) ?: -1; val iu = d.uk?.find(k) ?: -1
        val r = when {
            // A multi-letter word with no vowel, such as "DJ", is returned unchanged.
            lw.length > 1 && !vowels.containsMatchIn(lw) -> return w   // без гласных — не слово
            // Ukrainian prefers the uk dictionary, then ru, and falls back to letters. Russian
            // prefers ru, then uk; a dictionary hit returns the stored line as is.
            kind == 2 && iu >= 0 -> d.uk?.word(iu)
            kind == 2 && ir >= 0 -> d.ru?.word(ir)
            kind == 2 -> null
            ir >= 0 -> d.ru?.word(ir)
            iu >= 0 -> d.uk?.word(iu)
            else -> null
        } ?: letters(lw, kind == 2)
        // Регистр переносится с исходного слова.
        if (w.length > 1 && w.none { it.isLetter() && !it.isUpperCase() })
            return r.uppercase(Locale.ROOT)
        if (w[0].isUpperCase() && r.isNotEmpty()) return r[0].uppercase(Locale.ROOT) + r.substring(1)
        return r
    }

    private fun vowel(c: Char) = c in "aeiouy"

    private fun letters(w: String, uk: Boolean): String {
        val out = StringBuilder()
        val multi = if (uk) U_MULTI else R_MULTI
        val one = if (uk) U_ONE else R_ONE
        var i = 0
        while (i < w.length) {
            if (!uk) {
                // Russian word-final "iy"/"ij" become "ий" and "yy"/"yj" become "ый" only when
                // exactly two letters remain; break ends the word.
                if (w.length - i == 2 && (w.startsWith("iy", i) || w.startsWith("ij", i))) { out.append("ий"); break }
                if (w.length - i == 2 && (w.startsWith("yy", i) || w.startsWith("yj", i))) { out.append("ый"); break }
            }
            val m = multi.firstOrNull { w.startsWith(it.first, i) }
            if (m != null) { out.append(m.second); i += m.first.length; continue }
            val c = w[i]
            out.append(
                when {
                    // Russian y after a consonant is ы, otherwise й: "my" gives "мы" and "moy"
                    // gives "мой".
                    c == 'y' && !uk -> if (i > 0 && !vowel(w[i - 1])) "ы" else "й"
                    // Ukrainian y is й only at the start or after a vowel and not before a vowel;
                    // otherwise U_ONE gives и.
                    c == 'y' && uk && (i == 0 || vowel(w[i - 1])) && !(i + 1 < w.length && vowel(w[i + 1])) -> "й"
                    else -> one[c] ?: ""
                }
            )
            i++
        }
        return out.toString()
    }

    /**
     * Non-letter runs, runs containing Cyrillic, and runs without ASCII Latin letters are copied;
     * all others go through word.
     */
    private fun convert(d: Dict, s: String, kind: Int): String {
        val out = StringBuilder()
        for (m in words.findAll(s)) {
            val w = m.value
            out.append(
                if (!w[0].isLetter() || w.any { cyr(it) } || w.none { it in 'a'..'z' || it in 'A'..'Z' }) w
                else word(d, w, kind)
            )
        }
        return out.toString()
    }

    /**
     * Правит регистр строки без заглавных букв (при [force] — и строки, где каждое слово с заглавной):
     * слова с заглавной, служебные слова в середине — строчными.
     */
    private fun caseFix(s: String, artist: Boolean, force: Boolean = false): String {
        val upper = s.count { it.isUpperCase() }
        val lower = s.count { it.isLowerCase() }
        val allCaps = words.findAll(s).filter { it.value[0].isLetter() }.all { it.value[0].isUpperCase() }
        // Text with any capital is left alone, unless force is set and every word starts with a
        // capital and some lowercase exists. With force, "Moya Pesnya" is recased but "MOYA
        // PESNYA" is not.
        if (upper > 0 && (!force || !allCaps || lower <= 0)) return s
        val cyrS = hasCyr(s)
        val out = StringBuilder()
        // Исполнитель из коротких латинских слов без цифр — аббревиатура, пишется капсом.
        val realWords = words.findAll(s).map { it.value }.filter { it[0].isLetter() }.toList()
        // A Latin artist made of two or more words, none longer than two letters, and with no
        // digits, is fully uppercased: "ab cd" gives "AB CD".
        if (artist && !cyrS && realWords.size >= 2 && realWords.none { it.length > 2 }) {
            if (s.none { it.isDigit() }) return s.uppercase(Locale.ROOT)
        }
        var first = true
        // Works on a lowercase copy, so the original capitals are discarded.
        for (m in words.findAll(s.lowercase(Locale.ROOT))) {
            val w = m.value
            if (!w[0].isLetter()) { out.append(w); continue }
            out.append(
                when {
                    // Short vowelless Latin words such as "dj" become capitals.
                    !cyrS && w.length in 2..4 && !vowels.containsMatchIn(w) -> w.uppercase(Locale.ROOT)
                    else -> {
                        val small = (if (cyrS) SMALL else EN_SMALL).contains(w)
                        // The first word is always capitalised; artists and Latin titles
                        // capitalise all but small words; Cyrillic titles capitalise only the
                        // first word, so "я и ты" gives "Я и ты".
                        val capIt = first ||                          // первое слово
                                (artist && !small) ||                     // у исполнителя — все, кроме служебных
                                (!cyrS && !artist && !small)              // латинское название — тоже
                        val body = if (capIt && w.isNotEmpty()) w[0].uppercase(Locale.ROOT) + w.substring(1) else w
                        body
                    }
                }
            )
            // Non-letter runs skip this line, so leading punctuation does not use up the
            // first-word rule.
            first = false
        }
        return out.toString()
    }

    // ── Итог ─────────────────────────────────────────────────────────────────
    class Res(val title: String, val artist: String, val album: String)

    /**
     * Итоговые название, исполнитель и альбом трека по имени файла и тегам.
     * @return чистые title/artist/album.
     */
    fun resolve(fileName: String, tagTitle: String?, tagArtist: String?, tagAlbum: String? = null): Res {
        /**
         * Cleaned file name, used to reject tags that merely repeat it.
         */
        val fname = clean(base(fileName))
        /**
         * A tag title is dropped when it is a placeholder or equals the file name, with or without
         * extension, ignoring case.
         */
        val tt = clean(fixEnc(tagTitle)).takeIf { ok(it) && !it.equals(fname, true) && !it.equals(base(fileName), true) }
        /**
         * If removing a leading number leaves nothing usable, the tag title is not used.
         */
        val ttNoNum = tt?.let { noNum(it) }?.takeIf { ok(it) }
        val ta = clean(fixEnc(tagArtist)).takeIf { ok(it) }
        val ab0 = clean(fixEnc(tagAlbum))
        val ab = ab0.takeIf { ok(it) && !it.equals(fname, true) }.orEmpty()

        val (fArt, fTitle) = parseFile(fileName)
        var outTitle: String
        var outArt: String
        val fromTag: Boolean
        val fArtName = fArt.takeIf { ok(it) }
        val fTitName = fTitle.ifBlank { fname }
        if (ttNoNum != null) {
            // Тег обрезан, а имя файла его продолжает, или тег латиницей, а имя файла кириллицей: берём имя файла.
            if (((ttNoNum.length in 28..31 && fTitName.length > ttNoNum.length && fTitName.startsWith(ttNoNum.trim(), true)) ||
                        (!hasCyr(ttNoNum) && hasCyr(fTitName) && !hasCyr(ta.orEmpty())))
            ) {
                outTitle = fTitName
                fromTag = false
            } else {
                outTitle = ttNoNum
                fromTag = true
            }
            // The tag artist is used unless it is missing, or unless it is Latin while the
            // file-name artist is Cyrillic.
            outArt = when {
                ta == null -> fArtName ?: ""
                !hasCyr(ta) && fArtName != null && hasCyr(fArtName) -> fArtName
                else -> ta
            }
        } else {
            outTitle = fTitName
            outArt = ta ?: (fArtName ?: "")
            fromTag = false
        }
        /**
         * Last fallback: the raw base name.
         */
        if (outTitle.isBlank()) outTitle = base(fileName).ifBlank { "" }

        /**
         * Dictionaries are loaded only when some part is purely Latin; tEv holds the Dict itself,
         * or null if loading failed.
         */
        val tEv = if ((hasLat(outTitle) && !hasCyr(outTitle)) || (hasLat(outArt) && !hasCyr(outArt))) dict() else null
        var tk = 0
        var ak = 0
        if (tEv != null) {
            val tSc = evidence(tEv, outTitle)
            val aSc = evidence(tEv, outArt)
            // A part with Cyrillic is never converted.
            tk = if (hasCyr(outTitle)) 0 else lang(tSc, english(aSc))
            ak = if (hasCyr(outArt)) 0 else lang(aSc, english(tSc))
            // Часть без своих признаков следует языку другой части.
            if (tk == 0 && ak != 0 && follows(tSc) && !hasCyr(outTitle)) tk = ak
            if (ak == 0 && tk != 0 && follows(aSc) && !hasCyr(outArt)) ak = tk
            // Языки разошлись: уступает та часть, у которой другой язык не слабее.
            if (ak != 0 && tk != 0 && ak != tk) {
                if (ak == 1 && aSc.uk >= aSc.ru) ak = 2
                else if (ak == 2 && aSc.ru >= aSc.uk) ak = 1
                else if (tk == 1 && tSc.uk >= tSc.ru) tk = 2
                else if (tk == 2 && tSc.ru >= tSc.uk) tk = 1
            }
            if (tk != 0) outTitle = convert(tEv, outTitle, tk)
            if (ak != 0) outArt = convert(tEv, outArt, ak)
        }

        /**
         * The title is recased when it comes from the file name or was converted; conversion
         * forces the fix past title-case text.
         */
        if (!fromTag || tk != 0) outTitle = caseFix(outTitle, false, tk != 0)
        /**
         * The artist is recased when it comes from the file name, was converted, or differs from
         * the tag value.
         */
        if (outArt.isNotEmpty() && (ta == null || ak != 0 || outArt != ta))
            outArt = caseFix(outArt, true, ak != 0)
        return Res(outTitle, outArt, ab)
    }

    /**
     * At least one scored word, no English score, a common dictionary word, and at least 60%
     * matched words.
     */
    private fun follows(e: Ev) = e.n > 0 && e.en == 0.0 && e.common && e.hit * 10 >= e.n * 6

    /** Словарь: слова по строкам, поиск по ключам [keyOf] с открытой адресацией. */
    private class Lex(
        private val all: String, private val st: IntArray, private val en: IntArray,
        private val keyOf: (String) -> Collection<String>
    ) {
        val size get() = st.size
        fun word(i: Int) = all.substring(st[i], en[i])

        /**
         * Slots number twice the word count plus one, at least 17; for example, 100 words give 201
         * slots.
         */
        private val cap = maxOf(17, st.size * 2 + 1)
        /**
         * hk keeps each slot's hash so keyOf is recomputed only on a hash match; ix holds the word
         * index, or -1 for an empty slot.
         */
        private val hk = IntArray(cap)
        private val ix = IntArray(cap) { -1 }
        private fun hashKey(k: String) = k.hashCode().times(-0x61c88647).let { it xor (it ushr 15) }
        private fun put(k: String, i: Int) {
            val h = hashKey(k); var f = Math.floorMod(h, cap)
            // Linear probing with wraparound. Keys are not stored but recomputed from the word,
            // and a key already present keeps its earlier index.
            while (ix[f] >= 0) { if (hk[f] == h && k in keyOf(word(ix[f]))) return; if (++f == cap) f = 0 }
            hk[f] = h; ix[f] = i
        }
        /**
         * Insertion runs in index order, so find returns the lowest index that shares a key.
         */
        init { for (i in st.indices) for (k in keyOf(word(i))) put(k, i) }
        /** первый индекс ключа или -1 */
        fun find(k: String): Int {
            // A word with no Latin letters normalises to an empty key and is never found.
            if (k.isEmpty()) return -1
            val h = hashKey(k); var f = Math.floorMod(h, cap)
            // Probing stops at the first empty slot.
            while (true) { if (ix[f] < 0) return -1; if (hk[f] == h && k in keyOf(word(ix[f]))) return ix[f]; if (++f == cap) f = 0 }
        }

        companion object {
            fun read(src: InputStream?, keyOf: (String) -> Collection<String>): Lex? {
                val s = runCatching {
                    // The whole gzip stream is decoded into memory and closed by use; any failure
                    // gives null.
                    src?.use { GZIPInputStream(it, 65536).bufferedReader().readText() }
                }.getOrNull() ?: return null
                val a = ArrayList<Int>(200_000); val b = ArrayList<Int>(200_000)
                var i = 0
                // Records the start and end of each non-empty line, so "ab\n\ncd" gives the ranges
                // (0,2) and (4,6), and a word's index is its line order.
                while (i <= s.length) {
                    var e = i
                    while (e < s.length && s[e] != '\n') e++
                    if (e > i) { a.add(i); b.add(e) }
                    i = e + 1
                }
                // A file without any word gives null, as if missing.
                return if (a.isEmpty()) null else Lex(s, a.toIntArray(), b.toIntArray(), keyOf)
            }
        }
    }

    /** Открывает сжатый gzip словарь по ключу; без него язык не определяется. */
    @Volatile
    var source: ((String) -> InputStream?)? = null

    /**
     * enN, ruN and ukN are dictionary sizes as doubles, used by evidence to turn indexes into
     * relative positions.
     */
    private class Dict(
        val ru: Lex?,
        val uk: Lex?, val en: Lex?
    ) {
        // Не меньше 1, чтобы не делить на ноль.
        val enN = maxOf(1, en?.size ?: 0).toDouble(); val ruN = maxOf(1, ru?.size ?: 0).toDouble(); val ukN = maxOf(1, uk?.size ?: 0).toDouble()
    }

}
