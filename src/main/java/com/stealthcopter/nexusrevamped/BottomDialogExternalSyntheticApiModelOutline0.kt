package com.stealthcopter.nexusrevamped

import android.view.WindowManager

object BottomDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun setLayoutInDisplayCutoutMode(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int,
    ) {
        // Assigns the cutout mode directly, with no range check.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
