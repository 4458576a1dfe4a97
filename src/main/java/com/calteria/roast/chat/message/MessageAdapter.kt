/*
 * Feeds a paged list of audio chat messages into a RecyclerView, building a sent-message holder
 * for messageType 1 and a general audio holder otherwise. Both holder kinds share one lazily built
 * Glide options object, date formatter, image size and the caller's listener. Setting state posts
 * PlaybackState payloads, which the three-argument bind routes to the holders' state methods
 * instead of a full rebind. Full binds also pass the next item's send time, and recycled holders
 * release their images.
 */
package com.calteria.roast.chat.message

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.util.DateFormatter

class MessageAdapter(
        private val mContext: Context,
        private val mGlideRequests: GlideRequests,
        private val mOnActionListener: OnActionListener)
    : PagedListAdapter<Message, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    interface OnActionListener {
        fun onMessageRetry(message: Message)
        fun onMessageCancelUpload(message: Message)
        fun onMessageClick(message: Message, position: Int)
        fun onMessageStopPlayback(message: Message, position: Int)
        fun onMessageCancelPlayback(message: Message, position: Int)
        fun showMessageMenu(message: Message, position: Int)
    }

    private val mDateUtil: DateFormatter by lazy { DateFormatter() }
    /**
     * Read from resources on first use; it is passed to every holder and also picks the error
     * drawable below.
     */
    private val mAudioImageResolution: Int by lazy { mContext.resources.getInteger(R.integer.size_audio_image) }
    private val mRequestOptions: RequestOptions by lazy {
        // Only a resolution of exactly 120 selects the 120 error drawable; any other value falls
        // back to the 240 one. Images are fitted inside the view before being cropped to a circle.
        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
            .placeholder(R.drawable.placeholder_message_audio_loading)
                .error(if (mAudioImageResolution == 120) R.drawable.ic_default_message_audio_circle_120
                else R.drawable.ic_default_message_audio_circle_240)
                    .transform(MultiTransformation(CenterInside(), CircleCrop()))
    }

    // Setting a new state refreshes the previously active item and the new one
    var state: PlaybackState = PlaybackState.stopped()
        set(state) {
            // A position of -1 means no row was active, and an unchanged position is skipped so
            // that row is not notified twice. Moving from 3 to 5 notifies row 3 and row 5, each
            // with the new state as payload.
            if (field.position != -1 && field.position != state.position) {
                notifyItemChanged(field.position, state)
            }
            notifyItemChanged(state.position, state)
            // The field is assigned only after both notifications, because the old position must
            // still be readable above.
            field = state
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // View type 1 comes from getItemViewType for messageType 1; every other view type
            // builds the general audio holder.
            1 -> SentAudioViewHolder.create(parent, mGlideRequests, mRequestOptions, mDateUtil, mAudioImageResolution, mOnActionListener)
            2 -> AudioMessageViewHolder.create(parent, mGlideRequests, mRequestOptions, mDateUtil, mAudioImageResolution, mOnActionListener)
            else -> AudioMessageViewHolder.create(parent, mGlideRequests, mRequestOptions, mDateUtil, mAudioImageResolution, mOnActionListener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The send time of the following item is handed to the holder along with the message
        val after = if (position >= itemCount - 1) null else getItem(position + 1)
        val message = getItem(position)
        // A null item is a paging placeholder and leaves the holder unbound.
        if (message != null) {
            when (holder) {
                is SentAudioViewHolder -> holder.bind(message, after?.sentAt)
                is AudioMessageViewHolder -> holder.bind(message, after?.sentAt)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payload, the row gets a full rebind.
        if (payloads.isEmpty())
            onBindViewHolder(holder, position)
        else {
            for (payload in payloads) {
                // Payloads of other types are ignored. Each PlaybackState is applied in order, so
                // the last one decides what the holder shows.
                if (payload is PlaybackState) {
                    when (holder) {
                        is SentAudioViewHolder -> holder.updatePlaybackState(payload)
                        is AudioMessageViewHolder -> holder.updateState(payload)
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A placeholder has no item and therefore a null type, which maps to view type 2.
        val messageType = getItem(position)?.messageType
        return when (messageType) {
            1 -> 1
            else -> 2
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        // Images are cleared here so a reused holder does not keep showing the previous message's
        // picture.
        when(holder) {
            is SentAudioViewHolder -> holder.clearPicture()
            is AudioMessageViewHolder -> holder.clearImage()
        }
    }

    companion object MessageDiffHelper {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<Message> by lazy {
            object : DiffUtil.ItemCallback<Message>() {
                override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
                    // Rows are matched by id, so an edited message keeps its row.
                    return oldItem.id == newItem.id
                }

                @SuppressLint("DiffUtilEquals")
                override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
                    // Contents are compared with Message's own equals.
                    return oldItem == newItem
                }
            }
        }
    }
}
