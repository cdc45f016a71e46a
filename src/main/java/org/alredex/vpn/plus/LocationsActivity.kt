/*
 * Builds a screen in code that shows the saved location, offers buttons for the selectable ones,
 * and lists two blocked routes as fixed rows. onCreate assembles the view tree once and keeps
 * references to the two panels and the hint. render rebuilds their contents from PlusLocationStore
 * and the diagnostics snapshot, on create, on resume and after each tap. A tap saves the location,
 * reports it to diagnostics and redraws, so the check mark and hint follow the latest choice.
 */
package org.alredex.vpn.plus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Plus-owned locations screen.
 *
 * It stores the selected location preference and offers only the selectable
 * locations; routes unavailable in Plus are listed separately and cannot be chosen.
 */
class LocationsActivity : Activity() {
    /**
     * Created on first use in render, once the activity exists and can serve as the store's
     * context.
     */
    private val store by lazy { PlusLocationStore(this) }

    /**
     * Assigned in onCreate before render first runs; render reads all three, so calling it earlier
     * would throw.
     */
    private lateinit var currentPanel: LinearLayout
    private lateinit var optionsPanel: LinearLayout
    private lateinit var applyHint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = PlusUiKit.screenRoot(LinearLayout(this))
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            // Zero height with weight 1 makes the scroll area take whatever height remains above
            // the bottom navigation added to root afterwards.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        val content = PlusUiKit.contentColumn(root)
        scroll.addView(content)
        root.addView(scroll)

        content.addView(PlusUiKit.brandHeader(content, "Tosha VPN Plus"))
        content.addView(PlusUiKit.heroStatus(content, "Локация сервера"))

        TextView(this).apply {
            text = "Выберите защищённый маршрут. Plus использует только проверенные WSS-цели; небезопасные старые маршруты не возвращаются."
            setTextSize(PlusTheme.TYPE_BODY)
            setTextColor(PlusTheme.COLOR_MUTED)
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(PlusTheme.SPACE_SECTION)
            }
        }.also { content.addView(it) }

        content.addView(PlusUiKit.sectionLabel(content, "Текущий выбор"))
        currentPanel = PlusUiKit.panel(content)
        content.addView(currentPanel)

        applyHint = TextView(this).apply {
            setTextSize(PlusTheme.TYPE_CAPTION)
            setTextColor(PlusTheme.COLOR_MUTED)
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(PlusTheme.SPACE_SECTION)
            }
        }.also { content.addView(it) }

        content.addView(PlusUiKit.sectionLabel(content, "Доступные маршруты"))
        optionsPanel = PlusUiKit.panel(content)
        content.addView(optionsPanel)

        content.addView(PlusUiKit.sectionLabel(content, "Недоступно в защищённом Plus"))
        val unavailable = PlusUiKit.panel(content).apply {
            addView(PlusUiKit.fieldRow(this, "Нидерланды", "origin не прошёл gate"))
            addView(PlusUiKit.fieldRow(this, "Финляндия", "нужен WSS endpoint"))
            TextView(context).apply {
                text = "Эти маршруты вернутся в выбор только после отдельной проверки защищённого WSS-доступа. Старые ws:// fallback-маршруты не возвращаем."
                setTextSize(PlusTheme.TYPE_CAPTION)
                setTextColor(PlusTheme.COLOR_MUTED)
                includeFontPadding = false
            }.also { addView(it) }
        }
        content.addView(unavailable)

        // selectedIndex 2 highlights the third entry, "Настройки", on this screen.
        root.addView(PlusUiKit.bottomNavigation(root, listOf(
            "VPN" to { _: View -> openMain() },
            "Проверка" to { _: View -> startActivity(Intent(this, DiagnosticsActivity::class.java)) },
            "Настройки" to { _: View -> openSettings() }
        ), selectedIndex = 2))

        setContentView(root)
        // onResume also runs right after onCreate, so a fresh launch renders twice; the
        // removeAllViews calls in render keep rows from doubling.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on every resume picks up a location or connection state changed while another
        // screen was in front.
        render()
    }

    private fun render() {
        val selected = store.load()
        currentPanel.removeAllViews()
        currentPanel.addView(PlusUiKit.fieldRow(currentPanel, "Локация", selected.label))
        // Maps the stored choice to the route text shown under it; AUTO is described as pinned
        // Cloudflare followed by DNS.
        val route = when (selected) {
            PlusLocation.AUTO -> "Cloudflare · pinned → DNS"
            PlusLocation.NETHERLANDS -> "NL origin"
            PlusLocation.CLOUDFLARE -> "Cloudflare"
        }
        currentPanel.addView(PlusUiKit.fieldRow(currentPanel, "Маршрут", route))
        // Any state other than DISCONNECTED, including transitional ones, counts as a live
        // session, so the hint says the change waits for a reconnect.
        applyHint.text = if (PlusDiagnosticsStore.current.snapshot().state != PlusDiagnosticsState.DISCONNECTED) {
            "Изменение сохранено и применится после переподключения."
        } else {
            "Выбор сохранится и будет использован при следующем подключении."
        }

        optionsPanel.removeAllViews()
        PlusLocationSelection.selectableLocations.forEach { location ->
            val marker = if (location == selected) "✓ ${location.label}" else location.label
            optionsPanel.addView(PlusUiKit.secondaryButton(optionsPanel, marker) {
                // Saved before render so that store.load returns the new choice and the redraw
                // moves the mark.
                store.save(location)
                PlusDiagnosticsStore.current.locationSelected(location)
                render()
            })
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ))
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ))
    }

    /**
     * Converts dp to pixels and truncates: 10 dp at density 1.5 gives 15, and 16 dp at 2.75 gives
     * 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
