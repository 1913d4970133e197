/*
 * Turns raw touch events into taps for the renderer: the down position of each pointer id is
 * stored, and when that pointer lifts, its end position, id and distance moved on each axis are
 * passed to NexusRenderer.touched. Only pointer ids below maxTouches are tracked, and a cancel
 * moves the stored positions far off-screen.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.view.MotionEvent
import android.view.View
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer

class RendererTouchListener(private val renderer: NexusRenderer) : View.OnTouchListener {
    private val maxTouches = 10
    private val mTouchX = FloatArray(maxTouches)
    private val mTouchY = FloatArray(maxTouches)

    override fun onTouch(view: View?, e: MotionEvent): Boolean {
        val action = e.action
        when (action and MotionEvent.ACTION_MASK) {

            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // The pointer index sits in the action's upper bits, e.g. action 0x0105 (pointer
                // down at index 1) gives (0x0105 and 0xff00) shr 8 = 1.
                val pointerIndex = e.action and MotionEvent.ACTION_POINTER_ID_MASK shr
                        MotionEvent.ACTION_POINTER_ID_SHIFT
                val pointerId = e.getPointerId(pointerIndex)

                // Ids of 10 or above are ignored, since the arrays hold only maxTouches slots.
                if (pointerId < maxTouches) {
                    mTouchX[pointerId] = e.getX(pointerIndex)
                    mTouchY[pointerId] = e.getY(pointerIndex)
                }

                // Returning true for the down claims the gesture, so the up events for that
                // pointer are also delivered to this listener.
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = e.action and MotionEvent.ACTION_POINTER_ID_MASK shr
                        MotionEvent.ACTION_POINTER_ID_SHIFT
                val pointerId = e.getPointerId(pointerIndex)
                if (pointerId < maxTouches) {
                    // Distances are absolute per axis, e.g. down at (100, 200) and up at (130,
                    // 180) gives 30 and 20.
                    val distanceX = Math.abs(mTouchX[pointerId] - e.getX(pointerIndex))
                    val distanceY = Math.abs(mTouchY[pointerId] - e.getY(pointerIndex))
                    renderer.touched(
                            e.getX(pointerIndex),
                            e.getY(pointerIndex),
                            pointerId,
                            distanceX,
                            distanceY
                    )
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                val pointerIndex = e.action and MotionEvent.ACTION_POINTER_ID_MASK shr
                        MotionEvent.ACTION_POINTER_ID_SHIFT
                val pointerId = e.getPointerId(pointerIndex)
                if (pointerId < maxTouches) {
                    // -1000 puts the stored start far off-screen, so an up without a fresh down
                    // reports a large distance.
                    mTouchX[pointerId] = -1000f
                    mTouchY[pointerId] = -1000f
                }
            }

        }
        // Up and cancel events fall through to here and are not reported as consumed.
        return false
    }
}
