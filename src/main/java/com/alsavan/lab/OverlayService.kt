/*
 * Shows a small window over other apps. Its middle button switches the test, and its side buttons
 * step both delays down or up by DELAY_STEP_MS. All state lives in ProfileStore, so the window
 * stays consistent with the main screen by rereading it: refresh runs every second from ticker and
 * after each tap. Turning the test on starts LabVpnService and arms autoOff when the profile's
 * autoOffDelayMs is positive. onCreate adds the window and onDestroy removes it, and each sets
 * shown, which MainActivity reads to choose between start and stop.
 */
package com.alsavan.lab

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import com.alsavan.lab.core.LabVpnService
import com.alsavan.lab.data.ProfileStore

/** The floating window: a toggle for the test between two buttons that lower and raise the delays. */
class OverlayService : Service() {
    private lateinit var view: LinearLayout
    private lateinit var toggle: Button
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by setRunning to end the test after the profile's autoOffDelayMs.
     */
    private val autoOff = Runnable { setRunning(false) }

    /** Keeps the toggle in step when the main screen changes the test. */
    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ProfileStore.load(this)
        toggle = Button(this)
        toggle.setTextColor(Color.WHITE)
        toggle.isAllCaps = false
        toggle.setOnClickListener { setRunning(!ProfileStore.running) }
        view = LinearLayout(this)
        view.addView(stepButton("−", -DELAY_STEP_MS))
        view.addView(toggle)
        view.addView(stepButton("+", DELAY_STEP_MS))
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission, which MainActivity checks
        // before it starts this service; FLAG_NOT_FOCUSABLE leaves key input to the app below.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        )
        params.gravity = Gravity.TOP or Gravity.START
        getSystemService(WindowManager::class.java).addView(view, params)
        shown = true
        handler.post(ticker)
    }

    override fun onDestroy() {
        // Passing null clears every pending message, which cancels the ticker and any armed
        // autoOff.
        handler.removeCallbacksAndMessages(null)
        getSystemService(WindowManager::class.java).removeView(view)
        shown = false
        super.onDestroy()
    }

    private fun stepButton(label: String, deltaMs: Int) = Button(this).apply {
        text = label
        setOnClickListener {
            // Each tap moves the delays by deltaMs, that is 50 ms down or up, through
            // ProfileStore.
            ProfileStore.adjustDelay(this@OverlayService, deltaMs)
            refresh()
        }
    }

    /** On starts the VPN (a start changes nothing while its tunnel is up); off leaves it passing traffic unshaped. */
    private fun setRunning(on: Boolean) {
        // Cancelling first means each turn-on restarts the timer from zero and a turn-off disarms
        // it; with 3000 ms, the test ends 3 s after the last turn-on.
        handler.removeCallbacks(autoOff)
        if (on) {
            startService(Intent(this, LabVpnService::class.java))
            ProfileStore.running = true
            val autoOffDelayMs = ProfileStore.current.autoOffDelayMs
            if (autoOffDelayMs > 0) handler.postDelayed(autoOff, autoOffDelayMs.toLong())
        } else {
            ProfileStore.running = false
        }
        refresh()
    }

    private fun refresh() {
        val profile = ProfileStore.current
        val on = ProfileStore.running
        toggle.text = "${if (on) "开" else "关"} ↑${profile.uplinkDelayMs} ↓${profile.downlinkDelayMs}ms"
        toggle.setBackgroundColor(if (on) ON_COLOR else OFF_COLOR)
    }

    companion object {
        /** Whether the floating window is shown. */
        @Volatile
        var shown = false
            private set

        private const val DELAY_STEP_MS = 50
        private const val ON_COLOR = 0xFF2E7D32.toInt()
        private const val OFF_COLOR = 0xFF616161.toInt()
    }
}
