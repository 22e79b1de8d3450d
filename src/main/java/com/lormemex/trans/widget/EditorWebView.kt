/*
 * Hosts an HTML rich-text editor in a WebView and pairs it with a native formatting toolbar that
 * floats above the soft keyboard. Toolbar taps become window.postMessage calls evaluated in the
 * page. The page answers through the JavaScript object named Android, and its state reports light
 * up or clear the matching buttons, with the activeButtons set as the record. The toolbar
 * container is built in the constructor but added to the host Activity's content view in a posted
 * task; IME insets, WebView focus and the done button then show, lift and hide it. Heading and
 * highlight buttons swap the main row for a secondary menu with a back button. Public methods push
 * content, translation blocks, editability and save results into the page loaded by
 * loadEditorFromAssets, whose completion is reported through onEditorReady.
 */
package com.lormemex.trans.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lormemex.trans.R
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A vertical LinearLayout whose only own child is the WebView, while the toolbar it builds lives
 * in the Activity's content view. Button state is keyed by string tags: every toolbar view carries
 * one, and the same string is the key in activeButtons, the value handleToolbarClick switches on,
 * and the name handleEditorStateChange maps page states onto.
 */
class EditorWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    
    // 委托接口
    interface EditorWebViewDelegate {
        /**
         * Called from onPageFinished after the page has been told to become editable, so it fires
         * again on every page load, not once per view.
         */
        fun onEditorReady()
        /**
         * Receives the load failure description from onReceivedError behind a Chinese prefix; a
         * null description shows up as the text null.
         */
        fun onError(message: String)
        /**
         * Receives the string the page passes to Android.receiveEditorData, unparsed, on the main
         * thread.
         */
        fun onDataChanged(data: String)
    }
    
    // 属性
    private lateinit var webView: WebView
    /**
     * Optional; every call site uses a safe call, so with no delegate set the editor still runs
     * and its events are simply dropped.
     */
    private var delegate: EditorWebViewDelegate? = null
    
    // 工具栏相关属性
    private lateinit var toolbarContainer: LinearLayout
    /**
     * Holds a leading spacer, the thirteen main buttons each preceded by a spacer, and then the
     * heading and highlight menus, which stay GONE until switchToSecondaryMenu shows one.
     */
    private lateinit var toolbarLayout: LinearLayout
    /**
     * Lets the button row scroll sideways when the buttons are wider than the space left of the
     * done button.
     */
    private lateinit var toolbarScrollView: HorizontalScrollView
    
    /**
     * Tagged done but handled by its own listener rather than handleToolbarClick, so it hides the
     * toolbar and keyboard without sending anything to the page.
     */
    private lateinit var doneButton: Button
    
    // 工具栏按钮
    private lateinit var boldButton: TextView
    private lateinit var italicButton: TextView
    private lateinit var underlineButton: TextView
    private lateinit var strikethroughButton: TextView
    private lateinit var bulletButton: TextView
    private lateinit var numberButton: TextView
    private lateinit var taskListButton: TextView
    private lateinit var imageButton: TextView
    private lateinit var headingButton: TextView
    private lateinit var highlightButton: TextView
    private lateinit var alignLeftButton: TextView
    private lateinit var alignCenterButton: TextView
    private lateinit var alignRightButton: TextView
    
    // 二级菜单布局
    private lateinit var headingMenuLayout: LinearLayout
    private lateinit var highlightMenuLayout: LinearLayout
    /**
     * Set while the heading or highlight menu replaces the main buttons, and cleared by
     * returnToMainToolbar.
     */
    private var isShowingSecondaryMenu = false
    private var currentSecondaryMenu: String? = null
    
    // 键盘状态管理
    private var isKeyboardVisible = false
    private var originalHeight = 0
    
    // 按钮状态管理
    private val activeButtons = mutableSetOf<String>()
    
    // 背景颜色数组
    private val highlightColors = arrayOf("#fef9c3", "#dcfce7", "#e0f2fe", "#ffe4e6", "#f3e8ff")
    private val activeHighlightColors = mutableSetOf<Int>()
    private val activeHeadingIndices = mutableSetOf<Int>()
    
    /**
     * All views are built in the constructor, so every lateinit view field is assigned before any
     * public method can be called.
     */
    init {
        setupView()
    }
    
    /**
     * The WebView must exist before setupWebView configures it, and the toolbar is built before
     * the listeners and the posted attach task that later read toolbarContainer, so none of them
     * meets an uninitialised lateinit.
     */
    private fun setupView() {
        orientation = VERTICAL
        
        // 创建WebView
        webView = WebView(context)
        webView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(webView)
        
        // 创建工具栏
        setupToolbar()
        
        setupWebView()
        setupInputAccessoryView()
        attachToolbarToActivity()
    }
    
    /**
     * Builds the hierarchy toolbarContainer, then toolbarRow, which holds toolbarScrollView
     * (wrapping toolbarLayout) followed by doneButton. Padding, margins and widths here are raw
     * pixels, not dp, so they look smaller on dense screens.
     */
    private fun setupToolbar() {
        // 创建工具栏容器
        toolbarContainer = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(Color.WHITE) // 白色背景
            elevation = 8f // 添加阴影
            visibility = GONE // 默认隐藏
            // Placeholder params; attachToolbarToActivity replaces them with FrameLayout params
            // when the container goes into the Activity's content view.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
            }
        }
        
        // 创建工具栏布局
        val toolbarRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(4, 2, 4, 2) // 由于按钮有自己的margin，这里减少padding
            gravity = Gravity.CENTER_VERTICAL
        }
        
        // 创建HorizontalScrollView来包含工具栏按钮
        toolbarScrollView = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false // 隐藏水平滚动条
            // Zero width with weight 1 makes the scroll view take all the row width that the fixed
            // 260px done button leaves.
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                gravity = Gravity.CENTER_VERTICAL // 垂直居中
            }
        }
        
        // 创建工具栏布局
        toolbarLayout = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, 0, 0, 0) // 按钮会有自己的margin，所以这里不需要额外padding
            gravity = Gravity.CENTER_VERTICAL // 垂直居中
            // 禁用分隔线，只使用按钮的margin来控制间距
            dividerDrawable = null
            showDividers = SHOW_DIVIDER_NONE
        }
        
        // 创建图标按钮
        createToolbarButtons()
        
        // 将toolbarLayout添加到ScrollView中
        toolbarScrollView.addView(toolbarLayout)
        toolbarRow.addView(toolbarScrollView)
        
        // 创建键盘收起按钮
        doneButton = Button(context).apply {
            text = "完成"
            setTextColor(Color.parseColor("#4CA0FF")) // 蓝色文字
            setBackgroundColor(Color.TRANSPARENT)
            // A Button keeps a style-defined minimum size, and TextView.minHeight and
            // View.minimumHeight are separate limits, so both are cleared to let the 20px margins
            // and 8px padding decide the height.
            minHeight = 0
            minimumHeight = 0
            layoutParams = LinearLayout.LayoutParams(260, LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 20, 0, 20)
            }
            setPadding(30, 8, 30, 8)
            tag = "done"
            // Hides the keyboard and fades the toolbar out; the insets listener then sees the
            // keyboard gone and calls hideInputAccessoryView again, repeating the same keyboard
            // hide and fade-out.
            setOnClickListener {
                System.out.println("完成按钮被点击") // 调试日志
                hideInputAccessoryView()
            }
        }
        toolbarRow.addView(doneButton)
        
        toolbarContainer.addView(toolbarRow)
        
        // 创建二级菜单布局
        setupSecondaryMenus()
    }
    
    /**
     * The container is never added to this layout; it goes into android.R.id.content, the
     * Activity's root FrameLayout, so it overlays the screen at the bottom edge. View.post defers
     * the work until this view is attached and has a handler, after construction has returned.
     * Only a context that is itself an Activity gets the toolbar; with any other context the cast
     * yields null, nothing is added, and later show and hide calls animate a view that is not on
     * screen.
     */
    private fun attachToolbarToActivity() {
        // 将工具栏附加到Activity的顶级容器，实现覆盖效果
        post {
            try {
                val activity = context as? Activity
                activity?.let { act ->
                    val contentView = act.findViewById<ViewGroup>(android.R.id.content)
                    if (contentView != null) {
                        // 将工具栏容器添加到Activity的内容视图中
                        val params = FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.BOTTOM
                        }
                        toolbarContainer.layoutParams = params
                        // Appended after the existing children, so it draws above them; the
                        // elevation of 16 set next also raises it over siblings with lower
                        // elevation.
                        contentView.addView(toolbarContainer)
                        
                        // 设置z-index确保在最顶层
                        toolbarContainer.elevation = 16f
                        toolbarContainer.setBackgroundColor(Color.WHITE)
                        
                    }
                }
            } catch (e: Exception) {
                Log.e("EditorWebView", "附加工具栏到Activity失败: ${e.message}")
            }
        }
    }

    /**
     * Creates the main buttons first, then adds them to toolbarLayout in display order with a 15px
     * spacer before each, so the row reads spacer, bold, spacer, italic and so on up to right
     * alignment.
     */
    private fun createToolbarButtons() {
        // 加粗
        boldButton = createToolbarButtonWithIcon(R.drawable.bold, "bold")
        italicButton = createToolbarButtonWithIcon(R.drawable.italic, "italic")
        underlineButton = createToolbarButtonWithIcon(R.drawable.underline, "underline")
        strikethroughButton = createToolbarButtonWithIcon(R.drawable.strikethrough, "strikethrough")
        bulletButton = createToolbarButtonWithIcon(R.drawable.list_unordered, "bullet")
        numberButton = createToolbarButtonWithIcon(R.drawable.list_ordered_2, "number")
        taskListButton = createToolbarButtonWithIcon(R.drawable.list_check, "task")
        imageButton = createToolbarButtonWithIcon(R.drawable.image_add_line, "image")
        headingButton = createToolbarButtonWithIcon(R.drawable.heading, "heading")
        highlightButton = createToolbarButtonWithIcon(R.drawable.mark_pen_line, "highlight")
        alignLeftButton = createToolbarButtonWithIcon(R.drawable.align_left, "alignLeft")
        alignCenterButton = createToolbarButtonWithIcon(R.drawable.align_center, "alignCenter")
        alignRightButton = createToolbarButtonWithIcon(R.drawable.align_right, "alignRight")


        addSpacing(15)

        // 添加到工具栏布局
        toolbarLayout.addView(boldButton)
        addSpacing(15)
        toolbarLayout.addView(italicButton)
        addSpacing(15)
        toolbarLayout.addView(underlineButton)
        addSpacing(15)
        toolbarLayout.addView(strikethroughButton)
        addSpacing(15)
        toolbarLayout.addView(bulletButton)
        addSpacing(15)
        toolbarLayout.addView(numberButton)
        addSpacing(15)
        toolbarLayout.addView(taskListButton)
        addSpacing(15)
        toolbarLayout.addView(imageButton)
        addSpacing(15)
        toolbarLayout.addView(headingButton)
        addSpacing(15)
        toolbarLayout.addView(highlightButton)
        addSpacing(15)
        toolbarLayout.addView(alignLeftButton)
        addSpacing(15)
        toolbarLayout.addView(alignCenterButton)
        addSpacing(15)
        toolbarLayout.addView(alignRightButton)
    }

    /**
     * A 1px-tall empty view that only provides a horizontal gap; as a toolbarLayout child like the
     * buttons, it is hidden and shown along with them when menus switch.
     */
    private fun addSpacing(px: Int) {
        val spacer = View(context)
        spacer.layoutParams = LinearLayout.LayoutParams(px, 1)
        toolbarLayout.addView(spacer)
    }


    private fun addSpacingToMenu(menuLayout: LinearLayout, px: Int) {
        val spacer = View(context)
        spacer.layoutParams = LinearLayout.LayoutParams(px, 1)
        menuLayout.addView(spacer)
    }
    
    /**
     * Records tag in activeButtons and paints button to match. The plain highlight button and
     * every tag not starting with highlight toggle between the toolbar_button_active_background
     * resource and a transparent color. A color button, tag highlight0 to highlight4, is rebuilt
     * as a layer of a rounded rectangle under a circle of its own color, the rectangle light blue
     * when active and transparent when not.
     */
    private fun setButtonActive(button: TextView, tag: String, active: Boolean) {
        System.out.println("=== setButtonActive 调试 ===") // 调试日志
        System.out.println("设置按钮状态 - 标签: '$tag', 激活: $active") // 调试日志
        System.out.println("按钮对象: $button") // 调试日志
        
        if (active) {
            // activeButtons is the only record of which tags look active; only this method changes
            // it, and isButtonActive and the two update-main-button methods read it back.
            activeButtons.add(tag)
            System.out.println("添加到激活按钮集合: $tag") // 调试日志
            // 在if/else里给tag做前缀判断
            if (tag.startsWith("highlight")) {
                if (tag == "highlight") {
                    // 主按钮：用简单的背景选择器
                    button.setBackgroundResource(R.drawable.toolbar_button_active_background)
                } else {
                    val color = getHighlightColor(tag)
                    System.out.println("=== 激活荧光笔按钮 ===") // 调试日志
                    System.out.println("标签: '$tag'") // 调试日志
                    System.out.println("获取的颜色: '$color'") // 调试日志
                    System.out.println("========================") // 调试日志
                    
                    // 创建自定义Drawable
                    val backgroundDrawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.parseColor("#e7f5ff")) // 浅蓝色背景
                        cornerRadius = 20f // 圆角
                    }
                    
                    // 创建内圆Drawable
                    val innerCircleDrawable = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor(color))
                        // 不设置strokeColor，就不会有边框
                    }
                    
                    // 组合两个Drawable
                    val layerDrawable = LayerDrawable(arrayOf(backgroundDrawable, innerCircleDrawable))
                    // Insets are raw pixels: on a 95px color button, 12px on every side leaves a
                    // 71px circle, smaller than the 79px circle createHighlightButton first draws
                    // with its 8px inset.
                    layerDrawable.setLayerInset(1, 12, 12, 12, 12) // 设置内圆的边距，让内圆稍小一些
                    
                    button.background = layerDrawable
                }
            } else {
                // 统一处理其他按钮（包括heading和普通工具栏按钮）
                button.setBackgroundResource(R.drawable.toolbar_button_active_background)
            }
        } else {
            // Removing a tag that was never added changes nothing in the set, so deactivating an
            // inactive button only repaints it.
            activeButtons.remove(tag)
            // 同样分支
            if (tag.startsWith("highlight")) {
                if (tag == "highlight") {
                    button.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    val color = getHighlightColor(tag)
                    System.out.println("=== 取消激活荧光笔按钮 ===") // 调试日志
                    System.out.println("标签: '$tag'") // 调试日志
                    System.out.println("获取的颜色: '$color'") // 调试日志
                    System.out.println("==========================") // 调试日志
                    
                    // 创建透明背景Drawable
                    val backgroundDrawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.TRANSPARENT) // 透明背景
                    }
                    
                    // 创建内圆Drawable
                    val innerCircleDrawable = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor(color))
                        // 不设置strokeColor，就不会有边框
                    }
                    
                    // 组合两个Drawable
                    val layerDrawable = LayerDrawable(arrayOf(backgroundDrawable, innerCircleDrawable))
                    layerDrawable.setLayerInset(1, 12, 12, 12, 12) // 设置内圆的边距，让内圆稍小一些
                    
                    button.background = layerDrawable
                }
            } else {
                button.setBackgroundColor(Color.TRANSPARENT)
            }
        }
        
        System.out.println("按钮状态设置完成") // 调试日志
        System.out.println("=== setButtonActive 结束 ===") // 调试日志
    }
    
    /**
     * Reads activeButtons, which holds the tags from the state reports handled so far; it is not a
     * query to the page.
     */
    private fun isButtonActive(tag: String): Boolean {
        return activeButtons.contains(tag)
    }
    
    /**
     * Turns a tag into its hex color by the number after highlight: highlight2 gives index 2 and
     * #e0f2fe. A non-numeric suffix defaults to index 0, and an index outside the five entries
     * falls back to the same first color, so the result is always a parseable color string.
     */
    private fun getHighlightColor(tag: String): String {
        val index: Int = tag.removePrefix("highlight").toIntOrNull() ?: 0
        val color = if (index in highlightColors.indices) highlightColors[index] else "#fef9c3"
        
        System.out.println("=== getHighlightColor 调试 ===") // 调试日志
        System.out.println("标签: '$tag'") // 调试日志
        System.out.println("removePrefix('highlight'): '${tag.removePrefix("highlight")}'") // 调试日志
        System.out.println("解析的索引: $index") // 调试日志
        System.out.println("颜色数组: ${highlightColors.joinToString(", ")}") // 调试日志
        System.out.println("返回的颜色: '$color'") // 调试日志
        System.out.println("=== getHighlightColor 结束 ===") // 调试日志
        
        return color
    }
    
    /**
     * Scans the highlight menu's direct children for a TextView with an equal tag; the back and
     * clear buttons are children too but their tags can never equal highlightN. Returns null when
     * nothing matches.
     */
    private fun findHighlightButton(tag: String): TextView? {
        for (i in 0 until highlightMenuLayout.childCount) {
            val child = highlightMenuLayout.getChildAt(i)
            if (child is TextView && child.tag == tag) {
                return child
            }
        }
        return null
    }
    
    /**
     * The main H button counts as active while any of heading1 to heading4 is in activeButtons;
     * being recomputed from the set after each level update, it clears only once the last active
     * level has been reported inactive.
     */
    private fun updateMainHeadingButtonState() {
        
        // 检查是否有任何标题按钮处于激活状态
        var hasActiveHeading = false
        for (i in 1..4) {
            if (isButtonActive("heading$i")) {
                hasActiveHeading = true
                break
            }
        }
        
        System.out.println("更新主H按钮状态: 有激活标题 = $hasActiveHeading") // 调试日志
        
        // 更新主标题按钮状态
        setButtonActive(headingButton, "heading", hasActiveHeading)
    }
    
    /**
     * Same rule for the main highlight button over highlight0 to highlight4, bounded by the color
     * array so a sixth color would extend the check.
     */
    private fun updateMainHighlightButtonState() {
        
        // 检查是否有任何荧光笔按钮处于激活状态
        var hasActiveHighlight = false
        for (i in highlightColors.indices) {
            if (isButtonActive("highlight$i")) {
                hasActiveHighlight = true
                break
            }
        }
        
        System.out.println("更新主荧光笔按钮状态: 有激活荧光笔 = $hasActiveHighlight") // 调试日志
        
        // 更新主荧光笔按钮状态
        setButtonActive(highlightButton, "highlight", hasActiveHighlight)
    }
    
    /**
     * Maps a color reported by the page back to its button by exact string match against
     * highlightColors, so the page must report the same lowercase hex form; #DCFCE7 would find no
     * index and change nothing. For #dcfce7 the index is 1 and the tag highlight1, and after that
     * button is repainted the main highlight button is recomputed. Runs on the main thread through
     * the post in handleWebViewMessage.
     */
    private fun handleHighlightStateChangeWithColor(color: String, isActive: Boolean) {
        System.out.println("=== 根据颜色处理荧光笔状态 ===") // 调试日志
        System.out.println("颜色: '$color', 激活: $isActive") // 调试日志
        
        // 找到对应的颜色索引
        val colorIndex = highlightColors.indexOf(color)
        if (colorIndex >= 0) {
            System.out.println("找到颜色索引: $colorIndex") // 调试日志
            
            // 更新对应的高亮按钮状态
            val buttonTag = "highlight$colorIndex"
            val highlightButton = findHighlightButton(buttonTag)
            if (highlightButton != null) {
                System.out.println("找到对应的荧光笔按钮: $buttonTag") // 调试日志
                setButtonActive(highlightButton, buttonTag, isActive)
                
                // 更新主荧光笔按钮状态
                updateMainHighlightButtonState()
            } else {
                System.out.println("未找到对应的荧光笔按钮: $buttonTag") // 调试日志
            }
        } else {
            System.out.println("颜色 '$color' 不在颜色数组中") // 调试日志
            System.out.println("颜色数组: ${highlightColors.joinToString(", ")}") // 调试日志
        }
        
        System.out.println("================================") // 调试日志
    }
    
    private fun setButtonActiveWithColor(button: TextView, color: String, active: Boolean) {
        System.out.println("=== setButtonActiveWithColor 调试 ===") // 调试日志
        System.out.println("设置按钮状态 - 颜色: '$color', 激活: $active") // 调试日志
        
        if (active) {
            // 只改变背景色，不显示边框
            button.setBackgroundResource(R.drawable.toolbar_button_active_background) // 设置激活状态的背景选择器
            System.out.println("按钮已激活，使用浅蓝色背景") // 调试日志
        } else {
            button.setBackgroundColor(Color.TRANSPARENT) // 恢复透明背景
            System.out.println("按钮已取消激活，使用透明背景") // 调试日志
        }
        
        System.out.println("=== setButtonActiveWithColor 结束 ===") // 调试日志
    }
    
    /**
     * Only heading1, heading2 and headingMore live in the heading menu, plus back once the menu
     * has been opened, so lookups for heading3 or heading4 return null.
     */
    private fun findHeadingButton(tag: String): TextView? {
        for (i in 0 until headingMenuLayout.childCount) {
            val child = headingMenuLayout.getChildAt(i)
            if (child is TextView && child.tag == tag) {
                return child
            }
        }
        return null
    }
    
    // 添加切换按钮状态的辅助方法
    private fun toggleButtonActive(button: TextView, tag: String) {
        val newState = !isButtonActive(tag)
        setButtonActive(button, tag, newState)
    }
    
    // 添加互斥逻辑的辅助方法
    private fun setAlignmentActive(activeTag: String) {
        // 首先将所有对齐按钮设为非激活状态
        setButtonActive(alignLeftButton, "alignLeft", false)
        setButtonActive(alignCenterButton, "alignCenter", false)
        setButtonActive(alignRightButton, "alignRight", false)
        
        // 然后激活指定的按钮
        when (activeTag) {
            "alignLeft" -> setButtonActive(alignLeftButton, "alignLeft", true)
            "alignCenter" -> setButtonActive(alignCenterButton, "alignCenter", true)
            "alignRight" -> setButtonActive(alignRightButton, "alignRight", true)
        }
    }
    
    /**
     * Text-only variant, used here only for the heading menu's More entry, whose caller replaces
     * the click handler.
     */
    private fun createToolbarButton(text: String, tag: String): TextView {
        return TextView(context).apply {
            setTag(tag)
            setText(text)
            setTextColor(Color.parseColor("#333333")) // 深灰色字体
            textSize = 14f // 字体大小
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(12, 12, 12, 12) // 内边距
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 0)
                gravity = Gravity.CENTER_VERTICAL // 垂直居中
            }
            
            // 添加圆形背景Drawable
            val backgroundDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
            }
            background = backgroundDrawable
            
            setOnClickListener { handleToolbarClick(tag) }
        }
    }
    
    /**
     * Icon-only button: the text stays empty and the icon is a left compound drawable, so its size
     * comes from the icon, the 12px padding and the 20px vertical margins. Clicks go to
     * handleToolbarClick with the tag unless a caller replaces the listener.
     */
    private fun createToolbarButtonWithIcon(iconResId: Int, tag: String): TextView {
        return TextView(context).apply {
            setTag(tag)
            // 不设置文字，只显示图标
            setTextColor(Color.parseColor("#333333")) // 深灰色字体
            textSize = 14f // 字体大小
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(12, 12, 12, 12) // 内边距
            
            // 设置按钮的最小尺寸，确保图标能正常显示
            minHeight = 0
            minimumHeight = 0
            
            // Inside this LinearLayout subclass, LayoutParams resolves to
            // LinearLayout.LayoutParams, which is why setupSecondaryMenus and addBackButtonToMenu
            // can cast it back and change margins.
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 20, 0, 20)
                gravity = Gravity.CENTER_VERTICAL // 垂直居中
            }
            
            val iconDrawable = ContextCompat.getDrawable(context, iconResId)
            // 18dp converted to pixels: at density 3.0 the icon is 54 by 54 px. setBounds is
            // needed because setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws a
            // drawable at the bounds it already has.
            val iconSize = (18 * context.resources.displayMetrics.density).toInt() // 图标尺寸
            iconDrawable?.setBounds(0, 0, iconSize, iconSize)
            
            // 直接设置图标，不添加背景
            setCompoundDrawables(iconDrawable, null, null, null)
            
            // 圆形透明背景
            val backgroundDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
            }
            background = backgroundDrawable
            
            setOnClickListener { handleToolbarClick(tag) }
        }
    }
    
    /**
     * Builds a fixed 95 by 95 px color swatch: a transparent rectangle under an oval filled with
     * color. Its click reads the tag back from the view at click time and routes it through
     * handleToolbarClick like any other tag.
     */
    private fun createHighlightButton(text: String, tag: String, color: String): TextView {
        return TextView(context).apply {
            setTag(tag)
            
            // 确保tag被正确设置 - 添加调试日志
            System.out.println("创建按钮 - 设置标签: '$tag', 颜色: '$color'") // 调试日志
            
            setText("") // 空文本
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0) // 无内边距
            
            // 设置按钮大小
            layoutParams = LayoutParams(
                95, // 固定宽度
                95  // 固定高度
            ).apply {
                setMargins(15, 0, 15, 0) // 左右间距
                gravity = Gravity.CENTER_VERTICAL // 垂直居中
            }
            
            // 添加白色间距样式和背景颜色的组合
            val whiteSpacingDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.TRANSPARENT)
                // 不设置strokeColor，就不会有边框
            }
            
            val colorDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(color))
            }
            
            val layerDrawable = LayerDrawable(arrayOf(whiteSpacingDrawable, colorDrawable))
            // With 8px on each side the colored circle is 79px across inside the 95px button.
            layerDrawable.setLayerInset(1, 8, 8, 8, 8) // 减小色块大小，留出更多白色间距
            background = layerDrawable
            
            setOnClickListener { 
                System.out.println("=== 按钮点击调试 ===") // 调试日志
                System.out.println("按钮点击 - 实际标签: '${this.tag}'") // 调试日志
                System.out.println("按钮点击 - 标签类型: ${this.tag?.javaClass?.simpleName}") // 调试日志
                System.out.println("按钮点击 - 标签字符串: '${this.tag}'") // 调试日志
                handleToolbarClick(this.tag.toString()) 
            }
        }
    }
    
    /**
     * Builds both secondary menus and appends them to the end of toolbarLayout, after the main
     * buttons. Switching between the main row and a menu is done purely by visibility, so apart
     * from the back button no views are added or removed later.
     */
    private fun setupSecondaryMenus() {
        // 创建标题二级菜单
        headingMenuLayout = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
            dividerDrawable = null
            showDividers = SHOW_DIVIDER_NONE
            visibility = GONE
        }
        
        // 添加标题选项 - 使用图标
        val headingIcons = listOf(
            R.drawable.h1,  // H1 - 一级标题
            R.drawable.h2   // H2 - 二级标题
        )
        
        // Only levels 1 and 2 get icon buttons, tagged heading1 and heading2; levels 3 and 4 are
        // reached through the More dialog.
        for (i in 1..2) {
            val button = createToolbarButtonWithIcon(headingIcons[i-1], "heading$i")
            button.apply {
                // Replaces the 20px vertical margins set by createToolbarButtonWithIcon with 15px
                // side margins for items inside the menu.
                val params = layoutParams as LinearLayout.LayoutParams
                params.setMargins(15, 0, 15, 0)
                layoutParams = params
            }
            headingMenuLayout.addView(button)
        }
        
        // 添加"更多"按钮 - 使用文字按钮
        val moreButton = createToolbarButton("更多", "headingMore").apply {
            val params = layoutParams as LinearLayout.LayoutParams
            params.setMargins(15, 0, 15, 0)
            layoutParams = params
            // Overrides the handleToolbarClick listener set by createToolbarButton, so the tag
            // headingMore never reaches the heading-level parsing there.
            setOnClickListener { showMoreHeadingOptions() }
        }
        headingMenuLayout.addView(moreButton)
        
        // 创建荧光笔二级菜单
        highlightMenuLayout = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
            dividerDrawable = null
            showDividers = SHOW_DIVIDER_NONE
            visibility = GONE
        }
        
        // 验证颜色数组
        System.out.println("=== 颜色数组验证 ===") // 调试日志
        System.out.println("颜色数组大小: ${highlightColors.size}") // 调试日志
        for (i in highlightColors.indices) {
            System.out.println("索引 $i: '${highlightColors[i]}'") // 调试日志
        }
        System.out.println("==================") // 调试日志
        
        // 添加荧光笔颜色选项 - 直接添加按钮，不使用容器
        for (i in highlightColors.indices) {
            val tag = "highlight$i"
            val color = highlightColors[i]
            
            // 添加调试日志
            System.out.println("创建荧光笔按钮 - 索引: $i, 标签: $tag, 颜色: $color") // 调试日志
            
            // 直接创建按钮
            val highlightButton = createHighlightButton("●", tag, color)
            
            // 直接添加按钮到布局中
            highlightMenuLayout.addView(highlightButton)
            
            // 验证按钮是否正确创建
            System.out.println("按钮创建完成，实际标签: ${highlightButton.tag}") // 调试日志
        }
        
        // 添加清除选项
        val clearButton = createToolbarButtonWithIcon(R.drawable.prohibited_line, "highlightClear")
        // Its tag highlightClear is matched in handleToolbarClick before any color parsing and
        // sends the color none to the page.
        highlightMenuLayout.addView(clearButton)
        
        // 将二级菜单添加到toolbarLayout中，但默认隐藏
        toolbarLayout.addView(headingMenuLayout)
        toolbarLayout.addView(highlightMenuLayout)
    }
    
    /**
     * Configures the WebView for a local editor page, installs load and file-chooser hooks, and
     * exposes the bridge object the page calls as Android.
     */
    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.databaseEnabled = true
        settings.setSupportZoom(true)
        settings.setSupportMultipleWindows(false)
        
        // 确保可以加载本地资源
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        
        // 禁用暗色模式，强制使用浅色模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later this stops the system from darkening the page under a dark
            // theme; the color-scheme scripts below handle the page's own CSS.
            settings.forceDark = WebSettings.FORCE_DARK_OFF
        }
        
        // 确保WebView可以滚动
        webView.isScrollContainer = true
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        
        // 透明背景
        webView.setBackgroundColor(Color.TRANSPARENT)
        
        webView.webViewClient = object : WebViewClient() {
            // Sets color-scheme as soon as loading starts; documentElement may not exist yet at
            // that point, hence the check.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                
                // 页面开始加载时立即设置根元素的 color-scheme
                view?.evaluateJavascript("""
                    (function() {
                        if (document.documentElement) {
                            document.documentElement.style.colorScheme = 'light';
                        }
                    })();
                """.trimIndent(), null)
            }

            
            // Runs on every load finish. The color-scheme meta tag is created or updated, then a
            // style element with id force-light-mode is built; the old one is looked up by id
            // before the new one is appended, so only the previous copy is removed and reloads do
            // not stack duplicates.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                
                // 页面加载完成后再次确保 color-scheme 设置，并注入CSS覆盖深色模式样式
                view?.evaluateJavascript("""
                    (function() {
                        // 设置 color-scheme meta 标签
                        if (!document.querySelector('meta[name="color-scheme"]')) {
                            var meta = document.createElement('meta');
                            meta.name = 'color-scheme';
                            meta.content = 'light';
                            document.head.appendChild(meta);
                        } else {
                            document.querySelector('meta[name="color-scheme"]').content = 'light';
                        }
                        
                        // 设置根元素的 color-scheme
                        if (document.documentElement) {
                            document.documentElement.style.colorScheme = 'light';
                        }
                        
                        // 注入CSS覆盖深色模式样式
                        var style = document.createElement('style');
                        style.id = 'force-light-mode';
                        style.textContent = `
                            :root {
                                color-scheme: light !important;
                                color: #333333;
                            }
                            
                            
                        `;
                        
                        // 移除旧的样式（如果存在）
                        var oldStyle = document.getElementById('force-light-mode');
                        if (oldStyle) {
                            oldStyle.remove();
                        }
                        
                        document.head.appendChild(style);
                    })();
                """.trimIndent(), null)
                
                // Editing is switched on before the delegate hears the page is ready, so scripts
                // the delegate sends from onEditorReady are queued after setEditorable(true).
                enableEditor()
                delegate?.onEditorReady()
            }
            
            // The older four-argument overload; it forwards description to the delegate as an
            // error message.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                delegate?.onError("WebView加载错误: $description")
            }
            
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url?.startsWith("file://") == true) {
                    return false // 允许加载本地文件
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        
        // The page's image button opens its file input, which WebView shows only through this picker.
        webView.webChromeClient = object : WebChromeClient() {
            // Called when the page's file input is tapped. Returning false lets WebView cancel the
            // chooser when the host is not a ComponentActivity or no params are given; returning
            // true commits this code to answering through callback.
            override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                val activity = context as? ComponentActivity ?: return false
                val intent = params?.createIntent() ?: return false
                // lateinit lets the result lambda refer to launcher, which is only assigned by the
                // register call that receives that lambda.
                lateinit var launcher: ActivityResultLauncher<Intent>
                // Registering on the registry with a key, unlike registerForActivityResult, needs
                // no lifecycle owner and works after the Activity has started, but must be
                // unregistered by hand, which the lambda does after delivering. parseResult
                // returns null when the picker was cancelled, and that null tells WebView nothing
                // was chosen.
                launcher = activity.activityResultRegistry.register("editorImage", ActivityResultContracts.StartActivityForResult()) { result ->
                    callback?.onReceiveValue(FileChooserParams.parseResult(result.resultCode, result.data))
                    launcher.unregister()
                }
                // The key editorImage is fixed, so a second chooser opened before the first
                // returns registers under the same key.
                launcher.launch(intent)
                return true
            }
        }

        // 添加JavaScript接口
        webView.addJavascriptInterface(object {
            // Exposed to page scripts as Android.receiveEditorData; the string is passed to the
            // delegate without parsing.
            @JavascriptInterface
            fun receiveEditorData(data: String) {
                System.out.println("=== JavaScript接口调用 ===") // 调试日志
                System.out.println("onEditorDataChanged 被调用: $data") // 调试日志
                // Bridge calls come on the WebView's own thread; the delegate gets them on the main thread.
                post { delegate?.onDataChanged(data) }
            }
            
            // Direct state report from the page, beside the editorStateChange message; unlike that
            // path it does not split off highlight states, which handleEditorStateChange then only
            // prints.
            @JavascriptInterface
            fun onEditorStateChange(state: String, value: Boolean) {
                System.out.println("=== JavaScript接口调用 ===") // 调试日志
                System.out.println("onEditorStateChange 被调用: state='$state', value=$value") // 调试日志
                // 回到主线程更新工具栏按钮
                post { handleEditorStateChange(state, value) }
            }
            
            // Takes a JSON string; it is parsed here on the bridge thread, and
            // handleWebViewMessage posts any UI work itself.
            @JavascriptInterface
            fun webViewMessage(body: String) {
                System.out.println("=== JavaScript接口调用 ===") // 调试日志
                System.out.println("webViewMessage 被调用: $body") // 调试日志
                handleWebViewMessage(body)
            }
            
            // Target of testJavaScriptConnection; it only prints, confirming the bridge object is
            // reachable under the name Android.
            @JavascriptInterface
            fun testConnection() {
                System.out.println("=== JavaScript接口测试 ===") // 调试日志
                System.out.println("testConnection 被调用 - JavaScript接口工作正常！") // 调试日志
            }
        }, "Android")
        
    }
    
    /**
     * Routes a tag from any toolbar view. Exact tags of main buttons become format commands,
     * heading and highlight open their menus, and back returns to the main row. Any other tag with
     * the heading prefix is a level button, and with the highlight prefix a color or the clear
     * button; tags matching nothing, such as done, fall through without effect.
     */
    private fun handleToolbarClick(tag: String) {
        System.out.println("=== 工具栏点击调试 ===") // 调试日志
        System.out.println("点击的标签: '$tag'") // 调试日志
        
        when (tag) {
            "bold" -> executeFormatCommand("bold")
            "italic" -> executeFormatCommand("italic")
            "underline" -> executeFormatCommand("underline")
            "strikethrough" -> executeFormatCommand("strike")
            "bullet" -> executeFormatCommand("bulletlist")
            "number" -> executeFormatCommand("orderedlist")
            "task" -> executeFormatCommand("tasklist")
            "image" -> executeFormatCommand("image")
            "alignLeft" -> executeFormatCommand("align", "left")
            "alignCenter" -> executeFormatCommand("align", "center")
            "alignRight" -> executeFormatCommand("align", "right")
            "heading" -> showHeadingMenu()
            "highlight" -> showHighlightMenu()
            "back" -> returnToMainToolbar()
            else -> {
                if (tag.startsWith("heading")) {
                    // heading is seven characters, so substring(7) is the level: heading2 gives 2,
                    // and an empty or non-numeric suffix gives level 1.
                    val level = tag.substring(7).toIntOrNull() ?: 1
                    executeFormatCommand("heading$level")
                } else if (tag.startsWith("highlight")) {
                    if (tag == "highlightClear") {
                        System.out.println("点击清除高亮按钮") // 调试日志
                        executeHighlightCommand("none")
                    } else {
                        // 处理荧光笔颜色按钮
                        val colorIndex = tag.removePrefix("highlight").toIntOrNull() ?: 0
                        System.out.println("点击荧光笔按钮 - 标签: $tag") // 调试日志
                        System.out.println("removePrefix('highlight'): '${tag.removePrefix("highlight")}'") // 调试日志
                        System.out.println("解析的索引: $colorIndex") // 调试日志
                        
                        // The tags built in setupSecondaryMenus run from highlight0 to highlight4,
                        // so this check passes for each of them; highlight3, for example, sends
                        // #ffe4e6.
                        if (colorIndex < highlightColors.size) {
                            System.out.println("颜色数组: ${highlightColors.joinToString(", ")}") // 调试日志
                            System.out.println("选择一个的颜色索引: $colorIndex, 颜色值: '${highlightColors[colorIndex]}'") // 调试日志
                            executeHighlightCommand(highlightColors[colorIndex])
                        } else {
                            System.out.println("错误: 索引 $colorIndex 超出颜色数组范围 ${highlightColors.size}") // 调试日志
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Posts a formatText message to the page's own window, where the editor's message listener
     * picks it up. The optional second argument travels in the color field whatever it means:
     * alignment sends align with left, center or right there. Both strings are escaped for a
     * double-quoted literal first.
     */
    private fun executeFormatCommand(format: String, color: String? = null) {
        
        val escapedFormat = escapeJavaScriptString(format)
        val script = if (color != null) {
            val escapedColor = escapeJavaScriptString(color)
            """
            window.postMessage({
                type: "formatText",
                format: "$escapedFormat",
                color: "$escapedColor"
            }, "*");
            """.trimIndent()
        } else {
            """
            window.postMessage({
                type: "formatText",
                format: "$escapedFormat"
            }, "*");
            """.trimIndent()
        }
        
        // The script result is ignored; success or failure comes back, if at all, as a
        // formatTextSuccess or formatTextError message through webViewMessage.
        webView.evaluateJavascript(script, null)
    }
    
    
    
    /**
     * Same message shape with the format fixed to highlight; color is a hex from highlightColors,
     * or none for clearing.
     */
    private fun executeHighlightCommand(color: String) {
        
        val escapedColor = escapeJavaScriptString(color)
        
        // 添加调试日志
        System.out.println("=== 荧光笔颜色调试 ===") // 调试日志
        System.out.println("原始颜色: '$color'") // 调试日志
        System.out.println("转义后颜色: '$escapedColor'") // 调试日志
        System.out.println("颜色长度: ${color.length}") // 调试日志
        System.out.println("转义后长度: ${escapedColor.length}") // 调试日志
        
        val script = """
            window.postMessage({
                type: "formatText",
                format: "highlight",
                color: "$escapedColor"
            }, "*");
        """.trimIndent()
        
        System.out.println("完整JavaScript脚本:") // 调试日志
        System.out.println(script) // 调试日志
        System.out.println("========================") // 调试日志
        
        webView.evaluateJavascript(script, null)
    }
    
    /**
     * Escapes a value for a double-quoted JavaScript literal. Backslashes go first so the
     * backslashes added by the later replacements are not doubled again; a quote becomes
     * backslash-quote and a newline becomes backslash-n. Single quotes are left alone, which is
     * why insertText escapes them itself.
     */
    private fun escapeJavaScriptString(str: String): String {
        return str.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }
    
    /**
     * Parses one JSON message from the page and acts by its type field; a missing type reads as an
     * empty string and lands in the else branch. Any parse failure is caught and only printed, so
     * a malformed message changes no button.
     */
    private fun handleWebViewMessage(body: String) {
        System.out.println("=== handleWebViewMessage 调试 ===") // 调试日志
        System.out.println("接收到的消息体: $body") // 调试日志
        
        try {
            val json = JSONObject(body)
            val type = json.optString("type")
            System.out.println("消息类型: $type") // 调试日志
            
            when (type) {
                "formatTextSuccess" -> {
                    System.out.println("格式化成功") // 调试日志
                }
                "formatTextError" -> {
                    val errorMessage = json.optString("message")
                    System.out.println("格式化错误: $errorMessage") // 调试日志
                }
                "editorStateChange" -> {
                    // 处理编辑器状态变化
                    val data = json.optJSONObject("data")
                    // Highlight states and the rest split here: a highlight state with a color is
                    // matched back to a color button, one without a color is only printed, and
                    // every other state goes to handleEditorStateChange. For example, data with
                    // state bold and value true lights the bold button. Both UI paths are posted
                    // because this runs on the bridge thread.
                    if (data != null) {
                        val state = data.optString("state")
                        val value = data.optBoolean("value")
                        System.out.println("编辑器状态变化: state='$state', value=$value") // 调试日志
                        
                        // 特别记录荧光笔状态变化时的完整信息
                        if (state.startsWith("highlight")) {
                            System.out.println("=== 荧光笔状态变化详情 ===") // 调试日志
                            System.out.println("完整消息体: $body") // 调试日志
                            System.out.println("data对象: $data") // 调试日志
                            System.out.println("state: '$state'") // 调试日志
                            System.out.println("value: $value") // 调试日志
                            
                            // 检查是否有额外的颜色信息
                            val colorInfo = data.optString("color", "")
                            // optString with an empty default makes an absent color and an empty
                            // one both count as no color.
                            if (colorInfo.isNotEmpty()) {
                                System.out.println("颜色信息: '$colorInfo'") // 调试日志
                                // 根据颜色处理按钮状态
                                post {
                                    handleHighlightStateChangeWithColor(colorInfo, value)
                                }
                            } else {
                                System.out.println("没有颜色信息，使用原有逻辑") // 调试日志
                            }
                            
                            // 检查是否有其他字段
                            val keys = data.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val optValue = data.opt(key)
                                System.out.println("额外字段: $key = $optValue") // 调试日志
                            }
                            System.out.println("==========================") // 调试日志
                        }
                        
                        // 回到主线程执行UI操作
                        if (!state.startsWith("highlight")) {
                            post {
                                handleEditorStateChange(state, value)
                            }
                        }
                    } else {
                        System.out.println("editorStateChange消息缺少data字段") // 调试日志
                    }
                }
                else -> {
                    System.out.println("未处理的消息类型: $type") // 调试日志
                }
            }
        } catch (e: Exception) {
            System.out.println("解析WebView消息失败: ${e.message}") // 调试日志
        }
        
        System.out.println("=== handleWebViewMessage 结束 ===") // 调试日志
    }
    
    /**
     * Maps the page's state names to toolbar tags, four of which differ: strike to strikethrough,
     * bulletlist to bullet, orderedlist to number and tasklist to task. It repaints views, so it
     * must run on the main thread; both bridge paths post to it, and callers outside this class
     * must do the same.
     */
    fun handleEditorStateChange(state: String, isActive: Boolean) {
        System.out.println("=== handleEditorStateChange 调试 ===") // 调试日志
        System.out.println("接收状态: '$state', 激活: $isActive") // 调试日志
        
        when (state) {
            "bold" -> {
                System.out.println("处理粗体状态: $isActive") // 调试日志
                setButtonActive(boldButton, "bold", isActive)
            }
            "italic" -> {
                System.out.println("处理斜体状态: $isActive") // 调试日志
                setButtonActive(italicButton, "italic", isActive)
            }
            "underline" -> {
                System.out.println("处理下划线状态: $isActive") // 调试日志
                setButtonActive(underlineButton, "underline", isActive)
            }
            "strike" -> {
                System.out.println("处理删除线状态: $isActive") // 调试日志
                setButtonActive(strikethroughButton, "strikethrough", isActive)
            }
            "bulletlist" -> {
                System.out.println("处理项目符号状态: $isActive") // 调试日志
                setButtonActive(bulletButton, "bullet", isActive)
            }
            "orderedlist" -> {
                System.out.println("处理数字列表状态: $isActive") // 调试日志
                setButtonActive(numberButton, "number", isActive)
            }
            "tasklist" -> {
                System.out.println("处理任务列表状态: $isActive") // 调试日志
                setButtonActive(taskListButton, "task", isActive)
            }
            "alignLeft" -> {
                System.out.println("处理左对齐状态: $isActive") // 调试日志
                setButtonActive(alignLeftButton, "alignLeft", isActive)
            }
            "alignCenter" -> {
                System.out.println("处理居中对齐状态: $isActive") // 调试日志
                setButtonActive(alignCenterButton, "alignCenter", isActive)
            }
            "alignRight" -> {
                System.out.println("处理右对齐状态: $isActive") // 调试日志
                setButtonActive(alignRightButton, "alignRight", isActive)
            }
            "image" -> {
                System.out.println("处理图片状态: $isActive") // 调试日志
                setButtonActive(imageButton, "image", isActive)
            }
            else -> {
                System.out.println("处理其他状态: '$state'") // 调试日志
                // 只处理标题按钮和其他非荧光笔的状态
                if (state.startsWith("heading")) {
                    // As in handleToolbarClick, the text after the seventh character is the level;
                    // heading3 and heading4 find no button, since only levels 1 and 2 have one, so
                    // they change neither a level button nor the main H button.
                    val headingLevel = state.substring(7).toIntOrNull() ?: 1
                    System.out.println("处理标题状态: heading$headingLevel, 激活: $isActive") // 调试日志
                    
                    // 查找并更新对应的标题按钮状态
                    val headingButton = findHeadingButton("heading$headingLevel")
                    if (headingButton != null) {
                        System.out.println("找到标题按钮: heading$headingLevel") // 调试日志
                        setButtonActive(headingButton, "heading$headingLevel", isActive)
                        
                        // 更新主标题按钮状态
                        updateMainHeadingButtonState()
                    } else {
                        System.out.println("未找到标题按钮: heading$headingLevel") // 调试日志
                    }
                } else if (state.startsWith("highlight")) {
                    // 荧光笔状态按颜色处理，这里不再处理
                    System.out.println("荧光笔状态已在颜色处理中完成，跳过旧逻辑") // 调试日志
                } else {
                    System.out.println("未知状态: '$state'") // 调试日志
                }
            }
        }
        
        System.out.println("=== handleEditorStateChange 结束 ===") // 调试日志
    }
    
    /**
     * Opening a menu leaves activeButtons untouched, so highlights inside the menu persist between
     * openings.
     */
    private fun showHeadingMenu() {
        isShowingSecondaryMenu = true
        currentSecondaryMenu = "heading"
        switchToSecondaryMenu(headingMenuLayout)
    }
    
    /**
     * Levels 3 and 4 go through a dialog; picking one sends heading3 or heading4 straight to the
     * page, and dismissing it sends nothing.
     */
    private fun showMoreHeadingOptions() {
        // 显示H3和H4标题选项
        val options = arrayOf("H3", "H4")
        val builder = AlertDialog.Builder(context)
        builder.setTitle("选择标题级别")
        builder.setItems(options) { _, which ->
            when (which) {
                0 -> executeFormatCommand("heading3")
                1 -> executeFormatCommand("heading4")
            }
        }
        builder.show()
    }
    
    private fun showHighlightMenu() {
        isShowingSecondaryMenu = true
        currentSecondaryMenu = "highlight"
        switchToSecondaryMenu(highlightMenuLayout)
    }
    
    /**
     * hideMainToolbarButtons leaves both menus alone, so showing one here relies on the other
     * already being GONE, which returnToMainToolbar ensures. The back button is rebuilt on every
     * opening.
     */
    private fun switchToSecondaryMenu(menuLayout: LinearLayout) {
        // 隐藏所有主工具栏按钮
        hideMainToolbarButtons()
        
        // 显示二级菜单
        menuLayout.visibility = VISIBLE
        
        // 在二级菜单前添加返回按钮
        addBackButtonToMenu(menuLayout)
        
    }
    
    /**
     * Hides every toolbarLayout child except the two menus, spacers included, leaving only the
     * chosen menu visible in the scroll view.
     */
    private fun hideMainToolbarButtons() {
        // 隐藏所有主工具栏按钮（除了二级菜单）
        for (i in 0 until toolbarLayout.childCount) {
            val child = toolbarLayout.getChildAt(i)
            if (child != headingMenuLayout && child != highlightMenuLayout) {
                child.visibility = GONE
            }
        }
    }
    
    /**
     * Every non-menu child ends up VISIBLE; no earlier per-child visibility is remembered or
     * restored.
     */
    private fun showMainToolbarButtons() {
        // 显示所有主工具栏按钮
        for (i in 0 until toolbarLayout.childCount) {
            val child = toolbarLayout.getChildAt(i)
            if (child != headingMenuLayout && child != highlightMenuLayout) {
                child.visibility = VISIBLE
            }
        }
    }
    
    /**
     * Removes a back button left at index 0 by an earlier opening before inserting a fresh one, so
     * reopening a menu never shows two. In the highlight menu the back button then sits before the
     * first color, shifting child indices but not tags, which is why lookups go by tag.
     */
    private fun addBackButtonToMenu(menuView: LinearLayout) {
        // 检查是否已经有返回按钮
        val existingBackButton = menuView.getChildAt(0)
        if (existingBackButton?.tag == "back") {
            menuView.removeViewAt(0)
        }
        
        // 创建返回按钮 - 使用图标方式，与其他按钮保持一致
        val backButton = createToolbarButtonWithIcon(R.drawable.arrow_left_line, "back").apply {
            // Wired straight to returnToMainToolbar; the back case in handleToolbarClick leads to
            // the same place.
            setOnClickListener { returnToMainToolbar() }
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(15, 0, 0, 0)
            }
        }
        // 返回按钮放在菜单的最前面
        menuView.addView(backButton, 0)
    }
    
    /**
     * Hides both menus whichever one is open, then reveals the main buttons; the back button stays
     * inside the hidden menu until the next opening replaces it.
     */
    private fun returnToMainToolbar() {
        isShowingSecondaryMenu = false
        currentSecondaryMenu = null
        headingMenuLayout.visibility = GONE
        highlightMenuLayout.visibility = GONE
        showMainToolbarButtons()
    }
    
    private fun hideSecondaryMenus() {
        if (isShowingSecondaryMenu) {
            returnToMainToolbar()
        }
    }
    
    private fun updateToolbarButtonState(button: String, active: Boolean) {
        val buttonView = when (button) {
            "bold" -> boldButton
            "italic" -> italicButton
            "underline" -> underlineButton
            "strikethrough" -> strikethroughButton
            "bullet" -> bulletButton
            "number" -> numberButton
            "task" -> taskListButton
            "alignLeft" -> alignLeftButton
            "alignCenter" -> alignCenterButton
            "alignRight" -> alignRightButton
            "image" -> imageButton
            "heading" -> headingButton
            "highlight" -> highlightButton
            else -> null
        }
        
        buttonView?.let {
            // 浅蓝色背景
            val backgroundDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (active) Color.parseColor("#e7f5ff") else Color.TRANSPARENT) // 浅蓝色背景
            }
            it.background = backgroundDrawable
        }
    }
    
    // 公共方法
    fun setDelegate(delegate: EditorWebViewDelegate?) {
        // Holds the delegate strongly; passing null detaches it.
        this.delegate = delegate
    }
    
    // 测试JavaScript接口连接
    fun testJavaScriptConnection() {
        // Calls the bridge from the page side; success shows only as testConnection's printed
        // line.
        System.out.println("=== 测试JavaScript接口连接 ===") // 调试日志
        System.out.println("执行JavaScript: Android.testConnection();") // 调试日志
        webView.evaluateJavascript("Android.testConnection();", null)
    }
    
    /**
     * Embeds the HTML in a JavaScript template literal, so its three special characters are
     * escaped, backslash first: a backtick becomes backslash-backtick so it cannot end the
     * literal, and a dollar sign becomes backslash-dollar so a dollar-brace sequence in the
     * content is not evaluated. Uses the page's EditorAPI.setContent when present and otherwise
     * writes body.innerHTML directly.
     */
    fun loadEditorContent(htmlContent: String) {
        // 转义模板字符串中的特殊字符
        val escapedContent = htmlContent.replace("\\", "\\\\")
            .replace("`", "\\`")
            .replace("\$", "\\\$")
        val script = """
            if (window.EditorAPI) {
                window.EditorAPI.setContent(`$escapedContent`);
            } else {
                document.body.innerHTML = `$escapedContent`;
            }
        """.trimIndent()
        
        webView.evaluateJavascript(script, null)
    }
    
    /**
     * Loads the bundled editor page; onPageFinished then enables editing and calls onEditorReady,
     * after which the content methods here have a page to talk to.
     */
    fun loadEditorFromAssets() {
        webView.loadUrl("file:///android_asset/index.html")
    }
    
    fun getEditorContent(callback: (String) -> Unit) {
        webView.evaluateJavascript("document.body.innerHTML") { result ->
            // 结果是异步返回的，通过回调交给调用方
            callback(result?.replace("\"", "") ?: "")
        }
    }
    
    /**
     * Escapes for a single-quoted literal: escapeJavaScriptString covers backslashes, double
     * quotes and control characters, and the extra replace handles single quotes, so it's becomes
     * it\'s. Falls back to execCommand insertText when EditorAPI is absent.
     */
    fun insertText(text: String) {
        // 转义单引号字符串中的特殊字符
        val escapedText = escapeJavaScriptString(text).replace("'", "\\'")
        val script = """
            if (window.EditorAPI) {
                window.EditorAPI.insertText('$escapedText');
            } else {
                document.execCommand('insertText', false, '$escapedText');
            }
        """.trimIndent()
        
        webView.evaluateJavascript(script, null)
    }
    
    /**
     * Prefers EditorAPI.clearContent; without it the body is emptied directly.
     */
    fun clearContent() {
        val script = """
            if (window.EditorAPI) {
                window.EditorAPI.clearContent();
            } else {
                document.body.innerHTML = '';
            }
        """.trimIndent()
        
        webView.evaluateJavascript(script, null)
    }

    /**
     * Builds a payload with success, fileName, title, content and processingTime and passes it to
     * window.sendEditorData. contentJson is embedded as a JavaScript value rather than a string,
     * so the page receives parsed content. Unparseable JSON stops here with an error log and
     * nothing is sent; the script's try/catch covers failures inside the page.
     */
    fun initializeDocument(
        fileName: String,
        contentJson: String,
        title: String = "",
        processingTime: Long = 1L
    ) {
        val escapedFileName = escapeJavaScriptString(fileName)
        // An empty title falls back to the file name.
        val safeTitle = if (title.isNotEmpty()) title else fileName
        val escapedTitle = escapeJavaScriptString(safeTitle)
        // Blank contentJson becomes the literal null; otherwise toJsonLiteral must succeed, and
        // its null result means the text could not be parsed.
        val contentLiteral = if (contentJson.isBlank()) "null" else toJsonLiteral(contentJson)
        if (contentLiteral == null) {
            Log.e("EditorWebView", "initializeDocument 内容不是有效的JSON")
            return
        }

        // contentLiteral is placed as code, not quoted, and processingTime, a Long, is
        // interpolated as a plain number.
        val script = """
            (function() {
                try {
                    var documentContent = $contentLiteral;
                    var payload = {
                        success: true,
                        fileName: "$escapedFileName",
                        title: "$escapedTitle",
                        content: documentContent,
                        processingTime: $processingTime
                    };
                    if (window.sendEditorData) {
                        window.sendEditorData(payload);
                    } else {
                        console.warn('sendEditorData 未定义，初始化内容失败');
                    }
                } catch (error) {
                    console.error('initializeDocument 执行失败', error);
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(script, null)
    }

    /**
     * Re-serialises the first JSON value read from json so it can be pasted into a script as a
     * literal. Objects and arrays are re-emitted by org.json, strings are re-quoted with
     * JSONObject.quote, and numbers, booleans and JSONObject.NULL print their JSON text: {"a":1}
     * stays {"a":1}, "hi" stays "hi", 42 stays 42. A syntax error yields null.
     */
    private fun toJsonLiteral(json: String): String? {
        return try {
            when (val value = JSONTokener(json).nextValue()) {
                is JSONObject, is JSONArray -> value.toString()
                is String -> JSONObject.quote(value)
                else -> value.toString()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * success is interpolated as true or false, so the page gets a real boolean; nothing happens
     * if the page defines no handleSaveComplete.
     */
    fun notifySaveComplete(success: Boolean) {
        val script = """
            (function() {
                if (window.handleSaveComplete) {
                    try {
                        window.handleSaveComplete($success);
                        console.log('Android 通知保存完成: $success');
                    } catch (error) {
                        console.error('handleSaveComplete 执行异常', error);
                    }
                }
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
    }
    
    /**
     * editable becomes a bare true or false in the script. The page must define
     * window.setEditorable; otherwise the call throws inside the page and, with no callback here,
     * nothing reports it back.
     */
    fun setEditorable(editable: Boolean) {
        val script = """
            window.setEditorable($editable);
        """.trimIndent()
        
        webView.evaluateJavascript(script, null)
    }
    
    /**
     * Same as setEditorable(true); onPageFinished calls it on every load.
     */
    fun enableEditor() {
        webView.evaluateJavascript("window.setEditorable(true);", null)
    }
    
    fun disableEditor() {
        webView.evaluateJavascript("window.setEditorable(false);", null)
    }
    
    /**
     * Ties toolbar visibility to the soft keyboard: a nonzero IME bottom inset shows the toolbar
     * and lifts it by that inset, and a zero inset hides both the toolbar and the keyboard. The
     * WebView gaining focus also shows the toolbar, even before any insets arrive.
     */
    private fun setupInputAccessoryView() {
        // 监听键盘状态变化
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The IME bottom inset is the keyboard height in pixels and 0 when it is closed.
            val isKeyboardVisible = imeInsets.bottom > 0
            
            if (isKeyboardVisible) {
                showInputAccessoryView()
                // 调整工具栏位置到键盘上方
                adjustToolbarPosition(imeInsets.bottom)
                maintainWebViewSize()
            } else {
                hideInputAccessoryView()
                maintainWebViewSize()
            }
            // The insets are returned unconsumed, so the WebView and other children still receive
            // them.
            insets
        }
        
        // 监听WebView焦点变化
        webView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showInputAccessoryView()
            }
        }
    }
    
    /**
     * The container is anchored to the bottom of the content view, so a negative translation equal
     * to the keyboard height, say -900px for a 900px keyboard, moves it up by that amount over
     * 300ms.
     */
    private fun adjustToolbarPosition(keyboardHeight: Int) {
        // 将工具栏移动到键盘上面，使用动画效果
        toolbarContainer.animate()
            .translationY(-keyboardHeight.toFloat())
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
    
    
    private fun maintainWebViewSize() {
        // 目前不做任何调整
    }
    
    /**
     * Makes the container visible and fades it in from alpha 0 over 300ms; its position is left to
     * adjustToolbarPosition.
     */
    private fun showInputAccessoryView() {
        toolbarContainer.visibility = VISIBLE
        toolbarContainer.alpha = 0f
        toolbarContainer.animate()
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
    
    /**
     * Closes the keyboard first, then slides the toolbar back to its resting position while fading
     * it out over 150ms, and marks it GONE at the end so it stops taking touches.
     */
    private fun hideInputAccessoryView() {
        System.out.println("=== 隐藏工具栏并关闭键盘 ===") // 调试日志
        
        // 1. 关闭键盘 - 在动画之前执行
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the WebView's window token, which identifies the whole window rather than a focused
        // view.
        inputMethodManager.hideSoftInputFromWindow(webView.windowToken, 0)
        System.out.println("键盘已关闭") // 调试日志
        
        // 2. 隐藏工具栏
        toolbarContainer.animate()
            .translationY(0f) // 恢复到原始位置
            .alpha(0f)
            .setDuration(150)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // ViewPropertyAnimator runs this end action only when the animation ends normally;
                // if a later animate call cancels it, the container stays VISIBLE.
                toolbarContainer.visibility = GONE
                System.out.println("工具栏已隐藏") // 调试日志
            }
            .start()
    }
    
    // 公开方法用于手动控制工具栏显示
    fun showToolbar() {
        // Fades the toolbar in without moving it; its translation is set only through the keyboard
        // insets, and a hide resets it to 0.
        showInputAccessoryView()
    }
    
    fun hideToolbar() {
        // Also dismisses the keyboard, like the done button.
        hideInputAccessoryView()
    }
    
    /**
     * 插入双行段落（原文+翻译）
     */
    fun insertTranslationBlock(original: String, translation: String) {
        // Whitespace-only text counts as empty; if either side is empty the call is dropped with a
        // printed note and nothing is sent.
        if (original.trim().isEmpty() || translation.trim().isEmpty()) {
            System.out.println("插入翻译段失败 - 原文或译文为空")
            return
        }
        
        // Both texts are escaped for double-quoted literals; the page's insertTwoLineBlock handler
        // does the inserting.
        val script = """
            window.postMessage({
                type: "insertTwoLineBlock",
                original: "${escapeJavaScriptString(original)}",
                translation: "${escapeJavaScriptString(translation)}"
            }, "*");
        """.trimIndent()
        
        webView.evaluateJavascript(script, null)
    }
    
    /**
     * 更新最后一个双行段落的译文
     */
    fun updateTranslationBlock(original: String, translation: String) {
        // Same empty-text rule as insertTranslationBlock.
        if (original.trim().isEmpty() || translation.trim().isEmpty()) {
            System.out.println("更新翻译段失败 - 原文或译文为空")
            return
        }
        
        // Sends updateLastTwoLineBlock with both texts; which block changes is decided by the
        // page's handler.
        val script = """
            window.postMessage({
                type: "updateLastTwoLineBlock",
                original: "${escapeJavaScriptString(original)}",
                translation: "${escapeJavaScriptString(translation)}"
            }, "*");
        """.trimIndent()
        
        webView.evaluateJavascript(script, null)
    }
}
