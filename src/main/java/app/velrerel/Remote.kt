/*
 * Coordinates remote control between a host device and a phone client over three channels: a TCP
 * socket on PORT advertised by NSD, a Bluetooth RFCOMM socket, and HTTP polling against siteUrl.
 * The host accepts connections and admits each one with a hello that carries the code or an
 * already paired id. It then pushes numbered "state" messages, which hostChanged de-duplicates by
 * comparing serialized snapshots. The client races all channels in join, installs the winner,
 * sends only changed keys through a single-thread queue, and reconnects in the background after
 * lost. role, code, link and the gen counters are shared by many threads, and changes to Engine.p
 * are routed through post.
 */
package app.velrerel

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Удалённое управление: магнитола (хост) ↔ телефон (клиент).
//   • Локально — Wi-Fi (NSD) и Bluetooth.
//   • Через интернет — через сервер по адресу siteUrl.
// Клиент шлёт только изменённые ключи (set); хост рассылает состояние всем подключённым.
object Remote {
    /**
     * Wraps the lambda once and hands it to runMain when that is set, otherwise to the main-looper
     * Handler. Socket, Bluetooth and HTTP threads route every change to Engine.p and every UI
     * callback through here.
     */
    private fun post(r: () -> Unit) { val rr = Runnable(r); runMain?.let { it(rr) } ?: main.post(rr) }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Used both as the host's listening TCP port and as the port advertised over NSD and dialed by
     * openWifi.
     */
    const val PORT = 47321
    /**
     * Service record UUID shared by the host's listening RFCOMM socket and the client's outgoing
     * socket; the two must match for a Bluetooth connection.
     */
    val BT_UUID: UUID = UUID.fromString("6d1f8a2e-3c55-4b7e-9a51-0dc0a0d5b2f1")
    const val SITE = "https://remote.example/api/remote"
    const val PULT = "https://pult-app.example"
    @Volatile var pultHost = PULT                            // сайт пульта: ссылка в QR и страница загрузки
    // если задано — выполняет Runnable вместо Handler главного потока
    @Volatile var runMain: ((Runnable) -> Unit)? = null

    @Volatile var role = ""          // "host" | "client" | ""
    /**
     * On the host this is the six-digit code admitted in hello. On the client it holds the digits
     * that were entered, and it also keys every server request.
     */
    @Volatile var code = ""
    @Volatile var link = ""          // "wifi" | "bt" | "net" | ""
    @Volatile var status = ""        // понятная строка состояния для UI
    @Volatile var peer = ""          // имя устройства на другой стороне
    /**
     * Invoked only through notifyUi, so it runs on the main looper or runMain.
     */
    var onUi: (() -> Unit)? = null

    // ── парные устройства и отзыв (хост) ──
    private var mine: String? = null                        // клиент: свои настройки до подключения
    /**
     * unpair adds ids here, and a successful hello from the same id removes them. serve and
     * netHost drop later messages from these ids.
     */
    private val kick = CopyOnWriteArraySet<String>()        // отвязанные id: их соединения рвём
    /**
     * All persisted remote data lives in this one private preferences file; startHost, stop and
     * autoStart open the same file by name.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("remote", Context.MODE_PRIVATE)
    /**
     * Creates a random UUID on first use and stores it under "cid", so the same id goes into every
     * hello and command this phone sends.
     */
    fun myId(ctx: Context): String { var i = prefs(ctx).getString("cid", null)
        if (i == null) { i = UUID.randomUUID().toString(); prefs(ctx).edit().putString("cid", i).apply() }
        return i }
    /**
     * Stored as a JSON array of {id, name, at}; missing or unparsable data yields an empty array
     * instead of throwing.
     */
    fun paired(ctx: Context): JSONArray = try { JSONArray(prefs(ctx).getString("paired", "[]")) } catch (_: Throwable) { JSONArray() }
    /**
     * Linear scan by id that re-reads and parses the preferences on each lookup.
     */
    private fun isPaired(ctx: Context, id: String): Boolean { for (i in 0 until paired(ctx).length()) if (paired(ctx).optJSONObject(i)?.optString("id") == id) return true; return false }
    private fun revoked(ctx: Context): Set<String> = prefs(ctx).getStringSet("revoked", emptySet()) ?: emptySet()
    /**
     * Does nothing for an id that is already paired, so the stored name and timestamp are those
     * from the first pairing. Pairing also drops the id from the revoked set, which lifts a
     * revocation once that phone re-enters with the code.
     */
    private fun addPaired(ctx: Context, id: String, name: String) { if (isPaired(ctx, id)) return
        val a = paired(ctx); a.put(JSONObject().put("id", id).put("name", name).put("at", System.currentTimeMillis()))
        prefs(ctx).edit().putString("paired", a.toString()).putStringSet("revoked", revoked(ctx) - id).apply() }
    // Отозвать: кикнуть и заблокировать. Обратно зайдёт только заново, с кодом.
    fun unpair(ctx: Context, id: String) { val a = paired(ctx); val n = JSONArray()
        // Rebuilds the array without that id. Once revoked, the id can only get back in by sending
        // the correct code together with fresh.
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { if (it.optString("id") != id) n.put(it) }
        prefs(ctx).edit().putString("paired", n.toString()).putStringSet("revoked", revoked(ctx) + id).apply()
        // Closing each live host stream owned by that id makes its serve loop fail its next read;
        // that loop then removes the stream and updates link.
        kick.add(id); cId.forEach { (o, i) -> if (i == id) try { o.close() } catch (_: Throwable) {} } }
    // ── сохранённая магнитола (телефон-клиент) ──
    fun hu(ctx: Context): JSONObject? { val s = prefs(ctx).getString("hu", null) ?: return null
        return try { JSONObject(s) } catch (_: Throwable) { null } }
    // «Забыть» текущую магнитолу: телефон сам к ней больше не подключится. Если на связи —
    // скажем хозяину отвязать, чтобы и на его дисплее эта связь исчезла.
    fun forget(ctx: Context) {
        // Tells the host only while a channel is up. Over "net" the message is relayed as a server
        // cmd, otherwise it is written to the open socket. Either way it runs on a new thread,
        // since this may be called on the main thread.
        if (role == "client" && link.isNotEmpty()) {
            val unpair = JSONObject().put("t", "unpair").put("id", myId(ctx))
            if (link == "net") Thread { http("POST", JSONObject().put("op", "cmd").put("code", code)
                .put("msg", unpair.toString())) }.start()
            else cOut?.let { o -> Thread { send(o, unpair) }.start() }
        }
        // Removing "hu" and clearing wasOn keeps autoStart from resuming this connection.
        prefs(ctx).edit().remove("hu").putBoolean("wasOn", false).apply()
        // stop runs 300 ms later, which gives the unpair thread time to write before the socket is
        // closed.
        main.postDelayed({ stop(ctx) }, 300) }

