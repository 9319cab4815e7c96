package app.taldefen.engine

import java.net.DatagramSocket
import java.net.Socket

/** Marks engine-owned sockets so they bypass the VPN routes (anti-loop). */
interface SocketProtector {
    /**
     * Returns whether the socket was marked; overloads cover TCP and UDP.
     */
    fun protect(socket: Socket): Boolean

    fun protect(socket: DatagramSocket): Boolean
}
