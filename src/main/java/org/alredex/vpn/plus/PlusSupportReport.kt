/*
 * Builds a plain-text support report, one field per line, from the diagnostics snapshot, the
 * chosen symptom and the app settings.
 */
package org.alredex.vpn.plus

object PlusSupportReport {
    fun build(
        snapshot: PlusDiagnosticsSnapshot,
        symptom: PlusSupportSymptom,
        appVersion: String,
        versionCode: Int,
        reconnectProfile: PlusReconnectProfile,
        appSplitMode: PlusAppSplitMode,
        nowMs: Long,
    ): String {
        // The second argument is null, so the verdict rests only on the snapshot and the time. The
        // report line therefore states that an independent path was not checked.
        val assessment = PlusFleetHealth.evaluate(snapshot, null, nowMs)
        val failureLayer = PlusFailureCategory.fromMessage(snapshot.lastError)
        // The timestamp is printed as raw Unix milliseconds, and the settings appear only as enum
        // names.
        return listOf(
            "Tosha VPN Plus — диагностический отчёт",
            "Создан: $nowMs (Unix ms)",
            "Версия: $appVersion ($versionCode)",
            "Жалоба: ${symptom.label}",
            "VPN: ${snapshot.state.name}",
            "Проверка передачи данных: ${assessment.verdict.name} (независимый VPN-путь не проверен)",
            "Категория последней ошибки: ${failureLayer.name}",
            "Выбранная локация: ${snapshot.selectedLocation.name}",
            "Режим приложений: ${appSplitMode.name}",
            "Профиль переподключения: ${reconnectProfile.name}",
            "Личные сайты, адреса, пакеты и содержимое трафика не включены.",
        ).joinToString(separator = "\n")
    }
}
