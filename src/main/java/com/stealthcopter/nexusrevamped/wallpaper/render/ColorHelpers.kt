/*
 * Converts packed ARGB colour ints into normalised RGBA floats, and builds RGB inverses.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

import android.graphics.Color

fun color2float(col: Int): FloatArray {
    val rgb = FloatArray(4)
    rgb[0] = Color.red(col) / 255f
    rgb[1] = Color.green(col) / 255f
    rgb[2] = Color.blue(col) / 255f
    rgb[3] = Color.alpha(col) / 255f
    return rgb
}

fun invertColor(col: Int): Int {
    // Alpha is dropped, so the result is always fully opaque.
    return Color.rgb(255 - Color.red(col), 255 - Color.green(col), 255 - Color.blue(col))
}
