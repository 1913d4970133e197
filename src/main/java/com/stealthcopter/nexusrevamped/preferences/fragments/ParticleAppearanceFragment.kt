/*
 * Lets the user tune the particle head, tail and glow saturation, the glow size and the tail
 * length with five seek bars, while a GLSurfaceView shows a live preview through a
 * ParticlesRenderer. onViewCreated builds the renderer and attaches it to the surface before
 * loading stored values into both the seek bars and the renderer. After that, each seek bar change
 * is passed to the renderer and followed by a redraw request, because the surface only draws on
 * demand. Undo reloads the stored values and Defaults moves the bars to constants. Values are
 * written back only when back is pressed.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.databinding.FragmentParticleAppearanceBinding
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import com.stealthcopter.nexusrevamped.wallpaper.render.ParticlesRenderer

import java.io.IOException

import kotlin.math.max

class ParticleAppearanceFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    private lateinit var binding: FragmentParticleAppearanceBinding
    private lateinit var renderer: ParticlesRenderer

    /**
     * Reads the five stored ints, falling back to the Const defaults, and pushes them to the bars
     * and the renderer. Setting progress only reaches onProgressChanged once listeners are
     * attached and the value actually changes, so the renderer is also set directly here.
     */
    private fun load(prefs: SharedPreferences) {
        val display = requireActivity().windowManager.defaultDisplay
        // Uses the longer screen side, so the beam height is the same in portrait and landscape;
        // toInt() below drops any fraction the division leaves.
        val size = max(display.height, display.width) / NexusRenderer.div

        val satHead = prefs.getInt("Setting_Saturation_Head", Const.particleDefaultSaturationHead)
        val satTail = prefs.getInt("Setting_Saturation_Tail", Const.particleDefaultSaturationTail)
        val satGlow = prefs.getInt("Setting_Saturation_Glow", Const.particleDefaultSaturationGlow)
        val glowSize = prefs.getInt("Setting_Glow_Size", Const.particleDefaultGlowSize)
        val numTails = prefs.getInt("Setting_Tails", Const.particleDefaultLength)

        binding.seekHead.progress = satHead
        binding.seekTail.progress = satTail
        binding.seekGlow.progress = satGlow
        binding.seekGlowsize.progress = glowSize
        binding.seekLength.progress = numTails

        renderer.setTail(satTail)
        renderer.setHead(satHead)
        renderer.setGlow(satGlow)
        renderer.setLength(numTails)
        renderer.setGlowSize(glowSize)
        renderer.setBeamHeight(size.toInt())
    }

    /**
     * Closes the raw resource stream through use. The result is null on IOException, or when
     * decodeStream cannot decode the data, so the renderer may receive a null background.
     */
    private fun loadBitmap(drawable: Int): Bitmap? {
        return try {
            resources.openRawResource(drawable).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }


    /**
     * Stores the current bar positions under the same keys that load reads, so a later Undo
     * restores exactly these values; apply() writes asynchronously.
     */
    private fun save(prefs: SharedPreferences) {
        prefs
                .edit()
                .putInt("Setting_Saturation_Head", binding.seekHead.progress)
                .putInt("Setting_Saturation_Tail", binding.seekTail.progress)
                .putInt("Setting_Saturation_Glow", binding.seekGlow.progress)
                .putInt("Setting_Glow_Size", binding.seekGlowsize.progress)
                .putInt("Setting_Tails", binding.seekLength.progress)
                .apply()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentParticleAppearanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * fromUser is not checked, so the programmatic changes made by Defaults and Undo also update
     * the preview.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when(seekBar.id) {
            R.id.seek_head -> renderer.setHead(progress)
            R.id.seek_tail -> renderer.setTail(progress)
            R.id.seek_glow -> renderer.setGlow(progress)
            R.id.seek_length -> renderer.setLength(progress)
            R.id.seek_glowsize -> renderer.setGlowSize(progress)
        }

        // Needed because the surface uses RENDERMODE_WHEN_DIRTY; without it the preview would keep
        // showing the old frame.
        binding.glview.requestRender()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // ignored
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // ignored
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = requireActivity().getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

        // Must be created and attached before load(prefs) runs, since load calls the renderer
        // setters and the lateinit field would otherwise throw.
        renderer = ParticlesRenderer()
        binding.glview.holder.setFormat(PixelFormat.OPAQUE)
        binding.glview.setRenderer(renderer)
        binding.glview.setZOrderOnTop(true)
        binding.glview.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY

        renderer.setBGBitmap(loadBitmap(R.drawable.texture_nexus))
        load(prefs)

        binding.seekHead.setOnSeekBarChangeListener(this)
        binding.seekTail.setOnSeekBarChangeListener(this)
        binding.seekGlow.setOnSeekBarChangeListener(this)
        binding.seekGlowsize.setOnSeekBarChangeListener(this)
        binding.seekLength.setOnSeekBarChangeListener(this)

        // Discards unsaved bar moves by rereading the last saved values.
        binding.buttonUndo.setOnClickListener { load(prefs) }
        // Only moves the bars and lets the listener update the renderer; nothing is saved until
        // back is pressed.
        binding.buttonDefaults.setOnClickListener {
            binding.seekHead.progress = Const.particleDefaultSaturationHead
            binding.seekTail.progress = Const.particleDefaultSaturationTail
            binding.seekGlow.progress = Const.particleDefaultSaturationGlow
            binding.seekGlowsize.progress = Const.particleDefaultGlowSize
            binding.seekLength.progress = Const.particleDefaultLength
        }

        // Handle back press to save settings
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // Saves, then disables this callback so the re-dispatched back press reaches the next
            // handler instead of looping back here.
            override fun handleOnBackPressed() {
                save(prefs)
                isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        })

        binding.glview.requestRender()
    }
}
