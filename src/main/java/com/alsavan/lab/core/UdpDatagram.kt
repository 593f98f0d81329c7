/*
 * Holds one UDP datagram's source and destination ports and its payload bytes.
 */
package com.alsavan.lab.core

class UdpDatagram(
    val sourcePort: Int,
    val destinationPort: Int,
    val payload: ByteArray
)
