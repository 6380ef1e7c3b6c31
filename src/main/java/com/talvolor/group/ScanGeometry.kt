package com.talvolor.group

import android.graphics.Rect

object ScanGeometry {
    /** The largest size with the frame's aspect ratio that fits inside w × h. */
    fun fit(w: Int, h: Int, frameWidth: Int, frameHeight: Int): Pair<Int, Int> =
        if (w.toLong() * frameHeight <= h.toLong() * frameWidth) w to (w.toLong() * frameHeight / frameWidth).toInt()
        else (h.toLong() * frameWidth / frameHeight).toInt() to h

    /** The face box grown by a quarter of its size on every side, clamped inside the image. */
    fun identityCrop(imageWidth: Int, imageHeight: Int, left: Int, top: Int, right: Int, bottom: Int): Rect {
        val dx = (right - left) / 4; val dy = (bottom - top) / 4
        return Rect(maxOf(0, left - dx), maxOf(0, top - dy), minOf(imageWidth, right + dx), minOf(imageHeight, bottom + dy))
    }
}
