/*
 * Symptoms a user can report, each with the Russian label printed in reports.
 */
package org.alredex.vpn.plus

enum class PlusSupportSymptom(val label: String) {
    YOUTUBE("Не работает YouTube"),
    TELEGRAM("Не работает Telegram"),
    INSTAGRAM("Не работает Instagram"),
    BROWSER("Не открывается сайт в браузере"),
    OTHER("Другая проблема"),
}
