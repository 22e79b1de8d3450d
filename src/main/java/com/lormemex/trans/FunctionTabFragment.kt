/*
 * Builds the function page in code: a scroll view holds one card with a single noise-reduction
 * toggle row. The row's switch starts from isNoiseReductionEnabled, and its listener writes each
 * change back to that field. createConfigGroup and createOptionRow repeat the configuration tab's
 * card-and-row construction, using their own nested ConfigOption and ConfigOptionType.
 */
package com.lormemex.trans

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

class FunctionTabFragment : Fragment() {

    /**
     * Defaults to on. The field lives on the fragment instance, so a view rebuilt while the
     * fragment survives starts the switch from the last toggled state.
     */
    private var isNoiseReductionEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()

        // 创建滚动容器
        val scrollView = ScrollView(context).apply {
            isFillViewport = true
        }

        // 创建内容布局
        val contentLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, 0)
        }

        // 创建配置组
        val options = listOf(
            ConfigOption(R.drawable.ic_waveform, "降噪处理", if (isNoiseReductionEnabled) "开启" else "关闭", ConfigOptionType.TOGGLE)
        )
        // The boolean becomes 开启 or 关闭 text here, and createOptionRow turns that text back into
        // the switch's checked state.
        contentLayout.addView(createConfigGroup(context, options))

        scrollView.addView(contentLayout)
        return scrollView
    }

    private fun createConfigGroup(context: Context, options: List<ConfigOption>): View {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = context.getDrawable(R.drawable.config_group_background)
            setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
        }

        // With the single option used here, no divider is added, because index 0 is not below size
        // − 1, which is 0.
        options.forEachIndexed { index, option ->
            val optionView = createOptionRow(context, option)
            container.addView(optionView)

            // 添加分割线（除了最后一项）
            if (index < options.size - 1) {
                val divider = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(1)
                    )
                    setBackgroundColor(Color.parseColor("#F2F2F7"))
                }
                container.addView(divider)
            }
        }

        return container
    }

    private fun createOptionRow(context: Context, option: ConfigOption): View {
        val inflater = LayoutInflater.from(context)
        // With a null parent, the row gets default params from the vertical LinearLayout on
        // addView instead of those in its XML root.
        val view = inflater.inflate(R.layout.item_config_option, null)

        val icon = view.findViewById<ImageView>(R.id.optionIcon)
        val title = view.findViewById<TextView>(R.id.optionTitle)
        val value = view.findViewById<TextView>(R.id.optionValue)
        val chevron = view.findViewById<ImageView>(R.id.optionChevron)
        val switch = view.findViewById<Switch>(R.id.optionSwitch)

        icon.setImageResource(option.icon)
        title.text = option.title

        when (option.type) {
            ConfigOptionType.SELECTOR -> {
                value.text = option.value
                value.visibility = View.VISIBLE
                chevron.visibility = View.VISIBLE
                switch.visibility = View.GONE
            }
            ConfigOptionType.TOGGLE -> {
                value.visibility = View.GONE
                chevron.visibility = View.GONE
                switch.visibility = View.VISIBLE
                switch.isChecked = option.value == "开启"

                // Only this listener changes state, and it updates just the field; it does not
                // rebuild the row or store the value anywhere else.
                switch.setOnCheckedChangeListener { _, isChecked ->
                    isNoiseReductionEnabled = isChecked
                }
            }
            ConfigOptionType.ACTION -> {
                value.text = option.value
                value.setTextColor(Color.parseColor("#007AFF"))
                value.visibility = View.VISIBLE
                chevron.visibility = View.GONE
                switch.visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Truncates toward zero: 10 dp gives 15 px at density 1.5 and 26 px at 2.625.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Row description with the icon drawable id, title, value text and presentation type; separate
     * from ConfigTabFragment's class of the same name.
     */
    data class ConfigOption(
        val icon: Int,
        val title: String,
        val value: String,
        val type: ConfigOptionType
    )

    enum class ConfigOptionType {
        SELECTOR, TOGGLE, ACTION
    }
}