    // ── состояние для связи ──
    // только для этого устройства — не передаются и не принимаются
    val LOCAL_KEYS = setOf("asd", "pin", "sxBad", "lpBad", "sxBad2", "lpBad2",
        "sxOk", "lpOk", "dirSnap", "dirRes", "dspMig", "appPre", "volP", "profCar", "profHp")
    // шлёт только хост; от клиентов хост их не принимает
    val HOST_KEYS = setOf("mode", "dir", "qRes", "lvp", "lve")
    // не отправляются, когда клиент отдаёт машине свои настройки (own)
    val HU_KEYS = setOf("buf", "glob", "afx", "forced", "lout", "lvm", "chipHd", "auto")

    /**
     * Serializes p and strips keys by role. Example: a client calling with own=true sends none of
     * LOCAL_KEYS, HOST_KEYS or HU_KEYS, while a host sends HOST_KEYS plus _caps.
     */
    fun syncJson(p: Params, own: Boolean = false): JSONObject {
        val o = toJson(p)
        for (k in LOCAL_KEYS) o.remove(k)
        if (role != "host") for (k in HOST_KEYS) o.remove(k)
        if (own) for (k in HU_KEYS) o.remove(k)
        // If Dev.collect throws, the state is still returned, just without _caps.
        if (role == "host") try { o.put("_caps", Dev.collect(appCtx, p)) } catch (_: Throwable) {}
        return o
    }

    /**
     * Merges incoming keys over the current serialization of p and re-applies the whole object, so
     * keys absent from o keep their current values. Keys that are local, start with "_", or (on
     * the host) are host-only are never merged.
     */
    fun applyIn(p: Params, o: JSONObject) {
        val j = toJson(p)
        for (k in o.keys()) if (k !in LOCAL_KEYS && !k.startsWith("_") && !(role == "host" && k in HOST_KEYS)) j.put(k, o.get(k))
        // Captures "lis" from the message, defaulting to the current listen, and reassigns it
        // after fromJson so that value wins.
        val lis = o.optString("lis", p.listen)
        // A fromJson failure is swallowed, and p is left as fromJson left it.
        try { fromJson(p, j) } catch (_: Throwable) {}
        if (p.listen != lis) p.listen = lis
        // On a client, a fresh _caps replaces hostCaps; without one, the previously stored caps
        // are mirrored again.
        if (role == "client") {
            o.optJSONObject("_caps")?.let { hostCaps = it }
            hostCaps?.let { mirror(p, it) }
        }
    }

    // клиент: показать возможности и режим хозяина
    private fun mirror(p: Params, c: JSONObject) {
        // huChip takes hostKinds, which reads hostCaps rather than c; both callers pass hostCaps,
        // so the two agree.
        p.huChip = hostKinds
        p.huDly = c.optBoolean("dly")
        Ak7604.on = hostAk
        // Mode.valueOf throws for a name outside the enum; the catch leaves p.mode unchanged for
        // an unknown mode.
        c.optString("mode").takeIf { it.isNotEmpty() }?.let { try { p.mode = Mode.valueOf(it) } catch (_: Throwable) {} }
        if (c.has("dir")) p.direct = c.optBoolean("dir")
    }

    /**
     * Filled from the first state in install, from each received state, or from preferences in
     * resume; stop clears it on a client.
     */
    @Volatile var hostCaps: JSONObject? = null       // возможности хозяина (_caps)

    /**
     * onUi always runs via post, whichever thread changed the state.
     */
    private fun notifyUi() { post { onUi?.invoke() } }
    /**
     * status is written immediately and only the callback is deferred.
     */
    private fun say(s: String) { status = s; notifyUi() }
    /**
     * False when there are no caps or the "ak" flag is absent.
     */
    val hostAk: Boolean get() = hostCaps?.optBoolean("ak") == true
    /**
     * Copies the "kinds" array into a set, so duplicates collapse; with no caps or no array the
     * result is empty.
     */
    val hostKinds: Set<String> get() { val a = hostCaps?.optJSONArray("kinds") ?: return emptySet()
        val l = ArrayList<String>(); for (i in 0 until a.length()) l.add(a.optString(i)); return l.toSet() }

    /**
     * Persisted by saveC and read back by resume, so unsent edits survive an app restart.
     */
    @Volatile var pend = false       // клиент: изменения копятся, уйдут в машину при соединении
    /**
     * While true, the first "full" message leaves out HU_KEYS (syncJson own). install clears it
     * after the handshake.
     */
    @Volatile private var ownState = false     // клиент: первое соединение — отдаём свои настройки
    fun isClient() = role == "client"

    @Volatile var onSay: ((String) -> Unit)? = null          // короткие сообщения пользователю
    @Volatile var siteUrl = SITE                             // адрес сервера для связи через интернет

    // без связи с магнитолой не выполняются и в очередь не ставятся
    private val ONLINE = setOf("akProbe", "quadTest", "shz", "proj", "root", "import",
        "restore", "fytSet", "fytFlat", "fytStock", "loopRetry")
    /**
     * Acts only on a client; a host call does nothing. With a link it sends at once; offline,
     * ONLINE commands are refused and the rest are queued in preferences.
     */
    fun cmd(ctx: Context, c: String, v: Any = true) {
        if (role == "client") {
            // The client id goes with each command so the host can drop commands from kicked ids.
            if (link.isNotEmpty()) { val o = JSONObject().put("t", "cmd").put("id", clientId).put("c", c).put("v", v); transmit(o) }
            else if (c in ONLINE) { onSay?.invoke(L.t("Нет связи с магнитолой — это делается, когда она на связи.")) }
            else {
                // не теряем: оффлайн-очередь, уйдёт при соединении
                val q = try { JSONArray(prefs(ctx).getString("pcmd", "[]")) } catch (_: Throwable) { JSONArray() }
                // Drops any queued entry with the same command name and appends the new one, so
                // only the last value per command survives. Example: queuing ("x",1) then ("x",2)
                // leaves [["x",2]].
                val nq = JSONArray(); for (i in 0 until q.length()) q.optJSONArray(i)?.let { if (it.optString(0) != c) nq.put(it) }
                nq.put(JSONArray().put(c).put(v))
                prefs(ctx).edit().putString("pcmd", nq.toString()).apply()
                // Setting pend switches offText to the "changes saved" wording.
                pend = true; saveC(); say(offText()); notifyUi()
                onSay?.invoke(L.t("Нет связи с магнитолой — отправлю, как только она появится."))
            }
        }
    }
    /**
     * A second caller returns false at once while a search is running.
     */
    @Volatile private var joining = false
    /**
     * Keeps the background reconnect loop to a single instance.
     */
    @Volatile private var joinerOn = false
    /**
     * Bumped by join, stop and resume. Reader loops and finished searches compare it with their
     * captured value and quit or discard their result when it differs.
     */
    @Volatile private var gen = 0

    // ограничение попыток по коду (хост)
    private val badAttempts = ArrayDeque<Long>()
    /**
     * Set by badCode; while now is before it, unpaired ids are refused in serve.
     */
    @Volatile private var lockUntil = 0L

