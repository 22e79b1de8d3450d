/*
 * Shows local recordings as rows of title, creation time, duration and type, and passes taps and
 * long presses on a row to the caller's lambdas. The adapter keeps no copy of the list. Each bind
 * reads its row from the caller's list and formats the time with the one formatter the adapter
 * holds.
 */
package com.lormemex.trans.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.manager.RecordInfo
import com.lormemex.trans.manager.RecordManager
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 历史记录适配器
 *
 * historyData is the caller's list; the caller changes it in place and notifies the adapter.
 */
class HistoryAdapter(
    private val historyData: List<RecordInfo>,
    private val onItemClick: (RecordInfo) -> Unit,
    private val onItemLongClick: (RecordInfo) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    // 本地时间显示格式
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history_record, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val recordInfo = historyData[position]
        // A null or empty title shows the fixed placeholder 未命名记录, so no row is left blank.
        holder.titleLabel.text = if (recordInfo.title.isNullOrEmpty()) "未命名记录" else recordInfo.title
        holder.dateLabel.text = dateFormatter.format(recordInfo.createdAt)
        // totalDuration is in seconds; RecordManager formats it as mm:ss or hh:mm:ss.
        holder.durationLabel.text = RecordManager.getInstance(holder.itemView.context)
            .formatDuration(recordInfo.totalDuration)
        holder.typeLabel.text = recordInfo.type.displayName

        // Listeners are set again on every bind because holders are reused for other rows. Each
        // listener captures the record that is bound now.
        holder.itemView.setOnClickListener {
            onItemClick(recordInfo)
        }
        holder.itemView.setOnLongClickListener {
            onItemLongClick(recordInfo)
            // Returning true consumes the long press, so no click follows it when the finger
            // lifts.
            true
        }
    }

    override fun getItemCount(): Int = historyData.size

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleLabel: TextView = itemView.findViewById(R.id.titleLabel)
        val dateLabel: TextView = itemView.findViewById(R.id.dateLabel)
        val durationLabel: TextView = itemView.findViewById(R.id.durationLabel)
        val typeLabel: TextView = itemView.findViewById(R.id.typeLabel)
    }
}
