package app.billing.shop.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.shop.data.local.SkuDetailsItem
import com.relax.d2021y.riversoundsforsleep.R

/**
 * Lists the products of the shop, one sku_details_row each. A click on a row calls
 * [onItemClick] with that row's item; subclasses override it to start the purchase.
 */
open class SkuDetailsAdapter : RecyclerView.Adapter<SkuDetailsAdapter.SkuDetailsViewHolder>() {
    /**
     * Starts empty, so the list shows no rows until submitList is first called.
     */
    private var skuDetailsList: List<SkuDetailsItem> = emptyList()

    /** Called when a row is clicked; does nothing by default. */
    open fun onItemClick(item: SkuDetailsItem) {
    }

    /** Replaces the listed items with [list] and redraws the rows. */
    fun submitList(list: List<SkuDetailsItem>) {
        // A copy, so a caller that later changes its own list cannot shift the positions of rows
        // already bound.
        skuDetailsList = list.toList()
        // Every row is rebound; there is no diffing between the old and the new list.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = skuDetailsList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuDetailsViewHolder {
        val row = LayoutInflater.from(parent.context).inflate(R.layout.sku_details_row, parent, false)
        return SkuDetailsViewHolder(row)
    }

    override fun onBindViewHolder(holder: SkuDetailsViewHolder, position: Int) {
        holder.bind(skuDetailsList[position])
    }

    inner class SkuDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The row layout must hold all three ids; a missing one throws when the holder is created.
         */
        private val title: TextView = view.findViewById<TextView>(R.id.sku_title)!!
        private val price: TextView = view.findViewById<TextView>(R.id.sku_price)!!
        private val description: TextView = view.findViewById<TextView>(R.id.sku_description)!!

        init {
            view.setOnClickListener {
                // Reads the position at click time, since the holder may now show a different item
                // than at creation.
                val position = bindingAdapterPosition
                // NO_POSITION comes while a row is being removed; the size check covers a click
                // after submitList shortened the list.
                if (position != RecyclerView.NO_POSITION && position < skuDetailsList.size) {
                    onItemClick(skuDetailsList[position])
                }
            }
        }

        fun bind(item: SkuDetailsItem) {
            title.text = item.title
            price.text = item.price
            description.text = item.description
        }
    }
}