    private var server: ServerSocket? = null
    private var bt: BluetoothServerSocket? = null
    private var nsd: NsdManager.RegistrationListener? = null
    @Volatile private var netUntil = 0L                  // до какого момента хост публикуется в облаке
    @Volatile private var netForever = false             // публикация без ограничения по времени
    @Volatile private var netPostAt = 0L                 // последняя отправка хоста в облако
    /**
     * True while a delayed cloud post is scheduled; concurrent hostChanged calls coalesce into
     * that one post.
     */
    private val netPostPend = AtomicBoolean(false)
    @Volatile private var hostGen = 0                    // смена = старые циклы хоста сами гаснут
    @Volatile private var clientVersion = 0              // клиент: последняя версия состояния из облака
    // канал клиента
    private var cSock: Closeable? = null
    /**
     * The writer for a socket or Bluetooth link; it is null for "net", which goes through http
     * instead.
     */
    private var cOut: OutputStream? = null
    /**
     * Incremented on accept and decremented exactly once per connection, either at authentication
     * or when serve ends.
     */
    private val preAuth = AtomicInteger(0)               // Wi-Fi-соединения, ещё не прошедшие hello

    // ── ХОСТ ──
    fun newCode() = (100000 + SecureRandom().nextInt(900000)).toString()
    /**
     * stop resets everything first. Then the TCP, NSD and Bluetooth listeners start on their own
     * threads, plus the cloud loop when netMinutes > 0 and a 2.5 s resend loop.
     */
    fun startHost(ctx: Context, netMinutes: Int = 15) {
        // appCtx must be set before any serve thread calls isPaired or addPaired with it.
        stop(ctx); appCtx = ctx.applicationContext
        role = "host"
        // хозяин включится сам при следующем запуске (autoStart), пока не нажмут «Стоп»
        ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putBoolean("hostAuto", true).apply()
        // The code in memory wins, then the stored code; otherwise a new one is generated and
        // saved, so the same code survives restarts.
        if (code.isEmpty()) { code = (ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("code", null)
            ?: newCode().also { ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("code", it).apply() }) }
        say(L.t("Жду телефон…"))

        // Wi-Fi/LAN: не больше 16 соединений до hello; до hello таймаут чтения 20 с
        Thread { try {
            // reuseAddress lets the fixed port be bound again soon after a previous close.
            val ss = ServerSocket(); ss.reuseAddress = true; ss.bind(InetSocketAddress(PORT)); server = ss
            // stop closes the socket, which makes accept throw; the outer catch then ends this
            // thread.
            while (role == "host" && !ss.isClosed) {
                val s = ss.accept()
                // Once 16 connections are waiting for hello, any further one is closed at once and
                // the counter is restored.
                if (preAuth.incrementAndGet() > 16) { preAuth.decrementAndGet(); try { s.close() } catch (_: Throwable) {}; continue }
                // The 20 s timeout ends a silent connection before hello; onAuth resets it to 0,
                // meaning no timeout, once authenticated.
                try { s.soTimeout = 20000 } catch (_: Throwable) {}
                // pending makes sure exactly one decrement happens: in onAuth on success, or in
                // finally if hello never succeeded.
                Thread {
                    var pending = true
                    try { serve(s.getInputStream(), s.getOutputStream(), "wifi", s.inetAddress.hostAddress ?: "",
                        onAuth = { try { s.soTimeout = 0 } catch (_: Throwable) {}
                            if (pending) { pending = false; preAuth.decrementAndGet() } }) }
                    finally { if (pending) preAuth.decrementAndGet(); try { s.close() } catch (_: Throwable) {} }
                }.start()
            }
        } catch (_: Throwable) {} }.start()
        // NSD — чтобы телефон нашёл магнитолу в локальной сети
        try {
            // The service type matches the one findNsd discovers; nsd is kept so stop can
            // unregister it.
            val nm = ctx.getSystemService(NsdManager::class.java)
            val info = NsdServiceInfo().apply { serviceName = "DSP-$code"; serviceType = "_dspcar._tcp."; port = PORT }
            val l = HostRegistrationListener()
            nm?.registerService(info, NsdManager.PROTOCOL_DNS_SD, l); nsd = l
        } catch (_: Throwable) {}

        // Bluetooth
        Thread { try {
            // Without a Bluetooth adapter the thread just ends.
            val ad = (ctx.getSystemService(BluetoothManager::class.java))?.adapter ?: return@Thread
            // Insecure RFCOMM does not require an authenticated link key; access is still decided
            // by the hello check in serve.
            val ss = ad.listenUsingInsecureRfcommWithServiceRecord("DSP пульт", BT_UUID); bt = ss
            while (role == "host") {
                // A null accept ends the loop; closing bt in stop makes accept throw instead.
                val s = ss.accept() ?: break
                // The remote device name serves as the default "who"; unlike the Wi-Fi path, no
                // onAuth callback is passed.
                Thread { serve(s.inputStream, s.outputStream, "bt",
                    (try { s.remoteDevice.name } catch (_: Throwable) { null }) ?: "") }.start()
            }
        } catch (_: Throwable) {} }.start()

        // Облачный канал — только если netMinutes > 0.
        netUntil = if (netMinutes > 0) System.currentTimeMillis() + netMinutes * 60_000L else 0L
        // netForever is true whenever netMinutes > 0, so netHost keeps running past netUntil until
        // stop; hostGen++ retires any older cloud and resend loops. Example: netMinutes=15 sets
        // netUntil to now + 900000 ms.
        netForever = netMinutes > 0; hostGen++
        if (netMinutes > 0) Thread { netHost() }.start()
        // Страховка: раз в 2.5 с разослать состояние, если оно изменилось
        // (когда есть подключённые телефоны или интернет-канал).
        val myGen = hostGen
        // Ends when role changes or when a later startHost or stop bumps hostGen.
        Thread { while (role == "host" && myGen == hostGen) {
            try { Thread.sleep(2500) } catch (_: Throwable) {}
            // hostChanged returns early when the snapshot equals lastSent, so idle ticks send
            // nothing.
            if (clients.isNotEmpty() || link == "net") post { try { hostChanged() } catch (_: Throwable) {} }
        } }.start()
    }

    // ── ограниченное чтение строки: клиент без '\n' не раздует буфер до OOM ──
    private fun readLineMax(r: BufferedReader, max: Int = 4 * 1024 * 1024): String? {
        // Reads one char at a time and drops every CR. Reaching max throws IOException, which ends
        // the serve loop. At EOF it returns the partial line, or null if nothing was read.
        // Example: "ab\r\n" yields "ab".
        val sb = StringBuilder()
        while (true) {
            val c = r.read(); if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString()
            if (c != '\r'.code) { if (sb.length >= max) throw IOException("слишком длинная строка"); sb.append(c.toChar()) }
        }
    }

    // ── живые подключения хоста и канал каждого ──
    private val clients = CopyOnWriteArrayList<OutputStream>()
    /**
     * Channel name of each live stream; it is used to pick the link shown when one of several
     * phones disconnects.
     */
    private val cHow = ConcurrentHashMap<OutputStream, String>()
    private val cId = ConcurrentHashMap<OutputStream, String>()      // id телефона каждого подключения
    /**
     * Incremented for every state sent; the net client applies a server state only when its
     * version is higher than the last one it saw.
     */
    @Volatile private var hostVer = 0                                 // версия рассылаемого состояния

