/*
 * Shows and edits the smart-routing settings kept by PlusSmartRoutingStore: whether the mode is on
 * and which domain suffixes go through the VPN. onCreate builds a fixed scrolling layout with
 * three panels, and render refills them from a fresh store.load(), so each button's closure holds
 * the config as it was at that render. Every edit (service toggle, mode switch, domain list,
 * restoring defaults) goes through persistAndApply, which saves, re-renders and, if diagnostics
 * report the tunnel connected or connecting, asks PlusVpnService to reconfigure. Leaving for
 * settings or the main screen reuses that activity and finishes this one.
 */
package org.alredex.vpn.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class SmartRoutingActivity : Activity() {
    /**
     * Built lazily, so the store gets the activity as its context only on first use, after the
     * activity is attached.
     */
    private val store by lazy { PlusSmartRoutingStore(this) }
    /**
     * These three panels are assigned in onCreate before render runs; calling render earlier would
     * throw because the lateinit fields are still unset.
     */
    private lateinit var summary: LinearLayout
    private lateinit var servicesPanel: LinearLayout
    private lateinit var controls: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = PlusUiKit.screenRoot(LinearLayout(this))
        // Height 0 with weight 1 lets the scroll view take whatever space is left once the bottom
        // navigation is added below it; isFillViewport stretches short content to the full
        // viewport.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
        }
        val content = PlusUiKit.contentColumn(screen)
        scroll.addView(content)
        screen.addView(scroll)

        content.addView(PlusUiKit.brandHeader(content, "Tosha VPN Plus"))
        content.addView(PlusUiKit.secondaryButton(content, "← В настройки") {
            openSettings()
        })
        content.addView(PlusUiKit.heroStatus(content, "Умная маршрутизация"))
        content.addView(TextView(this).apply {
            text = "Видео и выбранные сайты — через VPN. Остальные сайты — напрямую. Изменения сохраняются сразу, подключение обновится автоматически."
            setTextColor(PlusTheme.COLOR_MUTED)
            textSize = PlusTheme.TYPE_BODY
        })

        summary = PlusUiKit.panel(content)
        content.addView(summary)

        content.addView(PlusUiKit.sectionLabel(content, "Популярные сервисы"))
        servicesPanel = PlusUiKit.panel(content)
        content.addView(servicesPanel)

        controls = PlusUiKit.panel(content)
        content.addView(controls)
        // Added after the scroll view, so the navigation bar stays fixed below the scrolling
        // content.
        screen.addView(
            PlusUiKit.bottomNavigation(
                screen,
                listOf(
                    "VPN" to { openMain() },
                    "Проверка" to { startActivity(Intent(this, DiagnosticsActivity::class.java)) },
                    "Настройки" to { openSettings() },
                ),
                2,
            ),
        )

        setContentView(screen)
        // Fills the summary, services and controls panels from the saved config.
        render()
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing settings screen forward instead of stacking a
     * new one, and finish drops this screen so Back does not return to it.
     */
    private fun openSettings() {
        startActivity(
            Intent(this, SettingsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    private fun openMain() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    /**
     * Each panel is cleared and rebuilt, so render can run after every save without duplicating
     * rows. Because persistAndApply re-renders after each successful save, the closures below
     * always act on the latest saved config rather than a stale copy.
     */
    private fun render() {
        val config = store.load()
        summary.removeAllViews()
        summary.addView(
            PlusUiKit.fieldRow(summary, "Режим", if (config.enabled) "Включён" else "Обычный"),
        )
        summary.addView(
            PlusUiKit.fieldRow(summary, "Сайтов через VPN", config.protectedSuffixes.size.toString()),
        )

        servicesPanel.removeAllViews()
        PlusSmartServiceRules.services.forEach { service ->
            val state = PlusSmartServiceRules.state(config.protectedSuffixes, service)
            val marker = when (state) {
                PlusSmartServiceRules.State.ON -> "✓"
                PlusSmartServiceRules.State.PARTIAL -> "◐"
                PlusSmartServiceRules.State.OFF -> "○"
            }
            servicesPanel.addView(
                PlusUiKit.secondaryButton(
                    servicesPanel,
                    "$marker ${service.label}",
                ) {
                    // Only the toggle call is wrapped; any exception it throws is shown as the
                    // "keep at least one site" message and nothing is saved. A returned list is
                    // saved through persistAndApply.
                    runCatching {
                        PlusSmartServiceRules.toggle(config.protectedSuffixes, service)
                    }.onSuccess { suffixes ->
                        persistAndApply(config.copy(protectedSuffixes = suffixes))
                    }.onFailure {
                        Toast.makeText(
                            this,
                            "Оставь хотя бы один сайт для VPN.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                },
            )
        }
        servicesPanel.addView(
            TextView(this).apply {
                text = "✓ включено  ·  ◐ часть адресов  ·  ○ выключено. Некоторые приложения используют собственный DNS или IP и могут обходить правила по сайтам."
                textSize = PlusTheme.TYPE_CAPTION
                setTextColor(PlusTheme.COLOR_MUTED)
            },
        )

        controls.removeAllViews()
        controls.addView(
            PlusUiKit.secondaryButton(
                controls,
                if (config.enabled) "Отключить умную маршрутизацию" else "Включить умную маршрутизацию",
            ) {
                // The flag is flipped relative to the config captured at this render; Cancel
                // closes the dialog without saving.
                AlertDialog.Builder(this)
                    .setTitle("Изменить маршрутизацию?")
                    .setMessage("VPN применит новый режим автоматически. Если подключение активно, оно ненадолго обновится.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Применить") { _, _ ->
                        persistAndApply(config.copy(enabled = !config.enabled))
                    }
                    .show()
            },
        )
        controls.addView(
            PlusUiKit.secondaryButton(controls, "Добавить или изменить сайты") {
                editDomains()
            },
        )
        controls.addView(
            PlusUiKit.secondaryButton(controls, "Восстановить рекомендуемый список") {
                // Only the suffix list is replaced with PlusSmartDomainRules.defaults; the enabled
                // flag keeps its current value.
                AlertDialog.Builder(this)
                    .setTitle("Восстановить список?")
                    .setMessage("Пользовательские правила будут заменены рекомендуемыми.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Восстановить") { _, _ ->
                        persistAndApply(
                            config.copy(
                                protectedSuffixes = PlusSmartDomainRules.defaults,
                            ),
                        )
                    }
                    .show()
            },
        )
    }

    /**
     * Returns true only when store.save reports success; an exception from save counts as failure.
     * On failure nothing is re-rendered or sent to the service, and editDomains keeps its dialog
     * open.
     */
    private fun persistAndApply(config: PlusSmartRoutingConfig): Boolean {
        val saved = runCatching { store.save(config) }.getOrDefault(false)
        if (!saved) {
            Toast.makeText(this, "Не удалось сохранить. Попробуй ещё раз.", Toast.LENGTH_LONG).show()
            return false
        }

        // Re-rendering before the service call means the screen shows the saved state even if the
        // reconfigure request fails.
        render()
        val statusSnapshot = PlusDiagnosticsStore.current.snapshot()
        // Only CONNECTED and CONNECTING lead to a reconfigure request; in any other state the new
        // rules are only saved and take effect on the next connect.
        val shouldReconfigure = statusSnapshot.state == PlusDiagnosticsState.CONNECTED ||
            statusSnapshot.state == PlusDiagnosticsState.CONNECTING

        // A live or starting tunnel is asked to pick up the new rules right away.
        if (shouldReconfigure) {
            // startService returns null when no matching service is found; that result or any
            // exception counts as not reconfigured, and the saved config stays as it is.
            val reconfigured = runCatching {
                startService(
                    Intent(this, PlusVpnService::class.java)
                        .setAction(PlusVpnServicePolicy.ACTION_RECONFIGURE),
                ) != null
            }.getOrDefault(false)
            Toast.makeText(
                this,
                if (reconfigured) "Сохранено. VPN обновляет подключение." else "Сохранено, но VPN не удалось обновить автоматически.",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            Toast.makeText(this, "Сохранено. Правила применятся при подключении.", Toast.LENGTH_LONG).show()
        }
        return true
    }

    private fun editDomains() {
        // Loads a fresh config and pre-fills the editor with one suffix per line.
        val config = store.load()
        val input = EditText(this).apply {
            isSingleLine = false
            minLines = 7
            maxLines = 14
            setText(config.protectedSuffixes.joinToString("\n"))
            hint = "youtube.com\nt.me\ninstagram.com"
            // Multi-line text with suggestions turned off, so domain names are not autocorrected.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Сайты через VPN")
            .setMessage("По одному домену в строке. Поддомены включаются автоматически.")
            .setView(input)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить", null)
            .create()
        // The positive button is rebound so the dialog stays open when the list is invalid.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                runCatching {
                    // If parseText throws, the field shows an error and the dialog stays open. If
                    // parsing works but saving fails, persistAndApply has already shown its
                    // message and the dialog also stays open, so the typed list is kept.
                    PlusSmartDomainRules.parseText(input.text.toString())
                }.onSuccess { suffixes ->
                    if (persistAndApply(config.copy(protectedSuffixes = suffixes))) {
                        dialog.dismiss()
                    }
                }.onFailure {
                    input.error = "Укажи домены без https:// и путей, например t.me"
                    Toast.makeText(this, "Проверь список доменов", Toast.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }
}
