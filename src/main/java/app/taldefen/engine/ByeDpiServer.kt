/*
 * Runs the native ByeDPI proxy on a daemon thread and restarts it when the strategy changes. All
 * start and stop work goes through one shared lock. The companion's owner and thread fields record
 * the one running instance for all servers, so a server reports running or stops the proxy only
 * while it is the owner. Starting builds arguments from the strategy and settings, then probes the
 * local port until it accepts a connection.
 */
package app.taldefen.engine

import app.taldefen.data.SettingsStore
import app.taldefen.model.DpiStrategy
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Single loaded ByeDPI binary with hot strategy switch in the same process.
 */
class ByeDpiServer(initial: DpiStrategy) {
    /**
     * These are the arguments from this object's last successful start. setStrategy compares
     * against them to skip a restart, and they are cleared whenever the thread stops.
     */
    @Volatile
    private var runningArgs: List<String>? = null
    @Volatile
    private var strategy: DpiStrategy = initial

    fun currentStrategy(): DpiStrategy = strategy

    fun isRunning(): Boolean = synchronized(NATIVE_LOCK) {
        nativeOwner === this && nativeThread?.isAlive == true
    }

    fun start() = synchronized(NATIVE_LOCK) {
        check(startLocked(strategy)) { "ByeDPI не запустился" }
    }

    /**
     * A change to a custom command also restarts the proxy, because the arguments are compared
     * rather than strategy ids. If restoring the previous strategy fails or is skipped, the call
     * still returns false.
     */
    fun setStrategy(next: DpiStrategy): Boolean = synchronized(NATIVE_LOCK) {
        val nextArgs = buildArgs(next).toList()
        if (nativeOwner === this && nativeThread?.isAlive == true && runningArgs == nextArgs) {
            strategy = next
            return true
        }

        val previous = strategy
        if (!stopLocked()) return false

        if (startLocked(next)) {
            strategy = next
            true
        } else {
            if (previous.id != next.id) {
                startLocked(previous)
            }
            false
        }
    }

    fun stop() = synchronized(NATIVE_LOCK) {
        if (nativeOwner === this) {
            stopLocked()
        }
    }

    /**
     * Must be called with NATIVE_LOCK held. It makes three attempts, each waiting 2.5 s for the
     * port. After a failed attempt it stops the native side, joins for up to 1.5 s, clears state,
     * and backs off 150, 300, then 450 ms.
     */
    private fun startLocked(target: DpiStrategy): Boolean {
        val existing = nativeThread
        if (existing != null && existing.isAlive && !stopLocked()) return false

        val args = buildArgs(target)
        repeat(3) { attempt ->
            val worker = Thread({
                // Exceptions from nativeStart are swallowed. A thread that ends this way is caught
                // by the isAlive checks in waitUntilListening.
                runCatching { ByeDpiNative.nativeStart(args) }
            }, "byedpi")
            worker.isDaemon = true
            worker.start()
            // The owner and thread are set before probing, so the failure path and stopLocked can
            // find this worker.
            nativeThread = worker
            nativeOwner = this

            if (waitUntilListening(worker, 2_500)) {
                runningArgs = args.toList()
                return true
            }

            runCatching { ByeDpiNative.nativeStop() }
            worker.join(1_500)
            nativeThread = null
            nativeOwner = null
            runningArgs = null
            Thread.sleep(150L * (attempt + 1))
        }
        return false
    }

    private fun stopLocked(): Boolean {
        val worker = nativeThread ?: return true
        // Each pass sends a stop request and then joins for 250 ms. That allows about twenty
        // requests before the 5 s deadline.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (worker.isAlive && System.nanoTime() < deadline) {
            runCatching { ByeDpiNative.nativeStop() }
            worker.join(250)
        }
        if (worker.isAlive) return false
        nativeThread = null
        nativeOwner = null
        runningArgs = null
        return true
    }

    private fun waitUntilListening(worker: Thread, timeoutMs: Long): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (System.nanoTime() < deadline) {
            if (!worker.isAlive) return false
            val probe = runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", DEFAULT_PORT), 200)
                    // If something accepts the connection after the worker has exited, the result
                    // is still false.
                    worker.isAlive
                }
            }
            // A successful connect decides the result; only failed probes retry.
            if (probe.isSuccess) return probe.getOrDefault(false)
            Thread.sleep(30)
        }
        return false
    }

    private fun buildArgs(strategy: DpiStrategy): Array<String> {
        // The custom strategy reads its command from settings each time arguments are built.
        val command = if (strategy.id == "custom") SettingsStore.settings.value.byedpiCommand else strategy.command
        val profile = splitCommand(command).toMutableList()
        if (profile.firstOrNull() == "ciadpi") profile.removeAt(0)
        val args = mutableListOf("ciadpi", "-i", "127.0.0.1", "-p", "$DEFAULT_PORT")
        if (SettingsStore.settings.value.dropQuic) args += "--drop-quic"
        args += profile
        return args.toTypedArray()
    }

    /**
     * Quotes group words and are then dropped. There is no escape handling, an unclosed quote runs
     * to the end, and an empty pair of quotes yields no token. For example, -x "a b" c gives [-x,
     * a b, c].
     */
    private fun splitCommand(command: String): List<String> {
        val tokens = ArrayList<String>()
        val current = StringBuilder()
        var quote: Char? = null
        for (ch in command.trim()) {
            when {
                quote != null && ch == quote -> quote = null
                quote == null && (ch == '"' || ch == '\'') -> quote = ch
                quote == null && ch.isWhitespace() -> {
                    if (current.isNotEmpty()) {
                        tokens += current.toString()
                        current.clear()
                    }
                }
                else -> current.append(ch)
            }
        }
        if (current.isNotEmpty()) tokens += current.toString()
        return tokens
    }

    companion object {
        /**
         * These fields are read and written only under NATIVE_LOCK.
         */
        private var nativeOwner: ByeDpiServer? = null
        private var nativeThread: Thread? = null
        private val NATIVE_LOCK = Any()
        const val DEFAULT_PORT = 1080
    }
}
