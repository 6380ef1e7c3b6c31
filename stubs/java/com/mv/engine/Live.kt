// Stand-in for the native face engine com.mv.engine, which no registry serves: it has no model and
// scores liveness as the share of bright luma (>= 128) inside the face box of the upright frame.
package com.mv.engine

import android.content.res.AssetManager

class Live {
    fun loadModel(assets: AssetManager): Int = 0
    fun destroy() = Unit

    fun detect(nv21: ByteArray, width: Int, height: Int, orientation: Int, box: FaceBox): Float {
        val frame = UprightLuma(nv21, width, height, orientation)
        var bright = 0; var all = 0
        for (y in maxOf(0, box.top)..minOf(frame.height - 1, box.bottom)) {
            for (x in maxOf(0, box.left)..minOf(frame.width - 1, box.right)) {
                all++
                if (frame.luma(x, y) >= 128) bright++
            }
        }
        return if (all == 0) 0f else bright.toFloat() / all
    }
}
