/*
 * Allocates direct, native-order float and short buffers, sizing the bytes from element counts.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

fun createFloatBuffer(capacity: Int): FloatBuffer =
    ByteBuffer.allocateDirect(4 * capacity).run {
        // The order is set before taking the view, which keeps it; capacity 3 gives 12 bytes.
        order(ByteOrder.nativeOrder())
        asFloatBuffer()
    }

fun createShortBuffer(capacity: Int): ShortBuffer =
    ByteBuffer.allocateDirect(2 * capacity).run {
        order(ByteOrder.nativeOrder())
        asShortBuffer()
    }
