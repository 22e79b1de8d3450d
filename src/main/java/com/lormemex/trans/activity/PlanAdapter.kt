/*
 * Shows subscription plans in a RecyclerView and styles the card whose id matches selectedPlanId
 * as selected. The adapter only reports clicks through onPlanClick. The caller must update
 * selectedPlanId and request a rebind, because nothing here changes the selection or notifies the
 * list. Each bind animates scale and content alpha toward the selected or unselected look.
 */
package com.lormemex.trans.activity

import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R

class PlanAdapter(
    private val plans: List<VipPurchaseActivity.SubscriptionPlan>,
    private val onPlanClick: (VipPurchaseActivity.SubscriptionPlan) -> Unit
) : RecyclerView.Adapter<PlanAdapter.PlanViewHolder>() {
    /**
     * Null means no plan is highlighted. Matching is by plan id, so plans that share an id would
     * all be highlighted together.
     */
    var selectedPlanId: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscription_plan, parent, false)
        return PlanViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        val plan = plans[position]
        val selected = selectedPlanId == plan.id
        holder.titleLabel.text = plan.title
        holder.priceLabel.text = plan.priceText
        holder.originalLabel.apply {
            // The strike-through flag is OR-ed into the existing flags, so other paint flags stay
            // intact and repeated binds of a recycled view add nothing new.
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            text = plan.originalText
        }
        holder.discountBadge.text = plan.discountTag
        holder.descriptionLabel.text = plan.descriptionText

        // A selected card grows to 102% with fully opaque content and a more opaque white tint.
        // Other cards stay at 100% scale and 85% alpha.
        val cardScale = if (selected) 1.02f else 1.0f
        val borderRes = if (selected)
            R.drawable.plan_card_background_selected
        else
            R.drawable.plan_card_background_unselected
        val backgroundColor = if (selected)
            "#1AFFFFFF"
        else
            "#0DFFFFFF"
        val alpha = if (selected) 1.0f else 0.85f
        // Cancelling first keeps an animation left over from this recycled holder's previous bind
        // from fighting the new target.
        holder.cardView.animate().cancel()
        holder.cardView.animate()
            .scaleX(cardScale)
            .scaleY(cardScale)
            .setDuration(180)
            .start()
        holder.cardView.setCardBackgroundColor(Color.parseColor(backgroundColor))
        holder.cardContentLayout.animate().cancel()
        holder.cardContentLayout.animate()
            .alpha(alpha)
            .setDuration(180)
            .start()
        holder.cardContentLayout.setBackgroundResource(borderRes)

        // A fresh listener on each bind captures the current plan, so a recycled holder never
        // reports the plan it showed before.
        holder.itemView.setOnClickListener { onPlanClick(plan) }
    }

    override fun getItemCount(): Int = plans.size

    class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val cardContentLayout: ViewGroup = itemView.findViewById(R.id.cardContentLayout)
        val titleLabel: TextView = itemView.findViewById(R.id.titleLabel)
        val priceLabel: TextView = itemView.findViewById(R.id.priceLabel)
        val originalLabel: TextView = itemView.findViewById(R.id.originalLabel)
        val discountBadge: TextView = itemView.findViewById(R.id.discountBadge)
        val descriptionLabel: TextView = itemView.findViewById(R.id.descriptionLabel)
    }
}
