/*
 * Sends fleet-health enrollment, queued telemetry events and identity deletion requests as JSON
 * over HTTP to a validated origin, binding each connection to a validated non-VPN network. enroll
 * runs one background POST, saves the locally generated secret once the server acknowledges it,
 * then forces schedule; revoke queues deletion and also forces schedule. schedule throttles
 * unforced attempts to one per minute, and an AtomicBoolean lets only one delivery thread run at a
 * time. That thread either sends a pending DELETE or posts events and acknowledges the returned
 * sequence, rechecking opt-in and installation id after each exchange because the shared stores
 * can change meanwhile.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object PlusFleetDelivery {
    /**
     * Unforced calls within this gap are dropped, e.g. a call 30 000 ms after the last attempt
     * returns without sending.
     */
    private const val MIN_INTERVAL_MS = 60_000L

    /**
     * Single-flight flag: schedule claims it with compareAndSet and the delivery thread's finally
     * releases it.
     */
    private val sending = AtomicBoolean(false)
    /**
     * Time of the last started attempt; it is stamped before sending, so a failed send still
     * counts toward the throttle.
     */
    private val lastTry = AtomicLong(0L)

    /**
     * Returns null when validOrigin rejects the chosen origin, which makes enroll report false at
     * once.
     */
    fun origin(context: Context): String? =
        (if (qa(context)) {
            "http://127.0.0.1:18791"
        } else {
            PlusFleetEndpoint.origin
        })
            .takeIf { PlusFleetEnrollmentPolicy.validOrigin(it, qa(context)) }

    private fun connection(
        context: Context,
        address: URL,
    ): HttpURLConnection {
        // A loopback address is not on any physical network, so it is opened directly; qa returns
        // false, so this path is not taken.
        if (qa(context) && address.protocol == "http" && address.host == "127.0.0.1") {
            return address.openConnection() as HttpURLConnection
        }
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // The first network that is not VPN transport and has validated internet is used; with
        // none, error throws IllegalStateException, which escapes request because this call sits
        // before its try.
        val network =
            manager.allNetworks.firstOrNull {
                val flags = manager.getNetworkCapabilities(it)
                flags != null &&
                    !flags.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    flags.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    flags.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: error("No validated physical network")
        return network.openConnection(address) as HttpURLConnection
    }

    private fun request(
        context: Context,
        origin: String,
        path: String,
        method: String,
        credential: String? = null,
        body: String? = null,
    ): String? {
        // Throws IllegalArgumentException for a rejected origin; like the network error, it
        // reaches the caller's runCatching or catch.
        require(PlusFleetEnrollmentPolicy.validOrigin(origin, qa(context)))
        val connection = connection(context, URL(origin + path))
        try {
            connection.requestMethod = method
            // A 3xx reply is not followed; its code is not 200, so request returns null.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 3_500
            connection.readTimeout = 3_500
            credential?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                // The body must be written before responseCode is read, since reading it completes
                // the request.
                connection.outputStream.use { output -> output.write(it.toByteArray()) }
            }
            // Only status 200 yields a body, cut to its first 2048 characters, so a longer reply
            // may fail JSON parsing in callers.
            return if (connection.responseCode == 200) {
                connection.inputStream.bufferedReader().use { it.readText().take(2048) }
            } else {
                null
            }
        } catch (_: Exception) {
            // Timeouts and I/O errors become null, the same as a non-200 status.
            return null
        } finally {
            connection.disconnect()
        }
    }

    fun enroll(
        context: Context,
        invitation: String,
        done: (Boolean) -> Unit,
    ) {
        // The application context is kept so the background thread holds no shorter-lived context.
        val appContext = context.applicationContext
        val origin = origin(appContext) ?: return done(false)
        val telemetry = PlusFleetTelemetryStore(appContext)
        val credentials = PlusFleetCredentialStore(appContext)
        // Not opted in, already holding credentials, or a malformed invitation reports false
        // synchronously on the caller's thread.
        if (!telemetry.status().optedIn ||
            credentials.hasCredentials() ||
            !PlusFleetEnrollmentPolicy.validTicket(invitation)
        ) {
            return done(false)
        }
        // done is called on this new thread, not the caller's.
        Thread(
            {
                val success =
                    runCatching {
                        val id = telemetry.installationId() ?: return@runCatching false
                        // The secret is created here, sent in the payload and stored only after a
                        // valid acknowledgement.
                        val secret = PlusFleetEnrollmentPolicy.newSecret()
                        val response =
                            request(
                                appContext,
                                origin,
                                "/v1/enroll",
                                "POST",
                                body = PlusFleetEnrollmentPolicy.payload(id, invitation, secret),
                            ) ?: return@runCatching false
                        // The reply must say enrolled and echo this same installation id.
                        if (!PlusFleetEnrollmentPolicy.validAck(response, id)) return@runCatching false
                        credentials.save(origin, id, secret)
                        val remoteUsable =
                            telemetry.status().optedIn &&
                                telemetry.installationId() == id
                        if (!remoteUsable) {
                            // Opt-in or installation changed during the exchange; queue deletion
                            // of the identity that was just saved.
                            credentials.queueDeletion()
                            schedule(appContext, force = true)
                        }
                        // When the recheck fails this is false, so done(false) is reported
                        // although credentials were saved and queued for deletion.
                        remoteUsable
                    }.getOrDefault(false)
                done(success)
                // done runs first; the forced schedule then delivers events without waiting for
                // the throttle.
                if (success) schedule(appContext, force = true)
            },
            "tosha-plus-fleet-enroll",
        ).start()
    }

    /**
     * Deletion is queued before telemetry is revoked, so the forced schedule finds pendingDelete
     * and sends the DELETE.
     */
    fun revoke(context: Context) {
        val appContext = context.applicationContext
        PlusFleetCredentialStore(appContext).queueDeletion()
        PlusFleetTelemetryStore(appContext).revoke()
        schedule(appContext, force = true)
    }

    fun schedule(
        context: Context,
        force: Boolean = false,
    ) {
        val appContext = context.applicationContext
        val credentials = PlusFleetCredentialStore(appContext)
        // With neither enrollment nor a pending deletion there is nothing to send.
        if (!credentials.isEnrolled && !credentials.pendingDelete()) return
        val now = System.currentTimeMillis()
        // force skips only the throttle; a forced call is still dropped by the next check while
        // another thread is sending.
        if (!force && now - lastTry.get() < MIN_INTERVAL_MS) return
        if (!sending.compareAndSet(false, true)) return
        lastTry.set(now)
        Thread(
            {
                try {
                    // A pending deletion takes the whole run and no events are sent; credentials
                    // are cleared only when the reply has deleted: true, otherwise a later
                    // schedule retries.
                    if (credentials.pendingDelete()) {
                        val origin = credentials.origin() ?: return@Thread
                        val id = credentials.installationId() ?: return@Thread
                        val secret = credentials.secret() ?: return@Thread
                        val response = request(appContext, origin, "/v1/me?installation_id=$id", "DELETE", credential = secret)
                        if (response?.let(::JSONObject)?.optBoolean("deleted") == true) {
                            credentials.clearedAfterRemoteAck()
                        }
                        return@Thread
                    }

                    val telemetry = PlusFleetTelemetryStore(appContext)
                    // Events go only while opted in and while the telemetry installation id
                    // matches the one the credentials were issued for.
                    if (!telemetry.status().optedIn) return@Thread
                    val origin = credentials.origin() ?: return@Thread
                    val credentialInstallation = credentials.installationId() ?: return@Thread
                    if (telemetry.installationId() != credentialInstallation) return@Thread
                    val secret = credentials.secret() ?: return@Thread
                    val payload = telemetry.deliveryPayload() ?: return@Thread
                    val events = JSONObject(payload).getJSONArray("events")
                    if (events.length() == 0) return@Thread
                    // The last array element's seq is taken as the highest sent, e.g. seqs 5, 6, 7
                    // give 7.
                    val highest = events.getJSONObject(events.length() - 1).getLong("seq")
                    val response = request(appContext, origin, "/v1/events", "POST", credential = secret, body = payload) ?: return@Thread
                    // A reply without ack_sequence gives -1, which fails the range check below.
                    val ack = JSONObject(response).optLong("ack_sequence", -1L)
                    // With highest 7, ack 9, 0 or -1 is ignored; the state checks are repeated
                    // because opt-in or deletion may have changed during the POST.
                    if (ack in 1..highest &&
                        telemetry.status().optedIn &&
                        !credentials.pendingDelete() &&
                        telemetry.installationId() == credentialInstallation
                    ) {
                        telemetry.acknowledge(ack)
                    }
                } catch (_: Exception) {
                    // Delivery is best-effort.
                } finally {
                    // Every return@Thread passes through here, so the flag is always released.
                    sending.set(false)
                }
            },
            "tosha-plus-fleet-delivery",
        ).start()
    }

    // The loopback QA origin is never enabled.
    private fun qa(context: Context): Boolean = false
}
