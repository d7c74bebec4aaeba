/*
 * Implements every NsdManager registration callback as a no-op, so registration success or failure
 * is never reported or acted on.
 */
package app.velrerel

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class HostRegistrationListener : NsdManager.RegistrationListener {
    override fun onServiceRegistered(i: NsdServiceInfo) {}
    override fun onServiceUnregistered(i: NsdServiceInfo) {}
    override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
    override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
}
