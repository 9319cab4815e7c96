/*
 * Runs a local SOCKS5 server: start binds a listener on LOOPBACK_ADDRESS and runs an accept loop
 * in its own coroutine scope. Each accepted client gets a child coroutine that agrees on no-auth,
 * reads one request and dispatches it. CONNECT opens a protected outbound socket, replies with
 * that socket's local endpoint and hands both sockets to DpiRelay.relay along with the shared
 * strategy reference. UDP ASSOCIATE binds a protected datagram socket and relays SOCKS-wrapped
 * datagrams between the first loopback sender and remote hosts, with port 443 traffic possibly
 * sent through Desync.sendUdp. stop closes the listener and cancels the scope, and a later start
 * builds a fresh scope.
 */
package app.taldefen.engine

import app.taldefen.model.DpiStrategy
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Minimal SOCKS5 proxy with optional DPI desync on the TCP CONNECT path.
 *
 * CONNECT is supported end-to-end.
 *
 * UDP ASSOCIATE relays datagrams; only traffic to UDP port 443 can be desynced,
 * everything else is forwarded as is.
 */
class Socks5DpiServer(
    private val protector: SocketProtector,
    initialStrategy: DpiStrategy
) {
    /**
     * Shared by every handler: the UDP loop reads it once per datagram and DpiRelay receives the
     * reference itself, so setStrategy applies without a restart.
     */
    private val strategyRef = AtomicReference(initialStrategy)
    /**
     * Replaced by start after stop has cancelled it, because a cancelled scope cannot launch new
     * coroutines.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Non-null only while running; start treats it as the already-started guard and stop clears
     * it.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    fun setStrategy(strategy: DpiStrategy) {
        strategyRef.set(strategy)
    }

    fun currentStrategy(): DpiStrategy = strategyRef.get()

    fun start(port: Int = DEFAULT_PORT) {
        // A second start while running is ignored, even if it asks for another port.
        if (serverSocket != null) return
        if (!scope.isActive) {
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        }
        val listener = ServerSocket()
        listener.reuseAddress = true
        // If bind fails, the unbound listener is closed and the exception reaches the caller;
        // serverSocket stays null, so start can be called again.
        runCatching { listener.bind(InetSocketAddress(InetAddress.getByName(LOOPBACK_ADDRESS), port)) }
            .onFailure { listener.close(); throw it }
        serverSocket = listener
        scope.launch {
            while (isActive) {
                try {
                    val client = listener.accept()
                    // Client coroutines are children of this accept coroutine, so cancelling the
                    // scope reaches them too.
                    launch {
                        handleClient(client)
                    }
                } catch (_: SocketException) {
                    // stop closes the listener, which makes a blocked accept throw SocketException
                    // and ends the loop.
                    break
                } catch (_: Throwable) {
                    // Any other failure is retried unless the scope has been cancelled.
                    if (!isActive) break
                }
            }
        }
    }

    fun stop() {
        // The listener is closed before the scope is cancelled so the blocked accept wakes up and
        // the loop can exit.
        runCatching { serverSocket?.close() }
        serverSocket = null
        scope.cancel()
    }

    private suspend fun handleClient(client: Socket) {
        // use closes the client socket on every path, and runCatching drops any error raised by
        // the handshake or either handler.
        client.use { socket ->
            socket.tcpNoDelay = true
            // This timeout covers only the handshake; both handlers reset it to 0 before relaying.
            socket.soTimeout = 15_000
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            runCatching {
                negotiate(input, output)
                val request = readRequest(input)
                when (request.command) {
                    SOCKS_CMD_CONNECT -> handleConnect(socket, request, output)
                    SOCKS_CMD_UDP_ASSOCIATE -> handleUdpAssociate(socket, request, output)
                    else -> sendReply(output, SOCKS_REP_COMMAND_NOT_SUPPORTED, InetSocketAddress(ANY_ADDRESS, 0))
                }
            }
        }
    }

    /**
     * Reads version, method count, then that many method bytes. Example: 05 02 00 02 offers
     * no-auth, so the reply is 05 00.
     */
    private fun negotiate(input: InputStream, output: OutputStream) {
        val version = input.readU8()
        require(version == SOCKS5_VERSION) { "SOCKS5 required" }
        val methods = input.readExact(input.readU8())
        if (methods.none { it.toInt() and 0xFF == METHOD_NO_AUTH }) {
            // 0xFF: no acceptable authentication method
            output.write(byteArrayOf(SOCKS5_VERSION.toByte(), 0xFF.toByte()))
            output.flush()
            // Throwing after the rejection ends handleClient before any request is read.
            throw IllegalArgumentException("No-auth method required")
        }
        output.write(byteArrayOf(SOCKS5_VERSION.toByte(), METHOD_NO_AUTH.toByte()))
        output.flush()
    }

    /**
     * Parses VER CMD RSV ATYP ADDR PORT; the port is big-endian, so bytes 01 BB give 443.
     */
    private fun readRequest(input: InputStream): Request {
        val version = input.readU8()
        require(version == SOCKS5_VERSION) { "Bad SOCKS version" }
        val command = input.readU8()
        // Reserved byte, read only to keep the stream aligned.
        input.readU8()
        val atyp = input.readU8()
        val host = readAddress(input, atyp)
        val port = (input.readU8() shl 8) or input.readU8()
        return Request(command, host, port)
    }

    /**
     * Any failure before the success reply, whether from protect, name resolution or connect, is
     * answered with connection refused and then rethrown.
     */
    private suspend fun handleConnect(client: Socket, request: Request, output: OutputStream) {
        val remote = Socket()
        var replied = false
        try {
            remote.tcpNoDelay = true
            // Protection must be applied before connect; a false result aborts the request.
            if (!protector.protect(remote)) {
                error("protect(Socket) failed")
            }
            remote.connect(InetSocketAddress(request.host, request.port), 10_000)
            // The relay may sit idle for a long time, so the read timeout is removed.
            remote.soTimeout = 0
            // BND.ADDR and BND.PORT are the outbound socket's local endpoint.
            sendReply(output, SOCKS_REP_SUCCESS, remote.localSocketAddress as InetSocketAddress)
            replied = true
            client.soTimeout = 0
            DpiRelay.relay(client, remote, strategyRef)
        } catch (t: Throwable) {
            if (!replied) {
                runCatching { sendReply(output, SOCKS_REP_CONNECTION_REFUSED, InetSocketAddress(ANY_ADDRESS, 0)) }
            }
            throw t
        } finally {
            // The remote socket is closed whether the relay ends normally or throws.
            runCatching { remote.close() }
        }
    }

    private suspend fun handleUdpAssociate(
        control: Socket,
        @Suppress("UNUSED_PARAMETER") request: Request,
        output: OutputStream
    ) = coroutineScope {
        // Created unbound so reuseAddress and protect can be applied before bind.
        val udpSocket = DatagramSocket(null).apply {
            reuseAddress = true
        }
        var replied = false
        try {
            if (!protector.protect(udpSocket)) {
                error("protect(DatagramSocket) failed")
            }
            // Port 0 lets the system choose a free port, which is then advertised to the client.
            udpSocket.bind(InetSocketAddress(0))
            val relayAddress = InetSocketAddress(InetAddress.getByName(LOOPBACK_ADDRESS), udpSocket.localPort)
            sendReply(output, SOCKS_REP_SUCCESS, relayAddress)
            replied = true

            // Stays null until the first loopback datagram arrives; remote replies received before
            // then are dropped.
            val clientRef = AtomicReference<InetSocketAddress?>(null)
            val remoteJob = launch(Dispatchers.IO) {
                val buffer = ByteArray(MAX_UDP_PACKET)
                while (isActive && !udpSocket.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    val received = runCatching {
                        udpSocket.receive(packet)
                        true
                    }.getOrDefault(false)
                    // A failed receive, including the one caused by closing udpSocket below, ends
                    // the loop.
                    if (!received) break

                    val sender = InetSocketAddress(packet.address, packet.port)
                    // Loopback senders are taken as the client side; every other sender is treated
                    // as a remote reply.
                    if (sender.address.isLoopbackAddress) {
                        // The first local sender becomes the associated client
                        if (clientRef.compareAndSet(null, sender) || clientRef.get() == sender) {
                            // Datagrams with a malformed or fragmented header are skipped.
                            val payload = parseUdpPacket(packet.data, packet.offset, packet.length) ?: continue
                            val strategy = strategyRef.get()
                            // With blockUdp443 set, client datagrams to port 443 are dropped
                            // silently.
                            if (strategy.blockUdp443 && payload.port == 443) continue

                            // Only port 443 with at least one fake configured goes through Desync;
                            // everything else is sent with just the SOCKS header stripped.
                            if (payload.port == 443 && strategy.udpFakeCount > 0) {
                                runCatching {
                                    Desync.sendUdp(
                                        target = udpSocket,
                                        host = payload.host,
                                        port = payload.port,
                                        payload = payload.payload,
                                        strategy = strategy
                                    )
                                }
                            } else {
                                val destination = InetSocketAddress(payload.host, payload.port)
                                val outgoing = DatagramPacket(payload.payload, payload.payload.size, destination)
                                runCatching { udpSocket.send(outgoing) }
                            }
                        }
                    } else {
                        val client = clientRef.get() ?: continue
                        // The reply is prefixed with the remote sender's address and port so the
                        // client can tell which destination it came from.
                        val wrapped = wrapUdpResponse(packet)
                        val response = DatagramPacket(wrapped, wrapped.size, client)
                        runCatching { udpSocket.send(response) }
                    }
                }
            }

            try {
                control.soTimeout = 0
                try {
                    // The association lasts as long as the control connection stays open
                    val probe = ByteArray(64)
                    while (true) {
                        // Bytes on the control connection are discarded; only end of stream ends
                        // the association.
                        val count = control.getInputStream().read(probe)
                        if (count < 0) break
                    }
                } finally {
                    // The job is cancelled first, and closing the socket afterwards is what
                    // unblocks its pending receive.
                    remoteJob.cancel()
                }
            } finally {
                udpSocket.close()
            }
        } catch (t: Throwable) {
            if (!replied) {
                runCatching {
                    // Only sent if the success reply has not gone out yet; otherwise the client
                    // would get two replies.
                    sendReply(output, SOCKS_REP_GENERAL_FAILURE, InetSocketAddress(ANY_ADDRESS, 0))
                }
            }
            udpSocket.close()
            throw t
        }
    }

    private fun parseUdpPacket(data: ByteArray, offset: Int, length: Int): UdpPayload? {
        // Seven bytes is the smallest valid header: four fixed bytes, a zero domain length byte
        // and two port bytes.
        if (length < 7) return null
        // A non-zero FRAG byte marks a fragment; fragments and non-zero reserved bytes are
        // rejected.
        if (data[offset] != 0.toByte() || data[offset + 1] != 0.toByte() || data[offset + 2] != 0.toByte()) {
            return null
        }
        val atyp = data[offset + 3].toInt() and 0xFF
        var cursor = offset + 4
        val end = offset + length
        val host = when (atyp) {
            SOCKS_ATYP_IPV4 -> {
                if (cursor + 4 > end) return null
                val value = InetAddress.getByAddress(data.copyOfRange(cursor, cursor + 4)).hostAddress
                cursor += 4
                value
            }
            SOCKS_ATYP_DOMAIN -> {
                if (cursor >= end) return null
                val domainLength = data[cursor++].toInt() and 0xFF
                if (cursor + domainLength > end) return null
                String(data, cursor, domainLength, Charsets.US_ASCII).also {
                    cursor += domainLength
                }
            }
            SOCKS_ATYP_IPV6 -> {
                if (cursor + 16 > end) return null
                val value = InetAddress.getByAddress(data.copyOfRange(cursor, cursor + 16)).hostAddress
                cursor += 16
                value
            }
            else -> return null
        }
        if (cursor + 2 > end) return null
        val port = ((data[cursor].toInt() and 0xFF) shl 8) or (data[cursor + 1].toInt() and 0xFF)
        cursor += 2
        // The payload is copied because the receive buffer is reused for the next datagram.
        return UdpPayload(host, port, data.copyOfRange(cursor, end))
    }

    /**
     * Builds the header in front of a remote reply: 10 bytes for an IPv4 sender and 22 for IPv6.
     */
    private fun wrapUdpResponse(packet: DatagramPacket): ByteArray {
        val addressBytes = packet.address.address
        val atyp = if (packet.address is Inet4Address) SOCKS_ATYP_IPV4 else SOCKS_ATYP_IPV6
        val out = ByteArray(4 + addressBytes.size + 2 + packet.length)
        var cursor = 0
        out[cursor++] = 0
        out[cursor++] = 0
        out[cursor++] = 0
        out[cursor++] = atyp.toByte()
        addressBytes.copyInto(out, cursor)
        cursor += addressBytes.size
        out[cursor++] = ((packet.port ushr 8) and 0xFF).toByte()
        out[cursor++] = (packet.port and 0xFF).toByte()
        packet.data.copyInto(out, cursor, packet.offset, packet.offset + packet.length)
        return out
    }

    private fun sendReply(output: OutputStream, code: Int, bound: InetSocketAddress) {
        // An unresolved address falls back to ANY_ADDRESS, which encodes as IPv4.
        val inet = bound.address ?: InetAddress.getByName(ANY_ADDRESS)
        // Any address that is not IPv6 is encoded as IPv4, making the reply 10 bytes long.
        val atyp = if (inet is Inet6Address) SOCKS_ATYP_IPV6 else SOCKS_ATYP_IPV4
        val address = inet.address
        val out = ByteArray(4 + address.size + 2)
        var i = 0
        out[i++] = SOCKS5_VERSION.toByte()
        out[i++] = code.toByte()
        out[i++] = 0
        out[i++] = atyp.toByte()
        address.copyInto(out, i)
        i += address.size
        out[i++] = ((bound.port ushr 8) and 0xFF).toByte()
        out[i] = (bound.port and 0xFF).toByte()
        output.write(out)
        output.flush()
    }

    private fun readAddress(input: InputStream, atyp: Int): String {
        return when (atyp) {
            SOCKS_ATYP_IPV4 -> InetAddress.getByAddress(input.readExact(4)).hostAddress
            // A domain is a length byte followed by that many ASCII bytes; it is not resolved
            // here.
            SOCKS_ATYP_DOMAIN -> String(input.readExact(input.readU8()), Charsets.US_ASCII)
            SOCKS_ATYP_IPV6 -> InetAddress.getByAddress(input.readExact(16)).hostAddress
            else -> throw IllegalArgumentException("Unsupported ATYP $atyp")
        }
    }

    /**
     * Loops because read may return fewer bytes than requested; end of stream before the count is
     * reached throws EOFException, and a length of 0 returns an empty array.
     */
    private fun InputStream.readExact(length: Int): ByteArray {
        val out = ByteArray(length)
        var got = 0
        while (got < out.size) {
            val count = read(out, got, out.size - got)
            if (count < 0) throw EOFException()
            got += count
        }
        return out
    }

    private fun InputStream.readU8(): Int {
        // read returns 0 to 255, or -1 at end of stream.
        val value = read()
        if (value < 0) throw EOFException()
        return value
    }

    private data class Request(val command: Int, val host: String, val port: Int)

    private data class UdpPayload(val host: String, val port: Int, val payload: ByteArray)

    companion object {
        const val DEFAULT_PORT = 1080
        // An empty host name resolves to the loopback address
        private const val LOOPBACK_ADDRESS = ""
        private const val ANY_ADDRESS = "0.0.0.0"
        /**
         * Matches the 16-bit UDP length field, so a received datagram is never truncated.
         */
        private const val MAX_UDP_PACKET = 65_535

        private const val SOCKS5_VERSION = 5
        private const val METHOD_NO_AUTH = 0
        private const val SOCKS_CMD_CONNECT = 1
        private const val SOCKS_CMD_UDP_ASSOCIATE = 3
        private const val SOCKS_ATYP_IPV4 = 1
        private const val SOCKS_ATYP_DOMAIN = 3
        private const val SOCKS_ATYP_IPV6 = 4
        private const val SOCKS_REP_SUCCESS = 0
        private const val SOCKS_REP_GENERAL_FAILURE = 1
        /**
         * Sent for every CONNECT failure that happens before the success reply, whatever its
         * cause.
         */
        private const val SOCKS_REP_CONNECTION_REFUSED = 5
        private const val SOCKS_REP_COMMAND_NOT_SUPPORTED = 7
    }
}
