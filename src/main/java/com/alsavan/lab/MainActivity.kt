/*
 * Builds the main screen and keeps the shared profile and the VPN switch in step with it. Each
 * control made by addSlider, addCheck, addChoice or addText writes through change, which stores a
 * transformed profile with ProfileStore.update and redraws. Each control also registers a
 * refresher, and showProfile calls every refresher to push the stored profile back into its
 * control. The refreshing flag is raised around those pushes so that the listeners they fire write
 * nothing back. While the screen is resumed, ticker redraws profile and state every second, which
 * also picks up changes made from the floating window.
 */
package com.alsavan.lab

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.alsavan.lab.core.LabVpnService
import com.alsavan.lab.data.ProfileStore
import com.alsavan.lab.data.StatsStore
import com.alsavan.lab.model.DelayModel
import com.alsavan.lab.model.DnsFaultType
import com.alsavan.lab.model.LossModel
import com.alsavan.lab.model.NetProfile

/** The launcher screen: the test switch, its state, the profile's controls and the traffic counters. */
class MainActivity : Activity() {
    private lateinit var switchEnable: Switch
    private lateinit var tvState: TextView
    private lateinit var tvSummary: TextView
    private lateinit var tvStats: TextView
    /**
     * Runs ticker on the main thread, where the views may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Each control's way of showing the current profile. */
    private val refreshers = ArrayList<(NetProfile) -> Unit>()

    /** True while the controls are set from the profile, so that their listeners change nothing. */
    private var refreshing = false

    /** Refreshes the screen, which also follows what the floating window changes. */
    private val ticker = object : Runnable {
        // Reschedules itself after each pass, so the single post in onResume keeps it going until
        // onPause removes it.
        override fun run() {
            showProfile()
            showState()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Loads ProfileStore before any control is built or refreshed from ProfileStore.current.
        ProfileStore.load(this)
        switchEnable = findViewById(R.id.switchEnable)
        tvState = findViewById(R.id.tvState)
        tvSummary = findViewById(R.id.tvSummary)
        tvStats = findViewById(R.id.tvStats)
        // The refreshing check stops showState, which sets isChecked from ProfileStore.running,
        // from starting or stopping the VPN a second time.
        switchEnable.setOnCheckedChangeListener { _, on ->
            if (!refreshing) if (on) turnOn() else turnOff()
        }
        findViewById<View>(R.id.btnVpnPerm).setOnClickListener {
            // prepare gives null once consent is granted, so the button then does nothing; a
            // result under REQUEST_VPN_CONSENT only redraws the state.
            VpnService.prepare(this)?.let { startActivityForResult(it, REQUEST_VPN_CONSENT) }
        }
        findViewById<View>(R.id.btnNotifyPerm).setOnClickListener {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems skip
            // the request.
            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            }
        }
        findViewById<View>(R.id.btnOverlayPerm).setOnClickListener { openOverlaySettings() }
        findViewById<View>(R.id.btnOverlay).setOnClickListener {
            val overlay = Intent(this, OverlayService::class.java)
            // Without overlay permission the settings page opens instead; otherwise the button
            // stops or starts the service according to its shown flag.
            when {
                !Settings.canDrawOverlays(this) -> openOverlaySettings()
                OverlayService.shown -> stopService(overlay)
                else -> startService(overlay)
            }
        }
        val presetRow = findViewById<LinearLayout>(R.id.presetRow)
        // A preset replaces the whole profile when saved, and showProfile then moves every control
        // to its values.
        for (preset in NetProfile.presets) {
            presetRow.addView(Button(this).apply {
                text = preset.name
                setOnClickListener {
                    ProfileStore.save(this@MainActivity, preset)
                    showProfile()
                }
            })
        }
        buildSliders(findViewById(R.id.sliderContainer))
        buildExtras(findViewById(R.id.extraContainer))
    }

    override fun onResume() {
        super.onResume()
        // Posting at once redraws as soon as the screen resumes instead of a second later.
        handler.post(ticker)
    }

    override fun onPause() {
        // Without this removal, redraws would go on while the screen is hidden, and the next
        // onResume would start a second loop.
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an approved start request goes on to start the VPN; every other result, a
        // consent-only request included, just redraws.
        if (requestCode == REQUEST_VPN_START && resultCode == RESULT_OK) startVpn()
        showState()
    }

