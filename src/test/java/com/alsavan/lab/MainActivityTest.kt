/*
 * Drives MainActivity under Robolectric and checks that its controls write the shared profile and
 * that its switch starts and stops LabVpnService. ShadowTunBuilder supplies the descriptor that
 * establish returns, and ShadowVpnService.setPrepareResult decides whether VPN consent is needed.
 * Robolectric only records started services, so the test takes the recorded intent and runs
 * LabVpnService itself.
 */
package com.alsavan.lab

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.alsavan.lab.core.LabVpnService
import com.alsavan.lab.core.ShadowProtectingVpnService
import com.alsavan.lab.core.ShadowTunBuilder
import com.alsavan.lab.core.TunStandIn
import com.alsavan.lab.data.ProfileStore
import com.alsavan.lab.model.DnsFaultType
import com.alsavan.lab.model.NetProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * ProfileStore is process-wide, so each test starts from the default profile with the test
     * off.
     */
    @Before
    fun setUp() {
        ProfileStore.save(app, NetProfile())
        ProfileStore.running = false
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the children of the given container that are of the given type; CheckBox extends
     * Button, so a Button query also returns the checkboxes.
     */
    private fun <T> MainActivity.children(id: Int, type: Class<T>): List<T> =
        findViewById<LinearLayout>(id).let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance(type) }

    @Test
    fun presetsSlidersExtrasAndTheSwitchDriveTheProfileAndTheVpn() {
        val activity = launch()
        val presets = activity.children(R.id.presetRow, Button::class.java)
        assertEquals(NetProfile.presets.map { it.name }, presets.map { it.text.toString() })
        // Choosing the second preset saves it whole, and its uplink delay of 200 is what the first
        // slider must then show.
        presets[1].performClick()
        assertEquals(NetProfile.presets[1], ProfileStore.current)
        val uplinkDelay = activity.children(R.id.sliderContainer, SeekBar::class.java).first()
        assertEquals(200, uplinkDelay.progress)

        // Setting progress fires the listener, which writes 350 into the profile and redraws the
        // title and the summary.
        uplinkDelay.progress = 350
        assertEquals(350, ProfileStore.current.uplinkDelayMs)
        assertEquals("上行延迟：350 ms", activity.children(R.id.sliderContainer, TextView::class.java).first().text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tvSummary).text.contains("↑350±0ms"))

        // The DNS fault choice is the last Button, checkboxes included, that buildExtras adds.
        val dnsFault = activity.children(R.id.extraContainer, Button::class.java).last()
        // One tap steps from NONE to the next value, TIMEOUT.
        dnsFault.performClick()
        assertEquals(DnsFaultType.TIMEOUT, ProfileStore.current.dnsFaultType)
        assertEquals("DNS 故障：超时", dnsFault.text.toString())
        // The last EditText is the package list; splitting removes the spaces and the trailing
        // empty entry.
        activity.children(R.id.extraContainer, EditText::class.java).last().setText("a.b, c.d,")
        assertEquals(listOf("a.b", "c.d"), ProfileStore.current.targetPackages)

        // The switch's intents go to the real service, as the system hands them on.
        ShadowVpnService.setPrepareResult(null)
        // With a null prepare result the click starts the service at once, and establish then
        // returns this descriptor.
        ShadowTunBuilder.tun = TunStandIn().descriptor
        val switch = activity.findViewById<Switch>(R.id.switchEnable)
        switch.performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(LabVpnService::class.java.name, start.component?.className)
        // Delivering the recorded intent by hand sets up the tunnel and the foreground
        // notification.
        val vpn = Robolectric.buildService(LabVpnService::class.java, start).create().startCommand(0, 1)
        assertTrue(ProfileStore.running)
        assertEquals(ProfileStore.current.summary(), shadowOf(shadowOf(vpn.get()).lastForegroundNotification).contentText)
        // Switching off clears running and records an ACTION_STOP intent, and delivering that
        // intent makes the service stop itself and leave the foreground.
        switch.performClick()
        assertFalse(ProfileStore.running)
        vpn.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf)
        assertTrue(shadowOf(vpn.get()).isForegroundStopped)
    }

    @Test
    fun theSwitchWaitsForVpnConsent() {
        val consent = Intent("consent")
        // A non-null prepare result means consent is still missing.
        ShadowVpnService.setPrepareResult(consent)
        val activity = launch()
        val switch = activity.findViewById<Switch>(R.id.switchEnable)
        switch.performClick()
        // showState resets the switch from running, which stays false while consent is pending.
        assertFalse(switch.isChecked)
        assertTrue(activity.findViewById<TextView>(R.id.tvState).text.contains("需要 VPN 授权"))
        assertNull(shadowOf(app).nextStartedService)

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent, request.intent)
        // An approved result under REQUEST_VPN_START makes onActivityResult start the VPN.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        assertTrue(ProfileStore.running)
        assertEquals(LabVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
