package app.taldefen.shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.google.common.net.InetAddresses
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Stand-in for the TUN device behind VpnService.Builder under Robolectric (registered in
 * src/test/resources/robolectric.properties). The String overloads otherwise throw
 * NoSuchMethodError, addDisallowedApplication throws, and establish() returns null: here
 * establish() hands out a real descriptor on a temp file, unless [refuse] is set (no VPN
 * permission). [lastDnsServers] keeps the DNS servers of the last establish().
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var realBuilder: VpnService.Builder

    companion object {
        @JvmStatic var refuse = false
        @JvmStatic var lastDnsServers: List<String> = emptyList()
    }

    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addAddress(InetAddresses.forString(address), prefixLength)

    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addRoute(InetAddresses.forString(address), prefixLength)

    @Implementation protected fun addDnsServer(address: String): VpnService.Builder =
        realBuilder.addDnsServer(InetAddresses.forString(address))

    @Implementation protected fun addDisallowedApplication(packageName: String): VpnService.Builder = realBuilder

    @Implementation protected fun establish(): ParcelFileDescriptor? {
        if (refuse) return null
        val config = ReflectionHelpers.getField<com.android.internal.net.VpnConfig>(realBuilder, "mConfig")
        lastDnsServers = config.dnsServers.orEmpty().toList()
        val tun = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
