/*
 * Shows translations in an overlay window drawn over other apps through WindowManager. The window
 * has a list fed by TranslationAdapter, four corner drag handles for resizing, and buttons that
 * minimize it, toggle the handles and close it. The window swaps between a full view and a 200 by
 * 200 minimized bubble. While minimized, the adapter's items are copied into savedTranslations,
 * new items go only there, and they are loaded into a freshly built adapter on restore.
 * currentWidth and currentHeight are shared by corner dragging, setSize and restoring, and are
 * clamped against a screen size read once at construction; size changes made before show are
 * stored and applied when show builds the layout params.
 */
package com.lormemex.trans.widget

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.adapter.TranslationAdapter
import com.lormemex.trans.data.TranslationItem

/**
 * Holds one overlay view at a time: floatingView is either the full window or the minimized
 * bubble, and isMinimized says which.
 */
class FloatingTranslationWindow(private val context: Context) {

    private var windowManager: WindowManager? = null
    private var floatingView: View? = null
    private var recyclerView: RecyclerView? = null
    private var translationAdapter: TranslationAdapter? = null
    /**
     * Set by show and cleared by hide; minimizing and restoring swap views without touching it, so
     * the bubble also counts as showing.
     */
    private var isShowing = false
    private var isMinimized = false
    private var isResizeMode = false
    /**
     * Copy of the list kept while minimized, because the full view and its adapter are thrown away
     * then; new items also land here until restore.
     */
    private val savedTranslations = mutableListOf<TranslationItem>()

    // Screen dimensions for bounds checking
    private val screenWidth: Int
    private val screenHeight: Int

    // Current window size
    private var currentWidth = 900
    /**
     * Starting size, which init shrinks to leave 100 pixels spare on each axis; a 720-pixel-wide
     * screen gives width 620.
     */
    private var currentHeight = 700

    // Resize handle drag tracking
    private var isResizing = false
    /**
     * Finger position, size and window position are captured at ACTION_DOWN, and every MOVE is
     * measured from them, so changes don't pile up across events.
     */
    private var resizeStartX = 0f
    private var resizeStartY = 0f
    private var resizeStartWidth = 0
    private var resizeStartHeight = 0
    private var currentResizeHandle = "" // Tracks which corner is being dragged
    private var resizeStartWindowX = 0
    private var resizeStartWindowY = 0

    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Get screen dimensions
        val metrics = DisplayMetrics()
        // Read once; these vals are not refreshed later, so a rotation does not change the bounds
        // used for clamping.
        @Suppress("DEPRECATION")
        windowManager?.defaultDisplay?.getMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels

        // Ensure initial size fits on screen
        currentWidth = currentWidth.coerceAtMost(screenWidth - 100)
        currentHeight = currentHeight.coerceAtMost(screenHeight - 100)

