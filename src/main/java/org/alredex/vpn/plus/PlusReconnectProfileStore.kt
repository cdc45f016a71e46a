/*
 * Persists the chosen reconnect profile as its name string. The primary constructor takes raw read
 * and write functions. The Context constructor binds them to one key in private SharedPreferences.
 */
package org.alredex.vpn.plus

import android.content.Context

class PlusReconnectProfileStore(
    private val readRaw: () -> String?,
    private val writeRaw: (String) -> Unit,
) {
    /**
     * Preferences are looked up on every read and write. apply() writes asynchronously, so save
     * returns before the value reaches disk.
     */
    constructor(context: Context) : this(
        readRaw = {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_RECONNECT_PROFILE, null)
        },
        writeRaw = { value ->
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_RECONNECT_PROFILE, value)
                .apply()
        },
    )

    /**
     * The raw value goes to the codec as read, including null when the key was never written.
     */
    fun load(): PlusReconnectProfile = PlusReconnectProfileCodec.decode(readRaw())

    fun save(profile: PlusReconnectProfile) {
        writeRaw(profile.name)
    }

    companion object {
        const val PREFERENCES_NAME = "tosha-vpn-plus-settings"
        const val KEY_RECONNECT_PROFILE = "reconnect_profile"
    }
}
