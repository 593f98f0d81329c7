/*
 * Pins the exact display text of NetProfile's summary and extras, the clamping in
 * safeDisconnectDurationMs, and StatsStore's text in binary units.
 */
package com.alsavan.lab.model

import com.alsavan.lab.data.StatsStore
import org.junit.Assert.assertEquals
import org.junit.Test

class NetProfileTest {
    @Test
    fun summaryShowsBothDirectionsUnlessAllIsBlocked() {
        // A downlink rate of -1 shows as unlimited, and zero downlink values are still shown.
        assertEquals("↑200±5ms 丢3% 64kbps  ↓0±0ms 丢0% 不限速",
            NetProfile(uplinkDelayMs = 200, uplinkJitterMs = 5, uplinkLossPercent = 3, uplinkKbps = 64, downlinkKbps = -1).summary())
        assertEquals("断网（全部丢弃）", NetProfile(blockAll = true, uplinkDelayMs = 200).summary())
    }

    @Test
    fun extrasListTheJitterModelAndWhatIsOn() {
        // With no loss set, burst loss is not listed, only the jitter model.
        assertEquals("抖动 均匀", NetProfile(lossModel = LossModel.BURST).extras())
        val all = NetProfile(
            uplinkLossPercent = 1, lossModel = LossModel.BURST, disconnectEnabled = true,
            disconnectIntervalMs = 1_500, disconnectDurationMs = 999, dnsFaultType = DnsFaultType.SERVFAIL,
            targetPackages = listOf("a.b", "c.d"), autoOffDelayMs = 480,
        )
        // 1 500 ms and 999 ms show in whole seconds rounded down, as 1s and 0s.
        assertEquals("抖动 均匀 · 丢包 突发 · 闪断 1s/0s · DNS 失败 · 仅 2 个应用 · 悬浮窗 480ms 后自动关闭", all.extras())
    }

    @Test
    fun outageDurationStaysASecondBelowTheInterval() {
        val on = NetProfile(disconnectEnabled = true)
        assertEquals(3_000, on.safeDisconnectDurationMs())
        // A cap of 29 000 here means the interval less 1 000 ms.
        assertEquals(29_000, on.copy(disconnectDurationMs = 40_000).safeDisconnectDurationMs())
        assertEquals(0, on.copy(disconnectDurationMs = -5).safeDisconnectDurationMs())
        // A 1 000 ms interval leaves no room below the one-second margin.
        assertEquals(0, on.copy(disconnectIntervalMs = 1_000).safeDisconnectDurationMs())
        // When disconnect is off the result is 0, whatever the duration.
        assertEquals(0, NetProfile().safeDisconnectDurationMs())
    }

    @Test
    fun statsTextUsesBinaryUnits() {
        StatsStore.reset()
        StatsStore.onUplink(1_536)
        StatsStore.onDownlink(1_048_576)
        // A zero-byte packet still counts, giving two downlink packets.
        StatsStore.onDownlink(0)
        StatsStore.onDropped()
        // 1 536 / 1 024 gives 1.5 KB, and 1 048 576 bytes is 1.0 MB.
        assertEquals("上行 1 包 / 1.5 KB    下行 2 包 / 1.0 MB    丢弃 1 包", StatsStore.snapshot().text())
        StatsStore.reset()
        assertEquals("上行 0 包 / 0 B    下行 0 包 / 0 B    丢弃 0 包", StatsStore.snapshot().text())
    }
}
