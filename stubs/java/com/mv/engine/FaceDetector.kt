// Stand-in for the native face engine com.mv.engine, which no registry serves: it has no model and
// takes each connected bright region (luma >= 128) of the upright NV21 frame that covers at least
// 1% of it as one face.
package com.mv.engine

import android.content.res.AssetManager

class FaceDetector {
    fun loadModel(assets: AssetManager): Int = 0
    fun destroy() = Unit

    fun detect(nv21: ByteArray, width: Int, height: Int, orientation: Int): List<FaceBox> {
        val frame = UprightLuma(nv21, width, height, orientation)
        val seen = BooleanArray(frame.width * frame.height)
        val stack = IntArray(seen.size)
        val faces = ArrayList<FaceBox>()
        for (start in seen.indices) {
            if (seen[start] || !frame.bright(start)) continue
            var size = 0; var count = 0
            var left = frame.width; var top = frame.height; var right = -1; var bottom = -1
            seen[start] = true; stack[size++] = start
            while (size > 0) {
                val at = stack[--size]; count++
                val x = at % frame.width; val y = at / frame.width
                left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y)
                for (next in intArrayOf(if (x > 0) at - 1 else -1, if (x < frame.width - 1) at + 1 else -1,
                        if (y > 0) at - frame.width else -1, if (y < frame.height - 1) at + frame.width else -1)) {
                    if (next >= 0 && !seen[next] && frame.bright(next)) { seen[next] = true; stack[size++] = next }
                }
            }
            if (count * 100 >= seen.size) faces += FaceBox(left, top, right, bottom)
        }
        return faces
    }
}

/** The luma plane of an NV21 frame turned upright by its EXIF orientation (1, 3, 6 or 8). */
internal class UprightLuma(private val nv21: ByteArray, private val sourceWidth: Int, private val sourceHeight: Int, private val orientation: Int) {
    val width = if (orientation == 6 || orientation == 8) sourceHeight else sourceWidth
    val height = if (orientation == 6 || orientation == 8) sourceWidth else sourceHeight

    fun luma(x: Int, y: Int): Int {
        val (sx, sy) = when (orientation) {
            3 -> sourceWidth - 1 - x to sourceHeight - 1 - y
            6 -> y to sourceHeight - 1 - x
            8 -> sourceWidth - 1 - y to x
            else -> x to y
        }
        return nv21[sy * sourceWidth + sx].toInt() and 0xff
    }

    fun bright(index: Int) = luma(index % width, index / width) >= 128
}
