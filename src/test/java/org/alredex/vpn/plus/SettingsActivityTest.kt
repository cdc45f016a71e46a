/*
 * Drives the real settings activity under Robolectric. It presses buttons and dialog buttons by
 * their visible text, then checks both the on-screen rows and what the stores, built on the same
 * application, read back. The helpers find views by walking the window's whole view tree and read
 * a row's value as the second child of the label's parent. They run the main looper after each tap
 * so that posted updates show. The update and rollback test polls a row until it reaches an
 * expected text, because those results arrive while the test sleeps.
 */
package org.alredex.vpn.plus

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.content.pm.ResolveInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The settings screen, driven through its own buttons and dialogs. The update and rollback parts
 * talk to the update stand-in (stubs/standin.py, started by stubs/run.sh).
 */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appModeAndChosenAppsAreSavedAndShown() {
        // Registers one launcher activity labelled "Chat", so the app picker has exactly one entry
        // to offer.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = "org.example.chat"
                    name = "org.example.chat.Main"
                    nonLocalizedLabel = "Chat"
                    applicationInfo = ApplicationInfo().apply { packageName = "org.example.chat" }
                }
            },
        )
        val screen = open()
        tap(screen, "Мимо VPN")
        assertEquals(PlusAppSplitMode.BYPASS_SELECTED, PlusAppSplitStore(app).load().mode)
        // The selected mode's button gains a check mark, and find throws if that label is missing,
        // so this line is itself an assertion.
        find(screen, "✓ Мимо VPN")

        tap(screen, "Выбрать приложения")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Chat", dialog.listView.adapter.getItem(0))
        // Clicking item 0 marks the only app and the positive button saves the choice; idling lets
        // the row update before it is read.
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(setOf("org.example.chat"), PlusAppSplitStore(app).load().selectedPackages)
        assertEquals("1", row(screen, "Выбрано приложений"))
    }

    @Test
    fun reconnectSwitchSavesTheOtherProfile() {
        val screen = open()
        tap(screen, "Выбрать «Терпеливо»")
        assertEquals(PlusReconnectProfile.PATIENT, PlusReconnectProfileStore(app).load())
        // PATIENT shows its longest pause as 60 seconds, and the button now offers the balanced
        // profile, the one not saved.
        assertEquals("60 с", row(screen, "Самая долгая пауза"))
        find(screen, "Выбрать «Сбалансированно»")
    }

    @Test
    fun optInThenSupportWithAShortCodeIsRefused() {
        val screen = open()
        tap(screen, "Разрешить телеметрию")
        assertEquals("Разрешена (0 событий)", row(screen, "Локальная телеметрия"))

        tap(screen, "Подключить поддержку")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        (find(ask.window!!.decorView, "") { it is EditText } as EditText).setText("short")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After the refused code, the latest dialog is the error message rather than the prompt.
        assertEquals(
            "Не получилось подключить. Проверьте код или сеть.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message,
        )
        assertEquals("Не подключена", row(screen, "Поддержка"))
    }

    @Test
    fun updateAndRollbackShowEachStateTheManagerReports() {
        val signer = Signature(File("target/stubs/signer.der").readBytes())
        val packages = shadowOf(app.packageManager)
        // Gives the installed package the same signer that the rollback archive is given below.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
        val screen = open()

        // Checking is shown at once; the looper isn't idled, so the worker's answer can't replace it yet.
        find(screen, "Проверить обновления").performClick()
        assertEquals("Проверяем…", row(screen, "Обновление"))
        waitFor(screen, "Обновление", "Доступна 0.2.5-fleet-pilot")
        // Android can't read the archive until the run declares it, so the download ends in an error.
        tap(screen, "Скачать 0.2.5-fleet-pilot")
        waitFor(screen, "Обновление", "Android не распознал скачанный APK")

        tap(screen, "Проверить откат")
        waitFor(screen, "Откат", "Доступен: Откат на 0.2.3")
        // Registers archive info for the cached rollback file path, so reading it returns this
        // package at version code 28 with the same signer.
        packages.setPackageArchiveInfo(File(app.cacheDir, "plus-update/rollback.apk").absolutePath, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 28
            signingInfo = signedBy(signer)
        })
        tap(screen, "Откатить: Откат на 0.2.3")
        // Confirms the rollback dialog before waiting for it to become ready to install.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(screen, "Откат", "Готово к установке")
        find(screen, "Установить откат")
    }

    /**
     * setup runs the activity through create, start and resume, and the decor view is the root
     * that find searches.
     */
    private fun open(): View = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView

    private fun tap(screen: View, text: String) {
        find(screen, text).performClick()
        idle()
    }

    /**
     * Returns the first match in pre-order, parent before children; error throws
     * IllegalStateException naming the text.
     */
    private fun find(view: View, text: String, match: (View) -> Boolean = { it is TextView && it.text.toString() == text }): View =
        all(view).firstOrNull(match) ?: error("no view \"$text\"")

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    /** The value shown beside a field row's label. */
    private fun row(screen: View, label: String): String =
        ((find(screen, label).parent as ViewGroup).getChildAt(1) as TextView).text.toString()

    /**
     * Polls for up to 20 seconds. Each round sleeps 50 ms so other threads can progress, then
     * idles the main looper so a posted result can reach the row; check fails with the value it
     * last saw.
     */
    private fun waitFor(screen: View, label: String, value: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (row(screen, label) != value) {
            check(System.currentTimeMillis() < deadline) { "$label shows \"${row(screen, label)}\", not \"$value\"" }
            Thread.sleep(50)
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * SigningInfo is filled through its Robolectric shadow with a single signer.
     */
    private fun signedBy(signer: Signature): SigningInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
}
