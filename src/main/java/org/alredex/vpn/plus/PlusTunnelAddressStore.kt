/*
 * Keeps the tunnel address in private SharedPreferences, deriving it once from a random
 * installation id and reusing the stored value afterwards.
 */
package org.alredex.vpn.plus

import android.content.Context
import java.util.UUID

class PlusTunnelAddressStore(
    context: Context,
) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun address(): String {
        // A stored address is returned only if PlusTunnelAddress.isValid accepts it. Otherwise the
        // address is derived again.
        preferences.getString(KEY_ADDRESS, null)?.takeIf(PlusTunnelAddress::isValid)?.let { return it }
        val installationId =
            preferences.getString(KEY_INSTALLATION_ID, null)
                ?: UUID.randomUUID().toString().also {
                    preferences.edit().putString(KEY_INSTALLATION_ID, it).apply()
                }
        val address = PlusTunnelAddress.fromInstallationId(installationId)
        preferences.edit().putString(KEY_ADDRESS, address).apply()
        return address
    }

    companion object {
        const val PREFERENCES = "tosha-vpn-plus-tunnel-address"
        private const val KEY_INSTALLATION_ID = "installation-id"
        private const val KEY_ADDRESS = "address"
    }
}
