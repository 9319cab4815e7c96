package app.taldefen.shadows

import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramSocket

/**
 * Stand-in for the VPN stack's socket protection under Robolectric: protect(DatagramSocket)
 * otherwise throws NoSuchMethodError. Keeps ShadowVpnService's prepare() and protect(Socket).
 */
@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    @Implementation protected fun protect(socket: DatagramSocket): Boolean = true
}
