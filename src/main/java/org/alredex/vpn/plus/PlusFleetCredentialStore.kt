package org.alredex.vpn.plus

import android.content.Context

/**
 * The enrolled fleet identity (origin, installation id, bearer secret) in private preferences, with
 * a flag for a remote deletion still owed to the server.
 */
internal class PlusFleetCredentialStore(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Enrolled means usable credentials with no deletion pending.
     */
    val isEnrolled: Boolean
        get() = synchronized(LOCK) { hasCredentials() && !pendingDelete() }

    fun save(origin: String, installationId: String, secret: String) {
        synchronized(LOCK) {
            // A fresh identity replaces any earlier one and starts with no deletion pending.
            prefs.edit()
                .putString(ORIGIN, origin)
                .putString(INSTALL_ID, installationId)
                .putString(SECRET, secret)
                .putBoolean(PENDING_DELETE, false)
                .commit()
        }
    }

    fun hasCredentials(): Boolean = synchronized(LOCK) {
        origin() != null && installationId() != null && secret() != null
    }

    fun queueDeletion() {
        synchronized(LOCK) {
            // Without an identity there is nothing to delete remotely.
            if (!hasCredentials()) return
            prefs.edit().putBoolean(PENDING_DELETE, true).commit()
        }
    }

    fun pendingDelete(): Boolean = synchronized(LOCK) { prefs.getBoolean(PENDING_DELETE, false) }

    fun origin(): String? = synchronized(LOCK) { prefs.getString(ORIGIN, null) }

    fun installationId(): String? = synchronized(LOCK) { prefs.getString(INSTALL_ID, null) }

    fun secret(): String? = synchronized(LOCK) { prefs.getString(SECRET, null) }

    /**
     * Forgets the identity and the pending deletion; called once the server confirmed the deletion.
     */
    fun clearedAfterRemoteAck() = synchronized(LOCK) {
        prefs.edit().clear().commit()
    }

    companion object {
        private const val PREFERENCES = "tosha-vpn-plus-fleet-credentials"
        private const val ORIGIN = "origin"
        private const val INSTALL_ID = "installation_id"
        private const val SECRET = "secret"
        private const val PENDING_DELETE = "pending_delete"
        private val LOCK = Any()
    }
}
