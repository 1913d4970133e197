package com.stealthcopter.nexusrevamped.wallpaper

import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * A wallpaper service whose engines draw with OpenGL ES. Each engine runs its renderer on the GL
 * thread of a GLSurfaceView that draws on the engine's own surface.
 */
abstract class GLWallpaperService : WallpaperService() {

    interface Renderer : GLSurfaceView.Renderer

    open inner class GLEngine : Engine() {

        /**
         * Never attached to a window: its holder is the engine's, and the engine passes on the
         * surface callbacks.
         */
        private inner class WallpaperGLSurfaceView : GLSurfaceView(this@GLWallpaperService) {
            override fun getHolder(): SurfaceHolder = surfaceHolder

            fun onDestroy() = super.onDetachedFromWindow()
        }

        private val glSurfaceView = WallpaperGLSurfaceView()

        fun setRenderer(renderer: Renderer) = glSurfaceView.setRenderer(renderer)

        fun setRenderMode(renderMode: Int) {
            glSurfaceView.renderMode = renderMode
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) glSurfaceView.onResume() else glSurfaceView.onPause()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            glSurfaceView.surfaceCreated(holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            glSurfaceView.surfaceChanged(holder, format, width, height)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            glSurfaceView.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            super.onDestroy()
            glSurfaceView.onDestroy()
        }
    }
}
