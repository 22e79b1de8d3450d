/*
 * Home screen that offers three feature cards, each opening its own activity, above a list of
 * saved records read from RecordManager. onViewCreated binds the views, wires the adapter and
 * click listeners, then loads records, and onResume loads them again. A load reads records on the
 * IO dispatcher, seeds an intro note under a mutex when storage is empty, then on the main thread
 * refills historyData, the list instance handed to HistoryAdapter, and sizes the list view. A long
 * press leads through an action dialog and a confirm dialog to deletion, which reloads the list.
 */
package com.lormemex.trans.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lormemex.trans.EditActivity
import com.lormemex.trans.LiveTranslationActivity
import com.lormemex.trans.R
import com.lormemex.trans.activity.ConversationTranslationActivity
import com.lormemex.trans.activity.SimultaneousInterpretationActivity
import com.lormemex.trans.adapter.HistoryAdapter
import com.lormemex.trans.dialog.HistoryRecordActionDialog
import com.lormemex.trans.dialog.MessageDialog
import com.lormemex.trans.manager.NoteType
import com.lormemex.trans.manager.RecordInfo
import com.lormemex.trans.manager.RecordManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Function: 主页Fragment
 * 作用: 显示功能导航和历史记录
 */
class HomeFragment : Fragment() {

    // 缓存UI元素，避免重复查找
    private lateinit var backgroundImageView: ImageView
    private lateinit var appIconImageView: ImageView
    private lateinit var simultaneousCard: View
    private lateinit var liveCard: View
    private lateinit var dialogCard: View
    private lateinit var historyRecyclerView: RecyclerView
    /**
     * Set in onViewCreated before the first load, and onResume always comes later in the
     * lifecycle, so loads normally see it initialized.
     */
    private lateinit var recordManager: RecordManager
    
    // 历史数据列表
    private val historyData = mutableListOf<RecordInfo>()
    
    // 历史记录适配器
    private lateinit var historyAdapter: HistoryAdapter

    /**
     * Function: 创建Fragment视图
     * 作用: 加载主页主界面布局
     */
    override fun onCreateView(
        inflater: LayoutInflater, 
        container: ViewGroup?, 
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化RecordManager
        recordManager = RecordManager.getInstance(requireContext())
        
        // setupUI must come before loadHistoryData: the main-thread half of a load calls
        // historyAdapter, a lateinit that would throw if still unset.
        setupUI()
        setupClickListeners()
        loadHistoryData()
    }
    
    /**
     * On first display this runs right after onViewCreated, so two loads start back to back; on
     * returning from a launched activity it picks up records changed there.
     */
    override fun onResume() {
        super.onResume()
        // 页面可见时重新加载历史数据，确保显示最新内容
        loadHistoryData()
    }

    /**
     * Function: 设置UI元素
     * 作用: 初始化界面元素和样式
     */
    private fun setupUI() {
        // 查找UI元素
        backgroundImageView = requireView().findViewById(R.id.backgroundImageView)
        // requireView() is valid here only because setupUI is called from onViewCreated, after
        // onCreateView has returned the layout.
        appIconImageView = requireView().findViewById(R.id.appIconImageView)
        simultaneousCard = requireView().findViewById(R.id.simultaneousCard)
        liveCard = requireView().findViewById(R.id.liveCard)
        dialogCard = requireView().findViewById(R.id.dialogCard)
        historyRecyclerView = requireView().findViewById(R.id.historyRecyclerView)
        
        // 设置RecyclerView
        historyRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Item clicks hand the tapped RecordInfo back: a tap opens it for editing by id, and a
        // long press opens the action menu.
        historyAdapter = HistoryAdapter(
            historyData = historyData,
            onItemClick = { recordInfo ->
                // 点击历史记录，跳转到编辑页面
                openEditActivity(recordInfo.recordId)
            },
            onItemLongClick = { recordInfo ->
                // 长按历史记录，显示操作选项
                showRecordActionDialog(recordInfo)
            }
        )
        historyRecyclerView.adapter = historyAdapter
    }
    
