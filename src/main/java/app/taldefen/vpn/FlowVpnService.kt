/*
 * Runs a foreground VPN service that sends all device traffic through a tun interface into a local
 * ByeDpiServer SOCKS5 server, bridged by the native hev-socks5-tunnel started through HevBridge.
 * onStartCommand dispatches on the intent action: start launches startTunnel on the coroutine
 * scope, STOP tears everything down, TEST probes every strategy, and APPLY swaps the strategy on
 * the running server. Startup runs in a fixed order: the SOCKS server, then the tun, then the
 * bridge config and bridge, then a manual or auto-selected strategy, with a health monitor in auto
 * mode. The volatile probing flag keeps reselection, probe and apply from overlapping, and
 * teardown is the single place that releases jobs, bridge, descriptor and server.
 */
package app.taldefen.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.taldefen.MainActivity
import app.taldefen.R
import app.taldefen.data.ProbeMark
import app.taldefen.data.SettingsStore
import app.taldefen.engine.AutoStrategyManager
import app.taldefen.engine.ByeDpiServer
import app.taldefen.engine.LocalProxy
import app.taldefen.engine.NetworkFingerprint
import app.taldefen.engine.SocketProtector
import app.taldefen.engine.TunnelDns
import app.taldefen.engine.YoutubeTest
import app.taldefen.model.DpiStrategy
import app.taldefen.model.StrategyCatalog
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Also implements SocketProtector, so the engine classes handed this instance can exempt their own
 * sockets from the tun.
 */
class FlowVpnService : VpnService(), SocketProtector {

    /**
     * A var because onStartCommand replaces it once it is no longer active. The SupervisorJob
     * keeps a failing child, such as a probe, from cancelling the tunnel or the monitor.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var mainJob: Job? = null
    private var monitorJob: Job? = null
    private var probeJob: Job? = null
    /**
     * Written by the monitor's reselection and by the probe, and read on other threads by
     * applyStrategy, startYoutubeProbe and the monitor loop.
     */
    @Volatile private var probing = false
    /**
     * Non-null only while a tun is established. startTunnel returns early when it is set, and
     * startYoutubeProbe needs it.
     */
    private var tunFd: ParcelFileDescriptor? = null
    private var socks: ByeDpiServer? = null
    /**
     * Set by establishVpn to whether the IPv6 address and IPv6 default route were both accepted.
     */
    @Volatile private var tunHasIpv6 = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Called in onCreate so the foreground promise made by startForegroundService is kept
        // before any tunnel work starts.
        startForeground(NOTIFICATION_ID, notification("Запуск…"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The return inside also leaves onStartCommand at once, so these actions never reach
            // the start path below.
            ACTION_STOP -> stopTunnel().also { return START_STICKY }
            ACTION_TEST -> startYoutubeProbe().also { return START_STICKY }
            ACTION_APPLY -> {
                // With no tun and no server, this APPLY intent is what created the service, so the
                // service stops instead of staying up with nothing running.
                if (tunFd == null && socks == null) {
                    stopSelf(); return START_STICKY
                }
                val strategyId = intent.getStringExtra(EXTRA_STRATEGY)
                // Runs off the main thread. applyStrategy is @Synchronized, so overlapping APPLY
                // intents are handled one at a time.
                scope.launch { applyStrategy(strategyId) }
                return START_STICKY
            }
        }
        // Any other action, including ACTION_START or a null intent from a sticky restart, starts
        // the tunnel unless a start job is already running.
        if (mainJob?.isActive != true) {
            // Recreates the scope if it was cancelled, because launching in a cancelled scope
            // would do nothing.
            if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            mainJob = scope.launch { startTunnel() }
        }
        return START_STICKY
    }

    /**
     * Called when the VPN permission is taken away, for example by another VPN. The full stop path
     * clears state and the notification.
     */
    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    /**
     * Cancels the scope after teardown so any leftover coroutine ends, then publishes the default
     * TunnelState for observers.
     */
    override fun onDestroy() {
        teardown()
        scope.cancel()
        ServiceStateStore.update(TunnelState())
        super.onDestroy()
    }

    /**
     * Both overloads forward to VpnService.protect, which lets a socket's traffic bypass the tun.
     */
    override fun protect(socket: Socket): Boolean = super.protect(socket)

