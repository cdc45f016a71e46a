/*
 * Maps a diagnostics snapshot to the fixed texts, tone and primary action shown for its connection
 * state, checking the cases from top to bottom.
 */
package org.alredex.vpn.plus

object PlusStatusPresentationMapper {
    fun from(snapshot: PlusDiagnosticsSnapshot): PlusStatusPresentation = when {
        // This case is checked before the plain DISCONNECTED case, so a stopped tunnel with a
        // recorded error appears as a failure with a retry action. Swapping the order would hide
        // every error behind the offline view.
        snapshot.state == PlusDiagnosticsState.DISCONNECTED && snapshot.lastError != null ->
            PlusStatusPresentation(
                title = "Ошибка подключения",
                message = "Соединение не установлено. Откройте диагностику и повторите попытку.",
                pill = "ERROR",
                tone = PlusStatusTone.DANGER,
                showPill = true,
                primaryAction = "Повторить",
                terminalStatus = "status --error",
                terminalTunnel = "tunnel: stopped",
            )

        // This is the only case that hides the pill, and its primary action starts a connection,
        // while every other case offers disconnect.
        snapshot.state == PlusDiagnosticsState.DISCONNECTED -> PlusStatusPresentation(
            title = "VPN отключён",
            message = "Защита выключена. Нажмите «Подключить», чтобы поднять защищённый туннель.",
            pill = "OFFLINE",
            tone = PlusStatusTone.MUTED,
            showPill = false,
            primaryAction = "Подключить",
            terminalStatus = "status --off",
            terminalTunnel = "tunnel: idle",
        )

        // Any state other than DISCONNECTED and CONNECTING falls to the else branch below and is
        // shown as connected.
        snapshot.state == PlusDiagnosticsState.CONNECTING -> PlusStatusPresentation(
            title = "Подключаемся…",
            message = "Устанавливаем защищённое соединение…",
            pill = "CONNECTING",
            tone = PlusStatusTone.PROGRESS,
            showPill = true,
            primaryAction = "Отключить",
            terminalStatus = "status --connecting",
            terminalTunnel = "tunnel: starting",
        )

        else -> PlusStatusPresentation(
            title = "VPN подключён",
            message = "Трафик идёт через защищённый туннель.",
            pill = "ONLINE",
            tone = PlusStatusTone.SUCCESS,
            showPill = true,
            primaryAction = "Отключить",
            terminalStatus = "status --online",
            terminalTunnel = "tunnel: active",
        )
    }
}
