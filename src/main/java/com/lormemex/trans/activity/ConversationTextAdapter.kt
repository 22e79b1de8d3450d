/*
 * Shows one language's side of a conversation, one text line per message. Each row picks the
 * message text whose language code matches the adapter's language. The last position is drawn
 * larger and black, and all earlier rows smaller and grey.
 */
package com.lormemex.trans.activity

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R

/**
 * 对话文本适配器
 * 用于展示对方语言或我方语言的文本
 */
class ConversationTextAdapter(
    private val messages: List<ConversationMessage>,
    private val language: String // 要显示的语言代码
) : RecyclerView.Adapter<ConversationTextAdapter.ViewHolder>() {
    
    init {
        println("🔧 ConversationTextAdapter 初始化 - language: $language, messages.size: ${messages.size}")
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textLabel: TextView = itemView.findViewById(R.id.textLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_conversation_text, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        // Only the row at the last index counts as latest. An earlier row keeps its latest styling
        // until it is bound again.
        val isLatest = position == messages.size - 1
        
        println("📝 ConversationTextAdapter - position: $position/${messages.size - 1}, isLatest: $isLatest, language: $language")
        
        // 选出与该语言代码相符的文本
        val text = if (message.sourceLanguageCode == language) {
            message.sourceText
        } else if (message.targetLanguageCode == language) {
            message.targetText
        } else {
            ""
        }
        
        // sourceText is picked when sourceLanguageCode matches and targetText when only
        // targetLanguageCode matches. If both match, sourceText wins; if neither matches, the row
        // is blank.
        holder.textLabel.text = text
        
        // 最新的消息使用大字体和全黑色，历史消息使用小字体和灰色
        holder.textLabel.textSize = if (isLatest) 18f else 16f
        // Size and color are set on every bind so a recycled holder never keeps the previous row's
        // styling.
        holder.textLabel.setTextColor(
            if (isLatest) Color.parseColor("#FF000000") 
            else Color.parseColor("#FF8E8E93")
        )
    }

    override fun getItemCount(): Int = messages.size
}
