/*
 * Runs the VPN tunnel that the routed apps' packets pass through. start establishes a TUN that
 * takes every IPv4 route, then runs two coroutines in one IO scope: a reader that parses each
 * packet and hands TCP and UDP to TcpRelay and UdpRelay, and a loop that drives the periodic
 * outage. The relays write packets through sendToTun, which drops them during block-all or an
 * outage. Both relays use a shaper that reads the live profile, or a default one while
 * ProfileStore.running is false. stop undoes all of this on a stop request, on revocation and on
 * destruction.
 */
package com.alsavan.lab.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.alsavan.lab.R
import com.alsavan.lab.data.ProfileStore
import com.alsavan.lab.data.StatsStore
import com.alsavan.lab.model.NetProfile
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The VPN behind every traffic job: it reads the apps' packets from the TUN, hands TCP and UDP to
 * the relays and writes their packets back. While the test runs, block-all and the periodic
 * outages drop packets both ways.
 */
class LabVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var scope: CoroutineScope? = null
    private var tcpRelay: TcpRelay? = null
    private var udpRelay: UdpRelay? = null

    /** True during an outage of the periodic disconnect cycle. */
    @Volatile
    private var outage = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_STOP tears everything down and asks the system not to restart the service.
        if (intent?.action == ACTION_STOP) {
            stop()
            stopSelf()
            return START_NOT_STICKY
        }
        // A start while the tunnel is up changes nothing; START_STICKY lets the system restart the
        // service after it is killed.
        if (tun == null) start()
        return START_STICKY
    }

    override fun onRevoke() {
        stop()
        super.onRevoke()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private fun start() {
        ProfileStore.load(this)
        val profile = ProfileStore.current
        // The service goes to the foreground before establishing, with the profile summary as the
        // notification text.
        startForeground(NOTIFICATION_ID, notification(profile))
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // With no allowed application added, VpnService routes every app; a package that is not
        // installed is logged and skipped instead of failing the start.
        for (packageName in profile.targetPackages) {
            try {
                builder.addAllowedApplication(packageName)
            } catch (error: PackageManager.NameNotFoundException) {
                Log.d(TAG, "not installed: $packageName")
            }
        }
        // establish() gives null when the user has not consented to the VPN.
        val tun = builder.establish() ?: run {
            stop()
            stopSelf()
            return
        }
        this.tun = tun
        // Counters start again with each new tunnel.
        StatsStore.reset()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { this.scope = it }
        // The shaper reads its profile on each use, so slider changes apply at once, and turning
        // the test off keeps traffic relayed but unshaped.
        val shaper = TrafficShaper { if (ProfileStore.running) ProfileStore.current else UNSHAPED }
        val output = FileOutputStream(tun.fileDescriptor)
        // Several coroutines write through this, so writes are serialized to keep each packet
        // whole; a blocked packet is counted as dropped instead.
        val sendToTun: (ByteArray) -> Unit = { packet ->
            if (blocked()) StatsStore.onDropped() else synchronized(output) { output.write(packet) }
        }
        val tcp = TcpRelay(this, scope, shaper, sendToTun).also { tcpRelay = it }
        val udp = UdpRelay(this, scope, shaper, sendToTun).also { udpRelay = it }
        tcp.start()
        udp.start()
        ProfileStore.running = true

        scope.launch {
            val input = FileInputStream(tun.fileDescriptor)
            val buffer = ByteArray(MAX_PACKET_SIZE)
            while (isActive) {
                // Closing the descriptor in stop ends this loop, either through an IOException or
                // through a negative length.
                val length = try {
                    input.read(buffer)
                } catch (error: IOException) {
                    Log.d(TAG, "tun closed: ${error.message}")
                    break
                }
                if (length < 0) break
                // A non-blocking TUN reads 0 bytes while no packet waits.
                if (length == 0) {
                    delay(IDLE_READ_DELAY_MS)
                    continue
                }
                // Packets that are not IPv4, or are malformed, are skipped without being counted.
                val packet = IpPackets.parseIpv4(buffer, length) ?: continue
                // Counted before the block check, so dropped packets still add to the uplink
                // total.
                StatsStore.onUplink(length)
                if (blocked()) {
                    StatsStore.onDropped()
                    continue
                }
                // Protocols other than TCP and UDP are dropped without a count.
                when (packet.protocol) {
                    IpPackets.PROTOCOL_TCP ->
                        IpPackets.parseTcp(packet)?.let { tcp.handle(packet.sourceAddress, packet, it) }
                    IpPackets.PROTOCOL_UDP ->
                        IpPackets.parseUdp(packet)?.let { udp.handle(packet.sourceAddress, packet, it) }
                }
            }
        }

        // Each disconnect cycle starts with its outage; the relays are reset before its drops begin.
        scope.launch {
            while (isActive) {
                val current = ProfileStore.current
                // When the test is off, or safeDisconnectDurationMs gives 0, the loop only polls
                // every 200 ms.
                val outageMs = current.safeDisconnectDurationMs()
                if (!ProfileStore.running || outageMs == 0) {
                    delay(OUTAGE_POLL_MS)
                    continue
                }
                // Every connection is reset as each cycle begins; for example, an interval of
                // 10000 ms with 2000 ms of outage gives 2 s of drops, then 8 s of traffic.
                tcp.resetAll()
                udp.resetAll()
                outage = true
                delay(outageMs.toLong())
                outage = false
                // Both waits use the profile read at the start of the cycle, so a change applies
                // from the next cycle.
                delay((current.disconnectIntervalMs - outageMs).toLong())
            }
        }
    }

    /**
     * Drops happen only while the test runs, so an idle tunnel passes everything.
     */
    private fun blocked(): Boolean = ProfileStore.running && (ProfileStore.current.blockAll || outage)

    private fun stop() {
        // running is cleared first, so blocked() and the shaper stop acting before the relays shut
        // down.
        ProfileStore.running = false
        tcpRelay?.shutdown()
        udpRelay?.shutdown()
        tcpRelay = null
        udpRelay = null
        // Cancelling the scope ends the reader and the outage loop; fields are nulled, so a later
        // stop, such as onDestroy after ACTION_STOP, finds nothing left to shut down.
        scope?.cancel()
        scope = null
        outage = false
        // A failure to close is ignored, so the rest of the teardown still runs.
        runCatching { tun?.close() }
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun notification(profile: NetProfile): Notification {
        // Creating a channel that already exists changes nothing, so each start may call this.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_alsavan)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(profile.summary())
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.alsavan.lab.action.STOP"
        private const val TAG = "LabVpnService"
        private const val CHANNEL_ID = "lab_vpn"
        private const val NOTIFICATION_ID = 1
        private const val TUN_ADDRESS = "10.111.0.2"
        private const val MAX_PACKET_SIZE = 32_767
        private const val IDLE_READ_DELAY_MS = 10L
        private const val OUTAGE_POLL_MS = 200L
        private val UNSHAPED = NetProfile()
    }
}