    override fun protect(socket: DatagramSocket): Boolean = super.protect(socket)

    private suspend fun startTunnel() {
        if (tunFd != null) return
        // Прямые проверки и локальный прокси останавливаем: в VPN-режиме работает ByeDpiServer.
        YoutubeTest.cancel()
        LocalProxy.stop()

        ServiceStateStore.update(TunnelState(TunnelPhase.STARTING, message = "Включаю"))
        updateNotification("Запуск…")

        try {
            val settings = SettingsStore.settings.value
            // Falls back to the first catalog entry when the saved manual id is not in the
            // catalog.
            val manual = StrategyCatalog.byId(settings.manualStrategyId) ?: StrategyCatalog.all.first()
            val localSocks = ByeDpiServer(manual)
            // The server is started before the tun exists, so the bridge has a SOCKS port to reach
            // as soon as it starts.
            localSocks.start()
            socks = localSocks

            val fd = establishVpn(settings.dnsServer)
                ?: throw IllegalStateException("Нет разрешения VPN или уже включён другой VPN")
            tunFd = fd
            val configFile = writeHevConfig()
            // The bridge gets the raw descriptor number only. The ParcelFileDescriptor stays in
            // tunFd, and teardown closes it after stopping the bridge.
            val started = HevBridge.start(configFile.absolutePath, fd.fd)
            if (!started) throw IllegalStateException("hev-socks5-tunnel не запустился")
            // Short pause after the bridge starts, before any strategy check or connected state
            // goes through it.
            delay(250)

            if (!settings.autoMode) {
                localSocks.setStrategy(manual)
                connected(manual.id, manual.title, null)
            } else {
                ServiceStateStore.update(TunnelState(TunnelPhase.SELECTING, message = "Подбираю стратегию"))
                val tuner = AutoStrategyManager(this, localSocks)
                // The callback publishes each candidate as it is tried, so the UI shows which
                // strategy is being checked.
                val selected = tuner.selectBest { candidate ->
                    ServiceStateStore.update(
                        TunnelState(
                            phase = TunnelPhase.SELECTING,
                            strategyId = candidate.id,
                            strategyTitle = candidate.title,
                            message = "Проверка: ${candidate.title}"
                        )
                    )
                }
                if (selected != null) {
                    connected(selected.strategy.id, selected.strategy.title, selected.latencyMs)
                } else {
                    // When auto selection finds nothing, the manual strategy is applied
                    // explicitly, because the tuner may have left the server on its last
                    // candidate.
                    localSocks.setStrategy(manual)
                    connected(manual.id, manual.title, null,
                        message = "Автотест не подтвердил доступность; оставлена ручная стратегия")
                }
                // The monitor is only started in auto mode. In manual mode the chosen strategy is
                // never replaced automatically.
                startHealthMonitor(tuner)
            }
        } catch (error: CancellationException) {
            // Отмена задачи не считается ошибкой запуска. A stop that ran while a blocking step was
            // still going left what that step set afterwards, so it is released here.
            teardown()
            throw error
        } catch (error: Throwable) {
            ServiceStateStore.update(
                TunnelState(
                    phase = TunnelPhase.ERROR,
                    message = error.message ?: error.javaClass.simpleName
                )
            )
            updateNotification("Ошибка запуска")
            teardown()
            stopSelf()
        }
    }

    private fun establishVpn(dnsPreference: String): ParcelFileDescriptor? {
        // Takes an IPv4 /32 address with a default route, so every IPv4 destination goes into the
        // tun.
        val builder = Builder()
            .setSession("Форточка")
            .setMtu(TUN_MTU)
            .addAddress(TUN_IPV4, 32)
            .addRoute("0.0.0.0", 0)
        // The IPv6 address and route are tried inside runCatching, because the builder throws if
        // they are rejected. The flag is true only when both calls succeed.
        tunHasIpv6 = runCatching {
            builder.addAddress(TUN_IPV6, 128)
            builder.addRoute("::", 0)
        }.isSuccess
        val dns = resolveVpnDns(dnsPreference)
        // The chosen server string is published to TunnelDns as is. It is added to the builder
        // only if parseLiteral accepts it.
        TunnelDns.server = dns
        parseLiteral(dns)?.let { builder.addDnsServer(it) }
        // Собственный трафик приложения идёт мимо туннеля.
        runCatching { builder.addDisallowedApplication(packageName) }
        // setMetered exists only from API 29, so older releases keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        return builder.establish()
    }

