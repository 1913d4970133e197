/*
 * Bitmap utilities for the wallpaper: making a decoded bitmap mutable, copying a picked PNG or
 * JPEG into the background image file, building texture coordinates for a surface, choosing a
 * decode scale and padding a bitmap to power-of-two sides. The methods share no state.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import com.stealthcopter.nexusrevamped.settings.getBackgroundImage
import com.stealthcopter.nexusrevamped.toastMessage
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import timber.log.Timber

object BitmapHelper {

    /**
     * With recycle false this returns a mutable ARGB_8888 copy and leaves imgIn alone; with
     * recycle true the pixels pass through a memory-mapped temporary file so the source can be
     * freed before the new bitmap is allocated, and on an IO failure the value in result is
     * returned.
     */
    fun convertToMutable(context: Context, imgIn: Bitmap, recycle: Boolean): Bitmap {

        if (!recycle) {
            // Without recycling, the built in copy function is enough
            return imgIn.copy(
                    Bitmap.Config.ARGB_8888,
                    true)
        }

        var result = imgIn
        try {
            val file = File("${context.filesDir}${File.separator}temp2.tmp")
            val randomAccessFile = RandomAccessFile(file, "rw")

            val width = imgIn.width
            val height = imgIn.height
            val bitmapConfig = imgIn.config

            // Setup the random access file channel
            val channel = randomAccessFile.channel
            // The mapping holds exactly one copy of the pixels, e.g. a 100x50 ARGB_8888 bitmap has
            // 400 row bytes, so 400 * 50 = 20000 bytes.
            val map = channel.map(
                    FileChannel.MapMode.READ_WRITE,
                    0,
                    imgIn.rowBytes.toLong() * height.toLong()
            )
            imgIn.copyPixelsToBuffer(map)

            // Recycle the bitmap, and trigger a system GC to force this memory to be cleared up
            imgIn.recycle()
            System.gc()

            // Create the new bitmap and copy the pixels back into it
            result = Bitmap.createBitmap(width, height, bitmapConfig!!)
            // copyPixelsToBuffer advanced the buffer position to the end; without rewinding,
            // copyPixelsFromBuffer would start reading past the stored pixels.
            map.position(0)
            result.copyPixelsFromBuffer(map)

            // Cleanup the random access file channel
            channel.close()
            randomAccessFile.close()

            // Delete the temporary file
            file.delete()
            return result
        } catch (e: FileNotFoundException) {
            Timber.e(e, "FILENOTFOUND")
            e.printStackTrace()
        } catch (e: IOException) {
            Timber.e(e, "IO")
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns the stored file's path, or null when the intent or its data is null, the image is
     * neither PNG nor JPEG or a stream cannot be opened.
     */
    fun copyImageToStorage(context: Context, data: Intent?): String? {
        var path: String? = null
        val uri = data?.data ?: return path

        val type = context.contentResolver?.getType(uri)

        // A null MIME type from the resolver also fails this check and is rejected with the toast.
        if (type != "image/png" && type != "image/jpeg") {
            toastMessage(context, "Unsupported Image Selected!")
            return path
        }

        // Copy the data to the background image location
        val inputStream: InputStream?
        try {
            inputStream = context.contentResolver?.openInputStream(uri)
            val file = getBackgroundImage()
            // FileOutputStream replaces any earlier content of the background file, so only the
            // latest pick is kept.
            val output = FileOutputStream(file)
            inputStream?.copyTo(output)
            inputStream?.close()
            output.close()

            // Set the background path
            path = file.path
        } catch (e: FileNotFoundException) {
        }

        return path
    }

    /**
     * Returns four (u, v) pairs: (0, 0), (0, v), (u, v) and (u, 0). For example, a 1080x1920
     * surface, a 512x512 bitmap and scale 2 give v = 1920 / 1024 = 1.875 and u = 2160 / 1024 ≈
     * 2.11.
     */
    fun createTextureBG(
            bitmap: Bitmap,
            scale: Float,
            surfaceSize: PointF
    ): FloatArray {
        return floatArrayOf(
                0.0f,
                0.0f,
                0.0f,
                surfaceSize.y / (bitmap.height * scale),
                surfaceSize.x * 2f / (bitmap.width * scale),
                surfaceSize.y / (bitmap.height * scale),
                surfaceSize.x * 2f / (bitmap.width * scale),
                0.0f
        )
    }

    /**
     * size is the longer surface side; while both halves of the image stay at least that large,
     * the image is halved and scale goes up by one. For example, 8000x6000 against a 1080x1920
     * surface halves once to 4000x3000, then stops at 1500 < 1920, returning 2.
     */
    fun findScale(options: BitmapFactory.Options, surfaceSize: PointF): Int {
        var width = options.outWidth
        var height = options.outHeight
        val size = max(surfaceSize.y, surfaceSize.x).toInt()
        var scale = 1
        while (true) {
            if (width / 2 < size) break
            if (height / 2 < size) break
            width /= 2
            height /= 2
            scale++
        }
        return if (scale > 1)
            scale
        else
            1
    }

    fun loadBitmap(context: Context, drawable: Int): Bitmap {
        return BitmapFactory.decodeResource(context.resources, drawable)
    }

    /**
     * Each side is rounded up to the next power of two and a side that already is one keeps its
     * length: 600 x 512 becomes 1024 x 512. Passing false selects unfiltered sampling.
     */
    fun scaleBitmap(bitmap: Bitmap?): Bitmap? {

        bitmap ?: return null

        // A non-zero fractional part of log2(width) means the width is not a power of two.
        val width = if ((ln(bitmap.width.toDouble()) / ln(2.0) - floor(
                        ln(bitmap.width.toDouble()) / ln(2.0)) != 0.0)) {
            2.0.pow(ceil(ln(bitmap.width.toDouble()) / ln(2.0))).toInt()
        } else {
            bitmap.width
        }


        val height = if ((ln(bitmap.height.toDouble()) / ln(2.0) - floor(
                        ln(bitmap.height.toDouble()) / ln(2.0)) != 0.0)) {
            2.0.pow(ceil(ln(bitmap.height.toDouble()) / ln(2.0))).toInt()
        } else {
            bitmap.height
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, false)
    }
}
