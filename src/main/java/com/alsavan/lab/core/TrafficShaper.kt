/*
 * Decides, per packet and direction, whether to drop it and how long to hold it, using the
 * NetProfile read fresh on every call. decide first applies loss, then adds base delay plus jitter
 * and a bandwidth queue wait taken from that direction's bucket. await then either reports a drop
 * or sleeps in a coroutine. Each direction keeps its own bucket reservation time, while the
 * burst-loss state is a single field shared by both directions and guarded by lossLock.
 */
package com.alsavan.lab.core

import com.alsavan.lab.model.DelayModel
import com.alsavan.lab.model.LossModel
import com.alsavan.lab.model.NetProfile

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.random.Random

import kotlinx.coroutines.delay

/**
 * 流量整形核心：为每个方向计算「是否丢弃」与「需要延迟」。
 *
 * 两个基础能力：
 *  1. 延迟/带宽（BandwidthBucket）—— delay/jitter/bandwidth。
 *     延迟与带宽组合进同一个调度器。
 *  2. 随机丢包/抖动 —— 直接用 Random/Gaussian 即时决策。
 *
 * Burst 丢包采用两状态 Gilbert-Elliott 模型。
 */
class TrafficShaper(private val profileProvider: () -> NetProfile) {

    /**
     * Separate buckets, so uplink reservations never queue behind downlink ones.
     */
    private val uplinkBucket = BandwidthBucket()
    private val downlinkBucket = BandwidthBucket()

    // 两状态丢包模型共享的状态
    private var badState = false
    private val lossLock = Any()
    /** 计算该方向、该字节数的整形决策。 */
    fun decide(direction: Direction, byteCount: Int, isDatagram: Boolean): ShapingDecision {
        val profile = profileProvider()
        val delayMs = if (direction == Direction.UPLINK) profile.uplinkDelayMs else profile.downlinkDelayMs
        val jitterMs = if (direction == Direction.UPLINK) profile.uplinkJitterMs else profile.downlinkJitterMs
        val lossPercent = if (direction == Direction.UPLINK) profile.uplinkLossPercent else profile.downlinkLossPercent

        val bandwidthKbps = if (direction == Direction.UPLINK) profile.uplinkKbps else profile.downlinkKbps

        // 丢包：仅对数据报或上行方向生效；下行的非数据报不丢包。
        val lossApplies = isDatagram || direction == Direction.UPLINK
        // Dropped packets return before reserve, so they take no bandwidth slot and get no delay.
        if (lossApplies && lossHit(lossPercent, profile.lossModel)) {
            return ShapingDecision(drop = true, delayMillis = 0L)
        }

        // 延迟 + 抖动（jitter 由 DelayModel 决定分布）
        val jitter = jitterFor(profile.delayModel, jitterMs)
        // Negative jitter can exceed the base delay; for example, delay 20 with jitter -30 is
        // clamped to 0.
        val baseDelay = (delayMs + jitter).coerceAtLeast(0)

        // 带宽排队：按需要发送/转发的字节数串行排队计算额外排队延迟
        val queueDelayMs = when (direction) {
            Direction.UPLINK -> uplinkBucket.reserve(byteCount, bandwidthKbps)
            Direction.DOWNLINK -> downlinkBucket.reserve(byteCount, bandwidthKbps)
        } / 1_000_000L

        return ShapingDecision(
            drop = false,
            delayMillis = baseDelay + queueDelayMs
        )
    }

    /** 按决策等待并返回「是否应放行该包」。 */
    suspend fun await(decision: ShapingDecision): Boolean {
        if (decision.drop) return false
        if (decision.delayMillis > 0L) delay(decision.delayMillis)
        return true
    }

    /** 一步完成 decide + await。 */
    suspend fun await(direction: Direction, byteCount: Int, isDatagram: Boolean): Boolean {
        return await(decide(direction, byteCount, isDatagram))
    }

