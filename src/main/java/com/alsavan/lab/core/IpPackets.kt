/*
 * Converts between raw IPv4 bytes and the packet types that the relays use, in network byte order
 * throughout. The parse functions check the version, lengths and offsets before copying a payload
 * out, and return null instead of throwing on malformed input. buildTcp and buildUdp write a
 * transport header with a zero checksum field and pass it to ipv4. ipv4 computes the transport
 * checksum over the pseudo-header, then wraps the result in a 20-byte IPv4 header with its own
 * checksum.
 */
package com.alsavan.lab.core

import java.nio.ByteBuffer

/** Parses the IPv4, TCP and UDP packets read from the TUN and builds the ones written back. */
object IpPackets {
    const val PROTOCOL_TCP = 6
    const val PROTOCOL_UDP = 17

    fun ipToBytes(ip: Int): ByteArray = ByteBuffer.allocate(4).putInt(ip).array()

    /** The IPv4 packet in the first length bytes of buffer, or null when they hold none. */
    fun parseIpv4(buffer: ByteArray, length: Int): Ipv4Packet? {
        // The high nibble of the first byte is the version; 0x45 means version 4 with a five-word
        // header.
        if (length < 20 || (buffer[0].toInt() shr 4) and 0x0F != 4) return null
        // IHL counts 32-bit words, so 5 gives 20 bytes, and any options lie between that and the
        // payload.
        val headerLength = (buffer[0].toInt() and 0x0F) * 4
        val totalLength = u16(buffer, 2)
        // Bytes after totalLength, such as padding, are left out of the payload.
        if (headerLength < 20 || totalLength < headerLength || totalLength > length) return null
        return Ipv4Packet(
            sourceAddress = u32(buffer, 12),
            destinationAddress = u32(buffer, 16),
            protocol = buffer[9].toInt() and 0xFF,
            payload = buffer.copyOfRange(headerLength, totalLength)
        )
    }

    fun parseTcp(packet: Ipv4Packet): TcpSegment? {
        val bytes = packet.payload
        if (bytes.size < 20) return null
        // The data offset counts 32-bit words: 0x50 in byte 12 gives a 20-byte header.
        val dataOffset = ((bytes[12].toInt() shr 4) and 0x0F) * 4
        if (dataOffset < 20 || dataOffset > bytes.size) return null
        // Sequence and acknowledgement numbers are masked into a Long so that they stay unsigned.
        return TcpSegment(
            sourcePort = u16(bytes, 0),
            destinationPort = u16(bytes, 2),
            sequenceNumber = u32(bytes, 4).toLong() and 0xFFFFFFFFL,
            acknowledgementNumber = u32(bytes, 8).toLong() and 0xFFFFFFFFL,
            flags = bytes[13].toInt() and 0xFF,
            window = u16(bytes, 14),
            payload = bytes.copyOfRange(dataOffset, bytes.size)
        )
    }

    fun parseUdp(packet: Ipv4Packet): UdpDatagram? {
        val bytes = packet.payload
        if (bytes.size < 8) return null
        val length = u16(bytes, 4)
        // The UDP length field bounds the payload, so a length of 8 gives an empty payload.
        if (length < 8 || length > bytes.size) return null
        return UdpDatagram(u16(bytes, 0), u16(bytes, 2), bytes.copyOfRange(8, length))
    }

