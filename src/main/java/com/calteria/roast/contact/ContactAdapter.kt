/*
 * Backs a RecyclerView that mixes Contact rows and AlertInfo rows in one List<Any>.
 * getItemViewType maps each item to a view type, onCreateViewHolder builds the matching holder,
 * and onBindViewHolder casts the item by holder class. Any item that is not a Contact is treated
 * as an alert, so an item of another type fails the AlertInfo cast at bind. setItems diffs the old
 * list against the new one before swapping, then dispatches fine-grained updates. One set of Glide
 * options is built lazily and shared by every contact holder, and recycled holders are released
 * through clear or unbind.
 */
package com.calteria.roast.contact

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.state.AlertInfo

class ContactAdapter(
    private val context: Context,
    private val glideRequests: GlideRequests,
    private val listener: ActionListener
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    interface ActionListener {
        fun onContactClick(contact: Contact)
        fun onInviteClick()
    }

    /**
     * Lazy, so resources are first read when a contact holder is created. CenterInside runs before
     * CircleCrop, and override(int) makes a square of image_size_contact pixels.
     */
    private val requestOptions by lazy {
        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
            .transform(
                MultiTransformation(
                    CenterInside(),
                    CircleCrop()
                )
            )
            .placeholder(R.drawable.placeholder_user_loading)
            .error(R.drawable.placeholder_user_default)
            .override(context.resources.getDimensionPixelSize(R.dimen.image_size_contact))
    }

    /**
     * Replaced only through setItems, so the diff always compares against what the adapter last
     * reported.
     */
    private var items: List<Any> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_CONTACT -> ContactViewHolder.create(parent, glideRequests, requestOptions, listener)
            TYPE_ALERT -> AlertViewHolder.create(parent, listener)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ContactViewHolder -> holder.bind(items[position] as Contact)
            is AlertViewHolder -> holder.bind(items[position] as AlertInfo)
            else -> throw IllegalArgumentException("unknown view type")
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Anything that is not a Contact maps to TYPE_ALERT, including unexpected types.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is Contact -> TYPE_CONTACT
            else -> TYPE_ALERT
        }
    }

    /**
     * Lets contact holders cancel their image load and alert holders drop the cached icon before
     * reuse.
     */
    override fun onViewRecycled(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is ContactViewHolder -> holder.clear()
            is AlertViewHolder -> holder.unbind()
        }
    }

    fun setItems(newItems: List<Any>) {
        // The diff must be computed against the current list before the assignment, and dispatched
        // after it, so RecyclerView sees the new size when it queries the adapter.
        val diffResult = DiffUtil.calculateDiff(ContactDiffCallback(items, newItems))
        items = newItems
        diffResult.dispatchUpdatesTo(this)
    }

    class ContactDiffCallback(
        private val oldItems: List<Any>,
        private val newItems: List<Any>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        /**
         * Contacts match by id, so old id 5 "Ann" and new id 5 "Anna" count as one item with
         * changed contents and are not removed and re-inserted. Alerts match only by equality, and
         * a Contact never matches an AlertInfo.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldItems[oldItemPosition]
            val new = newItems[newItemPosition]
            return if (old is Contact && new is Contact) {
                old.id == new.id
            } else if (old is AlertInfo && new is AlertInfo){
                old == new
            } else {
                false
            }
        }

        /**
         * Relies on equals of Contact and AlertInfo to decide whether a rebind is needed.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }
    }

    companion object {
        private const val TYPE_CONTACT = 1
        private const val TYPE_ALERT = 2
    }
}
