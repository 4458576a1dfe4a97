/*
 * Renders one sent audio message as a row in a RecyclerView chat list and forwards taps on its
 * controls to MessageAdapter.OnActionListener. The factory inflates the row, and the constructor
 * wires the listeners once. bind then fills the title, artwork, time, duration and day separator
 * from a Message and resets the controls for its send status. updatePlaybackState is called with
 * each PlaybackState to move the seek bar and swap the play, stop and cancel controls on the row
 * whose position matches. bind must run before any other call, because click handlers and playback
 * updates read the message from a late-initialized field.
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.util.DateFormatter
import com.calteria.roast.common.util.DrawableHelper
import java.util.Date

/**
 * imageSize does two jobs: it is passed to getAudioImageUrl for downloaded artwork, and it is
 * compared with 120 to pick between the bundled drawables.
 */
class SentAudioViewHolder(
    private val mView: View,
    private val mContext: Context,
    private val mGlideRequests: GlideRequests,
    private val mRequestOptions: RequestOptions,
    private val mDateUtil: DateFormatter,
    private val imageSize: Int,
    private val mCallback: MessageAdapter.OnActionListener
) :
    RecyclerView.ViewHolder(mView), View.OnClickListener {

    /**
     * Set on every bind and read by clicks, long presses and playback updates; reading it before
     * the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var mMessage: Message

    /**
     * Listeners are attached once per holder, not on each bind. They read mMessage and
     * adapterPosition at click time, so they act on whatever message is currently bound.
     */
    init {
        mView.findViewById<SeekBar>(R.id.sbTimeline).run {
            val padding = mContext.resources.getDimensionPixelSize(R.dimen.audio_message_seekbar_padding)
            setPadding(padding, 0, padding, 0)
            // The timeline only displays progress, touches are consumed
            setOnTouchListener { _, _ -> true }
            isClickable = false
        }
        mView.findViewById<TextView>(R.id.tvDuration).run {
            // The duration icon is set only here, since no bind or playback path changes the
            // duration label's drawables.
            setCompoundDrawablesWithIntrinsicBounds(
                DrawableHelper.getDrawable(mContext, R.drawable.ci_duration_dark),
                null,
                null,
                null
            )
        }
        // All four controls share onClick, which tells them apart by view id.
        mView.findViewById<ImageButton>(R.id.ibPlay).setOnClickListener(this)
        mView.findViewById<ImageButton>(R.id.ibStop).setOnClickListener(this)
        mView.findViewById<ImageButton>(R.id.ibRetry).setOnClickListener(this)
        mView.findViewById<FrameLayout>(R.id.flCancel).setOnClickListener(this)
        // A long press anywhere on the row asks the listener to show this message's menu.
        mView.findViewById<LinearLayout>(R.id.llRoot).setOnLongClickListener {
            // adapterPosition is read at press time, so the listener gets the row's current
            // position rather than the one it had when bound.
            mCallback.showMessageMenu(mMessage, adapterPosition)
            true
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(message: Message, previousMessageSentAt: Date?) {
        this.mMessage = message

        // Every branch sets all four controls because holders are recycled, and any control left
        // unset would keep the previous message's state. Status -1 shows only cancel, 3 shows only
        // retry, and any other value shows play.
        when (message.status) {
            -1 -> {
                // Outgoing message being sent
                mView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.INVISIBLE
                mView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
                mView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.VISIBLE
                mView.findViewById<ImageButton>(R.id.ibRetry).visibility = View.GONE
            }
            3 -> {
                // Failed outgoing message
                mView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.INVISIBLE
                mView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
                mView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
                mView.findViewById<ImageButton>(R.id.ibRetry).visibility = View.VISIBLE
            }
            else -> {
                // Default state
                mView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
                mView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
                mView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
                mView.findViewById<ImageButton>(R.id.ibRetry).visibility = View.GONE
            }
        }

        // Only audio type 1 loads remote artwork through Glide with the shared request options;
        // type 2 and every other type use a fixed string title and a bundled drawable.
        when (message.audioType) {
            1 -> {
                // Title
                mView.findViewById<TextView>(R.id.tvTitle).text = message.audioTitle
                // Image
                mGlideRequests
                    .load(message.getAudioImageUrl(imageSize))
                    .apply(mRequestOptions)
                    .transition(withCrossFade())
                    .into(mView.findViewById<ImageView>(R.id.ivPicture))
            }
            2 -> {
                // Title
                mView.findViewById<TextView>(R.id.tvTitle).text =
                    mContext.getString(R.string.message_audio_type_recording)
                // Image
                mView.findViewById<ImageView>(R.id.ivPicture).setImageResource(
                    if (imageSize == 120) {
                        R.drawable.ic_default_message_recording_circle_120
                    } else {
                        R.drawable.ic_default_message_recording_circle_240
                    }
                )
            }
            else -> {
                // All other audio types are treated as clips

                // Title
                mView.findViewById<TextView>(R.id.tvTitle).text =
                    mContext.getString(R.string.message_audio_type_clip)
                // Image
                mView.findViewById<ImageView>(R.id.ivPicture).setImageResource(
                    if (imageSize == 120) {
                        R.drawable.ic_default_message_audio_circle_120
                    } else {
                        R.drawable.ic_default_message_audio_circle_240
                    }
                )
            }
        }

        // The time label's trailing icon follows the same status split as the controls above: -1,
        // 3, or anything else.
        when (message.status) {
            -1 -> {
                mView.findViewById<TextView>(R.id.tvTime).setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    DrawableHelper.getDrawable(mContext, R.drawable.ci_sending),
                    null
                )
            }
            3 -> {
                mView.findViewById<TextView>(R.id.tvTime).setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    DrawableHelper.getDrawable(mContext, R.drawable.ci_sending_failed),
                    null
                )
            }
            else -> {
                mView.findViewById<TextView>(R.id.tvTime).setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    DrawableHelper.getDrawable(mContext, R.drawable.ci_time_dark),
                    null
                )
            }
        }

        // Resets selection, duration and the timeline so a recycled row does not show another
        // message's playback progress. updatePlaybackState sets them again for the playing row.
        mView.findViewById<TextView>(R.id.tvTitle).isSelected = false
        mView.findViewById<TextView>(R.id.tvTime).text = mDateUtil.formatTime(message.sentAt)
        mView.findViewById<TextView>(R.id.tvDuration).text =
            this.mMessage.getFormattedAudioDuration(message.audioDuration)
        mView.findViewById<SeekBar>(R.id.sbTimeline).progress = 0
        mView.findViewById<SeekBar>(R.id.sbTimeline).max = 0

        // The date label acts as a day separator. It is shown when this message's formatted
        // relative date differs from the previous message's, compared as strings, so two messages
        // that format to the same text share one header.
        if (previousMessageSentAt != null) {
            // Previous date given -> Show the date only when the day changed
            val today = mDateUtil.formatRelativeDate(mContext, message.sentAt)
            val previous = mDateUtil.formatRelativeDate(mContext, previousMessageSentAt)
            val showDaySeparator = !previous.contentEquals(today)

            if (showDaySeparator) {
                mView.findViewById<TextView>(R.id.tvDate).text = today
                mView.findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE
            } else {
                mView.findViewById<TextView>(R.id.tvDate).visibility = View.GONE
            }
        } else {
            // No previous date -> Always display date
            mView.findViewById<TextView>(R.id.tvDate).text = mDateUtil.formatRelativeDate(mContext, message.sentAt)
            mView.findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE
        }
    }

    /**
     * Cancels any pending Glide request for the artwork and clears the view, so a load started for
     * an earlier message cannot land in this row after it is reused.
     */
    fun clearPicture() {
        mGlideRequests.clear(mView.findViewById<ImageView>(R.id.ivPicture))
    }

    fun updatePlaybackState(playbackState: PlaybackState) {
        // Sending and failed rows keep the cancel or retry controls set by bind, so playback
        // updates are ignored for them.
        if (this.mMessage.isSending() || this.mMessage.isFailed()) {
            return
        }
        // Only the row whose position matches the playback state shows progress; every other row
        // is reset to its idle play state.
        if (adapterPosition == playbackState.position) {
            mView.findViewById<SeekBar>(R.id.sbTimeline).max = playbackState.maxSeekDuration
            mView.findViewById<SeekBar>(R.id.sbTimeline).progress = playbackState.seekDuration
            when (playbackState.state) {
                // State 1 shows the cancel frame and the full duration. onClick routes a tap on it
                // to cancel playback, because the message is not sending here.
                1 -> {
                    mView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.INVISIBLE
                    mView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
                    mView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.VISIBLE
                    mView.findViewById<TextView>(R.id.tvDuration)
                        .text = this.mMessage.getFormattedAudioDuration(mMessage.audioDuration)
                }
                // States 2 and 5 show stop, and the duration label follows the position.
                // seekDuration is divided by 1000 before formatting, so 42500 becomes 42 with the
                // remainder dropped. Only state 2 marks the title selected.
                2, 5 -> {
                    mView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.INVISIBLE
                    mView.findViewById<ImageButton>(R.id.ibStop).visibility = View.VISIBLE
                    mView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
                    if (playbackState.state == 2) {
                        mView.findViewById<TextView>(R.id.tvTitle).isSelected = true
                    }
                    mView.findViewById<TextView>(R.id.tvDuration).text =
                        this.mMessage.getFormattedAudioDuration(playbackState.seekDuration / 1000)
                }
                // States 3, 4 and 6 return to play with the full duration; any other state value
                // changes only the seek bar.
                3, 4, 6 -> {
                    mView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
                    mView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
                    mView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
                    mView.findViewById<TextView>(R.id.tvTitle).isSelected = false
                    mView.findViewById<TextView>(R.id.tvDuration)
                        .text = this.mMessage.getFormattedAudioDuration(mMessage.audioDuration)
                }
            }
        } else {
            // This is not the message that the playback state refers to
            mView.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
            mView.findViewById<ImageButton>(R.id.ibStop).visibility = View.INVISIBLE
            mView.findViewById<FrameLayout>(R.id.flCancel).visibility = View.GONE
            // Progress and max both go to 0, so a row that is no longer the playback target loses
            // its old progress.
            mView.findViewById<SeekBar>(R.id.sbTimeline).progress = 0
            mView.findViewById<SeekBar>(R.id.sbTimeline).max = 0
            mView.findViewById<TextView>(R.id.tvTitle).isSelected = false
            mView.findViewById<TextView>(R.id.tvDuration).text =
                this.mMessage.getFormattedAudioDuration(mMessage.audioDuration)
        }
    }

    override fun onClick(view: View) {
        // Clicks on views other than the four wired in init fall through and do nothing.
        when (view.id) {
            R.id.ibPlay -> {
                mCallback.onMessageClick(mMessage, adapterPosition)
            }
            R.id.ibStop -> {
                // Listener must handle stop command
                mCallback.onMessageStopPlayback(mMessage, adapterPosition)
            }
            R.id.ibRetry -> {
                // Listener must retry sending
                mCallback.onMessageRetry(mMessage)
            }
            R.id.flCancel -> {
                // The cancel frame is visible both while sending and in playback state 1, so the
                // message status decides whether the upload or the playback is cancelled.
                if (this.mMessage.isSending()) {
                    // Cancel sending
                    mCallback.onMessageCancelUpload(mMessage)
                } else {
                    mCallback.onMessageCancelPlayback(mMessage, adapterPosition)
                }
            }
        }
    }

    companion object Factory {
        @SuppressLint("ClickableViewAccessibility")
        fun create(
            parent: ViewGroup,
            glideRequests: GlideRequests,
            requestOptions: RequestOptions,
            dateUtil: DateFormatter,
            imageSize: Int,
            listener: MessageAdapter.OnActionListener
        ): SentAudioViewHolder {
            // The row is inflated with attachToRoot false because RecyclerView adds holder views
            // itself; the parent's context is reused for resources and strings.
            return SentAudioViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_message_sent, parent, false),
                parent.context,
                glideRequests,
                requestOptions,
                dateUtil,
                imageSize,
                listener
            )
        }
    }
}
