/*
 * Drives MainActivity under Robolectric by tapping buttons found through their visible text, then
 * checks the texts shown, the service intents started and the state read from
 * PlusDiagnosticsStore.current. ShadowVpnService.setPrepareResult decides the consent path: with
 * null the tap starts PlusVpnService at once, while with an Intent the activity must first launch
 * that intent for a result and act on the answer. The @Before step resets the store so each test
 * begins from DISCONNECTED, and the helpers match labels exactly, so any label change in the
 * activity must be mirrored here.
 */
package org.alredex.vpn.plus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val diagnostics = PlusDiagnosticsStore.current

    @Before
    fun resetDiagnostics() {
        // Ends in DISCONNECTED whatever an earlier test left behind, which is the state the first
        // assertions of each test expect.
        diagnostics.connecting()
        diagnostics.disconnected()
    }

    @Test
    fun connectWithConsentStartsServiceAndTapWhileConnectingStopsIt() {
        // A null prepare result means consent is already held, so the tap below starts the service
        // without any dialog.
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // distinct() collapses repeats, because more than one view may show this status text.
        assertEquals(listOf("VPN отключён"), shown(activity, "VPN отключён").distinct())
        assertEquals(listOf("Подключить"), shown(activity, "Подключить"))

        tap(activity, "Подключить")
        assertEquals(PlusDiagnosticsState.CONNECTING, diagnostics.snapshot().state)
        val start = startedService()
        assertEquals("org.alredex.vpn.plus.START", start?.action)
        assertEquals(PlusVpnService::class.java.name, start?.component?.className)

        // While connecting, the screen offers a button with a different label, and tapping it both
        // sends STOP and moves the store back to DISCONNECTED.
        tap(activity, "Отключить")
        assertEquals("org.alredex.vpn.plus.STOP", startedService()?.action)
        assertEquals(PlusDiagnosticsState.DISCONNECTED, diagnostics.snapshot().state)
        assertEquals(listOf("Подключить"), shown(activity, "Подключить"))
    }

    @Test
    fun consentDialogAnswerDecidesTheStart() {
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        tap(activity, "Подключить")
        // The activity must launch exactly the consent intent it received from prepare.
        assertEquals(consent, shadowOf(activity).nextStartedActivityForResult.intent)
        // A cancelled answer must show the error line and leave the service unstarted, which the
        // null from startedService() confirms.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("Последняя ошибка: Доступ к VPN не выдан"), shown(activity, "Последняя ошибка: Доступ к VPN не выдан"))
        assertEquals(PlusDiagnosticsState.DISCONNECTED, diagnostics.snapshot().state)
        assertNull(startedService())

        // The retry tap launches consent again, and only the OK answer that follows produces
        // START.
        tap(activity, "Повторить")
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals("org.alredex.vpn.plus.START", startedService()?.action)
        assertEquals(PlusDiagnosticsState.CONNECTING, diagnostics.snapshot().state)
        assertEquals(emptyList<String>(), shown(activity, "Последняя ошибка"))
    }

    /**
     * nextStartedService removes and returns one intent per call, so successive calls see
     * successive starts, and null means nothing new was started.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /**
     * findViewsWithText matches substrings without regard to case, and the startsWith filter then
     * keeps only texts beginning with the exact, case-sensitive label; the TextView cast throws if
     * a non-text view matches.
     */
    private fun shown(activity: Activity, text: String): List<String> =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .map { (it as TextView).text.toString() }.filter { it.startsWith(text) }

    private fun tap(activity: Activity, label: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        // single fails the test when no Button, or more than one, carries exactly this label.
        found.filterIsInstance<Button>().single { it.text == label }.performClick()
    }
}