    /**
     * One loop per connection. Before auth, lines are capped at 64 KiB and the first valid hello
     * decides admission; after auth, every message goes to handle. On exit the stream is removed
     * and link is recomputed.
     */
    private fun serve(inp: InputStream, out: OutputStream, how: String, who: String, onAuth: (() -> Unit)? = null) {
        val r = BufferedReader(InputStreamReader(inp, Charsets.UTF_8)); var authed = false
        try { while (role == "host") {
            val line = readLineMax(r, if (authed) 4 * 1024 * 1024 else 64 * 1024) ?: break
            // Non-JSON lines are skipped, not fatal, even before authentication.
            val m = try { JSONObject(line) } catch (_: Throwable) { continue }
            if (!authed) {
                val cid = m.optString("id"); val fresh = m.optBoolean("fresh", false)
                // hello: уже спаренный id, либо верный код (отозванный id — только с fresh)
                val ok = m.optString("t") == "hello" && cid.isNotEmpty() && (
                    isPaired(appCtx, cid) || (m.optString("code") == code && (fresh || cid !in revoked(appCtx))))
                // The lock only blocks unpaired ids, so paired phones still get in during a
                // lockout. Example: a revoked id with the right code but fresh=false fails ok.
                val locked = System.currentTimeMillis() < lockUntil && !isPaired(appCtx, cid)
                if (!ok || locked) {
                    // A rejection during a lockout is not counted, so lockUntil is not pushed
                    // further by those attempts.
                    if (!locked) badCode()          // замок не продлевается сам собой
                    // пауза на каждой неудачной попытке тормозит перебор кода
                    try { Thread.sleep(700) } catch (_: Throwable) {}
                    // The client gets one "err" reply, then the loop breaks and the connection is
                    // closed.
                    send(out, JSONObject().put("t", "err").put("m", "code")); break
                }
                // onAuth runs first so the read timeout is cleared before the state is sent.
                authed = true; onAuth?.invoke()
                // Admission re-pairs the id, which also clears it from revoked and kick.
                addPaired(appCtx, cid, m.optString("who", who)); kick -= cid
                // The newest connection's channel becomes the displayed link.
                clients.add(out); cHow[out] = how; cId[out] = cid; link = how; peer = m.optString("who", who)
                say(L.t("Телефон на связи") + " (${linkName(how)})")
                // "paired" and then "state" must come in this order, because firstState on the
                // client reads exactly these two lines.
                send(out, JSONObject().put("t", "paired").put("name", Build.MODEL).put("code", code))
                send(out, JSONObject().put("t", "state").put("p", syncJson(Engine.p)).put("v", ++hostVer)); continue
            }
            // отвязанный id — рвём соединение
            val mid = m.optString("id"); if (mid.isNotEmpty() && mid in kick) break
            handle(m, out)
        } } catch (_: Exception) {}
        // Runs after a normal break or any exception, so the stream never stays in clients.
        clients.remove(out); cHow.remove(out); cId.remove(out)
        try { inp.close(); out.close() } catch (_: Throwable) {}
        // Only updates the status when this connection's channel was the displayed one; with
        // others left, the last in the list sets the link.
        if (clients.isEmpty() && link == how) { link = ""; say(L.t("Жду телефон…")) }
        else if (clients.isNotEmpty() && link == how) {                 // остался другой телефон — показать его канал
            // If the remaining stream has no cHow entry, the status is left unchanged.
            val k = cHow[clients.last()] ?: return
            link = k; say(L.t("Телефон на связи") + " (${linkName(k)})") }
    }

    // счёт неверных кодов; 10 за 10 минут → новые телефоны не входят 10 минут
    @Synchronized private fun badCode() {
        // Keeps a 10-minute sliding window of failures. The 10th failure within 600000 ms sets
        // lockUntil to now + 600000 and clears the history, so counting starts over afterwards. It
        // is synchronized because many serve threads call it.
        val now = System.currentTimeMillis(); badAttempts.addLast(now)
        while (badAttempts.isNotEmpty() && now - badAttempts.first() > 600_000) badAttempts.removeFirst()
        if (badAttempts.size >= 10) { lockUntil = now + 600_000; badAttempts.clear() }
    }

    // Изменения состояния — только через post: handle() зовут и потоки соединений, и netHost.
    private fun handle(m: JSONObject, from: OutputStream?) {
        // "get" is answered only on a stream; netHost handles "get" itself because from is null
        // there.
        when (m.optString("t")) {
            "get" -> { if (from != null) send(from, JSONObject().put("t", "state").put("p", syncJson(Engine.p)).put("v", ++hostVer)) }
            "set", "full" -> { val patch = m.optJSONObject("p") ?: return; val full = m.optString("t") == "full"
                post { try {
                    // состояние до изменения — для HuCtl.afterSet
                    val had = toJson(Engine.p)
                    applyIn(Engine.p, patch)
                    Engine.changed(); HuCtl.afterSet(appCtx, had)
                    if (full) hostChanged(true) else hostChanged()
                    notifyUi()
                } catch (t: Throwable) { NoCrash.soft("пульт", t) } } }
            "cmd" -> { val c = m.optString("c"); val v = m.opt("v")
                // v is whatever opt returns, which is null when "v" is missing; hostChanged then
                // pushes any resulting change.
                post { try { HuCtl.run(appCtx, c, v); hostChanged(); notifyUi() }
                       catch (t: Throwable) { NoCrash.soft("пульт", t) } } }
            "unpair" -> { val cid = m.optString("id"); if (cid.isNotEmpty()) post { unpair(appCtx, cid); notifyUi() } }
        }
    }

