/*
 * Moves a particle along one axis: velocity is speed times the direction's xdir and ydir entries,
 * and tick adds velocity times t to the position.
 */
package com.stealthcopter.nexusrevamped.wallpaper.render

class Particle(
    var x: Float,
    var y: Float,
    val color: Int,
    val direction: Direction,
    speed: Int,
    val scale: Float
) {
    private var xVel: Int = xdir[direction.ordinal] * speed
    private var yVel: Int = ydir[direction.ordinal] * speed

    var dead = false

    companion object {
        /**
         * Indexed by Direction ordinal, so UP gives (0, -1).
         */
        val xdir = intArrayOf(-1, 0, 1, 0)
        val ydir = intArrayOf(0, -1, 0, 1)

        enum class Direction {
            LEFT, UP, RIGHT, DOWN
        }
    }

    fun tick(t: Float) {
        y += yVel * t
        x += xVel * t
    }
}
