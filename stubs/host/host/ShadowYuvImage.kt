// Stand-in for the device's JPEG encoder behind YuvImage.compressToJpeg, which writes nothing
// under Robolectric: the NV21 frame is turned into ARGB pixels and compressed as a Bitmap.
package host

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject private lateinit var real: YuvImage

    @Implementation
    protected fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // The frame is read as NV21 with rows exactly width bytes long, unlike the platform
        // encoder, which also takes YUY2 and uses the image's strides.
        val data = real.yuvData; val width = real.width; val frame = width * real.height
        val pixels = IntArray(rectangle.width() * rectangle.height()) {
            val x = rectangle.left + it % rectangle.width(); val y = rectangle.top + it / rectangle.width()
            val luma = data[y * width + x].toInt() and 0xff
            val chroma = frame + (y / 2) * width + (x / 2) * 2
            val v = (data[chroma].toInt() and 0xff) - 128; val u = (data[chroma + 1].toInt() and 0xff) - 128
            Color.rgb((luma + 1.402 * v).toInt().coerceIn(0, 255), (luma - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255),
                (luma + 1.772 * u).toInt().coerceIn(0, 255))
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
