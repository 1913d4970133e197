/*
 * Runs the renderer as an interactive, fullscreen screensaver (dream). Attaching to the window
 * inflates the dream layout and builds the renderer, touch listener, GL surface and battery
 * receiver. Every touch event goes to the renderer's touch listener, and every preference change
 * is passed to the battery receiver. Detaching releases the renderer, unregisters the battery
 * receiver and stops listening for preference changes.
 */
package com.stealthcopter.nexusrevamped

import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.service.dreams.DreamService
import android.view.MotionEvent
import com.stealthcopter.nexusrevamped.wallpaper.NexusBatteryReceiver
import com.stealthcopter.nexusrevamped.wallpaper.RendererTouchListener
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer

class MyDreamService : DreamService(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var nexusBatteryReceiver: NexusBatteryReceiver

    private lateinit var renderTouchListener: RendererTouchListener
    private lateinit var mGLSurfaceView: GLSurfaceView
    private lateinit var renderer: NexusRenderer

    private fun start() {
        renderer = NexusRenderer(this@MyDreamService)
        renderTouchListener = RendererTouchListener(renderer)

        val sharedPreferences = getSharedPreferences(Const.SHARED_PREFS_NAME, MODE_PRIVATE)
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        // setContentView must run first, which onAttachedToWindow does; otherwise findViewById
        // returns null and the !! throws.
        mGLSurfaceView = findViewById<GLSurfaceView>(R.id.glview)!!
        mGLSurfaceView.holder.setFormat(PixelFormat.OPAQUE)
        mGLSurfaceView.setRenderer(renderer)
        mGLSurfaceView.setZOrderOnTop(true)
        mGLSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        mGLSurfaceView.requestRender()

        // Created after the surface view is configured and before the initial settings load below,
        // which reads this receiver.
        nexusBatteryReceiver = NexusBatteryReceiver(this, renderer, null, mGLSurfaceView)

        // Load settings
        onSharedPreferenceChanged(sharedPreferences, null)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // All touches are consumed by the renderer's listener and never passed to super, so the
        // dream's view hierarchy does not see them; a null view is passed.
        return renderTouchListener.onTouch(null, event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = true
        isFullscreen = true
        setContentView(R.layout.dream)
        start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        renderer.release()
        nexusBatteryReceiver.unregisterBatteryReceiver()
        getSharedPreferences(Const.SHARED_PREFS_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
    }

    override fun onDreamingStopped() {
        super.onDreamingStopped()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        nexusBatteryReceiver.onSharedPreferenceChanged(sharedPreferences)
    }
}
