/*
 * Binds a paged list of AudioPost items to view holders and tracks which row shows the current
 * playback state. Full binds hand currentState to the holder. setState and clearState notify only
 * the affected rows, passing the PlaybackState as a payload so holders can update through
 * updateState without a full rebind.
 */
package com.calteria.roast.chat.audio

import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.common.glide.GlideRequests

class AudioPostAdapter(
    private val mGlideRequests: GlideRequests,
    private val mAudioPostRequestOptions: RequestOptions,
    private val viewMode: Int,
    private val mOnActionListener: AudioPostActionListener
) : PagedListAdapter<AudioPost, AudioPostViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioPostViewHolder {
        return AudioPostViewHolder.create(parent, R.layout.item_audio_post, mGlideRequests, mAudioPostRequestOptions, viewMode, mOnActionListener)
    }

    override fun onBindViewHolder(holder: AudioPostViewHolder, position: Int) {
        val post = getItem(position)
        if(post != null) {
            holder.bind(post, currentState)
        }
    }

    /**
     * Payloads that are not a PlaybackState are skipped, so they leave the row unchanged; an empty
     * payload list falls back to the full bind.
     */
    override fun onBindViewHolder(holder: AudioPostViewHolder, position: Int, payloads: MutableList<Any>) {
        if(payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            payloads.forEach { payload ->
                if(payload is PlaybackState) {
                    holder.updateState(payload)
                }
            }
        }
    }

    override fun onViewRecycled(holder: AudioPostViewHolder) {
        super.onViewRecycled(holder)
        holder.clearImage()
    }

    var currentState = PlaybackState.stopped()
        private set
    /**
     * When set, the next setState call is used up by a full reset to the stopped state and its own
     * state is ignored.
     */
    private var pendingReset = false

    fun setState(state: PlaybackState) {
        if(pendingReset) {
            pendingReset = false
            currentState = PlaybackState.stopped()
            notifyDataSetChanged()
            return
        }
        // The old row is also sent the new state so it can drop its playing look; moving from
        // position 3 to 5 notifies 3 and then 5, while an update on the same row notifies once.
        // Position -1 counts as no row.
        if (currentState.position != -1 && currentState.position != state.position) notifyItemChanged(currentState.position, state)
        notifyItemChanged(state.position, state)
        currentState = state
    }

    /**
     * The notify has no payload, so the old row gets a full bind on the next layout pass and reads
     * the stopped state assigned below.
     */
    fun clearState() {
        if(currentState.position != -1) notifyItemChanged(currentState.position)
        currentState = PlaybackState.stopped()
    }

    companion object {
        private val DIFF_CALLBACK by lazy {
            object : DiffUtil.ItemCallback<AudioPost>() {
                override fun areItemsTheSame(oldItem: AudioPost, newItem: AudioPost) = oldItem.id == newItem.id
                override fun areContentsTheSame(oldItem: AudioPost, newItem: AudioPost) = oldItem == newItem
            }
        }
    }
}
