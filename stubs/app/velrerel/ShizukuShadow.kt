// Stand-in for Shizuku's server (the Shizuku app's binder behind rikka.shizuku.Shizuku), for the
// members the app calls. A run installs the Shizuku app and chooses whether its server is running
// and whether the user grants the app's request. A bound user service is created in-process from
// the class its UserServiceArgs name, with its (Context) or () constructor, as the server does in
// its shell process, and its binder reaches the app's ServiceConnection on the main thread.
package app.velrerel

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import rikka.shizuku.Shizuku

@Implements(value = Shizuku::class, isInAndroidSdk = false)
class ShizukuShadow {
    companion object {
        @Volatile private var running = false
        @Volatile private var grants = false
        @Volatile private var granted = false
        private val asks = ArrayList<Shizuku.OnRequestPermissionResultListener>()
        private val services = HashMap<ComponentName, IBinder>()
        private val app get() = RuntimeEnvironment.getApplication()

        /** Installs the Shizuku app; its server runs when [running], and the user answers the app's request with [grants]. */
        fun start(running: Boolean = true, grants: Boolean = true) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
            this.running = running; this.grants = grants; granted = false; asks.clear(); services.clear()
        }

        @Implementation @JvmStatic fun pingBinder() = running
        @Implementation @JvmStatic fun getUid() = 2000
        @Implementation @JvmStatic fun checkSelfPermission() =
            if (running && granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED

        @Implementation @JvmStatic fun requestPermission(code: Int) {
            check(running) { "binder haven't been received" }
            Handler(Looper.getMainLooper()).post {
                granted = grants; asks.toList().forEach { it.onRequestPermissionResult(code, checkSelfPermission()) } }
        }
        @Implementation @JvmStatic fun addRequestPermissionResultListener(l: Shizuku.OnRequestPermissionResultListener) { asks += l }
        @Implementation @JvmStatic fun removeRequestPermissionResultListener(l: Shizuku.OnRequestPermissionResultListener) = asks.remove(l)
        @Implementation @JvmStatic fun addBinderReceivedListenerSticky(l: Shizuku.OnBinderReceivedListener) { if (running) l.onBinderReceived() }

        @Implementation @JvmStatic fun bindUserService(args: Shizuku.UserServiceArgs, conn: ServiceConnection) {
            if (checkSelfPermission() != PackageManager.PERMISSION_GRANTED) throw SecurityException("Shizuku: no permission")
            val cn = ReflectionHelpers.getField<ComponentName>(args, "componentName")
            val b = services.getOrPut(cn) { Class.forName(cn.className).let { k ->
                runCatching { k.getConstructor(Context::class.java).newInstance(app) }.getOrElse { k.getConstructor().newInstance() } } as IBinder }
            Handler(Looper.getMainLooper()).post { conn.onServiceConnected(cn, b) }
        }
        /** Removing the service drops it; the server would end its process. */
        @Implementation @JvmStatic fun unbindUserService(args: Shizuku.UserServiceArgs, conn: ServiceConnection, remove: Boolean) {
            if (remove) services.remove(ReflectionHelpers.getField<ComponentName>(args, "componentName"))
        }
    }
}
