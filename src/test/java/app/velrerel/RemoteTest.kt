/*
 * The car and the phone run in one JVM. The test's own Remote and Engine are the car. The Phone
 * class loader defines a second copy of the app's classes for the phone, and the test reaches that
 * copy only by reflection. Each test starts the car's host with a code and the relay stub's URL,
 * then connects the phone. It makes an edit on the phone and polls the car's Engine.p until the
 * edit arrives. After each test both Remotes are stopped and the relay is closed.
 */
package app.velrerel

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RelayStub
import java.net.Socket
import java.time.Duration

/** The remote: a phone changes the car's sound and runs its commands, by Wi-Fi (TCP) or through the relay. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val phone = Phone()
    private val pRemote = phone.obj("Remote"); private val pEngine = phone.obj("Engine")
    private val relay = RelayStub()

    /** A second copy of the app's classes in this JVM: the phone, with its own Remote, Engine and Params. */
    private class Phone : ClassLoader(Remote::class.java.classLoader) {
        // Classes under app.velrerel, other than this test and its nested classes, are defined
        // again from the parent's .class bytes, once per name because findLoadedClass returns the
        // copy already made. All other classes, Kotlin and Android included, come from the parent,
        // so both copies share them.
        override fun loadClass(n: String, r: Boolean): Class<*> = synchronized(getClassLoadingLock(n)) {
            if (!n.startsWith("app.velrerel.") || n.startsWith("app.velrerel.RemoteTest")) super.loadClass(n, r)
            else findLoadedClass(n) ?: parent.getResourceAsStream(n.replace('.', '/') + ".class")!!.readBytes().let { defineClass(n, it, 0, it.size) } }
        fun obj(n: String): Any = loadClass("app.velrerel.$n").getField("INSTANCE").get(null)
    }
    /**
     * Takes the first public method with this name and argument count. get and set call the
     * property accessors, so set("outGainDb", -3.0) calls setOutGainDb(-3.0).
     */
    private fun Any.call(m: String, vararg a: Any?): Any? = javaClass.methods.first { it.name == m && it.parameterCount == a.size }.invoke(this, *a)
    private fun Any.get(f: String): Any? = call("get" + f.replaceFirstChar { it.uppercase() })
    private fun Any.set(f: String, v: Any?) { call("set" + f.replaceFirstChar { it.uppercase() }, v) }

    /**
     * Each step advances the main looper by 50 ms, then sleeps 50 ms of real time for background
     * threads. With s = 30 that is 600 steps before the test fails.
     */
    private fun until(what: String, s: Int = 30, ok: () -> Boolean) {
        repeat(s * 20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (ok()) return; Thread.sleep(50) }
        fail("no $what in $s s")
    }
    private fun car(net: Int) {
        Engine.init(ctx); Engine.p = Params(); pEngine.call("init", ctx)
        Remote.siteUrl = relay.url; pRemote.set("siteUrl", relay.url)
        Remote.code = "123456"; Remote.startHost(ctx, net)
        until("car on TCP") { runCatching { Socket("127.0.0.1", Remote.PORT).close() }.isSuccess }
    }
    private fun connect(code: String): Boolean? { var ok: Boolean? = null
        pRemote.call("connect", ctx, code, true, true, { r: Boolean -> ok = r })
        until("answer") { ok != null }; return ok }
    /** The phone's user moves the output gain and picks headphones; the car must follow. */
    private fun drive() {
        // The edit is made on the phone's copy of Params and announced there. The car's Engine.p
        // changes only if the edit travels over the link.
        pEngine.get("p")!!.set("outGainDb", -3.0); pEngine.call("changed", true)
        until("gain on the car") { Engine.p.outGainDb == -3.0 }
        pRemote.call("cmd", ctx, "listen", "hp")
        until("headphones on the car") { Engine.p.hp() }
    }

    /** The phone's own «Прямое управление DSP» switch, from the card its settings page shows. */
    private fun phoneDirect(on: Boolean) {
        @Suppress("UNCHECKED_CAST") val a = Robolectric.buildActivity(phone.loadClass("app.velrerel.MainActivity") as Class<Activity>).setup().get()
        fun sw(v: View): Switch? = v as? Switch ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { sw(g.getChildAt(it)) } }
        sw(phone.loadClass("app.velrerel.PageSoundKt").methods.first { it.name == "directCard" }.invoke(null, a) as View)!!.isChecked = on
    }

    @After fun off() { Remote.stop(ctx); pRemote.call("stop", ctx, false); relay.close() }

    @Test fun phoneDrivesCarOverWifi() {
        car(0); pRemote.set("testHost", "127.0.0.1")
        assertEquals(true, connect("123456"))
        assertEquals("wifi", Remote.link)
        drive()
    }

    /** The phone's switch turns direct control on in the car; once the car stops waiting, the phone's edits stop reaching it. */
    @Test fun phoneSwitchReachesCarUntilCarStops() {
        car(0); pRemote.set("testHost", "127.0.0.1")
        assertEquals(true, connect("123456"))
        phoneDirect(true)
        until("direct control on the car") { Engine.p.direct }
        // Stops the car's host, passing true. The phone's later bufferFrames edit must not show on
        // the car within 2 s, so waitUntil giving false is the pass.
        Remote.stop(ctx, true)
        pEngine.get("p")!!.set("bufferFrames", 2048); pEngine.call("changed", true)
        assertFalse(waitUntil(2000) { Engine.p.bufferFrames == 2048 })
    }

    @Test fun wrongCodeIsRefused() {
        car(0); pRemote.set("testHost", "127.0.0.1")
        assertEquals(false, connect("654321"))
        assertEquals("", pRemote.get("role"))
        assertEquals(0, Remote.paired(ctx).length())
    }

    @Test fun relayCarriesTheSameWithoutTcp() {
        // No testHost is set here, unlike in the TCP tests, and the phone reports its link as net.
        // A wrong code is refused over this path too.
        car(15)
        assertFalse(connect("654321")!!)
        assertEquals(true, connect("123456"))
        assertEquals("net", pRemote.get("link"))
        drive()
    }
}
