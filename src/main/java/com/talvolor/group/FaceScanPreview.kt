/*
 * Shows a camera surface under a face-guide overlay, both sized to the pair ScanGeometry.fit
 * returns for this view's size and the frame size from frameSize, and centred on a dark
 * background. The overlay dims everything outside an oval, outlines the oval and draws a progress
 * arc around it, which is redrawn each time progress is set.
 */
package com.talvolor.group

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import kotlin.math.max

class FaceScanPreview(context: Context) : FrameLayout(context) {
    val surface = SurfaceView(context)
    private val guide = Guide(context)
    private var frameWidth = 480
    private var frameHeight = 640

    init {
        setBackgroundColor(Color.rgb(24, 34, 27))
        addView(surface)
        addView(guide)
    }

    /**
     * Asks for a new measure pass so the children are resized for the new frame dimensions.
     */
    fun frameSize(w: Int, h: Int) { frameWidth = w; frameHeight = h; requestLayout() }
    /**
     * Values outside 0..100 are clamped, so 150 draws a full ring and -5 draws no arc.
     */
    fun progress(value: Int) { guide.progress = value.coerceIn(0, 100); guide.invalidate() }

    override fun onMeasure(ws: Int, hs: Int) {
        val w = MeasureSpec.getSize(ws); val h = MeasureSpec.getSize(hs)
        setMeasuredDimension(w, h)
        // Zero sizes are raised to 1 before fitting, and both children get the same exact size;
        // any space they leave shows the background.
        val size = ScanGeometry.fit(max(1, w), max(1, h), frameWidth, frameHeight)
        for (i in 0 until childCount) getChildAt(i).measure(
            MeasureSpec.makeMeasureSpec(size.first, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(size.second, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Centres each child; a 1080-wide view with a 900-wide child gives x = 90.
            val x = (width - child.measuredWidth) / 2
            val y = (height - child.measuredHeight) / 2
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }

    private class Guide(context: Context) : View(context) {
        var progress = 0; private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val density = resources.displayMetrics.density
            val ovalW = width * .55f; val ovalH = height * .56f
            val oval = RectF(width * .5f - ovalW / 2, height * .45f - ovalH / 2,
                width * .5f + ovalW / 2, height * .45f + ovalH / 2)
            // Even-odd fill leaves the oval unpainted, since the rectangle and the oval both cover
            // it, so only the area outside is dimmed; a 400x600 view gives a 220x336 oval centred
            // at (200, 270).
            val mask = Path().apply { fillType = Path.FillType.EVEN_ODD; addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW); addOval(oval, Path.Direction.CW) }
            paint.style = Paint.Style.FILL; paint.color = Color.argb(105, 10, 20, 13); canvas.drawPath(mask, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * density; paint.color = Color.argb(190, 255, 255, 255); canvas.drawOval(oval, paint)
            if (progress > 0) {
                paint.strokeWidth = 4 * density; paint.strokeCap = Paint.Cap.ROUND; paint.color = Color.rgb(208, 230, 44)
                // The sweep starts at the top (-90 degrees) and runs clockwise; progress 25 gives
                // a 90 degree arc.
                canvas.drawArc(oval, -90f, 360f * progress / 100f, false, paint)
            }
        }
    }
}
