/*
 * Shows one audio post as a RecyclerView row. bind stores the post, sets its title, loads its
 * picture through Glide at the configured size, then calls updateState to choose which control is
 * visible. updateState compares the holder's adapter position with the playback state's position,
 * so only the row being played shows a progress bar, stop button or play button. Clicks on the
 * row, play button, stop button and progress bar are told apart by view id and passed to the
 * listener with the bound post and current position.
 */
package com.calteria.roast.chat.audio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.common.glide.GlideRequests

class AudioPostViewHolder(
    itemView: View,
    private val glideRequests: GlideRequests,
    private val requestOptions: RequestOptions,
    private val imageSize: Int,
    private val listener: AudioPostActionListener
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    /**
     * Set only by bind, so a click that arrives before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var audioPost: AudioPost

    init {

        // All four click targets share this holder as their listener, which is why onClick
        // switches on the view id.
        val flItem = itemView.findViewById<FrameLayout>(R.id.flItem)
        flItem.setOnClickListener(this)

        itemView.findViewById<ImageButton>(R.id.ibPlay).setOnClickListener(this)

        itemView.findViewById<ImageButton>(R.id.ibStop).setOnClickListener(this)

        itemView.findViewById<ProgressBar>(R.id.pbProgress).setOnClickListener(this)

    }

    fun bind(audioPost: AudioPost, playbackState: PlaybackState) {
        this.audioPost = audioPost
        val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = this.audioPost.title

        // The image URL is asked for at imageSize, and the shared request options are applied
        // before the cross-fade.
        glideRequests
                .load(audioPost.getImageUrl(imageSize))
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<ImageView>(R.id.ivPicture))

        updateState(playbackState)
    }

    fun clearImage() {
        // Cancels any pending Glide load into the picture view and clears what it shows.
        glideRequests.clear(itemView.findViewById<ImageView>(R.id.ivPicture))
    }

    /**
     * Can be called on its own to refresh the controls without reloading the image. Every branch
     * sets all three controls, so a reused row never keeps another row's buttons.
     */
    fun updateState(playbackState: PlaybackState) {
        // Example: with playbackState.position 4, rows at positions 0 to 3 and 5 onward take the
        // else branch and hide every control, and only row 4 reads the state code.
        if (adapterPosition == playbackState.position) {
            when (playbackState.state) {
                // only the progress bar is shown; title selection is left as it is
                1 -> {
                    itemView.findViewById<ProgressBar>(R.id.pbProgress).visibility = View.VISIBLE
                    itemView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.ibStop).visibility = View.GONE
                }
                // stop button shown, title selected
                2 -> {
                    itemView.findViewById<ProgressBar>(R.id.pbProgress).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.ibStop).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvTitle).isSelected = true
                }
                // play button shown
                3 -> {
                    itemView.findViewById<ProgressBar>(R.id.pbProgress).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
                    itemView.findViewById<ImageButton>(R.id.ibStop).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tvTitle).isSelected = false
                }
                else -> {
                    itemView.findViewById<ProgressBar>(R.id.pbProgress).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.ibStop).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tvTitle).isSelected = false
                }
            }
        } else {
            itemView.findViewById<ProgressBar>(R.id.pbProgress).visibility = View.GONE
            itemView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
            itemView.findViewById<ImageButton>(R.id.ibStop).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tvTitle).isSelected = false
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Tapping the whole item or the play button both ask for playback. adapterPosition is
            // read at click time, so it reflects moves made since bind.
            R.id.flItem, R.id.ibPlay -> listener.onPlay(this.audioPost, adapterPosition)
            R.id.ibStop -> listener.onStopPlayback(this.audioPost, adapterPosition)
            R.id.pbProgress -> listener.onCancelPlayback(this.audioPost, adapterPosition)
        }
    }

    companion object Factory {
        /**
         * Inflates without attaching to the parent. The layout must contain flItem, ibPlay,
         * ibStop, pbProgress, tvTitle and ivPicture, or the lookups in init fail.
         */
        fun create(parent: ViewGroup, layoutId: Int,
                   glide: GlideRequests, requestOptions: RequestOptions,
                   imageSize: Int,
                   listener: AudioPostActionListener): AudioPostViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return AudioPostViewHolder(view, glide, requestOptions, imageSize, listener)
        }
    }

}
