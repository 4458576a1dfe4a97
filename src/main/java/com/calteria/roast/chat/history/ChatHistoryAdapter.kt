/*
 * Feeds chat history rows into a RecyclerView, creating a ChatHistoryViewHolder for each row and
 * giving each holder the shared Glide requests, image options, date formatter and action listener.
 * New data arrives through submitList. It diffs the new list against the current one by messageKey
 * and by full equality, so only changed rows are rebound. Holders release their image load when
 * they are recycled.
 */
package com.calteria.roast.chat.history

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.util.DateFormatter
import com.calteria.roast.contact.Contact

class ChatHistoryAdapter(
    private val mContext: Context,
    private val mGlideRequests: GlideRequests,
    private val mOnActionListener: HistoryActionListener
) : RecyclerView.Adapter<ChatHistoryViewHolder>() {

    interface HistoryActionListener {
        fun onContactClick(contact: Contact)
        fun onItemLongClick(id: Long)
    }

    private var mItems: List<ChatHistory> = emptyList()

    private val mDateUtil: DateFormatter by lazy {
        DateFormatter()
    }

    /**
     * Built once on first use: contact images load at the contact image dimension, are fitted with
     * CenterInside and then cropped to a circle, and their source data is cached on disk.
     */
    private val mRequestOptions: RequestOptions by lazy {
        val size = mContext.resources.getDimensionPixelSize(R.dimen.image_size_contact)
        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
            .override(size)
            .transform(MultiTransformation(CenterInside(), CircleCrop()))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatHistoryViewHolder {
        return ChatHistoryViewHolder.create(parent, mGlideRequests, mRequestOptions, mDateUtil, mOnActionListener)
    }

    override fun onBindViewHolder(holder: ChatHistoryViewHolder, position: Int) {
        val item = mItems[position]
        holder.bind(item)
    }

    /**
     * Clearing the Glide target here stops a pending load for the old row from landing in a view
     * that has been reused for another row.
     */
    override fun onViewRecycled(holder: ChatHistoryViewHolder) {
        super.onViewRecycled(holder)
        holder.clearImage()
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    fun submitList(newItems: List<ChatHistory>) {
        // The diff must be computed against the old list before mItems is replaced. mItems must
        // then hold the new list before updates are dispatched, because the dispatched
        // notifications make RecyclerView read getItemCount and bind rows from mItems.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(mItems, newItems))
        mItems = newItems
        diffResult.dispatchUpdatesTo(this)
    }

    class DiffCallback(
        private val mOldItems: List<ChatHistory>,
        private val mNewItems: List<ChatHistory>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return mOldItems.size
        }

        override fun getNewListSize(): Int {
            return mNewItems.size
        }

        /**
         * Two rows are treated as the same item when their messageKey is the same, even if other
         * fields differ.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldItems[oldItemPosition].messageKey == mNewItems[newItemPosition].messageKey
        }

        /**
         * A matching row counts as unchanged only when the whole ChatHistory objects are equal.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldItems[oldItemPosition] == mNewItems[newItemPosition]
        }
    }
}
