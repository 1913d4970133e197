/*
 * Shows a live preview of the wallpaper renderer in a GLSurfaceView. Its buttons open the system
 * live-wallpaper picker, the screensaver settings, the app settings screen, or a full-screen demo
 * mode. onCreate inflates the layout and wires insets, back handling and click listeners, then
 * setupGLSurfaceView builds the renderer and battery receiver and registers this activity as a
 * shared-preference listener. Every preference change is passed on to both the renderer and the
 * receiver. onDestroy releases both objects, which is why onCreate must have reached
 * setupGLSurfaceView.
 */
package com.stealthcopter.nexusrevamped

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.stealthcopter.nexusrevamped.databinding.ActivityMainBinding
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.wallpaper.NexusBatteryReceiver
import com.stealthcopter.nexusrevamped.wallpaper.NexusWallpaperService
import com.stealthcopter.nexusrevamped.wallpaper.RendererTouchListener
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SetWallpaperActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var binding: ActivityMainBinding

    /**
     * True while the full-screen demo is active; only toggleFullScreenDemoMode flips it, and the
     * back handler reads it.
     */
    private var demoMode = false
    /**
     * Holds the decor view's systemUiVisibility from before full screen was entered on pre-R
     * devices, so leaving full screen can restore it exactly.
     */
    private var originalSystemUIFlag = 0

    private lateinit var renderer: NexusRenderer
    private lateinit var nexusBatteryReceiver: NexusBatteryReceiver


    /**
     * Lets onActivityResult tell a return from the wallpaper picker apart from other results.
     */
    private val REQUEST_CODE_SET_WALLPAPER = 103
    private val settings = Settings()

    /**
     * Devices without a screensaver settings screen get an error snackbar instead of a crash.
     */
    private fun launchDreamSettings() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_DREAM_SETTINGS)
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
            showErrorSnackbar(R.string.missing_dream_activity)
        }

    }

    private fun launchWallpaper() {
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        // Preselects this app's wallpaper service, so the picker opens straight on its preview.
        intent.putExtra(
            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
            ComponentName(this, NexusWallpaperService::class.java)
        )
        try {
            startActivityForResult(intent, REQUEST_CODE_SET_WALLPAPER)
        } catch (ignored: ActivityNotFoundException) {
            showErrorSnackbar(R.string.missing_wallpaper_activity)
        }

    }

    /**
     * Lets content draw behind the system bars, then gives v margins equal to the bar insets so it
     * stays clear of them. With systemBar false only the status bar counts, and in practice that
     * means the top margin. Returning CONSUMED stops the insets from reaching v's children. The
     * cast assumes v's parent uses margin layout params.
     */
    private fun setWindowTransparencyAndInsets(v: View, systemBar: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(v) { it, windowInsets ->
            val insets = windowInsets.getInsets(if (systemBar) WindowInsetsCompat.Type.systemBars() else WindowInsetsCompat.Type.statusBars())
            val mlp = it.layoutParams as ViewGroup.MarginLayoutParams
            mlp.leftMargin = insets.left
            mlp.topMargin = insets.top
            mlp.bottomMargin = insets.bottom
            mlp.rightMargin = insets.right
            it.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }
    }



    private fun setupGLSurfaceView() {
        renderer = NexusRenderer(this)
        nexusBatteryReceiver = NexusBatteryReceiver(this, renderer, null)

        // The listener is registered before the forced update below, so changes made from then on
        // also reach the renderer.
        getSharedPreferences(Const.SHARED_PREFS_NAME, MODE_PRIVATE).apply {
            registerOnSharedPreferenceChangeListener(this@SetWallpaperActivity)
        }.also { preferences ->
            binding.glview.holder.setFormat(PixelFormat.OPAQUE)
            binding.glview.setRenderer(renderer)
            binding.glview.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            binding.glview.setOnTouchListener(RendererTouchListener(renderer))

            // Puts the renderer in preview mode, as opposed to running as the wallpaper service.
            renderer.setPreview(true)
            binding.glview.requestRender()

            // A null key replays the stored preferences, so the renderer and receiver start from
            // the saved settings rather than their defaults.
            onSharedPreferenceChanged(preferences, null)
        }

    }

    private fun showErrorSnackbar(resId: Int) {
        Snackbar.make(binding.root, resId, Snackbar.LENGTH_LONG)
            .setDuration(Snackbar.LENGTH_LONG)
            .setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .show()
    }


    /**
     * Bottom sheet in which "open" launches the wallpaper picker and the neutral button opens
     * screensaver settings.
     */
    private fun showSetWallpaperDialog() {
        val title = getString(R.string.open_wallpaper_app_title)
        val desc = getString(R.string.open_wallpaper_app_desc)
        val dialog = BottomDialog(this, title, desc)
        val positiveText = getString(R.string.open)
        dialog.setPositive(positiveText) { launchWallpaper() }
        val neutralText = getString(R.string.screensaver)
        dialog.setNeutral(neutralText) { launchDreamSettings() }
        dialog.show()
    }

    /**
     * Each call flips demoMode, then hides or shows the other buttons, the status bar and the
     * cutout area to match.
     */
    private fun toggleFullScreenDemoMode() {
        demoMode = !demoMode
        if (demoMode) {
            // Toast full screen instructions if entering full screen mode
            toastMessage(this@SetWallpaperActivity, "Press back to exit full screen mode")
        }
        binding.btnWallPaper.visibility = if (demoMode) View.GONE else View.VISIBLE
        binding.buttonSettings.visibility = if (demoMode) View.GONE else View.VISIBLE
        // The fullscreen button is hidden at once and shown again 1200 ms later. Its icon is
        // chosen from demoMode as it stands at that moment, so quick repeated taps still end on
        // the right icon.
        binding.buttonFullscreen.visibility = View.GONE

        // Set icon again after some time to use correct icon
        lifecycleScope.launch {
            delay(1200)
            val drawableID = if (demoMode) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen
            binding.buttonFullscreen.icon = ContextCompat.getDrawable(this@SetWallpaperActivity, drawableID)
            binding.buttonFullscreen.visibility = View.VISIBLE
        }

        // On API 30 and above, SHORT_EDGES lets the view extend into a display cutout while in
        // demo mode. Assigning attrs back to the window is what applies the cutout change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode = if (demoMode) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
            if (demoMode) {
                // Hide status bar
                window.insetsController?.hide(WindowInsets.Type.statusBars())
            } else {
                // Show status bar
                window.insetsController?.show(WindowInsets.Type.statusBars())
            }
            window.attributes = attrs
        } else {
            // Below API 30, the flags are saved before FULLSCREEN is OR-ed in, so exiting restores
            // exactly the earlier value rather than only clearing that one flag.
            @Suppress("DEPRECATION")
            if (demoMode) {
                // Hide statusbar
                originalSystemUIFlag = window.decorView.systemUiVisibility
                window.decorView.systemUiVisibility = originalSystemUIFlag or View.SYSTEM_UI_FLAG_FULLSCREEN
            } else {
                window.decorView.systemUiVisibility = originalSystemUIFlag
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The activity closes only on RESULT_OK, so backing out of the picker returns the user to
        // the preview.
        if (requestCode == REQUEST_CODE_SET_WALLPAPER && resultCode == RESULT_OK) {
            finish()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Handling transparency jazz
        setWindowTransparencyAndInsets(binding.buttonFullscreen, false)
        setWindowTransparencyAndInsets(binding.buttonHolder, true)

        // In demo mode, back leaves full screen instead of the activity. Otherwise the callback
        // disables itself and re-dispatches, so the default back behaviour runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (demoMode) {
                    toggleFullScreenDemoMode()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        binding.buttonFullscreen.setOnClickListener { toggleFullScreenDemoMode() }
        binding.btnWallPaper.setOnClickListener { showSetWallpaperDialog() }
        binding.buttonSettings.setOnClickListener {
            val intent = Intent(this, NexusSettingsActivity::class.java)
            startActivity(intent)
        }

        // Runs last because it needs binding and registers a listener that onDestroy later
        // removes.
        setupGLSurfaceView()
    }

    override fun onDestroy() {
        super.onDestroy()
        renderer.release()
        nexusBatteryReceiver.unregisterBatteryReceiver()
        getSharedPreferences(Const.SHARED_PREFS_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // GLSurfaceView must be told of pause and resume so it can stop its render thread and
        // later restore the GL context.
        binding.glview.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.glview.onResume()
    }

    /**
     * The key is ignored; every change makes the renderer and receiver reread the full
     * preferences.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        renderer.sharedPreferenceChanged(sharedPreferences)
        nexusBatteryReceiver.onSharedPreferenceChanged(sharedPreferences)
    }

}
