/*
 * Keeps the chosen location in private SharedPreferences. load reads it back through
 * PlusLocationCodec, so a stored value that is unknown or no longer selectable reads as AUTO.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.content.SharedPreferences

class PlusLocationStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): PlusLocation =
        PlusLocationCodec.decode(preferences.getString(KEY_LOCATION, null))

    fun save(location: PlusLocation) {
        // Throws IllegalArgumentException for a non-selectable location before anything is
        // written.
        require(location in PlusLocationSelection.selectableLocations) {
            "location is not release-gate verified"
        }
        // Stores the enum name, which decode parses back with valueOf.
        preferences.edit().putString(KEY_LOCATION, location.name).apply()
    }

    companion object {
        const val PREFERENCES_NAME = "tosha-vpn-plus-settings"
        const val KEY_LOCATION = "location"
    }
}
