/*
 * Runs LabVpnService under Robolectric against real loopback sockets. ShadowTunBuilder.establish
 * hands the service one end of a connected datagram socket pair, and the test plays the app by
 * writing hand-built IPv4 packets into the other end and parsing what comes back. Real loopback
 * TCP and UDP servers sit behind the relay, so each test checks the packets, timing and StatsStore
 * counts that one run produces. Saving a profile while the service runs changes its behaviour at
 * once. The shadows keep static fields across tests, so start and tearDown reset them.
 */
package com.alsavan.lab.core

import com.alsavan.lab.data.ProfileStore
import com.alsavan.lab.data.StatsStore
import com.alsavan.lab.model.DnsFaultType
import com.alsavan.lab.model.NetProfile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class])
class LabVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tun = TunStandIn()
    private lateinit var service: ServiceController<LabVpnService>

    /**
     * The shadows' static tunnel, counter and app list are reset before each start, since earlier
     * tests leave them set.
     */
    private fun start(profile: NetProfile = NetProfile()) {
        ProfileStore.save(app, profile)
        ShadowTunBuilder.tun = tun.descriptor
        ShadowTunBuilder.establishCount = 0
        ShadowTunBuilder.allowedApplications.clear()
        service = Robolectric.buildService(LabVpnService::class.java).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        if (::service.isInitialized) service.destroy()
        // The connect delay is static, and left at 300 ms it would slow every relay connect in
        // later tests.
        ShadowProtectingVpnService.connectDelayMs = 0
    }

    @Test
    fun relaysTcpBothWaysAndCountsIt() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread { server.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        start()
        assertTrue(ProfileStore.running)
        // The default profile lists no target apps, so the tunnel gets no per-app limit.
        assertTrue(ShadowTunBuilder.allowedApplications.isEmpty())

        tun.send(tcp(server.localPort, TcpSegment.FLAG_SYN, seq = 100))
        val synAckPacket = tun.receive()!!
        assertTrue(checksumsValid(synAckPacket))
        assertEquals(44, synAckPacket.size) // 20 IPv4 + 20 TCP + 4 for the MSS option
        val synAck = tcpOf(synAckPacket)
        assertEquals(TcpSegment.FLAG_SYN or TcpSegment.FLAG_ACK, synAck.flags)
        assertEquals(101L, synAck.acknowledgementNumber)
        // The relay's first data byte comes one after its SYN, which uses up a sequence number.
        val serverSeq = synAck.sequenceNumber + 1

        tun.send(tcp(server.localPort, TcpSegment.FLAG_ACK, 101, serverSeq))
        tun.send(tcp(server.localPort, TcpSegment.FLAG_PSH or TcpSegment.FLAG_ACK, 101, serverSeq, "ping"))
        // The relay acknowledges each segment, the bare ACK too; the echo may overtake the ACK of its data.
        val replies = receiveUntil { seen -> seen.any { it.payload.isNotEmpty() } && seen.any { it.acknowledgementNumber == 105L } }
        val echoed = replies.single { it.payload.isNotEmpty() }
        assertEquals(TcpSegment.FLAG_PSH or TcpSegment.FLAG_ACK, echoed.flags)
        assertEquals("ping", String(echoed.payload))

        // The client's FIN goes at 105, after the 4 bytes of "ping" sent from 101, and it
        // acknowledges the 4 echoed bytes; the FIN takes one sequence number, hence the expected
        // ACK of 106.
        tun.send(tcp(server.localPort, TcpSegment.FLAG_FIN or TcpSegment.FLAG_ACK, 105, serverSeq + 4))
        // The relay's FIN and its ACK of the client's FIN may come in either order.
        receiveUntil { seen -> seen.any { it.fin } && seen.any { !it.fin && it.acknowledgementNumber == 106L } }
        val stats = StatsStore.snapshot()
        // Four packets went up: SYN, ACK, data and FIN. The 4 downlink bytes match the echoed
        // payload, so the relay's header-only segments add no bytes to that count.
        assertEquals(4L, stats.uplinkPackets)
        assertEquals(4L, stats.downlinkBytes)

        // A flow the relay does not know gets nothing unless it opens with a bare SYN.
        tun.send(tcp(server.localPort, TcpSegment.FLAG_ACK, 7, 7, clientPort = 40_001))
        // A bare ACK from port 40 001 matches no known flow, so it draws no reply, not even a
        // reset.
        assertNull(tun.receive(300))
    }

    @Test
    fun aClientsFinHalfClosesAndTheReplyStillComesBack() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The server answers only after reading to end of stream, so the reply can come back only
        // if the client's FIN closes just the relay's sending side.
        thread { server.accept().use { it.getOutputStream().write(it.getInputStream().readBytes().reversedArray()) } }
        start()
        // Set after start, the delay holds up each later protect(Socket), which the relay's
        // outbound connect goes through.
        ShadowProtectingVpnService.connectDelayMs = 300
        tun.send(tcp(server.localPort, TcpSegment.FLAG_SYN, seq = 1))
        val serverSeq = tcpOf(tun.receive()).sequenceNumber + 1
        // The request and its FIN come before the relay's own connect is done.
        tun.send(tcp(server.localPort, TcpSegment.FLAG_ACK, 2, serverSeq))
        tun.send(tcp(server.localPort, TcpSegment.FLAG_FIN or TcpSegment.FLAG_PSH or TcpSegment.FLAG_ACK, 2, serverSeq, "ping"))
        val seen = receiveUntil { s -> s.any { it.fin } }
        // Joined over every segment up to the FIN, the payloads must spell the server's reversed
        // reply, however the relay splits it.
        assertEquals("gnip", seen.joinToString("") { String(it.payload) })
    }

    @Test
    fun acknowledgesNoUploadThatTheFullQueueCannotTake() {
        // No thread accepts, so the connection waits in the backlog and the server never reads the
        // uploads.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        start(NetProfile(uplinkDelayMs = 300))
        tun.send(tcp(server.localPort, TcpSegment.FLAG_SYN, seq = 1))
        val serverSeq = tcpOf(tun.receive()).sequenceNumber + 1
        tun.send(tcp(server.localPort, TcpSegment.FLAG_ACK, 2, serverSeq))
        // Each write waits 300 ms on its way to the server, so the 128-write queue fills at once.
        for (i in 0 until 140) tun.send(tcp(server.localPort, TcpSegment.FLAG_PSH or TcpSegment.FLAG_ACK, 2L + i, serverSeq, "x"))
        // Collection stops at the first 500 ms of silence, and each element is one reply's
        // acknowledgement number.
        val acks = generateSequence { tun.receive(500) }.map { tcpOf(it).acknowledgementNumber }.toList()
        // Taking all 140 one-byte writes from sequence 2 would mean an ACK of 142, so a lower
        // maximum shows that some uploads were left unacknowledged.
        assertTrue("last ACK ${acks.last()}", acks.max() < 142L)
    }

    @Test
    fun delaysUdpDatagramsSideBySide() {
        val echo = UdpEcho()
        start(NetProfile(uplinkDelayMs = 200, downlinkDelayMs = 200))
        val began = System.nanoTime()
        repeat(6) { tun.send(udp(echo.port, "$it".toByteArray())) }
        repeat(6) { assertNotNull(tun.receive()) }
        // One round trip is at least 400 ms, so the lower bound allows 20 ms of timer slack.
        val elapsedMs = (System.nanoTime() - began) / 1_000_000
        // Each datagram waits 200 ms each way; waiting in turn would take over 2 s.
        assertTrue("$elapsedMs ms", elapsedMs in 380..1_000)
    }

    @Test
    fun relaysUdpBothWays() {
        val echo = UdpEcho()
        start()
        tun.send(udp(echo.port, "ping".toByteArray()))
        val reply = tun.receive()!!
        assertTrue(checksumsValid(reply))
        val datagram = udpOf(reply)
        assertEquals(echo.port, datagram.sourcePort)
        // The reply goes back to port 40 000, the fixed client port that udp() sends from.
        assertEquals(40_000, datagram.destinationPort)
        assertEquals("ping", String(datagram.payload))
        // The exact count expects the stats to start from zero for this run.
        assertEquals(1L, StatsStore.snapshot().downlinkPackets)
    }

    @Test
    fun answersDnsQueriesWithTheFault() {
        start(NetProfile(dnsFaultType = DnsFaultType.HIJACK, dnsHijackIp = "127.0.0.9"))
        tun.send(udp(53, dnsQuery(type = 1)))
        val answer = udpOf(tun.receive())
        assertEquals(53, answer.sourcePort)
        assertEquals(40_000, answer.destinationPort)
        assertEquals(1, ByteBuffer.wrap(answer.payload).getShort(6).toInt()) // one answer record
        // The reply is the 24-byte query followed by 12 bytes of answer-record fields, so the four
        // address bytes sit at offsets 36 to 39 and must equal the saved hijack address.
        assertArrayEquals(byteArrayOf(127, 0, 0, 9), answer.payload.copyOfRange(36, 40))
    }

    @Test
    fun blockAllDropsBothWaysOnlyWhileRunning() {
        val echo = UdpEcho()
        start()
        tun.send(udp(echo.port, "a".toByteArray()))
        assertNotNull(tun.receive())
        // Saved while the service runs, the new profile applies at once and blocks both
        // directions.
        ProfileStore.save(app, NetProfile(blockAll = true, uplinkLossPercent = 100, downlinkLossPercent = 100))
        tun.send(udp(echo.port, "b".toByteArray()))
        // The echo server sends to the relay's socket unprompted, so this is a downlink datagram
        // with no uplink one before it.
        echo.sendToLastClient("c".toByteArray())
        assertNull(tun.receive(500))
        // One drop each way: the uplink "b" and the downlink "c".
        assertEquals(2L, StatsStore.snapshot().droppedPackets)

        // While the test is off the tunnel stays up and passes traffic unshaped.
        ProfileStore.running = false
        tun.send(udp(echo.port, "d".toByteArray()))
        // Only running is switched off; the saved profile still has blockAll set.
        assertEquals("d", String(udpOf(tun.receive()).payload))
    }

    @Test
    fun outageResetsTheRelaysThenDropsUntilItEnds() {
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        start()
        tun.send(tcp(server.localPort, TcpSegment.FLAG_SYN, seq = 1))
        val synAck = tcpOf(tun.receive())
        tun.send(tcp(server.localPort, TcpSegment.FLAG_ACK, 2, synAck.sequenceNumber + 1))
        // After the client's ACK the relay sends one more segment, and it must not be a reset.
        assertFalse(tcpOf(tun.receive()).rst)

        ProfileStore.save(app, NetProfile(disconnectEnabled = true, disconnectIntervalMs = 1_500, disconnectDurationMs = 500))
        // Turning the outage on resets the open relay at once.
        assertTrue(tcpOf(tun.receive()).rst)
        Thread.sleep(50) // the resets go out first; the drops begin just after them
        tun.send(tcp(server.localPort, TcpSegment.FLAG_SYN, seq = 1, clientPort = 40_002))
        // A new flow from port 40 002 during the 500 ms outage gets no reply and counts as one
        // drop.
        assertNull(tun.receive(200))
        assertEquals(1L, StatsStore.snapshot().droppedPackets)
        Thread.sleep(500)
        // About 750 ms after the outage began, its 500 ms have passed, so a fresh SYN from port 40
        // 003 is answered.
        tun.send(tcp(server.localPort, TcpSegment.FLAG_SYN, seq = 1, clientPort = 40_003))
        assertTrue(tcpOf(tun.receive()).syn)
    }

    @Test
    fun limitsTheTunnelToTheListedAppsThatAreInstalled() {
        start(NetProfile(targetPackages = listOf(app.packageName, "com.example.absent")))
        // The shadow's getApplicationInfo throws for the absent package before recording it, so
        // only the installed one is listed.
        assertEquals(listOf(app.packageName), ShadowTunBuilder.allowedApplications)
    }

    @Test
    fun startsOnceAndNotWithoutConsent() {
        start()
        service.startCommand(0, 2)
        // A second start command on a running service must not establish the tunnel again.
        assertEquals(1, ShadowTunBuilder.establishCount)

        // With establish returning null, the service must leave running false and stop itself.
        ShadowTunBuilder.tun = null
        val refused = Robolectric.buildService(LabVpnService::class.java).create().startCommand(0, 1)
        assertFalse(ProfileStore.running)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
    }

    /**
     * Builds a segment from CLIENT to SERVER with a 65 535-byte window; seq, ack and payload go in
     * as given.
     */
    private fun tcp(port: Int, flags: Int, seq: Long, ack: Long = 0, data: String = "", clientPort: Int = 40_000) =
        IpPackets.buildTcp(CLIENT, SERVER, clientPort, port, seq, ack, flags, 65_535, data.toByteArray())

    /** Segments from the tunnel until done holds for them; fails when the tunnel falls silent first. */
    private fun receiveUntil(done: (List<TcpSegment>) -> Boolean): List<TcpSegment> {
        val seen = ArrayList<TcpSegment>()
        // Each tun.receive waits up to 3 s, so this fails only after that long with nothing new.
        while (!done(seen)) seen.add(tcpOf(tun.receive() ?: throw AssertionError("the tunnel fell silent after $seen")))
        return seen
    }

    private fun udp(port: Int, payload: ByteArray) = IpPackets.buildUdp(CLIENT, SERVER, 40_000, port, payload)

    /**
     * Throws on a null packet or one that does not parse as IPv4 and TCP, which fails the test.
     */
    private fun tcpOf(packet: ByteArray?) = IpPackets.parseTcp(IpPackets.parseIpv4(packet!!, packet.size)!!)!!

    private fun udpOf(packet: ByteArray?) = IpPackets.parseUdp(IpPackets.parseIpv4(packet!!, packet.size)!!)!!

    /** Whether the IPv4 header and the TCP or UDP part (with its pseudo-header) both sum to 0xFFFF. */
    private fun checksumsValid(packet: ByteArray): Boolean {
        // Computes a one's-complement sum of big-endian 16-bit words, padding an odd last byte
        // with zero; carries fold back in, so 0x1FFFE becomes 0xFFFF.
        fun sum(bytes: ByteArray): Int {
            var total = 0L
            for (i in bytes.indices step 2) {
                total += ((bytes[i].toInt() and 0xFF) shl 8) + if (i + 1 < bytes.size) bytes[i + 1].toInt() and 0xFF else 0
            }
            while (total > 0xFFFF) total = (total and 0xFFFF) + (total shr 16)
            return total.toInt()
        }
        // The IPv4 header is taken to be exactly 20 bytes, without options.
        val transport = packet.copyOfRange(20, packet.size)
        // The pseudo-header is the source and destination addresses, a zero byte, the protocol
        // from byte 9 and the 16-bit transport length.
        val pseudo = packet.copyOfRange(12, 20) + byteArrayOf(0, packet[9], (transport.size shr 8).toByte(), transport.size.toByte())
        return sum(packet.copyOf(20)) == 0xFFFF && sum(pseudo + transport) == 0xFFFF
    }

    /** A loopback UDP server that echoes each datagram. */
    private class UdpEcho {
        private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        /**
         * Written by the echo thread and read by the test thread.
         */
        @Volatile private var lastClient: SocketAddress? = null
        val port = socket.localPort

        init {
            // The daemon thread loops forever but does not keep the JVM alive after the tests.
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                while (true) {
                    // receive shrinks length to the datagram it got, so it is reset before each
                    // call; otherwise a longer datagram later would be cut short.
                    packet.length = 2048
                    socket.receive(packet)
                    lastClient = packet.socketAddress
                    socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
                }
            }
        }

        /**
         * This needs a datagram received first, or there is no client address to send to.
         */
        fun sendToLastClient(payload: ByteArray) = socket.send(DatagramPacket(payload, payload.size, lastClient))
    }

    private companion object {
        const val CLIENT = 0x7F000002 // 127.0.0.2, the app's side of the tunnel
        const val SERVER = 0x7F000001 // 127.0.0.1
    }
}
