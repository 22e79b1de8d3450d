/*
 * Builds the configuration page in code: a scroll view holds a card of selector rows for live
 * platform and professional field, followed by an inflated language-selection block.
 * createConfigGroup builds the card, with one row per option from createOptionRow and dividers
 * between rows. The language buttons and the swap button call the hosting LiveTranslationActivity.
 * updateLanguageLabels is how new language values reach both the labels and the stored fields,
 * which is why the label views are kept in fields.
 */
package com.lormemex.trans

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment

class ConfigTabFragment : Fragment() {

    /**
     * These stay null until onCreateView runs, so updates made before then only change the stored
     * strings.
     */
    private var languageGroup: View? = null
    private var sourceLanguageLabel: TextView? = null
    private var targetLanguageLabel: TextView? = null

    // 数据存储
    private var livePlatform = "其他平台"
    private var professionalField = "综合直播"
    /**
     * These seed the language labels on every onCreateView; updateLanguageLabels overwrites them,
     * so a view rebuilt while this fragment instance lives shows the last values set.
     */
    private var sourceLanguage = "中文"
    private var targetLanguage = "英文"
    /**
     * Set in onCreateView and reused by createOptionRow; building a row before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentInflater: LayoutInflater

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentInflater = inflater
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

        // 第一个配置组：直播平台和专业领域
        val group1Options = listOf(
            ConfigOption(R.drawable.ic_video, "直播平台", livePlatform, ConfigOptionType.SELECTOR),
            ConfigOption(R.drawable.ic_doc_text, "专业领域", professionalField, ConfigOptionType.SELECTOR)
        )
        // The rows copy livePlatform and professionalField as text at build time; changing those
        // fields later does not refresh the rows.
        contentLayout.addView(createConfigGroup(context, group1Options))

        // 创建语种选择组（单独的组）
        languageGroup = fragmentInflater.inflate(R.layout.layout_language_selection, contentLayout, false)
        
        // 获取标签引用
        sourceLanguageLabel = languageGroup?.findViewById<TextView>(R.id.sourceLanguageLabel)
        targetLanguageLabel = languageGroup?.findViewById<TextView>(R.id.targetLanguageLabel)
        
        // 设置初始值
        sourceLanguageLabel?.setText(sourceLanguage)
        // The labels start from the stored fields rather than from any text set in the layout.
        targetLanguageLabel?.setText(targetLanguage)
        
        // 设置点击事件 - 弹出语种选择
        languageGroup?.findViewById<LinearLayout>(R.id.sourceLanguageButton)?.setOnClickListener {
            (activity as? LiveTranslationActivity)?.showLanguageSelection(true)
        }
        
        // Source and target share showLanguageSelection, told apart by the boolean (true for
        // source, false for target); the as? cast yields null when detached or hosted by another
        // activity, so the click then does nothing.
        languageGroup?.findViewById<LinearLayout>(R.id.targetLanguageButton)?.setOnClickListener {
            (activity as? LiveTranslationActivity)?.showLanguageSelection(false)
        }
        
        // 设置交换按钮点击事件
        languageGroup?.findViewById<ImageButton>(R.id.swapLanguageButton)?.setOnClickListener {
            (activity as? LiveTranslationActivity)?.swapLanguages()
        }

        // 创建语种选择组的布局参数（添加顶部间距）
        val languageGroupParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // 20 dp converted to pixels, e.g. 20 × density 2.0 = 40 px, spacing the language block
            // below the card.
            topMargin = dpToPx(20) // 添加顶部间距
        }
        
        // The group was inflated without attaching to contentLayout, so it is added here with
        // explicit params, and that is how the top margin takes effect.
        contentLayout.addView(languageGroup, languageGroupParams)

        // A ScrollView accepts only one direct child, so every section sits inside contentLayout.
        scrollView.addView(contentLayout)
        return scrollView
    }
    
    // 更新语种标签
    fun updateLanguageLabels(sourceText: String, targetText: String) {
        // The ?. calls skip the labels when no view exists yet; the fields are still updated, so
        // the next onCreateView shows these values.
        sourceLanguageLabel?.setText(sourceText)
        targetLanguageLabel?.setText(targetText)
        sourceLanguage = sourceText
        targetLanguage = targetText
    }

    /**
     * Wraps options in a vertical card with a rounded background, one inflated row per option and
     * a 1 dp divider between consecutive rows; for two options the children are row, divider, row.
     */
    private fun createConfigGroup(context: Context, options: List<ConfigOption>): View {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = context.getDrawable(R.drawable.config_group_background)
            setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
        }

        options.forEachIndexed { index, option ->
            val optionView = createOptionRow(context, option)
            container.addView(optionView)

            // 添加分割线（除了最后一项）
            if (index < options.size - 1) {
                val divider = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(1)
                    ).apply {
                        setMargins(0, 0, 0, 0)
                    }
                    setBackgroundColor(Color.parseColor("#F2F2F7"))
                }
                container.addView(divider)
            }
        }

        return container
    }

    private fun createOptionRow(context: Context, option: ConfigOption): View {
        // Inflating with a null parent drops the layout params of the row's XML root; addView then
        // gives it the vertical LinearLayout defaults of full width and wrapped height.
        val view = fragmentInflater.inflate(R.layout.item_config_option, null)

        val icon = view.findViewById<ImageView>(R.id.optionIcon)
        val title = view.findViewById<TextView>(R.id.optionTitle)
        val value = view.findViewById<TextView>(R.id.optionValue)
        val chevron = view.findViewById<ImageView>(R.id.optionChevron)
        val switch = view.findViewById<Switch>(R.id.optionSwitch)

        icon.setImageResource(option.icon)
        title.text = option.title

        // The row layout holds all three trailing controls; each type shows one combination and
        // hides the rest with GONE, so hidden controls take no space.
        when (option.type) {
            ConfigOptionType.SELECTOR -> {
                value.text = option.value
                value.visibility = View.VISIBLE
                chevron.visibility = View.VISIBLE
                switch.visibility = View.GONE

                view.setOnClickListener {
                }
            }
            ConfigOptionType.TOGGLE -> {
                value.visibility = View.GONE
                chevron.visibility = View.GONE
                switch.visibility = View.VISIBLE
                // The switch starts checked only when the value text equals 开启; any other string
                // leaves it unchecked.
                switch.isChecked = option.value == "开启"

                switch.setOnCheckedChangeListener { _, _ ->
                }
            }
            ConfigOptionType.ACTION -> {
                value.text = option.value
                // ACTION rows show the value as colored text, with no chevron or switch.
                value.setTextColor(Color.parseColor("#007AFF"))
                value.visibility = View.VISIBLE
                chevron.visibility = View.GONE
                switch.visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Truncates toward zero: 5 dp at density 2.75 gives 13.75, which becomes 13 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Describes one row: the drawable resource id for its icon, its title, its displayed value
     * text and its presentation type.
     */
    data class ConfigOption(
        val icon: Int,
        val title: String,
        val value: String,
        val type: ConfigOptionType
    )

    /**
     * Selects the trailing controls: SELECTOR shows the value and a chevron, TOGGLE a switch,
     * ACTION colored value text.
     */
    enum class ConfigOptionType {
        SELECTOR, TOGGLE, ACTION
    }
}