    /**
     * Writes newline-delimited JSON under a lock on the stream so concurrent senders don't
     * interleave lines. Errors end up in the returned Result, which the callers here don't
     * inspect.
     */
    private fun send(o: OutputStream, m: JSONObject) =
        runCatching { synchronized(o) { o.write((m.toString() + "\n").toByteArray()); o.flush() } }
    /**
     * Last broadcast snapshot; hostChanged compares against it to skip duplicates.
     */
    private var lastSent = ""
    /**
     * Returns at once for a non-host. Otherwise it de-duplicates by string comparison, assigns the
     * next version, and sends to local sockets at once and to the cloud through netPostSoon.
     */
    fun hostChanged(force: Boolean = false) {
        if (role != "host") return
        val snap = syncJson(Engine.p); val s = snap.toString()
        if (s == lastSent && !force) return
        lastSent = s
        // Re-parsing s puts a separate copy of the snapshot into the message.
        val msg = JSONObject().put("t", "state").put("p", JSONObject(s)).put("v", ++hostVer)
        for (o in clients) send(o, msg)                 // локальным — сразу
        // Publishes to the cloud while inside the time window, while a net phone is linked, or
        // when publishing has no time limit.
        if (System.currentTimeMillis() < netUntil || link == "net" || netForever) netPostSoon()
    }
    // Отправка в облако не чаще раза в 1.5 с; вызовы за это время сливаются в одну.
    private fun netPostSoon() {
        // Only the first caller schedules a post; the others return until the scheduled thread
        // clears the flag.
        if (!netPostPend.compareAndSet(false, true)) return
        // The delay is 1500 minus the time since the last post, at least 0. Example: a post 400 ms
        // ago gives a 1100 ms delay, one 2 s ago gives 0. The flag is cleared and the state
        // serialized only when the thread runs, so it sends the latest state and a later change
        // schedules another post.
        main.postDelayed({ Thread { netPostPend.set(false); netPostAt = System.currentTimeMillis()
            if (role == "host") http("POST", JSONObject().put("op", "host").put("code", code).put("state", syncJson(Engine.p)).put("v", hostVer)) }.start() }, maxOf(0L, 1500 - (System.currentTimeMillis() - netPostAt)))
    }
    /**
     * Bumps hostVer and returns the server's reply, or null on failure.
     */
    private fun netHostPost(): JSONObject? =
        http("POST", JSONObject().put("op", "host").put("code", code).put("state", syncJson(Engine.p)).put("v", ++hostVer))
    // Облачный цикл хоста: телефон на связи — опрос раз в 1.2 с; в окне netUntil — раз в 5 с;
    // иначе ждём ответа ?op=wait и, если никого нет, спим минуту.
    private fun netHost() {
        // Publishes once at the start so the server has a state before any poll.
        netHostPost()
        var lastPost = System.currentTimeMillis()   // повторная публикация раз в 6 ч
        val myGen = hostGen; var alive = false
        // With netForever set this only ends through role or hostGen; otherwise it ends once the
        // window has passed and no phone is alive.
        while (role == "host" && myGen == hostGen && (netForever || System.currentTimeMillis() < netUntil || alive)) {
            val active = alive || System.currentTimeMillis() < netUntil
            // Republishes the full state every 6 hours while the loop runs.
            if (System.currentTimeMillis() - lastPost > 6 * 3600_000L) { netHostPost(); lastPost = System.currentTimeMillis() }
            // When idle it asks the server first; if that reply says no one is alive and n is 0,
            // it sleeps a minute and skips the poll.
            if (!active) { val w = http("GET", null, "?op=wait&code=$code")
                if (w != null && !w.optBoolean("alive", false) && w.optInt("n", 0) == 0) { Thread.sleep(60_000); continue } }
            // The reply carries an alive flag and a queue q of message strings from phones.
            val got = http("GET", null, "?op=poll&code=$code")
            if (got != null) {
                alive = got.optBoolean("alive", false)
                val q = got.optJSONArray("q") ?: JSONArray()
                // The "net" link is only shown when no local socket is connected, so a local link
                // takes precedence in the status.
                if (alive && link != "net" && clients.isEmpty()) { link = "net"; say(L.t("Телефон на связи") + " (${linkName("net")})") }
                if (!alive && link == "net") { link = ""; say(L.t("Жду телефон…")) }
                for (i in 0 until q.length()) {
                    val m = try { JSONObject(q.getString(i)) } catch (_: Throwable) { continue }
                    val cid = m.optString("id"); val fr = m.optBoolean("fresh", false)
                    if (cid.isEmpty()) continue
                    // Relayed messages are not checked against the code here. One is taken when
                    // its id is paired, when fresh is set, or when the id is not revoked.
                    if (isPaired(appCtx, cid) || fr || cid !in revoked(appCtx)) {
                        // unpair is excluded so the id it removes is not added straight back.
                        if (m.optString("t") != "unpair") addPaired(appCtx, cid, m.optString("who", ""))
                        // Messages from kicked ids are ignored unless fresh is set.
                        if (cid !in kick || fr) {
                            // "get" is answered by republishing to the server, since there is no
                            // stream to reply on.
                            if (m.optString("t") == "get") netHostPost() else handle(m, null)
                        }
                    }
                }
            }
            // An alive phone keeps netUntil at least 5 minutes ahead, so polling stays frequent.
            if (alive) netUntil = maxOf(netUntil, System.currentTimeMillis() + 300_000)
            // Sleeps 1.2 s with a live phone, 5 s inside the window, 60 s otherwise.
            Thread.sleep(if (alive) 1200L else if (active) 5000L else 60_000L)
        }
        // Clears the link only if the cloud loop owned it.
        if (link == "net") link = ""
    }
    /**
     * The channel code is mapped to a label that goes through L.t; unknown codes give a dash.
     */
    fun linkName(l: String) = L.t(when (l) { "wifi" -> "Wi-Fi"; "bt" -> "Bluetooth"; "net" -> "интернет"; else -> "—" })

