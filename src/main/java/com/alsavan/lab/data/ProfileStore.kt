/*
 * Keeps the active NetProfile in memory for other threads to read and persists it as one JSON
 * string in private SharedPreferences. load restores the saved profile once per process. save
 * replaces current and writes it out, and adjustDelay and update both build a new profile from
 * current and pass it through save. toJson and fromJson convert between the profile and JSON, with
 * fromJson filling in defaults for missing keys.
 */
package com.alsavan.lab.data

import android.content.Context

import com.alsavan.lab.model.DelayModel
import com.alsavan.lab.model.DnsFaultType
import com.alsavan.lab.model.LossModel
import com.alsavan.lab.model.NetProfile

import org.json.JSONArray
import org.json.JSONObject

/**
 * 网络条件（NetProfile）持有者，并以 JSON 形式持久化到 SharedPreferences。
 */
object ProfileStore {
    private const val PREF_NAME = "alsavan_profile"
    private const val KEY_JSON = "profile_json"

    /**
     * Starts as the first preset until load or save replaces it; only this object can assign it.
     */
    @Volatile
    var current: NetProfile = NetProfile.presets.first()
        private set

    /** 是否正在进行弱网测试。 */
    @Volatile
    var running: Boolean = false

    /** 首次加载时恢复上次配置；读取本地持久化的网络 PROFILE。 */
    fun load(context: Context) {
        // loaded is set before reading, so a missing or unparseable entry is not retried on later
        // calls.
        if (loaded) return
        loaded = true
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_JSON, null) ?: return
        // Malformed JSON makes runCatching yield null, and current stays unchanged.
        current = runCatching { fromJson(JSONObject(saved)) }.getOrNull() ?: return
    }

    /** 覆盖并持久化当前网络 PROFILE。 */
    fun save(context: Context, profile: NetProfile) {
        // Memory is updated first, and apply() writes to disk asynchronously, so readers of
        // current see the change at once.
        current = profile
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, profile.toJson().toString())
            .apply()
    }

    /** 按增量调整上下行延迟。 */
    fun adjustDelay(context: Context, deltaMs: Int) {
        val old = current
        // Both delays shift by the same delta and stay within 0–10,000 ms: 9,800 + 500 gives
        // 10,000, and 50 − 100 gives 0.
        val updated = old.copy(
            uplinkDelayMs = (old.uplinkDelayMs + deltaMs).coerceIn(0, 10_000),
            downlinkDelayMs = (old.downlinkDelayMs + deltaMs).coerceIn(0, 10_000),
            blockAll = false // 调整延迟时同时清除全阻断
        )
        save(context, updated)
    }

    /** 基于当前配置生成更新后的 PROFILE 并保存。 */
    fun update(context: Context, transform: (NetProfile) -> NetProfile) {
        // transform receives the profile that is current at call time, and its result is saved
        // as-is.
        save(context, transform(current))
    }

    /** 防止 load() 被重复调用（进程单例内只恢复一次）。 */
    @Volatile
    private var loaded = false

    /**
     * Enums are stored by name so that fromJson can restore them with valueOf.
     */
    private fun NetProfile.toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("uplinkDelayMs", uplinkDelayMs)
        put("downlinkDelayMs", downlinkDelayMs)
        put("uplinkJitterMs", uplinkJitterMs)
        put("downlinkJitterMs", downlinkJitterMs)
        put("uplinkLossPercent", uplinkLossPercent)
        put("downlinkLossPercent", downlinkLossPercent)
        put("uplinkKbps", uplinkKbps)
        put("downlinkKbps", downlinkKbps)
        put("blockAll", blockAll)
        put("delayModel", delayModel.name)
        put("lossModel", lossModel.name)
        put("disconnectEnabled", disconnectEnabled)
        put("disconnectIntervalMs", disconnectIntervalMs)
        put("disconnectDurationMs", disconnectDurationMs)
        put("dnsFaultType", dnsFaultType.name)
        put("dnsHijackIp", dnsHijackIp)
        put("autoOffDelayMs", autoOffDelayMs)
        put(
            "targetPackages",
            JSONArray().apply { targetPackages.forEach { put(it) } }
        )
    }

    /**
     * Every key is optional: a missing key takes the default shown, and an unknown enum name falls
     * back to that enum's default instead of throwing.
     */
    private fun fromJson(json: JSONObject): NetProfile {
        val targets = json.optJSONArray("targetPackages")
        return NetProfile(
            name = json.optString("name", "自定义"),
            uplinkDelayMs = json.optInt("uplinkDelayMs", 0),
            downlinkDelayMs = json.optInt("downlinkDelayMs", 0),
            uplinkJitterMs = json.optInt("uplinkJitterMs", 0),
            downlinkJitterMs = json.optInt("downlinkJitterMs", 0),
            uplinkLossPercent = json.optInt("uplinkLossPercent", 0),
            downlinkLossPercent = json.optInt("downlinkLossPercent", 0),
            uplinkKbps = json.optInt("uplinkKbps", 0),
            downlinkKbps = json.optInt("downlinkKbps", 0),
            blockAll = json.optBoolean("blockAll", false),
            delayModel = runCatching { DelayModel.valueOf(json.optString("delayModel", "UNIFORM")) }
                .getOrDefault(DelayModel.UNIFORM),
            lossModel = runCatching { LossModel.valueOf(json.optString("lossModel", "RANDOM")) }
                .getOrDefault(LossModel.RANDOM),
            disconnectEnabled = json.optBoolean("disconnectEnabled", false),
            disconnectIntervalMs = json.optInt("disconnectIntervalMs", 30_000),
            disconnectDurationMs = json.optInt("disconnectDurationMs", 3_000),
            dnsFaultType = runCatching { DnsFaultType.valueOf(json.optString("dnsFaultType", "NONE")) }
                .getOrDefault(DnsFaultType.NONE),
            dnsHijackIp = json.optString("dnsHijackIp", "1.2.3.4"),
            autoOffDelayMs = json.optInt("autoOffDelayMs", 0),
            targetPackages = buildList {
                // Without the array, the target list is empty; blank entries are skipped.
                if (targets != null) {
                    for (i in 0 until targets.length()) {
                        val pkg = targets.optString(i)
                        if (pkg.isNotBlank()) add(pkg)
                    }
                }
            }
        )
    }
}