        setupFloatingView()
    }

    /**
     * Runs from init and again from restoreWindow, so each call makes a new full view, adapter and
     * listeners; items in a previous adapter are lost unless saved first.
     */
    private fun setupFloatingView() {
        val inflater = LayoutInflater.from(context)
        floatingView = inflater.inflate(R.layout.floating_translation_window, null)

        recyclerView = floatingView?.findViewById(R.id.translationRecyclerView)
        translationAdapter = TranslationAdapter()

        recyclerView?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = translationAdapter
        }

        // Set up corner resize handles
        setupCornerResizeHandles()

        setupMinimizeButton()
        setupResizeButton()
        setupCloseButton()

        // Add drag listener for the main window
        setupDragListener()
    }

    // Resize handle setup with corner support and position adjustment
    private fun setupCornerResizeHandles() {
        val topLeftHandle = floatingView?.findViewById<View>(R.id.resizeHandleTopLeft)
        val topRightHandle = floatingView?.findViewById<View>(R.id.resizeHandleTopRight)
        val bottomLeftHandle = floatingView?.findViewById<View>(R.id.resizeHandleBottomLeft)
        val bottomRightHandle = floatingView?.findViewById<View>(R.id.resizeHandleBottomRight)

        setupCornerHandle(topLeftHandle, "topLeft")
        setupCornerHandle(topRightHandle, "topRight")
        setupCornerHandle(bottomLeftHandle, "bottomLeft")
        setupCornerHandle(bottomRightHandle, "bottomRight")
    }

    // Corner handle touch listener with position adjustment
    private fun setupCornerHandle(handle: View?, corner: String) {
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this handle; MOVE
        // does nothing unless a DOWN started a resize.
        handle?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isResizing = true
                    resizeStartX = event.rawX
                    resizeStartY = event.rawY
                    resizeStartWidth = currentWidth
                    resizeStartHeight = currentHeight

                    // Store starting window position
                    val layoutParams = floatingView?.layoutParams as? WindowManager.LayoutParams
                    resizeStartWindowX = layoutParams?.x ?: 0
                    resizeStartWindowY = layoutParams?.y ?: 0

                    currentResizeHandle = corner
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isResizing) {
                        val deltaX = event.rawX - resizeStartX
                        val deltaY = event.rawY - resizeStartY

                        // Size is recomputed from the ACTION_DOWN snapshot on each move, not added
                        // to the last move's result.
                        val (newWidth, newHeight) = calculateNewSize(deltaX, deltaY, corner)
                        updateWindowSizeAndPosition(newWidth, newHeight, corner)
                        true
                    } else false
                }
                MotionEvent.ACTION_UP -> {
                    isResizing = false
                    true
                }
                else -> false
            }
        }
    }

    // Calculate new size based on corner and movement
    private fun calculateNewSize(deltaX: Float, deltaY: Float, corner: String): Pair<Int, Int> {
        // A corner name other than the four leaves the start size unchanged.
        var newWidth = resizeStartWidth
        var newHeight = resizeStartHeight

        // Each result is held at no less than 900 by 700 and no more than screen size minus 100,
        // with the upper bound winning on small screens; screenWidth 1080, start 900 and deltaX
        // +300 on bottomRight gives 1200, clamped to 980.
        when (corner) {
            "topLeft" -> {
                // Dragging top-left: left and top edges move with delta, bottom-right anchors
                newWidth = (resizeStartWidth - deltaX.toInt()).coerceAtLeast(900).coerceAtMost(screenWidth - 100)
                newHeight = (resizeStartHeight - deltaY.toInt()).coerceAtLeast(700).coerceAtMost(screenHeight - 100)
            }
            "topRight" -> {
                // Dragging top-right: right edge moves with delta, left anchors
                newWidth = (resizeStartWidth + deltaX.toInt()).coerceAtLeast(900).coerceAtMost(screenWidth - 100)
                newHeight = (resizeStartHeight - deltaY.toInt()).coerceAtLeast(700).coerceAtMost(screenHeight - 100)
            }
            "bottomLeft" -> {
                // Dragging bottom-left: left edge moves with delta, right anchors
                newWidth = (resizeStartWidth - deltaX.toInt()).coerceAtLeast(900).coerceAtMost(screenWidth - 100)
                newHeight = (resizeStartHeight + deltaY.toInt()).coerceAtLeast(700).coerceAtMost(screenHeight - 100)
            }
            "bottomRight" -> {
                // Dragging bottom-right: right edge moves with delta, top-left anchors
                newWidth = (resizeStartWidth + deltaX.toInt()).coerceAtLeast(900).coerceAtMost(screenWidth - 100)
                newHeight = (resizeStartHeight + deltaY.toInt()).coerceAtLeast(700).coerceAtMost(screenHeight - 100)
            }
        }

        return Pair(newWidth, newHeight)
    }

    // Update window size and position to create anchor effect
    private fun updateWindowSizeAndPosition(width: Int, height: Int, corner: String) {
        // The sizes are stored even when the view has no WindowManager params yet, so
        // getLayoutParams uses them on the next show.
        currentWidth = width
        currentHeight = height

        val layoutParams = floatingView?.layoutParams as? WindowManager.LayoutParams
        layoutParams?.apply {
            this.width = this@FloatingTranslationWindow.currentWidth
            this.height = this@FloatingTranslationWindow.currentHeight

            // Adjust position based on which corner is being dragged
            when (corner) {
                "topLeft" -> {
                    // Bottom-right anchors, top-left moves with the finger
                    val widthDiff = width - resizeStartWidth
                    val heightDiff = height - resizeStartHeight
                    // Moving x back by the growth keeps the right edge fixed: start x 300 with
                    // width 900 grown to 980 gives x 220. At 0 the clamp stops the move, and the
                    // far edge shifts instead.
                    x = (resizeStartWindowX - widthDiff).coerceAtLeast(0)
                    y = (resizeStartWindowY - heightDiff).coerceAtLeast(0)
                }
                "topRight" -> {
                    // Bottom-left anchors, top-right moves with the finger
                    val heightDiff = height - resizeStartHeight
                    x = resizeStartWindowX // Left edge stays fixed
                    y = (resizeStartWindowY - heightDiff).coerceAtLeast(0)
                }
                "bottomLeft" -> {
                    // Top-right anchors, bottom-left moves with the finger
                    val widthDiff = width - resizeStartWidth
                    x = (resizeStartWindowX - widthDiff).coerceAtLeast(0)
                    y = resizeStartWindowY // Top edge stays fixed
                }
                "bottomRight" -> {
                    // Top-left anchors, bottom-right moves with the finger
                    x = resizeStartWindowX
                    y = resizeStartWindowY
                }
            }

            // Sends width, height, x and y to the live window in one update.
            windowManager?.updateViewLayout(floatingView, this)
        }
    }

    private fun setupMinimizeButton() {
        val minimizeButton = floatingView?.findViewById<View>(R.id.minimizeButton)
        minimizeButton?.setOnClickListener {
            toggleMinimize()
        }
    }

    private fun setupResizeButton() {
        val resizeButton = floatingView?.findViewById<View>(R.id.resizeButton)
        resizeButton?.setOnClickListener {
            toggleResizeMode()
        }
    }

    private fun setupCloseButton() {
        val closeButton = floatingView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener {
            hide()
        }
    }

    private fun toggleMinimize() {
        if (isMinimized) {
            restoreWindow()
        } else {
            minimizeWindow()
        }
    }

    // Toggles resize mode, showing or hiding all corner handles
    private fun toggleResizeMode() {
        // GONE handles are not laid out and take no touches, so corner resizing only works while
        // this mode is on.
        isResizeMode = !isResizeMode

        val topLeftHandle = floatingView?.findViewById<View>(R.id.resizeHandleTopLeft)
        val topRightHandle = floatingView?.findViewById<View>(R.id.resizeHandleTopRight)
        val bottomLeftHandle = floatingView?.findViewById<View>(R.id.resizeHandleBottomLeft)
        val bottomRightHandle = floatingView?.findViewById<View>(R.id.resizeHandleBottomRight)

        val visibility = if (isResizeMode) View.VISIBLE else View.GONE

        listOf(topLeftHandle, topRightHandle, bottomLeftHandle, bottomRightHandle).forEach {
            it?.visibility = visibility
        }
    }

    /**
     * Keeps x and y, so the window grows from its top-left corner; callers do any clamping before
     * this.
     */
    private fun updateWindowSize(width: Int, height: Int) {
        currentWidth = width
        currentHeight = height

        val layoutParams = floatingView?.layoutParams as? WindowManager.LayoutParams
        layoutParams?.apply {
            this.width = this@FloatingTranslationWindow.currentWidth
            this.height = this@FloatingTranslationWindow.currentHeight

            windowManager?.updateViewLayout(floatingView, this)
        }
    }

    /**
     * The callback goes to FloatingViewTouchListener: the bubble passes restoreWindow, the full
     * window passes nothing. floatingView must already be inflated because of the !!.
     */
    private fun setupDragListener(onTapListener: (() -> Unit)? = null) {
        floatingView?.setOnTouchListener(
            FloatingViewTouchListener(
                windowManager,
                floatingView!!,
                onTapListener
            )
        )
    }

    fun show() {
        // Repeat calls are ignored while showing. A full window opens at (100, 100) from
        // getLayoutParams, not where it last stood.
        if (!isShowing) {
            floatingView?.let { view ->
                // The minimized bubble comes back with its own size and place.
                windowManager?.addView(view, if (isMinimized) view.layoutParams else getLayoutParams())
                isShowing = true
            }
        }
    }

    /**
     * Removes whichever view is current without changing isMinimized, so a later show brings back
     * the same kind of view.
     */
    fun hide() {
        if (isShowing) {
            floatingView?.let { view ->
                windowManager?.removeView(view)
                isShowing = false
                // Saved items are dropped on hide unless minimized, when they are the only copy; items
                // in the adapter are not cleared here.
                if (!isMinimized) savedTranslations.clear()
            }
        }
    }

    private fun minimizeWindow() {
        // The list is copied before the full view and its adapter are dropped, since the bubble
        // has no list of its own.
        if (!isMinimized && floatingView != null) {
            saveCurrentData()

            // Position is read before removeView so the bubble appears where the full window's
            // top-left corner was.
            val currentX = (floatingView?.layoutParams as? WindowManager.LayoutParams)?.x ?: 0
            val currentY = (floatingView?.layoutParams as? WindowManager.LayoutParams)?.y ?: 0

            windowManager?.removeView(floatingView)

            val minimizedView = LayoutInflater.from(context)
                .inflate(R.layout.floating_translation_window_minimized, null)
            floatingView = minimizedView

            // A tap on the bubble brings back the full window through the touch listener callback.
            setupDragListener { restoreWindow() }

            val params = WindowManager.LayoutParams().apply {
                width = 200
                height = 200
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.TOP or Gravity.START
                x = currentX
                y = currentY
            }

            windowManager?.addView(floatingView, params)
            isMinimized = true
        }
    }

    private fun restoreWindow() {
        if (isMinimized && floatingView != null) {
            // The bubble's position becomes the restored window's position, so dragging the bubble
            // also moves the full window.
            val currentX = (floatingView?.layoutParams as? WindowManager.LayoutParams)?.x ?: 0
            val currentY = (floatingView?.layoutParams as? WindowManager.LayoutParams)?.y ?: 0

            windowManager?.removeView(floatingView)
            // A new view and adapter must exist before restoreSavedData, which loads the saved
            // items into that new adapter.
            setupFloatingView()
            restoreSavedData()

            // Size comes from currentWidth and currentHeight, which minimizing left untouched.
            val params = WindowManager.LayoutParams().apply {
                width = currentWidth
                height = currentHeight
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.TOP or Gravity.START
                x = currentX
                y = currentY
            }

            windowManager?.addView(floatingView, params)
            isMinimized = false
        }
    }

    fun addTranslation(originalText: String, translatedText: String) {
        val translationItem = TranslationItem(originalText, translatedText, System.currentTimeMillis())

        // While minimized no list is on screen, so the item goes to the saved list that restore
        // loads.
        if (isMinimized) {
            savedTranslations.add(translationItem)
        } else {
            translationAdapter?.addItem(translationItem)
            // Posting lets the list take the new item before scrolling; with 5 items it scrolls to
            // index 4, and to 0 if there is no adapter.
            recyclerView?.post {
                recyclerView?.smoothScrollToPosition(translationAdapter?.let { it.itemCount - 1 } ?: 0)
            }
        }
    }

    fun updateLastTranslation(originalText: String, translatedText: String) {
        // While minimized the last saved item is swapped for a new one with a fresh timestamp; an
        // empty list makes this do nothing.
        if (isMinimized) {
            if (savedTranslations.isNotEmpty()) {
                savedTranslations[savedTranslations.size - 1] =
                    TranslationItem(originalText, translatedText, System.currentTimeMillis())
            }
        } else {
            translationAdapter?.updateLastItem(originalText, translatedText)
            recyclerView?.post {
                recyclerView?.smoothScrollToPosition(translationAdapter?.let { it.itemCount - 1 } ?: 0)
            }
        }
    }

    /**
     * Empties both stores so neither the adapter nor a later restore brings back old items.
     */
    fun clearTranslations() {
        translationAdapter?.clearItems()
        savedTranslations.clear()
    }

    private fun saveCurrentData() {
        // Skipped when no adapter exists, which leaves the saved list as it was.
        translationAdapter?.let {
            savedTranslations.clear()
            savedTranslations.addAll(it.getAllItems())
        }
    }

    private fun restoreSavedData() {
        // savedTranslations is not emptied after loading; it keeps these items until hide,
        // clearTranslations or the next minimize replaces them.
        translationAdapter?.let {
            it.clearItems()
            it.addAllItems(savedTranslations)
        }
        recyclerView?.post {
            // Scrolls to the last restored item once the list has been laid out with it.
            if (savedTranslations.isNotEmpty()) {
                recyclerView?.smoothScrollToPosition(savedTranslations.size - 1)
            }
        }
    }

    fun isVisible(): Boolean = isShowing

    /**
     * Uses the same floor and ceiling as corner dragging; setSize(500, 5000) on a 1080 by 2340
     * screen gives 900 by 2240.
     */
    fun setSize(width: Int, height: Int) {
        val maxWidth = screenWidth - 100
        val maxHeight = screenHeight - 100
        val minWidth = 900
        val minHeight = 700

        val finalWidth = width.coerceAtLeast(minWidth).coerceAtMost(maxWidth)
        val finalHeight = height.coerceAtLeast(minHeight).coerceAtMost(maxHeight)

        updateWindowSize(finalWidth, finalHeight)
    }

    fun getCurrentSize(): Pair<Int, Int> {
        return Pair(currentWidth, currentHeight)
    }

    /**
     * Calls updateWindowSize directly and skips the 900 by 700 floor of setSize, so the width ends
     * at 800 or less and the height at 1200 or less.
     */
    fun resetToDefaultSize() {
        val defaultWidth = 800.coerceAtMost(screenWidth - 100)
        val defaultHeight = 1200.coerceAtMost(screenHeight - 100)
        updateWindowSize(defaultWidth, defaultHeight)
    }

    /**
     * Params for a full window at (100, 100) with the current size. From API 26 on, app overlays
     * must use TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
     */
    private fun getLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams().apply {
            width = currentWidth
            height = currentHeight
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. FLAG_LAYOUT_IN_SCREEN
            // places the window within the whole screen, so x and y count from its top-left under
            // TOP or START gravity.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            format = PixelFormat.TRANSLUCENT
            gravity = Gravity.TOP or Gravity.START
            x = 100
            y = 100
        }
    }

    fun destroy() {
        // hide runs first, while windowManager is still set, so the current view is removed; after
        // this, show does nothing because floatingView is null.
        hide()
        floatingView = null
        recyclerView = null
        translationAdapter = null
        windowManager = null
    }
}