    // ── КЛИЕНТ (телефон) ──
    //   take = true  — взять настройки у магнитолы;
    //          false — отправить ей свои.
    //   fresh = true — подключение по коду заново.
    fun connect(ctx: Context, c: String, take: Boolean, fresh: Boolean = true, done: (Boolean) -> Unit) {
        // stop resets the previous session. Only the digits of the code are kept; example: "12
        // 34-56" becomes "123456".
        stop(ctx); appCtx = ctx.applicationContext
        role = "client"
        code = c.filter { it.isDigit() }; clientId = myId(ctx); freshOnly = fresh
        say(L.t("Ищу магнитолу…"))
        // mine snapshots the local settings before host state overwrites them; stop restores it.
        // take=false turns on both pend and ownState.
        mine = toJson(Engine.p).toString(); pend = !take; ownState = !take
        // та же магнитола, что сохранена раньше
        val old = hu(ctx); val sameHu = old?.optString("code") == code
        // cstate is removed, so until a state arrives resume treats this connection as having no
        // cached host state.
        prefs(ctx).edit().putString("last", code).putString("mine", mine).remove("cstate").putBoolean("pend", pend).apply()

        Thread {
            // full=true lets openBt try every bonded device, not only the last one that worked.
            val ok = join(ctx, full = true)
            // The name is the saved one for the same host, else the peer from the handshake, else
            // a default label.
            if (ok) prefs(ctx).edit().putBoolean("wasOn", true)
                .putString("hu", JSONObject().put("code", code).put("name",
                    (if (sameHu) hu(ctx)?.optString("name") ?: "" else "").ifEmpty { peer.ifEmpty { L.t("Магнитола") } }).toString()).apply()
            // своя сохранённая магнитола недоступна — ждём её в фоне
            if (!ok) { if (sameHu && !fresh) { say(offText()); startJoiner(ctx) }
                else { role = ""; say(L.t("Магнитола не найдена. Проверь код, и что на магнитоле открыто «Пульт» (а для связи по интернету — что у обоих есть интернет).")) } }
            // done always runs through post.
            post { done(ok) }
        }.start()
    }
    /**
     * Sent as "id" in every hello, set and cmd.
     */
    private var clientId = ""
    private var freshOnly = false
    /**
     * The second sentence depends on pend.
     */
    private fun offText() = L.t("Нет связи с магнитолой — подключусь сам, как только она появится.") + " " + L.t(if (pend) "Изменения сохранены — уйдут в машину при подключении." else "Можно настраивать — изменения уйдут в машину при подключении.")
    // Ищем по всем каналам сразу. Wi-Fi берём сразу; другой найденный канал ждёт Wi-Fi
    // не дольше 3.5 с от начала. Лишние соединения закрываем, запоздавшие — в фоне.
    private fun join(ctx: Context, full: Boolean): Boolean {
        // Starts the Wi-Fi, Bluetooth and net attempts in parallel. Each thread offers a Conn, or
        // the string "none" when it fails, because a LinkedBlockingQueue rejects null.
        if (joining) return false; joining = true
        try {
            // take comes from pend: with unsent edits, the local state is offered instead of
            // taking the host's.
            val take = !pend
            val myGen = ++gen
            val res = LinkedBlockingQueue<Any>()
            val t0 = System.currentTimeMillis()
            val tries = listOf({ openWifi(ctx, take) }, { openBt(ctx, take, full) }, { openNet() })
            tries.forEach { f -> Thread { res.offer((try { f() } catch (_: Throwable) { null }) ?: "none") }.start() }
            var winner: Conn? = null; var fallback: Conn? = null; var left = tries.size
            while (left > 0 && winner == null) {
                // Once a non-Wi-Fi fallback is in hand, it waits only for the rest of 3.5 s from
                // t0 (at least 1 ms); otherwise up to 25 s per result. Example: Bluetooth at 1000
                // ms leaves up to 2500 ms for Wi-Fi.
                val r = if (fallback != null) res.poll(maxOf(1L, 3500 - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS)
                        else res.poll(25, TimeUnit.SECONDS)
                // A timeout settles on the fallback, which may be null.
                if (r == null) { winner = fallback; break }
                left--
                val c = r as? Conn ?: continue
                // Wi-Fi wins at once and closes any earlier fallback; a second non-Wi-Fi
                // connection is closed.
                if (c.how == "wifi") { fallback?.let { close(it) }; winner = c }
                else if (fallback == null) fallback = c else close(c)
            }
            if (winner == null) winner = fallback
            // Late results are drained in the background, waiting up to 30 s each, and any that
            // are not the winner are closed.
            if (left > 0) { val rest = left; Thread { repeat(rest) { res.poll(30, TimeUnit.SECONDS)?.let { if (it is Conn && it !== winner) close(it) } } }.start() }
            val w = winner ?: return false
            // A stop or a newer search during the race discards the winner.
            if (role != "client" || gen != myGen) { close(w); return false }
            install(ctx, w, take); return true
        } finally { joining = false }
    }

    /**
     * A net Conn has no socket, so this does nothing for it.
     */
    private fun close(c: Conn) { try { c.sock?.close() } catch (_: Throwable) {} }
    /**
     * Records the channel and caps, then either applies the host state (take) or marks the local
     * state as sent, starts a reader for the channel, and finally flushes queued commands.
     */
    private fun install(ctx: Context, c: Conn, take: Boolean) {
        cSock = c.sock; cOut = c.out; link = c.how; say(L.t("На связи с магнитолой") + " (${linkName(c.how)})")
        c.state.optJSONObject("_caps")?.let {
            // Starting seenSay at the current number keeps a host message that is already present
            // from being shown again.
            hostCaps = it; seenSay = it.optInt("sayN")
            prefs(ctx).edit().putString("caps", it.toString()).apply()
        }
        // quiet keeps clientChanged from echoing the applied state back; sent becomes the baseline
        // for later diffs.
        if (take) post { quiet = true; applyIn(Engine.p, c.state); quiet = false
            sent = syncJson(Engine.p).toString(); saveC(); Engine.changed(false); notifyUi() }
        else { sent = syncJson(Engine.p).toString(); pend = false
            prefs(ctx).edit().putBoolean("pend", false).apply() }
        if (c.how == "net") {
            clientVersion = c.v
            // Net has no handshake of its own, so hello or full is relayed as a server cmd for
            // netHost to process.
            if (take) http("POST", JSONObject().put("op", "cmd").put("code", code).put("msg", JSONObject().put("t", "hello").put("id", clientId).put("fresh", freshOnly).put("who", Build.MODEL).toString()))
            else http("POST", JSONObject().put("op", "cmd").put("code", code).put("msg", JSONObject().put("t", "full").put("id", clientId).put("fresh", freshOnly).put("who", Build.MODEL).put("p", syncJson(Engine.p, ownState)).toString()))
            val myGen = gen
            // Polls every 2 s. f counts consecutive failures, and the 6th null in a row calls
            // lost.
            Thread { var f = 0; while (role == "client" && link == "net" && myGen == gen) {
                Thread.sleep(2000)
                val r = http("GET", null, "?op=state&code=$code&v=$clientVersion&alive=1")
                if (r == null) { if (++f > 5) { lost(ctx, "net"); break } } else { f = 0
                    val ov = r.optInt("v", clientVersion)
                    r.optJSONObject("state")?.let { if (ov > clientVersion) {
                        clientVersion = ov
                        // A newer server state is applied only when the local state still equals
                        // sent, meaning no unsent edits; clientVersion advances either way, so a
                        // skipped version is not retried.
                        post { if (syncJson(Engine.p).toString() == sent) onState(it) } } } } } }.start()
        } else {
            // Socket channels always carry a reader; without one nothing is started.
            val r = c.r ?: return; val myGen = gen
            Thread { try { while (role == "client" && myGen == gen) { val line = r.readLine() ?: break
                val m = try { JSONObject(line) } catch (_: Throwable) { continue }
                // Only "state" messages are acted on; other types are ignored.
                if (m.optString("t") == "state") post { onState(m.optJSONObject("p") ?: JSONObject()) }
            } } catch (_: Exception) {}; if (myGen == gen) lost(ctx, c.how) }.start()
        }
        // ownState is cleared after hello or full has been sent, so later full messages keep
        // HU_KEYS.
        ownState = false; flushCmds(ctx)
    }

    /**
     * The state last agreed with the host; clientChanged diffs against it and the net poller
     * compares it.
     */
    private var sent = ""            // последнее согласованное с машиной состояние
    // недавно отправленные значения: 1.5 с не даём пришедшему состоянию их откатить
    private val recent = ConcurrentHashMap<String, Pair<Long, Any>>()

    /**
     * Works on a copy, handles _caps and any host message, overlays recently sent values, then
     * applies quietly and resets sent.
     */
    private fun onState(s0: JSONObject) {
        // The string round-trip gives a separate object, so the overlay below does not change the
        // caller's JSON.
        val s = JSONObject(s0.toString())
        s.optJSONObject("_caps")?.let { caps ->
            hostCaps = caps
            try { prefs(appCtx).edit().putString("caps", caps.toString()).apply() } catch (_: Throwable) {}
            // сообщение от хозяина — показать один раз
            val seen = caps.optInt("sayN")
            // Shows sayT only when sayN grows. Example: seenSay 3 and sayN 4 shows it; equal
            // numbers do not.
            if (seen > seenSay) caps.optString("sayT").takeIf { it.isNotEmpty() }
                ?.let { onSay?.invoke(L.t(it)) }
            seenSay = seen
        }
        val now = System.currentTimeMillis()
        // Keys sent within the last 1500 ms keep their local value over the incoming one; older
        // entries are dropped. Example: a value sent 200 ms ago survives a state that still
        // carries the old value.
        recent.entries.forEach { val k = it.key; val p = it.value
            if (now - p.first < 1500) s.put(k, p.second) else recent.remove(k) }
        quiet = true
        applyIn(Engine.p, s)
        quiet = false; sent = syncJson(Engine.p).toString(); saveC(); Engine.changed(false); notifyUi()
    }
    /**
     * Persists the current params as cstate together with pend; resume reads both back.
     */
    private fun saveC() { try { prefs(appCtx).edit()
            .putString("cstate", toJson(Engine.p).toString()).putBoolean("pend", pend).apply() } catch (_: Throwable) {} }
    /**
     * Set by startHost, connect and resume; as a lateinit property it throws if read before any of
     * them.
     */
    private lateinit var appCtx: Context
    // канал пропал — переподключаемся в фоне
    private fun lost(ctx: Context, how: String) { if (role == "client" && link == how) {
            // Only when the lost channel is still the current link; a stale reader does nothing.
            link = ""; try { cSock?.close() } catch (_: Throwable) {}; cSock = null; cOut = null
            say(offText()); startJoiner(ctx) } }
    // фоновые попытки подключения: пауза от 3 с, удваивается до 30 с
    private fun startJoiner(ctx: Context) { if (joinerOn) return; joinerOn = true
        // Backoff starts at 3 s and doubles up to a 30 s cap: 3, 6, 12, 24, 30, 30 s.
        // join(full=false) tries only the last Bluetooth device.
        Thread { try { var d = 3000L; while (role == "client" && link.isEmpty()) {
                Thread.sleep(d); if (role != "client" || link.isNotEmpty()) break
                if (join(ctx, full = false)) break; d = minOf(30_000L, d * 2) } }
            catch (_: InterruptedException) {}
            finally { joinerOn = false } }.start() }
    /**
     * When giving its own settings, "full" follows hello on the same stream, so the host applies
     * it right after admission.
     */
    private fun hello(o: OutputStream, take: Boolean) { send(o, JSONObject().put("t", "hello").put("code", code).put("id", clientId).put("fresh", freshOnly).put("who", Build.MODEL))
        if (!take) send(o, JSONObject().put("t", "full").put("p", syncJson(Engine.p, ownState))) }
    /**
     * Expects "paired" then "state", or a "state" line directly; anything else returns null and
     * the caller closes the socket. The peer name comes from "paired".
     */
    private fun firstState(r: BufferedReader): JSONObject? { val a = try { r.readLine() } catch (_: Throwable) { return null } ?: return null
        val m = try { JSONObject(a) } catch (_: Throwable) { null }
        if (m?.optString("t") == "paired") { peer = m.optString("name")
            val b = try { r.readLine() } catch (_: Throwable) { return null } ?: return null
            val s = try { JSONObject(b) } catch (_: Throwable) { return null }
            return if (s.optString("t") == "state") s.optJSONObject("p") ?: JSONObject() else null }
        return if (m?.optString("t") == "state") m.optJSONObject("p") ?: JSONObject() else null }

    // если задан — адрес хоста вместо поиска через NSD; канал через интернет тогда не используется
    @Volatile var testHost: String? = null

    /**
     * Resolves the host, connects with a 2.5 s timeout, sends hello and waits for the first state;
     * any failure closes the socket.
     */
    private fun openWifi(ctx: Context, take: Boolean): Conn? {
        val host = findNsd(ctx) ?: return null
        val s = Socket()
        return try { s.connect(InetSocketAddress(host, PORT), 2500)
            val o = s.getOutputStream(); hello(o, take)
            val r = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            // The return inside run returns null from openWifi itself.
            Conn("wifi", s, s.getOutputStream(), r, firstState(r) ?: run { s.close(); return null })
        } catch (_: Throwable) { try { s.close() } catch (_: Throwable) {}; null }
    }
    /**
     * testHost skips discovery. Otherwise the listener fills a one-slot queue with a host; it
     * waits up to 4 s, and discovery is stopped afterwards.
     */
    private fun findNsd(ctx: Context): String? {
        testHost?.let { return it }
        val nm = ctx.getSystemService(NsdManager::class.java) ?: return null
        val box = ArrayBlockingQueue<String>(1)
        val dl = NsdDiscoveryListener(nm, box)
        try { nm.discoverServices("_dspcar._tcp.", NsdManager.PROTOCOL_DNS_SD, dl) } catch (_: Throwable) { return null }
        val host = box.poll(4, TimeUnit.SECONDS)
        try { nm.stopServiceDiscovery(dl) } catch (_: Throwable) {}
        return host
    }
    // Сначала последнее удачное устройство; без all — только оно.
    @SuppressLint("MissingPermission")
    private fun openBt(ctx: Context, take: Boolean, all: Boolean): Conn? {
        return try {
            val ad = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
            if (!ad.isEnabled) return null
            val last = prefs(ctx).getString("btAddr", null)
            // Without all, only the stored address matches; with no stored address and all=false,
            // no device is tried.
            ad.bondedDevices.sortedWith(DeviceAddressComparator(last ?: "")).filter { all || it.address == last }.forEach { dev ->
                if (role != "client") return null
                var bs: Closeable? = null
                // bs holds the socket so it can be closed if connect or the handshake throws.
                val conn = try { val s = dev.createInsecureRfcommSocketToServiceRecord(BT_UUID); bs = s
                    s.connect(); val o = s.getOutputStream(); hello(o, take)
                    val r = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                    // return@forEach closes this socket and moves on to the next device.
                    Conn("bt", s, s.getOutputStream(), r, firstState(r) ?: run { s.close(); return@forEach })
                } catch (_: Throwable) { try { bs?.close() } catch (_: Throwable) {}; null }
                // The device name is used only if the handshake supplied no peer name.
                if (conn != null) { if (peer.isEmpty()) peer = try { dev.name } catch (_: Throwable) { null } ?: ""
                    // The address is stored so the next search tries it.
                    prefs(ctx).edit().putString("btAddr", dev.address).apply(); return conn } }
            null
        } catch (_: Throwable) { null }
    }
    @Volatile private var quiet = false          // идёт применение принятого — обратно не отсылаем
    @Volatile private var seenSay = 0            // номер последнего показанного сообщения хозяина
    /**
     * Disabled when testHost is set; returns the server's current state and version, or null
     * without a state.
     */
    private fun openNet(): Conn? { if (testHost != null) return null
        val r = http("GET", null, "?op=state&code=$code") ?: return null
        return Conn("net", null, null, null, r.optJSONObject("state") ?: return null, r.optInt("v", 0)) }

    // Клиент: шлём только изменённые ключи; без связи — копим до подключения.
    fun clientChanged() {
        // quiet blocks echoes while received state is being applied.
        if (role != "client" || quiet) return
        if (link.isEmpty()) {
            // Offline edits are only flagged and saved; the next install offers them as "full".
            pend = true; saveC(); notifyUi(); return }
        saveC()
        val cur = syncJson(Engine.p)
        val base = try { JSONObject(sent) } catch (_: Throwable) { JSONObject() }
        // Values are compared as strings; keys missing from cur are not sent. Example: base
        // {"a":1,"b":2} and cur {"a":1,"b":3} give {"b":3}.
        val diff = JSONObject(); cur.keys().forEach { k -> if (base.opt(k)?.toString() != cur.opt(k)?.toString()) diff.put(k, cur.get(k)) }
        // sent is updated before transmitting, so the next diff is relative to this one.
        if (diff.length() == 0) return; sent = cur.toString()
        // The timestamps feed the 1500 ms overlay in onState.
        val now = System.currentTimeMillis(); diff.keys().forEach { k -> recent[k] = now to diff.get(k) }
        transmit(JSONObject().put("t", "set").put("id", clientId).put("p", diff))
    }
    // Отправка в одном фоновом потоке: по порядку и не на главном потоке.
    private val txq = Executors.newSingleThreadExecutor()
    private fun transmit(m: JSONObject) {
        // Link, stream and code are captured at call time, so a message queued before a channel
        // switch goes out on the old channel.
        val viaNet = link == "net"; val o = cOut; val c0 = code
        txq.execute { try {
            if (viaNet) http("POST", JSONObject().put("op", "cmd").put("code", c0).put("msg", m.toString()))
            else o?.let { send(it, m) }
        } catch (_: Throwable) {} }
    }
    // отложенные без связи команды: пары (команда, значение)
    private fun flushCmds(ctx: Context) { val q = try { JSONArray(prefs(ctx).getString("pcmd", "[]")) } catch (_: Throwable) { JSONArray() }
        // The queue is removed before sending, so each entry is handed to transmit once.
        if (q.length() == 0) return; prefs(ctx).edit().remove("pcmd").apply()
        for (i in 0 until q.length()) q.optJSONArray(i)?.let { t ->
            transmit(JSONObject().put("t", "cmd").put("id", clientId)
                .put("c", t.optString(0)).put("v", t.opt(1))) } }

    /**
     * Resets both roles. With user set, it also clears the auto-restart flags and the client's
     * cached state and queue.
     */
    fun stop(ctx: Context, user: Boolean = false) {
        // user — выключил человек: пульт сам больше не включится
        val was = role
        if (user) {
            if (was == "host") ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putBoolean("hostAuto", false).apply()
            if (was == "client") ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putBoolean("wasOn", false).remove("cstate").remove("pcmd").putBoolean("pend", false).apply()
        }
        // gen++ ends client readers and pending searches; recent is cleared so old overlays do not
        // linger.
        role = ""; link = ""; peer = ""; gen++; pend = false; ownState = false; recent.clear()
        try { server?.close() } catch (_: Throwable) {}; server = null
        try { bt?.close() } catch (_: Throwable) {}; bt = null
        // Closing the host streams makes their serve loops exit.
        clients.forEach { try { it.close() } catch (_: Throwable) {} }; clients.clear(); cHow.clear(); cId.clear()
        nsd?.let { try { ctx.getSystemService(NsdManager::class.java)?.unregisterService(it) } catch (_: Throwable) {} }; nsd = null
        try { cSock?.close() } catch (_: Throwable) {}; cSock = null; cOut = null
        netUntil = 0L; netForever = false; hostGen++
        // клиент: вернуть свои настройки, что были до подключения
        if (was == "client") { val mine0 = mine ?: ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("mine", null); mine = null; hostCaps = null
            Ak7604.on = false
            // Engine.changed runs only when there were saved settings to restore.
            mine0?.let { try { fromJson(Engine.p, JSONObject(it)) } catch (_: Throwable) {} ; Engine.changed() }
            ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().remove("mine").apply() }
        status = ""; notifyUi()
    }

    // При запуске: вернуть хозяина или клиента, если были включены.
    fun autoStart(ctx: Context) {
        val p = prefs(ctx)
        if (role.isNotEmpty()) return
        // The host restarts with the stored code and the minutes stored under "net", 15 by
        // default.
        if (p.getBoolean("hostAuto", false)) { code = p.getString("code", "") ?: ""; startHost(ctx, p.getInt("net", 15)); return }
        val hu = hu(ctx) ?: return
        // The client resumes only if it was on and a record is saved.
        if (p.getBoolean("wasOn", false)) resume(ctx, hu.optString("code"))
    }
    // Клиент: восстановить прошлую связь из сохранённого; если магнитолы нет — ждать её в фоне.
    fun resume(ctx: Context, c: String) {
        // Unlike connect, this does not call stop; a running client returns early.
        if (role == "client") return
        appCtx = ctx.applicationContext; role = "client"; code = c.filter { it.isDigit() }
        clientId = myId(ctx); freshOnly = false; gen++
        val p = prefs(ctx); var m = p.getString("mine", null)
        if (m == null) { m = toJson(Engine.p).toString(); p.edit().putString("mine", m).apply() }
        mine = m
        hostCaps = p.getString("caps", null)?.let { try { JSONObject(it) } catch (_: Throwable) { null } }
        pend = p.getBoolean("pend", false)
        // ownState is true only when no host state was cached.
        ownState = p.getString("cstate", null) == null
        // The cached host state is applied quietly, with its caps mirrored, so the UI shows the
        // last known host state while offline.
        p.getString("cstate", null)?.let { quiet = true; try { fromJson(Engine.p, JSONObject(it)) } catch (_: Throwable) {}
            hostCaps?.let { caps -> mirror(Engine.p, caps); seenSay = caps.optInt("sayN") }
            Engine.changed(false); quiet = false }
        p.edit().putBoolean("wasOn", true).apply()
        say(L.t("Ищу магнитолу…")); notifyUi()
        // full=false limits Bluetooth to the last device; on failure the background joiner takes
        // over.
        Thread { if (!join(ctx, full = false)) { say(offText()); startJoiner(ctx) } }.start()
    }

    // ── HTTP к серверу siteUrl ──
    private fun http(method: String, body: JSONObject?, q: String = ""): JSONObject? {
        // The query is appended to siteUrl. A network error, a non-200 response or a non-JSON body
        // all give null, which callers treat as unreachable.
        return try {
            val u = URL(siteUrl + q)
            val c = u.openConnection() as HttpURLConnection
            c.connectTimeout = 6000; c.readTimeout = 8000; c.requestMethod = method
            if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) } }
            try { if (c.getResponseCode() != 200) null else JSONObject(c.inputStream.bufferedReader().readText()) }
            finally { c.disconnect() }
        } catch (_: Throwable) { null }
    }

    /**
     * One established client channel. For "net", sock, out and r are null and v is the server's
     * state version.
     */
    private class Conn(val how: String, val sock: Closeable?, val out: OutputStream?,
        val r: BufferedReader?, val state: JSONObject, val v: Int = 0)
}
