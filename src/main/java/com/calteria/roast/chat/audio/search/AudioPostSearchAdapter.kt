/*
 * Shows audio post search results in a RecyclerView and marks which row is playing. Rows are built
 * by AudioPostViewHolder with one shared set of Glide options, and the current PlaybackState is
 * sent to rows as a change payload, so those rows only update their state instead of being fully
 * rebound. setItems diffs the old and new lists by id and contents, swaps the list, and resets
 * playback to stopped before dispatching the diff.
 */
package com.calteria.roast.chat.audio.search

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.chat.audio.AudioPost
import com.calteria.roast.chat.audio.AudioPostActionListener
import com.calteria.roast.chat.audio.AudioPostViewHolder
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.common.glide.GlideRequests

class AudioPostSearchAdapter(private val mContext: Context,
                             private val mGlideRequests: GlideRequests,
                             private val mOnActionListener: AudioPostActionListener
) : RecyclerView.Adapter<AudioPostViewHolder>() {

    private val mAudioImageResolution by lazy {
        mContext.resources.getInteger(R.integer.size_audio_image)
    }

    private val mRequestOptions: RequestOptions by lazy {
        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.placeholder_audio_post_loading)
                .error(if (mAudioImageResolution == 120) R.drawable.ic_default_catalog_audio_120 else R.drawable.ic_default_catalog_audio_240)
                .transform(
                        MultiTransformation(
                                CenterInside(),
                                RoundedCorners(mContext.resources.getDimensionPixelSize(R.dimen.audio_post_corner_radius))
                        )
                )
                .override(mAudioImageResolution)

    }

    private var items : List<AudioPost> = emptyList()

    // Backing field, so that a reset can skip the item change notifications
    private var playbackState = PlaybackState.stopped()

    var state: PlaybackState
        get() = playbackState
        set(value) {
            // When playback moves from row 3 to row 5, row 3 is told to drop its playing state and
            // row 5 to show it. If both positions are 5, only one change is sent. A previous
            // position of -1 means no row was playing, so no row is cleared.
            if (playbackState.position != -1 && playbackState.position != value.position) {
                notifyItemChanged(playbackState.position, value)
            }
            notifyItemChanged(value.position, value)
            playbackState = value
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioPostViewHolder {
        return AudioPostViewHolder.create(parent, R.layout.item_audio_post_search, mGlideRequests, mRequestOptions, mAudioImageResolution, mOnActionListener)
    }

    override fun onViewRecycled(holder: AudioPostViewHolder) {
        super.onViewRecycled(holder)
        holder.clearImage()
    }

    override fun onBindViewHolder(holder: AudioPostViewHolder, position: Int) {
        holder.bind(items[position], state)
    }

    override fun onBindViewHolder(holder: AudioPostViewHolder, position: Int, payloads: MutableList<Any>) {
        // No payload means a full bind, for example for a new row or one whose contents changed in
        // a diff. A full bind reads the current state field.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {

            // Payloads from several state changes can be merged into one bind, so each
            // PlaybackState is applied in arrival order and other payload types are ignored.
            for (o in payloads) {
                if (o is PlaybackState) {
                    holder.updateState(o)
                }
            }

        }
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    fun setItems(newItems: List<AudioPost>) {
        // The diff is computed against the old list before it is replaced, and it is dispatched
        // only after items holds the new list, so the adapter reports the new size.
        val diffCallback = AudioPostSearchAdapter.DiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        items = newItems
        // Written through the backing field so that no change is sent to a position that may not
        // exist in the new list.
        playbackState = PlaybackState.stopped()
        diffResult.dispatchUpdatesTo(this)
    }

    class DiffCallback(private val mOldItems: List<AudioPost>,
                       private val mNewItems: List<AudioPost>) : DiffUtil.Callback(){

        override fun getOldListSize(): Int {
            return mOldItems.size
        }

        override fun getNewListSize(): Int {
            return mNewItems.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A matching id means the same post, so a moved post is animated as a move.
            return mOldItems[oldItemPosition].id == mNewItems[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Equal contents skip the rebind, and unequal ones rebind the row with no payload.
            return mOldItems[oldItemPosition] == mNewItems[newItemPosition]
        }


    }

}