    private fun resolveVpnDns(preference: String): String {
        // Явно заданный IP-адрес DNS используется как есть.
        if (SettingsStore.isIpLiteral(preference)) return preference
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val routerDns = connectivity.allNetworks.asSequence()
            .mapNotNull { network ->
                val caps = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                // DNS других VPN не берём.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
                connectivity.getLinkProperties(network)?.dnsServers
            }
            .flatten()
            .firstOrNull { address ->
                val host = address.hostAddress
                host != null && SettingsStore.isIpLiteral(host) && ':' !in host
            }
        // Fixed fallback when no qualifying network reports an IPv4 DNS server.
        return routerDns?.hostAddress ?: "9.9.9.9"
    }

    private fun parseLiteral(value: String): InetAddress? {
        // Only literals reach getByName, so parsing never triggers a name lookup.
        if (!SettingsStore.isIpLiteral(value)) return null
        return runCatching { InetAddress.getByName(value) }.getOrNull()
    }

    private fun writeHevConfig(): File {
        // Rewritten in the cache directory on every start, so config changes take effect without
        // any stale file.
        val file = File(cacheDir, "hev-taldefen.yml")
        file.writeText(
            buildString {
                appendLine("misc:")
                appendLine("  task-stack-size: 81920")
                appendLine("socks5:")
                // Uses the same MTU as the tun, so both ends agree on packet size.
                appendLine("  mtu: $TUN_MTU")
                appendLine("  address: 127.0.0.1")
                // Points the bridge at ByeDpiServer.DEFAULT_PORT on loopback.
                appendLine("  port: ${ByeDpiServer.DEFAULT_PORT}")
                append("  udp: udp")
            }
        )
        return file
    }

    /**
     * Publishes CONNECTED with the given strategy and mirrors "message • title" into the
     * notification.
     */
    private fun connected(id: String, title: String, latency: Long?, message: String = "Подключено") {
        ServiceStateStore.update(
            TunnelState(
                phase = TunnelPhase.CONNECTED,
                strategyId = id,
                strategyTitle = title,
                message = message,
                latencyMs = latency
            )
        )
        updateNotification("$message • $title")
    }

    /**
     * Checks every 120 s while healthy, and every 15 s after a failed check. With three failures
     * in a row, for example at 120 s, 135 s and 150 s, it reselects and resets the counter. If
     * reselection finds nothing and the earlier state had a strategy, that strategy is
     * republished. Otherwise SELECTING remains until the next update.
     */
    private fun startHealthMonitor(tuner: AutoStrategyManager) {
        // Cancels any earlier monitor so only one loop drives reselection.
        monitorJob?.cancel()
        monitorJob = scope.launch {
            var failedChecks = 0
            while (isActive) {
                val interval = if (failedChecks == 0) HEALTH_PERIOD_MS else 15_000L
                delay(interval)
                // Пока идёт проверка, сбой не засчитываем.
                if (probing) {
                    // A running probe resets the count, so failures seen while it switches
                    // strategies are not counted.
                    failedChecks = 0
                    continue
                }
                if (!tuner.currentHealthy()) {
                    failedChecks++
                    if (failedChecks >= HEALTH_FAILS_TO_RESELECT) {
                        failedChecks = 0
                        // Marks reselection as running so that probes and APPLY are refused until
                        // it finishes.
                        probing = true
                        try {
                            // Captured before SELECTING overwrites the state, so the earlier
                            // strategy can be restored.
                            val before = ServiceStateStore.state.value
                            ServiceStateStore.update(TunnelState(TunnelPhase.SELECTING, message = "Связь изменилась — переподбор"))
                            val best = tuner.selectBest()
                            if (best != null) {
                                connected(best.strategy.id, best.strategy.title, best.latencyMs)
                            } else if (before.strategyId != null && before.strategyTitle != null) {
                                connected(
                                    before.strategyId,
                                    before.strategyTitle,
                                    before.latencyMs,
                                    message = "Автотест не прошёл, стратегия сохранена"
                                )
                            }
                        } finally {
                            probing = false
                        }
                    }
                } else {
                    failedChecks = 0
                }
            }
        }
    }

