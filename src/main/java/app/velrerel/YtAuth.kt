package app.velrerel

import android.content.Context
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

// holds the youtube login cookie and signs api requests with it
object YtAuth {
    private const val PREF = "ytm_auth"

    @Volatile var cookie = ""          // the raw Cookie request header, all the session cookies
        private set
    @Volatile var name = ""            // signed in account display name
    @Volatile var photo = ""           // signed in account avatar
    // set when merge changed the cookie, persist() writes it out and clears it
    @Volatile var dirty = false

    fun load(c: Context) {
        val p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        cookie = p.getString("cookie", "") ?: ""
        name = p.getString("name", "") ?: ""
        photo = p.getString("photo", "") ?: ""
    }

    val on: Boolean get() = sapisid() != null

    // save a fresh login cookie
    fun save(c: Context, ck: String) {
        cookie = ck
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("cookie", ck).apply()
    }

    // the account identity, so we know who is signed in
    fun saveName(c: Context, n: String, ph: String) {
        name = n
        photo = ph
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("name", n).putString("photo", ph).apply()
    }

    fun clear(c: Context) {
        cookie = "" ; name = "" ; photo = ""
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // merge set-cookie updates into the cookie jar so auth cookies stay fresh.
    // only cookies already in the jar are updated, and nothing happens on an empty base
    fun merge(set: List<String>) {
        if (cookie.isEmpty()) return
        val jar = linkedMapOf<String, String>()
        for (part in cookie.split(';')) {
            val part2 = part.trim()
            if (part2.contains('='))
                jar[part2.substringBefore('=')] = part2.substringAfter('=')
        }
        var changed = false
        for (line in set) {
            val kv = line.substringBefore(';').trim()
            if (!kv.contains('=')) continue
            val k = kv.substringBefore('=')
            val v = kv.substringAfter('=')
            if (line.contains("Max-Age=0", true) || v.isEmpty() || v == "EXPIRED") continue
            if (jar[k] != v && jar.containsKey(k)) { jar[k] = v ; changed = true }
        }
        if (changed) {
            cookie = jar.entries.joinToString("; ") { "${it.key}=${it.value}" }
            dirty = true
        }
    }

    // flush a pending cookie change to prefs, once per dirty flag
    fun persist(c: Context) {
        if (dirty) {
            dirty = false
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("cookie", cookie).apply()
        }
    }

    // replace the live cookie without touching prefs
    fun set(ck: String) {
        cookie = ck
    }

    // pull one cookie value out of the jar, the auth work keys off these
    fun value(k: String): String? = cookie.split(';').map { it.trim() }
        .firstOrNull { it.startsWith("$k=") }?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    // SAPISID, falling back to a second cookie name when it is missing
    fun sapisid(): String? = value("SAPISID") ?: value("__Secure-3PAPISID")

    // authorization header hash, sha1 over "ts sapisid origin"
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun hash(ts: Long, sid: String, origin: String): String = MessageDigest.getInstance("SHA-1")
        .digest("$ts $sid $origin".toByteArray())
        .joinToString("") { "%02x".format(it) }

    // the headers an internal api needs to see the logged in account
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun headers(origin: String): List<Pair<String, String>> {
        val sid = sapisid() ?: return emptyList()
        val ts = System.currentTimeMillis() / 1000
        return listOf(
            "Cookie" to cookie,
            "Authorization" to "SAPISIDHASH ${ts}_${hash(ts, sid, origin)}",
            "X-Goog-AuthUser" to "0",
            "X-Origin" to origin,
        )
    }

    fun good(ck: String?) = ck != null && (ck.contains("SAPISID=") || ck.contains("__Secure-3PAPISID="))
}
