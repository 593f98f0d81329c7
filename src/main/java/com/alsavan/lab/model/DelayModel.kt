/*
 * Enumerates the three delay model choices, each carrying a Chinese label.
 */
package com.alsavan.lab.model

enum class DelayModel(val label: String) {
    UNIFORM("均匀"),
    GAUSSIAN("高斯"),
    LONG_TAIL("长尾")
}