    private fun startYoutubeProbe() {
        // As with APPLY, a TEST with no running tunnel only started the service, so it stops again.
        val localSocks = socks ?: return stopSelf()
        // Ignored without a tun, while a probe or reselection is running, or after the scope is
        // cancelled.
        if (tunFd == null || probing || !scope.isActive) return
        probeJob?.cancel()
        probeJob = scope.launch { runYoutubeProbe(localSocks) }
    }

    @Synchronized
    private fun applyStrategy(strategyId: String?) {
        // Refused while a probe or reselection is running, so the user's choice is not overwritten
        // by a test candidate.
        if (probing) return
        // An unknown id is dropped before any setting changes.
        val strategy = StrategyCatalog.byId(strategyId) ?: return
        SettingsStore.setAutoMode(false)
        SettingsStore.setManualStrategy(strategy.id)
        // Records the strategy as the last choice for the current network's fingerprint key.
        SettingsStore.saveLastAutoStrategy(NetworkFingerprint.key(this), strategy.id)
        // Auto mode was just turned off, so the monitor is stopped and cannot reselect over the
        // user's choice.
        monitorJob?.cancel()
        monitorJob = null
        val activeSocks = socks ?: return
        // Стратегия меняется на уже запущенном сервере, туннель не перезапускается.
        if (activeSocks.setStrategy(strategy)) {
            connected(
                strategy.id, strategy.title, latency = null,
                message = "Способ включён. Откройте YouTube заново."
            )
        }
    }

    /**
     * Counts catalog entries, leaving out "custom" when its command is blank. For example, ten
     * entries with a blank custom command give 9. The callback receives the finished trials plus
     * the current candidate. With 3 finished, it shows "Проверка 4 из 9". Working marks are
     * written as trials finish and again from the final results.
     */
    private suspend fun runYoutubeProbe(localSocks: ByeDpiServer) {
        probing = true
        val strategyCount = StrategyCatalog.all.count {
            !(it.id == "custom" && SettingsStore.settings.value.byedpiCommand.isBlank())
        }
        val before = ServiceStateStore.state.value
        try {
            ProbeStore.update(ProbeSnapshot(true, message = "Проверка 1 из $strategyCount"))
            updateNotification("Проверка")
            val tuner = AutoStrategyManager(this, localSocks)
            // Old marks are cleared first, so earlier results are not shown as current.
            SettingsStore.setProbeMarks(emptyList())
            val results = tuner.testAll { lines, current ->
                val probeLines = lines.map { it.toLine() }
                val working = lines.count { it.opened }
                val checked = lines.size + 1
                val message = if (current != null) {
                    "Проверка $checked из $strategyCount"
                } else {
                    "Проверено ${lines.size} из $strategyCount · рабочих $working"
                }
                ProbeStore.update(ProbeSnapshot(true, current?.title, probeLines, message))
                // Рабочие способы отмечаем сразу, не дожидаясь конца проверки.
                SettingsStore.setProbeMarks(lines.filter { it.opened }.map { line ->
                    ProbeMark(
                        id = line.strategy.id,
                        video = true,
                        site = false,
                        dnsOk = true,
                        latencyMs = line.latencyMs
                    )
                })
                // Индикатор подключения показывает проверяемый способ.
                if (current != null) {
                    // copy keeps the earlier latency and other fields and swaps in the candidate
                    // being tested.
                    ServiceStateStore.update(
                        before.copy(
                            phase = TunnelPhase.CONNECTED,
                            strategyId = current.id,
                            strategyTitle = current.title,
                            message = message
                        )
                    )
                }
            }
            val working = results.count { it.opened }
            SettingsStore.setProbeMarks(results.filter { it.opened }.map { trial ->
                ProbeMark(
                    id = trial.strategy.id,
                    video = true,
                    site = false,
                    dnsOk = true,
                    latencyMs = trial.latencyMs
                )
            })
            val message = if (working > 0) {
                "Готово. Рабочих: $working"
            } else {
                "Ничего не нашли"
            }
            ProbeStore.update(ProbeSnapshot(false, message = message))
            // В состоянии остаётся стратегия, что была до проверки.
            connected(
                before.strategyId ?: localSocks.currentStrategy().id,
                before.strategyTitle ?: localSocks.currentStrategy().title,
                before.latencyMs,
                message = "Включено"
            )
        } catch (error: CancellationException) {
            // Cancellation comes from teardown or a new probe, so the state is left to them. The
            // finally block still clears probing.
            throw error
        } catch (error: Throwable) {
            ProbeStore.update(
                ProbeSnapshot(
                    running = false,
                    message = error.message ?: "Проверка прервалась"
                )
            )
            // The state and notification go back to what they showed before the probe.
            ServiceStateStore.update(before)
            updateNotification("${before.message} • ${before.strategyTitle ?: localSocks.currentStrategy().title}")
        } finally {
            probing = false
        }
    }

