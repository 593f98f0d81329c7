/*
 * Checks TrafficShaper's per-packet decisions against profiles that never change: loss by
 * direction and packet kind, the length of loss runs, jitter by delay model, and bandwidth
 * queueing. decide takes a direction, a size in bytes and whether the packet is a datagram. Most
 * tests sample it many times and check ranges or averages.
 */
package com.alsavan.lab.core

import com.alsavan.lab.model.DelayModel
import com.alsavan.lab.model.LossModel
import com.alsavan.lab.model.NetProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrafficShaperTest {
    /**
     * The lambda returns the same profile on every call.
     */
    private fun shaper(profile: NetProfile) = TrafficShaper { profile }

    private fun delays(profile: NetProfile, direction: Direction = Direction.UPLINK) =
        shaper(profile).let { s -> List(2_000) { s.decide(direction, 0, false).delayMillis } }

    @Test
    fun lossDropsUplinkAndDatagramsButNeverTcpDownlink() {
        val s = shaper(NetProfile(uplinkLossPercent = 100, downlinkLossPercent = 100))
        assertTrue(s.decide(Direction.UPLINK, 100, false).drop)
        assertTrue(s.decide(Direction.DOWNLINK, 100, true).drop)
        // Even at 100% loss, downlink TCP is kept, while downlink datagrams are dropped.
        assertFalse(s.decide(Direction.DOWNLINK, 100, false).drop)
        // await reports a dropped packet as false.
        assertFalse(runBlocking { s.await(Direction.UPLINK, 100, isDatagram = true) })
        assertFalse(shaper(NetProfile()).decide(Direction.UPLINK, 100, true).drop)
    }

    @Test
    fun burstLossKeepsTheRateButDropsInRuns() {
        val s = shaper(NetProfile(uplinkLossPercent = 20, lossModel = LossModel.BURST))
        val drops = List(30_000) { s.decide(Direction.UPLINK, 1, false).drop }
        val dropped = drops.count { it }
        // Counts the drops that start a run, meaning a drop at index 0 or one right after a kept
        // packet.
        val runs = drops.indices.count { drops[it] && (it == 0 || !drops[it - 1]) }
        // About 6 000 drops are expected, give or take 900.
        assertEquals(0.2, dropped / 30_000.0, 0.03)
        // Leaving a burst has probability 1/3, so runs average 3 drops (random loss at 20% gives 1.25).
        assertEquals(3.0, dropped.toDouble() / runs, 0.5)
    }

    @Test
    fun delayAddsJitterByModelInItsOwnDirection() {
        val uniform = delays(NetProfile(uplinkDelayMs = 100, uplinkJitterMs = 20))
        // Uniform jitter of 20 keeps every delay within 100 ± 20 and spreads the delays over more
        // than 30 values.
        assertTrue(uniform.all { it in 80..120 } && uniform.distinct().size > 30)
        assertTrue(delays(NetProfile(uplinkDelayMs = 100, uplinkJitterMs = 20), Direction.DOWNLINK).all { it == 0L })
        val gaussian = delays(NetProfile(uplinkDelayMs = 100, uplinkJitterMs = 20, delayModel = DelayModel.GAUSSIAN))
        // Gaussian delays stay within three jitters of the base, but some must fall outside one
        // jitter.
        assertTrue(gaussian.all { it in 40..160 } && gaussian.any { it < 80 || it > 120 })
        val longTail = delays(NetProfile(uplinkDelayMs = 100, uplinkJitterMs = 20, delayModel = DelayModel.LONG_TAIL))
        // Long-tail jitter only adds to the base, here by up to 100 ms.
        assertTrue(longTail.all { it in 100..200 } && longTail.any { it > 160 })
        // With no base delay, a jitter of 50 must still never give a negative delay.
        assertTrue(delays(NetProfile(uplinkJitterMs = 50)).all { it >= 0 })
    }

    @Test
    fun bandwidthQueuesEachPacketBehindTheLast() {
        val s = shaper(NetProfile(uplinkKbps = 1_000))
        // The first packet finds the queue empty.
        assertEquals(0L, s.decide(Direction.UPLINK, 1_500, false).delayMillis)
        // 1500 bytes at 1000 kbps take 12 ms.
        assertTrue(s.decide(Direction.UPLINK, 1_500, false).delayMillis in 10..12)
        // No downlink rate is set, so downlink does not queue behind uplink traffic.
        assertEquals(0L, s.decide(Direction.DOWNLINK, 1_500, false).delayMillis)
    }
}
