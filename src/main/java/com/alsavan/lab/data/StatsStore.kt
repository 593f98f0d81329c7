/*
 * Keeps process-wide counts of uplink and downlink packets and bytes, plus dropped packets, in
 * atomic counters that any thread can update. Callers report each packet through onUplink,
 * onDownlink or onDropped, and reset zeroes all counters. snapshot copies the values into an
 * immutable Snapshot whose text() builds a one-line summary. Each counter is read separately, so a
 * snapshot taken during traffic may mix values from slightly different moments.
 */
package com.alsavan.lab.data

import java.util.concurrent.atomic.AtomicLong

object StatsStore {
    private val uplinkPackets = AtomicLong(0)
    private val downlinkPackets = AtomicLong(0)
    private val uplinkBytes = AtomicLong(0)
    private val downlinkBytes = AtomicLong(0)
    private val droppedPackets = AtomicLong(0)

    /**
     * Zeroes the counters one after another, so an update from another thread can land between the
     * set calls.
     */
    fun reset() {
        uplinkPackets.set(0)
        downlinkPackets.set(0)
        uplinkBytes.set(0)
        downlinkBytes.set(0)
        droppedPackets.set(0)
    }

    fun onUplink(bytes: Int) {
        uplinkPackets.incrementAndGet()
        uplinkBytes.addAndGet(bytes.toLong())
    }

    fun onDownlink(bytes: Int) {
        downlinkPackets.incrementAndGet()
        downlinkBytes.addAndGet(bytes.toLong())
    }

    fun onDropped() {
        droppedPackets.incrementAndGet()
    }

    fun snapshot(): Snapshot = Snapshot(
        uplinkPackets = uplinkPackets.get(),
        downlinkPackets = downlinkPackets.get(),
        uplinkBytes = uplinkBytes.get(),
        downlinkBytes = downlinkBytes.get(),
        droppedPackets = droppedPackets.get()
    )

    data class Snapshot(
        val uplinkPackets: Long,
        val downlinkPackets: Long,
        val uplinkBytes: Long,
        val downlinkBytes: Long,
        val droppedPackets: Long
    ) {
        fun text(): String {
            return "上行 ${uplinkPackets} 包 / ${humanBytes(uplinkBytes)}" +
                "    下行 ${downlinkPackets} 包 / ${humanBytes(downlinkBytes)}" +
                "    丢弃 ${droppedPackets} 包"
        }

        private fun humanBytes(bytes: Long): String {
            return when {
                // For example, 1536 bytes falls below 1048576, so it takes the KB branch and
                // formats as "1.5 KB".
                bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
                bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
                else -> "$bytes B"
            }
        }
    }
}
