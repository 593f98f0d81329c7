/*
 * Checks that ProfileStore's saved profile comes back after a simulated restart, and how load
 * treats partial, invalid and corrupt JSON. restart can write JSON straight into the preferences
 * file; it then clears the private loaded flag and loads again, so each check reads storage rather
 * than memory.
 */
package com.alsavan.lab.data

import android.content.Context
import com.alsavan.lab.model.DelayModel
import com.alsavan.lab.model.DnsFaultType
import com.alsavan.lab.model.LossModel
import com.alsavan.lab.model.NetProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Loads as a new process would, with savedJson in place of what was saved (when given). */
    private fun restart(savedJson: String? = null): NetProfile {
        // The file name and key must match the ones ProfileStore writes.
        if (savedJson != null) {
            app.getSharedPreferences("alsavan_profile", Context.MODE_PRIVATE).edit().putString("profile_json", savedJson).commit()
        }
        // The flag is cleared so that load reads storage again, as a new process would.
        ReflectionHelpers.setStaticField(ProfileStore::class.java, "loaded", false)
        ProfileStore.load(app)
        return ProfileStore.current
    }

    @Test
    fun aSavedProfileSurvivesARestart() {
        val profile = NetProfile(
            name = "x", uplinkDelayMs = 1, downlinkDelayMs = 2, uplinkJitterMs = 3, downlinkJitterMs = 4,
            uplinkLossPercent = 5, downlinkLossPercent = 6, uplinkKbps = 7, downlinkKbps = 8, blockAll = true,
            delayModel = DelayModel.LONG_TAIL, lossModel = LossModel.BURST, disconnectEnabled = true,
            disconnectIntervalMs = 9_000, disconnectDurationMs = 900, dnsFaultType = DnsFaultType.HIJACK,
            dnsHijackIp = "127.0.0.9", autoOffDelayMs = 480, targetPackages = listOf("a.b", "c.d"),
        )
        ProfileStore.save(app, profile)
        // Only the last save should survive.
        ProfileStore.save(app, profile.copy(name = "y"))
        // Resetting current in memory first makes the check depend on what was stored.
        ReflectionHelpers.setStaticField(ProfileStore::class.java, "current", NetProfile())
        assertEquals(profile.copy(name = "y"), restart())
    }

    @Test
    fun loadFallsBackFieldByFieldAndKeepsTheProfileOnCorruptJson() {
        val loaded = restart("""{"uplinkDelayMs":7,"dnsFaultType":"BOGUS","targetPackages":["a.b"," "]}""")
        // Missing fields take their defaults, the unknown enum value falls back to its default and
        // the blank package name is dropped.
        assertEquals(NetProfile(name = "自定义", uplinkDelayMs = 7, targetPackages = listOf("a.b")), loaded)
        // Unparseable JSON leaves the profile from the previous load in place.
        assertEquals(loaded, restart("{not json"))
    }
}
