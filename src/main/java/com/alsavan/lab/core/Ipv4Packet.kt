package com.alsavan.lab.core

/** An IPv4 packet read from the TUN; payload holds its transport (TCP or UDP) bytes. */
class Ipv4Packet(
    val sourceAddress: Int,
    val destinationAddress: Int,
    val protocol: Int,
    val payload: ByteArray
)
