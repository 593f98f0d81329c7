/*
 * Holds one weak-network profile: per-direction delay, jitter, loss and bandwidth, plus outage,
 * DNS-fault, app-target and auto-close settings. It renders itself as short Chinese status text.
 * summary covers the core per-direction values, and extras adds a suffix of enabled extensions.
 * isNoOp and safeDisconnectDurationMs derive checks from the same fields, and the companion
 * supplies formatting and built-in presets.
 */
package com.alsavan.lab.model

/** A weak-network configuration profile. */
data class NetProfile(
    val name: String = "正常",
    /** 上行（本机 -> 服务器）附加延迟 ms */
    val uplinkDelayMs: Int = 0,
    /** 下行（服务器 -> 本机）附加延迟 ms */
    val downlinkDelayMs: Int = 0,
    /** 上行抖动（随机延迟区间 ±） ms */
    val uplinkJitterMs: Int = 0,
    /** 下行抖动 */
    val downlinkJitterMs: Int = 0,
    /** 上行丢包率 0-100 */
    val uplinkLossPercent: Int = 0,
    /** 下行丢包率 0-100 */
    val downlinkLossPercent: Int = 0,
    /** 上行带宽限制 kbps，0 = 不限 */
    val uplinkKbps: Int = 0,
    /** 下行带宽限制 kbps，0 = 不限 */
    val downlinkKbps: Int = 0,
    /** 断网模式：丢弃全部收发包 */
    val blockAll: Boolean = false,
    // —— 扩展 ——
    /** 抖动模型 */
    val delayModel: DelayModel = DelayModel.UNIFORM,
    /** 丢包模型 */
    val lossModel: LossModel = LossModel.RANDOM,
    /** 周期性网络中断开关 */
    val disconnectEnabled: Boolean = false,
    /** 中断周期 ms */
    val disconnectIntervalMs: Int = 30_000,
    /** 每个周期内的中断时长 ms */
    val disconnectDurationMs: Int = 3_000,
    /** DNS 故障注入 */
    val dnsFaultType: DnsFaultType = DnsFaultType.NONE,
    /** DNS_HIJACK 时回包里把域名指向的 IP */
    val dnsHijackIp: String = "1.2.3.4",
    /** 悬浮窗多少 ms 后自动关闭；0 = 不自动关 */
    val autoOffDelayMs: Int = 0,
    /** 仅对这些包名生效；空 = 全局 */
    val targetPackages: List<String> = emptyList()
) {
    /**
     * The blockAll check returns first, so no other values are shown while blocking; otherwise the
     * uplink and downlink halves are joined by two spaces.
     */
    fun summary(): String {
        if (blockAll) return "断网（全部丢弃）"
        // For preset GG1 this gives "↑200±0ms 丢0% 不限速  ↓0±0ms 丢0% 不限速".
        return "↑${uplinkDelayMs}±${uplinkJitterMs}ms 丢${uplinkLossPercent}% ${rateText(uplinkKbps)}  " +
            "↓${downlinkDelayMs}±${downlinkJitterMs}ms 丢${downlinkLossPercent}% ${rateText(downlinkKbps)}"
    }

    /** 扩展部分的简短后缀：总是包含抖动模型，其余只列出已启用的开关。 */
    fun extras(): String {
        val parts = ArrayList<String>()
        parts.add("抖动 ${delayModel.label}")
        // The loss model is listed only when either direction actually drops packets.
        if (uplinkLossPercent > 0 || downlinkLossPercent > 0) parts.add("丢包 ${lossModel.label}")
        // Integer division truncates, so 30000/3000 shows "30s/3s" and a 1500 ms duration shows
        // "1s".
        if (disconnectEnabled) parts.add("闪断 ${disconnectIntervalMs / 1000}s/${disconnectDurationMs / 1000}s")
        if (dnsFaultType != DnsFaultType.NONE) parts.add("DNS ${dnsFaultType.label}")
        if (targetPackages.isNotEmpty()) parts.add("仅 ${targetPackages.size} 个应用")
        if (autoOffDelayMs > 0) parts.add("悬浮窗 ${autoOffDelayMs}ms 后自动关闭")
        return parts.joinToString(" · ")
    }

    /** 该 profile 是否完全等同于"正常"（所有调节项为默认值）。 */
    fun isNoOp(): Boolean =
        !blockAll && uplinkDelayMs == 0 && downlinkDelayMs == 0 && uplinkJitterMs == 0 &&
            downlinkJitterMs == 0 && uplinkLossPercent == 0 && downlinkLossPercent == 0 &&
            uplinkKbps == 0 && downlinkKbps == 0 && !disconnectEnabled && dnsFaultType == DnsFaultType.NONE

    /** 周期性中断时长，限制在 0 到（周期 - 1000ms）之间。返回 0 表示无中断。 */
    fun safeDisconnectDurationMs(): Int =
        if (disconnectEnabled && disconnectIntervalMs > 1000)
            /**
             * For example, an interval of 30000 with a duration of 40000 yields 29000, and a
             * negative duration yields 0.
             */
            disconnectDurationMs.coerceIn(0, disconnectIntervalMs - 1000)
        else 0

    /**
     * The first preset has all defaults, so its isNoOp() is true; both GG presets are non-no-op
     * because of their uplink delay.
     */
    companion object {
        /**
         * Any zero or negative rate counts as unlimited.
         */
        fun rateText(kbps: Int): String =
            if (kbps <= 0) "不限速" else "${kbps}kbps"

        /** 内置预设。 */
        val presets: List<NetProfile> = listOf(
            NetProfile(name = "正常"),
            NetProfile(
                name = "GG1",
                uplinkDelayMs = 200,
                autoOffDelayMs = 480
            ),
            NetProfile(
                name = "GG2",
                uplinkDelayMs = 300,
                autoOffDelayMs = 560
            )
        )
    }
}
