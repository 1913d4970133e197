/*
 * Live wallpaper service whose engine builds a NexusRenderer, hands it to the GL engine and routes
 * offsets, touches, visibility and preference changes to it. A NexusBatteryReceiver shares the
 * renderer and the engine so that it can change the render mode. Preferences are listened to for
 * the engine's lifetime, and each change goes to the battery receiver, which also forwards it to
 * the renderer.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.content.Context
import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import timber.log.Timber

class NexusWallpaperService : GLWallpaperService() {

    override fun onCreateEngine(): Engine = NexusEngine()

    inner class NexusEngine : GLEngine(), SharedPreferences.OnSharedPreferenceChangeListener {

        private lateinit var rendererTouchListener: RendererTouchListener
        private lateinit var renderer: NexusRenderer
        private lateinit var nexusBatteryReceiver: NexusBatteryReceiver

        init {
            // Setup runs during construction, so every lateinit field is assigned before the
            // engine receives callbacks from the system.
            start()
        }

        private fun start() {

            Timber.i("Starting NexusWallpaperService")

            renderer = NexusRenderer(this@NexusWallpaperService)
            nexusBatteryReceiver =
                    NexusBatteryReceiver(this@NexusWallpaperService, renderer, this)

            val sharedPrefs = getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            sharedPrefs.registerOnSharedPreferenceChangeListener(this)

            setTouchEventsEnabled(true)
            setRenderer(renderer)
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)

            // The initial pass with a null key applies the stored settings and runs after the
            // continuous default is set, so the power saver can override that mode straight away.
            onSharedPreferenceChanged(sharedPrefs, null)

            rendererTouchListener = RendererTouchListener(renderer)
        }

        override fun onDestroy() {
            // Renderer, battery receiver and preference listener are all released; an unregistered
            // battery receiver is tolerated by unregisterBatteryReceiver.
            super.onDestroy()
            renderer.release()
            nexusBatteryReceiver.unregisterBatteryReceiver()
            getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this)
        }


        override fun onOffsetsChanged(
                xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float,
                xPixelOffset: Int, yPixelOffset: Int
        ) {
            renderer.offsetChanged(xOffset, yOffset)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            nexusBatteryReceiver.onSharedPreferenceChanged(sharedPreferences)
        }

        override fun onTouchEvent(event: MotionEvent) {
            // The view argument is null because RendererTouchListener never reads it.
            rendererTouchListener.onTouch(null, event)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            renderer.setPreview(isPreview)
        }

        // Builds a new renderer, battery receiver and touch listener after freeing the old
        // renderer.
        fun restart() {
            renderer.release()
            start()
        }
    }
}