    /** 按 DelayModel 生成抖动：UNIFORM 均匀、GAUSSIAN 正态、LONG_TAIL 长尾（偶发大延迟）。 */
    private fun jitterFor(model: DelayModel, jitterMs: Int): Int {
        if (jitterMs <= 0) return 0
        return when (model) {
            DelayModel.UNIFORM -> Random.nextInt(-jitterMs, jitterMs + 1)
            // Gaussian jitter has standard deviation jitterMs and is clamped to ±3 jitterMs.
            DelayModel.GAUSSIAN -> (gaussian() * jitterMs).toInt().coerceIn(-jitterMs * 3, jitterMs * 3)
            // exp of a standard normal has median 1, so half the samples exceed jitterMs; the
            // result is never negative, so this model only adds delay.
            DelayModel.LONG_TAIL -> {
                // 对数正态长尾：偶发大抖动，上限为 5 倍 jitter
                (exp(gaussian()) * jitterMs).toInt().coerceIn(0, jitterMs * 5)
            }
        }
    }

    private fun gaussian(): Double {
        // The lower bound above zero keeps ln(u1) finite.
        val u1 = Random.nextDouble(1e-10, 1.0)
        val u2 = Random.nextDouble()
        // Box-Muller transform, yielding one standard normal sample.
        return sqrt(-2.0 * ln(u1)) * cos(2.0 * PI * u2)
    }

    /** 丢包判定：RANDOM 伯努利；BURST 两状态 Gilbert-Elliott 丢包。 */
    private fun lossHit(lossPercent: Int, lossModel: LossModel): Boolean {
        if (lossPercent <= 0) return false
        // This early return also keeps the BURST formula from dividing by 100 - p = 0.
        if (lossPercent >= 100) return true

        return when (lossModel) {
            LossModel.RANDOM -> Random.nextInt(100) < lossPercent
            LossModel.BURST -> synchronized(lossLock) {
                // 退出概率 r=1/3（平均突发长度 3）
                val r = 1.0 / 3.0
                // 要稳态丢包率 π = lossPercent/100 且退出概率为 r 时，求进入概率 e：
                //   π = e/(e+r)  ->  e = π·r/(1-π) = p*r/(100-p)
                val p = lossPercent.toDouble()
                // Example: lossPercent 10 gives e = 10·(1/3)/90 ≈ 0.037, and 0.037/(0.037+0.333) ≈
                // 0.10.
                val enterBurst = (p * r) / (100.0 - p)   // 好状态下进入丢包的概率
                val exitBurst = r
                // 先判定丢或不丢
                val dropped = badState
                // 再按进出概率推进到下一状态（当前这包已生效，下一包才用新状态）
                if (badState) {
                    if (Random.nextDouble() < exitBurst) badState = false
                } else {
                    if (Random.nextDouble() < enterBurst) badState = true
                }
                dropped
            }
        }
    }

    private class BandwidthBucket {
        private var nextAvailableNanos = 0L

        @Synchronized
        fun reserve(byteCount: Int, kbps: Int, nowNanos: Long = System.nanoTime()): Long {
            if (kbps <= 0 || byteCount <= 0) return 0L
            // Example: 1000 kbps is 125,000 bytes/s, so a 1500-byte packet occupies 12,000,000 ns
            // (12 ms).
            val bytesPerSecond = kbps * 1000L / 8L
            if (bytesPerSecond <= 0L) return 0L

            // Each reservation starts when the previous one ends, or now if the link is idle. The
            // return value is only the wait before starting, not this packet's own transmission
            // time. So two 1500-byte packets at 1000 kbps arriving at the same instant wait 0 ms
            // and 12 ms.
            val startNanos = maxOf(nowNanos, nextAvailableNanos)
            val durationNanos = byteCount * 1_000_000_000L / bytesPerSecond
            nextAvailableNanos = startNanos + durationNanos
            return (startNanos - nowNanos).coerceAtLeast(0L)
        }
    }
}
