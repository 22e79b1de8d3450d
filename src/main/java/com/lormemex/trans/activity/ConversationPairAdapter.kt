/*
 * Binds each ConversationMessage to a card row that shows the original text and, when it exists,
 * the translation, each under a language-name label. A message counts as ours when its
 * sourceLanguageCode equals currentSourceLanguageCode. That flag decides which of the two Language
 * objects labels each line and whether the card sits on the end or start side. The list is only
 * read by index and size, so rows change only when the adapter is notified.
 */
package com.lormemex.trans.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.api.model.Language

/**
 * 对话消息配对适配器
 * 用于展示用户消息对（原文 + 翻译）
 */
class ConversationPairAdapter(
    private val messages: List<ConversationMessage>,
    private val sourceLanguage: Language?,
    private val targetLanguage: Language?,
    private val currentSourceLanguageCode: String  // 我方源语言代码
) : RecyclerView.Adapter<ConversationPairAdapter.ViewHolder>() {

    /**
     * Looks up the six row views once per inflated row, so each bind reuses them instead of
     * searching the tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val sourceLanguageLabel: TextView = itemView.findViewById(R.id.sourceLanguageLabel)
        val sourceTextLabel: TextView = itemView.findViewById(R.id.sourceTextLabel)
        val divider: View = itemView.findViewById(R.id.divider)
        val targetLanguageLabel: TextView = itemView.findViewById(R.id.targetLanguageLabel)
        val targetTextLabel: TextView = itemView.findViewById(R.id.targetTextLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_conversation_pair, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        
        // 判断是我方消息还是对方消息
        // 如果消息的源语言代码与我方源语言代码相同，说明是我方说的话
        val isMyMessage = message.sourceLanguageCode == currentSourceLanguageCode
        
        // Both languages are logged on every bind, so these lines run once per row shown or
        // recycled.
        println("🌐 原语种（sourceLanguage）: code=${sourceLanguage?.code}, chineseName=${sourceLanguage?.chineseName}, name=${sourceLanguage?.name}")
        println("🌐 目标语种（targetLanguage）: code=${targetLanguage?.code}, chineseName=${targetLanguage?.chineseName}, name=${targetLanguage?.name}")
        
        // 根据消息类型显示不同的语言标题
        // 我方消息：第一行显示源语言，第二行显示目标语言
        // 对方消息：第一行显示目标语言，第二行显示源语言
        val firstLineLanguage = if (isMyMessage) {
            // 我方消息：第一行显示源语言
            sourceLanguage?.let { it.chineseName?.takeIf { name -> name.isNotEmpty() } ?: it.name?.takeIf { name -> name.isNotEmpty() } } ?: "源语言"
        } else {
            // 对方消息：第一行显示目标语言
            targetLanguage?.let { it.chineseName?.takeIf { name -> name.isNotEmpty() } ?: it.name?.takeIf { name -> name.isNotEmpty() } } ?: "目标语言"
        }
        
        // 设置第一行（原语种：对方说的内容 或 我方说的内容）
        holder.sourceLanguageLabel.text = firstLineLanguage
        // The label is set visible on every bind because holders are recycled, and only the
        // second-line views are ever hidden.
        holder.sourceLanguageLabel.visibility = View.VISIBLE
        // The first line always shows sourceText; only its label changes. Take
        // currentSourceLanguageCode "zh" and a message with sourceLanguageCode "en": the row is
        // theirs, so the English sourceText sits under the targetLanguage name.
        holder.sourceTextLabel.text = message.sourceText
        println("📝 ${if (isMyMessage) "我方消息" else "对方消息"} - 第一行语言: $firstLineLanguage")
        
        // 如果有目标语言文本，显示第二行（目标语种：对方说的内容 或 我方说的内容的翻译）
        if (message.targetText.isNotEmpty()) {
            // Each label resolves to chineseName if non-empty, else name if non-empty, else a
            // placeholder; a null Language also gets the placeholder. For example, chineseName ""
            // with name "English" gives "English".
            val secondLineLanguageForMessage = if (isMyMessage) {
                // 我方消息：第二行显示目标语言
                targetLanguage?.let { it.chineseName?.takeIf { name -> name.isNotEmpty() } ?: it.name?.takeIf { name -> name.isNotEmpty() } } ?: "目标语言"
            } else {
                // 对方消息：第二行显示源语言
                sourceLanguage?.let { it.chineseName?.takeIf { name -> name.isNotEmpty() } ?: it.name?.takeIf { name -> name.isNotEmpty() } } ?: "源语言"
            }
            
            // The divider and both second-line views are set VISIBLE here and GONE in the else
            // branch. A recycled holder may still carry the other state.
            holder.divider.visibility = View.VISIBLE
            holder.targetLanguageLabel.text = secondLineLanguageForMessage
            holder.targetLanguageLabel.visibility = View.VISIBLE
            holder.targetTextLabel.text = message.targetText
            holder.targetTextLabel.visibility = View.VISIBLE
            println("📝 ${if (isMyMessage) "我方消息" else "对方消息"} - 第二行语言: $secondLineLanguageForMessage")
        } else {
            holder.divider.visibility = View.GONE
            holder.targetLanguageLabel.visibility = View.GONE
            holder.targetTextLabel.visibility = View.GONE
        }
        
        println("📱 绑定消息 - position: $position, sourceLanguageCode: ${message.sourceLanguageCode}, currentSourceLanguageCode: $currentSourceLanguageCode, isMyMessage: $isMyMessage")
        
        // 设置布局位置：我方消息靠右，对方消息靠左
        // 处理 LayoutParams：如果没有 LayoutParams，创建一个默认的
        val layoutParams = holder.itemView.layoutParams as? RecyclerView.LayoutParams 
            ?: RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        
        // Density converts dp to pixels. At density 2.0, 40dp becomes 80px and 8dp becomes 16px,
        // truncated by toInt.
        val density = holder.itemView.context.resources.displayMetrics.density
        
        // 卡片的 LayoutParams：如果没有，创建一个默认的
        val cardLayoutParams = holder.cardView.layoutParams as? FrameLayout.LayoutParams 
            ?: FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        
        // If the card's current params are not FrameLayout.LayoutParams, a fresh WRAP_CONTENT
        // instance is used. Any earlier settings are then replaced by the gravity and margins set
        // below.
        if (isMyMessage) {
            // 我方消息：靠右显示，设置右边距，左边留白
            cardLayoutParams.gravity = android.view.Gravity.END
            // A 40dp start margin against an 8dp end margin pushes our card toward the end edge.
            // The else branch mirrors these values for the other side.
            cardLayoutParams.setMargins((40 * density).toInt(), 0, (8 * density).toInt(), 0)
            println("📱 我方消息 - 靠右显示，左边距: ${(40 * density).toInt()}px (留白在左边), 右边距: ${(8 * density).toInt()}px (靠近右边缘)")
        } else {
            // 对方消息：靠左显示，设置左边距，右边留白
            cardLayoutParams.gravity = android.view.Gravity.START
            cardLayoutParams.setMargins((8 * density).toInt(), 0, (40 * density).toInt(), 0)
            println("📱 对方消息 - 靠左显示，左边距: ${(8 * density).toInt()}px (靠近左边缘), 右边距: ${(40 * density).toInt()}px (留白在右边)")
        }
        
        // The params must be assigned back, even when the same object was changed in place, so the
        // view applies the new gravity and margins.
        holder.cardView.layoutParams = cardLayoutParams
        
        // 设置 item 之间的间距
        layoutParams.setMargins(0, (8 * density).toInt(), 0, (8 * density).toInt())
        // Each item gets 8dp above and below, so two rows sit 16dp apart.
        holder.itemView.layoutParams = layoutParams
    }

    override fun getItemCount(): Int = messages.size
}
