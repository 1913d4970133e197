/*
 * Renders an animated wallpaper of particles that travel in straight lines along a grid. Each
 * particle is drawn as a head, an optional fading tail and a rotated glow, over a scrolling
 * background texture, with an optional FPS overlay. Settings, touches and battery readings arrive
 * through the public methods, which only store values and raise flags such as resetArrays,
 * reloadTextures and clearParticles. onDrawFrame consumes those flags first, so all GL work
 * happens inside the draw call, then draws the background and every particle and advances the
 * simulation in iteration. World coordinates run from minus to plus the surface width and height,
 * and VertexHolder holds the shared geometry, colours and texture ids, with slot 0 for the FPS
 * text and slot 1 for the background.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.util.DisplayMetrics
import android.view.WindowManager

import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background
import com.stealthcopter.nexusrevamped.settings.getBackgroundImage
import com.stealthcopter.nexusrevamped.wallpaper.BitmapHelper
import com.stealthcopter.nexusrevamped.wallpaper.GLWallpaperService
import com.stealthcopter.nexusrevamped.wallpaper.render.Particle.Companion.Direction
import com.stealthcopter.nexusrevamped.wallpaper.render.Particle.Companion.Direction.DOWN
import com.stealthcopter.nexusrevamped.wallpaper.render.Particle.Companion.Direction.LEFT
import com.stealthcopter.nexusrevamped.wallpaper.render.Particle.Companion.Direction.RIGHT
import com.stealthcopter.nexusrevamped.wallpaper.render.Particle.Companion.Direction.UP

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Random

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.max

import timber.log.Timber

/**
 * The context is used to load and convert bitmaps and to read the display metrics.
 */
class NexusRenderer(private val context: Context) : GLWallpaperService.Renderer, GLSurfaceView.Renderer {
    /**
     * Owns the vertex, colour and index buffers, the particle colour list and the texture id array
     * shared by every draw method here.
     */
    private val vertexHolder = VertexHolder()

    /**
     * Surface size in pixels; because of the projection set in onSurfaceChanged, the visible world
     * spans -x..x and -y..y, twice these values.
     */
    private val surfaceSize = PointF()
    private val settings = Settings()
    /**
     * Touch positions already converted to world units, with y still growing downward, queued by
     * touched and drained by the next iteration.
     */
    private var touchX = ArrayList<Int>()
    private var touchY = ArrayList<Int>()
    /**
     * Directions new particles may take; createParticles emits one particle per entry, so a touch
     * burst has one to four particles.
     */
    private var directions = arrayOf(LEFT, UP, RIGHT, DOWN)
    private var particles = ArrayList<Particle>()
    private var rgen = Random()

    /**
     * Geometry scale derived from the display size and the scale setting, passed to
     * VertexHolder.initialise.
     */
    private var scale = 0f

    /**
     * Tail length setting; zero skips tail drawing and also makes the off-screen cull margin in
     * iteration zero.
     */
    private var tails = 0

    private var displayFPS = false

    // Fonts
    private var textPaint: Paint? = null
    private var canvas: Canvas? = null
    private var bitmapFPS: Bitmap? = null

    // FPS Counting
    private var reportedFramerate: Long = 0
    private var frames: Long = 0

    /**
     * Target milliseconds per frame, 1000 divided by the fps setting, so 25 fps gives 40.
     */
    private var refreshTime = 40f

    private var pause = false

    // Final float value of glow size
    private var glowsize = 1.0f

    // Glow count max variables, such as stars, number of lines radial and degrees between
    private var starDeg = 0f


    private var touchEnabled = true
    private var hideExplosions = true

    /**
     * Spread of the random particle scale: 0.4 gives scales from 0.8 up to 1.2.
     */
    private var partscale = 0f
    private var speedScale = false
    private var multitouch = false

    private var parallax = false
    /**
     * Width over height of the custom background image, read from its bounds in loadBitmap.
     */
    private var imScale = 0f

    private var reloadTextures = false
    private var isFPSTextureLoaded = false

    private var maxSpeed = 0
    private var minSpeed = 0
    private var starNums = 0f
    private var spawnProb = 0

    private var saturationHead = 0f
    private var saturationTail = 0f
    private var saturationGlow = 0f

    private var rotation = 0f
    private var time = 0L

    private var maxpart = 0

    // parralax for textures and background
    private var width = 0f
    private var bg: Background = Background.BG_NEXUS
    private var bgTintColor: Int? = 0
    private var bgUri: String? = null
    /**
     * How far the background and the particle field slide as the wallpaper x offset goes from 0 to
     * 1.
     */
    private var remain = 0f
    /**
     * x translation applied to the background quad, recomputed by offsetChanged.
     */
    private var imageOffSetX = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    // BATTERY EFFECTS //
    private var reactBatterySpeed = false
    private var reactBatteryCol = false
    private var reactBattCol1 = Color.GREEN
    // colour when battery is full
    private var reactBattCol2 = Color.RED
    // colour when battery empty
    private var curSpeed = 0

    /**
     * Reset requests raised outside the draw loop; onDrawFrame consumes and clears each one at the
     * start of the next frame, where GL calls can be made.
     */
    var clearParticles = false
    private var isPreview = false
    private var resetArrays = false
    private var resetColorBuf = false
    private var spawndrag = false

