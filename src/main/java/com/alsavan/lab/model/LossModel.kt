/*
 * Enumerates the two loss model choices, each carrying a Chinese label.
 */
package com.alsavan.lab.model

enum class LossModel(val label: String) {
    RANDOM("随机"),
    BURST("突发")
}
