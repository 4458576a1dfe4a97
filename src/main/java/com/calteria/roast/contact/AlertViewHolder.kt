/*
 * Renders one AlertInfo row in the contact list as an optional image, title, summary and invite
 * button, each shown only when the AlertInfo carries that piece. The companion create inflates
 * item_contact_info and builds the holder. The adapter then calls bind for each position and
 * unbind when the view is recycled. The button click is wired once in init and always goes to
 * ActionListener.onInviteClick, whichever item is bound. The share icon is loaded on the first
 * bind that shows the button and is cached until unbind clears it.
 */
package com.calteria.roast.contact

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.calteria.roast.R
import com.calteria.roast.common.state.AlertInfo
import com.calteria.roast.common.util.DrawableHelper
import com.calteria.roast.contact.ContactAdapter.ActionListener

class AlertViewHolder(
    view: View,
    private val context: Context,
    private val listener: ActionListener
) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

    private val imageView: ImageView = view.findViewById(R.id.ivImage)
    private val titleView: TextView = view.findViewById(R.id.tvTitle)
    private val summaryView: TextView = view.findViewById(R.id.tvSummary)
    private val inviteButton: Button = view.findViewById(R.id.bInvite)

    /**
     * Cached share icon; null means the next bind that shows the button loads it again.
     */
    private var shareIcon: Drawable? = null
    /**
     * Holds the item from the most recent bind.
     */
    private var alertInfo: AlertInfo? = null

    /**
     * Set once here rather than in bind, so rebinding the same holder never stacks listeners.
     */
    init {
        inviteButton.setOnClickListener {
            listener.onInviteClick()
        }
    }

    /**
     * Every optional part sets VISIBLE or GONE in both branches because holders are reused; a
     * recycled view that showed a title would otherwise keep the old text.
     */
    fun bind(info: AlertInfo) {
        this.alertInfo = info

        if (info.hasImage()) {
            // Relies on hasImage() being true only when image is non-null; otherwise the !! throws
            // NullPointerException.
            imageView.setImageResource(info.image!!)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }

        if (info.hasTitle()) {
            titleView.text = info.title
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        if (info.hasSummary()) {
            summaryView.text = info.summary
            summaryView.visibility = View.VISIBLE
        } else {
            summaryView.visibility = View.GONE
        }

        if (info.hasButtonName()) {
            inviteButton.text = info.buttonName

            if (shareIcon == null) {
                shareIcon = DrawableHelper.getDrawable(context, R.drawable.ci_share)
            }

            // Places the icon at the left edge of the button text, sized to its intrinsic bounds.
            inviteButton.setCompoundDrawablesWithIntrinsicBounds(shareIcon, null, null, null)
            inviteButton.visibility = View.VISIBLE
        } else {
            inviteButton.visibility = View.GONE
        }
    }

    /**
     * Drops the cached icon so the next bind reloads it.
     */
    fun unbind() {
        shareIcon = null
    }

    companion object {

        fun create(parent: ViewGroup, listener: ActionListener): AlertViewHolder {
            // attachToRoot is false because RecyclerView attaches item views itself; the parent is
            // passed only for layout params.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_contact_info, parent, false)

            return AlertViewHolder(view, parent.context, listener)
        }
    }
}
