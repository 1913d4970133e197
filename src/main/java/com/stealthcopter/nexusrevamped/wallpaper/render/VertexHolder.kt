/*
 * Builds and keeps the geometry and colour data for a beam: a head quad, a tail quad stretched
 * along x, a five-vertex glow fan and a background quad, with a buffer for each array. The init
 * block creates every buffer sized to its array. initialise then scales the unit shapes by a beam
 * height taken from the surface and copies the arrays into the buffers, so it must run before the
 * buffers hold real coordinates. After that, setColors, setGlowColors, resetGlow and
 * resetColorBuff each edit an array and rewrite its buffer, and the getters hand the live objects
 * to callers.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

import android.graphics.PointF
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.concurrent.CopyOnWriteArrayList

// holds vertices, indices, texture coordinates and colours with their buffers
class VertexHolder {
    private var vertexHeadBuffer: FloatBuffer
    /**
     * Unit quad corners in x,y,z order: top-left, bottom-left, bottom-right, top-right. Only the
     * signs matter, since initialise replaces each nonzero entry with plus or minus beamHeight.
     */
    private var verticesHead = floatArrayOf(
        -1f, 1f, 0f,
        -1f, -1f, 0f,
        1f, -1f, 0f,
        1f, 1f, 0f
    )
    private var vertexTailBuffer: FloatBuffer
    /**
     * The right-hand x entries at indices 6 and 9 start at 4, but initialise overwrites them with
     * beamHeight times the tail count, so the tail extends rightward from the head's left edge.
     */
    private var verticesTails = floatArrayOf(
        -1f, 1f, 0f,
        -1f, -1f, 0f,
        4f, -1f, 0f,
        4f, 1f, 0f
    )
    private var vertexGlowBuffer: FloatBuffer
    /**
     * Four corners plus a centre vertex at index 4 that stays at the origin; the glow index list
     * fans around it.
     */
    private var verticesGlow = floatArrayOf(
        -1f, 1f, 0f,
        -1f, -1f, 0f,
        1f, -1f, 0f,
        1f, 1f, 0f,

        0f, 0f, 0f
    )
    /**
     * The glow's corner signs, kept apart so that a glow size of 0 does not lose them.
     */
    private val glowSigns = verticesGlow.copyOf()

    var verticesBG = floatArrayOf(
        -1f, 1f, 0f,
        -1f, -1f, 0f,
        1f, -1f, 0f,
        1f, 1f, 0f
    )
    private var vertexBGBuffer: FloatBuffer

    private var indexBuffer: ShortBuffer
    /**
     * Two triangles, 0-1-2 and 0-2-3, cover the four-corner quad.
     */
    private var indices = shortArrayOf(0, 1, 2, 0, 2, 3)

    private var indexGlowBuffer: ShortBuffer
    /**
     * Four triangles, each joining two neighbouring corners to the centre vertex 4.
     */
    private var indicesGlow = shortArrayOf(0, 1, 4, 1, 2, 4, 2, 3, 4, 0, 3, 4)


    private var textureFPSBuffer: FloatBuffer
    private val textures = IntArray(3)
    private var textureFPS = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)

    var textureBG = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)
    private var textureBGBuffer: FloatBuffer

    // RGBA values between 0-1
    var bgColor = floatArrayOf(0f, 0f, 0f, 0f) // rgba
    /**
     * A copy-on-write list, so iteration works on a fixed snapshot even if entries are replaced
     * meanwhile.
     */
    var partColor: CopyOnWriteArrayList<FloatArray> = CopyOnWriteArrayList(
        arrayOf(
            floatArrayOf(1f, 0f, 0f, 1f),
            floatArrayOf(0f, 1f, 0f, 1f),
            floatArrayOf(0f, 0f, 1f, 1f),
            floatArrayOf(1f, 0f, 1f, 1f)
        ).toList()
    )
    private var colorBuffer: FloatBuffer
    /**
     * One RGBA per quad corner. setColors writes alpha only for corners 0 and 1, so the right-hand
     * corners keep alpha 0.
     */
    private var colors = floatArrayOf(
        1f, 0f, 0f, 1f,
        1f, 0f, 0f, 1f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    )
    private var colorGlowBuffer: FloatBuffer
    /**
     * Corner alphas are never written and stay 0; setGlowColors sets only the centre alpha at
     * index 19.
     */
    private var colorsGlow = floatArrayOf(
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 1f, // middle
    )

    private var beamHeight = 0f

    init {
        vertexHeadBuffer = createFloatBuffer(verticesHead.size)
        vertexTailBuffer = createFloatBuffer(verticesTails.size)
        vertexGlowBuffer = createFloatBuffer(verticesGlow.size)
        indexBuffer = createShortBuffer(indices.size)
        textureFPSBuffer = createFloatBuffer(textureFPS.size)
        colorBuffer = createFloatBuffer(colors.size)

        indexGlowBuffer = createShortBuffer(indicesGlow.size)
        colorGlowBuffer = createFloatBuffer(colorsGlow.size)
        vertexBGBuffer = createFloatBuffer(verticesBG.size)
        textureBGBuffer = createFloatBuffer(textureBG.size)
    }

    fun initialise(surfaceSize: PointF, scale: Float, tails: Int, glowSize: Float) {
        // Scale vertices to the beam height derived from the larger surface side
        beamHeight = scale * (if (surfaceSize.x > surfaceSize.y) surfaceSize.x else surfaceSize.y) / NexusRenderer.div

        // Signs are read from the array's own current values, so repeated calls rescale correctly
        // only while beamHeight stays nonzero.
        for (i in verticesHead.indices) {
            if (verticesHead[i] > 0) verticesHead[i] = beamHeight
            else if (verticesHead[i] < 0) verticesHead[i] = -beamHeight
            else verticesHead[i] = 0f
        }

        for (i in verticesTails.indices) {
            if (verticesTails[i] > 0) verticesTails[i] = beamHeight
            else if (verticesTails[i] < 0) verticesTails[i] = -beamHeight
            else verticesTails[i] = 0f
        }
        // With beamHeight 10 and tails 5, the right-side x values become 50 while the left stays
        // at -10, giving a tail 60 units long.
        verticesTails[6] = beamHeight * tails
        verticesTails[9] = beamHeight * tails

        for (i in verticesGlow.indices) {
            // Example: beamHeight 10 and glowSize 0.5 put the corners at plus or minus 20.
            if (glowSigns[i] > 0) verticesGlow[i] = beamHeight * 4 * glowSize
            else if (glowSigns[i] < 0) verticesGlow[i] = -beamHeight * 4 * glowSize
            else verticesGlow[i] = 0f
        }

        // put advances each buffer's position to its end. Rewinding to 0 lets readers start at the
        // first element and lets the next put overwrite from the start.
        vertexHeadBuffer.put(verticesHead)
        vertexHeadBuffer.position(0)

        vertexTailBuffer.put(verticesTails)
        vertexTailBuffer.position(0)

        vertexGlowBuffer.put(verticesGlow)
        vertexGlowBuffer.position(0)

        indexBuffer.put(indices)
        indexBuffer.position(0)

        indexGlowBuffer.put(indicesGlow)
        indexGlowBuffer.position(0)

        textureFPSBuffer.put(textureFPS)
        textureFPSBuffer.position(0)

        colorBuffer.put(colors)
        colorBuffer.position(0)

        colorGlowBuffer.put(colorsGlow)
        colorGlowBuffer.position(0)

    }

    /**
     * Recopies colors into its buffer, for when the array returned by getColors has been edited
     * directly.
     */
    fun resetColorBuff() {
        colorBuffer.put(colors)
        colorBuffer.position(0)
    }

    /**
     * Rebuilds only the glow corners from the current beamHeight, so a setBeamHeight call shows up
     * here but not in the head or tail until initialise runs again.
     */
    fun resetGlow(glowSize: Float) {
        for (i in verticesGlow.indices) {
            if (glowSigns[i] > 0) verticesGlow[i] = beamHeight * 4 * glowSize
            else if (glowSigns[i] < 0) verticesGlow[i] = -beamHeight * 4 * glowSize
            else verticesGlow[i] = 0f
        }
        vertexGlowBuffer.put(verticesGlow)
        vertexGlowBuffer.position(0)
    }

    fun getIndices(): ShortArray {
        return indices
    }

    fun getIndicesGlow(): ShortArray {
        return indicesGlow
    }

    /**
     * The getters return the live arrays and buffers rather than copies, so a caller's edits reach
     * this holder directly.
     */
    fun getVertexHeadBuffer(): FloatBuffer {
        return vertexHeadBuffer
    }

    fun getVertexTailBuffer(): FloatBuffer {
        return vertexTailBuffer
    }

    fun getVertexGlowBuffer(): FloatBuffer {
        return vertexGlowBuffer
    }

    fun getIndexBuffer(): ShortBuffer {
        return indexBuffer
    }

    fun getIndexGlowBuffer(): ShortBuffer {
        return indexGlowBuffer
    }

    fun getTextureFPSBuffer(): FloatBuffer {
        return textureFPSBuffer
    }

    fun getTextures(): IntArray {
        return textures
    }

    fun getColors(): FloatArray {
        return colors
    }

    fun getColorBuffer(): FloatBuffer {
        return colorBuffer
    }

    fun getColorGlowBuffer(): FloatBuffer {
        return colorGlowBuffer
    }

    fun getVertexBGBuffer(): FloatBuffer {
        return vertexBGBuffer
    }

    fun getTextureBGBuffer(): FloatBuffer {
        return textureBGBuffer
    }

    fun getBeamHeight(): Float {
        return beamHeight
    }

    /**
     * color needs at least three entries for RGB; any alpha it carries is ignored in favour of
     * saturationTail.
     */
    fun setColors(color: FloatArray, saturationTail: Float) {
        colors[0] = color[0]
        colors[4] = color[0]
        colors[8] = color[0]
        colors[12] = color[0]

        colors[1] = color[1]
        colors[5] = color[1]
        colors[9] = color[1]
        colors[13] = color[1]

        colors[2] = color[2]
        colors[6] = color[2]
        colors[10] = color[2]
        colors[14] = color[2]

        colors[3] = saturationTail
        colors[7] = saturationTail

        colorBuffer.put(colors)
        colorBuffer.position(0)
    }

    /**
     * RGB goes to all five glow vertices, while alpha goes only to the centre.
     */
    fun setGlowColors(color: FloatArray, alpha: Float) {
        colorsGlow[0] = color[0]
        colorsGlow[4] = color[0]
        colorsGlow[8] = color[0]
        colorsGlow[12] = color[0]
        colorsGlow[16] = color[0]

        colorsGlow[1] = color[1]
        colorsGlow[5] = color[1]
        colorsGlow[9] = color[1]
        colorsGlow[13] = color[1]
        colorsGlow[17] = color[1]

        colorsGlow[2] = color[2]
        colorsGlow[6] = color[2]
        colorsGlow[10] = color[2]
        colorsGlow[14] = color[2]
        colorsGlow[18] = color[2]

        colorsGlow[19] = alpha
        colorGlowBuffer.put(colorsGlow)
        colorGlowBuffer.position(0)
    }

    /**
     * Stores the value without touching any buffer.
     */
    fun setBeamHeight(beamHeight: Float) {
        this.beamHeight = beamHeight
    }
}