    /**
     * Function: 设置点击监听器
     * 作用: 为按钮添加点击事件处理
     */
    private fun setupClickListeners() {
        // 同声传译卡片点击事件
        simultaneousCard.setOnClickListener {
            openSimultaneousInterpretationActivity()
        }
        
        // 直播翻译卡片点击事件
        liveCard.setOnClickListener {
            openLiveTranslationActivity()
        }
        
        // 对话翻译卡片点击事件
        dialogCard.setOnClickListener {
            openDialogTranslationActivity()
        }
    }

    /**
     * Function: 加载历史数据
     * 作用: 从RecordManager获取所有记录信息
     */
    private fun loadHistoryData() {
        // Each call makes a new scope that is not tied to the fragment lifecycle, so loads are not
        // cancelled with the view, and the two loads from onViewCreated and onResume can overlap.
        CoroutineScope(Dispatchers.IO).launch {
            // 1) 先读取一次
            var list = recordManager.getAllRecordInfos()
            // 2) 若为空，加锁后再次读取，仍为空则创建功能介绍记录
            if (list.isEmpty()) {
                // Double-checked creation: if two overlapping loads both read an empty list, the
                // mutex lets only one through at a time, and the second re-reads and finds the
                // intro record the first one saved. The mutex belongs to this fragment instance,
                // so it only serializes loads within one instance.
                createIntroRecordMutex.withLock {
                    val latest = recordManager.getAllRecordInfos()
                    if (latest.isNotEmpty()) {
                        list = latest
                    } else {
                        // 说明：避免重复插入，若已存在相同标题记录则不重复创建
                        val exists = latest.any { it.title == "功能介绍" }
                        if (!exists) {
                            // The record info is created first so its recordId can key the saved
                            // tiptap JSON body. The list then shows just this record without
                            // reading storage again.
                            val rec = recordManager.createRecordInfo("功能介绍", NoteType.NOTE)
                            val content = createIntroTiptapContent()
                            recordManager.saveNoteContent(rec.recordId, content)
                            println("已创建功能介绍记录: ${rec.recordId}")
                            list = listOf(rec)
                        } else {
                            list = latest
                        }
                    }
                }
            }
            // UI changes must run on the main thread. historyData is changed only here, on that
            // thread, so the adapter never sees it half-filled.
            CoroutineScope(Dispatchers.Main).launch {
                historyData.clear()
                historyData.addAll(list)
                
                // A full refresh is used because the whole list is replaced, not edited item by
                // item.
                historyAdapter.notifyDataSetChanged()
                // 调整 RecyclerView 高度
                adjustHistoryRecyclerViewHeight()
            }
        }
    }
    
    /**
     * Function: 调整历史记录列表高度
     * 作用: 根据内容高度动态调整 RecyclerView 的高度
     */
    private fun adjustHistoryRecyclerViewHeight() {
        // Returns early after onDestroyView, when view is null, or if any of the looked-up ids is
        // missing from the layout.
        val view = view ?: return
        val contentView = view.findViewById<ViewGroup>(R.id.contentView) ?: return
        val historySectionView = view.findViewById<View>(R.id.historySectionView) ?: return
        val historyTitleLabel = view.findViewById<TextView>(R.id.historyTitleLabel) ?: return
        
        // Posting defers the measurement until after layout, when heights are set. A height of 0
        // means layout has not happened yet, and the list is left as it is.
        historyRecyclerView.post {
            val contentHeight = contentView.height
            if (contentHeight > 0) {
                // 计算其他元素占用的高度
                val historySectionTop = historySectionView.top - contentView.top
                val titleHeight = historyTitleLabel.height
                // density is truncated before scaling, e.g. 2.75 becomes 2, giving 48 px of
                // spacing rather than 66.
                val spacing = contentView.resources.displayMetrics.density.toInt() * 24 // 预留间距
                val paddingBottom = contentView.resources.displayMetrics.density.toInt() * 12
                val bottomPadding = contentView.paddingBottom
                
                // Example: contentHeight 2000, section offset 800, title 60, spacing 72 and extra
                // padding 36 at density 3, paddingBottom 0, which leaves 1032 px for the list.
                val availableHeight = contentHeight - historySectionTop - titleHeight - spacing - paddingBottom - bottomPadding
                
                if (availableHeight > 0) {
                    // 设置 RecyclerView 的高度
                    val layoutParams = historyRecyclerView.layoutParams
                    // WRAP_CONTENT first lets the list measure its natural height. The second post
                    // then checks that height after the new layout and caps it at availableHeight,
                    // reusing the same params object.
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    historyRecyclerView.layoutParams = layoutParams
                    
                    // 确保不超过可用高度
                    historyRecyclerView.post {
                        if (historyRecyclerView.height > availableHeight) {
                            layoutParams.height = availableHeight
                            historyRecyclerView.layoutParams = layoutParams
                        }
                    }
                }
            }
        }
    }
    
