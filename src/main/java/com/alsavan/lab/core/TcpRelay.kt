/*
 * Terminates TCP connections that local apps send through the VPN tun and relays them over real
 * sockets. handle keys each flow by client and server address and port, creates a Session only for
 * a bare SYN, and passes every segment to it. The session answers the handshake with its own
 * sequence numbers and connects a protected socket in the background. A writer coroutine then
 * drains the uplink outbox to the server, while a reader coroutine turns server bytes into PSH|ACK
 * packets for sendToTun. The sessions map is shared by handle, the IO coroutines, resetAll,
 * shutdown and the sweeper that start() launches.
 */
package com.alsavan.lab.core

import android.net.VpnService
import android.util.Log
import com.alsavan.lab.data.StatsStore
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * TCP跟踪器：管理由本地应用发起的TCP连接，并将其终结到真实的目标套接字处，这些套接字使用
 * VpnService.protect()，同时在它们之间中继双方负载。客户端方面的状态是在该中继器内部合成的：
 * 握手由此进行响应，FIN依据流缓冲数据的排空情况释放，RST则在明确的错误发生时发送。
 */
class TcpRelay(
    private val vpnService: VpnService,
    private val scope: CoroutineScope,
    private val shaper: TrafficShaper,
    private val sendToTun: (ByteArray) -> Unit,
) {
    /**
     * Keeps the shaping decision made when the segment arrived, so the writer awaits that same
     * decision before writing the bytes.
     */
    private data class PendingWrite(val payload: ByteArray, val decision: ShapingDecision)

    /**
     * Moves NEW to SYN_ACK_SENT on SYN, to ESTABLISHED on the client's ACK, and to CLOSING on
     * client FIN. finish, close, sendRstAndClose and a failed connect set CLOSED.
     */
    private enum class State { NEW, SYN_ACK_SENT, ESTABLISHED, CLOSING, CLOSED }

    /**
     * Inner so it can reach sessions, random and the companion constants; key is used to remove
     * itself from sessions.
     */
    private inner class Session(
        val key: String,
        val clientIp: Int,
        val clientPort: Int,
        val serverIp: Int,
        val serverPort: Int,
    ) {
        @Volatile var state: State = State.NEW
        @Volatile var socket: Socket? = null
        /**
         * Only client segments refresh this; sweep compares it against IDLE_TIMEOUT_NANOS.
         */
        @Volatile var lastActiveNanos: Long = System.nanoTime()
        /**
         * Both sequence numbers wrap modulo 2^32 through MASK, e.g. (0xFFFFFFFF + 1) and MASK
         * gives 0.
         */
        @Volatile var theirSequence: Long = 0    // 期望收到的客户端下一个序号
        @Volatile var ourSequence: Long = 0    // 发往客户端的下一个序号

        @Volatile private var finSent: Boolean = false // 防重复发送的 FIN 标志位

        /** 待写入服务端套接字的上行数据队列。 */
        private val outbox = Channel<PendingWrite>(128)

        /**
         * Runs on whichever thread calls handle, concurrently with this session's IO coroutines.
         */
        fun onClientSegment(segment: TcpSegment) {
            lastActiveNanos = System.nanoTime()
            if (segment.rst) {
                // A client RST closes the socket and outbox without answering.
                close(); return
            }

            if (segment.syn && !segment.ack) {
                // A repeated SYN after the first is ignored rather than answered with a second
                // SYN-ACK.
                if (state != State.NEW) return
                // SYN consumes one sequence number, e.g. client ISN 1000 makes the expected next
                // sequence 1001.
                theirSequence = (segment.sequenceNumber + 1) and MASK
                // 随机初始序号
                ourSequence = random.nextLong(0, MASK)
                state = State.SYN_ACK_SENT
                // sendSegment adds 1 for the SYN flag, so the client's ACK of our ISN + 1 lines up
                // with ourSequence; the MSS option advertises 1400.
                sendSegment(flags = TcpSegment.FLAG_SYN or TcpSegment.FLAG_ACK, payload = EMPTY, maxSegmentSize = MSS)
                // The handshake finishes independently of the connect, so data can be queued in
                // the outbox before the socket exists.
                connectAsync() // 异步连接服务端
                return
            }

            when (state) {
                // Any segment with ACK completes the handshake; its acknowledgment number is not
                // checked.
                State.SYN_ACK_SENT -> if (segment.ack) state = State.ESTABLISHED
                State.NEW, State.CLOSED -> return
                else -> Unit
            }

            // 序号不符时只回送当前 ACK。
            if (segment.sequenceNumber != theirSequence) {
                // A retransmitted or out-of-order segment gets only an ACK for theirSequence, e.g.
                // expected 2000 and received 1500 acks 2000 again.
                sendSegment(flags = TcpSegment.FLAG_ACK, payload = EMPTY)
                return
            }

            val payload = segment.payload
            var nextSequence = segment.sequenceNumber
            if (payload.isNotEmpty()) {
                val decision = shaper.decide(Direction.UPLINK, payload.size, false)
                if (decision.drop) {
                    StatsStore.onDropped()
                    return
                }
                // The sequence only advances after the drop check, so a dropped segment, or one that
                // the full outbox cannot take, gets no ACK and the client has to resend it.
                nextSequence = (nextSequence + payload.size) and MASK
                if (state == State.ESTABLISHED) {
                    if (outbox.trySend(PendingWrite(payload, decision)).isFailure) return
                }
            }

            if (segment.fin) {
                // FIN takes one sequence number, e.g. sequence 5000 with 10 bytes and FIN gives
                // 5011.
                nextSequence = (nextSequence + 1) and MASK
                state = State.CLOSING
                // Closing lets the writer's loop drain what is queued and then end, which shuts
                // down the socket's output.
                outbox.close() //发完就lock起
            }
            theirSequence = nextSequence
            // Cumulative ACK covering the payload and FIN accepted above.
            sendSegment(flags = TcpSegment.FLAG_ACK, payload = EMPTY)
        }

        /** 在后台连接真实的目标服务器。 */
        private fun connectAsync() {
            // Connect blocks for up to CONNECT_TIMEOUT_MS (10 s) on the IO dispatcher, not on the
            // packet thread.
            scope.launch(Dispatchers.IO) {
                val connected = runCatching {
                    Socket().also {
                        // Protect must come before connect so the socket's traffic leaves outside
                        // the tunnel.
                        vpnService.protect(it) // 绕过 VPN，避免流量回流到隧道
                        it.tcpNoDelay = true
                        it.connect(
                            InetSocketAddress(InetAddress.getByAddress(IpPackets.ipToBytes(serverIp)), serverPort),
                            CONNECT_TIMEOUT_MS,
                        )
                    }
                }.getOrNull()

                // If the connect fails, or the scope is cancelled meanwhile, any socket is closed
                // and the client gets RST instead of FIN; a session closed meanwhile only closes it.
                if (connected == null || !isActive || state == State.CLOSED) {
                    runCatching { connected?.close() }
                    if (state != State.CLOSED) {
                        state = State.CLOSED
                        sendSegment(flags = TcpSegment.FLAG_RST or TcpSegment.FLAG_ACK, payload = EMPTY)
                        sessions.remove(key)
                    }
                    return@launch
                }

                // Stored before the coroutines start so close and finish can close it.
                socket = connected
                startWriter(connected)
                startReader(connected)
            }
        }

        /** 按整形决策把 outbox 中的数据写入服务端。 */
        private fun startWriter(socket: Socket) {
            scope.launch(Dispatchers.IO) {
                try {
                    val output = socket.getOutputStream()
                    // Suspends until writes arrive; it ends once the closed channel drains, or
                    // throws out of the loop when cancel is called, and finally still runs.
                    for (write in outbox) {
                        // If await returns false the payload is not written.
                        if (shaper.await(write.decision)) {
                            output.write(write.payload)
                            output.flush()
                        }
                    }
                } catch (error: IOException) {
                    Log.d(TAG, "writer closed: ${error.message}")
                } finally {
                    // After a client FIN the server side is only half-closed: the reader still relays
                    // the server's reply, and its finish handles teardown.
                    runCatching { socket.shutdownOutput() }
                }
            }
        }

        /** 读取服务端数据，按整形决策以 PSH|ACK 回送给客户端。 */
        private fun startReader(socket: Socket) {
            scope.launch(Dispatchers.IO) {
                try {
                    val input = socket.getInputStream()
                    val buffer = ByteArray(16 * 1024)
                    while (isActive) {
                        val read = input.read(buffer)
                        // -1 means the server closed its side, which leads to finish and a FIN to
                        // the client.
                        if (read <= 0) break
                        // The buffer is reused by the next read, so each segment gets its own
                        // copy.
                        val payload = buffer.copyOf(read)
                        val decision = shaper.decide(Direction.DOWNLINK, read, false)
                        // A chunk the shaper rejects is skipped without moving ourSequence.
                        if (!shaper.await(decision)) continue
                        sendSegment(flags = TcpSegment.FLAG_PSH or TcpSegment.FLAG_ACK, payload = payload)
                        StatsStore.onDownlink(read)
                    }
                } catch (error: IOException) {
                    Log.d(TAG, "reader closed: ${error.message}")
                } finally {
                    // Runs on server EOF, on IO error and on coroutine cancellation alike.
                    finish(remoteClosed = true)
                }
            }
        }

        // The packet thread and the IO coroutines both send, and each send moves ourSequence.
        @Synchronized
        private fun sendSegment(flags: Int, payload: ByteArray, maxSegmentSize: Int = 0) {
            // FIN 只发送一次
            if ((flags and TcpSegment.FLAG_FIN) != 0) {
                // finSent keeps a second FIN from being sent and from advancing ourSequence again.
                if (finSent) return
                finSent = true
            }
            val packet = IpPackets.buildTcp(
                // 以服务端身份发往客户端
                sourceIp = serverIp, destIp = clientIp,
                sourcePort = serverPort, destPort = clientPort,
                sequenceNumber = ourSequence, acknowledgmentNumber = theirSequence,
                flags = flags, window = WINDOW, payload = payload, maxSegmentSize = maxSegmentSize,
            )
            // Infix and binds tighter than !=, so each flag is tested correctly. A 100-byte
            // PSH|ACK advances 100, SYN|ACK and FIN|ACK advance 1, and a bare ACK or RST advances
            // 0.
            val advance = payload.size + (if (flags and TcpSegment.FLAG_SYN != 0) 1 else 0) +
                (if (flags and TcpSegment.FLAG_FIN != 0) 1 else 0)
            ourSequence = (ourSequence + advance) and MASK
            // A failed send is ignored, but the sequence has already advanced.
            runCatching { sendToTun(packet) }
        }

        /**
         * Sends FIN only if nothing closed the session first, then cancels the outbox to stop the
         * writer.
         */
        private fun finish(remoteClosed: Boolean) {
            if (state != State.CLOSED) {
                state = State.CLOSED
                sendSegment(flags = TcpSegment.FLAG_FIN or TcpSegment.FLAG_ACK, payload = EMPTY)
            }
            if (remoteClosed) {
                runCatching { socket?.close() }
                socket = null
            }
            outbox.cancel()
            sessions.remove(key)
        }

        /**
         * The RST is sent while state is still open, because close() sets CLOSED.
         */
        fun sendRstAndClose() {
            if (state != State.CLOSED) {
                state = State.CLOSED
                sendSegment(flags = TcpSegment.FLAG_RST or TcpSegment.FLAG_ACK, payload = EMPTY)
            }
            close()
        }

        /**
         * Sends nothing to the client and leaves the map entry to the caller.
         */
        fun close() {
            state = State.CLOSED
            runCatching { socket?.close() }
            socket = null
            outbox.cancel()
        }
    }

    /**
     * Keys are built in handle, e.g. "167772162:40000->134744072:443", with addresses printed as
     * decimal Ints.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = Random(System.nanoTime())
    private var sweeperJob: Job? = null

    /**
     * A second call does nothing while the job is held; shutdown clears it so start can run again.
     */
    fun start() {
        if (sweeperJob != null) return
        sweeperJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(SWEEP_INTERVAL_MS)
                sweep()
            }
        }
    }

    fun handle(clientIp: Int, packet: Ipv4Packet, segment: TcpSegment) {
        val key = "$clientIp:${segment.sourcePort}->${packet.destinationAddress}:${segment.destinationPort}"
        val session = sessions[key] ?: run {
            // Only a SYN without ACK creates a session; other segments for unknown flows are
            // dropped without a reply.
            if (!segment.syn || segment.ack) return // 只有 SYN 才新建会话
            Session(key, clientIp, segment.sourcePort, packet.destinationAddress, segment.destinationPort)
                .also { sessions[key] = it }
        }
        session.onClientSegment(segment)
    }

    /** 向所有会话发送 RST 并移除。 */
    fun resetAll() {
        val iterator = sessions.iterator()
        while (iterator.hasNext()) {
            val (_, session) = iterator.next()
            // Each session gets RST|ACK before its entry is removed through the iterator.
            session.sendRstAndClose()
            iterator.remove()
        }
    }

    /**
     * Unlike resetAll, closes sessions without sending anything to clients.
     */
    fun shutdown() {
        sweeperJob?.cancel()
        sweeperJob = null
        val iterator = sessions.iterator()
        while (iterator.hasNext()) {
            val (_, session) = iterator.next()
            session.close()
            iterator.remove()
        }
    }

    /**
     * With 30 s sweeps and a 300 s timeout, an idle session is closed between 300 and 330 s after
     * its last client segment and is counted as dropped.
     */
    private fun sweep() {
        val now = System.nanoTime()
        val iterator = sessions.iterator()
        while (iterator.hasNext()) {
            val (_, session) = iterator.next()
            if (now - session.lastActiveNanos > IDLE_TIMEOUT_NANOS) {
                session.close()
                iterator.remove()
                StatsStore.onDropped()
            }
        }
    }

    private companion object {
        const val TAG = "TcpRelay"
        const val MSS = 1400
        const val WINDOW = 65_535
        const val CONNECT_TIMEOUT_MS = 10_000
        /**
         * Keeps 32-bit TCP sequence arithmetic inside a Long.
         */
        const val MASK = 0xFFFFFFFFL
        /**
         * 300 000 000 000 ns is 300 s.
         */
        const val IDLE_TIMEOUT_NANOS = 300_000_000_000L // 空闲超时后清理会话
        const val SWEEP_INTERVAL_MS = 30_000L
        val EMPTY = ByteArray(0)
    }
}
