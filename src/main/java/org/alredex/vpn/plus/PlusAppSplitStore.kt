/*
 * Persists the app split config in private shared preferences under two keys. Loading and saving
 * both pass packages through the codec's normalisation, so malformed names are dropped in both
 * directions. The mode is stored by its enum name, and a missing or unknown name loads as AUTO.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.content.SharedPreferences

class PlusAppSplitStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * With nothing stored, this returns AUTO with an empty package set.
     */
    fun load(): PlusAppSplitConfig {
        return PlusAppSplitConfig(
            mode = PlusAppSplitCodec.decodeMode(preferences.getString(KEY_MODE, null)),
            selectedPackages = PlusAppSplitCodec.normalizePackages(preferences.getStringSet(KEY_PACKAGES, emptySet())),
        )
    }

    /**
     * apply() writes asynchronously, so a load right after this call reads the in-memory values.
     */
    fun save(config: PlusAppSplitConfig) {
        preferences.edit()
            .putString(KEY_MODE, config.mode.name)
            .putStringSet(KEY_PACKAGES, PlusAppSplitCodec.normalizePackages(config.selectedPackages))
            .apply()
    }

    companion object {
        const val PREFERENCES_NAME = "tosha-vpn-plus-settings"
        const val KEY_MODE = "app_split_mode"
        const val KEY_PACKAGES = "app_split_packages"
    }
}
