/*
 * Builds a settings screen entirely in code: a scroll view holds a vertical layout with two
 * rounded groups, each made by createConfigGroup from a list of ConfigOption rows. createOptionRow
 * inflates one row per option and picks, by option type, which of the value label, chevron and
 * switch is shown and which listener is attached. Two fields hold the screen state:
 * selectedWindowSize and isBilingualEnabled. They are read when rows are built and written by the
 * switch listener and the size dialog, so a rebuilt view shows the latest choices while this
 * fragment instance lives.
 */
package com.lormemex.trans

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment

class StyleTabFragment : Fragment() {
    
    // 配置选项类型枚举
    enum class ConfigOptionType {
        SELECTOR,    // 选择器 (窗口大小)
        TOGGLE,      // 开关 (双语对照)
        ACTION       // 操作按钮
    }
    
    // 配置选项数据类
    data class ConfigOption(
        val icon: Int,
        val title: String,
        val value: String,
        val type: ConfigOptionType
    )

    /**
     * Index into windowSizes, so it must stay within 0..3; onCreateView indexes the list directly,
     * and 1 gives "小".
     */
    private var selectedWindowSize = 1 // 默认选中“小”
    /**
     * Turned into the toggle row's value string ("开启" or "关闭"), which createOptionRow turns back
     * into the switch state.
     */
    private var isBilingualEnabled = true

    /**
     * Order matters: the dialog's "which" position is stored as the index, so reordering changes
     * which size a saved index means.
     */
    private val windowSizes = listOf("迷你", "小", "中", "大")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        
        val scrollView = ScrollView(context).apply {
            // Lets mainLayout stretch to the full scroll view height when the groups are shorter
            // than the screen.
            this.isFillViewport = true
        }
        
        val mainLayout = LinearLayout(context).apply {
            this.orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, 0)
        }
        
        // 第一组：双语对照
        val group1 = createConfigGroup(context, listOf(
            ConfigOption(R.drawable.ic_doc_plaintext, "双语对照", if (isBilingualEnabled) "开启" else "关闭", ConfigOptionType.TOGGLE)
        ))
        mainLayout.addView(group1)
        
        // 第二组：窗口设置
        val group2 = createConfigGroup(context, listOf(
            ConfigOption(R.drawable.ic_line_horizontal, "窗口大小", windowSizes[selectedWindowSize], ConfigOptionType.SELECTOR)
        ))
        // The first group uses the default vertical LinearLayout params; only the second needs
        // explicit params to carry the 20dp gap above it.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dpToPx(20)
        mainLayout.addView(group2, lp)
        
        
        // A ScrollView takes a single direct child, so every group goes inside mainLayout.
        scrollView.addView(mainLayout)
        return scrollView
    }
    
    // 创建分组容器
    private fun createConfigGroup(context: Context, options: List<ConfigOption>): View {
        return LinearLayout(context).apply {
            this.orientation = LinearLayout.VERTICAL
            this.background = context.getDrawable(R.drawable.config_group_background)
            setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
            
            options.forEachIndexed { index, option ->
                val optionView = createOptionRow(context, option)
                this.addView(optionView)
                
                // 添加分割线(除了最后一项)
                if (index < options.size - 1) {
                    // 简单的分割线实现
                    val divider = View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)
                        )
                        setBackgroundColor(Color.parseColor("#F2F2F7"))
                    }
                    this.addView(divider)
                }
            }
        }
    }

    // 创建选项行
    private fun createOptionRow(context: Context, option: ConfigOption): View {
        // Inflating with a null root drops the layout_* attributes of the row's XML root, so the
        // row takes the parent's default params when added.
        val rowView = LayoutInflater.from(context).inflate(R.layout.item_config_option, null)
        
        val optionIcon = rowView.findViewById<ImageView>(R.id.optionIcon)
        val optionTitle = rowView.findViewById<TextView>(R.id.optionTitle)
        val optionValue = rowView.findViewById<TextView>(R.id.optionValue)
        val optionChevron = rowView.findViewById<ImageView>(R.id.optionChevron)
        val optionSwitch = rowView.findViewById<Switch>(R.id.optionSwitch)
        
        optionIcon.setImageResource(option.icon)
        optionTitle.text = option.title
        
        // Each type shows a different mix of value label, chevron and switch and gets its own
        // listener.
        when (option.type) {
            ConfigOptionType.SELECTOR -> {
                optionValue.text = option.value
                optionValue.visibility = View.VISIBLE
                optionChevron.visibility = View.VISIBLE
                optionSwitch.visibility = View.GONE
                
                rowView.setOnClickListener {
                    // The dialog is chosen by matching the title text, so renaming this title or
                    // adding another SELECTOR row leaves that row with no action.
                    if (option.title == "窗口大小") showWindowSizeDialog(optionValue)
                }
            }
            ConfigOptionType.TOGGLE -> {
                optionValue.visibility = View.GONE
                optionChevron.visibility = View.GONE
                optionSwitch.visibility = View.VISIBLE
                
                // Any value other than "开启" leaves the switch off. It is set before the listener
                // is attached, so this first setting does not write back to isBilingualEnabled.
                optionSwitch.isChecked = (option.value == "开启")
                optionSwitch.setOnCheckedChangeListener { _, isChecked ->
                    isBilingualEnabled = isChecked
                }
            }
            ConfigOptionType.ACTION -> {
                optionValue.text = option.value
                // No click listener is attached for this type; only the value is shown, in blue.
                optionValue.setTextColor(Color.parseColor("#007AFF"))
                optionValue.visibility = View.VISIBLE
                optionChevron.visibility = View.GONE
                optionSwitch.visibility = View.GONE
            }
        }
        
        return rowView
    }

    /**
     * "which" is the position in windowSizes and is stored directly as selectedWindowSize; the
     * row's value label shows the chosen size.
     */
    private fun showWindowSizeDialog(valueLabel: TextView) {
        AlertDialog.Builder(requireContext())
            .setTitle("选择窗口大小")
            .setItems(windowSizes.toTypedArray()) { _, which ->
                selectedWindowSize = which
                // The label is updated in place rather than rebuilding the row, and it shares the
                // index just stored.
                valueLabel.text = windowSizes[which]
            }
            .show()
    }

    private fun dpToPx(dp: Int): Int {
        // toInt truncates: 20dp at density 2.75 gives 55px, and 10dp at 1.75 gives 17.5, which
        // becomes 17.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
