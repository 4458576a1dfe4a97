/*
 * Binds a Contact to an item_contact row: the name, the national number, the thumbnail (or a
 * placeholder) and a blocked or muted icon. The click listener is registered once in init and
 * reads whatever contact bind stored last, so a tap reaches the callback only for contacts whose
 * isUser is true. create inflates the row, and clear cancels the picture's Glide load.
 */
package com.calteria.roast.contact

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.common.glide.GlideRequests

/**
 * [ContactViewHolder]
 *
 * ViewHolder that shows the info coming from a Contact instance.
 */
class ContactViewHolder(
    mView: View,
    private val mGlideRequests: GlideRequests,
    private val mRequestOptions: RequestOptions,
    private val mCallback: ContactAdapter.ActionListener
) : RecyclerView.ViewHolder(mView) {

    /**
     * Assigned in bind. A click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var contact: Contact

    init {
        itemView.findViewById<ConstraintLayout>(R.id.clItem).setOnClickListener {
            if (contact.isUser) mCallback.onContactClick(contact)
        }
    }

    fun bind(contact: Contact) {
        this.contact = contact
        itemView.findViewById<TextView>(R.id.tvName).text = contact.contactName
        // Shows the server-provided national number, not the raw contactNumber, so rows without a
        // user match may show whatever that field holds by default.
        itemView.findViewById<TextView>(R.id.tvPhoneNumber).text = contact.userNumberNational

        // When hasContactImage is true, the thumbnail URI is loaded, not the full-size
        // contactImage.
        if (contact.hasContactImage()) {
            mGlideRequests
                .load(Uri.parse(contact.contactThumbnail))
                .apply(mRequestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<ImageView>(R.id.ivPicture))
        } else {
            // Setting the placeholder explicitly replaces any picture left from the contact this
            // holder showed before.
            itemView
                .findViewById<ImageView>(R.id.ivPicture)
                .setImageResource(R.drawable.placeholder_user_default)
        }

        when {
            // Blocked is checked first, so a contact that is both blocked and muted shows only the
            // block icon.
            contact.isBlocked -> {
                itemView.findViewById<ImageView>(R.id.ivStatus)
                    .setImageResource(R.drawable.ci_block_user_dark)
                itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.VISIBLE
            }
            contact.isMuted -> {
                itemView.findViewById<ImageView>(R.id.ivStatus)
                    .setImageResource(R.drawable.ci_mute_notification_dark)
                itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.VISIBLE
            }
            else -> {
                // GONE hides the icon from a previous bind and frees its space in the layout.
                itemView.findViewById<ImageView>(R.id.ivStatus).visibility = View.GONE
            }
        }
    }

    /**
     * Cancels any pending Glide request for the picture and releases its resource, so a slow load
     * cannot later land in a reused row.
     */
    fun clear() {
        mGlideRequests.clear(itemView.findViewById<ImageView>(R.id.ivPicture))
    }

    companion object {
        fun create(
            parent: ViewGroup,
            glideRequests: GlideRequests,
            requestOptions: RequestOptions,
            listener: ContactAdapter.ActionListener
        ): ContactViewHolder {
            // Passing the parent with attachToRoot false gives the row correct layout params while
            // leaving RecyclerView to attach it.
            return ContactViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false),
                glideRequests,
                requestOptions,
                listener
            )
        }
    }
}
