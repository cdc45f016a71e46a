/*
 * Runs a VPN service that keeps one encrypted WebSocket tunnel alive through a background
 * reconnect loop, rebuilding the TUN interface and the native session on every attempt.
 * onStartCommand starts, stops or reloads the loop. Each loop pass calls connectOnce, which checks
 * the stored location, routing and tunnel settings, picks a non-VPN network and tries each
 * endpoint until one handshake succeeds. Every attempt gets a generation number from
 * attemptOwnership, and callbacks, worker threads and packet paths check that number under
 * lifecycleLock before touching shared fields. failAttempt and stopTunnel detach the shared
 * handles while holding the lock and close them only after releasing it.
 */
package org.alredex.vpn.plus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class PlusVpnService : VpnService() {
    /**
     * The live WebSocket for the attempt that currently owns the tunnel. It is written only under
     * lifecycleLock and cleared by detachResourcesLocked.
     */
    private var socket: WebSocket? = null
    /**
     * The established TUN descriptor. It can outlive a single attempt when a cleanup keeps the
     * tunnel, so a routing reload does not tear the interface down.
     */
    private var interfaceFd: ParcelFileDescriptor? = null
    /**
     * The read side of interfaceFd. forwardTunnelPackets compares its own stream to this field by
     * identity to notice that a newer tunnel has replaced it.
     */
    private var tunnelInput: FileInputStream? = null
    private var tunnelOutput: FileOutputStream? = null
    /**
     * The keepalive worker for the connected attempt. It is created only after the handshake is
     * accepted and is closed with the rest of the attempt's resources.
     */
    private var heartbeat: PlusHeartbeatWorker? = null
    /**
     * Set only when smart routing is on. While it is set, packets in both directions go through it
     * instead of straight between the TUN streams and the socket.
     */
    private var smartRuntime: SmartTunnelRuntime? = null
    /**
     * The thread running runReconnectLoop, guarded by reconnectThreadLock. The loop clears this
     * field only if it still points to itself, so a newer loop's thread is never dropped by an
     * older loop exiting.
     */
    @Volatile
    private var reconnectThread: Thread? = null
    /**
     * Set by a RECONFIGURE request and consumed once by the reconnect loop. It ends the connected
     * polling and triggers an immediate reconnect that skips the backoff delay.
     */
    private val routingReloadRequested = AtomicBoolean(false)
    /**
     * Guards the socket, tunnel, heartbeat and smart runtime fields together with the native
     * session, so that only the owning generation sends, writes or swaps them.
     */
    internal val lifecycleLock = Any()
    /**
     * Issues attempt generations and decides whether a given generation still owns the shared
     * resources. Callbacks from older attempts are ignored through this check.
     */
    internal val attemptOwnership = PlusConnectionAttemptOwnership()
    /**
     * Tracks which reconnect loop generation is current, so that a stopped loop exits at its next
     * ownership check.
     */
    private val reconnectLoopGate = PlusReconnectLoopGate()
    private val reconnectThreadLock = Any()

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    /**
     * The action decides the work. STOP tears everything down. START posts the foreground
     * notification before the loop starts connecting. RECONFIGURE acts only while a loop is
     * running.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            PlusVpnServicePolicy.ACTION_STOP -> {
                // The telemetry event is recorded before teardown. Without this, detaching the
                // resources would reset the diagnostics state first.
                recordFleetEvent(PlusTelemetryEventKind.DISCONNECTED)
                stopReconnectLoop()
                stopTunnel()
                stopSelf(startId)
            }

            PlusVpnServicePolicy.ACTION_START -> {
                startForeground(
                    NOTIFICATION_ID,
                    notification(
                        "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 Tosha VPN Plus",
                    ),
                )
                startReconnectLoop()
            }

            PlusVpnServicePolicy.ACTION_RECONFIGURE -> {
                // Without an active loop there is nothing to reload, so the request is dropped
                // instead of starting a connection.
                if (reconnectLoopGate.hasActiveLoop()) {
                    // The flag is set before the tunnel is stopped. This way the loop, once it
                    // wakes from polling on the lost socket, sees a reload rather than a failure
                    // and retries without waiting.
                    routingReloadRequested.set(true)
                    // keepForeground also keeps the TUN interface, so traffic keeps a route while
                    // the new attempt builds a fresh interface.
                    stopTunnel(keepForeground = true)
                    startForeground(
                        NOTIFICATION_ID,
                        notification(
                            "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u0432",
                        ),
                    )
                }
            }
        }
        // If the process is killed, the system does not restart the service. The VPN comes back
        // only through a new START intent.
        return START_NOT_STICKY
    }

    /**
     * Called when the user or the system takes the VPN permission away. The loop is stopped first
     * so it cannot start a new attempt against an interface that is being closed.
     */
    override fun onRevoke() {
        stopReconnectLoop()
        stopTunnel()
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopReconnectLoop()
        stopTunnel()
        super.onDestroy()
    }

    private fun startReconnectLoop() {
        // Starting twice reuses the running loop. Only a fresh start spawns a thread, and that
        // thread carries the generation it must keep owning.
        val start = reconnectLoopGate.startOrReuse()
        if (!start.started) {
            return
        }
        val thread =
            Thread(
                { runReconnectLoop(start.generation) },
                "tosha-plus-reconnect",
            )
        // The thread is recorded before it starts, so a stop that arrives right away can still
        // find it and interrupt it.
        synchronized(reconnectThreadLock) {
            reconnectThread = thread
        }
        thread.start()
    }

    private fun stopReconnectLoop() {
        // The pending reload is cleared first so a later loop does not inherit it. The interrupt
        // wakes a sleeping loop or one blocked in the handshake wait.
        routingReloadRequested.set(false)
        reconnectLoopGate.stop()
        val thread =
            synchronized(reconnectThreadLock) {
                reconnectThread.also { reconnectThread = null }
            }
        thread?.interrupt()
    }

    /**
     * Each pass makes one full connect attempt. If it connects, the pass then polls until the
     * tunnel is lost. It finally waits out the backoff before the next pass. The loop ends as soon
     * as the gate no longer owns this generation.
     */
    private fun runReconnectLoop(loopGeneration: Long) {
        val store = PlusReconnectProfileStore(this)
        // The backoff state starts from the stored reconnect profile, so its delays carry over
        // from earlier runs of the service.
        val backoff = PlusReconnectBackoff(store.load())
        try {
            while (reconnectLoopGate.owns(loopGeneration)) {
                backoff.markConnectionAttempt()
                val connectedOnce =
                    try {
                        connectOnce()
                    } catch (e: InterruptedException) {
                        // The interrupt flag is set again so later checks, such as beginAttempt's
                        // isInterrupted test, still see the stop request.
                        Thread.currentThread().interrupt()
                        return
                    }
                if (!reconnectLoopGate.owns(loopGeneration)) {
                    return
                }
                if (connectedOnce) {
                    val connectedStartedAt = System.currentTimeMillis()
                    var lastHeartbeatTime = connectedStartedAt
                    // The poll wakes every CONNECTED_POLL_MS. It leaves when the loop is stopped,
                    // when failAttempt clears the socket or interface, when a reload is requested,
                    // or when the sleep is interrupted.
                    while (reconnectLoopGate.owns(loopGeneration) &&
                        hasActiveTunnel() &&
                        !routingReloadRequested.get() &&
                        sleepWhileLoopActive(loopGeneration, CONNECTED_POLL_MS)
                    ) {
                        val now = System.currentTimeMillis()
                        // The backoff decides how long a connection must last before its delays
                        // reset. It is given the total connected time on every poll.
                        backoff.maybeResetAfterConnectedFor(now - connectedStartedAt)
                        // With a 250 ms poll and a 300 000 ms beat, a heartbeat event is recorded
                        // about every 1200 polls, that is every five minutes of uptime.
                        if (now - lastHeartbeatTime >= FLEET_BEAT_MS) {
                            recordFleetEvent(PlusTelemetryEventKind.HEARTBEAT)
                            lastHeartbeatTime = now
                        }
                    }
                    if (!reconnectLoopGate.owns(loopGeneration)) {
                        return
                    }
                }
                // getAndSet consumes the request exactly once. The attempt is then dropped while
                // the interface is kept, and the next pass starts at once without sleeping.
                if (routingReloadRequested.getAndSet(false)) {
                    stopTunnel(keepForeground = true)
                    continue
                }
                // The sleep is cut short when the loop stops or the thread is interrupted. Either
                // way the loop returns without another attempt.
                if (!sleepWhileLoopActive(loopGeneration, backoff.nextDelayMs())) {
                    return
                }
            }
        } finally {
            // finish reports whether this loop was the one that should tear the tunnel down. A
            // loop replaced by a newer one returns false and leaves the newer loop's tunnel
            // running.
            val stopTunnel = reconnectLoopGate.finish(loopGeneration)
            synchronized(reconnectThreadLock) {
                if (reconnectThread === Thread.currentThread()) {
                    reconnectThread = null
                }
            }
            if (stopTunnel) {
                stopTunnel()
                stopSelf()
            }
        }
    }

    /**
     * Returns true only if the loop still owns the generation both before and after the full
     * sleep. An interrupt counts as losing ownership.
     */
    private fun sleepWhileLoopActive(
        loopGeneration: Long,
        delayMs: Long,
    ): Boolean {
        if (!reconnectLoopGate.owns(loopGeneration)) {
            return false
        }
        try {
            Thread.sleep(delayMs)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return false
        }
        return reconnectLoopGate.owns(loopGeneration)
    }

    /**
     * Both handles must be present. failAttempt clears the socket, so a dropped connection ends
     * the connected polling in runReconnectLoop.
     */
    private fun hasActiveTunnel(): Boolean =
        synchronized(lifecycleLock) { interfaceFd != null && socket != null }

    /**
     * Returns true once any endpoint finishes the handshake and the tunnel is up. Every early
     * rejection calls failAttempt on a fresh generation from beginAttempt, so the failure is
     * recorded and earlier resources are detached before false is returned.
     */
    private fun connectOnce(): Boolean {
        PlusDiagnosticsStore.current.connecting()
        recordFleetEvent(PlusTelemetryEventKind.CONNECTING)
        val location = PlusLocationStore(this).load()
        PlusDiagnosticsStore.current.locationSelected(location)
        // A location that cannot be turned into targets is caught and reported with its exception
        // message.
        val targetsResult = runCatching { PlusLocationSelection.targetsFor(location) }
        if (targetsResult.isFailure) {
            failAttempt(
                beginAttempt(),
                targetsResult.exceptionOrNull()?.message
                    ?: "location selection rejected",
            )
            return false
        }

        val targets = targetsResult.getOrThrow()
        val smartRoutingConfig = PlusSmartRoutingStore(this).load()
        val smartCapturePlan =
            if (smartRoutingConfig.enabled) {
                // Smart routing considers only this fixed set of packages and keeps those that are
                // installed. getApplicationInfo throws for a missing package, and runCatching
                // turns that into a filtered-out entry. The sorted set gives the planner a stable
                // order.
                val candidatePackages =
                    setOf(
                        "com.android.chrome",
                        "com.google.android.youtube",
                        "com.instagram.android",
                        "com.instagram.lite",
                        "com.facebook.katana",
                        "org.telegram.messenger",
                        "org.telegram.messenger.web",
                    )
                val installedPackages =
                    candidatePackages
                        .filterTo(sortedSetOf()) { packageName ->
                            runCatching { packageManager.getApplicationInfo(packageName, 0) }
                                .isSuccess
                        }
                runCatching {
                    // The first candidate is passed on its own and the remaining candidates as a
                    // second set, together with an empty set and this service's package name. Any
                    // planner exception is reported as having no supported apps.
                    SmartVpnCapturePlanner.plan(
                        installedPackages,
                        setOf("com.android.chrome"),
                        candidatePackages - "com.android.chrome",
                        emptySet(),
                        packageName,
                    )
                }.getOrElse {
                    failAttempt(
                        beginAttempt(),
                        "Smart Routing: no supported installed applications",
                    )
                    return false
                }
            } else {
                null
            }
        val appSplitConfig = PlusAppSplitStore(this).load()
        // Selected packages that are no longer installed are dropped before the policy decides, so
        // a removed app does not break the split.
        val installedSelectedPackages =
            appSplitConfig.selectedPackages
                .filterTo(sortedSetOf()) { packageName ->
                    runCatching { packageManager.getApplicationInfo(packageName, 0) }.isSuccess
                }
        val appRoutingDecision =
            if (smartRoutingConfig.enabled) {
                // With smart routing, the per-app split is bypassed by a Ready decision in AUTO
                // mode with empty lists. establishTunnelLocked then takes its app list from the
                // capture plan instead.
                PlusAppRoutingDecision.Ready(
                    PlusAppSplitMode.AUTO,
                    emptyList(),
                    emptyList(),
                    emptySet(),
                    0,
                )
            } else {
                PlusAppRoutingPolicy.decide(
                    appSplitConfig,
                    packageName,
                    installedSelectedPackages,
                )
            }
        // A decision that is not Ready is treated as Invalid, and its reason becomes the reported
        // failure.
        if (appRoutingDecision !is PlusAppRoutingDecision.Ready) {
            failAttempt(
                beginAttempt(),
                (appRoutingDecision as PlusAppRoutingDecision.Invalid).reason,
            )
            return false
        }
        val splitSnapshotResult =
            runCatching {
                // The bundled split snapshot is loaded with no prior routes to keep. A load
                // failure ends the attempt with the exception message.
                PlusSplitSnapshotRepository.fromAssets(this)
                    .loadOrRetain(null).routes
            }
        if (splitSnapshotResult.isFailure) {
            failAttempt(
                beginAttempt(),
                splitSnapshotResult.exceptionOrNull()?.message ?: "split snapshot rejected",
            )
            return false
        }
        val splitRoutes = splitSnapshotResult.getOrThrow()
        val tunnelAddressStore = PlusTunnelAddressStore(this)
        // The stored tunnel address and the split routes must both pass the start policy.
        // Otherwise no endpoint is tried.
        val tunnelDecision =
            PlusTunnelStartPolicy.decide(
                tunnelAddressStore.address(),
                splitRoutes,
            )
        if (tunnelDecision !is PlusTunnelStartDecision.Ready) {
            failAttempt(beginAttempt(), "tunnel configuration rejected")
            return false
        }

        // The transport must be a real network. The WebSocket is bound to it so that its own
        // traffic does not loop back into this VPN.
        val transportNetwork = nonVpnNetwork()
        if (transportNetwork == null) {
            failAttempt(beginAttempt(), "non-VPN network unavailable")
            return false
        }
        val failures = mutableListOf<String>()
        // Targets are tried in order, and the first success wins. For example, if two endpoints
        // fail, the final message is "network <description>; <first failure> | <second failure>".
        for (target in targets) {
            PlusDiagnosticsStore.current.endpointAttempt(target.label)
            val failure =
                connectEndpointOnce(
                    target = target,
                    network = transportNetwork.network,
                    decision = tunnelDecision,
                    appRouting = appRoutingDecision,
                    physicalNetwork = transportNetwork.network,
                    smartConfig = smartRoutingConfig,
                    smartPlan = smartCapturePlan,
                )
            if (failure == null) {
                return true
            }
            failures += failure
        }
        failAttempt(
            beginAttempt(),
            "network ${transportNetwork.description}; ${failures.joinToString(" | ")}",
        )
        return false
    }

    /**
     * Returns null when this endpoint connects, or a failure message otherwise. Each endpoint gets
     * its own generation, so callbacks from an earlier endpoint's socket cannot touch this one's
     * state. The call blocks for up to HANDSHAKE_TIMEOUT_SECONDS while the listener callbacks run
     * on OkHttp threads.
     */
    private fun connectEndpointOnce(
        target: PlusTransportTarget,
        network: Network,
        decision: PlusTunnelStartDecision.Ready,
        appRouting: PlusAppRoutingDecision.Ready,
        physicalNetwork: Network,
        smartConfig: PlusSmartRoutingConfig,
        smartPlan: SmartVpnCapturePlan?,
    ): String? {
        val generation = beginAttempt()
        // The native session must be ready before the socket opens, because onOpen sends this
        // client hello as the first frame.
        val clientHello =
            initializeNative(generation)
                ?: run {
                    val reason = "endpoint ${target.label}: native initialization failed"
                    failAttempt(generation, reason)
                    return reason
                }
        // The target is resolved through the chosen network, not the default one. The result is
        // pinned in the custom Dns below, so the WebSocket connects to exactly these addresses.
        val addresses =
            runCatching {
                PlusTransportAddressPolicy
                    .resolve(target) { hostname ->
                        network.getAllByName(hostname).toList()
                    }
            }.getOrElse { error ->
                val reason =
                    "endpoint ${target.label} resolve failed: " +
                        (error.message ?: "unknown")
                failAttempt(generation, reason)
                return reason
            }
        val completed = CountDownLatch(1)
        val connected = AtomicBoolean(false)
        // The socket factory binds the connection to the selected network. A read timeout of 0
        // disables OkHttp's read timeout, so an idle tunnel is not cut, and liveness relies on the
        // 30-second pings and the heartbeat worker.
        val client =
            OkHttpClient
                .Builder()
                .dns(
                    object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> =
                            if (hostname == target.hostname) {
                                addresses
                            } else {
                                network.getAllByName(hostname).toList()
                            }
                    },
                ).socketFactory(network.socketFactory)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        val request = Request.Builder().url(target.url).build()
        val websocket =
            client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        // The hello is sent only if this generation still owns the tunnel. A
                        // socket that opens after the attempt was dropped stays silent.
                        synchronized(lifecycleLock) {
                            if (attemptOwnership.owns(generation)) {
                                webSocket.send(ByteString.of(*PlusVpnProtocol.frame(clientHello)))
                            }
                        }
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        bytes: ByteString,
                    ) {
                        handleMessage(
                            generation,
                            decision,
                            appRouting,
                            physicalNetwork,
                            smartConfig,
                            smartPlan,
                            completed,
                            connected,
                            bytes.toByteArray(),
                        )
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        // The latch is released even when a reload or stop already invalidated
                        // the generation, so the handshake wait ends at once. Releasing it twice
                        // does nothing.
                        failAttempt(
                            generation,
                            "endpoint ${target.label} failed: " +
                                (t.message ?: "transport failure"),
                        )
                        completed.countDown()
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        failAttempt(generation, "endpoint ${target.label} closed: $code")
                        completed.countDown()
                    }
                },
            )
        // The socket is published only if no newer attempt has taken over. Otherwise it is closed
        // at once with a normal closure code.
        val ownedByAttempt =
            synchronized(lifecycleLock) {
                if (attemptOwnership.owns(generation)) {
                    socket = websocket
                    true
                } else {
                    false
                }
            }
        if (!ownedByAttempt) {
            websocket.close(1000, "stale attempt")
        }
        // Waits for handleMessage or a failure callback to release the latch. A timeout ends the
        // attempt, and failAttempt ignores it if the attempt already ended.
        if (!completed.await(HANDSHAKE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            failAttempt(generation, "endpoint ${target.label} handshake timed out")
        }
        return if (connected.get()) {
            null
        } else {
            // The failure text comes from the diagnostics store, which failAttempt updates. The
            // label-based message is used only if no error was recorded.
            PlusDiagnosticsStore.current.snapshot().lastError
                ?: "endpoint ${target.label}: unknown failure"
        }
    }

    /**
     * The first accepted frame of an attempt is the server hello. After connected is set, every
     * frame is tunnel traffic. Frames that cannot be unframed or decrypted, and frames from a
     * generation that no longer owns the tunnel, are dropped without a reply.
     */
    internal fun handleMessage(
        generation: Long,
        decision: PlusTunnelStartDecision.Ready,
        appRouting: PlusAppRoutingDecision.Ready,
        physicalNetwork: Network,
        smartConfig: PlusSmartRoutingConfig,
        smartPlan: SmartVpnCapturePlan?,
        ready: CountDownLatch,
        connected: AtomicBoolean,
        bytes: ByteArray,
    ) {
        val payload = PlusVpnProtocol.unframe(bytes) ?: return
        var established = false
        var establishedInput: FileInputStream? = null
        synchronized(lifecycleLock) {
            if (!attemptOwnership.owns(generation)) {
                return
            }
            if (connected.get()) {
                val plain = PlusVpnNative.nativeDecrypt(payload) ?: return
                val runtime = smartRuntime
                if (runtime != null) {
                    // In smart mode the runtime gets the decrypted packet and decides how to
                    // deliver it. Otherwise the packet is written straight to the TUN interface.
                    runtime.fromWss(plain)
                } else {
                    tunnelOutput?.write(plain)
                    tunnelOutput?.flush()
                }
                return
            }
            // The hello is checked before anything is built. A rejected hello skips tunnel setup
            // and is reported as rejected below.
            established = PlusVpnNative.nativeProcessServerHello(payload)
            if (established) {
                establishedInput =
                    runCatching {
                        // Any exception while building the interface, such as establish returning
                        // null, becomes a null input. It is then reported as a failed
                        // establishment.
                        establishTunnelLocked(
                            generation,
                            decision,
                            appRouting,
                            physicalNetwork,
                            smartConfig,
                            smartPlan,
                        )
                    }.getOrNull()
                // The ownership object gets the final say on marking the attempt connected. The
                // heartbeat, the connected flag and the CONNECTED diagnostics are published only
                // when it agrees.
                if (attemptOwnership.mayPublishConnected(generation, establishedInput != null)) {
                    heartbeat =
                        PlusHeartbeatWorker(
                            send = {
                                synchronized(lifecycleLock) {
                                    if (!attemptOwnership.owns(generation)) {
                                        return@PlusHeartbeatWorker false
                                    }
                                    val current = socket ?: return@PlusHeartbeatWorker false
                                    current.send(ByteString.of(*PlusVpnProtocol.frame(PlusVpnProtocol.keepalive())))
                                }
                            },
                            onFailure = {
                                failAttempt(generation, "keepalive send failed")
                            },
                        ).also {
                            it.start()
                        }
                    connected.set(true)
                    PlusDiagnosticsStore.current.connected()
                    recordFleetEvent(PlusTelemetryEventKind.CONNECTED)
                }
            }
        }

        // The forwarding thread starts after the lock is released. It takes lifecycleLock on each
        // read itself.
        if (established && establishedInput != null) {
            Thread(
                { forwardTunnelPackets(generation, establishedInput!!) },
                "tosha-plus-tun",
            ).start()
        } else {
            failAttempt(
                generation,
                if (!established) "server hello rejected" else "tunnel establishment failed",
            )
        }
        // This is reached on success and on a rejected hello alike, so connectEndpointOnce stops
        // waiting in both cases.
        ready.countDown()
    }

    /**
     * Must be called with lifecycleLock held. It builds and establishes a new TUN interface, swaps
     * it into the shared fields and, in smart mode, creates the runtime. It returns the new input
     * stream, or null if the generation lost ownership.
     */
    private fun establishTunnelLocked(
        generation: Long,
        decision: PlusTunnelStartDecision.Ready,
        appRouting: PlusAppRoutingDecision.Ready,
        physicalNetwork: Network,
        smartConfig: PlusSmartRoutingConfig,
        smartPlan: SmartVpnCapturePlan?,
    ): FileInputStream? {
        if (!attemptOwnership.owns(generation)) {
            return null
        }
        val builder =
            Builder()
                .setSession("Tosha VPN Plus")
                .addAddress(decision.tunnelAddress, 24)
                .setMtu(MTU)
                .setBlocking(false)

        val dualRelease = PlusDualReleaseMode.enabled(BuildConfig.BUILD_TYPE, BuildConfig.DEBUG, false)
        if (smartConfig.enabled) {
            // Smart mode captures only traffic through a fixed /15 route and the plan's DNS
            // server, limited to the plan's allowed apps. In dual-release mode it adds default
            // IPv4 and IPv6 routes as well.
            val plan = requireNotNull(smartPlan) { "Smart capture plan missing" }
            builder.addDnsServer(plan.vpnDnsServer)
            builder.addRoute("198.18.0.0", 15)
            if (dualRelease) {
                // Route all IPv4 and IPv6 traffic through the tunnel.
                builder.addRoute("0.0.0.0", 0)
                builder.addAddress("fd42:71:10::203", 128)
                builder.addRoute("::", 0)
            }
            plan.allowedAppPackages.forEach(builder::addAllowedApplication)
        } else {
            // Outside smart mode, DNS uses two fixed public resolvers and the routes come from the
            // tunnel decision. App inclusion and exclusion follow the split policy.
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")
            decision.routes.forEach { route ->
                builder.addRoute(route.address, route.prefixLength)
            }
            appRouting.disallowedPackages.forEach(builder::addDisallowedApplication)
            appRouting.allowedPackages.forEach(builder::addAllowedApplication)
        }

        val descriptor = requireNotNull(builder.establish())
        // The new descriptor and streams are installed before the old ones are closed. An
        // interface kept across a reload is therefore replaced rather than taken down first, and
        // the old forwarding thread exits when it sees tunnelInput change.
        val previousInput = tunnelInput
        val previousOutput = tunnelOutput
        val previousDescriptor = interfaceFd
        interfaceFd = descriptor
        tunnelInput = FileInputStream(descriptor.fileDescriptor)
        tunnelOutput = FileOutputStream(descriptor.fileDescriptor)
        runCatching { previousInput?.close() }
        runCatching { previousOutput?.close() }
        runCatching { previousDescriptor?.close() }

        if (smartConfig.enabled) {
            val connectivity = getSystemService(ConnectivityManager::class.java)
            // The smart runtime resolves through the physical network's own DNS servers. An empty
            // list is used when link properties are unavailable.
            val upstreamResolvers =
                connectivity
                    .getLinkProperties(physicalNetwork)
                    ?.dnsServers
                    .orEmpty()
            val ownerResolver =
                if (dualRelease) {
                    PlusFlowOwnerAttribution(this, connectivity)
                } else {
                    null
                }
            smartRuntime =
                SmartTunnelRuntime(
                    decision.tunnelAddress,
                    physicalNetwork,
                    upstreamResolvers,
                    smartConfig.protectedSuffixes,
                    { packet: ByteArray ->
                        synchronized(lifecycleLock) {
                            // Reports success only if the generation still owns the tunnel,
                            // encryption produced a frame, and the WebSocket accepted it.
                            attemptOwnership.owns(generation) &&
                                PlusVpnNative
                                    .nativeEncrypt(packet)
                                    ?.let { encrypted ->
                                        socket?.send(ByteString.of(*PlusVpnProtocol.frame(encrypted)))
                                    } == true
                        }
                    },
                    { packet: ByteArray ->
                        synchronized(lifecycleLock) {
                            if (attemptOwnership.owns(generation)) {
                                tunnelOutput?.write(packet)
                                tunnelOutput?.flush()
                            }
                        }
                    },
                    { udp: DatagramSocket -> protect(udp) },
                    dualRelease,
                    false,
                    { tcp: Socket -> protect(tcp) },
                    ownerResolver?.let { resolver -> { raw: ByteArray -> resolver.verifiedPackage(raw) } },
                    null,
                )
        }
        return tunnelInput
    }

    /**
     * Moves packets from the TUN interface to the server until this generation loses ownership or
     * a newer interface replaces this input. Each step takes lifecycleLock only briefly, so the 50
     * ms poll never blocks the other threads.
     */
    private fun forwardTunnelPackets(
        generation: Long,
        input: FileInputStream,
    ) {
        val buffer = ByteArray(MTU)
        try {
            while (true) {
                val pollDescriptor =
                    synchronized(lifecycleLock) {
                        if (!attemptOwnership.owns(generation) || tunnelInput !== input) {
                            // This return leaves the whole method, because synchronized is inline,
                            // so a thread that has been superseded exits without calling
                            // failAttempt.
                            return
                        }
                        StructPollfd().apply {
                            fd = input.fd
                            events = OsConstants.POLLIN.toShort()
                        }
                    }

                // Poll outside the lifecycle lock; the descriptor is read only in the short
                // locked section below.
                val ready = Os.poll(arrayOf(pollDescriptor), TUN_POLL_MS)

                val continueForwarding =
                    synchronized(lifecycleLock) {
                        if (!attemptOwnership.owns(generation) || tunnelInput !== input) {
                            return@synchronized false
                        }
                        if (ready == 0) {
                            return@synchronized true
                        }

                        // An error, hang-up or invalid-descriptor event fails this check. The
                        // exception is caught below and ends the attempt.
                        check(
                            (
                                pollDescriptor.revents.toInt() and
                                    (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL)
                            ) == 0,
                        )
                        val length =
                            try {
                                Os.read(input.fd, buffer, 0, buffer.size)
                            } catch (error: ErrnoException) {
                                // A spurious wakeup or an interrupted read is not an error, so
                                // forwarding continues.
                                if (error.errno == OsConstants.EAGAIN ||
                                    error.errno == OsConstants.EINTR
                                ) {
                                    return@synchronized true
                                }
                                throw error
                            }
                        // End of stream or an empty read means the interface is gone, so
                        // forwarding stops.
                        if (length <= 0) {
                            return@synchronized false
                        }
                        val plain = buffer.copyOf(length)
                        // In smart mode the runtime handles each packet. Its exceptions are
                        // swallowed so one bad packet does not stop forwarding.
                        smartRuntime?.let { runtime ->
                            runCatching { runtime.fromTun(plain) }
                            return@synchronized true
                        }
                        val encrypted = PlusVpnNative.nativeEncrypt(plain) ?: return@synchronized false
                        // A failed encryption, a missing socket or a send that OkHttp refuses ends
                        // the loop.
                        socket?.send(ByteString.of(*PlusVpnProtocol.frame(encrypted))) == true
                    }
                if (!continueForwarding) {
                    break
                }
            }
        } catch (e: Exception) {
            // Any forwarding error ends the attempt below.
        }
        // Reports the stop for this generation. If the attempt was already invalidated,
        // failAttempt returns false and does nothing.
        failAttempt(generation, "tunnel forwarding stopped")
    }

    /**
     * Lists every network with capabilities as a candidate for the selection policy, and then maps
     * the chosen candidate back to its Network through a key built from toString. Returns null
     * when the policy picks none or the key no longer matches.
     */
    private fun nonVpnNetwork(): SelectedTransportNetwork? {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivity.activeNetwork
        val candidates =
            connectivity.allNetworks.mapNotNull { network ->
                val capabilities =
                    connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                val transport =
                    when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                            PlusTransportNetworkKind.WIFI
                        }

                        capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_ETHERNET,
                        ) -> {
                            PlusTransportNetworkKind.ETHERNET
                        }

                        capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR,
                        ) -> {
                            PlusTransportNetworkKind.CELLULAR
                        }

                        else -> {
                            PlusTransportNetworkKind.OTHER
                        }
                    }
                network to
                    PlusTransportNetworkCandidate(
                        network.toString(),
                        network == activeNetwork,
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                        transport,
                    )
            }
        val selected = PlusTransportNetworkPolicy.select(candidates.map { it.second }) ?: return null
        val network = candidates.firstOrNull { it.second.key == selected.key }?.first ?: return null
        return SelectedTransportNetwork(network, PlusTransportNetworkPolicy.describe(selected))
    }

    /**
     * Returns -1 without creating a generation when no loop is active or the thread was
     * interrupted. Otherwise the new generation displaces the previous attempt, whose resources
     * are detached under the lock and closed after it, while the foreground notification stays.
     */
    private fun beginAttempt(): Long {
        val resources: AttemptResources
        val generation: Long
        synchronized(lifecycleLock) {
            if (!reconnectLoopGate.hasActiveLoop() || Thread.currentThread().isInterrupted) {
                return -1L
            }
            val ownership = attemptOwnership.begin()
            resources = detachResourcesLocked(ownership.displacedCleanup, stopForeground = false)
            generation = ownership.generation
        }
        closeResources(resources)
        return generation
    }

    /**
     * Initializes the native session for this generation and returns the client hello. If
     * ownership changed between init and recording, the native state just created is destroyed and
     * null is returned.
     */
    private fun initializeNative(generation: Long): ByteArray? =
        synchronized(lifecycleLock) {
            if (!attemptOwnership.owns(generation) ||
                !PlusVpnNative.nativeInit(PlusTransportEndpoint.serverPublicKey)
            ) {
                return@synchronized null
            }
            if (!attemptOwnership.recordNativeInitialized(generation)) {
                runCatching { PlusVpnNative.nativeDestroy() }
                return@synchronized null
            }
            PlusVpnNative.nativeGetClientHello()
        }

    /**
     * Invalidates whatever attempt is active. With keepForeground the notification and the TUN
     * interface stay. Otherwise both are released.
     */
    private fun stopTunnel(keepForeground: Boolean = false) {
        synchronized(lifecycleLock) {
            detachResourcesLocked(
                cleanup = attemptOwnership.invalidateActive(),
                stopForeground = !keepForeground,
                retainTunnel = keepForeground,
            )
        }.also(::closeResources)
    }

    /**
     * Returns true only for the call that actually ended this generation. Stale or repeated calls
     * return false and leave the diagnostics, telemetry and resources alone. The notification is
     * removed only when no reconnect loop is left to retry.
     */
    internal fun failAttempt(
        generation: Long,
        message: String,
    ): Boolean {
        val resources =
            synchronized(lifecycleLock) {
                val cleanup = attemptOwnership.invalidate(generation) ?: return false
                PlusDiagnosticsStore.current.failed(message)
                recordFleetEvent(
                    PlusTelemetryEventKind.FAILURE,
                    PlusFailureCategory.fromMessage(message),
                    PlusFleetVerdict.DEGRADED,
                )
                detachResourcesLocked(
                    cleanup = cleanup,
                    stopForeground = !reconnectLoopGate.hasActiveLoop(),
                )
            }
        closeResources(resources)
        return true
    }

    /**
     * Moves the attempt's handles out of the shared fields while the caller holds lifecycleLock,
     * and returns them for closing later. Without a cleanup the tunnel is kept by default. The
     * socket, heartbeat and smart runtime are always detached.
     */
    private fun detachResourcesLocked(
        cleanup: PlusConnectionAttemptCleanup?,
        stopForeground: Boolean,
        retainTunnel: Boolean = cleanup?.retainTunnel ?: true,
    ): AttemptResources {
        val resources =
            AttemptResources(
                socket = socket,
                heartbeat = heartbeat,
                smart = smartRuntime,
                input = if (retainTunnel) null else tunnelInput,
                output = if (retainTunnel) null else tunnelOutput,
                interfaceFd = if (retainTunnel) null else interfaceFd,
                shouldStopForeground = stopForeground,
            )
        socket = null
        heartbeat = null
        smartRuntime = null
        if (!retainTunnel) {
            tunnelInput = null
            tunnelOutput = null
            interfaceFd = null
        }
        if (cleanup?.destroyNative == true) {
            runCatching { PlusVpnNative.nativeDestroy() }
        }
        // The diagnostics store moves to DISCONNECTED once, even when several detaches happen in a
        // row.
        if (PlusDiagnosticsStore.current.snapshot().state != PlusDiagnosticsState.DISCONNECTED) {
            PlusDiagnosticsStore.current.disconnected()
        }
        return resources
    }

    /** Telemetry failures never affect connection control or transport shutdown. */
    private fun recordFleetEvent(
        kind: PlusTelemetryEventKind,
        layer: PlusProbeLayer = PlusProbeLayer.UNKNOWN,
        verdict: PlusFleetVerdict = PlusFleetVerdict.UNKNOWN,
    ) {
        // Any exception from the store or the scheduler is swallowed here.
        runCatching {
            PlusFleetTelemetryStore(applicationContext).record(
                kind,
                layer,
                verdict,
            )
            PlusFleetDelivery.schedule(applicationContext)
        }
    }

    /**
     * Runs outside lifecycleLock. The streams and descriptor close first, then the smart runtime
     * and heartbeat, and the socket is cancelled last.
     */
    private fun closeResources(resources: AttemptResources) {
        runCatching { resources.input?.close() }
        runCatching { resources.output?.close() }
        runCatching { resources.interfaceFd?.close() }
        resources.smart?.close()
        resources.heartbeat?.close()
        resources.socket?.cancel()
        if (resources.shouldStopForeground) {
            // The integer form of stopForeground is deprecated on newer API levels but is still
            // used here with the remove flag.
            @Suppress("DEPRECATION")
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * A snapshot of the handles taken under the lock, so that closing, which may block, happens
     * after the lock is released.
     */
    private data class AttemptResources(
        val socket: WebSocket?,
        val heartbeat: PlusHeartbeatWorker?,
        val smart: SmartTunnelRuntime?,
        val input: FileInputStream?,
        val output: FileOutputStream?,
        val interfaceFd: ParcelFileDescriptor?,
        val shouldStopForeground: Boolean,
    )

    private data class SelectedTransportNetwork(
        val network: Network,
        val description: String,
    )

    /**
     * Notification channels exist only from API 26. On older devices the notification is posted
     * without one.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Tosha VPN Plus",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
    }

    /**
     * The notification is ongoing, so the user cannot swipe it away while the service runs in the
     * foreground.
     */
    private fun notification(text: String): Notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }).setContentTitle("Tosha VPN Plus")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_plus_notification)
            .setOngoing(true)
            .build()

    private companion object {
        const val CHANNEL_ID = "tosha-vpn-plus"
        const val NOTIFICATION_ID = 47
        // MTU is also the size of the forwarding read buffer, so one read holds exactly one
        // interface-sized packet.
        const val MTU = 1280
        // TUN_POLL_MS limits how long the forwarding thread waits before it checks ownership
        // again.
        const val TUN_POLL_MS = 50
        const val CONNECTED_POLL_MS = 250L
        const val HANDSHAKE_TIMEOUT_SECONDS = 15L
        const val FLEET_BEAT_MS = 300_000L
    }
}
