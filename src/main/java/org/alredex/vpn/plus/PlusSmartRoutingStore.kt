/*
 * Persists smart routing settings in private SharedPreferences. load migrates once: while
 * defaults-revision is below 2, a legacy default set is upgraded and written back with revision 2.
 * After that the stored set is only validated. save writes all fields and then reloads to confirm
 * the round trip.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.content.SharedPreferences

class PlusSmartRoutingStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("tosha-vpn-plus-smart-routing", Context.MODE_PRIVATE)
    private val previousAppSplit = PlusAppSplitStore(context)

    fun load(): PlusSmartRoutingConfig {
        // Copied because the set that getStringSet returns must not be modified.
        val saved = preferences.getStringSet("protected-domains", null)?.toSet()
        val revision = preferences.getInt("defaults-revision", 0)
        val withCurrentDefaults = if (revision < 2) PlusSmartDomainRules.upgradeLegacyDefaults(saved) else saved ?: PlusSmartDomainRules.defaults
        val domains = PlusSmartDomainRules.validate(withCurrentDefaults)
        if (revision < 2) preferences.edit().putStringSet("protected-domains", domains).putInt("defaults-revision", 2).commit()
        // If the enabled key was never written, null is passed, so the mode from PlusAppSplitStore
        // decides.
        return PlusSmartRoutingConfig(PlusSmartEnablementPolicy.enabled(if (preferences.contains("enabled")) preferences.getBoolean("enabled", false) else null, previousAppSplit.load().mode), domains)
    }

    fun save(config: PlusSmartRoutingConfig): Boolean {
        val domains = PlusSmartDomainRules.validate(config.protectedSuffixes)
        val written = preferences.edit().putBoolean("enabled", config.enabled).putStringSet("protected-domains", domains).putInt("defaults-revision", 2).commit()
        // Returns true only if commit succeeded and a fresh load, including the enabled flag,
        // equals the config with normalized suffixes.
        return written && load() == config.copy(protectedSuffixes = domains)
    }
}
