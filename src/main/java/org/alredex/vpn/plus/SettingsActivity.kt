/*
 * Shows the settings screen, built in code from PlusUiKit. onCreate puts a scroll area with six
 * labelled, empty panels above a bottom navigation bar, then render clears and refills each panel
 * from its store. Each button writes to its store and then re-renders everything or its own panel,
 * so the screen shows the stored values. The update and rollback panels instead draw from two
 * in-memory state fields, which the update manager moves forward through onUpdateState and
 * onRollbackState. The panels are assigned in onCreate before the first render, and that order is
 * required.
 */
package org.alredex.vpn.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Settings: location, smart routing, app split, reconnect profile, support telemetry, updates and
 * rollback. Every panel is rebuilt by render on create and resume, and after each change.
 */
class SettingsActivity : Activity() {
    /**
     * lazy creates the manager on first use from a click handler, when the activity already has
     * its context; one manager serves the activity's whole life.
     */
    private val updates by lazy { PlusUpdateManager(this) }
    /**
     * These are assigned in onCreate, and any render before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var routingPanel: LinearLayout
    private lateinit var appsPanel: LinearLayout
    private lateinit var reconnectPanel: LinearLayout
    private lateinit var fleetPanel: LinearLayout
    private lateinit var updatePanel: LinearLayout
    private lateinit var rollbackPanel: LinearLayout
    /**
     * Both states exist only in memory, so a new activity instance starts at Idle even if a
     * download finished before.
     */
    private var updateState: PlusUpdateState = PlusUpdateState.Idle
    private var rollbackState: PlusRollbackState = PlusRollbackState.Idle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = PlusUiKit.screenRoot(LinearLayout(this))
        // Zero height with weight 1 leaves the bottom navigation visible below the scroll area.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        // The column takes root only for its context and density; it goes inside the scroll view,
        // not directly into root.
        val content = PlusUiKit.contentColumn(root)
        scroll.addView(content)
        root.addView(scroll)
        content.addView(PlusUiKit.brandHeader(content, "Tosha VPN Plus"))
        content.addView(PlusUiKit.heroStatus(content, "Настройки"))
        routingPanel = section(content, "Маршрут")
        appsPanel = section(content, "Приложения")
        reconnectPanel = section(content, "Переподключение")
        fleetPanel = section(content, "Поддержка и телеметрия")
        updatePanel = section(content, "Обновления")
        rollbackPanel = section(content, "Откат")
        // Index 2 marks the Настройки entry as selected, and its action does nothing because this
        // screen is already open.
        root.addView(PlusUiKit.bottomNavigation(root, listOf(
            "VPN" to { openMain() },
            "Проверка" to { startActivity(Intent(this, DiagnosticsActivity::class.java)) },
            "Настройки" to NoOpViewListener,
        ), 2))
        setContentView(root)
        // Runs after every panel field is assigned; onResume renders again, so the panels are
        // filled twice on first start.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Re-rendering on resume shows changes made in other screens, such as a location or
        // smart-routing choice, when the user comes back.
        render()
    }

    /**
     * Called by the update manager from its worker thread, so views are touched on the UI thread.
     */
    fun onUpdateState(state: PlusUpdateState) {
        runOnUiThread {
            // A callback can arrive after the activity started finishing, so its views are not
            // touched then.
            if (isFinishing || isDestroyed) return@runOnUiThread
            updateState = state
            renderUpdates()
        }
    }

    /**
     * This takes the same path as onUpdateState for rollback states. The install button also calls
     * it directly with the installer's result.
     */
    fun onRollbackState(state: PlusRollbackState) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            rollbackState = state
            renderRollback()
        }
    }

    /**
     * The panels are refilled top to bottom, and each one reloads its store, so no value is cached
     * between renders.
     */
    private fun render() {
        renderRouting()
        renderApps()
        renderReconnect()
        renderFleetTelemetry()
        renderUpdates()
        renderRollback()
    }

    private fun renderRouting() {
        routingPanel.removeAllViews()
        routingPanel.addView(PlusUiKit.fieldRow(routingPanel, "Локация", PlusLocationStore(this).load().label))
        routingPanel.addView(PlusUiKit.secondaryButton(routingPanel, "Выбрать локацию") {
            startActivity(Intent(this, LocationsActivity::class.java))
        })
        val smart = PlusSmartRoutingStore(this).load()
        routingPanel.addView(PlusUiKit.fieldRow(routingPanel, "Умная маршрутизация", if (smart.enabled) "Включена" else "Выключена"))
        routingPanel.addView(PlusUiKit.secondaryButton(routingPanel, "Умная маршрутизация") {
            startActivity(Intent(this, SmartRoutingActivity::class.java))
        })
    }

    private fun renderApps() {
        val store = PlusAppSplitStore(this)
        val config = store.load()
        appsPanel.removeAllViews()
        // Each mode gets a button, and the current one is marked with a check. A tap saves only
        // the new mode, keeps the selected packages and re-renders.
        PlusAppSplitMode.values().forEach { mode ->
            val marker = if (mode == config.mode) "✓ ${mode.label}" else mode.label
            appsPanel.addView(PlusUiKit.secondaryButton(appsPanel, marker) {
                store.save(config.copy(mode = mode))
                render()
            })
            appsPanel.addView(caption(mode.detail))
        }
        // Counts saved packages, including any that are no longer installed.
        appsPanel.addView(PlusUiKit.fieldRow(appsPanel, "Выбрано приложений", config.selectedPackages.size.toString()))
        appsPanel.addView(PlusUiKit.secondaryButton(appsPanel, "Выбрать приложения") { chooseApps() })
    }

    private fun chooseApps() {
        val store = PlusAppSplitStore(this)
        val apps = installedApps()
        // Starts from the saved set, so saved packages the dialog never lists, such as uninstalled
        // apps, stay in the set when it is saved.
        val chosen = store.load().selectedPackages.toMutableSet()
        AlertDialog.Builder(this)
            .setTitle("Приложения")
            .setMultiChoiceItems(
                apps.map { it.label }.toTypedArray(),
                apps.map { it.packageName in chosen }.toBooleanArray(),
            ) { _, index, checked ->
                if (checked) chosen.add(apps[index].packageName) else chosen.remove(apps[index].packageName)
            }
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить") { _, _ ->
                store.save(store.load().copy(selectedPackages = chosen))
                render()
            }
            .show()
    }

    /**
     * Launchable apps, one entry per package, without this app.
     */
    private fun installedApps(): List<PlusInstalledApp> =
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { PlusInstalledApp(it.activityInfo.packageName, it.loadLabel(packageManager).toString()) }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .sortedBy { it.label }

    private fun renderReconnect() {
        val store = PlusReconnectProfileStore(this)
        val profile = store.load()
        // The mapper supplies every text on this panel. next gives the profile the button switches
        // to, so repeated taps step through the profiles.
        val presentation = PlusReconnectProfilePresentationMapper.from(profile)
        reconnectPanel.removeAllViews()
        reconnectPanel.addView(PlusUiKit.fieldRow(reconnectPanel, "Профиль", presentation.label))
        reconnectPanel.addView(PlusUiKit.fieldRow(reconnectPanel, "Первая пауза", presentation.initialDelay))
        reconnectPanel.addView(PlusUiKit.fieldRow(reconnectPanel, "Самая долгая пауза", presentation.maxDelay))
        reconnectPanel.addView(PlusUiKit.fieldRow(reconnectPanel, "Стабильное окно", presentation.stableWindow))
        reconnectPanel.addView(PlusUiKit.secondaryButton(reconnectPanel, presentation.switchAction) {
            store.save(PlusReconnectProfilePresentationMapper.next(profile))
            render()
        })
    }

    /**
     * Which buttons appear depends on two flags. Not opted in shows the opt-in button. Opted in
     * without credentials shows the enrol button. Opted in with credentials shows neither.
     */
    fun renderFleetTelemetry() {
        val telemetry = PlusFleetTelemetryStore(this).status()
        val credentials = PlusFleetCredentialStore(this)
        fleetPanel.removeAllViews()
        fleetPanel.addView(PlusUiKit.fieldRow(
            fleetPanel,
            "Локальная телеметрия",
            if (telemetry.optedIn) "Разрешена (${telemetry.pendingEvents} событий)" else "Выключена",
        ))
        // isEnrolled is false while a deletion is pending, so a queued deletion reads as not
        // connected even though credentials remain.
        fleetPanel.addView(PlusUiKit.fieldRow(fleetPanel, "Поддержка", if (credentials.isEnrolled) "Подключена" else "Не подключена"))
        if (!telemetry.optedIn) {
            fleetPanel.addView(PlusUiKit.secondaryButton(fleetPanel, "Разрешить телеметрию") {
                PlusFleetTelemetryStore(this).optIn()
                renderFleetTelemetry()
            })
        } else if (!credentials.hasCredentials()) {
            fleetPanel.addView(PlusUiKit.secondaryButton(fleetPanel, "Подключить поддержку") { askInvitation() })
        }
        // hasCredentials ignores the pending-deletion flag, so Выключить stays available while
        // stored credentials exist, even if the status line reads Не подключена.
        if (telemetry.optedIn || credentials.hasCredentials()) {
            fleetPanel.addView(PlusUiKit.secondaryButton(fleetPanel, "Выключить") {
                PlusFleetDelivery.revoke(this)
                renderFleetTelemetry()
            })
        }
    }

    private fun askInvitation() {
        val input = EditText(this).apply { hint = "Код приглашения" }
        AlertDialog.Builder(this)
            .setTitle("Подключить поддержку")
            .setView(input)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Подключить") { _, _ ->
                PlusFleetDelivery.enroll(this, input.text.toString().trim(), FleetConnectCallback(this))
            }
            .show()
    }

    private fun renderUpdates() {
        updatePanel.removeAllViews()
        updatePanel.addView(PlusUiKit.fieldRow(updatePanel, "Версия", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"))
        // Each state maps to a status text and a busy flag. The when has no else, so a new update
        // state needs a branch here.
        val (status, busy) = when (val state = updateState) {
            PlusUpdateState.Idle -> "Не проверялось" to false
            PlusUpdateState.Checking -> "Проверяем…" to true
            PlusUpdateState.UpToDate -> "Установлена последняя версия" to false
            PlusUpdateState.PermissionRequired -> "Разрешите установку и нажмите ещё раз" to false
            is PlusUpdateState.Available -> "Доступна ${state.manifest.versionName}" to false
            PlusUpdateState.Downloading -> "Скачиваем…" to true
            PlusUpdateState.Verifying -> "Проверяем APK…" to true
            is PlusUpdateState.ReadyToInstall -> "Готово к установке" to false
            is PlusUpdateState.Error -> state.message to false
        }
        updatePanel.addView(PlusUiKit.fieldRow(updatePanel, "Обновление", status))
        // The state is copied into a local value so the when can smart-cast it, and each click
        // handler captures the state that was drawn.
        val state = updateState
        updatePanel.addView(when (state) {
            is PlusUpdateState.Available -> PlusUiKit.primaryButton(updatePanel, "Скачать ${state.manifest.versionName}") {
                updates.download(state.manifest, DownloadUpdateRef(this))
            }
            is PlusUpdateState.ReadyToInstall -> PlusUiKit.primaryButton(updatePanel, "Установить") {
                // launchInstaller returns the next state directly, and passing it through
                // onUpdateState re-renders this panel with it.
                onUpdateState(updates.launchInstaller(state.file))
            }
            else -> PlusUiKit.secondaryButton(updatePanel, "Проверить обновления") {
                updates.check(CheckUpdatesRef(this))
            }.apply { isEnabled = !busy }
        })
    }

    private fun renderRollback() {
        rollbackPanel.removeAllViews()
        // This mirrors the update panel with rollback states, including disabling the check button
        // during Checking, Downloading and Verifying.
        val (status, busy) = when (val state = rollbackState) {
            PlusRollbackState.Idle -> "Не проверялось" to false
            PlusRollbackState.Checking -> "Проверяем…" to true
            PlusRollbackState.Unavailable -> "Откат недоступен" to false
            is PlusRollbackState.Available -> "Доступен: ${state.rollback.label}" to false
            PlusRollbackState.Downloading -> "Скачиваем…" to true
            PlusRollbackState.Verifying -> "Проверяем APK…" to true
            is PlusRollbackState.ReadyToInstall -> "Готово к установке" to false
            PlusRollbackState.PermissionRequired -> "Разрешите установку и нажмите ещё раз" to false
            is PlusRollbackState.Error -> state.message to false
        }
        rollbackPanel.addView(PlusUiKit.fieldRow(rollbackPanel, "Откат", status))
        val state = rollbackState
        rollbackPanel.addView(when (state) {
            is PlusRollbackState.Available -> PlusUiKit.primaryButton(rollbackPanel, "Откатить: ${state.rollback.label}") {
                confirmRollback(state.rollback)
            }
            is PlusRollbackState.ReadyToInstall -> PlusUiKit.primaryButton(rollbackPanel, "Установить откат") {
                // The installer speaks update states. A permission request or an error becomes the
                // rollback equivalent, and any other result keeps ReadyToInstall so the install
                // button stays.
                onRollbackState(when (val result = updates.launchInstaller(state.file)) {
                    PlusUpdateState.PermissionRequired -> PlusRollbackState.PermissionRequired
                    is PlusUpdateState.Error -> PlusRollbackState.Error(result.message)
                    else -> state
                })
            }
            else -> PlusUiKit.secondaryButton(rollbackPanel, "Проверить откат") {
                updates.checkRollback(CheckRollbackRef(this))
            }.apply { isEnabled = !busy }
        })
    }

    private fun confirmRollback(rollback: PlusRollbackApk) {
        AlertDialog.Builder(this)
            .setTitle("Откатить приложение?")
            .setMessage("Будет скачана и проверена версия «${rollback.label}».")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Откатить") { _, _ ->
                updates.downloadRollback(rollback, ConfirmRollbackRef(this))
            }
            .show()
    }

    /**
     * The label and the panel are added to the column in this order, and the empty panel is
     * returned so a render method can fill it later.
     */
    private fun section(content: LinearLayout, title: String): LinearLayout {
        content.addView(PlusUiKit.sectionLabel(content, title))
        return PlusUiKit.panel(content).also(content::addView)
    }

    private fun caption(value: String): TextView = TextView(this).apply {
        text = value
        textSize = PlusTheme.TYPE_CAPTION
        setTextColor(PlusTheme.COLOR_MUTED)
        includeFontPadding = false
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(PlusTheme.SPACE_ITEM) }
    }

    private fun openMain() {
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is reused, and the
        // activities above it, this one included, are finished.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ))
    }

    /**
     * Truncates toward zero, like PlusUiKit's dp. For example, 12 dp at density 2.625 gives 31.5,
     * which becomes 31 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
