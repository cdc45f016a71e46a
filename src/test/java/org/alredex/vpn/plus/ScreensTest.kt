/*
 * Drives the diagnostics, locations, smart routing and main screens as Robolectric activities.
 * Stores are seeded, buttons are tapped by their text and dialogs are answered, then results are
 * read back from the stores and from the rendered views. Rows are found as two-view LinearLayouts
 * whose first text is the label, so checks depend on labels rather than view ids. The diagnostics
 * store is process-wide and reset before each test; the other stores are built on the test's
 * application.
 */
package org.alredex.vpn.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val diagnostics = PlusDiagnosticsStore.current
    private val smart by lazy { PlusSmartRoutingStore(app) }

    @Before
    fun resetDiagnostics() {
        // One store per process: connected() clears the last error, then a plain disconnect.
        diagnostics.connected()
        diagnostics.disconnected()
        // The location goes back to automatic so the location rows start from the same value in
        // every test.
        diagnostics.locationSelected(PlusLocation.AUTO)
    }

    @Test
    fun diagnosticsPanelShowsStateHealthAndSettingsAndFollowsChanges() {
        // The split mode, one selected package, the patient profile and a failure are seeded
        // before the screen is built, so its first render shows them.
        PlusAppSplitStore(app).save(PlusAppSplitConfig(PlusAppSplitMode.BYPASS_SELECTED, setOf("com.example.app")))
        PlusReconnectProfileStore(app).save(PlusReconnectProfile.PATIENT)
        diagnostics.failed("Доступ к VPN не выдан")
        val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup()
        val root = screen.get().window.decorView
        assertEquals("Ошибка подключения", row(root, "Состояние"))
        assertEquals("С перебоями", row(root, "Интернет через VPN"))
        assertEquals("Выключена", row(root, "Локальная телеметрия"))
        assertEquals("Авто", row(root, "Локация"))
        assertEquals("Мимо VPN", row(root, "Приложения"))
        assertEquals("1", row(root, "Выбрано приложений"))
        assertEquals("Терпеливо", row(root, "Переподключение"))
        assertEquals("Доступ к VPN не выдан", row(root, "Последняя ошибка"))

        // Changes made after the first render appear only after pause and resume re-read the
        // stores; the last-error row then disappears rather than showing empty text.
        diagnostics.connected()
        PlusFleetTelemetryStore(app).optIn()
        screen.pause().resume()
        assertEquals("VPN подключён", row(root, "Состояние"))
        assertEquals("Не проверено", row(root, "Интернет через VPN"))
        assertEquals("Разрешена (0 событий)", row(root, "Локальная телеметрия"))
        assertFalse(shows(root, "Последняя ошибка"))
    }

    @Test
    fun sharedReportIsTheSupportReportForTheChosenSymptom() {
        diagnostics.cancelReport()
        val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        tap(screen.window.decorView, "Поделиться отчётом")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog lists each symptom label in enum order, so clicking by ordinal picks the
        // intended symptom.
        assertEquals(PlusSupportSymptom.values().map { it.label }, shadowOf(dialog).items.map { it.toString() })
        val symptom = PlusSupportSymptom.TELEGRAM
        shadowOf(dialog).clickOnItem(symptom.ordinal)
        idle()

        // Sharing goes through a chooser wrapping an ACTION_SEND intent whose text is the report.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(symptom.label))
        // The creation time is read back from the text so the expected report can be rebuilt with
        // the same timestamp; the profile and split mode passed are those in effect when this test
        // saves neither.
        val now = Regex("Создан: (\\d+)").find(text)!!.groupValues[1].toLong()
        val expected = PlusSupportReport.build(
            diagnostics.snapshot(), symptom, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
            PlusReconnectProfile.BALANCED, PlusAppSplitMode.AUTO, now,
        )
        assertEquals(expected, text)
        assertEquals("Отчёт готов", row(screen.window.decorView, "Отчёт"))
    }

    @Test
    fun choosingCloudflareIsSavedAndShownHereAndOnTheMainScreen() {
        val screen = Robolectric.buildActivity(LocationsActivity::class.java).setup()
        val root = screen.get().window.decorView
        // While not connected, the hint says the choice applies on the next connection.
        assertTrue(shows(root, "Выбор сохранится и будет использован при следующем подключении."))
        // Tapping the location saves it both in its store and in diagnostics, marks it with a
        // check, and updates the location and route rows.
        tap(root, "Cloudflare")
        assertEquals(PlusLocation.CLOUDFLARE, PlusLocationStore(app).load())
        assertEquals(PlusLocation.CLOUDFLARE, diagnostics.snapshot().selectedLocation)
        assertTrue(shows(root, "✓ Cloudflare") && shows(root, "Авто"))
        assertEquals("Cloudflare", row(root, "Локация"))
        assertEquals("Cloudflare", row(root, "Маршрут"))

        // Once the tunnel is connecting, resume switches to the apply-after-reconnect hint, and
        // the main screen shows the same saved location.
        diagnostics.connecting()
        screen.pause().resume()
        assertTrue(shows(root, "Изменение сохранено и применится после переподключения."))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Cloudflare", row(main.window.decorView, "Локация"))
    }

    @Test
    fun togglingServicesSavesTheirSitesAndReconfiguresAStartingTunnel() {
        val root = Robolectric.buildActivity(SmartRoutingActivity::class.java).setup().get().window.decorView
        // Destructuring takes the two matching services in list order; the expected sets come from
        // the same toggle the screen uses, and the first toggle must change the set for the test
        // to mean anything.
        val (first, second) = PlusSmartServiceRules.services.filter { it.label in setOf("Telegram", "YouTube") }
        val before = smart.load().protectedSuffixes
        val afterFirst = PlusSmartServiceRules.toggle(before, first)
        val afterBoth = PlusSmartServiceRules.toggle(afterFirst, second)
        assertNotEquals(before, afterFirst)
        // A starting tunnel is what makes a save also send RECONFIGURE to the service.
        diagnostics.connecting()

        tapService(root, first)
        assertEquals(afterFirst, smart.load().protectedSuffixes)
        val reconfigure = shadowOf(app).nextStartedService
        assertEquals("org.alredex.vpn.plus.RECONFIGURE", reconfigure.action)
        assertEquals(PlusVpnService::class.java.name, reconfigure.component!!.className)
        assertEquals("Сохранено. VPN обновляет подключение.", ShadowToast.getTextOfLatestToast())
        // The second tap must build on the first save, not on the suffixes of the first render.
        tapService(root, second)
        assertEquals(afterBoth, smart.load().protectedSuffixes)
        // The first service's marker is derived from the final set rather than assumed, so the
        // check holds whether or not the two services share sites; the markers are ✓ for on, ◐ for
        // partial and ○ for off.
        val marker = when (PlusSmartServiceRules.state(afterBoth, first)) {
            PlusSmartServiceRules.State.ON -> "✓"
            PlusSmartServiceRules.State.PARTIAL -> "◐"
            PlusSmartServiceRules.State.OFF -> "○"
        }
        assertTrue(shows(root, "$marker ${first.label}"))
        // The count row shows how many suffixes were saved.
        assertEquals(afterBoth.size.toString(), row(root, "Сайтов через VPN"))
    }

    @Test
    fun domainEditorRefusesUrlsAndSavesPlainDomains() {
        val root = Robolectric.buildActivity(SmartRoutingActivity::class.java).setup().get().window.decorView
        val before = smart.load().protectedSuffixes
        tap(root, "Добавить или изменить сайты")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = shadowOf(dialog).view as EditText

        // A URL is refused in place: the dialog stays open, the field shows an error and nothing
        // is saved.
        input.setText("https://t.me/x")
        tap(dialog.window!!.decorView, "Сохранить")
        assertTrue(dialog.isShowing)
        assertNotNull(input.error)
        assertEquals(before, smart.load().protectedSuffixes)

        // A plain domain is saved and closes the dialog, and the whole set becomes that one
        // domain, so the editor text replaces the list rather than adding to it.
        input.setText("example.org")
        tap(dialog.window!!.decorView, "Сохранить")
        assertFalse(dialog.isShowing)
        assertEquals(setOf("example.org"), smart.load().protectedSuffixes)
        assertEquals("1", row(root, "Сайтов через VPN"))
    }

    @Test
    fun switchingOffAndRestoringDefaultsAreSavedWithoutTouchingAnIdleTunnel() {
        // Starts enabled with one domain; the tunnel is idle after the @Before reset.
        smart.save(PlusSmartRoutingConfig(true, setOf("example.org")))
        val root = Robolectric.buildActivity(SmartRoutingActivity::class.java).setup().get().window.decorView

        tap(root, "Отключить умную маршрутизацию")
        tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Применить")
        // Disabling keeps the saved domains and flips the mode row and button text; while the
        // tunnel is idle it starts no service, and the toast says the rules apply on connection.
        assertEquals(PlusSmartRoutingConfig(false, setOf("example.org")), smart.load())
        assertEquals("Обычный", row(root, "Режим"))
        assertTrue(shows(root, "Включить умную маршрутизацию"))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Сохранено. Правила применятся при подключении.", ShadowToast.getTextOfLatestToast())

        tap(root, "Восстановить рекомендуемый список")
        tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Восстановить")
        // Restoring defaults replaces the domains but leaves smart routing off.
        assertEquals(PlusSmartRoutingConfig(false, PlusSmartDomainRules.defaults), smart.load())
    }

    /**
     * Drains posted main-thread work such as click and dialog handlers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Flattens the view tree depth-first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * An exact text match on any TextView, buttons included, since Button extends TextView.
     */
    private fun shows(root: View, text: String) = views(root).any { it is TextView && it.text.toString() == text }

    private fun tap(root: View, text: String) {
        idle()
        // single fails the test when no button, or more than one, has this text; idling before and
        // after lets pending UI work and the click's effects settle.
        views(root).filterIsInstance<Button>().single { it.text.toString() == text }.performClick()
        idle()
    }

    private fun tapService(root: View, service: PlusSmartServiceRules.Service) {
        // Service buttons carry a state marker before the label, so they are matched by suffix.
        views(root).filterIsInstance<Button>().single { it.text.toString().endsWith(" ${service.label}") }.performClick()
        idle()
    }

    /**
     * A row is a LinearLayout with exactly two children, label first; single fails when the label
     * is missing or repeated, so absent rows are checked with shows instead.
     */
    private fun row(root: View, label: String): String = views(root).filterIsInstance<LinearLayout>()
        .single { it.childCount == 2 && (it.getChildAt(0) as? TextView)?.text?.toString() == label }
        .let { (it.getChildAt(1) as TextView).text.toString() }
}
