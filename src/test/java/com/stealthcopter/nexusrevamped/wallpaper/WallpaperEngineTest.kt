/*
 * Robolectric tests that drive NexusWallpaperService's engine through shadow GL and wallpaper
 * hosts and check what it draws. Each test writes preferences, calls startEngine, draws frames on
 * the main looper, then reads the recorded GL calls. Preferences written before the engine starts
 * use commit(); those written after use apply(), and the next assertions expect the engine to
 * react at once. Battery levels go out as sticky broadcasts, and preview mode is set on the
 * engine's shadow.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.BatteryManager
import android.service.wallpaper.WallpaperService
import com.stealthcopter.nexusrevamped.heads
import com.stealthcopter.nexusrevamped.headsOfFrames
import com.stealthcopter.nexusrevamped.host
import com.stealthcopter.nexusrevamped.host.ShadowGLSurfaceView
import com.stealthcopter.nexusrevamped.host.ShadowWallpaperEngine
import com.stealthcopter.nexusrevamped.lastFrame
import com.stealthcopter.nexusrevamped.nextHeads
import com.stealthcopter.nexusrevamped.prefs
import com.stealthcopter.nexusrevamped.tap
import java.nio.FloatBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WallpaperEngineTest {

    /**
     * Set only by startEngine, so view, host and width fail if a test reads them before starting
     * the engine.
     */
    private lateinit var engine: WallpaperService.Engine

    /** The engine's GL view, which never joins a window: it draws on the engine's surface. */
    private val view get() = ReflectionHelpers.getField<GLSurfaceView>(engine, "glSurfaceView")
    private val host: ShadowGLSurfaceView get() = view.host
    /**
     * The expected background shifts are multiples of this width, as a Float to match
     * glTranslatef's arguments.
     */
    private val width get() = view.resources.displayMetrics.widthPixels.toFloat()

    private fun startEngine() {
        // setupService creates the service and runs its onCreate before an engine is asked for.
        engine = Robolectric.setupService(NexusWallpaperService::class.java).onCreateEngine()
    }

    /**
     * Sticky, so an engine started after this call still receives the latest level; a scale of 100
     * makes the level a percentage.
     */
    private fun battery(level: Int) = RuntimeEnvironment.getApplication().sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    @Test
    fun theEngineDrawsParticlesAndTakesTaps() {
        // Spawn density 0, so the heads counted after the tap come from the tap.
        prefs().edit().putInt("Setting_SpawnDensity", 0).commit()
        startEngine()
        host.drawFrames(1)
        assertTrue(host.lastFrame().any { it.name == "glBindTexture" })

        tap(engine::onTouchEvent, 100f, 100f)

        // Heads in the second of the two frames drawn after the tap.
        assertEquals(4, host.headsOfFrames(2).last().size)
    }

    @Test
    fun offsetsMoveTheBackgroundWithParallaxOutsideThePreview() {
        startEngine()
        // Sets a horizontal offset with a step of 0.5, draws one frame and returns the x of that
        // frame's first glTranslatef.
        fun backgroundShift(xOffset: Float): Float {
            engine.onOffsetsChanged(xOffset, 0f, 0.5f, 0f, 0, 0)
            host.drawFrames(1)
            return host.lastFrame().first { it.name == "glTranslatef" }.args[0] as Float
        }
        host.drawFrames(1)
        engine.onVisibilityChanged(true)

        // Offset 0 gives -width and offset 0.5 gives -1.5 × width, so the background moves half a
        // width for half the offset range.
        assertEquals(-width, backgroundShift(0f))
        assertEquals(-1.5f * width, backgroundShift(0.5f))

        // The shadow's isPreview() now returns true; visibility is set again so the engine sees
        // the new answer.
        Shadow.extract<ShadowWallpaperEngine>(engine).preview = true
        engine.onVisibilityChanged(true)
        assertEquals(-width, backgroundShift(0.5f))

        Shadow.extract<ShadowWallpaperEngine>(engine).preview = false
        engine.onVisibilityChanged(true)
        prefs().edit().putBoolean("Setting_Parallax", false).apply()
        assertEquals(-width, backgroundShift(0.5f))
    }

    @Test
    fun hiddenOrDestroyedTheEngineDrawsNothing() {
        startEngine()
        host.drawFrames(1)
        val drawn = host.gl.calls.size

        // While hidden, two continuous frames add no GL calls.
        engine.onVisibilityChanged(false)
        host.drawFrames(2)
        assertEquals(drawn, host.gl.calls.size)
        engine.onVisibilityChanged(true)
        host.drawFrames(1)
        assertTrue(host.gl.calls.size > drawn)

        engine.onDestroy()
        // Counted after onDestroy, so calls made during destruction are not counted as drawing.
        val destroyed = host.gl.calls.size
        host.drawFrames(2)
        assertEquals(destroyed, host.gl.calls.size)
    }

    @Test
    fun thePowerSaverStopsTheAnimationAtOrBelowItsLevel() {
        prefs().edit().putBoolean("Setting_Power_Saver", true).putInt("Setting_Power_Saver_Percent", 25)
            .putInt("Setting_SpawnDensity", 400).commit()
        // Exactly at the 25% threshold, so the engine starts in render-when-dirty mode.
        battery(25)
        startEngine()
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.renderMode)

        battery(26)
        // The main looper is not idled here, so this preference write, not the broadcast, is what
        // the assertion follows.
        prefs().edit().putInt("Setting_Tails", 20).apply()
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.renderMode)
        host.nextHeads()

        // The battery's own broadcasts reach the wallpaper too.
        battery(10)
        // Delivers the level-10 broadcast to the engine's receiver.
        ShadowLooper.idleMainLooper()
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.renderMode)
        // Only a requested frame is drawn, and the particles are gone.
        val drawn = host.gl.calls.size
        // The shadow's drawFrames draws only in continuous mode, so no calls are added.
        host.drawFrames(2)
        assertEquals(drawn, host.gl.calls.size)
        // Posted to the main looper and drawn when the looper idles.
        view.requestRender()
        ShadowLooper.idleMainLooper()
        assertTrue(host.lastFrame().heads().isEmpty())

        prefs().edit().putBoolean("Setting_Power_Saver", false).apply()
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.renderMode)
    }

    @Test
    fun particlesOfOneSizeKeepTheirSpeedAndAGlowTurnedOffComesBack() {
        // Equal minimum and maximum speeds give one size and one speed; one particle and no glow.
        prefs().edit().putBoolean("Setting_Speed_Scale", true).putInt("Setting_SpeedMin", 20).putInt("Setting_SpeedMax", 20)
            .putString("Setting_Direction", "3").putInt("Setting_Max_Particles", 1).putInt("Setting_Glow_Size", 0)
            .putInt("Setting_SpawnDensity", 400).commit()
        startEngine()
        val first = host.nextHeads()[0]
        // With speed 20 the head moves -20 in x per frame.
        assertEquals(-20f, host.headsOfFrames(1)[0][0].x - first.x)

        prefs().edit().putInt("Setting_Glow_Size", 10).apply()
        host.nextHeads()
        val glow = host.lastFrame().last { it.name == "glVertexPointer" }.args[3] as FloatBuffer
        // The glow quad's first coordinate is four half-widths left of its centre.
        assertEquals(-4 * first.halfWidth, glow.get(0))
    }

    @Test
    fun batteryReactionsSetColourAndSpeedByLevel() {
        prefs().edit().putBoolean("Reaction_Batt_Col", true).putBoolean("Reaction_Batt_Speed", true)
            .putInt("Setting_ParticleColMax", 0xFF00FF00.toInt()).putInt("Setting_ParticleColMin", 0xFFFF0000.toInt())
            .putInt("Setting_SpeedMin", 20).putInt("Setting_SpeedMax", 100)
            .putString("Setting_Direction", "3").putInt("Setting_Max_Particles", 1)
            .putInt("Setting_SpawnDensity", 400).commit()
        fun colourAndStep(level: Int): Pair<List<Float>, Float> {
            battery(level)
            // A different Tails value on each call makes the engine reread its settings at the new
            // level.
            prefs().edit().putInt("Setting_Tails", level).apply()
            val first = host.nextHeads()[0]
            val next = host.headsOfFrames(1)[0][0]
            return first.color.take(3) to next.x - first.x
        }
        startEngine()

        assertEquals(listOf(1f, 0f, 0f) to -20f, colourAndStep(0))
        // At 25%, colour is a quarter of the way from red to green and the step is 20 + 0.25 ×
        // (100 − 20) = 40.
        assertEquals(listOf(0.75f, 0.25f, 0f) to -40f, colourAndStep(25))
        assertEquals(listOf(0f, 1f, 0f) to -100f, colourAndStep(100))
    }
}