    private fun turnOn() {
        val consent = VpnService.prepare(this)
        // While consent is pending no service is started, and showState clears the switch again
        // because running is still false; onActivityResult starts the VPN if the user approves.
        if (consent != null) startActivityForResult(consent, REQUEST_VPN_START) else startVpn()
        showState()
    }

    private fun startVpn() {
        startService(Intent(this, LabVpnService::class.java))
        // Set together with the start so that the switch and the overlay show it at once;
        // LabVpnService.start also sets it when its tunnel comes up.
        ProfileStore.running = true
    }

    private fun turnOff() {
        // Cleared before the stop intent is sent, so blocking and shaping end even before the
        // service handles ACTION_STOP.
        ProfileStore.running = false
        startService(Intent(this, LabVpnService::class.java).setAction(LabVpnService.ACTION_STOP))
        showState()
    }

    private fun openOverlaySettings() {
        // The package: URI opens the overlay permission page for this app itself.
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    private fun showState() {
        refreshing = true
        switchEnable.isChecked = ProfileStore.running
        refreshing = false
        // A non-null intent from prepare means consent is still missing, so a note is added to the
        // state text.
        val consent = if (VpnService.prepare(this) != null) " · 需要 VPN 授权" else ""
        tvState.text = (if (ProfileStore.running) "弱网测试中" else "弱网测试已关闭") + consent
        tvStats.text = StatsStore.snapshot().text()
    }

    private fun showProfile() {
        val profile = ProfileStore.current
        refreshing = true
        // Listeners fired by these updates return early in change while refreshing is true.
        refreshers.forEach { it(profile) }
        refreshing = false
        tvSummary.text = "${profile.name}\n${profile.summary()}\n${profile.extras()}"
    }

    private fun change(transform: (NetProfile) -> NetProfile) {
        // Ignores writes caused by a refresher setting a control.
        if (refreshing) return
        ProfileStore.update(this, transform)
        // Redraws every control and the summary, so they all follow the stored result, which
        // ProfileStore.update may have altered.
        showProfile()
    }

    private fun buildSliders(container: LinearLayout) {
        // The loss sliders run from 0 to 100 and show their value as a percentage.
        val percent = { value: Int -> "$value%" }
        addSlider(container, "上行延迟", MAX_DELAY_MS, ::ms, { it.uplinkDelayMs }) { p, v -> p.copy(uplinkDelayMs = v) }
        addSlider(container, "下行延迟", MAX_DELAY_MS, ::ms, { it.downlinkDelayMs }) { p, v -> p.copy(downlinkDelayMs = v) }
        addSlider(container, "上行抖动", MAX_DELAY_MS, ::ms, { it.uplinkJitterMs }) { p, v -> p.copy(uplinkJitterMs = v) }
        addSlider(container, "下行抖动", MAX_DELAY_MS, ::ms, { it.downlinkJitterMs }) { p, v -> p.copy(downlinkJitterMs = v) }
        addSlider(container, "上行丢包", 100, percent, { it.uplinkLossPercent }) { p, v -> p.copy(uplinkLossPercent = v) }
        addSlider(container, "下行丢包", 100, percent, { it.downlinkLossPercent }) { p, v -> p.copy(downlinkLossPercent = v) }
        // The bandwidth sliders run from 0 to MAX_KBPS and show their value through
        // NetProfile.rateText.
        addSlider(container, "上行带宽", MAX_KBPS, NetProfile::rateText, { it.uplinkKbps }) { p, v -> p.copy(uplinkKbps = v) }
        addSlider(container, "下行带宽", MAX_KBPS, NetProfile::rateText, { it.downlinkKbps }) { p, v -> p.copy(downlinkKbps = v) }
    }

    private fun buildExtras(container: LinearLayout) {
        addCheck(container, "断网（全部丢弃）", { it.blockAll }) { p, v -> p.copy(blockAll = v) }
        // Choices store an enum's ordinal; the button maps the chosen index back through values().
        addChoice(container, "抖动模型", DelayModel.values().map { it.label }, { it.delayModel.ordinal }) { p, i ->
            p.copy(delayModel = DelayModel.values()[i])
        }
        addChoice(container, "丢包模型", LossModel.values().map { it.label }, { it.lossModel.ordinal }) { p, i ->
            p.copy(lossModel = LossModel.values()[i])
        }
        addCheck(container, "周期性闪断", { it.disconnectEnabled }) { p, v -> p.copy(disconnectEnabled = v) }
        addSlider(container, "闪断周期", MAX_INTERVAL_MS, ::ms, { it.disconnectIntervalMs }) { p, v ->
            p.copy(disconnectIntervalMs = v)
        }
        addSlider(container, "闪断时长", MAX_INTERVAL_MS, ::ms, { it.disconnectDurationMs }) { p, v ->
            p.copy(disconnectDurationMs = v)
        }
        addChoice(container, "DNS 故障", DnsFaultType.values().map { it.label }, { it.dnsFaultType.ordinal }) { p, i ->
            p.copy(dnsFaultType = DnsFaultType.values()[i])
        }
        // The address is stored trimmed; text that is not a dotted IPv4 address is kept, but
        // DnsFault.ipv4Bytes then gives null and the hijack reply carries no record.
        addText(container, "DNS 劫持 IP", { it.dnsHijackIp }) { p, v -> p.copy(dnsHijackIp = v.trim()) }
        // A value of 0 leaves the overlay's auto-off timer unarmed, since
        // OverlayService.setRunning posts it only for a positive delay.
        addSlider(container, "悬浮窗自动关闭（0 = 不关）", MAX_DELAY_MS, ::ms, { it.autoOffDelayMs }) { p, v ->
            p.copy(autoOffDelayMs = v)
        }
        // The text is split on commas, with entries trimmed and empty ones dropped; for example
        // "a.b, c.d," gives [a.b, c.d].
        addText(container, "仅这些应用（包名，逗号分隔；空 = 全部）", { it.targetPackages.joinToString(",") }) { p, v ->
            p.copy(targetPackages = v.split(',').map { it.trim() }.filter { it.isNotEmpty() })
        }
    }

    private fun ms(value: Int) = "$value ms"

    private fun addSlider(
        container: LinearLayout, label: String, max: Int, format: (Int) -> String,
        get: (NetProfile) -> Int, set: (NetProfile, Int) -> NetProfile,
    ) {
        val title = TextView(this)
        val bar = SeekBar(this)
        // The bar's range is 0 to max; for the delays that is 0 to 10000.
        bar.max = max
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for progress set by a refresher as well as for drags; change ignores the
            // refresher's updates.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) =
                change { set(it, progress) }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        container.addView(title)
        container.addView(bar)
        refreshers.add {
            // The title repeats the label with the formatted value, for example "上行延迟：350 ms".
            title.text = "$label：${format(get(it))}"
            bar.progress = get(it)
        }
    }

    private fun addCheck(
        container: LinearLayout, label: String,
        get: (NetProfile) -> Boolean, set: (NetProfile, Boolean) -> NetProfile,
    ) {
        val box = CheckBox(this)
        box.text = label
        box.setOnCheckedChangeListener { _, checked -> change { set(it, checked) } }
        container.addView(box)
        refreshers.add { box.isChecked = get(it) }
    }

    /** A button that shows the chosen label and steps to the next one on each tap. */
    private fun addChoice(
        container: LinearLayout, label: String, labels: List<String>,
        get: (NetProfile) -> Int, set: (NetProfile, Int) -> NetProfile,
    ) {
        val button = Button(this)
        // Each tap steps to the next index and wraps around; with three labels, index 2 goes back
        // to 0.
        button.setOnClickListener { change { set(it, (get(it) + 1) % labels.size) } }
        container.addView(button)
        refreshers.add { button.text = "$label：${labels[get(it)]}" }
    }

    private fun addText(
        container: LinearLayout, label: String,
        get: (NetProfile) -> String, set: (NetProfile, String) -> NetProfile,
    ) {
        val title = TextView(this)
        title.text = label
        val edit = EditText(this)
        edit.isSingleLine = true
        edit.addTextChangedListener(object : TextWatcher {
            // Every edit is stored at once through set, so the profile follows the field while the
            // user types.
            override fun afterTextChanged(text: Editable) = change { set(it, text.toString()) }
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
        container.addView(title)
        container.addView(edit)
        // Only a text that means other than the profile is replaced, so typing keeps its place.
        refreshers.add { if (set(it, edit.text.toString()) != it) edit.setText(get(it)) }
    }

    private companion object {
        const val REQUEST_VPN_START = 1
        const val REQUEST_VPN_CONSENT = 2
        const val REQUEST_NOTIFICATIONS = 3
        /** ProfileStore.adjustDelay clamps the delays to this. */
        const val MAX_DELAY_MS = 10_000
        /**
         * Upper end of the bandwidth sliders, passed to NetProfile.rateText for display.
         */
        const val MAX_KBPS = 100_000
        const val MAX_INTERVAL_MS = 120_000
    }
}
