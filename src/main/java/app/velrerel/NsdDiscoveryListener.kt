/*
 * Finds the NSD service whose name is "DSP-" followed by Remote.code, resolves it, and hands its
 * host address to a consumer through the shared bounded queue. Every other discovery callback is
 * ignored.
 */
package app.velrerel

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.ArrayBlockingQueue

internal class NsdDiscoveryListener(
    private val nm: NsdManager,
    private val found: ArrayBlockingQueue<String>,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(t: String) {}
    override fun onServiceFound(s: NsdServiceInfo) {
        // runCatching swallows any exception from resolveService, so a rejected resolve request is
        // skipped without notice.
        if (s.serviceName == "DSP-${Remote.code}") runCatching {
            nm.resolveService(s, object : NsdManager.ResolveListener {
                override fun onResolveFailed(r: NsdServiceInfo, e: Int) {}
                override fun onServiceResolved(r: NsdServiceInfo) {
                    // offer does not block: if the queue is full, the address is dropped, and a
                    // resolve with no host adds nothing.
                    r.host?.hostAddress?.let { found.offer(it) }
                }
            })
        }
    }

    override fun onServiceLost(s: NsdServiceInfo) {}
    override fun onDiscoveryStopped(t: String) {}
    override fun onStartDiscoveryFailed(t: String, e: Int) {}
    override fun onStopDiscoveryFailed(t: String, e: Int) {}
}
