package app.taldefen.engine

import app.taldefen.model.DpiStrategy
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Relays traffic between an established client connection and the remote, sending the first
 * client flight through the desync egress.
 *
 * remote/client copies run on Dispatchers.IO (blocking I/O). When either direction ends, we
 * close BOTH sockets immediately, so the remaining copy blocked in read() is released instead of
 * keeping its thread and sockets alive.
 */
object DpiRelay {
    suspend fun relay(client: Socket, remote: Socket, strategyRef: AtomicReference<DpiStrategy>) {
        coroutineScope {
            remote.tcpNoDelay = true
            client.tcpNoDelay = true
            // A copy that fails (a reset, say) ends like one that reached EOF, so it can't cancel
            // this scope before both sockets are closed below.
            val up = launch(Dispatchers.IO) {
                // The strategy is read once per connection, so a later change only affects new
                // connections.
                runCatching { clientToRemote(client, remote, strategyRef.get()) }
            }
            val down = launch(Dispatchers.IO) { runCatching { copy(remote.getInputStream(), client.getOutputStream()) } }

            // Wait for whichever direction finishes first, then close both sockets and cancel
            // the other copy, so no socket or thread stays blocked.
            select<Unit> {
                up.onJoin { }
                down.onJoin { }
            }
            // Cancelling alone cannot wake a blocking read(), but closing the sockets makes the
            // blocked read return or throw, so joinAll can finish.
            runCatching { client.close() }
            runCatching { remote.close() }
            up.cancel()
            down.cancel()
            joinAll(up, down)
        }
    }

    private suspend fun clientToRemote(client: Socket, remote: Socket, strategy: DpiStrategy) =
        withContext(Dispatchers.IO) {
            val clientIn = client.getInputStream()
            val remoteOut = remote.getOutputStream()
            val first = readFirstFlight(client, clientIn)
            // Nothing within the wait (the server may speak first) goes on to the plain copy.
            if (first.isNotEmpty()) Desync.transmit(remote, first, first.size, strategy)
            // Further streaming is a plain 1:1 copy.
            val buf = ByteArray(32 * 1024)
            while (true) {
                val n = clientIn.read(buf)
                if (n <= 0) break
                remoteOut.write(buf, 0, n)
                remoteOut.flush()
            }
        }

    /**
     * Reads the first flight for desync, without pinning a thread forever.
     * – TLS: waits for a full handshake record.
     * – Timeout: each read waits at most 300ms, the whole first flight at most 450ms.
     * – SO_TIMEOUT is restored via finally: after the first flight the copy must block without timeout.
     */
    private fun readFirstFlight(client: Socket, input: InputStream): ByteArray {
        val buffer = ByteArray(16 * 1024)
        var used = 0
        // The deadline is checked only between reads, so one read that starts just before it can
        // still wait its full 300ms, about 750ms in total.
        val deadline = System.nanoTime() + 450_000_000L
        client.soTimeout = 300
        try {
            // A record longer than the 16KB buffer never completes, and the loop stops when the
            // buffer is full.
            while (used < buffer.size && System.nanoTime() < deadline) {
                val n = try {
                    input.read(buffer, used, buffer.size - used)
                } catch (e: SocketTimeoutException) {
                    break
                }
                if (n <= 0) break
                used += n

                // TLS: wait for the full record so the TCP segmentation is not cut by us.
                if (hasFullTlsRecord(buffer, used)) break

                // HTTP: headers are fully buffered, no point waiting for the body.
                if (hasHttpHeaders(buffer, used)) break

                // Neither a TLS handshake record nor HTTP: forward what we have immediately.
                if (used > 0 && (buffer[0].toInt() and 0xFF) != 0x16 &&
                    !looksLikeHttp(buffer, used)
                ) break
            }
        } finally {
            // Must run even when a read throws, because the plain copy loop afterwards does not
            // catch SocketTimeoutException, so an idle client would otherwise end the relay after
            // 300ms.
            runCatching { client.soTimeout = 0 }
        }
        // The array is trimmed so that Desync gets exactly the bytes that were read.
        return if (used == 0) ByteArray(0) else buffer.copyOf(used)
    }

    private fun hasFullTlsRecord(data: ByteArray, n: Int): Boolean {
        if (n < 5) return false
        if ((data[0].toInt() and 0xFF) != 0x16) return false // not a handshake record
        // Bytes 3 and 4 hold the big-endian record length. For example, 16 03 01 02 00 gives 512,
        // so 517 bytes are needed.
        val recordLen = ((data[3].toInt() and 0xFF) shl 8) or (data[4].toInt() and 0xFF)
        return n >= 5 + recordLen
    }

    private fun looksLikeHttp(data: ByteArray, n: Int): Boolean {
        if (n < 4) return false
        // Eight characters cover the longest prefix, "OPTIONS ".
        val head = String(data, 0, minOf(n, 8), Charsets.US_ASCII)
        return head.startsWith("GET ") || head.startsWith("POST ") ||
            head.startsWith("HEAD ") || head.startsWith("PUT ") ||
            head.startsWith("CONNECT ") || head.startsWith("OPTIONS ")
    }

    private fun hasHttpHeaders(data: ByteArray, n: Int): Boolean {
        if (!looksLikeHttp(data, n) || n < 4) return false
        for (i in 0 until n - 3) {
            if (data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte() &&
                data[i + 2] == '\r'.code.toByte() && data[i + 3] == '\n'.code.toByte()
            ) return true
        }
        return false
    }

    private fun copy(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(32 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n <= 0) break
            output.write(buffer, 0, n)
            output.flush()
        }
    }
}
