/*
 * Enumerates DNS fault options, including NONE, each carrying a Chinese label.
 */
package com.alsavan.lab.model

enum class DnsFaultType(val label: String) {
    NONE("正常"),
    TIMEOUT("超时"),
    SERVFAIL("失败"),
    HIJACK("劫持")
}
