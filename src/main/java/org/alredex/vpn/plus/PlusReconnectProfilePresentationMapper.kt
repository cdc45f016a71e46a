/*
 * Turns a reconnect profile into fixed display text and toggles between the two profiles. Both
 * functions are when expressions that must cover every profile value, so adding a profile requires
 * a new branch in each.
 */
package org.alredex.vpn.plus

object PlusReconnectProfilePresentationMapper {
    fun from(profile: PlusReconnectProfile): PlusReconnectProfilePresentation = when (profile) {
        // Each switch action names the profile that next returns for the same input, so the texts
        // and the toggle must stay in step.
        PlusReconnectProfile.BALANCED -> PlusReconnectProfilePresentation(
            label = profile.label,
            initialDelay = "1 с",
            maxDelay = "30 с",
            stableWindow = "2 мин",
            switchAction = "Выбрать «Терпеливо»",
        )

        PlusReconnectProfile.PATIENT -> PlusReconnectProfilePresentation(
            label = profile.label,
            initialDelay = "2 с",
            maxDelay = "60 с",
            stableWindow = "3 мин",
            switchAction = "Выбрать «Сбалансированно»",
        )
    }

    fun next(profile: PlusReconnectProfile): PlusReconnectProfile = when (profile) {
        PlusReconnectProfile.BALANCED -> PlusReconnectProfile.PATIENT
        PlusReconnectProfile.PATIENT -> PlusReconnectProfile.BALANCED
    }
}