    private var glowReset = false

    /**
     * A new surface may come with a fresh GL context, so both textures are uploaded again on the
     * next frame.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        reloadTextures = true
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        // Particles are cleared only when the size really changes, since their positions are world
        // units tied to that size.
        if (surfaceSize.x != width.toFloat() || surfaceSize.y != height.toFloat()) {
            surfaceSize.set(width.toFloat(), height.toFloat())
            particles.clear()

        }
        // Rebuilds the geometry on every call, which also queues a texture reload.
        initialise()

        gl.glDisable(GL10.GL_LIGHTING)
        gl.glDisable(GL10.GL_CULL_FACE)
        gl.glDisable(GL10.GL_DEPTH_TEST)
        gl.glEnable(GL10.GL_DITHER)
        gl.glShadeModel(GL10.GL_SMOOTH)
        gl.glEnable(GL10.GL_BLEND)
        // Additive blending by default; drawParticles switches to normal alpha blending, and
        // drawBackground and drawFPS switch back.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
        gl.glViewport(0, 0, surfaceSize.x.toInt(), surfaceSize.y.toInt())
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        // With the near plane at 1 and geometry pushed to z -2 below, everything is seen at twice
        // the near-plane extent: on a 1080 px wide surface the near plane spans -540..540 and the
        // visible world spans -1080..1080.
        gl.glFrustumf(
            -surfaceSize.x / 2,
            surfaceSize.x / 2,
            -surfaceSize.y / 2,
            surfaceSize.y / 2,
            1f,
            3f
        )
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
        gl.glTranslatef(0f, 0f, -2f)
    }

    override fun onDrawFrame(gl: GL10) {
        val startTime = System.currentTimeMillis()
        // Order matters here: initialise, run below for resetArrays, raises reloadTextures again,
        // so that reload is done on the following frame.
        if (reloadTextures) {
            loadGLTexture(gl)
            reloadTextures = false
        }

        if (resetColorBuf) {
            // if dynamic colour effects vertexBuffer needs to be reset to the right number
            vertexHolder.resetColorBuff()
            resetColorBuf = false
        }

        if (resetArrays) {
            initialise()
            resetArrays = false
        }

        if (glowReset) {
            vertexHolder.resetGlow(glowsize)
            glowReset = false
        }

        if (clearParticles) {
            particles.clear()
            clearParticles = false
        }

        drawBackground(gl)

        gl.glPushMatrix()
        gl.glRotatef(rotation, 0f, 0f, 1f)

        // getOrNull yields null once i passes the end, so a list that shrank during the loop skips
        // the entry instead of throwing.
        for (i in particles.indices) {
            val particle = particles.getOrNull(i)
            if (particle != null) {
                drawParticles(gl, particle.x, particle.y, particle.direction, particle.scale, vertexHolder.partColor[particle.color])
            }
        }

        gl.glPopMatrix()

        // The simulation advances after drawing, so each frame shows the state left by the
        // previous iteration.
        iteration(refreshTime)

        // fps limiter and compensator
        val endTime = System.currentTimeMillis()
        val timeSpent = endTime - startTime
        try {
            when {
                // Sleeps out the rest of the frame budget; at a 40 ms budget, a frame that took 12
                // ms sleeps 28, and an over-budget frame still sleeps 5 ms.
                timeSpent < refreshTime -> Thread.sleep((refreshTime - timeSpent).toLong())
                else -> Thread.sleep(5)
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        frames++
        this.time += System.currentTimeMillis() - startTime

        // time sums whole frame durations, sleep included, so the rate is measured over just over
        // a second: 26 frames in 1040 ms reports 25.
        if (this.time > 1000) {
            val fps = frames / this.time.toDouble() * 1000
            reportedFramerate = fps.toLong()

            // The FPS texture is rebuilt only once per measuring window, and only while the
            // overlay is shown.
            if (displayFPS)
                loadFPSTexture(gl)

            frames = 0
            this.time = 0
        }
        drawFPS(gl)
    }

    /**
     * Each allowed direction independently spawns with a 50% chance. A particle starts 75 units
     * beyond the edge it enters from, on a grid lane. With parallax, its horizontal start is
     * shifted by the same offsetX * remain that drawParticles later subtracts, so it still appears
     * at the screen edge.
     */
    private fun createEdgeParticles() {
        for (direction in directions) {
            if (rgen.nextInt(100) < 50) {
                val x: Float
                val y: Float
                val scale = getScale()

                val speed = getSpeed(scale)
                // LEFT starts past the right edge and is culled past the left one, and UP starts
                // above the top and is culled below the bottom; RIGHT and DOWN mirror these.
                when (direction) {
                    LEFT -> {
                        x = surfaceSize.x + (if (parallax) offsetX * remain else 0f) + 75
                        y = randToGridVert().toFloat()
                    }
                    UP -> {
                        x = randToGridHorz().toFloat()
                        y = surfaceSize.y + 75
                    }
                    RIGHT -> {
                        x = -surfaceSize.x + (if (parallax) offsetX * remain else 0f) - 75
                        y = randToGridVert().toFloat()
                    }
                    DOWN -> {
                        x = randToGridHorz().toFloat()
                        y = -surfaceSize.y - 75
                    }
                }
                particles.add(
                    Particle(
                        x,
                        y,
                        rgen.nextInt(vertexHolder.partColor.size),
                        direction,
                        speed,
                        scale
                    )
                )
            }
        }
    }

