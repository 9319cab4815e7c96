package app.taldefen.engine

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructMsghdr
import java.io.FileDescriptor
import java.io.IOException
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.nio.ByteBuffer

/**
 * Low-level socket control via raw syscalls: TTL / hop limit and sends with
 * explicit flags (MSG_MORE etc), which java.net.Socket does not expose.
 */
object SockCtl {

    /** Default TTL value. */
    const val NORMAL_TTL = 64

    // ---- data plane ----

    /**
     * Send `length` bytes starting at `offset` with the given flags (MSG_MORE etc).
     * Loops on partial sends and throws if a send makes no progress.
     */
    fun sendAll(socket: Socket, data: ByteArray, offset: Int, length: Int, flags: Int) {
        if (length <= 0) return
        // Disables Nagle so small writes are not held back to be merged with later ones.
        socket.tcpNoDelay = true
        // Without flags a plain stream write is enough; sendmsg is only needed to pass flags.
        if (flags == 0) {
            socket.getOutputStream().apply {
                write(data, offset, length)
                flush()
            }
            return
        }
        useTcp(socket) { fd, _ ->
            var sent = 0
            while (sent < length) {
                // sendmsg may send fewer bytes than asked, so the rest is rewrapped from offset +
                // sent.
                val n = Os.sendmsg(
                    fd,
                    StructMsghdr(null, arrayOf(ByteBuffer.wrap(data, offset + sent, length - sent)), null, 0),
                    flags,
                )
                // A send with no progress would loop forever, so it fails instead.
                if (n <= 0) throw IOException("send=$n")
                sent += n
            }
        }
    }

    // ---- ambient TTL ----

    fun setTtl(socket: Socket, ttl: Int) = useTcp(socket) { fd, _ ->
        setTtl(fd, isIpv6(socket), ttl)
    }

    /**
     * The family is guessed from the sample address; a null or non-inet sample tries IPv4 first,
     * and setTtl falls back to the other level.
     */
    fun setTtl(udp: DatagramSocket, sample: SocketAddress?, ttl: Int) = useUdp(udp) { fd ->
        setTtl(fd, (sample as? InetSocketAddress)?.address is Inet6Address, ttl)
    }

    /**
     * False when the socket is not connected, since inetAddress is then null.
     */
    fun isIpv6(socket: Socket): Boolean = socket.inetAddress is Inet6Address

    // ---- fd access ----

    /** Borrow the socket's native fd for a raw syscall block. Never closes the socket. */
    fun <T> useTcp(socket: Socket, block: (FileDescriptor, Int) -> T): T {
        // The descriptor is a dup of the socket's, so closing it leaves the socket open while
        // options set through it still apply.
        val pfd = ParcelFileDescriptor.fromSocket(socket)
        try {
            return block(pfd.fileDescriptor, pfd.fd)
        } finally {
            pfd.close()
        }
    }

    private fun setTtl(fd: FileDescriptor, ipv6: Boolean, ttl: Int) {
        try {
            if (ipv6) Os.setsockoptInt(fd, OsConstants.IPPROTO_IPV6, OsConstants.IPV6_UNICAST_HOPS, ttl)
            else Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TTL, ttl)
        } catch (_: ErrnoException) {
            // The socket's family may not match the address family; try the other level.
            if (ipv6) Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TTL, ttl)
            else Os.setsockoptInt(fd, OsConstants.IPPROTO_IPV6, OsConstants.IPV6_UNICAST_HOPS, ttl)
        }
    }

    private fun useUdp(udp: DatagramSocket, block: (FileDescriptor) -> Unit) {
        val pfd = ParcelFileDescriptor.fromDatagramSocket(udp)
        try {
            block(pfd.fileDescriptor)
        } finally {
            pfd.close()
        }
    }
}
