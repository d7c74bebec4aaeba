package app.velrerel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.AudioEffect
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Ядро: настройки, плеер, журнал и выбор пути звука. Все части сообщают сюда об изменениях
 * (changed), а аудиопотоки берут отсюда свежие настройки для своих процессоров (refreshProcessor).
 */
object Engine {
    lateinit var app: Context
    @Volatile var p: Params = Params()
    @Volatile var player: Player? = null
    /** Журнал: новые строки сверху. */
    val log: MutableList<String> = ArrayList()
    /** Поколение настроек: растёт на каждом changed(). */
    @Volatile var ver = 0
    @Volatile var eqGains: DoubleArray? = null
    @Volatile var projection: MediaProjection? = null
    @Volatile var captureOn = false
    /** Сессии других приложений из их OPEN/CLOSE_AUDIO_EFFECT_CONTROL_SESSION: сессия → пакет. */
    val broadcastSessions: Map<Int, String> get() = bcast
    private val bcast = ConcurrentHashMap<Int, String>()
    /** Сессии из dumpsys audio (нужен DUMP). */
    @Volatile var dumpSessions: Map<Int, AppSession> = emptyMap(); private set
    /** Пакеты, которые играют с EQ, но без матрицы (отняли заглушку / запретили захват); живут ~60 с. */
    val blocked: Collection<String> get() = blockedAt.keys
    private val blockedAt = ConcurrentHashMap<String, Long>()
    @Volatile var onUi: (() -> Unit)? = null
    @Volatile var onPower: (() -> Unit)? = null

    private val h by lazy { Handler(Looper.getMainLooper()) }
    private val bg = Executors.newSingleThreadExecutor { r -> Thread(r, "cs-engine").apply { isDaemon = true } }

