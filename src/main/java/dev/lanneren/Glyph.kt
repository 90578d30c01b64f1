/*
 * Draws small icons, picked by a string key, as a Drawable. Each icon is laid out on a 24 by 24
 * grid, which is stretched to the drawable's bounds. Two paints share the one colour given at
 * construction: stroke draws the outlines and fill draws the solid shapes. The poly helper turns
 * flat coordinate lists into line paths. The companion's view builds a square ImageView holding
 * one glyph, with a trailing gap set from its size.
 */
package dev.lanneren

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.cos
import kotlin.math.sin

class Glyph(private val kind: String, color: Int) : Drawable() {
    /**
     * The width is in grid units, so it scales with the bounds: at 72 px bounds the scale is 3 and
     * the line is drawn 6 px wide.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Fill is used for the solid shapes such as dots, the heart and the play triangle, and for the
     * bolt.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    /**
     * Pts holds x,y pairs and needs an even count of at least two. The first pair starts the path
     * and each later pair adds a straight segment. If close is true, a segment back to the first
     * point is added. Example: (5,12, 10,17, 19,7) draws the two-segment check mark.
     */
    private fun poly(canvas: Canvas, pts: FloatArray, close: Boolean = false, paint: Paint = stroke) {
        val path = Path()
        path.moveTo(pts[0], pts[1])
        var i = 2
        while (i < pts.size) { path.lineTo(pts[i], pts[i + 1]); i += 2 }
        if (close) path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * Every case below works in grid units, because the canvas is translated and scaled first.
     */
    override fun draw(canvas: Canvas) {
        val b = bounds
        // The save is paired with the restore at the end, so the translate and scale do not carry
        // over to later drawing on the same canvas.
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // Example: 72 by 72 bounds give a factor of 3 on both axes. Bounds that are not square
        // give different factors, which stretches the icon.
        canvas.scale(b.width() / 24f, b.height() / 24f)
        // The key is matched exactly and is case-sensitive. Any key not listed falls through to
        // the else case.
        when (kind) {
            "phone" -> {
                canvas.drawRoundRect(RectF(7f, 3f, 17f, 21f), 2.5f, 2.5f, stroke)
                poly(canvas, floatArrayOf(10.5f, 18f, 13.5f, 18f))
            }
            "bolt" -> poly(canvas, floatArrayOf(13f, 2f, 4f, 14f, 11f, 14f, 10f, 22f, 20f, 10f, 13f, 10f), true, fill)
            "wifi" -> {
                // Both arcs centre on (12,15), with radii 10 and 6.5. They start at -135 degrees,
                // measured clockwise from the +x axis, and sweep 90 degrees to -45. This leaves
                // two bands that open upward above the dot at (12,18).
                canvas.drawArc(RectF(2f, 5f, 22f, 25f), -135f, 90f, false, stroke)
                canvas.drawArc(RectF(5.5f, 8.5f, 18.5f, 21.5f), -135f, 90f, false, stroke)
                canvas.drawCircle(12f, 18f, 1.6f, fill)
            }
            "bell" -> {
                val path = Path().apply {
                    moveTo(5f, 17f); lineTo(19f, 17f)
                    cubicTo(17.5f, 15.5f, 17.5f, 13f, 17.5f, 10.5f)
                    cubicTo(17.5f, 7f, 15f, 4.5f, 12f, 4.5f)
                    cubicTo(9f, 4.5f, 6.5f, 7f, 6.5f, 10.5f)
                    cubicTo(6.5f, 13f, 6.5f, 15.5f, 5f, 17f)
                    close()
                }
                canvas.drawPath(path, stroke)
                poly(canvas, floatArrayOf(10.5f, 20f, 13.5f, 20f))
            }
            "moon" -> {
                val path = Path().apply { addCircle(12f, 12f, 8.5f, Path.Direction.CW) }
                val cut = Path().apply { addCircle(16.5f, 8.5f, 7f, Path.Direction.CW) }
                // The DIFFERENCE op removes the offset circle from the main one, leaving a
                // crescent that opens to the upper right.
                path.op(cut, Path.Op.DIFFERENCE)
                canvas.drawPath(path, fill)
            }
            "sun" -> {
                canvas.drawCircle(12f, 12f, 4f, stroke)
                // There are eight rays, 45 degrees apart, each running from radius 7 to radius 9.5
                // around (12,12). For i = 2, a is 90 degrees, cos is about 0 and sin is 1, so the
                // ray runs from (12,19) to (12,21.5), pointing down because canvas y grows
                // downward.
                for (i in 0 until 8) {
                    val a = Math.toRadians(i * 45.0)
                    val c = cos(a).toFloat(); val s = sin(a).toFloat()
                    poly(canvas, floatArrayOf(12f + 7f * c, 12f + 7f * s, 12f + 9.5f * c, 12f + 9.5f * s))
                }
            }
            "message" -> {
                canvas.drawRoundRect(RectF(3f, 4f, 21f, 16.5f), 3f, 3f, stroke)
                poly(canvas, floatArrayOf(8f, 16.5f, 7f, 21f, 12.5f, 16.5f))
            }
            "link" -> {
                canvas.drawRoundRect(RectF(3f, 8.5f, 13f, 15.5f), 3.5f, 3.5f, stroke)
                canvas.drawRoundRect(RectF(11f, 8.5f, 21f, 15.5f), 3.5f, 3.5f, stroke)
            }
            "back" -> {
                poly(canvas, floatArrayOf(19f, 12f, 5f, 12f))
                poly(canvas, floatArrayOf(11f, 6f, 5f, 12f, 11f, 18f))
            }
            "check" -> poly(canvas, floatArrayOf(5f, 12.5f, 10f, 17f, 19f, 7f))
            "tag" -> {
                canvas.drawRoundRect(RectF(3f, 5f, 21f, 19f), 3f, 3f, stroke)
                canvas.drawCircle(8f, 12f, 1.6f, fill)
                // The two arcs sit right of the dot. They are centred on (12,12) and (13,12) and
                // are symmetric about the horizontal, sweeping from -55 to +55 and from -50 to +50
                // degrees.
                canvas.drawArc(RectF(8f, 8f, 16f, 16f), -55f, 110f, false, stroke)
                canvas.drawArc(RectF(6f, 6f, 20f, 18f), -50f, 100f, false, stroke)
            }
            "plus" -> {
                poly(canvas, floatArrayOf(12f, 5f, 12f, 19f))
                poly(canvas, floatArrayOf(5f, 12f, 19f, 12f))
            }
            "pin" -> {
                val path = Path().apply {
                    moveTo(12f, 21f)
                    cubicTo(7f, 15.5f, 5f, 12.5f, 5f, 9.5f)
                    cubicTo(5f, 5.5f, 8f, 3f, 12f, 3f)
                    cubicTo(16f, 3f, 19f, 5.5f, 19f, 9.5f)
                    cubicTo(19f, 12.5f, 17f, 15.5f, 12f, 21f)
                    close()
                }
                canvas.drawPath(path, stroke)
                canvas.drawCircle(12f, 9.5f, 2.4f, stroke)
            }
            "home" -> poly(canvas, floatArrayOf(4f, 11f, 12f, 4f, 20f, 11f, 20f, 20f, 4f, 20f), true)
            "book" -> {
                canvas.drawRoundRect(RectF(5f, 3f, 19f, 21f), 2f, 2f, stroke)
                poly(canvas, floatArrayOf(9f, 3f, 9f, 21f))
            }
            "card" -> {
                canvas.drawRoundRect(RectF(3f, 5f, 21f, 19f), 2.5f, 2.5f, stroke)
                canvas.drawCircle(9f, 10.5f, 2.2f, stroke)
                poly(canvas, floatArrayOf(5.5f, 16f, 9f, 14f, 12.5f, 16f))
                poly(canvas, floatArrayOf(14.5f, 10f, 18.5f, 10f))
                poly(canvas, floatArrayOf(14.5f, 13.5f, 18.5f, 13.5f))
            }
            "heart" -> {
                val path = Path().apply {
                    moveTo(12f, 20.5f)
                    cubicTo(5f, 15.5f, 2.5f, 12.5f, 2.5f, 8.8f)
                    cubicTo(2.5f, 6f, 4.7f, 3.8f, 7.4f, 3.8f)
                    cubicTo(9.3f, 3.8f, 11f, 4.9f, 12f, 6.6f)
                    cubicTo(13f, 4.9f, 14.7f, 3.8f, 16.6f, 3.8f)
                    cubicTo(19.3f, 3.8f, 21.5f, 6f, 21.5f, 8.8f)
                    cubicTo(21.5f, 12.5f, 19f, 15.5f, 12f, 20.5f)
                    close()
                }
                canvas.drawPath(path, fill)
            }
            "car" -> {
                canvas.drawRoundRect(RectF(3f, 11f, 21f, 17f), 2f, 2f, stroke)
                poly(canvas, floatArrayOf(6f, 11f, 8f, 6.5f, 16f, 6.5f, 18f, 11f))
                canvas.drawCircle(7.5f, 17.5f, 1.9f, fill)
                canvas.drawCircle(16.5f, 17.5f, 1.9f, fill)
            }
            "play" -> poly(canvas, floatArrayOf(8f, 5f, 19f, 12f, 8f, 19f), true, fill)
            "write" -> {
                poly(canvas, floatArrayOf(12f, 4f, 12f, 15f))
                poly(canvas, floatArrayOf(7f, 10f, 12f, 15f, 17f, 10f))
                poly(canvas, floatArrayOf(5f, 20f, 19f, 20f))
            }
            "sliders" -> {
                poly(canvas, floatArrayOf(4f, 7f, 20f, 7f))
                poly(canvas, floatArrayOf(4f, 12f, 20f, 12f))
                poly(canvas, floatArrayOf(4f, 17f, 20f, 17f))
                canvas.drawCircle(9f, 7f, 2.4f, fill)
                canvas.drawCircle(15f, 12f, 2.4f, fill)
                canvas.drawCircle(8f, 17f, 2.4f, fill)
            }
            "code" -> {
                poly(canvas, floatArrayOf(8f, 7f, 3f, 12f, 8f, 17f))
                poly(canvas, floatArrayOf(16f, 7f, 21f, 12f, 16f, 17f))
                poly(canvas, floatArrayOf(13.5f, 5f, 10.5f, 19f))
            }
            "copy" -> {
                canvas.drawRoundRect(RectF(8f, 8f, 20f, 20f), 2f, 2f, stroke)
                // The open polyline outlines only the back card's edges that stay outside the
                // front square at (8..20, 8..20).
                poly(canvas, floatArrayOf(5f, 16f, 4f, 16f, 4f, 4f, 16f, 4f, 16f, 5f))
            }
            "text" -> {
                poly(canvas, floatArrayOf(5f, 6f, 19f, 6f))
                poly(canvas, floatArrayOf(12f, 6f, 12f, 19f))
            }
            "radio_on" -> {
                canvas.drawCircle(12f, 12f, 9f, stroke)
                canvas.drawCircle(12f, 12f, 5f, fill)
            }
            "radio_off" -> canvas.drawCircle(12f, 12f, 9f, stroke)
            "lock" -> {
                canvas.drawRoundRect(RectF(5f, 10.5f, 19f, 20.5f), 2.5f, 2.5f, stroke)
                // The arc starts at 180 degrees and sweeps 180, so it draws the top half of the
                // ellipse centred on (12,8.5). The two short verticals below then carry its ends
                // down to the body's top edge at y 10.5.
                canvas.drawArc(RectF(8f, 3.5f, 16f, 13.5f), 180f, 180f, false, stroke)
                poly(canvas, floatArrayOf(8f, 8.5f, 8f, 10.5f))
                poly(canvas, floatArrayOf(16f, 8.5f, 16f, 10.5f))
                canvas.drawCircle(12f, 15.5f, 1.4f, fill)
            }
            "clock" -> {
                canvas.drawCircle(12f, 12f, 9f, stroke)
                // The polyline runs from the top of the minute hand to the centre, then on to the
                // lower right as the hour hand.
                poly(canvas, floatArrayOf(12f, 7f, 12f, 12f, 15.5f, 14f))
            }
            "info" -> {
                canvas.drawCircle(12f, 12f, 9f, stroke)
                poly(canvas, floatArrayOf(12f, 11f, 12f, 16.5f))
                canvas.drawCircle(12f, 7.8f, 1.2f, fill)
            }
            "trash" -> {
                poly(canvas, floatArrayOf(4f, 7f, 20f, 7f))
                poly(canvas, floatArrayOf(10f, 4f, 14f, 4f))
                canvas.drawRoundRect(RectF(6.5f, 7f, 17.5f, 20f), 2f, 2f, stroke)
                poly(canvas, floatArrayOf(10f, 11f, 10f, 16f))
                poly(canvas, floatArrayOf(14f, 11f, 14f, 16f))
            }
            "erase" -> {
                poly(canvas, floatArrayOf(6f, 6f, 18f, 18f))
                poly(canvas, floatArrayOf(18f, 6f, 6f, 18f))
            }
            "edit" -> {
                // The closed five-point outline forms the pencil body, with its tip at (4,20). The
                // next line marks the ferrule across it.
                poly(canvas, floatArrayOf(4f, 20f, 8f, 19f, 19f, 8f, 16f, 5f, 5f, 16f), true)
                poly(canvas, floatArrayOf(14f, 7f, 17f, 10f))
            }
            "chevron" -> poly(canvas, floatArrayOf(9f, 6f, 15f, 12f, 9f, 18f))
            "up" -> poly(canvas, floatArrayOf(6f, 15f, 12f, 9f, 18f, 15f))
            "down" -> poly(canvas, floatArrayOf(6f, 9f, 12f, 15f, 18f, 9f))
            "mail" -> {
                canvas.drawRoundRect(RectF(3f, 5.5f, 21f, 18.5f), 2.5f, 2.5f, stroke)
                poly(canvas, floatArrayOf(3.5f, 7f, 12f, 13f, 20.5f, 7f))
            }
            else -> canvas.drawCircle(12f, 12f, 4f, fill)
        }
        // Undoes the save above.
        canvas.restore()
    }

    /**
     * Alpha goes to both paints, so outlined and filled parts fade together.
     */
    override fun setAlpha(alpha: Int) { stroke.alpha = alpha; fill.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        // The filter is set on both paints, matching setAlpha.
        stroke.colorFilter = colorFilter; fill.colorFilter = colorFilter
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    /**
     * 72 is three times the 24-unit grid. This is the size the drawable reports when a container
     * sizes it by its content.
     */
    override fun getIntrinsicWidth() = 72
    override fun getIntrinsicHeight() = 72

    companion object {
        /**
         * The layout params are LinearLayout's, so the returned view is meant to be added to a
         * LinearLayout. The end margin uses integer division: a sizePx of 15 gives a margin of 7.
         */
        fun view(ctx: Context, kind: String, color: Int, sizePx: Int): ImageView =
            ImageView(ctx).apply {
                setImageDrawable(Glyph(kind, color))
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply { marginEnd = sizePx / 2 }
            }
    }
}
