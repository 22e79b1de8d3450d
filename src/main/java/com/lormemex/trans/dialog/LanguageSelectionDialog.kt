/*
 * Shows a bottom sheet for picking either the source or the target language from a searchable
 * list. newInstance flattens every language into a pipe-delimited string in the arguments Bundle,
 * and onCreate rebuilds them. onViewCreated then wires up the search field, the close button and
 * the adapter. Each edit to the search text reruns filterLanguages, which hands the adapter the
 * matching languages plus the current language to mark. Tapping a row reports the language and the
 * isSource flag to the listener and then dismisses the sheet. onCreateDialog rounds the sheet's
 * top corners and sizes it to 60% of the screen height.
 */
package com.lormemex.trans.dialog

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lormemex.trans.R
import com.lormemex.trans.api.model.Language

/**
 * 语言选择对话框
 */
class LanguageSelectionDialog : BottomSheetDialogFragment() {
    
    /**
     * Callback the host implements. isSource echoes the flag given to newInstance, so one listener
     * can serve both the source and the target picker.
     */
    interface OnLanguageSelectedListener {
        fun onLanguageSelected(language: Language, isSource: Boolean)
    }
    
    /**
     * All five fields are filled from the arguments Bundle in onCreate. After that,
     * filteredLanguages is replaced on each search change and holds a subset of availableLanguages
     * in their original order.
     */
    private var isSource = false
    private var currentSourceLanguage: Language? = null
    private var currentTargetLanguage: Language? = null
    private var availableLanguages: List<Language> = emptyList()
    private var filteredLanguages: List<Language> = emptyList()
    
    /**
     * These views are bound in onViewCreated, so nothing may touch them before that callback has
     * run.
     */
    private lateinit var titleLabel: TextView
    private lateinit var closeButton: ImageButton
    private lateinit var searchEditText: EditText
    private lateinit var recyclerView: RecyclerView
    
    /**
     * filterLanguages writes to the adapter, so it must be initialized before any search text
     * changes.
     */
    private lateinit var adapter: LanguageAdapter
    /**
     * Held only in memory and set through the setter, apart from the arguments Bundle. When it is
     * null, a tap just dismisses the sheet.
     */
    private var listener: OnLanguageSelectedListener? = null
    
