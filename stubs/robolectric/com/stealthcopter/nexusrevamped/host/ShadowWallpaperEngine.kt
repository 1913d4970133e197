// Stand-in for the system's wallpaper host, which Robolectric lacks: nothing attaches an engine
// there, so Engine.isPreview() has no host to ask. The host's answer is set here instead.
// Registered in robolectric.properties.
package com.stealthcopter.nexusrevamped.host

import android.service.wallpaper.WallpaperService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WallpaperService.Engine::class)
class ShadowWallpaperEngine {
    var preview = false

    @Implementation
    protected fun isPreview() = preview
}
