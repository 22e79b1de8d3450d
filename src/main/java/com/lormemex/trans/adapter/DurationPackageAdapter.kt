/*
 * Binds user packages to rows that show the package name, the remaining and total time, the expiry
 * and the source. Rows read the shared list only at bind time, so whoever changes the list must
 * notify the adapter afterwards. Otherwise the row count and the row contents drift apart from the
 * list.
 */
package com.lormemex.trans.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.api.model.UserPackage

/**
 * 时长套餐列表适配器
 *
 * packages is the activity's own list; it appends pages or clears it and then notifies.
 */
class DurationPackageAdapter(
    private val packages: MutableList<UserPackage>
) : RecyclerView.Adapter<DurationPackageAdapter.DurationPackageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationPackageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_duration_package, parent, false)
        return DurationPackageViewHolder(view)
    }

    override fun onBindViewHolder(holder: DurationPackageViewHolder, position: Int) {
        // position comes from RecyclerView and lies in 0 until getItemCount, which is the list's
        // current size.
        val userPackage = packages[position]
        // The *_str fields come from the server already formatted for display.
        holder.titleLabel.text = userPackage.package_type_name
        // If remaining_str is 2小时 and total_time_str is 5小时, this row reads 剩余 2小时 / 共 5小时.
        holder.remainingTimeLabel.text = "剩余 ${userPackage.remaining_str} / 共 ${userPackage.total_time_str}"
        holder.expirationDateLabel.text = "有效期至 ${userPackage.expires_at_str}"
        holder.sourceLabel.text = "来源：${userPackage.source_name}"
    }

    override fun getItemCount(): Int = packages.size

    class DurationPackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleLabel: TextView = itemView.findViewById(R.id.titleLabel)
        val remainingTimeLabel: TextView = itemView.findViewById(R.id.remainingTimeLabel)
        val expirationDateLabel: TextView = itemView.findViewById(R.id.expirationDateLabel)
        val sourceLabel: TextView = itemView.findViewById(R.id.sourceLabel)
    }
}
