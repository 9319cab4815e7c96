/*
 * Identifies the active network by hashing its transport type and sorted DNS server addresses into
 * a short hex key, returning offline when no network is active.
 */
package app.taldefen.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.security.MessageDigest

/** Cheap, privacy-safe identity of the current network (transport + DNS servers). */
object NetworkFingerprint {
    fun key(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork ?: return "offline"
        val caps = cm.getNetworkCapabilities(net)
        val transport = when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            else -> "other"
        }
        // Sorting keeps the key independent of the order in which DNS servers are reported.
        val dns = cm.getLinkProperties(net)?.dnsServers
            ?.mapNotNull { it.hostAddress }?.sorted()?.joinToString(",") ?: ""
        val raw = "$transport|$dns"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // Takes the first 8 digest bytes, giving 16 lowercase hex characters; masking with 0xff
        // keeps negative bytes from formatting as sign-extended values.
        return digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
