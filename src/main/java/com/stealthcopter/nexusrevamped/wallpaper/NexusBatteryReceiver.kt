/*
 * Ties wallpaper rendering to the battery: once a receiver is registered, each battery broadcast
 * is forwarded to the renderer's battery effects, and when the power saver is on and the level is
 * at or below the threshold, the engine or surface view is switched to drawing only on request.
 * onSharedPreferenceChanged reads the settings and decides whether the receiver stays registered,
 * and renderCont remembers which render mode was last set.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import android.os.BatteryManager
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import timber.log.Timber

class NexusBatteryReceiver(
    val context: Context,
    val renderer: NexusRenderer,
    val glEngine: GLWallpaperService.GLEngine? = null,
    val glSurfaceView: GLSurfaceView? = null
) {

    private var powerSaver: Boolean = false
    /**
     * Threshold used until the power saver setting supplies its own.
     */
    private var powerPercent: Int = 25
    private var renderCont = true
    /**
     * Records whether batteryInfoReceiver has been registered, so registerReceiver registers it
     * once.
     */
    private var listenerBATT: Boolean = false

    private val batteryInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            receiveIntent(intent)
        }
    }


    /**
     * Converts the level to a percentage, e.g. level 40 at scale 200 gives 20; renderer errors are
     * logged, not thrown.
     */
    private fun onBatteryLevel(level: Float, plugged: Int, scale: Float) =
        try {
            renderer.batteryEffects(100 * level / scale, plugged)
        } catch (ex: Exception) {
            Timber.e(ex)
        }


    private fun receiveIntent(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0).toFloat()
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // A missing scale extra defaults to 100.
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).toFloat()

        if (powerSaver && level <= powerPercent) {
            // Particles are cleared only when the mode actually changes; repeated broadcasts in
            // the same state only reapply the render mode.
            if (renderCont) {
                renderCont = false
                renderer.clearParticles = true
            }
            // Only the targets that were passed in are changed, since both are optional.
            glEngine?.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
            glSurfaceView?.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        } else {
            if (!renderCont) {
                renderCont = true
                renderer.clearParticles = true
            }
            glEngine?.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
            glSurfaceView?.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }

        onBatteryLevel(level, plugged, scale)
    }

    private fun registerReceiver() {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Subscribes once; later calls pass null, which only returns the current sticky battery
        // intent, so the state is also read on each call.
        val batteryStatus: Intent? = context.registerReceiver(if (listenerBATT) null else batteryInfoReceiver, ifilter)

        batteryStatus?.let { receiveIntent(it) }
    }

    fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences) {
        powerSaver = sharedPreferences.getBoolean("Setting_Power_Saver", false)
        if (powerSaver) {
            // With the power saver off, the last threshold is kept.
            powerPercent = sharedPreferences.getInt("Setting_Power_Saver_Percent", 25)
        }

        // This value is only logged here.
        val batt = sharedPreferences.getBoolean("Reaction_Batt_Col", false)

        Timber.d("Power Save: $powerSaver $powerPercent $batt")

        // The receiver stays active while the renderer reports it needs battery data or the power
        // saver is on. listenerBATT is set after the call, so the first pass registers the
        // receiver itself.
        if (renderer.sharedPreferenceChanged(sharedPreferences) || powerSaver) {
            Timber.i("Registering battery receiver")
            registerReceiver()
            listenerBATT = true
        } else if (listenerBATT) {
            Timber.i("Unregistering battery receiver")
            // One last read with the power saver off restores continuous drawing.
            registerReceiver()
            unregisterBatteryReceiver()
            listenerBATT = false
        }
    }

    fun unregisterBatteryReceiver() = try {
        // Android throws IllegalArgumentException for a receiver that is not registered; it is
        // logged so that repeated or early unregistering does not crash.
        context.unregisterReceiver(batteryInfoReceiver)
    } catch (ex: IllegalArgumentException) {
        Timber.e(ex)
    }
}
