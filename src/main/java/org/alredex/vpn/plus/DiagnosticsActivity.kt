/*
 * Builds a scrollable diagnostics screen in code and keeps its state panel in step with the shared
 * diagnostics store. onCreate assembles the fixed layout once and keeps references to the state
 * panel and report button. render then clears and refills the panel from a fresh snapshot, fleet
 * health, telemetry status and the saved app-split and reconnect settings, and it runs on creation
 * and on every resume. Sharing a report first asks for a symptom, wraps the report build between
 * the store's start and completion calls, re-renders, and then hands the text to the system share
 * chooser.
 */
package org.alredex.vpn.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class DiagnosticsActivity : Activity() {
    /**
     * Both fields are assigned in onCreate before the first render, and render and shareReport
     * rely on them being set.
     */
    private lateinit var statePanel: LinearLayout
    private lateinit var reportButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = PlusUiKit.screenRoot(LinearLayout(this))
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            // Zero height with weight 1 lets the scroll view fill the space left above the bottom
            // navigation, which is added to the same root later.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
        }
        val content = PlusUiKit.contentColumn(root)
        // The column lives inside the scroll view, so only the content scrolls while the bottom
        // navigation stays outside it.
        scroll.addView(content)
        root.addView(scroll)
        content.addView(PlusUiKit.brandHeader(content, "Tosha VPN Plus"))
        content.addView(PlusUiKit.heroStatus(content, "Проверка соединения"))
        TextView(this).apply {
            text = "Состояние туннеля, последний результат и прямые контрольные маршруты — без скрытых изменений подключения."
            textSize = PlusTheme.TYPE_BODY
            setTextColor(PlusTheme.COLOR_MUTED)
            setIncludeFontPadding(false)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(PlusTheme.SPACE_SECTION) }
        }.also(content::addView)
        content.addView(PlusUiKit.sectionLabel(content, "Состояние"))
        statePanel = PlusUiKit.panel(content)
        content.addView(statePanel)
        reportButton = PlusUiKit.primaryButton(content, "Поделиться отчётом") {
            shareReport()
        }
        content.addView(reportButton)
        content.addView(PlusUiKit.sectionLabel(content, "Что проверяем"))
        PlusUiKit.panel(content).apply {
            addView(PlusUiKit.fieldRow(this, "VPN-контроль", "Telegram, YouTube"))
            // One row is added per entry of the static required list; the snapshot's own
            // directControls are rendered separately in render.
            PlusDirectControlContract.required.forEach { evidence ->
                addView(PlusUiKit.fieldRow(this, evidence.service, evidence.expectedPath))
            }
        }.also(content::addView)
        // This screen's own tab has an empty action, and the 1 passed with the list matches that
        // tab's position.
        root.addView(PlusUiKit.bottomNavigation(root, listOf(
            "VPN" to { openMain() },
            "Проверка" to {},
            "Настройки" to { startActivity(Intent(this, SettingsActivity::class.java)) },
        ), 1))
        setContentView(root)
        // This is the first fill of the panel; onResume renders again, so a fresh start fills it
        // twice.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Rendering on every resume picks up store and preference changes made while the screen
        // was in the background.
        render()
    }

    private fun shareReport() {
        // The tapped index maps straight back into this array, so the label list and the array
        // must keep the same order.
        val symptoms = PlusSupportSymptom.values()
        AlertDialog.Builder(this)
            .setTitle("Что не работает?")
            .setItems(symptoms.map { it.label }.toTypedArray()) { _, index ->
                val store = PlusDiagnosticsStore.current
                // startReport and completeReport bracket the build; if build throws,
                // completeReport is skipped and no chooser opens.
                store.startReport()
                val report = PlusSupportReport.build(
                    snapshot = store.snapshot(),
                    symptom = symptoms[index],
                    appVersion = BuildConfig.VERSION_NAME,
                    versionCode = BuildConfig.VERSION_CODE,
                    reconnectProfile = PlusReconnectProfileStore(this).load(),
                    appSplitMode = PlusAppSplitStore(this).load().mode,
                    nowMs = System.currentTimeMillis(),
                )
                store.completeReport()
                // Rendering after completion refreshes the panel, including the report row when
                // the snapshot has lastReportEvidence.
                render()
                // The chooser lets the user pick a target app each time, and the report travels as
                // plain text in EXTRA_TEXT.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Tosha VPN Plus — отчёт")
                    putExtra(Intent.EXTRA_TEXT, report)
                }, "Поделиться отчётом"))
            }.show()
    }

    private fun render() {
        val snapshot = PlusDiagnosticsStore.current.snapshot()
        val presentation = PlusStatusPresentationMapper.from(snapshot)
        // Clearing first keeps repeated renders from stacking duplicate rows.
        statePanel.removeAllViews()
        statePanel.addView(PlusUiKit.fieldRow(statePanel, "Состояние", presentation.title))
        val health = PlusFleetHealth.evaluate(snapshot, null, System.currentTimeMillis())
        statePanel.addView(PlusUiKit.fieldRow(statePanel, "Интернет через VPN", health.label))
        val telemetry = PlusFleetTelemetryStore(this).status()
        statePanel.addView(PlusUiKit.fieldRow(
            statePanel,
            "Локальная телеметрия",
            if (telemetry.optedIn) "Разрешена (${telemetry.pendingEvents} событий)" else "Выключена",
        ))
        statePanel.addView(PlusUiKit.fieldRow(statePanel, "Локация", snapshot.selectedLocation.label))
        // The server, last error, report and direct-control rows appear only when their values
        // exist, so the panel's length varies between renders.
        PlusLocationSelection.displayName(snapshot.selectedEndpointLabel)?.let {
            statePanel.addView(PlusUiKit.fieldRow(statePanel, "Сервер", it))
        }
        val split = PlusAppSplitStore(this).load()
        val recovery = PlusReconnectProfileStore(this).load()
        statePanel.addView(PlusUiKit.fieldRow(statePanel, "Приложения", split.mode.label))
        statePanel.addView(PlusUiKit.fieldRow(statePanel, "Выбрано приложений", split.selectedPackages.size.toString()))
        statePanel.addView(PlusUiKit.fieldRow(statePanel, "Переподключение", recovery.label))
        snapshot.lastError?.let {
            statePanel.addView(PlusUiKit.fieldRow(statePanel, "Последняя ошибка", it))
        }
        snapshot.lastReportEvidence?.let {
            statePanel.addView(PlusUiKit.fieldRow(statePanel, "Отчёт", it))
        }
        snapshot.directControls.forEach { evidence ->
            statePanel.addView(PlusUiKit.fieldRow(statePanel, evidence.service, evidence.expectedPath))
        }
        // The label is reset on every render to the same text set in onCreate.
        reportButton.text = "Поделиться отчётом"
    }

    private fun openMain() {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    /**
     * Converts dp to pixels with truncation: at density 2.75, a value of 12 becomes 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
