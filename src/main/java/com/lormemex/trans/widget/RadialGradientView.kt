package com.lormemex.trans.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * 径向渐变视图：从中心色经中间色过渡到边缘色的圆形渐变
 *
 * The shader is rebuilt whenever the size changes, since the owner resizes the view through its
 * layout params while animating it.
 */
class RadialGradientView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var centerColor = Color.TRANSPARENT
    private var middleColor = Color.TRANSPARENT
    private var edgeColor = Color.TRANSPARENT

    /**
     * 设置渐变颜色（中心、中间、边缘）
     */
    fun setGradientColors(center: Int, middle: Int, edge: Int) {
        centerColor = center
        middleColor = middle
        edgeColor = edge
        updateShader()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader()
    }

    private fun updateShader() {
        val radius = minOf(width, height) / 2f
        // RadialGradient rejects a radius of 0, which is the size before the first layout.
        paint.shader = if (radius > 0f) {
            RadialGradient(
                width / 2f,
                height / 2f,
                radius,
                intArrayOf(centerColor, middleColor, edgeColor),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        } else {
            null
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (paint.shader == null) return
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
