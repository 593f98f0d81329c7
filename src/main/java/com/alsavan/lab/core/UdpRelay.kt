/*
 * Relays UDP traffic between the VPN tun side and real servers, keeping one protected, connected
 * DatagramSocket for each flow of client address, client port, server address and server port.
 * handle() routes each parsed datagram. While the current profile has a DNS fault, port 53 queries
 * go to DnsFault. Every other datagram is queued on its flow's session, which is created on first
 * use. Each session's coroutine opens the socket, sends queued payloads through the shaper's
 * uplink gate, and reads replies. Replies pass the downlink gate and are rebuilt into packets for
 * sendToTun. A sweeper launched by start() closes idle sessions, and resetAll and shutdown close
 * them all.
 */
package com.alsavan.lab.core

import android.net.VpnService
import android.util.Log
import com.alsavan.lab.data.ProfileStore
import com.alsavan.lab.data.StatsStore
import com.alsavan.lab.model.DnsFaultType
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Userspace UDP NAT: one DatagramSocket per (client ip, client port, server ip, server port) flow.
 * UDP datagrams are forwarded whole.
 */
class UdpRelay(
    private val vpnService: VpnService,
    private val scope: CoroutineScope,
    private val shaper: TrafficShaper,
    private val sendToTun: (ByteArray) -> Unit,
) {
    /**
     * Holds live sessions by flow key. Sessions remove themselves with remove(key, session), so
     * only that exact instance is dropped and a newer session under the same key stays.
     */
    private val sessions = ConcurrentHashMap<String, UdpSession>()
    private var sweeperJob: Job? = null

    fun start() {
        // Repeated calls do nothing while a sweeper exists; shutdown clears the job, so start can
        // launch a new one afterwards.
        if (sweeperJob != null) return
        sweeperJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(SWEEP_INTERVAL_MS)
                sweep()
            }
        }
    }

    fun handle(clientIp: Int, packet: Ipv4Packet, datagram: UdpDatagram) {
        // While a DNS fault is active, DNS queries go to the fault injector instead of a session.
        if (datagram.destinationPort == 53 && ProfileStore.current.dnsFaultType != DnsFaultType.NONE) {
            handleDnsFault(clientIp, packet, datagram)
            return
        }
        // Two datagrams with the same four values share one session; a new client source port
        // gives a new key and a new socket.
        val key = "$clientIp:${datagram.sourcePort}->${packet.destinationAddress}:${datagram.destinationPort}"
        var session = sessions[key]
        if (session == null) {
            // Constructing the session launches its socket coroutine at once through init.
            session = UdpSession(
                key = key,
                clientIp = clientIp,
                clientPort = datagram.sourcePort,
                serverIp = packet.destinationAddress,
                serverPort = datagram.destinationPort,
            )
            sessions[key] = session
        }
        session.forward(datagram.payload)
    }

    // Both directions are shaped before the faulted DNS response is produced.
    private fun handleDnsFault(clientIp: Int, packet: Ipv4Packet, datagram: UdpDatagram) {
        // The reply is produced off the caller's thread, so a shaper delay never blocks handle.
        // Both gates are sized by the query payload, because the response does not exist yet.
        scope.launch(Dispatchers.IO) {
            if (!shaper.await(Direction.UPLINK, datagram.payload.size, isDatagram = true)) {
                StatsStore.onDropped()
                return@launch
            }
            if (!shaper.await(Direction.DOWNLINK, datagram.payload.size, isDatagram = true)) {
                StatsStore.onDropped()
                return@launch
            }
            DnsFault.apply(
                profile = ProfileStore.current,
                payload = datagram.payload,
                clientIp = clientIp,
                clientPort = datagram.sourcePort,
                resolverIp = packet.destinationAddress,
                sendToTun = sendToTun,
            )
        }
    }

    /**
     * Closes every session but leaves the sweeper running, unlike shutdown.
     */
    fun resetAll() {
        val iter = sessions.entries.iterator()
        while (iter.hasNext()) {
            iter.next().value.close()
            iter.remove()
        }
    }

    fun shutdown() {
        sweeperJob?.cancel()
        sweeperJob = null
        val iter = sessions.entries.iterator()
        while (iter.hasNext()) {
            iter.next().value.close()
            iter.remove()
        }
    }

    private fun sweep() {
        // lastActiveNanos is refreshed only by forward, so a flow that only receives replies for
        // 120 s is closed anyway. With the 30 s sweep interval, a session closes between 120 and
        // about 150 s after its last outgoing datagram.
        val now = System.nanoTime()
        val iter = sessions.entries.iterator()
        while (iter.hasNext()) {
            val (_, session) = iter.next()
            if (now - session.lastActiveNanos > IDLE_TIMEOUT_NANOS) {
                session.close()
                iter.remove()
            }
        }
    }

    private inner class UdpSession(
        val key: String,
        val clientIp: Int,
        val clientPort: Int,
        val serverIp: Int,
        val serverPort: Int,
    ) {
        /**
         * trySend fails once 64 payloads wait or the channel is cancelled, and that payload is
         * dropped.
         */
        private val outbox = Channel<ByteArray>(capacity = 64)
        /**
         * Written by the IO coroutine and read by close() from other threads, hence volatile.
         */
        @Volatile var socket: DatagramSocket? = null
        @Volatile var lastActiveNanos: Long = System.nanoTime()

        init {
            start()
        }

        fun forward(payload: ByteArray) {
            lastActiveNanos = System.nanoTime()
            outbox.trySend(payload)  // drop silently if backlogged — UDP is lossy by design
        }

        private fun start() {
            scope.launch(Dispatchers.IO) {
                val sock = try {
                    // protect keeps this socket's traffic out of the VPN so it does not loop back
                    // into the tun. connect fixes the peer, so send needs no address and receive
                    // takes only that server's datagrams.
                    DatagramSocket().also { s ->
                        vpnService.protect(s)
                        s.connect(InetAddress.getByAddress(IpPackets.ipToBytes(serverIp)), serverPort)
                    }
                } catch (e: Throwable) {
                    // If the socket cannot be opened, the session is dropped and queued payloads
                    // are discarded; the next datagram for this flow builds a fresh session.
                    sessions.remove(key, this@UdpSession)
                    outbox.cancel()
                    return@launch
                }
                socket = sock
                // A close() that came before the socket was stored could not close it.
                if (outbox.isClosedForSend) sock.close()

                launch {
                    // Each datagram waits in its own coroutine, so a delay adds latency without
                    // holding back the datagrams behind it; the same holds for the reader below.
                    for (payload in outbox) launch {
                        try {
                            if (!shaper.await(Direction.UPLINK, payload.size, isDatagram = true)) {
                                StatsStore.onDropped()
                                return@launch
                            }
                            sock.send(DatagramPacket(payload, payload.size))
                        } catch (e: IOException) {
                            Log.d(TAG, "udp send failed: ${e.message}")
                        }
                    }
                }

                try {
                    val buf = ByteArray(BUFFER_SIZE)
                    val dp = DatagramPacket(buf, buf.size)
                    while (isActive) {
                        // receive shrinks dp.length to the last datagram's size, so it is reset
                        // each time; without this, later datagrams would be cut to the previous
                        // length.
                        dp.length = buf.size
                        sock.receive(dp)
                        // The copy is needed because buf is reused by the next receive while the
                        // launched coroutine still uses this payload.
                        val payload = buf.copyOf(dp.length)
                        launch {
                            if (!shaper.await(Direction.DOWNLINK, payload.size, isDatagram = true)) {
                                StatsStore.onDropped()
                                return@launch
                            }
                            val responsePacket = IpPackets.buildUdp(
                                srcIp = serverIp,
                                dstIp = clientIp,
                                srcPort = serverPort,
                                dstPort = clientPort,
                                payload = payload,
                            )
                            // A failed tun write is ignored, but the bytes are still counted as
                            // downlink.
                            runCatching { sendToTun(responsePacket) }
                            StatsStore.onDownlink(payload.size)
                        }
                    }
                } catch (e: IOException) {
                    Log.d(TAG, "udp reader closed: ${e.message}")
                } finally {
                    // Reached when close() closes the socket and receive throws, or when the loop
                    // stops. Cleanup also cancels the outbox, which ends the sender coroutine.
                    runCatching { sock.close() }
                    socket = null
                    outbox.cancel()
                    sessions.remove(key, this@UdpSession)
                }
            }
        }

        /**
         * Closing the socket unblocks the reader, which then runs its own cleanup. Cancelling the
         * outbox makes later forward calls drop, and lets start() spot a close that came before
         * the socket was stored.
         */
        fun close() {
            runCatching { socket?.close() }
            socket = null
            outbox.cancel()
        }
    }

    private companion object {
        const val TAG = "UdpRelay"
        const val BUFFER_SIZE = 2048
        // Sessions idle longer than this are closed by the sweeper.
        const val IDLE_TIMEOUT_NANOS = 120_000_000_000L
        const val SWEEP_INTERVAL_MS = 30_000L
    }
}