    /** A TCP segment in an IPv4 packet; maxSegmentSize > 0 adds the MSS option. */
    fun buildTcp(
        sourceIp: Int, destIp: Int, sourcePort: Int, destPort: Int,
        sequenceNumber: Long, acknowledgmentNumber: Long, flags: Int, window: Int,
        payload: ByteArray, maxSegmentSize: Int = 0,
    ): ByteArray {
        // The MSS option adds 4 bytes, which grows the header from 20 to 24.
        val headerLength = if (maxSegmentSize > 0) 24 else 20
        // The data-offset byte puts headerLength / 4 in its high nibble, giving 0x50 or 0x60, and
        // the last putInt(0) zeroes the checksum and the urgent pointer.
        val tcp = ByteBuffer.allocate(headerLength + payload.size)
            .putShort(sourcePort.toShort()).putShort(destPort.toShort())
            .putInt(sequenceNumber.toInt()).putInt(acknowledgmentNumber.toInt())
            .put((headerLength / 4 shl 4).toByte()).put(flags.toByte())
            .putShort(window.toShort()).putInt(0)
        // Option kind 2 with length 4, followed by the 16-bit MSS value.
        if (maxSegmentSize > 0) tcp.put(2).put(4).putShort(maxSegmentSize.toShort())
        // The TCP checksum field sits at offset 16 of the segment.
        return ipv4(sourceIp, destIp, PROTOCOL_TCP, tcp.put(payload).array(), checksumOffset = 16)
    }

    fun buildUdp(srcIp: Int, dstIp: Int, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        val udp = ByteBuffer.allocate(8 + payload.size)
            .putShort(srcPort.toShort()).putShort(dstPort.toShort())
            .putShort((8 + payload.size).toShort()).putShort(0)
            .put(payload).array()
        // The UDP checksum field sits at offset 6 of the datagram.
        return ipv4(srcIp, dstIp, PROTOCOL_UDP, udp, checksumOffset = 6)
    }

    private fun ipv4(sourceIp: Int, destIp: Int, protocol: Int, transport: ByteArray, checksumOffset: Int): ByteArray {
        // The transport checksum also covers a pseudo-header: both addresses, protocol, length.
        val pseudo = ByteBuffer.allocate(12 + transport.size)
            .putInt(sourceIp).putInt(destIp).putShort(protocol.toShort())
            .putShort(transport.size.toShort()).put(transport).array()
        // The transport's checksum field is still 0 here, as the sum requires; pseudo holds a
        // copy, so writing the result into transport afterwards leaves pseudo unchanged.
        var sum = checksum(pseudo, pseudo.size)
        // UDP sends a computed 0 as 0xFFFF, since 0 there means "no checksum".
        if (sum == 0 && protocol == PROTOCOL_UDP) sum = 0xFFFF
        transport[checksumOffset] = (sum shr 8).toByte()
        transport[checksumOffset + 1] = sum.toByte()
        // 0x45 gives version 4 with a five-word header, TTL is 64, and the header checksum starts
        // at 0 until it is filled in below.
        val packet = ByteBuffer.allocate(20 + transport.size)
            .put(0x45).put(0).putShort((20 + transport.size).toShort())
            .putInt(0x4000) // identification 0, don't fragment
            .put(64).put(protocol.toByte()).putShort(0)
            .putInt(sourceIp).putInt(destIp).put(transport).array()
        // Only the 20 header bytes go into the IPv4 header checksum.
        val headerSum = checksum(packet, 20)
        packet[10] = (headerSum shr 8).toByte()
        packet[11] = headerSum.toByte()
        return packet
    }

    /** The Internet checksum (ones' complement of the ones' complement sum) of bytes[0, length). */
    private fun checksum(bytes: ByteArray, length: Int): Int {
        var sum = 0L
        var i = 0
        while (i + 1 < length) {
            sum += u16(bytes, i)
            i += 2
        }
        // An odd trailing byte counts as the high byte of a zero-padded word.
        if (i < length) sum += (bytes[i].toLong() and 0xFF) shl 8
        // Carries are folded back in; for example, 0xFFFF + 0x0001 = 0x10000 folds to 0x0001,
        // which gives the checksum 0xFFFE.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.toInt().inv() and 0xFFFF
    }

    private fun u16(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    /**
     * The result may be negative; parseTcp masks it where it needs an unsigned value.
     */
    private fun u32(bytes: ByteArray, at: Int): Int = (u16(bytes, at) shl 16) or u16(bytes, at + 2)
}
