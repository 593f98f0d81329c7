package com.alsavan.lab.core

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * Test stand-in for the TUN device: two connected loopback datagram sockets, so that each read
 * and each write is one packet. The service gets one end's descriptor; the test uses the other.
 */
class TunStandIn {
    private val appEnd = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    private val serviceEnd = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val descriptor: ParcelFileDescriptor

    init {
        appEnd.connect(serviceEnd.localAddress).configureBlocking(false)
        serviceEnd.connect(appEnd.localAddress)
        descriptor = ParcelFileDescriptor(ReflectionHelpers.getField<FileDescriptor>(serviceEnd, "fd"))
        // The service closes the descriptor; held here, the channel is never cleaned up behind it.
        opened.add(serviceEnd)
    }

    fun send(packet: ByteArray) {
        appEnd.write(ByteBuffer.wrap(packet))
    }

    /** The next packet the service wrote, or null when none comes within timeoutMs. */
    fun receive(timeoutMs: Long = 3_000): ByteArray? {
        val buffer = ByteBuffer.allocate(65_535)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (appEnd.read(buffer) > 0) return buffer.array().copyOf(buffer.position())
            Thread.sleep(5)
        }
        return null
    }

    private companion object {
        val opened = ArrayList<DatagramChannel>()
    }
}

/**
 * Test shadow: establish() hands out the TUN stand-in; addAllowedApplication asks Robolectric's
 * package manager, as the real one asks the system's, and keeps the apps the tunnel is limited to.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowedApplications.add(packageName)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        establishCount++
        return tun
    }

    companion object {
        var tun: ParcelFileDescriptor? = null
        val allowedApplications = ArrayList<String>()
        var establishCount = 0
    }
}

/**
 * Test shadow: protect(DatagramSocket) needs Android's socket internals, which the JVM lacks.
 * protect(Socket) can wait first, as a slow network holds up the relay's connect.
 */
@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    public override fun protect(socket: Socket): Boolean {
        Thread.sleep(connectDelayMs)
        return true
    }

    companion object {
        var connectDelayMs = 0L
    }
}