    /**
     * Spawns a burst at one grid-snapped point, one particle per entry of directions, all sharing
     * one scale and speed. The colours are a shuffle of all colour indices, so the burst uses
     * distinct colours while there are enough of them. With fewer than four colours the list is
     * padded with random, possibly repeated, indices so newColor[i] exists for up to four
     * directions.
     */
    private fun createParticles(x: Int, y: Int) {
        val newColor = vertexHolder.partColor.indices.shuffled().toMutableList()

        while (newColor.size < 4)
            newColor.add(rgen.nextInt(vertexHolder.partColor.size))

        val scale = getScale()
        val speed = getSpeed(scale)

        for (i in directions.indices) {
            particles.add(
                Particle(
                    roundToGridHorz(x).toFloat(),
                    roundToGridVert(y).toFloat(),
                    newColor[i],
                    directions[i],
                    speed,
                    scale
                )
            )
        }
    }

    private fun createNewCollision() {
        // Picks a uniformly random point over the whole visible world, -x..x by -y..y.
        val x = (2 * surfaceSize.x.toDouble() * Math.random() - surfaceSize.x).toInt()
        val y = (2 * surfaceSize.y.toDouble() * Math.random() - surfaceSize.y).toInt()

        createParticles(x, y)
    }


    /**
     * glClear uses the clear colour set before it, so the colour chosen below for BG_COLOR takes
     * effect from the next frame's clear.
     */
    private fun drawBackground(gl: GL10) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glClearColor(0f, 0f, 0f, 1.0f)

        // A plain colour background needs no quad, so drawing stops once the clear colour is set.
        if (bg == Background.BG_COLOR) {
            gl.glClearColor(
                vertexHolder.bgColor[0],
                vertexHolder.bgColor[1],
                vertexHolder.bgColor[2],
                1.0f
            )
            return
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.getTextures()[1])
        gl.glEnable(GL10.GL_TEXTURE_2D)
        gl.glPushMatrix()

