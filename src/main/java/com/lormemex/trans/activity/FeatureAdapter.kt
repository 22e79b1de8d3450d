/*
 * Binds a fixed list of VipPurchaseActivity.FeatureItem values to item_feature rows, one row per
 * item, each with an icon found by name and a text label.
 */
package com.lormemex.trans.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lormemex.trans.R

// 特权说明项适配器
class FeatureAdapter(private val items: List<VipPurchaseActivity.FeatureItem>) : 
    RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_feature, parent, false)
        return FeatureViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        val item = items[position]
        holder.iconImageView.let { imageView ->
            // 根据图标名称设置对应的drawable
            val resourceId = holder.itemView.context.resources.getIdentifier(
                item.iconName, "drawable", holder.itemView.context.packageName
            )
            if (resourceId != 0) {
                imageView.setImageResource(resourceId)
            }
        }
        holder.textLabel.text = item.text
    }
    
    override fun getItemCount(): Int = items.size
    
    /**
     * Finds both views once when the row is created, so binding only sets their contents.
     */
    class FeatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        val textLabel: TextView = itemView.findViewById(R.id.textLabel)
    }
}
