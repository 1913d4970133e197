/*
 * Draws a tiled background bitmap and three coloured beams with OpenGL ES 1.x fixed-function
 * calls. onSurfaceChanged must run first: it stores the surface size, scales the unit shapes in
 * the vertex arrays to beamHeight, and fills the buffers that later draw calls hand to GL. Each
 * draw renders the background, then for each beam a flat head square, a tail quad that fades to
 * transparent and a radial glow, with positions snapped to a grid of 2 * beamHeight. The float
 * arrays are shared scratch state: drawParticles writes colours and the tail length into them and
 * copies them into their buffers on each call.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

import android.graphics.Bitmap
import android.graphics.PointF
import android.opengl.GLUtils
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.opengles.GL10

class Particles {
    private var vertexBuffer: FloatBuffer? = null // buffer holding the vertices
    private var vertexTailBuffer: FloatBuffer? = null
    private var vertexHeadBuffer: FloatBuffer? = null
    private var vertexBGBuffer: FloatBuffer? = null
    private var textureBGBuffer: FloatBuffer? = null
    private var colorBuffer: FloatBuffer? = null // buffer holding the colors
    private var colorHeadBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null // buffer holding the indices
    private var indexHeadBuffer: ShortBuffer? = null
    /**
     * Unit quad. Only the sign of each entry matters, because onSurfaceChanged replaces it with
     * ±beamHeight.
     */
    private val vertices = floatArrayOf(
        -1.0f, 1.0f, 0.0f,  // top left         (V2)
        -1.0f, -1.0f, 0.0f,  // bottom left      (V1)
        1.0f, -1.0f, 0.0f,  // bottom right     (V3)
        1.0f, 1.0f, 0.0f // top right        (V4)
    )
    /**
     * Tail quad. Entries 6 and 9 are the x of the far corners and are set to beamHeight * tails,
     * so the tail runs from -beamHeight out to that length.
     */
    private val verticesTails = floatArrayOf(
        -1.0f, 1.0f, 0.0f,  // top left         (V2)
        -1.0f, -1.0f, 0.0f,  // bottom left      (V1)
        4.0f, -1.0f, 0.0f,  // bottom right     (V3)
        4.0f, 1.0f, 0.0f // top right        (V4)
    )
    /**
     * Four corners plus a centre vertex, scaled to ±4 * beamHeight. Only the centre gets a
     * non-zero alpha, which gives a radial fade.
     */
    private val verticesHead = floatArrayOf(
        -1.0f, 1.0f, 0.0f,  // top left         (V2)
        -1.0f, -1.0f, 0.0f,  // bottom left      (V1)
        1.0f, -1.0f, 0.0f,  // bottom right     (V3)
        1.0f, 1.0f, 0.0f,  // top right        (V4)
        0.0f, 0.0f, 0.0f // center to fan     (V5)
    )
    private var verticesBG = floatArrayOf(
        -1.0f, 1.0f, 0.0f,  // top left         (V2)
        -1.0f, -1.0f, 0.0f,  // bottom left      (V1)
        1.0f, -1.0f, 0.0f,  // bottom right     (V3)
        1.0f, 1.0f, 0.0f // top right        (V4)
    )
    /**
     * Two triangles covering a four-vertex quad, shared by the background, head and tail draws.
     */
    private val indices = shortArrayOf(
        0, 1, 2, 0, 2, 3
    )
    /**
     * Four triangles, each joining one edge of the square to centre vertex 4.
     */
    private val indicesHead = shortArrayOf(
        0, 1, 4, 1, 2, 4, 2, 3, 4, 0, 3, 4
    )
    /**
     * Slot 1 holds the background texture name.
     */
    private val textures = IntArray(3)
    /**
     * Half the width of one grid cell in world units, so heads are 2 * beamHeight wide. It must be
     * positive or the grid loops never end.
     */
    var beamHeight = 16
    /**
     * Tail length in multiples of beamHeight. A value of 0 or less skips the tail.
     */
    var tails = 35
    var glowsize=1f

    // background texture coordinates
    private var textureBG = floatArrayOf(
        0f, 0f,  //
        0f, 1f,  //
        1f, 1f,  //
        1f, 0f
    )

    private val colors = floatArrayOf(
        1.0f, 0.0f, 0.0f, 1.0f,  //
        1.0f, 0.0f, 0.0f, 1.0f,  //
        0.0f, 0.0f, 0.0f, 0.0f,  //
        0.0f, 0.0f, 0.0f, 0.0f
    )
    private val colorsHead = floatArrayOf(
        0.0f, 0.0f, 0.0f, 0.0f,  //
        0.0f, 0.0f, 0.0f, 0.0f,  //
        0.0f, 0.0f, 0.0f, 0.0f,  //
        0.0f, 0.0f, 0.0f, 0.0f,  //
        0.0f, 0.0f, 0.0f, 1.0f
    )

    /**
     * Alphas in 0..1 for the tail, head and glow. ParticlesRenderer sets them from 0..255.
     */
    var saturation_tail = 0f
    var saturation_head = 0f
    var saturation_glow = 0f
    private var bgBitmap: Bitmap? = null
    /**
     * Null until onSurfaceChanged runs, and every draw path dereferences it with !!.
     */
    private var surfaceSize: PointF? = null
    /**
     * Re-uploads the bitmap, clears the frame and draws one textured quad across the whole view.
     * It leaves blending on for the beams drawn after it.
     */
    private fun drawBackground(gl: GL10) {
        loadGLTexture(gl)
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        // The new clear colour takes effect on the next clear, not this one.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1])
        gl.glEnable(GL10.GL_TEXTURE_2D)
        gl.glPushMatrix()
        // Moves the quad from x 0..2*width to -width..width, which is the full visible width at
        // this depth.
        gl.glTranslatef(-surfaceSize!!.x, 0f, 0f)
        gl.glColor4f(1f, 1f, 1f, 1f)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBGBuffer) // vertices
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBGBuffer) // textures
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.size, GL10.GL_UNSIGNED_SHORT, indexBuffer)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glPopMatrix()
        gl.glDisable(GL10.GL_TEXTURE_2D)
        // Nothing in this class turns blending off again, so it stays on for the particle passes.
        gl.glEnable(GL10.GL_BLEND)
        gl.glDisable(GL10.GL_DEPTH_TEST)
    }

    /**
     * Draws one beam at (x, y). dir 0, 1, 2 and 3 point the tail right, up, left and down; any
     * other value draws the tail at the origin, not rotated. Only color[0..2] are read, and the
     * alphas come from the saturation fields.
     */
    private fun drawParticles(gl: GL10, x: Int, y: Int, dir: Int, color: FloatArray) {
        // Uses standard alpha blending for this beam. The end of the method restores additive
        // blending, the mode onSurfaceCreated sets.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)

        //Head
        gl.glPushMatrix()
        gl.glTranslatef(x.toFloat(), y.toFloat(), 0f)
        // The colour array is off here, so this single colour applies to the whole head.
        gl.glColor4f(color[0], color[1], color[2], saturation_head)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer) // vertices
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.size, GL10.GL_UNSIGNED_SHORT, indexBuffer)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glPopMatrix()

        //Tail
        if (tails > 0) {
            // Rewritten every frame, so a change to tails shows without another onSurfaceChanged.
            verticesTails[6] = (beamHeight * tails).toFloat()
            verticesTails[9] = (beamHeight * tails).toFloat()
            // put writes from index 0 because the last call reset the position. position(0) is
            // needed again so that GL reads from the start.
            vertexTailBuffer!!.put(verticesTails)
            vertexTailBuffer!!.position(0)
            gl.glPushMatrix()
            when (dir) {
                // right
                0 -> {
                    // The tail starts one head width (2 * beamHeight) from the centre. The
                    // rotation turns the quad's +x length toward dir, so 270 degrees points it
                    // down.
                    gl.glTranslatef((x + beamHeight * 2).toFloat(), y.toFloat(), 0f)
                    gl.glRotatef(0f, 0f, 0f, 1f)
                }

                // up
                1 -> {
                    gl.glTranslatef(x.toFloat(), (y + beamHeight * 2).toFloat(), 0f)
                    gl.glRotatef(90f, 0f, 0f, 1f)
                }

                // left
                2 -> {
                    gl.glTranslatef((x - beamHeight * 2).toFloat(), y.toFloat(), 0f)
                    gl.glRotatef(180f, 0f, 0f, 1f)
                }

                // down
                3 -> {
                    gl.glTranslatef(x.toFloat(), (y - beamHeight * 2).toFloat(), 0f)
                    gl.glRotatef(270f, 0f, 0f, 1f)
                }
            }
            // All four tail vertices get the beam RGB, but alpha saturation_tail is set only on
            // the two near vertices. Entries 11 and 15 stay 0, so the tail fades to transparent
            // along its length.
            colors[0] = color[0]
            colors[4] = colors[0]
            colors[8] = colors[4]
            colors[12] = colors[8]
            colors[1] = color[1]
            colors[5] = colors[1]
            colors[9] = colors[5]
            colors[13] = colors[9]
            colors[2] = color[2]
            colors[6] = colors[2]
            colors[10] = colors[6]
            colors[14] = colors[10]
            colors[3] = saturation_tail
            colors[7] = colors[3]
            colorBuffer!!.put(colors)
            colorBuffer!!.position(0)
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer) // colors
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexTailBuffer) // vertices
            gl.glDrawElements(GL10.GL_TRIANGLES, indices.size, GL10.GL_UNSIGNED_SHORT, indexBuffer)
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glPopMatrix()
        }
        // All five vertices take the beam RGB. Only the centre alpha (index 19) is non-zero, so
        // the glow fades from saturation_glow / 4 at the centre to 0 at the corners.
        colorsHead[16] = color[0]
        colorsHead[12] = colorsHead[16]
        colorsHead[8] = colorsHead[12]
        colorsHead[4] = colorsHead[8]
        colorsHead[0] = colorsHead[4]
        colorsHead[17] = color[1]
        colorsHead[13] = colorsHead[17]
        colorsHead[9] = colorsHead[13]
        colorsHead[5] = colorsHead[9]
        colorsHead[1] = colorsHead[5]
        colorsHead[18] = color[2]
        colorsHead[14] = colorsHead[18]
        colorsHead[10] = colorsHead[14]
        colorsHead[6] = colorsHead[10]
        colorsHead[2] = colorsHead[6]
        colorsHead[19] = saturation_glow / 4
        colorHeadBuffer!!.put(colorsHead)
        colorHeadBuffer!!.position(0)
        gl.glPushMatrix()
        gl.glTranslatef(x.toFloat(), y.toFloat(), 0f)
        gl.glScalef(glowsize,glowsize,1f)
        // With the colour array enabled, the per-vertex colours replace this current colour.
        gl.glColor4f(1f, 1f, 1f, 1f)
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorHeadBuffer)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexHeadBuffer)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        // i takes the values 0, 22, 44, 66 and 88, giving five passes. The matrix is not popped
        // inside the loop, so the rotations add up and the square is drawn at total angles of 0,
        // 22, 66, 132 and 220 degrees.
        var i = 0
        while (i < 90) {
            gl.glRotatef(i.toFloat(), 0f, 0f, 1f)
            gl.glDrawElements(
                GL10.GL_TRIANGLES, indicesHead.size, GL10.GL_UNSIGNED_SHORT,
                indexHeadBuffer
            )
            i += 22
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
        gl.glPopMatrix()
        // Leaves additive blending in place for whatever draws next.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
    }

    /**
     * Replaces the previous texture with a new name and uploads bgBitmap on every call. With no
     * bitmap it returns early, and textures[1] keeps its previous name.
     */
    private fun loadGLTexture(gl: GL10) {
        val bitmap = bgBitmap ?: return

        // loading texture
        gl.glDeleteTextures(1, textures, 1)
        gl.glGenTextures(1, textures, 1)

        // ...and bind it to our array
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1])

        // create nearest filtered texture
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
            GL10.GL_NEAREST.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
            GL10.GL_LINEAR.toFloat()
        )

        // Different possible texture parameters, e.g. GL10.GL_CLAMP_TO_EDGE
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT.toFloat())

        // use Android GLUtils to specify a two-dimensional texture image from our bitmap
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0)
    }

    /**
     * Steps from -width in 2 * beamHeight increments to the first grid line at or past x, then
     * adds beamHeight, so a head of half-size beamHeight fills exactly one cell. The result falls
     * in [x + beamHeight, x + 3 * beamHeight). Example with width 100, beamHeight 16 and x -68:
     * -100 steps to -68 and stops, giving -52.
     */
    private fun roundToGridHorz(x: Int): Int {
        var scaledX = -surfaceSize!!.x
        while (scaledX < x) {
            scaledX += (beamHeight * 2).toFloat()
        }


        return (scaledX + beamHeight).toInt()
    }

    /**
     * The vertical counterpart, stepping from -height. Example with height 200, beamHeight 16 and
     * y 104: stops at 120 and returns 136.
     */
    private fun roundToGridVert(y: Int): Int {
        var scaledY = -surfaceSize!!.y
        while (scaledY < y) {
            scaledY += (beamHeight * 2).toFloat()
        }


        return (scaledY + beamHeight).toInt()
    }

    /**
     * Needs onSurfaceChanged to have run first. Draws the background, then three downward beams
     * (red, blue, green) at fixed multiples of beamHeight from the left edge, each position
     * snapped by the grid helpers.
     */
    fun draw(gl: GL10) {
        drawBackground(gl)
        drawParticles(
            gl,
            roundToGridHorz((-surfaceSize!!.x + beamHeight * 2).toInt()),
            roundToGridVert((surfaceSize!!.y - beamHeight * 6).toInt()),
            3,
            floatArrayOf(1f, 0f, 0f, 1f)
        )
        drawParticles(
            gl,
            roundToGridHorz((-surfaceSize!!.x + beamHeight * 10).toInt()),
            roundToGridVert(0),
            3,
            floatArrayOf(0f, 0f, 1f, 1f)
        )
        drawParticles(
            gl,
            roundToGridHorz((-surfaceSize!!.x + beamHeight * 6).toInt()),
            roundToGridVert((-surfaceSize!!.y + beamHeight * 6).toInt()),
            3,
            floatArrayOf(0f, 1f, 0f, 1f)
        )
    }

    /**
     * Maps each coordinate by its sign alone, so repeated calls rescale the arrays to the current
     * beamHeight. A call with beamHeight 0 would set every value to 0, and later calls could not
     * recover the shape.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        surfaceSize = PointF(width.toFloat(), height.toFloat())
        for (i in vertices.indices) {
            if (vertices[i] > 0) {
                vertices[i] = beamHeight.toFloat()
            } else if (vertices[i] < 0) {
                vertices[i] = -beamHeight.toFloat()
            } else {
                vertices[i] = 0f
            }
        }
        for (i in verticesTails.indices) {
            if (verticesTails[i] > 0) {
                verticesTails[i] = beamHeight.toFloat()
            } else if (verticesTails[i] < 0) {
                verticesTails[i] = -beamHeight.toFloat()
            } else {
                verticesTails[i] = 0f
            }
        }
        verticesTails[6] = (beamHeight * tails).toFloat()
        verticesTails[9] = (beamHeight * tails).toFloat()
        for (i in verticesHead.indices) {
            if (verticesHead[i] > 0) {
                verticesHead[i] = (beamHeight * 4).toFloat()
            } else if (verticesHead[i] < 0) {
                verticesHead[i] = (-beamHeight * 4).toFloat()
            } else {
                verticesHead[i] = 0f
            }
        }
        // Texture coordinates reach size / beamHeight, and GL_REPEAT is set. The bitmap therefore
        // repeats once per 2 * beamHeight units in each direction across the 2 * width by 2 *
        // height quad.
        textureBG = floatArrayOf(
            0f,
            0f,  //
            0f,
            surfaceSize!!.y / beamHeight,  //
            surfaceSize!!.x / beamHeight,
            surfaceSize!!.y / beamHeight,  //
            surfaceSize!!.x / beamHeight,
            0f
        )

        // Spans x 0..2*width and y -height..height.
        verticesBG =floatArrayOf(
            0f,
            surfaceSize!!.y,
            0.0f,
            0f,
            -surfaceSize!!.y,
            0.0f,
            2 * surfaceSize!!.x,
            -surfaceSize!!.y,
            0.0f,
            2 * surfaceSize!!.x,
            surfaceSize!!.y,
            0.0f
        )


        // All buffers are rebuilt on each surface change. drawParticles later overwrites the tail
        // vertex buffer and the colour buffers in place, which depends on their sizes matching
        // these arrays.
        vertexBuffer = createFloatBuffer(vertices.size)
        vertexBuffer!!.put(vertices)
        vertexBuffer!!.position(0)
        vertexTailBuffer = createFloatBuffer(verticesTails.size)
        vertexTailBuffer!!.put(verticesTails)
        vertexTailBuffer!!.position(0)
        vertexHeadBuffer = createFloatBuffer(verticesHead.size)
        vertexHeadBuffer!!.put(verticesHead)
        vertexHeadBuffer!!.position(0)
        vertexBGBuffer = createFloatBuffer(verticesBG.size)
        vertexBGBuffer!!.put(verticesBG)
        vertexBGBuffer!!.position(0)
        textureBGBuffer = createFloatBuffer(textureBG.size)
        textureBGBuffer!!.put(textureBG)
        textureBGBuffer!!.position(0)
        indexBuffer = createShortBuffer(indices.size)
        indexBuffer!!.put(indices)
        indexBuffer!!.position(0)
        indexHeadBuffer = createShortBuffer(indicesHead.size)
        indexHeadBuffer!!.put(indicesHead)
        indexHeadBuffer!!.position(0)
        colorBuffer = createFloatBuffer(colors.size)
        colorBuffer!!.put(colors)
        colorBuffer!!.position(0)
        colorHeadBuffer = createFloatBuffer(colorsHead.size)
        colorHeadBuffer!!.put(colorsHead)
        colorHeadBuffer!!.position(0)
    }

    /**
     * loadGLTexture reads this on every frame, so a new bitmap shows on the next draw.
     */
    fun setBGBitmap(b: Bitmap?) {
        bgBitmap = b
    }
}
