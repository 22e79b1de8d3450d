/*
 * Keeps translation records in its own private list and shows each one as a row with the original
 * and the translated text. Callers change that list only through addItem, updateLastItem,
 * clearItems and addAllItems. Each of these edits the list and then sends the matching
 * RecyclerView notification, so the shown rows follow the data. getAllItems hands out a separate
 * copy of the list.
 */
package com.lormemex.trans.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.data.TranslationItem

/**
 * 翻译列表适配器
 */
class TranslationAdapter : RecyclerView.Adapter<TranslationAdapter.TranslationViewHolder>() {

    private val items = mutableListOf<TranslationItem>()

    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TranslationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_translation, parent, false)
        return TranslationViewHolder(view)
    }

    /**
     * 绑定数据
     */
    override fun onBindViewHolder(holder: TranslationViewHolder, position: Int) {
        val item = items[position]
        holder.originalText.text = item.originalText
        holder.translatedText.text = item.translatedText
    }

    /**
     * 获取项目数量
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * 添加一条新的翻译记录
     */
    fun addItem(item: TranslationItem) {
        items.add(item)
        // The new record is always appended, so its index is the new size minus one.
        notifyItemInserted(items.size - 1)
    }

    /**
     * 更新最后一条记录的翻译内容
     */
    fun updateLastItem(originalText: String, translatedText: String) {
        // An empty list makes this a no-op. Otherwise copy keeps every other field of the last
        // record and replaces only its two texts.
        if (items.isNotEmpty()) {
            val lastIndex = items.size - 1
            val updatedItem = items[lastIndex].copy(
                originalText = originalText,
                translatedText = translatedText
            )
            items[lastIndex] = updatedItem
            notifyItemChanged(lastIndex)
        }
    }

    /**
     * 清空所有记录
     */
    fun clearItems() {
        // The size is read before clearing because the notification needs the count of removed
        // rows. An empty list reports a range of zero.
        val size = items.size
        items.clear()
        notifyItemRangeRemoved(0, size)
    }
    
    /**
     * 获取所有翻译项
     */
    fun getAllItems(): List<TranslationItem> {
        // toList returns a new list, so callers cannot change the adapter's own list through it.
        return items.toList()
    }
    
    /**
     * 添加多个翻译项
     */
    fun addAllItems(newItems: List<TranslationItem>) {
        items.addAll(newItems)
        // The whole list is reported as changed, so every visible row is rebound rather than only
        // the appended ones.
        notifyDataSetChanged()
    }

    /**
     * ViewHolder 类
     */
    class TranslationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val originalText: TextView = itemView.findViewById(R.id.originalText)
        val translatedText: TextView = itemView.findViewById(R.id.translatedText)
    }
}
