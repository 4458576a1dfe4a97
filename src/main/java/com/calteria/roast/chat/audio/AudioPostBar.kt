/*
 * Shows a slide-in bar for one audio post with its image, title, duration and a send button, and
 * mirrors playback progress on a non-interactive timeline. setup must run before bindPost, hide or
 * a state restore, since they use the lateinit Glide requests and listener. bindPost stores the
 * post and animates the bar in, updateState feeds each PlaybackState into the seek bar and
 * duration text, and hide clears the post and animates out. The send button hands the current post
 * to the ActionListener, and saved state carries the post so the bar is rebound after recreation.
 */
package com.calteria.roast.chat.audio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.calteria.roast.R
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.util.ButtonAnimations
import com.calteria.roast.common.util.DrawableHelper

class AudioPostBar : FrameLayout, View.OnClickListener
{
    private lateinit var mActionListener: ActionListener

    private lateinit var mGlideRequests: GlideRequests
    private lateinit var mAudioPostRequestOptions: RequestOptions
    private var imageSize = 0
    // Null while hidden or never bound; send clicks and the duration text depend on it.
    private var currentPost: AudioPost? = null

    // Last state passed to updateState; starts as a stopped state.
    var mediaPlayerState = PlaybackState.stopped()
        private set

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        LayoutInflater.from(context).inflate(R.layout.view_audiopostbar, this, true)
        val tvDuration = findViewById<TextView>(R.id.apbTvDuration)
        tvDuration.setCompoundDrawablesWithIntrinsicBounds(
                DrawableHelper.getDrawable(context, R.drawable.ci_duration_light), null, null, null)
        ButtonAnimations.attachTouchFeedback(findViewById<Button>(R.id.apbBSend))
        findViewById<Button>(R.id.apbBSend).setOnClickListener(this)
        val padding = context.resources.getDimensionPixelSize(R.dimen.audio_message_seekbar_padding)
        findViewById<SeekBar>(R.id.apbSbTimeline).setPadding(padding, 0, padding, 0)
        // The timeline only shows progress, so all touches on it are swallowed.
        findViewById<SeekBar>(R.id.apbSbTimeline).setOnTouchListener(ConsumingTouchListener)
        findViewById<SeekBar>(R.id.apbSbTimeline).isClickable = false
    }

    fun setup(glideRequests: GlideRequests, audioPostRequestOptions: RequestOptions, imageSize: Int, listener: ActionListener)
    {
        mGlideRequests = glideRequests
        mAudioPostRequestOptions = audioPostRequestOptions
        this.imageSize = imageSize
        mActionListener = listener
    }

    fun bindPost(post: AudioPost)
    {
        currentPost = post
        val tvTitle = findViewById<TextView>(R.id.apbTvTitle)
        tvTitle.text = post.title
        val tvDuration = findViewById<TextView>(R.id.apbTvDuration)
        tvDuration.text = post.getFormattedAudioDuration(post.duration)
        mGlideRequests.load(post.getImageUrl(imageSize))
                .apply(mAudioPostRequestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(findViewById<ImageView>(R.id.apbIvPicture))
        visibility = View.VISIBLE
        // Starts one height above its place so the bar slides down; if the view has no height yet
        // it only fades in.
        y = -height.toFloat()
        alpha = 0f
        // setListener(null) drops the listener hide may have left on this shared animator, which
        // would otherwise make the bar invisible at the end of this show.
        animate().translationY(0f).alpha(1f).setInterpolator(FastOutSlowInInterpolator()).setDuration(500).setListener(null).start()
    }

    fun updateState(state: PlaybackState)
    {
        mediaPlayerState = state
        // seekDuration is in milliseconds; the duration text divides it by 1000 to get seconds.
        // The max is raised first, as progress is clamped to the max it finds.
        findViewById<SeekBar>(R.id.apbSbTimeline).max = state.maxSeekDuration
        findViewById<SeekBar>(R.id.apbSbTimeline).progress = state.seekDuration
        // State 2 marks the title selected and shows elapsed time, e.g. seekDuration 65000 gives
        // 01:05; state 5 updates elapsed time without touching selection; any other state
        // deselects and shows the full post duration.
        when (state.state)
        {
            2 ->
            {
                findViewById<TextView>(R.id.apbTvTitle).isSelected = true
                findViewById<TextView>(R.id.apbTvDuration).text =
                        currentPost?.getFormattedAudioDuration(state.seekDuration / 1000)
            }
            5 ->
                findViewById<TextView>(R.id.apbTvDuration).text =
                        currentPost?.getFormattedAudioDuration(state.seekDuration / 1000)
            else ->
            {
                findViewById<TextView>(R.id.apbTvTitle).isSelected = false
                // With no bound post the text becomes null.
                findViewById<TextView>(R.id.apbTvDuration).text =
                        currentPost?.getFormattedAudioDuration(currentPost?.duration ?: 0)
            }
        }
    }

    fun hide()
    {
        // Only a visible bar is hidden, so repeated calls do not restart the animation.
        if (visibility == View.VISIBLE)
        {
            // Cleared at once so send clicks are ignored during the fade-out.
            currentPost = null
            animate().translationY(-height.toFloat()).alpha(0f).setInterpolator(FastOutSlowInInterpolator())
                    .setDuration(500)
                    .setListener(object : AnimatorListenerAdapter()
                                 {
                                     override fun onAnimationEnd(animation: Animator)
                                     {
                                         super.onAnimationEnd(animation)
                                         // INVISIBLE keeps the bar's layout space; the image is
                                         // cleared only after the animation so it stays on screen
                                         // while fading.
                                         visibility = View.INVISIBLE
                                         mGlideRequests.clear(findViewById<ImageView>(R.id.apbIvPicture))
                                     }
                                 }).start()
        }
    }

    override fun onClick(view: View)
    {
        when (view.id)
        {
            R.id.apbBSend ->
            {
                // Clicks with no bound post are ignored.
                if (currentPost != null)
                {
                    mActionListener.onSendPost(currentPost!!)
                }
            }
            else ->
            {
            }
        }
    }

    // Stores the bound post, or null when hidden, alongside the superclass state.
    override fun onSaveInstanceState(): Parcelable?
    {
        val ss = SavedState(super.onSaveInstanceState())
        ss.post = currentPost
        return ss
    }

    override fun onRestoreInstanceState(state: Parcelable)
    {
        if (state is SavedState)
        {
            super.onRestoreInstanceState(state.superState)
            // Rebinding replays the slide-in animation and needs setup to have run first.
            if (state.post != null)
            {
                bindPost(state.post!!)
            }
        }
        else
        {
            super.onRestoreInstanceState(state)
        }
    }

    // Parcels the superclass state followed by the post; the Parcel constructor reads them back in
    // that order.
    class SavedState : View.BaseSavedState
    {
        constructor(superState: Parcelable?) : super(superState)

        constructor(source: Parcel) : super(source)
        {
            post = source.readParcelable(AudioPost::class.java.classLoader)
        }

        var post: AudioPost? = null

        override fun writeToParcel(outParcel: Parcel, flags: Int)
        {
            super.writeToParcel(outParcel, flags)
            outParcel.writeParcelable(post, 0)
        }

        companion object
        {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState>
                {
                    override fun createFromParcel(source: Parcel): SavedState
                    {
                        return SavedState(source)
                    }

                    override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
                }
        }
    }

    interface ActionListener
    {
        fun onSendPost(post: AudioPost)
    }
}
