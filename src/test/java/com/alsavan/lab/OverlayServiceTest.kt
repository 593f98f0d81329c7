/*
 * Drives the floating control window end to end: the main screen's overlay button first opens the
 * overlay-permission screen, and once permission is granted it starts OverlayService, whose window
 * holds a lower, a toggle and a raise button. The test checks that the toggle starts LabVpnService
 * and later switches the run off by itself, and that the outer buttons step the delays. It also
 * checks that a third press stops the service, and that destroying the service removes the window.
 * ProfileStore and ShadowSettings are static, so each step depends on the ones before it.
 */
package com.alsavan.lab

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import com.alsavan.lab.core.LabVpnService
import com.alsavan.lab.data.ProfileStore
import com.alsavan.lab.model.NetProfile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mainScreenShowsItsToggleThatTurnsOffByItselfAndItsButtonsStepTheDelays() {
        ProfileStore.save(app, NetProfile.presets.single { it.name == "GG1" })
        ProfileStore.running = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val btnOverlay = activity.findViewById<View>(R.id.btnOverlay)
        btnOverlay.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        btnOverlay.performClick()
        // The service is built from the intent the activity started, so it sees what the button
        // put into that intent.
        val service = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService).create()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The control window is the last view added to the window manager; its children come in
        // order: lower, toggle, raise.
        val view = windows.views.last() as LinearLayout
        val (lower, toggle, raise) = (0..2).map { view.getChildAt(it) as Button }

        toggle.performClick()
        assertTrue(ProfileStore.running)
        assertEquals(LabVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(toggle.text.startsWith("开"))
        // The run is still on at 450 ms and must be off by 480 ms, so the auto-off has to fire
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        assertTrue(ProfileStore.running)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        assertFalse(ProfileStore.running)
        assertTrue(toggle.text.startsWith("关"))

        lower.performClick()
        assertEquals(150 to 0, ProfileStore.current.let { it.uplinkDelayMs to it.downlinkDelayMs })
        // From 150 and 0, one press of raise adds 50 to both delays.
        raise.performClick()
        assertEquals(200 to 50, ProfileStore.current.let { it.uplinkDelayMs to it.downlinkDelayMs })

        btnOverlay.performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertFalse(windows.views.contains(view))
    }
}