    // 使用互斥锁防止并发创建
    private val createIntroRecordMutex = Mutex()
    
    /**
     * Function: 创建功能介绍记录（tiptap JSON）
     * 作用: 写入一条备忘录，内容为功能介绍
     */
    private fun createIntroRecord() {
        // Creates the intro note without the mutex or the emptiness check, so each call adds one
        // more record.
        CoroutineScope(Dispatchers.IO).launch {
            val rec = recordManager.createRecordInfo("功能介绍", NoteType.NOTE)
            val content = createIntroTiptapContent()
            recordManager.saveNoteContent(rec.recordId, content)
            println("已创建功能介绍记录: ${rec.recordId}")
        }
    }
    
    /**
     * Function: 构建功能介绍内容（tiptap JSON 格式）
     * 作用: 生成包含可音随译功能介绍的 JSON 字符串
     */
    private fun createIntroTiptapContent(): String {
        // A tiptap document: a level-1 heading and an intro paragraph, then five level-2 headings
        // each followed by a paragraph, with a final extra paragraph. The raw string contains no
        // $, so nothing is interpolated; adding one before an identifier would start a template.
        return """{
  "type": "doc",
  "content": [
    {
      "type": "heading",
      "attrs": {
        "level": 1,
        "textAlign": "left"
      },
      "content": [
        {
          "type": "text",
          "text": "欢迎使用可音随译"
        }
      ]
    },
    {
      "type": "paragraph",
      "content": [
        {
          "type": "text",
          "text": "可音随译是一款强大的实时翻译和记录工具，为您提供以下核心功能："
        }
      ]
    },
    {
      "type": "heading",
      "attrs": {
        "level": 2,
        "textAlign": "left"
      },
      "content": [
        {
          "type": "text",
          "text": "🎤 同声传译"
        }
      ]
    },
    {
      "type": "paragraph",
      "content": [
        {
          "type": "text",
          "text": "实时语音翻译，支持会议、外语听课、旅游等场景。只需点击开始录音，系统会自动识别语音并进行翻译。"
        }
      ]
    },
    {
      "type": "heading",
      "attrs": {
        "level": 2,
        "textAlign": "left"
      },
      "content": [
        {
          "type": "text",
          "text": "📺 直播翻译"
        }
      ]
    },
    {
      "type": "paragraph",
      "content": [
        {
          "type": "text",
          "text": "专为短视频、发布会、直播节目设计的翻译功能，让您不错过任何精彩内容。"
        }
      ]
    },
    {
      "type": "heading",
      "attrs": {
        "level": 2,
        "textAlign": "left"
      },
      "content": [
        {
          "type": "text",
          "text": "📱 屏幕翻译"
        }
      ]
    },
    {
      "type": "paragraph",
      "content": [
        {
          "type": "text",
          "text": "支持漫画、文档浏览时的屏幕内容翻译，让阅读更加便捷。"
        }
      ]
    },
    {
      "type": "heading",
      "attrs": {
        "level": 2,
        "textAlign": "left"
      },
      "content": [
        {
          "type": "text",
          "text": "📝 智能记录"
        }
      ]
    },
    {
      "type": "paragraph",
      "content": [
        {
          "type": "text",
          "text": "所有翻译内容都会自动保存到历史记录中，您可以随时查看、编辑和管理。支持富文本编辑，让记录更加丰富。"
        }
      ]
    },
    {
      "type": "heading",
      "attrs": {
        "level": 2,
        "textAlign": "left"
      },
      "content": [
        {
          "type": "text",
          "text": "🚀 开始使用"
        }
      ]
    },
    {
      "type": "paragraph",
      "content": [
        {
          "type": "text",
          "text": "点击上方功能卡片即可开始使用相应功能。首次使用建议先体验同声传译功能。"
        }
      ]
    },
    {
      "type": "paragraph",
      "content": [
        {
          "type": "text",
          "text": "如有任何问题，请通过设置页面联系我们。祝您使用愉快！"
        }
      ]
    }
  ]
}"""
    }
    
