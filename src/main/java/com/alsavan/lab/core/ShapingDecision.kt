/*
 * Outcome of shaping one packet: drop it, or hold it for delayMillis milliseconds.
 */
package com.alsavan.lab.core

data class ShapingDecision(
    val drop: Boolean,
    val delayMillis: Long
)
