/*
 * Renders one chat history row: a name, a round picture, a blocked or muted badge, a last-message
 * line and a relative timestamp. The name and picture come from the saved contact, or from the
 * sender's national number and a placeholder when there is none. bind stores the row so that the
 * click listeners set up once in init can report it later. A tap reports a Contact, building a
 * temporary one from the sender fields when needed, and a long press reports the sender's user id.
 */
package com.calteria.roast.chat.history

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.util.DateFormatter
import com.calteria.roast.common.util.DrawableHelper
import com.calteria.roast.contact.Contact

class ChatHistoryViewHolder(
    mView: View,
    private val mContext: Context,
    private val mGlideRequests: GlideRequests,
    private val mRequestOptions: RequestOptions,
    private val mDateUtil: DateFormatter,
    private val mCallback: ChatHistoryAdapter.HistoryActionListener
) : RecyclerView.ViewHolder(mView) {

    /**
     * Set by bind; the click handlers read it, so a click before the first bind would throw.
     */
    private lateinit var mChatHistory: ChatHistory

    init {

        itemView.findViewById<ConstraintLayout>(R.id.clItem).setOnClickListener {
            mChatHistory.contact?.let {
                mCallback.onContactClick(it)
            } ?: run {

                // No saved contact: build one from the message sender
                val contact = Contact()
                // The built contact carries the sender's block and mute state, so the receiver
                // sees the same status the row shows, and it takes a generic unknown-user label as
                // its name.
                contact.isBlocked = mChatHistory.isUserBlocked()
                contact.isMuted = mChatHistory.isUserMuted()
                contact.contactName =
                    mContext.getString(R.string.chat_toolbar_summary_unknown_user)
                contact.userId = mChatHistory.messageUserId
                contact.userName = mChatHistory.messageUserName
                contact.userNumber = mChatHistory.messageUserNumber
                contact.userNumberNational = mChatHistory.messageUserNumberNational

                mCallback.onContactClick(contact)
            }

        }

        itemView.findViewById<ConstraintLayout>(R.id.clItem).setOnLongClickListener {
            mCallback.onItemLongClick(mChatHistory.messageUserId)
            // Returning true consumes the long press, so the plain click handler does not also
            // fire.
            true
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(chatHistory: ChatHistory) {
        this.mChatHistory = chatHistory

        chatHistory.contact?.let { contact ->
            itemView.findViewById<TextView>(R.id.tvName).text = contact.contactName

            // Both branches set the picture, either through a Glide load or with the placeholder,
            // so a reused view does not keep the previous row's picture.
            if (contact.hasContactImage())
                mGlideRequests
                    .load(Uri.parse(contact.contactThumbnail))
                    .apply(mRequestOptions)
                    .transition(withCrossFade())
                    .into(itemView.findViewById<ImageView>(R.id.ivPicture))
            else
                itemView.findViewById<ImageView>(R.id.ivPicture).setImageResource(R.drawable.placeholder_user_default)

            // Blocked takes precedence over muted, so a contact that is both blocked and muted
            // shows only the block badge; when neither applies the badge is hidden.
            if (contact.isBlocked) {
                showBlocked()
            } else if (contact.isMuted) {
                showMuted()
            } else {
                itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.GONE
            }
        } ?: run {
            // Without a saved contact, the row is named by the sender's national number and its
            // status comes from the message's own block and mute flags.
            itemView.findViewById<TextView>(R.id.tvName).text = chatHistory.messageUserNumberNational
            itemView.findViewById<ImageView>(R.id.ivPicture).setImageResource(R.drawable.placeholder_user_default)

            if (chatHistory.isUserBlocked()) {
                showBlocked()
            } else if (chatHistory.isUserMuted()) {
                showMuted()
            } else {
                itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.GONE
            }
        }

        // When isRecording is false, the row shows the audio icon and the duration and title
        // joined by " - ". When it is true, the row shows the recording icon and the duration
        // alone.
        if (!chatHistory.isRecording()) {
            itemView.findViewById<TextView>(R.id.tvMessage).setCompoundDrawablesWithIntrinsicBounds(
                DrawableHelper.getDrawable(mContext, R.drawable.ci_audio),
                null,
                null,
                null
            )
            itemView.findViewById<TextView>(R.id.tvMessage).text =
                "${chatHistory.getFormattedAudioDuration()} - ${chatHistory.messageAudioTitle}"
        } else {
            itemView.findViewById<TextView>(R.id.tvMessage).setCompoundDrawablesWithIntrinsicBounds(
                DrawableHelper.getDrawable(mContext, R.drawable.ci_recording),
                null,
                null,
                null
            )
            itemView.findViewById<TextView>(R.id.tvMessage).text = chatHistory.getFormattedAudioDuration()
        }

        // messageSentAt is asserted non-null here, so a row without a send time throws during
        // binding.
        itemView.findViewById<TextView>(R.id.tvTimestamp).text =
            mDateUtil.formatRelativeTime(mContext, chatHistory.messageSentAt!!)
    }

    fun clearImage() {
        mGlideRequests.clear(itemView.findViewById<ImageView>(R.id.ivPicture))
    }

    private fun showBlocked() {
        itemView.findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.ci_block_user_dark)
        itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.VISIBLE
    }

    private fun showMuted() {
        itemView.findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.ci_mute_notification_dark)
        itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.VISIBLE
    }

    companion object {
        fun create(
            parent: ViewGroup,
            glideRequests: GlideRequests,
            requestOptions: RequestOptions,
            dateUtil: DateFormatter,
            listener: ChatHistoryAdapter.HistoryActionListener
        ): ChatHistoryViewHolder {
            // attachToRoot is false because RecyclerView adds the item view itself; parent is
            // still passed so the layout's parameters are resolved against it.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_history, parent, false)
            return ChatHistoryViewHolder(view, parent.context, glideRequests, requestOptions, dateUtil, listener)
        }
    }
}