        // The quad's own x starts at 0, the centre of the view, so this shift is what brings its
        // left part onto the screen.
        gl.glTranslatef(imageOffSetX, 0f, 0f)
        gl.glColor4f(1f, 1f, 1f, 1f)

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.getVertexBGBuffer())
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vertexHolder.getTextureBGBuffer())
        gl.glDrawElements(
            GL10.GL_TRIANGLES,
            vertexHolder.getIndices().size,
            GL10.GL_UNSIGNED_SHORT,
            vertexHolder.getIndexBuffer()
        )

        // Only the texture-coordinate array is turned off; the vertex array stays enabled.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

        gl.glDisable(GL10.GL_TEXTURE_2D)
        gl.glPopMatrix()
    }


    private fun drawFPS(gl: GL10) {
        if (displayFPS && isFPSTextureLoaded) {
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glPushMatrix()
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
            gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.getTextures()[0])

            // Places the overlay two thirds of the way toward the left and top edges and reuses
            // the head quad at ten times its size, with the FPS texture coordinates.
            gl.glTranslatef(-surfaceSize.x / 1.5f, surfaceSize.y / 1.5f, 0f)
            gl.glScalef(10f, 10f, 1f)

            // The overlay fades with the head opacity setting.
            gl.glColor4f(1f, 1f, 1f, saturationHead)

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.getVertexHeadBuffer())
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vertexHolder.getTextureFPSBuffer())
            gl.glDrawElements(
                GL10.GL_TRIANGLES,
                vertexHolder.getIndices().size,
                GL10.GL_UNSIGNED_SHORT,
                vertexHolder.getIndexBuffer()
            )

            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)

            gl.glPopMatrix()
            gl.glDisable(GL10.GL_TEXTURE_2D)
        }
    }

    /**
     * Draws one particle in three passes inside one pushed matrix. The head quad is drawn in a
     * flat colour, and the tail with per-vertex colours, rotated to trail behind the direction of
     * travel. The glow is drawn several times at growing angles, and the final glPopMatrix
     * restores the caller's matrix.
     */
    private fun drawParticles(
        gl: GL10,
        xIn: Float,
        y: Float,
        dir: Direction,
        scale: Float,
        color: FloatArray
    ) {
        // Particles are kept in background space; subtracting the parallax shift makes them scroll
        // with the background.
        val x = if (parallax) xIn - offsetX * remain else xIn

        // Normal alpha blending for the particle passes, unlike the additive blending used for the
        // background.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)

        gl.glPushMatrix() // save the drawing matrix state
        gl.glTranslatef(x, y, 0f) // translate all drawing in the following code by the given offsets
        gl.glScalef(scale, scale, 1f)

        gl.glColor4f(color[0], color[1], color[2], saturationHead)

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.getVertexHeadBuffer())
        gl.glDrawElements(
            GL10.GL_TRIANGLES,
            vertexHolder.getIndices().size,
            GL10.GL_UNSIGNED_SHORT,
            vertexHolder.getIndexBuffer()
        )

        // Called once per particle because the tail colour buffer is shared, and it must hold this
        // particle's colour when the tail is drawn below.
        vertexHolder.setColors(color, saturationTail)

        if (tails > 0) {
            // draw tail fade out as long as it isn't disabled!
            gl.glPushMatrix()

            // The tail sits two beam heights toward the side the particle came from, and is
            // rotated so one tail mesh serves all four directions.
            when (dir) {
                LEFT -> {
                    gl.glTranslatef(vertexHolder.getBeamHeight() * 2, 0f, 0f)
                    gl.glRotatef(0f, 0f, 0f, 1f)
                }
                UP -> {
                    gl.glTranslatef(0f, vertexHolder.getBeamHeight() * 2, 0f)
                    gl.glRotatef(90f, 0f, 0f, 1f)
                }
                RIGHT -> {
                    gl.glTranslatef(-vertexHolder.getBeamHeight() * 2, 0f, 0f)
                    gl.glRotatef(180f, 0f, 0f, 1f)
                }
                DOWN -> {
                    gl.glTranslatef(0f, -vertexHolder.getBeamHeight() * 2, 0f)
                    gl.glRotatef(270f, 0f, 0f, 1f)
                }
            }

            // enable the colour array and draw the tail
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, vertexHolder.getColorBuffer())

            gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.getVertexTailBuffer())
            gl.glDrawElements(
                GL10.GL_TRIANGLES,
                vertexHolder.getIndices().size,
                GL10.GL_UNSIGNED_SHORT,
                vertexHolder.getIndexBuffer()
            )

            gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
            gl.glPopMatrix()
        }

        // draw the glow, spread over starNums rotated copies
        vertexHolder.setGlowColors(color, saturationGlow / starNums)

        gl.glColor4f(1f, 1f, 1f, 1f)

        gl.glEnableClientState(GL10.GL_COLOR_ARRAY)

        gl.glColorPointer(4, GL10.GL_FLOAT, 0, vertexHolder.getColorGlowBuffer())
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHolder.getVertexGlowBuffer())

        // The rotations accumulate, since there is no push and pop between draws, and starDeg is
        // truncated to an integer step. With starDeg 22.5 the step is 22, i runs 0, 22, 44, 66,
        // 88, and the five draws land at total angles 0, 22, 66, 132 and 220 degrees.
        var i = 0
        while (i < 90) {
            gl.glRotatef(i.toFloat(), 0f, 0f, 1f) // rotate by i degrees about z axis
            gl.glDrawElements(
                GL10.GL_TRIANGLES,
                vertexHolder.getIndicesGlow().size,
                GL10.GL_UNSIGNED_SHORT,
                vertexHolder.getIndexGlowBuffer()
            )
            i += starDeg.toInt()
        }

        // Pairs with the vertex array enable in the head pass; the pop then undoes this particle's
        // translate and scale.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
        gl.glPopMatrix()
    }


    /**
     * Uniform in [1 - partscale/2, 1 + partscale/2); with partscale 0 every particle gets scale 1.
     */
    private fun getScale(): Float {
        return 1 + partscale * (rgen.nextFloat() - 0.5f)
    }

    /**
     * Returns the lower or upper end of the getScale range, which getSpeed uses to normalise a
     * scale.
     */
    private fun getScaleMaxMin(min: Boolean): Float {
        return if (min) 1 + partscale * (-0.5f) else 1 + partscale * (0.5f)
    }

    /**
     * In battery speed mode, every new particle gets the current battery speed. With speed scaling
     * and a non-zero spread, speed rises linearly with scale: min 10, max 30, partscale 0.4 and
     * scale 1.1 give 10 + 20 * 0.3 / 0.4 = 25, and the partscale check avoids a zero-width range.
     * Otherwise speed is uniform between min and max, truncated to an integer.
     */
    private fun getSpeed(scale: Float): Int {
        when {
            reactBatterySpeed -> return curSpeed
            speedScale && partscale != 0f -> {
                return (minSpeed + (maxSpeed - minSpeed) * (scale - getScaleMaxMin(true)) / (getScaleMaxMin(false) - getScaleMaxMin(true))).toInt()
            }
            else -> return (minSpeed + (maxSpeed - minSpeed) * rgen.nextFloat()).toInt()
        }
    }

    /**
     * Rebuilds the VertexHolder geometry for the current size, scale, tails and glow, and marks
     * both textures for rebuilding.
     */
    private fun initialise() {
        vertexHolder.initialise(surfaceSize, scale, tails, glowsize)
        reloadTextures = true
        isFPSTextureLoaded = false
    }

    private fun iteration(refreshTime: Float) {
        // change is the frame time relative to 40 ms, 0.5 at 50 fps. It is handed to tick and also
        // scales the spawn chance below.
        val change = refreshTime / 40f

        try {
            // Each queued touch spawns a burst; y is negated because screen y grows downward while
            // world y grows upward. The finally block empties both queues even after an exception,
            // so no touch is replayed.
            for (i in touchX.indices) {
                createParticles(touchX[i], -touchY[i])
            }
        } catch (e: IndexOutOfBoundsException) {
            Timber.e("Caught Touch Array out of bounds exception")
        } catch (e: NullPointerException) {
            Timber.e("Touch particle null pointer", e)
        } finally {
            touchX.clear()
            touchY.clear()
        }


        // mark out of screen particles as dead
        val length = (tails * vertexHolder.getBeamHeight() * 1.4).toInt()

        // A particle is marked dead only once it is tails * beamHeight * 1.4 units past the far
        // edge, so the tail trailing it leaves the screen too; horizontal tests remove the
        // parallax shift so they compare screen positions.
        for (i in particles.indices) {
            val particle = particles.getOrNull(i)
            if (particle != null)
                when (particle.direction) {
                    LEFT -> if (particle.x + length - (if (parallax) offsetX * remain else 0f) < -surfaceSize.x) particle.dead =
                        true
                    UP -> if (particle.y + length < -surfaceSize.y) particle.dead = true
                    RIGHT -> if (particle.x - length - (if (parallax) offsetX * remain else 0f) > surfaceSize.x) particle.dead =
                        true
                    DOWN -> if (particle.y - length > surfaceSize.y) particle.dead = true
                }
        }

        // While paused, particles are neither moved, removed nor spawned, although those past the
        // edges are still marked dead.
        if (!pause) {
            // Walks backwards so that removing an element does not skip the one after it.
            for (i in particles.size - 1 downTo 0) {
                val particle = particles.getOrNull(i)
                if (particle != null)
                    if (particle.dead) {
                        particles.remove(particle)
                    } else {
                        particle.tick(change)
                    }
            }
            // The spawn chance per frame is spawnProb in 1000 / change: spawnProb 37 at 25 fps
            // gives 3.7%, and at 50 fps nextInt(2000) halves it per frame, keeping the rate per
            // second. Spawning stops at maxpart particles, though one spawn may add up to four.
            if (rgen.nextInt((1000 / change).toInt()) < spawnProb && particles.size < maxpart) {
                if (hideExplosions)
                    createEdgeParticles()
                else
                    createNewCollision()
            }
        }
    }

    /**
     * Decodes the custom background in two passes. The first pass reads only the dimensions, which
     * set the sample size for the surface and the aspect ratio imScale. The second pass decodes at
     * that size, and null is returned when the file cannot be opened for the first pass.
     */
    private fun loadBitmap(file: String?): Bitmap? {
        val imageFile = File(file)
        val boundsOptions = BitmapFactory.Options()
        boundsOptions.inJustDecodeBounds = true

        try {
            FileInputStream(imageFile).use { BitmapFactory.decodeStream(it, null, boundsOptions) }
        } catch (e: FileNotFoundException) {
            Timber.e("FILENOTFOUND")
            return null
        }


        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = BitmapHelper.findScale(boundsOptions, surfaceSize)

        imScale = boundsOptions.outWidth.toFloat() / boundsOptions.outHeight

        var bitmap: Bitmap? = null

        try {
            bitmap = FileInputStream(imageFile).use { BitmapFactory.decodeStream(it, null, decodeOptions) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return BitmapHelper.scaleBitmap(bitmap)

    }

    /**
     * Loads a drawable and copies it through createScaledBitmap at its own size, with filtering
     * on.
     */
    private fun loadBitmapFromResource(drawable: Int): Bitmap {
        val bitmap = BitmapHelper.loadBitmap(context, drawable)
        return Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true)
    }

    /**
     * Creates the 256x256 bitmap, canvas and paint on the first call only. Each call redraws the
     * text and replaces texture slot 0 by deleting and regenerating it.
     */
    private fun loadFPSTexture(gl: GL10) {
        if (bitmapFPS == null) {
            bitmapFPS = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565)
            bitmapFPS!!.eraseColor(Color.BLACK)
            canvas = Canvas(bitmapFPS!!)

            textPaint = Paint()
            textPaint!!.textSize = 35f
            textPaint!!.isFakeBoldText = true
            textPaint!!.isAntiAlias = true
            textPaint!!.setARGB(255, 255, 255, 255)

        }
        canvas?.let {
            it.drawColor(Color.BLACK)
            it.drawColor(Color.TRANSPARENT)
            it.drawText("FPS $reportedFramerate", 10f, 35f, textPaint!!)
        }
        gl.glDeleteTextures(1, vertexHolder.getTextures(), 0)
        gl.glGenTextures(1, vertexHolder.getTextures(), 0)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.getTextures()[0])

        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MIN_FILTER,
            GL10.GL_LINEAR.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MAG_FILTER,
            GL10.GL_LINEAR.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_WRAP_S,
            GL10.GL_CLAMP_TO_EDGE.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_WRAP_T,
            GL10.GL_REPEAT.toFloat()
        )
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmapFPS, 0)
        isFPSTextureLoaded = true

    }

    /**
     * Chooses the background, uploads it into texture slot 1 and rebuilds the background quad. It
     * starts from the nexus texture with width 2x, remain x, and texture coordinates that repeat
     * the image every two beam heights of world space, the same spacing roundToGridHorz uses for
     * lanes. Several cases swap the bitmap and compute coordinates through
     * BitmapHelper.createTextureBG.
     */
    private fun loadGLTexture(gl: GL10) {
        var bitmap: Bitmap? = loadBitmapFromResource(R.drawable.texture_nexus)
        bitmap = BitmapHelper.convertToMutable(context, bitmap!!, true)
        width = 2 * surfaceSize.x
        remain = 1 * surfaceSize.x

        vertexHolder.textureBG = floatArrayOf(
            0.0f,
            0.0f,
            0.0f,
            surfaceSize.y / vertexHolder.getBeamHeight(),
            2 * surfaceSize.x / vertexHolder.getBeamHeight(),
            surfaceSize.y / vertexHolder.getBeamHeight(),
            2 * surfaceSize.x / vertexHolder.getBeamHeight(),
            0.0f
        )

        when (bg) {
            // These keep the nexus bitmap and the default width, remain and coordinates.
            Background.BG_NEXUS, Background.BG_COLOR -> {
            }//Load if needed, but leave everything alone.

            Background.BG_CUSTOM -> {
                Timber.d("CUSTOMBG $bgUri")
                bitmap = loadBitmap(bgUri)

                // For a 2000x1000 image on a 1080x1920 surface, imScale 2 gives width max(3840,
                // 1080) = 3840, so the quad is 7680 by 3840 units, matching the image's shape.
                // remain is 2 * (3840 - 1080) = 5520, the part wider than the 2160-unit view, so
                // offsets 0..1 pan across the whole image. If the load fails, the nexus defaults
                // stay.
                if (bitmap != null) {
                    width = max(imScale * surfaceSize.y, surfaceSize.x)
                    remain = 2 * (width - surfaceSize.x)

                    vertexHolder.textureBG = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)
                }
            }
            Background.BG_NEXUS_DARK -> bitmap = loadBitmapFromResource(R.drawable.texture_nexus_dark)

            Background.BG_NEXUS_WHITE -> bitmap =
                loadBitmapFromResource(R.drawable.texture_nexus_white)

            Background.BG_GRID -> bitmap = loadBitmapFromResource(R.drawable.texture_grid)
            Background.BG_HONEYCOMB -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_honeycomb)
                vertexHolder.textureBG = BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Background.BG_CARBON_FIBRE -> bitmap =
                loadBitmapFromResource(R.drawable.texture_carbonfibre)
            Background.BG_BRUSHED_METAL -> {
                bitmap = loadBitmapFromResource(R.drawable.metal7)
                vertexHolder.textureBG = BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Background.BG_BOOT -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_boot)
                vertexHolder.textureBG = BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Background.BG_GOO -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_goo)
                vertexHolder.textureBG = BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Background.BG_CAMO -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_camo)
                vertexHolder.textureBG = BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Background.BG_GOO2 -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_goo2)
                vertexHolder.textureBG = BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
            Background.BG_SQUARES -> {
                bitmap = loadBitmapFromResource(R.drawable.texture_squares)
                vertexHolder.textureBG = BitmapHelper.createTextureBG(bitmap, scale, surfaceSize)
            }
        }

        // With a tint set, the bitmap is redrawn onto itself through a SRC_ATOP colour filter,
        // which recolours its visible pixels with the tint in proportion to their alpha.
        if (bitmap != null) {
            bgTintColor?.let {
                val paint = Paint(0xFFFF0000.toInt())
                paint.colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_ATOP)
                bitmap = BitmapHelper.convertToMutable(context, bitmap!!, true)
                Canvas(bitmap!!).drawBitmap(bitmap!!, 0f, 0f, paint)
            }
        }

        // position(0) rewinds the buffer after put so GL reads from the first coordinate.
        vertexHolder.getTextureBGBuffer().put(vertexHolder.textureBG).apply { position(0) }

        // Quad from x 0 to 2 * width and y -height to height; drawBackground moves it left by
        // imageOffSetX.
        vertexHolder.verticesBG = floatArrayOf(
            0.0f, surfaceSize.y, 0.0f, 0.0f, -surfaceSize.y, 0.0f, width * 2, -surfaceSize.y,
            0.0f, width * 2, surfaceSize.y, 0.0f
        )

        vertexHolder.getVertexBGBuffer().put(vertexHolder.verticesBG).apply { position(0) }

        // Only slot 1 is replaced, leaving the FPS texture in slot 0 untouched.
        gl.glDeleteTextures(1, vertexHolder.getTextures(), 1)
        gl.glGenTextures(1, vertexHolder.getTextures(), 1)

        gl.glBindTexture(GL10.GL_TEXTURE_2D, vertexHolder.getTextures()[1])

        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MIN_FILTER,
            GL10.GL_NEAREST.toFloat()
        )
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR.toFloat())

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT.toFloat())

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0)

        // width and remain may have just changed, so the background offset is recomputed from the
        // stored wallpaper offsets.
        offsetChanged()
    }

    //
    // Utility functions
    //
    private fun randToGridHorz(): Int {
        // Random x over -x..x, snapped to a lane.
        return roundToGridHorz((rgen.nextInt((2 * surfaceSize.x).toInt()) - surfaceSize.x).toInt())
    }

    private fun randToGridVert(): Int {
        return roundToGridVert((rgen.nextInt((2 * surfaceSize.y).toInt()) - surfaceSize.y).toInt())
    }

    /**
     * Snaps x to a lane centre: lanes are 2 * beamHeight wide, starting at the left edge, and the
     * result is the first lane boundary at or past x plus one beamHeight. With width 100,
     * beamHeight 20 and x 15, roundX goes -100, -60, -20, 20, and 40 is returned. With parallax
     * the shift is added first, so lanes line up with the scrolled background.
     */
    private fun roundToGridHorz(x: Int): Int {
        var x = x
        if (parallax) {
            x += (offsetX * remain).toInt()
        }

        var roundX = -surfaceSize.x
        while (roundX < x)
            roundX += 2 * vertexHolder.getBeamHeight()
        return (roundX + vertexHolder.getBeamHeight()).toInt()
    }

    /**
     * The first step is 2 * (height % beamHeight) and later steps are 2 * beamHeight. With height
     * 100, beamHeight 30 and y 0, roundY goes -80, -20, 40, and 70 is returned; the do-while
     * always takes at least one step.
     */
    private fun roundToGridVert(y: Int): Int {
        var roundY = -surfaceSize.y
        var offset = surfaceSize.y % vertexHolder.getBeamHeight()

        do {

            roundY += offset * 2
            offset = vertexHolder.getBeamHeight().toFloat()
        } while (roundY < y)

        return (roundY + vertexHolder.getBeamHeight()).toInt()
    }


    //
    // Apply all settings again
    //
    fun sharedPreferenceChanged(sharedPreferences: SharedPreferences): Boolean {
        // Reads every setting into fields and raises all the reset flags, so the next frame
        // rebuilds geometry, colours, glow and textures and clears the particles. Returns true
        // when either battery reaction is on.
        touchEnabled = sharedPreferences.getBoolean("Setting_TouchInteraction", true)
        multitouch = sharedPreferences.getBoolean("Setting_MutliTouchInteraction", true)
        spawndrag = sharedPreferences.getBoolean("Setting_SpawnOnDrag", false)
        hideExplosions = sharedPreferences.getBoolean("Setting_HideExplosions", true)

        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)

        val pxheight = max(metrics.heightPixels, metrics.widthPixels)
        val tempscale = sharedPreferences.getInt("Setting_Scale", 50)
        // Scale is normalised to a 1200 px long side: 2400 px with the setting at 50 gives 0.5,
        // and with the setting at 70 gives 0.6.
        scale = (1200 / pxheight.toFloat()) * (1 + (tempscale - 50) / 100f)

        partscale = sharedPreferences.getInt("Setting_Part_Scale", 0) / 100f
        speedScale = sharedPreferences.getBoolean("Setting_Speed_Scale", false)
        rotation = 0f

        reactBatterySpeed = sharedPreferences.getBoolean("Reaction_Batt_Speed", false)
        reactBatteryCol = sharedPreferences.getBoolean("Reaction_Batt_Col", false)
        if (reactBatteryCol) {
            reactBattCol1 = sharedPreferences.getInt("Setting_ParticleColMax", Color.GREEN)
            reactBattCol2 = sharedPreferences.getInt("Setting_ParticleColMin", Color.RED)
        }

        parallax = sharedPreferences.getBoolean("Setting_Parallax", true)

        bg = settings.background
        vertexHolder.bgColor = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)

        if (bg == Background.BG_COLOR) {
            vertexHolder.bgColor =
                color2float(settings.getInt(R.string.pref_bg_color, -16711711))
        }

        bgTintColor = if (sharedPreferences.getBoolean("Setting_BG_TINT", false)) {
            settings.getInt(R.string.pref_bg_tint_color, -16711711)
        } else {
            null
        }

        // A custom background falls back to BG_NEXUS when no URI was saved or the image file is
        // missing.
        if (bg == Background.BG_CUSTOM) {
            bgUri = sharedPreferences.getString("Setting_Background_URI", "0")
            if (bgUri == "0" || !getBackgroundImage().exists()) {
                bg = Background.BG_NEXUS
            }
        }

        vertexHolder.partColor.clear()
        vertexHolder.partColor.addAll(settings.getColorsFromForeground().map { color2float(it) })

        // Values other than 1 to 6 fall back to all four directions; a non-numeric string throws.
        val directionValue =
            sharedPreferences.getString("Setting_Direction", "0")!!.toInt()

        directions = when (directionValue) {
            1 -> arrayOf(LEFT, RIGHT)
            2 -> arrayOf(UP, DOWN)
            3 -> arrayOf(LEFT)
            4 -> arrayOf(RIGHT)
            5 -> arrayOf(DOWN)
            6 -> arrayOf(UP)
            else -> arrayOf(LEFT, UP, RIGHT, DOWN)
        }

        // starDeg becomes 22.5 here, which drawParticles truncates to 22 when stepping the glow.
        starNums = 4f
        starDeg = 90 / starNums
        maxSpeed = sharedPreferences.getInt("Setting_SpeedMax", 30)
        minSpeed = sharedPreferences.getInt("Setting_SpeedMin", 10)
        curSpeed = maxSpeed
        // Integer arithmetic: max speed 30 and density 15 give 450 / 12 = 37, which drops to 9
        // when explosions are shown.
        spawnProb = curSpeed * (sharedPreferences.getInt(
            "Setting_SpawnDensity",
            15
        )) / 12

        if (!hideExplosions) {
            spawnProb /= 4
        }

        tails = sharedPreferences.getInt("Setting_Tails", Const.particleDefaultLength)

        saturationHead = sharedPreferences.getInt("Setting_Saturation_Head", Const.particleDefaultSaturationHead) / 255f
        saturationTail = sharedPreferences.getInt("Setting_Saturation_Tail", Const.particleDefaultSaturationTail) / 255f
        saturationGlow = sharedPreferences.getInt("Setting_Saturation_Glow", Const.particleDefaultSaturationGlow) / 255f
        // The glow size setting is stored in tenths, so 15 gives 1.5.
        glowsize = sharedPreferences.getInt("Setting_Glow_Size", Const.particleDefaultGlowSize) / 10f
        glowReset = true

        // 25 fps gives a 40 ms frame budget.
        refreshTime = 1000f / settings.getInt(R.string.pref_fps, 25)
        displayFPS = settings.getBool(R.string.pref_show_fps, false)

        maxpart = sharedPreferences.getInt("Setting_Max_Particles", 150)

        clearParticles = true
        resetColorBuf = true
        reloadTextures = true
        resetArrays = true

        isFPSTextureLoaded = false

        // Only battery-driven behaviour is reported back to the caller.
        return (reactBatterySpeed || reactBatteryCol)
    }

    fun reloadTextures() {
        reloadTextures = true
    }

    fun setPreview(preview: Boolean) {
        isPreview = preview
    }

    fun release() {

    }

    /**
     * Queues a touch, converted to world units as 2 * (x - width / 2), so on a 1080 px surface x
     * 810 becomes 540. A touch is taken only when touch is on and either drag spawning is allowed
     * or both tx and ty are within tol. Without multitouch, only calls with pointerCount 0 are
     * queued.
     */
    fun touched(x: Float, y: Float, pointerCount: Int, tx: Float, ty: Float) {
        if (touchEnabled && (spawndrag || (tx <= tol && ty <= tol))) {
            if (multitouch || pointerCount == 0) {
                // Add into array
                touchX.add((2 * (x - surfaceSize.x / 2)).toInt())
                touchY.add((2 * (y - surfaceSize.y / 2)).toInt())
            }
        }
    }

    fun batteryEffects(level: Float, plugged: Int) {
        Timber.d("Battery level $level $plugged")

        if (reactBatterySpeed) {
            // level is a percentage: min 10 and max 30 at 50% gives 20. Only particles spawned
            // afterwards pick up this speed, through getSpeed.
            curSpeed = (minSpeed + (maxSpeed - minSpeed) * (level / 100f)).toInt()
        }

        if (reactBatteryCol) {
            val c1R = Color.red(reactBattCol1).toFloat()
            val c1G = Color.green(reactBattCol1).toFloat()
            val c1B = Color.blue(reactBattCol1).toFloat()
            val c2R = Color.red(reactBattCol2).toFloat()
            val c2G = Color.green(reactBattCol2).toFloat()
            val c2B = Color.blue(reactBattCol2).toFloat()

            // Each channel runs from reactBattCol2 at 0% to reactBattCol1 at 100% and is scaled to
            // 0..1.
            val cM1 = (c2R + (c1R - c2R) * level / 100.0f) / 255f
            val cM2 = (c2G + (c1G - c2G) * level / 100.0f) / 255f
            val cM3 = (c2B + (c1B - c2B) * level / 100.0f) / 255f

            // Either way, the colour list ends up holding only this one colour.
            if (vertexHolder.partColor.size == 1) {
                vertexHolder.partColor[0] = floatArrayOf(cM1, cM2, cM3, 1.0f)
            } else {
                vertexHolder.partColor.clear()
                vertexHolder.partColor.add(floatArrayOf(cM1, cM2, cM3, 1.0f))
            }

            // The tail colour buffer must be resized to the new colour count on the next frame.
            resetColorBuf = true
        }
    }


    /**
     * The default arguments reuse the stored offsets, so a call with no arguments just recomputes
     * imageOffSetX after remain or bg change.
     */
    fun offsetChanged(
        xOffset: Float = this.offsetX,
        yOffset: Float = this.offsetY
    ) {
        // parralax work by changing background draw points
        this.offsetX = xOffset
        this.offsetY = yOffset

        // With parallax outside preview, the quad slides from -x at offset 0 to -x - remain at
        // offset 1. Otherwise it stays at -x, or, for a custom image, is centred by shifting it
        // half of remain further.
        imageOffSetX = if (!isPreview && parallax) {
            -xOffset * remain - surfaceSize.x
        } else if (bg != Background.BG_CUSTOM) {
            -surfaceSize.x
        } else {
            -surfaceSize.x - remain / 2
        }
    }


    companion object {

        const val div = 57f
        const val MAX_SPEED = 40
        const val MIN_SPEED = 20
        /**
         * Limit that both tx and ty must stay within for a touch to be queued when drag spawning
         * is off.
         */
        private const val tol = 50
    }
}