    /** Один раз на процесс (на приложение): MainActivity, BootReceiver и служба зовут его все. */
    @Synchronized fun init(ctx: Context) {
        if (::app.isInitialized && app === ctx.applicationContext) return
        app = ctx.applicationContext
        p = Params.load(app)
        eqGains = runCatching { p.eqFit(48000.0) }.getOrNull()
        CeilMode.load(app); AmpGuard.load(app)
        player = Player(app).also { pl ->
            pl.onChange = { h.post { onUi?.invoke() }; runCatching { Remote.hostChanged() } }
            pl.onMedia = { h.post { runCatching { MediaCtl.update(app) }; EngineService.refresh(app) } }
        }
        runCatching { Import.init(app) }; runCatching { RoomLib.load(app) }
        runCatching { ShizukuBridge.listen() }
        runCatching { Online.init(app) }
        // Сессии других приложений: их OPEN/CLOSE шлются всем, приёмник только динамический.
        reg(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val s = i.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0)
                val pk = i.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME) ?: return
                if (s <= 0 || pk == app.packageName) return
                if (i.action == AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION) bcast[s] = pk
                else { bcast.remove(s); SessionFx.detach(s) }
                route()
            }
        }, IntentFilter().apply { addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION); addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION) })
        // Громкость медиа в дБ кривой — для тонкомпенсации, баса и защиты усилителя.
        volNow()
        reg(object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { volNow() } },
            IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
        // Пробуждение магнитолы: ещё раз дослать настройки чипу.
        reg(object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { runCatching { DspLearn.onWake() } } },
            IntentFilter(Intent.ACTION_SCREEN_ON))
        h.postDelayed(tick, 1000)
        runCatching { Remote.autoStart(app) }
    }

    private fun reg(r: BroadcastReceiver, f: IntentFilter) {
        runCatching { if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(r, f, Context.RECEIVER_EXPORTED) else app.registerReceiver(r, f) }
    }

    private fun volNow() = runCatching {
        val am = app.getSystemService(AudioManager::class.java) ?: return@runCatching
        Procs.volDb = LoopVol.idxDb(am, am.getStreamVolume(AudioManager.STREAM_MUSIC), Out.realOutput(app)?.type ?: AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }

    private val tick: Runnable = object : Runnable {
        override fun run() {
            h.postDelayed(this, 1000)
            val q = p
            runCatching { DspLearn.tick(app, q) }
            runCatching { DspLearn.bgTick(app) }
            runCatching { WakeWatch.tick(q) }
            if (Sessions.hasDump(app)) bg.execute {
                val m = Sessions.scan(app).associateBy { it.session }
                // Новые или ушедшие сессии — эффекты и заглушки по ним.
                val moved = m.keys != dumpSessions.keys
                dumpSessions = m
                if (moved) h.post { route() }
            }
            val now = SystemClock.elapsedRealtime()
            if (blockedAt.values.removeIf { now - it > 60_000 }) route()
            onUi?.invoke()
        }
    }

    /** Настройки поменялись: новое поколение, эффекты Android, чипы магнитолы, пульт, сохранение. */
    fun changed(save: Boolean = true) {
        val q = p
        eqGains = runCatching { q.eqFit(48000.0) }.getOrNull()
        if (::app.isInitialized && !Remote.isClient()) {
            // Что делает чип магнитолы — знает только хозяин; клиенту это присылает хозяин.
            q.huChip = if (q.huDelay) runCatching { DspLearn.chipKinds(app) }.getOrDefault(emptySet()) else emptySet()
            q.huDly = q.huDelay && runCatching { DspLearn.delayKnobs(app).any { it != null } }.getOrDefault(false)
            q.chipCurve = if (q.eqChipNow()) runCatching { q.chipShare() }.getOrNull() else null
        }
        ver++
        runCatching { SessionFx.update(q) }
        if (!::app.isInitialized) return
        if (q.enabled && !Remote.isClient()) {
            runCatching { FytDsp.push(app, q) }
            runCatching { TwDsp.push(app, q) }
            if (Ak7604.on && q.huDelay) runCatching { Ak7604.push(app, q) }
            runCatching { DspLearn.push(app, q) }
        }
        runCatching { if (Remote.isClient()) Remote.clientChanged() else Remote.hostChanged() }
        if (save) runCatching { Params.save(app, q) }
        onUi?.let { h.post(it) }
    }

    fun note(msg: String) {
        val line = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + msg
        synchronized(log) { log.add(0, line); while (log.size > 200) log.removeAt(log.size - 1) }
        runCatching { Crash.note(msg) }
    }

    @Volatile private var errAt = 0L
    /** Сбой в аудиопотоке: в журнал не чаще раза в 5 с. */
    fun audioError(where: String, e: Throwable) {
        val now = SystemClock.elapsedRealtime()
        if (now - errAt < 5000) return
        errAt = now
        note("Сбой ($where): ${e.javaClass.simpleName}: ${e.message ?: ""}")
        onUi?.let { h.post(it) }
    }

    private fun loopMode(q: Params) = q.mode == Mode.SHIZUKU || q.mode == Mode.ROOT || q.mode == Mode.HU

    /** Выбрать путь звука по настройкам: эффекты Android, петля Shizuku/root, перехват матрицы. */
    @Synchronized fun route() {
        if (!::app.isInitialized) return
        val q = p
        if (!q.enabled) { SessionFx.releaseAll(); runCatching { ShizukuBridge.stopLoop() }; stopCapture(); return }
        val loop = loopMode(q) || (q.mode == Mode.STEREO && q.autoEng()) || (q.direct && q.directEngine())
        runCatching { if (loop) ShizukuBridge.ensureLoop() else ShizukuBridge.stopLoop() }
        // Весь звук идёт через свой движок — эффекты Android сняты, иначе EQ дважды.
        val whole = (q.mode == Mode.SHIZUKU || q.mode == Mode.ROOT) && !q.direct
        if (!whole && (q.androidFx || q.direct)) {
            SessionFx.setGlobal(q.useGlobal, q)
            val want = HashMap<Int, String>(bcast)
            for (s in dumpSessions.values) if (s.pkg != app.packageName) want[s.session] = s.pkg
            if (q.forced.isNotEmpty()) want.values.retainAll(q.forced)
            for (s in SessionFx.sessions().keys) if (s !in want) SessionFx.drop(s)
            for ((s, pk) in want) SessionFx.attach(s, pk, q)
            SessionFx.update(q)
        } else {
            for (s in SessionFx.sessions().keys) SessionFx.drop(s)
            SessionFx.setGlobal(false, q)
        }
        if (q.mode == Mode.MATRIX && projection != null) capture() else stopCapture()
    }

    // ---- перехват звука приложений (матрица) ----
    @Volatile private var capThread: Thread? = null
    @Volatile private var capGen = 0   // поколение перехвата: поток работает, пока оно его
    private var capKey = ""

    private fun capture() {
        val own = app.packageName
        // Кто запретил захват — играет сам, с EQ, без заглушки.
        val keep = HashSet<Int>()
        val all = HashMap<Int, String>(bcast)
        for (s in dumpSessions.values) if (s.active && Sessions.capturable(s.usage)) all[s.session] = s.pkg
        for ((s, pk) in all) {
            if (pk == own || blockedAt.containsKey(pk)) continue
            if (Sessions.captureAllowed(app, pk) == false) { block(pk, "запретило перехват"); continue }
            SessionFx.mute(s); if (SessionFx.isMuted(s)) keep += s
        }
        SessionFx.unmuteExcept(keep)
        val key = blockedAt.keys.sorted().joinToString()
        if (capThread != null && key == capKey) return
        stopCapture(false)
        val mp = projection ?: return
        capKey = key
        val my = ++capGen
        capThread = Thread({ capLoop(mp, my) }, "cs-capture").also { it.start() }
    }

    private fun stopCapture(unmute: Boolean = true) {
        capGen++
        capThread?.let { if (it !== Thread.currentThread()) it.join(800) }
        capThread = null; captureOn = false
        if (unmute) SessionFx.unmuteAll()
    }

    private fun capLoop(mp: MediaProjection, my: Int) {
        var rec: AudioRecord? = null; var at: AudioTrack? = null
        try {
            val cfg = AudioPlaybackCaptureConfiguration.Builder(mp).addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            for (pk in blockedAt.keys) Sessions.uidOf(app, pk).takeIf { it >= 0 }?.let { cfg.excludeUid(it) }
            val fmt = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()
            val r = AudioRecord.Builder().setAudioFormat(fmt).setAudioPlaybackCaptureConfig(cfg.build())
                .setBufferSizeInBytes(512 * 8 * 8).build()
            rec = r
            r.startRecording()
            captureOn = true
            h.post { SessionFx.update(p); onUi?.invoke() }
            note("Матрица: перехват звука приложений включён")
            var proc = newProcessor(48000.0, false)
            var sess = Out.gen
            var t = Out.track(48000, 512).also { it.play() }; at = t
            val buf = FloatArray(512 * 2)
            while (capGen == my) {
                val n = r.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                if (n < 0) throw IllegalStateException("AudioRecord $n")
                if (n < 2) continue
                if (sess != Out.gen || Out.stale(t)) { sess = Out.gen; Out.release(t); t = Out.track(48000, 512).also { it.play() }; at = t }
                refreshProcessor(proc, false)
                Out.emit(t, proc, buf, n / 2)
                if (proc.poisoned) proc = newProcessor(48000.0, false)
            }
        } catch (e: Throwable) {
            note("Матрица: перехват не работает (${e.message ?: e.javaClass.simpleName})")
        } finally {
            runCatching { rec?.stop() }; runCatching { rec?.release() }
            Out.release(at)
            // Перехват оборвался сам — заглушённые приложения должны снова звучать.
            if (capGen == my) { captureOn = false; capThread = null; h.post { SessionFx.unmuteAll(); onUi?.invoke() } }
        }
    }

    private fun block(pk: String, why: String) {
        if (blockedAt.put(pk, SystemClock.elapsedRealtime()) == null) note("Матрица: $pk $why — играет с EQ, без матрицы")
    }

    /** Поменялся выход (каналы, способ): аудиопотоки открывают дорожки заново. */
    fun restartOutputs() { Out.gen++; ver++ }

    fun newProcessor(fs: Double, player: Boolean): Processor = Processor(fs).also { refreshProcessor(it, player) }

    @Volatile private var loopCfg: Params? = null
    @Volatile private var loopCfgVer = -1
    @Volatile private var loopCfgSrc: Params? = null

    /** Дёшево, зовётся на каждом блоке: перенастраивает процессор только при новом поколении. */
    fun refreshProcessor(pr: Processor, player: Boolean) {
        val v = ver
        if (pr.ver == v) return
        val q = p
        val choice = if (player) q else {
            // Петля/перехват: в прямом режиме только дополнения, при динамике Android — без компрессора.
            if (loopCfgVer != v || loopCfgSrc !== q) {
                loopCfg = if (q.direct) q.extrasOnly() else if (q.androidDynLoop()) q.withoutComp() else q
                loopCfgSrc = q; loopCfgVer = v
            }
            loopCfg ?: q
        }
        // EQ общего выхода Android уже звучит на петле — второй раз не накладываем.
        val eqOn = player || !globalEq(q)
        pr.configure(choice, eqOn, if (choice === q && eqOn) eqGains else null)
        pr.ver = v
    }

    private fun globalEq(q: Params) = SessionFx.hasGlobal() && !q.androidDynLoop()

    /** EQ и динамику сейчас делает свой процессор. */
    fun internalEq(): Boolean {
        val q = p
        return (player?.playing == true && q.enabled) || captureOn ||
            (ShizukuBridge.looping && !q.direct && !globalEq(q))
    }

    fun listenHp(): Boolean = p.hp()

    /** Тест угла: шумовые пачки в один угол; плеер запускается на тестовом треке, если молчит. */
    fun testCorner(i: Int) {
        Procs.corner(i)
        player?.let { if (!it.playing) it.play(2) }
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        p.enabled = on
        changed()
        if (on) { startEngine(ctx); route() }
        else {
            route()
            runCatching { ShizukuBridge.release() }
            if (player?.playing != true) runCatching { ctx.stopService(Intent(ctx, EngineService::class.java)) }
        }
        onPower?.invoke()
    }

    /** Прямое управление: off=false — чип берёт обработку, true — пользователь его выключил. */
    fun directOff(ctx: Context, off: Boolean) {
        note(if (off) "Прямое управление DSP: выключено" else "Прямое управление DSP: обработку берёт чип магнитолы")
    }

    /** У заглушки отняли контроль: сессия играет сама (с EQ), матрица её не трогает. */
    fun lostMute(session: Int) {
        SessionFx.unmute(session)
        val pk = bcast[session] ?: dumpSessions[session]?.pkg ?: "сессия $session"
        block(pk, "отняло заглушку")
        h.post { route() }
    }

    fun resetBlocks() { blockedAt.clear(); route() }

    /** Служба FYT подключилась — дослать ей настройки. */
    fun chipSync() { FytDsp.resend(); FytDsp.push(app, p) }
}