    /**
     * Function: 打开同声传译Activity
     * 作用: 跳转到同声传译功能页面
     */
    private fun openSimultaneousInterpretationActivity() {
        // Explicit intents with no extras, as in the other two card launchers below.
        val intent = Intent(requireContext(), SimultaneousInterpretationActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Function: 打开直播翻译Activity
     * 作用: 跳转到直播翻译功能页面
     */
    private fun openLiveTranslationActivity() {
        val intent = Intent(requireContext(), LiveTranslationActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Function: 打开对话翻译Activity
     * 作用: 跳转到对话翻译功能页面
     */
    private fun openDialogTranslationActivity() {
        val intent = Intent(requireContext(), ConversationTranslationActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Function: 打开编辑Activity
     * 作用: 跳转到编辑页面查看和编辑记录
     * @param recordId 记录ID
     */
    private fun openEditActivity(recordId: String) {
        val intent = Intent(requireContext(), EditActivity::class.java)
        // The id travels under the literal key "recordId".
        intent.putExtra("recordId", recordId)
        startActivity(intent)
    }
    
    /**
     * Function: 显示记录操作选择对话框
     * 作用: 长按记录时弹出操作选择对话框
     */
    private fun showRecordActionDialog(recordInfo: RecordInfo) {
        // The callback captures this recordInfo, so the delete confirmation applies to the row
        // that was long-pressed.
        val dialog = HistoryRecordActionDialog.newInstance(
            onDeleteClick = {
                // 显示删除确认对话框
                showDeleteConfirmDialog(recordInfo)
            }
        )
        dialog.show(parentFragmentManager, "HistoryRecordActionDialog")
    }
    
    /**
     * Function: 显示删除确认对话框
     * 作用: 删除记录前显示确认对话框
     */
    private fun showDeleteConfirmDialog(recordInfo: RecordInfo) {
        // Only confirming deletes anything. Cancel runs an empty callback and leaves the record in
        // place.
        val dialog = MessageDialog.newInstance(
            title = "确认删除",
            message = "确定要删除这条记录吗？删除后无法恢复。",
            confirmText = "确认",
            cancelText = "取消",
            showCancel = true,
            onConfirm = {
                deleteRecord(recordInfo.recordId)
            },
            onCancel = {
                // 用户取消删除
            }
        )
        dialog.show(parentFragmentManager, "DeleteConfirmDialog")
    }
    
    /**
     * Function: 删除记录
     * 作用: 删除指定ID的记录
     */
    private fun deleteRecord(recordId: String) {
        // lifecycleScope is cancelled when the fragment is destroyed. The success toast and the
        // reload both run only if deleteRecordInfo returns without throwing.
        lifecycleScope.launch {
            try {
                recordManager.deleteRecordInfo(recordId)
                Toast.makeText(requireContext(), "记录已删除", Toast.LENGTH_SHORT).show()
                // 重新加载历史数据
                loadHistoryData()
            } catch (e: Exception) {
                // If the exception has no message, the template prints "null" after the colon.
                Toast.makeText(requireContext(), "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
