/*
 * Turns touches on a floating view into either a drag of its window or a tap. ACTION_DOWN records
 * where the window and the finger started. ACTION_MOVE switches to dragging once the finger leaves
 * the touch slop, then places the window at its start position plus the finger's offset. ACTION_UP
 * calls the tap callback only if no drag happened.
 */
package com.lormemex.trans.widget

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import kotlin.math.abs

/**
 * 悬浮窗拖动监听：拖动时移动整个悬浮窗口，轻点时执行点击回调
 *
 * The window moves by updating the x/y of the view's WindowManager.LayoutParams, so the view must
 * have been added with windowManager when the touch starts.
 */
class FloatingViewTouchListener(
    private val windowManager: WindowManager?,
    private val view: View,
    private val onTap: (() -> Unit)?
) : View.OnTouchListener {

    private val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop

    private var startWindowX = 0
    private var startWindowY = 0
    private var startRawX = 0f
    private var startRawY = 0f
    private var isDragging = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // If the view was not added through WindowManager, its layout params are of another type
        // and the touch is left unhandled.
        val layoutParams = view.layoutParams as? WindowManager.LayoutParams ?: return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startWindowX = layoutParams.x
                startWindowY = layoutParams.y
                startRawX = event.rawX
                startRawY = event.rawY
                isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - startRawX
                val deltaY = event.rawY - startRawY
                // Movement within the touch slop still counts as a tap.
                if (!isDragging && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) {
                    isDragging = true
                }
                if (isDragging) {
                    // Offsets are measured from the down point, not from the last move. With a
                    // slop of 24, window x 50 and a down at rawX 100, a move to rawX 130 puts the
                    // window at x 80, slop part included.
                    layoutParams.x = startWindowX + deltaX.toInt()
                    layoutParams.y = startWindowY + deltaY.toInt()
                    windowManager?.updateViewLayout(view, layoutParams)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!isDragging) {
                    // performClick lets accessibility services see the tap before the callback
                    // runs.
                    v.performClick()
                    onTap?.invoke()
                }
                isDragging = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                return true
            }
        }
        return false
    }
}
