/*
 * Builds the main VPN screen in code, keeps it in step with a shared diagnostics store, and starts
 * or stops the tunnel service. Views are created once in onCreate and held in fields. renderStatus
 * reads a snapshot from PlusDiagnosticsStore.current, maps it through
 * PlusStatusPresentationMapper, and rewrites every text, colour and panel row. While the activity
 * is resumed, a main-looper handler repeats that render every STATUS_REFRESH_MS. The primary
 * button picks stop or connect from the current state, and connecting goes through the system VPN
 * consent flow, whose answer arrives in onActivityResult.
 */
package org.alredex.vpn.plus

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var statusPill: TextView
    private lateinit var heroValue: TextView
    private lateinit var statusText: TextView
    private lateinit var errorText: TextView
    private lateinit var primaryActionButton: TextView
    private lateinit var detailsPanel: LinearLayout
    private lateinit var technicalPanel: LinearLayout
    private lateinit var terminalHero: View
    /**
     * Bound to the main looper, so the periodic render runs on the UI thread and may touch views
     * directly.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every render, so the chain keeps going until onPause removes it.
     * Because onResume posts and onPause removes, only one chain is pending at a time.
     */
    private val refreshStatus = object : Runnable {
        override fun run() {
            renderStatus()
            refreshHandler.postDelayed(this, STATUS_REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = PlusUiKit.screenRoot(LinearLayout(this))
        // Height 0 with weight 1 makes the scroll area take whatever height the bottom navigation,
        // added to root later, leaves free.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }
        val content = PlusUiKit.contentColumn(root)
        scroll.addView(content)
        root.addView(scroll)

        content.addView(PlusUiKit.brandHeader(content, "Tosha VPN Plus"))
        terminalHero = PlusUiKit.terminalHero(content)
        content.addView(terminalHero)
        heroValue = PlusUiKit.heroStatus(content, "")
        content.addView(heroValue)
        statusPill = PlusUiKit.statusPill(content, "", PlusStatusTone.MUTED)
        content.addView(statusPill)
        statusText = TextView(this).apply {
            textSize = PlusTheme.TYPE_BODY
            setTextColor(PlusTheme.COLOR_MUTED)
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // SPACE_SECTION is in dp and is turned into pixels with the screen density. For
                // example, its 18 dp at density 2.75 give 49.5, which toInt truncates to 49 px.
                bottomMargin = (PlusTheme.SPACE_SECTION * resources.displayMetrics.density).toInt()
            }
        }
        errorText = TextView(this).apply {
            textSize = PlusTheme.TYPE_CAPTION
            setTextColor(PlusTheme.COLOR_MUTED)
            includeFontPadding = false
        }
        content.addView(statusText)
        content.addView(errorText)

        primaryActionButton = PlusUiKit.primaryButton(content, "Подключить") {
            toggleTunnel()
        }
        content.addView(primaryActionButton)
        content.addView(PlusUiKit.secondaryButton(content, "Диагностика и отчёт") {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        })

        content.addView(PlusUiKit.sectionLabel(content, "Подключение"))
        detailsPanel = PlusUiKit.panel(content)
        content.addView(detailsPanel)

        content.addView(PlusUiKit.sectionLabel(content, "Технические данные"))
        technicalPanel = PlusUiKit.panel(content)
        content.addView(technicalPanel)

        // The VPN entry has an empty action because this screen is already the one shown.
        root.addView(PlusUiKit.bottomNavigation(root, listOf(
            "VPN" to {},
            "Проверка" to { startActivity(Intent(this, DiagnosticsActivity::class.java)) },
            "Настройки" to { startActivity(Intent(this, SettingsActivity::class.java)) }
        ), 0))

        setContentView(root)
        // The first render fills the fields right after the views exist, before onResume starts
        // the repeating refresh.
        renderStatus()
    }

    override fun onResume() {
        super.onResume()
        refreshHandler.post(refreshStatus)
    }

    override fun onPause() {
        // Removing the callback before super stops the renders while the screen is not in the
        // foreground.
        refreshHandler.removeCallbacks(refreshStatus)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code VPN_PERMISSION_REQUEST is handled here. Any result other than
        // RESULT_OK, including a cancelled consent dialog, is recorded as a failure.
        if (requestCode == VPN_PERMISSION_REQUEST && resultCode == RESULT_OK) {
            startPlusTunnel()
        } else if (requestCode == VPN_PERMISSION_REQUEST) {
            PlusDiagnosticsStore.current.failed("Доступ к VPN не выдан")
            renderStatus()
        }
    }

    private fun toggleTunnel() {
        // CONNECTING counts as active, so a tap during a connection attempt stops it. Every state
        // not listed leaves the button with no effect.
        when (PlusDiagnosticsStore.current.snapshot().state) {
            PlusDiagnosticsState.CONNECTING,
            PlusDiagnosticsState.CONNECTED -> {
                startService(Intent(this, PlusVpnService::class.java).setAction(PlusVpnServicePolicy.ACTION_STOP))
                // The store is marked disconnected at once, without waiting for the service, so
                // the render that follows already shows the stopped state.
                PlusDiagnosticsStore.current.disconnected()
                renderStatus()
            }
            PlusDiagnosticsState.DISCONNECTED -> requestVpnPermission()
            else -> Unit
        }
    }

    private fun requestVpnPermission() {
        // prepare returns null when consent was already given, and then the tunnel starts without
        // showing the system dialog.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) {
            startPlusTunnel()
        } else {
            startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST)
        }
    }

    private fun startPlusTunnel() {
        // Connecting is recorded before the service starts, so the renderStatus call at the end
        // already shows the connecting state.
        PlusDiagnosticsStore.current.connecting()
        val intent = Intent(this, PlusVpnService::class.java).setAction(PlusVpnServicePolicy.ACTION_START)
        // On Android 8.0 and later startForegroundService is used, and that requires the service
        // to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        renderStatus()
    }

    private fun renderStatus() {
        val diagnostics = PlusDiagnosticsStore.current.snapshot()
        val presentation = PlusStatusPresentationMapper.from(diagnostics)
        heroValue.text = presentation.title
        statusText.text = presentation.message
        PlusUiKit.updateTerminalHero(
            terminalHero,
            presentation.terminalStatus,
            presentation.terminalTunnel
        )
        statusPill.text = presentation.pill
        statusPill.visibility = if (presentation.showPill) View.VISIBLE else View.GONE
        val tone = PlusUiKit.toneColor(presentation.tone)
        statusPill.setTextColor(tone)
        statusPill.background = pillBackground(tone)
        primaryActionButton.text = presentation.primaryAction
        // An empty string clears an error left over from an earlier render.
        errorText.text = diagnostics.lastError?.let { "Последняя ошибка: $it" } ?: ""
        errorText.setTextColor(if (diagnostics.lastError == null) PlusTheme.COLOR_MUTED else PlusTheme.COLOR_DANGER)

        // Both panels are emptied and rebuilt on every render, so their rows are recreated about
        // twice a second while the screen is visible.
        detailsPanel.removeAllViews()
        detailsPanel.addView(PlusUiKit.fieldRow(detailsPanel, "Состояние", presentation.title))
        diagnostics.lastReportEvidence?.let { evidence ->
            detailsPanel.addView(PlusUiKit.fieldRow(detailsPanel, "Отчёт", evidence))
        }
        diagnostics.directControls.forEach { evidence ->
            detailsPanel.addView(PlusUiKit.fieldRow(detailsPanel, evidence.service, evidence.expectedPath))
        }

        // The stores are reloaded on every render, so changes made in SettingsActivity show up
        // here after returning, with no extra signalling.
        val selectedLocation = PlusLocationStore(this).load()
        val appSplit = PlusAppSplitStore(this).load()
        val reconnectProfile = PlusReconnectProfileStore(this).load()

        technicalPanel.removeAllViews()
        technicalPanel.addView(PlusUiKit.fieldRow(technicalPanel, "Протокол", "tosha-tls"))
        technicalPanel.addView(PlusUiKit.fieldRow(technicalPanel, "Локация", selectedLocation.label))
        // The server row is added only when displayName returns a non-null name.
        PlusLocationSelection.displayName(diagnostics.selectedEndpointLabel)?.let { server ->
            technicalPanel.addView(PlusUiKit.fieldRow(technicalPanel, "Сервер", server))
        }
        technicalPanel.addView(PlusUiKit.fieldRow(technicalPanel, "Приложения", appSplit.mode.label))
        technicalPanel.addView(PlusUiKit.fieldRow(technicalPanel, "Выбрано приложений", appSplit.selectedPackages.size.toString()))
        technicalPanel.addView(PlusUiKit.fieldRow(technicalPanel, "Переподключение", reconnectProfile.label))
        technicalPanel.addView(PlusUiKit.fieldRow(
            technicalPanel,
            "Прямой доступ",
            PlusDirectControlContract.required.joinToString(", ") { it.service }
        ))
    }

    // Translucent fill of the tone color with a solid outline.
    private fun pillBackground(color: Int): GradientDrawable =
        GradientDrawable().apply {
            // The colour's RGB bits are kept and its alpha is replaced with 0x22, which is 34 of
            // 255, about 13 percent. For example, 0xFF4CAF50 becomes 0x224CAF50.
            setColor((color and 0x00FFFFFF) or 0x22000000)
            cornerRadius = PlusTheme.RADIUS_PILL
            setStroke(1, color)
        }

    private companion object {
        /**
         * The same code is sent with the consent intent and checked in onActivityResult, so
         * results of other requests are ignored.
         */
        const val VPN_PERMISSION_REQUEST = 47
        /**
         * Interval in milliseconds between the repeated renders.
         */
        const val STATUS_REFRESH_MS = 500L
    }
}
