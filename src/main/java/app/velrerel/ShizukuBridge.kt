/*
 * Connects the app to Shizuku (or root) so it can run shell commands, grant itself permissions and
 * run an audio loop through its DSP. An app-side helper process writes float samples, which are
 * read either through a pipe handed to a bound Shizuku user service or from a child process
 * started with app_process. A dedicated thread reads each block, meters it, runs it through the
 * DSP processor and plays it on an AudioTrack until stopFlag or a fade ends it. The binder, loop
 * flags and levels are shared between the main thread and worker threads through volatile fields.
 * stopLoop must run before a new loop starts, and startLoop and startLoopProcess both call it.
 */
package app.velrerel

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import rikka.shizuku.Shizuku

object ShizukuBridge {

    private const val PKG = "moe.shizuku.privileged.api"

    /**
     * Checks for the Shizuku package by asking PackageManager for it, and treats any failure, such
     * as NameNotFoundException, as not installed.
     */
    fun installed(): Boolean {
        return try {
            Engine.app.packageManager.getPackageInfo(PKG, 0)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Reports whether the Shizuku binder answers a ping, and returns false instead of throwing
     * when the library is not ready.
     */
    fun running(): Boolean = try {
        Shizuku.pingBinder()
    } catch (e: Throwable) {
        false
    }

    /**
     * Permission is only checked once the binder is alive, so a stopped Shizuku reads as not
     * granted rather than throwing.
     */
    fun granted(): Boolean {
        if (!running()) return false
        return try {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Any failure to show the permission request is swallowed, so the caller only learns the
     * outcome through later granted() checks.
     */
    fun request(code: Int = 7) {
        try {
            Shizuku.requestPermission(code)
        } catch (e: Throwable) {
        }
    }

    /** Короткий статус и код: 1 готов или работает, 2 нужен запуск или разрешение, 3 не установлен. */
    fun state(): Pair<String, Int> {
        // The checks go from the most basic requirement to the most specific, so the first one
        // that fails sets the text and code; a missing package gives code 3 even when nothing else
        // could be tested.
        if (!installed()) return "Shizuku не установлен" to 3
        if (!running()) return "Shizuku не запущен" to 2
        if (!granted()) return "нужно разрешение" to 2
        // Once permission is granted the code is always 1, and the text only tells apart no
        // service, an active loop and a connected idle service.
        if (binder == null) return "готов" to 1
        if (looping) return "весь звук идёт через DSP" to 1
        return "подключён" to 1
    }

    /**
     * The connection of the current bind attempt; release and the bind timeout compare against it
     * to know whether an attempt is still current.
     */
    private var conn: ServiceConnection? = null

    /** Аргументы службы — одни и те же для bind и unbind. */
    private fun svcArgs(): Shizuku.UserServiceArgs =
        Shizuku.UserServiceArgs(ComponentName(Engine.app.packageName, ShellService::class.java.name))
            .daemon(false)
            .processNameSuffix("shell")
            .tag("velrerel-shell")
            .debuggable(false)
            .version(5)

    /**
     * Отключает DSP: снимает петлю и закрывает службу Shizuku.
     */
    fun release() {
        stopLoop()
        // With no connection there is nothing to unbind, so only the loop is stopped and no note
        // is written.
        val c = conn ?: return
        conn = null
        binder = null
        try {
            Shizuku.unbindUserService(svcArgs(), c, true)
        } catch (_: Throwable) {
        }
        Engine.note("Shizuku: служба оболочки закрыта — DSP выключен, Shizuku не используется")
    }

    /**
     * Set by the service connection callbacks and read by exec, call, state and the loop starters
     * on other threads, hence volatile.
     */
    @Volatile
    var binder: IBinder? = null

    /**
     * Time of the latest bind attempt or ensureLoop finish, in epoch milliseconds.
     */
    @Volatile
    var lastBind = 0L
    /**
     * Blocks ensureLoop while true; the loop thread sets it after giving up on silence and after a
     * failed restart.
     */
    @Volatile var hold = false

    @Volatile
    var status = ""

    /**
     * Binds the Shizuku user service once and runs onReady when the binder arrives, or at once if
     * a binder is already held; without permission it only sets status and onReady never runs.
     */
    fun bind(onReady: (() -> Unit)? = null) {
        if (!granted()) {
            status = "Shizuku: нет разрешения"
            return
        }
        // снимаем устаревшую ошибку о разрешении
        if (status.contains("нет разрешения")) status = ""
        // Reusing an existing binder keeps repeated calls from creating a second connection.
        if (binder != null) {
            onReady?.invoke()
            return
        }
        val args = svcArgs()
        // Each callback updates binder and status; a lost service also clears looping, so state()
        // and ensureLoop stop treating the service loop as active.
        val c = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                binder = service
                status = "Shizuku: служба оболочки запущена"
                Engine.note(status)
                onReady?.invoke()
            }
            override fun onServiceDisconnected(name: ComponentName) {
                binder = null
                looping = false
                Engine.note("Shizuku: служба оболочки остановлена")
            }
            override fun onNullBinding(name: ComponentName) {
                status = "Shizuku: служба оболочки вернула пустой ответ"
                Engine.note(status)
            }
            override fun onBindingDied(name: ComponentName) {
                binder = null
                status = "Shizuku: служба оболочки упала"
                Engine.note(status)
            }
        }
        // Если служба не поднялась за 8 с — сообщить об этом.
        lastBind = System.currentTimeMillis()
        // The 8-second check only reports when this same connection is still current and no binder
        // came, so a later bind or a release silences an outdated warning.
        Handler(Looper.getMainLooper()).postDelayed({
            if (binder == null && conn === c) {
                status = "Shizuku: служба оболочки не поднялась за 8 с (версия Shizuku? попробуй перезапустить Shizuku)"
                Engine.note(status)
            }
        }, 8000)
        // conn is stored before bindUserService, so a callback arriving during the bind call
        // already finds it current.
        conn = c
        try {
            Shizuku.bindUserService(args, c)
        } catch (e: Throwable) {
            status = "Shizuku: служба не запустилась (${e.message})"
            Engine.note(status)
        }
    }

    /**
     * Sends one binder transaction with arguments written by w and reads a single string reply;
     * every failure, including a missing binder, comes back as text starting with ERR instead of
     * an exception.
     */
    private fun call(code: Int, w: (Parcel) -> Unit): String {
        val b = binder ?: return "ERR нет службы"
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            w(data)
            b.transact(code, data, reply, 0)
            // A reply with no string becomes an empty string, which callers treat as success
            // because it does not start with ERR.
            reply.readString() ?: ""
        } catch (e: Throwable) {
            "ERR ${e.message}"
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /** Выдаёт приложению DUMP, PROJECT_MEDIA и исключение из deviceidle. */
    fun grantAll(): String {
        val p = Engine.app.packageName
        // The three commands are joined with semicolons so each runs even if an earlier one fails,
        // with stderr merged into the output; the final echo always adds a line.
        val cmd = "pm grant $p android.permission.DUMP 2>&1; " +
            "appops set $p PROJECT_MEDIA allow 2>&1; " +
            "dumpsys deviceidle whitelist +$p 2>&1; echo done"
        val out = exec(cmd)
        // Success is judged by checking whether DUMP is actually held now, not by parsing the
        // shell output.
        val ok = Sessions.hasDump(Engine.app)
        // Newlines become separators and the text is cut to 200 characters, so the summary fits on
        // one status line.
        lastGrant = (if (ok) "✔ DUMP выдан" else "✖ DUMP не выдан") + ": " +
            out.trim().replace("\n", " · ").take(200)
        Engine.note("Shizuku: $lastGrant")
        return lastGrant
    }

    /** Итог последней выдачи прав. */
    @Volatile var lastGrant = ""

    /**
     * Выполняет команду с правами оболочки: через root, если Shizuku не дал разрешения,
     * иначе через службу Shizuku или Shizuku.newProcess.
     */
    fun exec(cmd: String): String {
        // Root is used only when Shizuku has not granted permission and root is already known to
        // work; a blank root reply counts as "ok" and a null reply as an error.
        if (!granted() && Root.known == true) {
            return Root.exec(cmd)?.ifBlank { "ok" } ?: "ERR root: нет ответа"
        }
        // The service is tried first, and any ERR reply falls through to a one-off process instead
        // of being returned.
        if (binder != null) {
            val viaService = call(1) { it.writeString(cmd) }
            if (!viaService.startsWith("ERR")) return viaService
        }
        return try {
            // newProcess is looked up by reflection and made accessible, then run as sh -c with
            // the command.
            val m = Shizuku::class.java.getDeclaredMethod(
                "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
            )
            m.isAccessible = true
            val p = m.invoke(null, arrayOf("sh", "-c", cmd), null, null) as Process
            // stdout is read to its end before stderr, and the two are joined without a separator.
            val text = p.inputStream.bufferedReader().readText() + p.errorStream.bufferedReader().readText()
            p.waitFor()
            text.ifBlank { "ok" }
        } catch (e: Throwable) {
            "ERR ${e.cause?.message ?: e.message}"
        }
    }

    /**
     * Асинхронно: подключить службу, дождаться (или 5 с таймаут) и выдать права.
     * done вызывается на главном потоке ровно один раз с итоговой строкой — даже если служба не ответила,
     * права всё равно пробуем выдать.
     */
    fun grantAsync(done: (String) -> Unit) {
        // Without Shizuku permission, done is called at once with the failure text and nothing
        // else is scheduled.
        if (!granted()) {
            done("✖ Shizuku не дал разрешение")
            return
        }
        // fired makes sure only the first of the bind callback and the 5-second timeout starts the
        // grant, so done runs once.
        var fired = false
        val h = Handler(Looper.getMainLooper())
        // grantAll runs shell commands and can block, so it runs on its own thread, and its result
        // is posted back to the main thread for done.
        val finish = {
            if (!fired) {
                fired = true
                Thread {
                    val s = grantAll()
                    h.post { done(s) }
                }.start()
            }
        }
        // If the binder already exists, bind runs finish immediately, and the timeout that follows
        // then does nothing.
        bind { finish() }
        // Even if the service never connects, the timeout still grants, and exec then falls back
        // to a direct process.
        h.postDelayed({
            if (!fired) {
                Engine.note("Shizuku: служба не ответила за 5 с — выдаю права напрямую")
                finish()
            }
        }, 5000)
    }

    /**
     * True while a loop thread is moving audio; the loop thread clears it when it ends, and the
     * service disconnect callback clears it too.
     */
    @Volatile var looping = false
    @Volatile private var stopFlag = false
    private var thread: Thread? = null
    private var proc: Process? = null
    /**
     * Set by stopLoop to ask the loop thread to fade out over a few blocks before it exits.
     */
    @Volatile private var fadeReq = false
    /**
     * Counts silence stops in a row for the current loop; it goes back to zero only after more
     * than 1.5 s of sound from other apps.
     */
    @Volatile private var silentRuns = 0

    /**
     * Шаг плавного затухания по кривой 3t² − 2t³; true, когда затухание закончено.
     */
    private fun fadeStep(at: AudioTrack, done: Int, total: Int): Boolean {
        // t goes from 1 to 0 as done reaches total; for example, total 15 and done 5 give t =
        // 0.667 and volume 0.444 × 1.667 ≈ 0.74.
        val t = (1f - done.toFloat() / total).coerceIn(0f, 1f)
        try {
            at.setVolume(t * t * (3 - 2 * t))
        } catch (_: Throwable) {
        }
        // When done reaches total, t is 0, so the last call sets the volume to zero before the
        // loop breaks.
        return done >= total
    }

    /** При появлении Shizuku сообщает об этом DspLearn. */
    private val binderListener = Shizuku.OnBinderReceivedListener {
        try { DspLearn.onShizuku() } catch (_: Throwable) {}
    }
    /**
     * Guards listen so the listener is added only once.
     */
    @Volatile private var listening = false

    /** Один раз подписаться на события Shizuku. Безопасно звать много раз. */
    fun listen() {
        // The flag is set before registering, so a failed registration is not tried again on later
        // calls.
        if (listening) return
        listening = true
        try {
            Shizuku.addBinderReceivedListenerSticky(binderListener)
        } catch (_: Throwable) {
        }
    }

    /** Разрядность петли: у submix 16 бит, иначе 32. */
    fun bits(): Int = if (mode == "submix") 16 else 32

    /** Пиковые уровни петли на входе и выходе, дБ. */
    @Volatile var inDb = -140.0
    @Volatile var outDb = -140.0
    /** Устройство, куда петля выводит звук. */
    @Volatile var outName = ""

    @Volatile private var ensuring = false

    /** Путь и режим текущей петли. */
    @Volatile var path = ""
    @Volatile var mode = ""

    /** Сохранить параметры на главном потоке. */
    private fun saveSoon() {
        Handler(Looper.getMainLooper()).post {
            try { Params.save(Engine.app, Engine.p) } catch (_: Throwable) {}
        }
    }

    /**
     * Root is chosen from the mode the user picked, not from whether su exists; ensureLoop and
     * startLoopProcess check su separately.
     */
    private fun viaRoot() = Engine.p.mode == Mode.ROOT

    /**
     * В режиме ROOT при наличии su петля запускается через root, иначе —
     * через службу Shizuku, а при неудаче через отдельный процесс.
     */
    @Synchronized
    fun ensureLoop() {
        // Returns at once while a loop runs, another ensureLoop thread is still starting, or hold
        // is set; the synchronized lock and ensuring together keep it to one starter thread.
        if (looping || ensuring || hold) return
        // если обе дорожки однажды не дали звука, не включать их снова
        if (Engine.p.submixBad && Engine.p.loopBad) return
        // Without root mode and without Shizuku permission no path could work, so no thread is
        // started.
        if (!viaRoot() && !granted()) return
        ensuring = true
        Thread {
            try {
                if (viaRoot()) {
                    // With su available, only the app_process modes are tried and the service path
                    // is skipped.
                    if (Root.available()) { tryModes(); return@Thread }
                    if (!granted()) {
                        Engine.note("Root: su не найден (искал: PATH, /sbin, /system/xbin, /system/bin, /debug_ramdisk, KernelSU…)")
                        return@Thread
                    }
                    Engine.note("Root: su не найден — работаю через Shizuku" +
                        (if (Root.shizukuRoot()) " (он от root)" else ""))
                    // у Shizuku прав хватает — ниже пойдёт через Shizuku
                }
                // Shizuku path, but wait on this background thread, not the UI thread.
                if (binder == null) {
                    // bind is posted to the main thread while this worker thread waits.
                    Handler(Looper.getMainLooper()).post { bind() }
                    var w = 0
                    // Polls every 100 ms up to 60 times, so about 6 s, for the binder to arrive.
                    while (binder == null && w < 60) { Thread.sleep(100); w++ }
                }
                val r = if (binder != null) startLoop() else "ERR нет службы"
                // Any reply not starting with "ok", including a missing service, falls back to the
                // process modes.
                if (!r.startsWith("ok")) tryModes()
            } finally {
                ensuring = false
                lastBind = System.currentTimeMillis()
            }
        }.start()
    }

    /** Пробует петлю, затем submix. */
    private fun tryModes() {
        // A mode already marked bad is skipped with an ERR text, so the fallback goes straight to
        // submix.
        val r = if (Engine.p.loopBad) "ERR петля ранее не дала звука" else startLoopProcess("loop")
        if (r.startsWith("ok")) return
        Engine.note("петля: $r — пробую submix")
        val q = if (Engine.p.submixBad) "ERR submix ранее не дал звука" else startLoopProcess("submix")
        if (!q.startsWith("ok")) Engine.note("submix: $q")
    }

    /** В прямом режиме через 200 мс заново маршрутизирует звук, если петля работает. */
    private fun directHandover() {
        if (!Engine.p.direct) return
        Handler(Looper.getMainLooper()).postDelayed({
            if (looping && Engine.p.direct) {
                try { Engine.route() } catch (_: Throwable) {}
            }
        }, 200)
    }

    /** Должен ли в петле быть звук других приложений. */
    private fun othersShouldBeHere(md: String, am: AudioManager): Boolean {
        // Other apps' active sessions, taken from the dump, decide the answer first; the app's own
        // package is excluded.
        val others = Engine.dumpSessions.values.filter { it.active && it.pkg != Engine.app.packageName }
        if (others.isNotEmpty()) {
            if (md == "submix") return true
            // In loop mode, sound from others is expected only if at least one of those packages
            // allows capture.
            return others.any { Sessions.captureAllowed(Engine.app, it.pkg) == true }
        }
        // With no known sessions, submix still expects sound when music is active and the app's
        // own player is not the one playing.
        if (md == "submix" && am.isMusicActive) {
            val player = Engine.player
            if (player == null || !player.playing) return true
        }
        return false
    }

    @Synchronized
    fun startLoopProcess(md: String): String {
        stopLoop()
        // The buffer size is clamped to 128..4096 frames before it goes into the command and the
        // buffer sizes.
        val frames = Engine.p.bufferFrames.coerceIn(128, 4096)
        val dir = Engine.app.applicationInfo.sourceDir
        val uid = android.os.Process.myUid()
        // для submix выход закрепляется на реальном устройстве
        Out.pinned = if (md == "submix") Out.realOutput(Engine.app) else null
        if (md == "submix" && Out.pinned == null) return "ERR не нашёл реальный выход"
        // Runs a class from the app's own APK through app_process, passing the app's uid, rate
        // 48000, frames and mode as arguments.
        val cmd = "CLASSPATH=$dir exec app_process /system/bin app.velrerel.ShellMain $uid 48000 $frames $md"

        val p: Process = try {
            // The child is started by root only in root mode with root known to work; otherwise it
            // is started with Shizuku's newProcess through reflection.
            if (viaRoot() && Root.known == true) Root.process(cmd) else {
                val m = Shizuku::class.java.getDeclaredMethod(
                    "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
                )
                m.isAccessible = true
                m.invoke(null, arrayOf("sh", "-c", cmd), null, null) as Process
            }
        } catch (e: Throwable) {
            Out.pinned = null
            return "ERR ${e.cause?.message ?: e.message}"
        }
        val errs = p.errorStream.bufferedReader()
        val first = try { errs.readLine() ?: "нет ответа" } catch (e: Throwable) { "ERR ${e.message}" }
        // The child's first stderr line is its handshake: anything other than a line starting
        // "OPEN ok" destroys it and is returned as the error text.
        if (!first.startsWith("OPEN ok")) {
            try { p.destroy() } catch (_: Throwable) {}
            Out.pinned = null
            return first
        }
        // остальной stderr процесса — в журнал
        Thread {
            // Draining the rest of stderr on its own thread sends each line to the log and keeps
            // the child's stderr pipe from filling up.
            try { while (true) { val l = errs.readLine() ?: break; Engine.note("петля: $l") } } catch (_: Throwable) { }
        }.start()

        // The field proc holds the child process for stopLoop; inside the thread below, proc is a
        // local DSP processor that shadows this field.
        proc = p
        stopFlag = false
        looping = true
        directHandover()
        path = "app_process"
        mode = md

        val t = Thread({
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) } catch (_: Throwable) {}
            // buf counts floats as two per frame, and bytes below hold four bytes per float; for
            // 256 frames that is 512 floats and 2048 bytes.
            val buf = frames * 2
            val usage = if (md == "submix" && Engine.p.loopOut == "alarm") android.media.AudioAttributes.USAGE_ALARM else android.media.AudioAttributes.USAGE_MEDIA
            var at = Out.track(48000, buf, usage)
            var sess = Out.gen
            VolFix.reset(LoopVol)
            VolFix.prime(Engine.app.getSystemService(android.media.AudioManager::class.java), at)

            // прогрев тишиной: около 60 мс, но не меньше трёх буферов
            val silence = FloatArray(buf)
            // For 256 frames: 0.06 × 48000 / 256 = 11.25, giving 11 + 1 = 12 silent buffers; for
            // 4096 frames it gives 1, raised to 3.
            val warmBufs = (0.06 * 48000 / frames).toInt() + 1
            fun prime(n: Int) { for (i in 0 until n) at.write(silence, 0, buf, android.media.AudioTrack.WRITE_NON_BLOCKING) }
            prime(maxOf(3, warmBufs))
            at.play()

            // Only submix starts out checking whether the loop's own output goes back into the
            // submix.
            var sawOurs = md == "submix"
            val bornAt = System.currentTimeMillis()
            var proc = Engine.newProcessor(48000.0, false)

            val bytes = ByteArray(frames * 4 * 2)
            val samples = FloatArray(buf)
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            val input = p.inputStream
            // The routed device name is shown as product name plus type, or "?" when the track
            // reports no device.
            outName = try { at.routedDevice?.let { "${it.productName} (тип ${it.type})" } } catch (_: Throwable) { null } ?: "?"
            val audio = Engine.app.getSystemService(android.media.AudioManager::class.java)!!
            val born = System.currentTimeMillis()
            // старт с нулевой громкостью и плавное нарастание
            val settle = (0.15 * 48000 / frames).toInt().coerceAtLeast(3)
            try { at.setVolume(0f) } catch (_: Throwable) {}
            // settle (0.15 s of blocks, at least 3) sets the length of the fade-in, and fade (0.08
            // s, at least 2) sets the length of the fade-out; for 256 frames they are 28 and 15
            // blocks.
            val fade = (0.08 * 48000 / frames).toInt().coerceAtLeast(2)

            var dispatched = 0
            var ramped = 0
            var silentAll = 0L
            var heard = 0L
            try {
                while (!stopFlag) {
                    // submix не должен выводить звук сам в себя
                    if (sawOurs) {
                        // A reported device other than remote submix clears the check for good; a
                        // remote submix device, or no device after 300 ms, counts as feeding back
                        // into itself.
                        val info = try { at.routedDevice } catch (_: Throwable) { null }
                        if (info != null && info.type != AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                            sawOurs = false
                        } else if (info != null || System.currentTimeMillis() - bornAt > 300) {
                            // On feedback this loop tears down its track and child at once and
                            // falls back to loop mode.
                            Engine.note("submix: наш выход попал в петлю (${info?.type}) — откат на петлю без Spotify")
                            Out.release(at)
                            try { p.destroy() } catch (_: Throwable) {}
                            looping = false
                            Out.pinned = null
                            // The fallback runs on a new thread, so that its stopLoop can join
                            // this thread while this thread breaks out and runs its finally block.
                            Thread {
                                val q = startLoopProcess("loop")
                                if (!q.startsWith("ok")) Engine.note("петля: $q")
                            }.start()
                            break
                        }
                    }
                    var off = 0
                    while (off < bytes.size) {
                        val n = input.read(bytes, off, bytes.size - off)
                        // The read loop fills the whole byte block before any processing, and end
                        // of stream ends the loop through the catch.
                        if (n < 0) throw java.io.EOFException()
                        off += n
                    }
                    bb.rewind(); bb.get(samples)
                    var peak = 0f
                    for (v in samples) { val a = kotlin.math.abs(v); if (a > peak) peak = a }
                    // Input peak in dBFS, with -140 below 1e-7; for example, a peak of 0.5 gives
                    // about -6.02 dB.
                    inDb = if (peak < 1e-7f) -140.0 else 20 * kotlin.math.log10(peak.toDouble())

                    // A new output generation or a stale track swaps in a fresh AudioTrack with
                    // the same usage and resets the volume fix for it.
                    if (sess != Out.gen || Out.stale(at)) {
                        sess = Out.gen
                        at = Out.swap(at, 48000, buf, usage)
                        VolFix.reset(LoopVol)
                        outName = try { at.routedDevice?.let { "${it.productName} (тип ${it.type})" } } catch (_: Throwable) { null } ?: "?"
                    }
                    VolFix.block(LoopVol, samples, frames, audio, at)
                    Engine.refreshProcessor(proc, false)
                    Smooth.before(at)
                    Out.emit(at, proc, samples, frames)
                    // A processor that reports poisoned is replaced with a new one for the next
                    // block.
                    if (proc.poisoned) proc = Engine.newProcessor(48000.0, false)

                    // A fade request overrides the fade-in, and the loop exits once fadeStep
                    // reaches zero volume; the fade-in only advances on blocks with sound, so
                    // silence at the start keeps the volume at zero.
                    if (fadeReq) { dispatched++; if (fadeStep(at, dispatched, fade)) break }
                    else if (ramped < settle && peak > 1e-5f) {
                        ramped++
                        val t = ramped.toFloat() / settle
                        try { at.setVolume(t * t * (3 - 2 * t)) } catch (_: Throwable) {}
                    }
                    outDb = Procs.peak

                    // Тишина на входе копится; звук без собственного плеера дольше 1,5 с
                    // засчитывает этот способ рабочим на устройстве.
                    if (peak < 1e-5f) {
                        // Each block adds its length in whole ms; 256 frames give 256000 / 48000 =
                        // 5 ms, truncated from 5.33.
                        silentAll += frames * 1000L / 48000
                    } else {
                        val player = Engine.player
                        if (player == null || !player.playing) {
                            heard += frames * 1000L / 48000
                            // More than 1.5 s of sound while the app's own player is idle marks
                            // this mode as working on the device and saves parameters.
                            if (heard > 1500) {
                                silentRuns = 0
                                if (md == "submix" && !Engine.p.submixOk) { Engine.p.submixOk = true; saveSoon() }
                                if (md == "loop" && !Engine.p.loopOk) { Engine.p.loopOk = true; saveSoon() }
                            }
                        }
                        silentAll = 0
                    }
                    // 4 с тишины, хотя другие приложения должны звучать здесь
                    if (silentAll > 4000 && System.currentTimeMillis() - born > 5000) {
                        // Silence only counts as a failure after more than 4 s of quiet, more than
                        // 5 s of uptime and a check that other apps should be heard here.
                        if (othersShouldBeHere(md, audio)) {
                        stopFlag = true
                        // Example: an unproven mode reaches silentRuns 1 and sets hold, then on
                        // its next silence stop reaches 2 and is marked bad; a proven mode
                        // restarts at 1 and sets hold at 2.
                        silentRuns++
                        val proven = if (md == "submix") Engine.p.submixOk else Engine.p.loopOk
                        if (!proven && silentRuns >= 2) {
                            // Петля ни разу не доставила звук на этом устройстве — помечаем способ как нерабочий.
                            Engine.note("В петле ($md) снова тишина 4 с, хотя музыка играет — этот способ здесь не работает, звук вернулся как был")
                            if (md == "submix") { Engine.p.submixBad = true; Engine.changed() }
                            else {
                                Engine.p.loopBad = true; Engine.changed()
                                // вторая дорожка поднимается после закрытия первой
                                if (!Engine.p.submixBad) Thread {
                                    Thread.sleep(400); val q = startLoopProcess("submix")
                                    if (!q.startsWith("ok")) Engine.note("submix: $q")
                                }.start()
                            }
                            break
                        }
                        // Уже работавшую на этом устройстве петлю перезапускаем в фоне.
                        if (proven && silentRuns == 1) {
                            // The restart waits 400 ms, then skips if hold is set or the engine is
                            // disabled; a failed restart sets hold.
                            Engine.note("В петле ($md) тишина 4 с — перезапускаю петлю (на этом устройстве она уже работала)")
                            Thread {
                                Thread.sleep(400)
                                if (!hold && Engine.p.enabled) {
                                    val q = startLoopProcess(md)
                                    if (!q.startsWith("ok")) { Engine.note("петля: $q"); hold = true }
                                }
                            }.start()
                            break
                        }
                        // Иначе петля ждёт, пока её снова не запустят.
                        hold = true
                        // With hold set, ensureLoop returns at once until something clears hold.
                        Engine.note("В петле ($md) тишина 4 с — звук вернулся как был; петля включится сама на паузе или со следующим треком")
                        break
                        }
                    }
                }
            } catch (e: Throwable) {
                // при штатной остановке не сообщаем
                if (!stopFlag) Engine.note("Петля оборвалась: ${e.message} — звук вернулся как был")
            } finally {
                // Cleanup always runs: it clears looping, kills the child, stops and releases the
                // track, and unpins submix output.
                looping = false
                try { p.destroy() } catch (_: Throwable) {}
                try { at.pause(); at.flush() } catch (_: Throwable) {}
                Out.release(at)
                if (md == "submix") Out.pinned = null
            }
        }, "cs-shizuku-proc")
        t.priority = Thread.MAX_PRIORITY
        t.start()
        thread = t
        // The status text depends only on the mode, and "ok" is returned once the thread is
        // started.
        status = if (md == "submix") "Весь звук телефона (и Spotify) идёт через DSP — 48 кГц" else "Звук приложений идёт через DSP (Spotify — отдельно, с EQ)"
        Engine.note(status)
        return "ok"
    }

    @Throws(IOException::class)
    fun startLoop(): String {
        // The service variant needs the binder; it stops any current loop before asking the
        // service for a new one.
        if (binder == null) return "ERR нет службы"
        stopLoop()

        val frames = Engine.p.bufferFrames.coerceIn(128, 4096)
        // pipe[0] is read here, and pipe[1] is handed to the service through the transaction.
        val pipe = ParcelFileDescriptor.createPipe()
        val readSide = pipe[0]
        val writeSide = pipe[1]

        val status = call(2) {
            it.writeParcelable(writeSide, 0)
            it.writeInt(android.os.Process.myUid())
            it.writeInt(48000)
            it.writeInt(frames)
        }
        // The app's copy of the write end is closed after the call, so the reader sees end of
        // stream once the service closes its own copy.
        try { writeSide.close() } catch (_: Throwable) {}
        if (!status.startsWith("ok")) {
            try { readSide.close() } catch (_: Throwable) {}
            this@ShizukuBridge.status = "Петля не включилась: $status"
            Engine.note(this@ShizukuBridge.status)
            return status
        }

        stopFlag = false
        looping = true
        directHandover()

        val t = Thread({
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) } catch (_: Throwable) {}
            val buf = frames * 2
            // This track is built from frames, without the usage argument used in the process
            // variant.
            var at = Out.track(48000, frames)
            VolFix.reset(LoopVol)
            VolFix.prime(Engine.app.getSystemService(android.media.AudioManager::class.java), at)
            at.play()
            var sess = Out.gen
            val audio = Engine.app.getSystemService(android.media.AudioManager::class.java)!!
            var proc = Engine.newProcessor(48000.0, false)

            val bytes = ByteArray(frames * 4 * 2)
            val samples = FloatArray(buf)
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            // The stream reads the pipe's descriptor directly; the finally block closes both the
            // stream and the descriptor.
            val input = readSide.fileDescriptor.let { java.io.FileInputStream(it) }

            // старт с нулевой громкостью и плавное нарастание
            val settle = (0.15 * 48000 / frames).toInt().coerceAtLeast(3)
            // Unlike the process variant, the fade-in here advances on every block, whether or not
            // there is sound.
            try { at.setVolume(0f) } catch (_: Throwable) {}
            val fade = (0.08 * 48000 / frames).toInt().coerceAtLeast(2)
            var dispatched = 0
            var ramped = 0

            try {
                while (!stopFlag) {
                    // читаем из трубы целый буфер
                    var total = 0
                    while (total < bytes.size) {
                        val n = input.read(bytes, total, bytes.size - total)
                        if (n < 0) throw java.io.EOFException()
                        total += n
                    }
                    bb.rewind()
                    bb.get(samples)

                    // сменилось устройство вывода — пересоздать дорожку
                    if (sess != Out.gen || Out.stale(at)) {
                        sess = Out.gen
                        at = Out.swap(at, 48000, frames, 1)
                        VolFix.reset(LoopVol)
                    }
                    VolFix.block(LoopVol, samples, frames, audio, at)
                    Engine.refreshProcessor(proc, false)
                    Smooth.before(at)
                    Out.emit(at, proc, samples, frames)
                    if (proc.poisoned) proc = Engine.newProcessor(48000.0, false)

                    // The fade-out steps are the same as in the process variant: volume goes down
                    // each block until fadeStep returns true.
                    if (fadeReq) {
                        dispatched++
                        if (fadeStep(at, dispatched, fade)) break
                    } else if (ramped < settle) {
                        ramped++
                        // плавный подъём: 3t² − 2t³
                        val t = ramped.toFloat() / settle
                        try { at.setVolume(t * t * (3f - 2f * t)) } catch (_: Throwable) {}
                    }
                }
            } catch (e: Throwable) {
                // Errors are only logged when the loop was not told to stop, so a normal stop that
                // closes the pipe is not logged.
                if (!stopFlag) Engine.note("Петля Shizuku оборвалась: ${e.message} — звук вернулся как был")
            } finally {
                looping = false
                // The stream and the read side are closed in one try, so if the first close
                // throws, the second is skipped.
                try { input.close(); readSide.close() } catch (_: Throwable) {}
                try { at.pause(); at.flush() } catch (_: Throwable) {}
                Out.release(at)
            }
        }, "cs-shizuku")
        t.priority = Thread.MAX_PRIORITY
        t.start()
        thread = t

        this@ShizukuBridge.status = "Весь звук идёт через DSP (Shizuku)"
        path = "служба"
        mode = "loop"
        Engine.note(this@ShizukuBridge.status)
        return "ok"
    }

    fun stopLoop() {
        val t = thread
        // A fade is only requested from another thread while a live loop runs, and waits up to 200
        // ms; for 256 frames a 15-block fade takes about 80 ms.
        if (looping && t != null && t.isAlive && Thread.currentThread() !== t) {
            // сначала дать петле плавно затихнуть
            fadeReq = true
            // fadeReq is cleared right after the wait, so a later loop does not start out fading.
            try { t.join(200) } catch (_: Throwable) {}
        }
        fadeReq = false
        stopFlag = true
        // убрать и процесс петли, а не только звук
        try { proc?.destroy() } catch (_: Throwable) {}
        proc = null
        // With a binder, transaction 3 goes to the service; its reply is ignored.
        if (binder != null) call(3) {}
        // Waits up to 800 ms for the loop thread to end before dropping it.
        thread?.join(800)
        thread = null
        looping = false
    }
}
