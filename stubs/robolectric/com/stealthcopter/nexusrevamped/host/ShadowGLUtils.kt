// Stand-in for GLUtils' texture upload to the GPU, which Robolectric lacks: each bitmap that would
// be uploaded is kept, in order, for tests to read. Registered in robolectric.properties.
package com.stealthcopter.nexusrevamped.host

import android.graphics.Bitmap
import android.opengl.GLUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GLUtils::class)
class ShadowGLUtils {
    companion object {
        val uploaded = mutableListOf<Bitmap>()

        @JvmStatic
        @Implementation
        fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
            uploaded.add(bitmap.copy(Bitmap.Config.ARGB_8888, false))
        }

        @JvmStatic
        @Resetter
        fun reset() = uploaded.clear()
    }
}
