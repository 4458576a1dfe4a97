/*
 * Renders one audio chat message in a RecyclerView row and drives its play, stop and cancel
 * controls from playback updates. create inflates the row, and init wires the three buttons and a
 * long press to the shared listener. init also makes the timeline seekbar display-only. bind
 * stores the message, resets the controls to idle and fills title, picture, time, duration and an
 * optional date header. bind must come before any click or updateState, because those read the
 * lateinit message. updateState changes the controls only when the PlaybackState position is this
 * holder's adapter position and resets them otherwise; clearImage releases the Glide load on the
 * picture.
 */
package com.calteria.roast.chat.message

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.util.DateFormatter
import com.calteria.roast.common.util.DrawableHelper
import java.util.Date

/**
 * imageSize is used twice: it is passed to getAudioImageUrl for covers, and it picks the default
 * drawables, where 120 selects the 120 variants and any other value the 240 ones.
 */
class AudioMessageViewHolder(

    private val rootView: View,
    private val context: Context,
    private val glideRequests: GlideRequests,
    private val requestOptions: RequestOptions,
    private val dateUtil: DateFormatter,
    private val imageSize: Int,
    private val listener: MessageAdapter.OnActionListener

) : RecyclerView.ViewHolder(rootView), View.OnClickListener {

    companion object {
        @SuppressLint("ClickableViewAccessibility")
        fun create(
            parent: ViewGroup,
            glideRequests: GlideRequests,
            requestOptions: RequestOptions,
            dateUtil: DateFormatter,
            imageSize: Int,
            listener: MessageAdapter.OnActionListener
        ): AudioMessageViewHolder {
            // attachToRoot is false so that RecyclerView attaches the row itself; the parent's
            // context serves as the holder's context for resources and strings.
            return AudioMessageViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_received, parent, false),
                parent.context,
                glideRequests,
                requestOptions,
                dateUtil,
                imageSize,
                listener
            )
        }
    }

    /**
     * Set on every bind and read by the click handlers, the long press and updateState, so it
     * always refers to the message last bound to this recycled holder.
     */
    private lateinit var message: Message

    init {
        // The seekbar only shows progress: horizontal padding comes from a dimension resource, and
        // every touch is consumed so the user cannot drag it.
        val sbTimeline: SeekBar = rootView.findViewById(R.id.sbTimeline)
        val padding: Int =
            context.resources.getDimensionPixelSize(R.dimen.audio_message_seekbar_padding)
        sbTimeline.setPadding(padding, 0, padding, 0)
        sbTimeline.setOnTouchListener(ConsumeTouchListener)
        sbTimeline.isClickable = false

        val tvDuration: TextView = rootView.findViewById(R.id.tvDuration)
        tvDuration.setCompoundDrawablesWithIntrinsicBounds(
            DrawableHelper.getDrawable(context, R.drawable.ci_duration_light), null, null, null
        )
        val tvTime: TextView = rootView.findViewById(R.id.tvTime)
        tvTime.setCompoundDrawablesWithIntrinsicBounds(
            null, null, DrawableHelper.getDrawable(context, R.drawable.ci_time_light), null
        )

        // The holder itself is the click listener for play, stop and cancel, and onClick
        // dispatches on the view id.
        val ibPlay: ImageButton = rootView.findViewById(R.id.ibPlay)
        ibPlay.setOnClickListener(this)

        val ibStop: ImageButton = rootView.findViewById(R.id.ibStop)
        ibStop.setOnClickListener(this)

        rootView.findViewById<FrameLayout>(R.id.flCancel).setOnClickListener(this)
        // Returning true consumes the long press, so it opens the message menu without a regular
        // click following.
        rootView.findViewById<LinearLayout>(R.id.llRoot).setOnLongClickListener {
            listener.showMessageMenu(message, adapterPosition)
            true
        }
    }

    /**
     * Each action reports the bound message with the current adapter position, which updateState
     * later matches against the playback position.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ibPlay -> listener.onMessageClick(message, adapterPosition)
            R.id.ibStop -> listener.onMessageStopPlayback(message, adapterPosition)
            R.id.flCancel -> listener.onMessageCancelPlayback(message, adapterPosition)
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(message: Message, currentDate: Date?) {
        this.message = message

        // Holders are recycled, so the controls are reset to idle here. Otherwise a row could show
        // stop or cancel left over from another message.
        rootView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
        rootView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
        rootView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE

        // Type 1 loads a cover from a URL sized by imageSize with a cross-fade, type 2 uses the
        // recording drawable, and every other value falls back to the clip drawable.
        when (message.audioType) {
            1 -> {
                // titled audio with a cover image
                rootView.findViewById<TextView>(R.id.tvTitle).text = message.audioTitle
                glideRequests
                    .load(message.getAudioImageUrl(imageSize))
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(rootView.findViewById<ImageView>(R.id.ivPicture))
            }
            2 -> {
                // recording
                rootView.findViewById<TextView>(R.id.tvTitle).text =
                    context.getString(R.string.message_audio_type_recording)
                // An exact comparison: imageSize 180 gets the 240 drawable.
                rootView.findViewById<ImageView>(R.id.ivPicture).setImageResource(
                    if (imageSize == 120)
                        R.drawable.ic_default_message_recording_circle_120
                    else
                        R.drawable.ic_default_message_recording_circle_240
                )
            }
            else -> {
                // clip
                rootView.findViewById<TextView>(R.id.tvTitle).text =
                    context.getString(R.string.message_audio_type_clip)
                rootView.findViewById<ImageView>(R.id.ivPicture).setImageResource(
                    if (imageSize == 120)
                        R.drawable.ic_default_message_audio_circle_120
                    else
                        R.drawable.ic_default_message_audio_circle_240
                )
            }
        }
        // The title is marked selected only in playback state 2 by updateState, so binding clears
        // it.
        rootView.findViewById<TextView>(R.id.tvTitle).isSelected = false
        rootView.findViewById<TextView>(R.id.tvTime).text = dateUtil.formatTime(message.sentAt)
        rootView.findViewById<TextView>(R.id.tvDuration).text =
            this.message.getFormattedAudioDuration(message.audioDuration)
        // Setting max to 0 leaves an empty timeline until updateState supplies the playback
        // length.
        rootView.findViewById<SeekBar>(R.id.sbTimeline).progress = 0
        rootView.findViewById<SeekBar>(R.id.sbTimeline).max = 0

        // The header is decided by comparing formatted text, not raw dates. If the message and
        // currentDate format to the same relative label, the header is hidden; a null currentDate
        // always shows it.
        if (currentDate != null) {
            val currentDateText: CharSequence =
                dateUtil.formatRelativeDate(context, message.sentAt)
            val lastDateText: CharSequence = dateUtil.formatRelativeDate(context, currentDate)
            if (lastDateText.contentEquals(currentDateText)) {
                // same date, no header for this message
                rootView.findViewById<TextView>(R.id.tvDate).visibility = View.GONE
            } else {
                // show date header with the message's date
                rootView.findViewById<TextView>(R.id.tvDate).text = currentDateText
                rootView.findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE
            }
        } else {
            rootView.findViewById<TextView>(R.id.tvDate).text =
                dateUtil.formatRelativeDate(context, message.sentAt)
            rootView.findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE
        }
    }

    /**
     * Cancels any pending cover load for this row's picture, so a finished request cannot land on
     * a recycled row.
     */
    fun clearImage() {
        glideRequests.clear(rootView.findViewById<ImageView>(R.id.ivPicture))
    }

    fun updateState(playbackState: PlaybackState) {
        // For example, a state for position 4 updates only the holder now at position 4; every
        // other row takes the else branch and returns to idle.
        if (adapterPosition == playbackState.position) {
            // max is set before progress because SeekBar clamps progress to the current max, which
            // bind leaves at 0.
            rootView.findViewById<SeekBar>(R.id.sbTimeline).max =
                playbackState.maxSeekDuration
            rootView.findViewById<SeekBar>(R.id.sbTimeline).progress =
                playbackState.seekDuration
            // States not listed here match no branch, so only the seekbar is updated and the
            // buttons keep their previous visibility.
            when (playbackState.state) {
                1 -> {
                    // only the cancel button is offered
                    rootView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.INVISIBLE
                    rootView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
                    rootView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tvDuration).text =
                        message.getFormattedAudioDuration(message.audioDuration)
                }
                // States 2 and 5 show the same stop control, but only state 2 marks the title
                // selected.
                2, 5 -> {
                    // stop is offered and the elapsed time is shown
                    rootView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.INVISIBLE
                    rootView.findViewById<ImageButton>(R.id.ibStop).visibility = View.VISIBLE
                    rootView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
                    if (playbackState.state == 2) {
                        rootView.findViewById<TextView>(R.id.tvTitle).isSelected = true
                    }
                    // Integer division truncates, so a seekDuration of 65500 is formatted as 65.
                    rootView.findViewById<TextView>(R.id.tvDuration).text = message
                        .getFormattedAudioDuration(playbackState.seekDuration / 1000)
                }
                // States 3, 4 and 6 return to the idle layout and restore the message's full
                // duration text.
                3, 4, 6 -> {
                    // play is offered again
                    rootView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
                    rootView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
                    rootView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tvTitle).isSelected = false
                    rootView.findViewById<TextView>(R.id.tvDuration).text =
                        message.getFormattedAudioDuration(message.audioDuration)
                }
            }
        } else {
            // Matches bind's idle layout, including the empty seekbar, so a row that stops being
            // the active one loses its progress.
            rootView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
            rootView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
            rootView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
            rootView.findViewById<SeekBar>(R.id.sbTimeline).progress = 0
            rootView.findViewById<SeekBar>(R.id.sbTimeline).max = 0
            rootView.findViewById<TextView>(R.id.tvDuration).text =
                message.getFormattedAudioDuration(message.audioDuration)
            rootView.findViewById<TextView>(R.id.tvTitle).isSelected = false
        }
    }
}