    /**
     * Maps a Trial field by field into the ProbeLine shown by the UI.
     */
    private fun AutoStrategyManager.Trial.toLine(): ProbeLine =
        ProbeLine(strategy.id, strategy.title, opened, passed, total, latencyMs, hits, dnsOk)

    private fun stopTunnel() {
        // A brief stopping state is published before the cleanup, which can block.
        ServiceStateStore.update(TunnelState(TunnelPhase.STARTING, message = "Остановка"))
        teardown()
        ProbeStore.clear()
        ServiceStateStore.update(TunnelState())
        // Removes the ongoing notification before stopSelf, so it does not linger.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Jobs are cancelled first, so no coroutine uses the bridge or server while they are released.
     * The bridge stops before its descriptor is closed. Each reference is nulled, so repeated
     * calls do nothing and a later startTunnel passes its tunFd guard. runCatching keeps a failed
     * bridge stop or close from skipping the later steps.
     */
    private fun teardown() {
        monitorJob?.cancel()
        monitorJob = null
        probeJob?.cancel()
        probeJob = null
        probing = false
        mainJob?.cancel()
        mainJob = null
        runCatching { HevBridge.stop() }
        runCatching { tunFd?.close() }
        tunFd = null
        socks?.stop()
        socks = null
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing notification silent. Creating an existing channel again
        // with the same ID changes nothing.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Форточка",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Форточка включена" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun notification(text: String): Notification {
        // The request codes 0 and 1 differ, so the two PendingIntents stay distinct.
        // FLAG_IMMUTABLE is required on recent Android releases.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The "Отключить" action sends ACTION_STOP back to this service, which goes through
        // stopTunnel.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, FlowVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_flow)
            .setContentTitle("Форточка")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .addAction(0, "Отключить", stop)
            .build()
    }

    private fun updateNotification(text: String) {
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new
        // one.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(text))
    }

    companion object {
        const val ACTION_START = "app.taldefen.START"
        const val ACTION_STOP = "app.taldefen.STOP"
        const val ACTION_TEST = "app.taldefen.TEST"
        const val ACTION_APPLY = "app.taldefen.APPLY"
        const val EXTRA_STRATEGY = "strategy_id"
        private const val CHANNEL_ID = "fortochka"
        private const val NOTIFICATION_ID = 1401
        /**
         * Delay between health checks while the last one passed. After a failure, the monitor uses
         * 15 s.
         */
        private const val HEALTH_PERIOD_MS = 120_000L
        private const val HEALTH_FAILS_TO_RESELECT = 3
        private const val TUN_IPV4 = "10.10.10.10"
        private const val TUN_IPV6 = "fd00:f10:f10::10"
        /**
         * Shared by the tun builder and the bridge config, so changing it changes both.
         */
        private const val TUN_MTU = 8500

        fun start(context: Context) {
            val intent = Intent(context, FlowVpnService::class.java).setAction(ACTION_START)
            // startForegroundService fits because onCreate calls startForeground right away. The
            // other helpers use plain startService.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.startService(Intent(context, FlowVpnService::class.java).setAction(ACTION_STOP))
        }

        fun testYoutube(context: Context) {
            context.startService(Intent(context, FlowVpnService::class.java).setAction(ACTION_TEST))
        }

        fun applyStrategy(context: Context, strategyId: String) {
            context.startService(
                Intent(context, FlowVpnService::class.java)
                    .setAction(ACTION_APPLY)
                    .putExtra(EXTRA_STRATEGY, strategyId)
            )
        }
    }
}
