/*
 * Checks DnsFault's replies to a fixed 24-byte query: a 12-byte header with ID 0x1234 and
 * recursion desired, then the name a.test, a query type and class 1. The helper applies one fault,
 * asserts that at most one packet is emitted and unwraps it as IPv4 and UDP. It expects the packet
 * to go from port 53 back to the querying port 5353.
 */
package com.alsavan.lab.core

import com.alsavan.lab.model.DnsFaultType
import com.alsavan.lab.model.NetProfile
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A query with id 0x1234, recursion desired, for a.test of the given type. */
fun dnsQuery(type: Int): ByteArray = ByteBuffer.allocate(12 + 8 + 4)
    .putShort(0x1234).putShort(0x0100).putShort(1).putShort(0).putShort(0).putShort(0)
    .put(byteArrayOf(1, 'a'.code.toByte(), 4, 't'.code.toByte(), 'e'.code.toByte(), 's'.code.toByte(), 't'.code.toByte(), 0))
    .putShort(type.toShort()).putShort(1).array()

class DnsFaultTest {
    private fun answer(fault: DnsFaultType, query: ByteArray): ByteArray? {
        val sent = ArrayList<ByteArray>()
        DnsFault.apply(NetProfile(dnsFaultType = fault, dnsHijackIp = "127.0.0.9"), query, CLIENT, 5353, RESOLVER) { sent.add(it) }
        assertTrue(sent.size <= 1)
        val packet = sent.firstOrNull() ?: return null
        val datagram = IpPackets.parseUdp(IpPackets.parseIpv4(packet, packet.size)!!)!!
        assertEquals(53, datagram.sourcePort)
        assertEquals(5353, datagram.destinationPort)
        return datagram.payload
    }

    @Test
    fun timeoutAndShortQueriesGetNoReply() {
        assertEquals(null, answer(DnsFaultType.TIMEOUT, dnsQuery(1)))
        // Eleven bytes is shorter than the 12-byte DNS header, so even SERVFAIL gets no reply.
        assertEquals(null, answer(DnsFaultType.SERVFAIL, dnsQuery(1).copyOf(11)))
    }

    @Test
    fun servfailKeepsIdAndQuestion() {
        val query = dnsQuery(1)
        val reply = ByteBuffer.wrap(answer(DnsFaultType.SERVFAIL, query)!!)
        assertEquals(0x1234, reply.getShort(0).toInt())
        assertEquals(0x81, reply.get(2).toInt() and 0xFF) // QR and RD
        // The low four bits of byte 3 hold the response code, and 2 is SERVFAIL in DNS.
        assertEquals(2, reply.get(3).toInt() and 0x0F)
        assertEquals(0, reply.getShort(6).toInt()) // no answers
        // Equal arrays mean the reply keeps the query's length, with the question echoed back and
        // only the header changed.
        assertArrayEquals(query.copyOfRange(12, query.size), reply.array().copyOfRange(12, reply.capacity()))
    }

    @Test
    fun hijackAnswersOtherQueryTypesWithNoRecords() {
        val aaaa = ByteBuffer.wrap(answer(DnsFaultType.HIJACK, dnsQuery(28))!!)
        assertEquals(0, aaaa.get(3).toInt() and 0x0F)
        assertEquals(0, aaaa.getShort(6).toInt())
        // Twenty-four bytes is the header plus the question alone, so type 28 gets no hijacked
        // address.
        assertEquals(24, aaaa.capacity())
    }

    private companion object {
        const val CLIENT = 0x7F000002
        const val RESOLVER = 0x7F000001
    }
}
