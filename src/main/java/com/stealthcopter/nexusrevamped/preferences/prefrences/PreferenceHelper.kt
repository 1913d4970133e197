/*
 * Draws preview images into a preference's image view. createWidgetColors paints one to eight
 * colours as a four-by-two grid into a new bitmap. createWidgetResource shows the texture for a
 * background, tiled when it is smaller than the view. Both clear the image tint and make the view
 * visible when they draw, and both return early, leaving the view unchanged, for inputs they don't
 * map. The view must already be laid out, since its width and height size the bitmap and decide
 * the tiling.
 */
package com.stealthcopter.nexusrevamped.preferences.prefrences

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.settings.Settings

import timber.log.Timber

/**
 * Create the widget colours based on a list of rgb colours. The image view must be laid out
 * before calling this function.
 *
 * @param imageView Image view to draw the colours into
 * @param colorsIn List of integers of rgb colours (1 to 8 entries, otherwise nothing is drawn)
 */
fun createWidgetColors(imageView: ImageView, colorsIn: List<Int>) {
    val w = imageView.width
    val h = imageView.height

    // Expands the input to exactly eight cells by repeating later colours: five colours a,b,c,d,e
    // give a,b,c,c on the top row and d,d,e,e below, while two give a,a,b,b on both rows; an empty
    // list or more than eight returns without drawing.
    val drawableColors: List<Int> = when (colorsIn.size) {
        1 -> List(8) { colorsIn[0] }
        2 -> listOf(colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1],
                colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1])
        3 -> listOf(colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1],
                colorsIn[2], colorsIn[2], colorsIn[2], colorsIn[2])
        4 -> listOf(colorsIn[0], colorsIn[0], colorsIn[1], colorsIn[1],
                colorsIn[2], colorsIn[2], colorsIn[3], colorsIn[3])
        5 -> listOf(colorsIn[0], colorsIn[1], colorsIn[2], colorsIn[2],
                colorsIn[3], colorsIn[3], colorsIn[4], colorsIn[4])
        6 -> listOf(colorsIn[0], colorsIn[1], colorsIn[2], colorsIn[3],
                colorsIn[4], colorsIn[4], colorsIn[5], colorsIn[5])
        7 -> listOf(colorsIn[0], colorsIn[1], colorsIn[2], colorsIn[3],
                colorsIn[4], colorsIn[5], colorsIn[6], colorsIn[6])
        8 -> listOf(colorsIn[0], colorsIn[1], colorsIn[2], colorsIn[3],
                colorsIn[4], colorsIn[5], colorsIn[6], colorsIn[7])
        else -> return
    }

    // A zero width or height only logs, and the view keeps whatever it showed before.
    if (w != 0 && h != 0) {
        // Integer division can leave edge pixels unpainted: for w = 101 and h = 101, each cell is
        // 25 by 50, so the last column and last row stay transparent.
        val wSegment = w / 4
        val hSegment = h / 2

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()

        // Add 8 colour values to the image
        for (j in 0..1) {
            for (i in 0..3) {

                // Break out of loop if there are no more colors to add
                if (j * 4 + i >= drawableColors.size) break

                // Cells fill row by row, so index 5 is the second cell of the bottom row.
                paint.color = drawableColors[j * 4 + i]
                canvas.drawRect((i * wSegment).toFloat(), (j * hSegment).toFloat(),
                        ((i + 1) * wSegment).toFloat(), ((j + 1) * hSegment).toFloat(), paint)
            }
        }

        // Clears any tint so the drawn colours appear as given.
        imageView.imageTintList = null
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
    } else {
        Timber.e( "Imageview is 0,0")
    }

}

/**
 * Maps each listed background to its drawable; any other background returns with the view
 * untouched.
 */
fun createWidgetResource(imageView: ImageView, bg: Settings.Companion.Background) {
    val res =
            when (bg) {
                Settings.Companion.Background.BG_NEXUS -> R.drawable.texture_nexus
                Settings.Companion.Background.BG_NEXUS_DARK -> R.drawable.texture_nexus_dark
                Settings.Companion.Background.BG_NEXUS_WHITE -> R.drawable.texture_nexus_white
                Settings.Companion.Background.BG_GRID -> R.drawable.texture_grid
                Settings.Companion.Background.BG_HONEYCOMB -> R.drawable.texture_honeycomb
                Settings.Companion.Background.BG_CARBON_FIBRE -> R.drawable.texture_carbonfibre
                Settings.Companion.Background.BG_BRUSHED_METAL -> R.drawable.metal7
                Settings.Companion.Background.BG_BOOT -> R.drawable.texture_boot
                Settings.Companion.Background.BG_GOO -> R.drawable.texture_goo
                Settings.Companion.Background.BG_CAMO -> R.drawable.texture_camo
                Settings.Companion.Background.BG_GOO2 -> R.drawable.texture_goo2
                Settings.Companion.Background.BG_SQUARES -> R.drawable.texture_squares
                else -> {
                    return
                }
            }

    // Use bitmap drawable to allow tiling of drawables
    val drawable = ContextCompat.getDrawable(imageView.context, res) as BitmapDrawable

    // Small drawable - use tiling
    if (drawable.bitmap.width < imageView.width || drawable.bitmap.height < imageView.height) {
        // Tiling on both axes fills the view from the background, and the foreground image is
        // cleared so it does not cover the tiles.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        imageView.background = drawable
        imageView.setImageDrawable(null)
    } else { // Large drawable
        // A texture at least as large as the view on both axes becomes the image itself; this
        // branch leaves the view's background as it was.
        imageView.setImageDrawable(drawable)
    }

    // Clears any tint so the texture shows in its own colours.
    imageView.imageTintList = null
    imageView.visibility = View.VISIBLE

}