    fun setOnLanguageSelectedListener(listener: OnLanguageSelectedListener) {
        this.listener = listener
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle is called in onCreate, before the dialog is built, so the
        // BottomSheetDialogStyle theme applies to it.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle)

        // With no arguments, every field keeps its default: isSource is false, there are no
        // current languages and the list is empty.
        arguments?.let { args ->
            isSource = args.getBoolean(ARG_IS_SOURCE, false)
            // Each language arrives as a string written by serializeLanguage and is rebuilt field
            // by field.
            args.getString(ARG_CURRENT_SOURCE_LANGUAGE)?.let {
                currentSourceLanguage = deserializeLanguage(it)
            }
            args.getString(ARG_CURRENT_TARGET_LANGUAGE)?.let {
                currentTargetLanguage = deserializeLanguage(it)
            }
            // If the array is missing, availableLanguages stays empty, and onViewCreated later
            // shows the empty list with a hint.
            args.getStringArray(ARG_AVAILABLE_LANGUAGES)?.let { serializedArray ->
                availableLanguages = serializedArray.map { deserializeLanguage(it) }
                println("对话框：加载了 ${availableLanguages.size} 种语言")
            } ?: run {
                println("对话框：语言列表为空")
            }
        }
        // Filtering starts from the full list, so the first render shows every language.
        filteredLanguages = availableLanguages
        println("对话框：过滤后的语言数量 = ${filteredLanguages.size}")
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_language_selection, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        titleLabel = view.findViewById(R.id.titleLabel)
        closeButton = view.findViewById(R.id.closeButton)
        searchEditText = view.findViewById(R.id.searchEditText)
        recyclerView = view.findViewById(R.id.recyclerView)
        
        // 设置 UI
        titleLabel.text = if (isSource) "选择源语言" else "选择目标语言"
        closeButton.setOnClickListener { dismiss() }
        
        // Only afterTextChanged does any work. Each edit filters again from the full list, so
        // deleting characters widens the results again.
        searchEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // A null Editable is treated as an empty query, which restores the full list.
                filterLanguages(s?.toString() ?: "")
            }
        })
        
        // 初始化 RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The click lambda reports the chosen language with this dialog's isSource flag and then
        // closes the sheet, so one tap both selects and dismisses.
        adapter = LanguageAdapter { language ->
            listener?.onLanguageSelected(language, isSource)
            dismiss()
        }
        recyclerView.adapter = adapter
        
        // Only the language for the side being picked is passed on to receive the checkmark.
        val currentLang = if (isSource) currentSourceLanguage else currentTargetLanguage
        println("对话框：准备设置语言列表，数量 = ${filteredLanguages.size}, 当前语言 = ${currentLang?.chineseName}")
        adapter.setLanguages(filteredLanguages, currentLang)
        
        // 如果列表为空，显示提示
        if (filteredLanguages.isEmpty()) {
            println("对话框：语言列表为空，显示提示")
            // The hint replaces the search placeholder to explain the empty list. The field still
            // accepts input, but filtering an empty list stays empty.
            searchEditText.hint = "暂无可用语言，请稍后再试"
        }
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as com.google.android.material.bottomsheet.BottomSheetDialog
        // Styling happens in the show listener, where the design_bottom_sheet view is looked up
        // from the shown dialog.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                // 创建带圆角的背景
                val cornerRadius = 20 * resources.displayMetrics.density
                // The radius is 20 dp in pixels, for example 60 px at density 3.0. Only the two
                // top corners are rounded, and the bottom ones stay square.
                val shapeAppearanceModel = com.google.android.material.shape.ShapeAppearanceModel.builder()
                    .setTopLeftCornerSize(cornerRadius)
                    .setTopRightCornerSize(cornerRadius)
                    .setBottomLeftCornerSize(0f)
                    .setBottomRightCornerSize(0f)
                    .build()
                val shapeDrawable = com.google.android.material.shape.MaterialShapeDrawable(shapeAppearanceModel)
                shapeDrawable.setFillColor(ColorStateList.valueOf(Color.WHITE))
                shapeDrawable.setElevation(0f) // 禁用自动添加的阴影效果
                it.background = shapeDrawable
                it.clipToOutline = true // 确保内容也被裁剪到圆角区域
                
                // 设置底部表单行为
                val behavior = com.google.android.material.bottomsheet.BottomSheetBehavior.from(it)
                
                // 计算弹窗高度为屏幕高度的 60%
                val displayMetrics = resources.displayMetrics
                val screenHeight = displayMetrics.heightPixels
                // At a screen height of 2000 px this gives 1200 px, and toInt drops any fraction.
                val dialogHeight = (screenHeight * 0.6).toInt()
                
                // 设置 BottomSheet 的高度
                val layoutParams = it.layoutParams
                layoutParams.height = dialogHeight
                // Reassigning layoutParams makes the sheet pick up the new fixed height.
                it.layoutParams = layoutParams
                
                // 设置展开状态和折叠高度
                behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
                // peekHeight equals the sheet height, so the collapsed and expanded positions
                // coincide at 60% of the screen.
                behavior.peekHeight = dialogHeight
            }
        }
        return dialog
    }
    
    /**
     * Matching is by substring on four fields. name, nativeName and code are compared lowercased,
     * and chineseName is compared as typed. For example, the query "EN" becomes "en" and matches a
     * language whose code is "en".
     */
    private fun filterLanguages(searchText: String) {
        filteredLanguages = if (searchText.isEmpty()) {
            availableLanguages
        } else {
            availableLanguages.filter { lang ->
                lang.name.lowercase().contains(searchText.lowercase()) ||
                lang.nativeName.lowercase().contains(searchText.lowercase()) ||
                lang.chineseName.contains(searchText) ||
                lang.code.lowercase().contains(searchText.lowercase())
            }
        }
        // The language to mark is passed again on every filter, so the checkmark stays on its row
        // after the list is swapped.
        adapter.setLanguages(filteredLanguages, if (isSource) currentSourceLanguage else currentTargetLanguage)
    }
    
    /**
     * Keeps the list it is given and redraws every row whenever setLanguages replaces it.
     */
    private class LanguageAdapter(
        private val onLanguageClick: (Language) -> Unit
    ) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
        
        private var languages: List<Language> = emptyList()
        private var selectedLanguage: Language? = null
        
        fun setLanguages(languages: List<Language>, selectedLanguage: Language?) {
            println("适配器：设置语言列表 - 数量: ${languages.size}, 选中语言: ${selectedLanguage?.chineseName}")
            this.languages = languages
            this.selectedLanguage = selectedLanguage
            // notifyDataSetChanged rebinds all rows, which is how a newly filtered list replaces
            // the old one on screen.
            notifyDataSetChanged()
            println("适配器：notifyDataSetChanged() 已调用")
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_language, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val language = languages[position]
            // Selection compares codes rather than whole objects, so a language rebuilt from the
            // Bundle still matches. With no current language, no row is marked.
            holder.bind(language, language.code == selectedLanguage?.code)
            // The click listener is reset on every bind, so a recycled row reports the language it
            // now shows.
            holder.itemView.setOnClickListener { onLanguageClick(language) }
        }
        
        override fun getItemCount(): Int {
            val count = languages.size
            println("适配器：getItemCount() = $count")
            return count
        }
        
        /**
         * Looks up its four child views once per inflated row and reuses them on every bind.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val flagLabel: TextView = itemView.findViewById(R.id.flagLabel)
            private val nameLabel: TextView = itemView.findViewById(R.id.nameLabel)
            private val nativeNameLabel: TextView = itemView.findViewById(R.id.nativeNameLabel)
            private val checkmarkImageView: ImageButton = itemView.findViewById(R.id.checkmarkImageView)
            
            fun bind(language: Language, isSelected: Boolean) {
                // 打印语言数据用于调试
                println("=== 绑定语言项 ===")
                println("code: ${language.code}")
                println("name: ${language.name}")
                println("englishName: ${language.englishName}")
                println("nativeName: ${language.nativeName}")
                println("chineseName: ${language.chineseName}")
                println("flag: ${language.flag}")
                println("==================")
                
                // 设置国旗
                if (!language.flag.isNullOrEmpty()) {
                    // A null or empty flag hides the label with GONE, so it takes no space in the
                    // row.
                    flagLabel.text = language.flag
                    flagLabel.visibility = View.VISIBLE
                } else {
                    flagLabel.visibility = View.GONE
                }
                
                // 设置第一行：语言名称
                // 优先使用 nativeName，为空时依次使用 name、englishName
                val firstLine = when {
                    // The first line falls back from nativeName to name to englishName and then to
                    // empty. For example, an empty nativeName with name "French" shows "French".
                    !language.nativeName.isNullOrEmpty() -> language.nativeName
                    !language.name.isNullOrEmpty() -> language.name
                    !language.englishName.isNullOrEmpty() -> language.englishName
                    else -> ""
                }
                nameLabel.text = firstLine
                
                // 设置第二行：中文名称
                // 优先使用 chineseName，如果为空则使用 name
                val secondLine = when {
                    // The second line falls back from chineseName to name and then to empty.
                    !language.chineseName.isNullOrEmpty() -> language.chineseName
                    !language.name.isNullOrEmpty() -> language.name
                    else -> ""
                }
                
                nativeNameLabel.text = secondLine
                println("最终显示 - 第一行: '$firstLine', 第二行: '$secondLine'")
                // 确保第一行和第二行都可见
                nameLabel.visibility = View.VISIBLE
                nativeNameLabel.visibility = View.VISIBLE
                
                // 确保文本内容从左侧开始显示
                nameLabel.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                // Gravity, alignment and colors are set in code on every bind, with the same
                // values for every row regardless of the item layout.
                nativeNameLabel.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                nameLabel.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                nativeNameLabel.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                nameLabel.setTextColor(itemView.context.getColor(android.R.color.black))
                nativeNameLabel.setTextColor(itemView.context.getColor(android.R.color.darker_gray))
                
                // 设置选中状态
                checkmarkImageView.visibility = if (isSelected) View.VISIBLE else View.GONE
                // Only selected rows are tinted. If looking up system_blue throws, the catch
                // branch applies a fixed ARGB value instead.
                if (isSelected) {
                    try {
                        val systemBlueColor = itemView.context.getColor(com.lormemex.trans.R.color.system_blue)
                        checkmarkImageView.setColorFilter(systemBlueColor, android.graphics.PorterDuff.Mode.SRC_IN)
                    } catch (e: Exception) {
                        // 如果找不到资源，使用硬编码的颜色值
                        val color = 0xFF007AFF.toInt()
                        checkmarkImageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
                    }
                }
                
                // 选中状态时设置选中背景
                if (isSelected) {
                    // Both branches set a background, so a recycled row that was once selected
                    // loses its highlight when it is bound unselected.
                    itemView.setBackgroundResource(com.lormemex.trans.R.drawable.language_item_selected_background)
                } else {
                    itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                }
                
                // 再次验证 TextView 的文本内容
                println("绑定完成 - nameLabel.text: '${nameLabel.text}', nativeNameLabel.text: '${nativeNameLabel.text}'")
            }
        }
    }
    
    companion object {
        private const val ARG_IS_SOURCE = "is_source"
        private const val ARG_CURRENT_SOURCE_LANGUAGE = "current_source_language"
        private const val ARG_CURRENT_TARGET_LANGUAGE = "current_target_language"
        private const val ARG_AVAILABLE_LANGUAGES = "available_languages"
        
        /**
         * Both current languages must be non-null. Everything is flattened to strings, so the
         * Bundle holds only a boolean, strings and a string array.
         */
        fun newInstance(
            isSource: Boolean,
            currentSourceLanguage: Language,
            currentTargetLanguage: Language,
            availableLanguages: List<Language>
        ): LanguageSelectionDialog {
            val args = Bundle().apply {
                putBoolean(ARG_IS_SOURCE, isSource)
                putString(ARG_CURRENT_SOURCE_LANGUAGE, serializeLanguage(currentSourceLanguage))
                putString(ARG_CURRENT_TARGET_LANGUAGE, serializeLanguage(currentTargetLanguage))
                putStringArray(ARG_AVAILABLE_LANGUAGES, availableLanguages.map { serializeLanguage(it) }.toTypedArray())
            }
            // Passing the data through arguments lets onCreate rebuild the state from the Bundle
            // instead of from constructor parameters.
            return LanguageSelectionDialog().apply { arguments = args }
        }
        
        private fun serializeLanguage(language: Language): String {
            // The seven fields are joined with '|' in a fixed order that deserializeLanguage reads
            // by position. A null flag or lanCode becomes an empty segment.
            return "${language.code}|${language.name}|${language.englishName}|${language.nativeName}|${language.chineseName}|${language.flag ?: ""}|${language.lanCode ?: ""}"
        }
        
        private fun deserializeLanguage(str: String): Language {
            // Segments are read back by index, and a missing one defaults to empty. For example,
            // "a|b|c|d|e||" splits into seven parts whose last two are empty, so flag and lanCode
            // come back null.
            val parts = str.split("|")
            return Language(
                code = parts.getOrElse(0) { "" },
                name = parts.getOrElse(1) { "" },
                englishName = parts.getOrElse(2) { "" },
                nativeName = parts.getOrElse(3) { "" },
                chineseName = parts.getOrElse(4) { "" },
                flag = parts.getOrElse(5) { "" }.takeIf { it.isNotEmpty() },
                lanCode = parts.getOrElse(6) { "" }.takeIf { it.isNotEmpty() }
            )
        }
    }
}
