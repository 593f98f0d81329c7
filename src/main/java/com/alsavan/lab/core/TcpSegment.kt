/*
 * Holds one TCP segment's ports, sequence numbers, flags, window and payload; the flag bit values
 * follow the standard TCP header layout.
 */
package com.alsavan.lab.core

class TcpSegment(
    val sourcePort: Int,
    val destinationPort: Int,
    val sequenceNumber: Long,
    val acknowledgementNumber: Long,
    val flags: Int,
    val window: Int,
    val payload: ByteArray
) {
    /**
     * Each getter tests one bit, so several can be true at once: flags 0x12 yields syn and ack.
     */
    val fin: Boolean get() = flags and FLAG_FIN != 0
    val syn: Boolean get() = flags and FLAG_SYN != 0
    val rst: Boolean get() = flags and FLAG_RST != 0
    val psh: Boolean get() = flags and FLAG_PSH != 0
    val ack: Boolean get() = flags and FLAG_ACK != 0

    companion object {
        const val FLAG_FIN = 0x01
        const val FLAG_SYN = 0x02
        const val FLAG_RST = 0x04
        const val FLAG_PSH = 0x08
        const val FLAG_ACK = 0x10
    }
}
