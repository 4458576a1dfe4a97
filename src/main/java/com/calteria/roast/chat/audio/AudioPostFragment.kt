/*
 * Shows one audio catalog as a paged grid of posts, or the chat's audio history when the catalog
 * id is the history id. onCreate reads the catalog id and picks the data source: the
 * activity-scoped ChatViewModel for history, or its own AudioPostViewModel for other catalogs.
 * onViewCreated builds the grid, the swipe refresh and the progress drawable. onActivityCreated
 * subscribes the observers for that mode, and onDestroyView removes the same set. Play, stop and
 * cancel actions from the adapter go to ChatViewModel, and player states tagged with this
 * catalogId come back into the adapter.
 */
package com.calteria.roast.chat.audio

import android.animation.ObjectAnimator
import android.app.Application
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.calteria.roast.R
import com.calteria.roast.chat.ChatActivity
import com.calteria.roast.chat.ChatViewModel
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.chat.message.Message
import com.calteria.roast.common.glide.GlideApp
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.ui.decoration.SpaceItemDecoration
import com.calteria.roast.common.util.ScreenUtils
import kotlinx.android.synthetic.main.fragment_audio_post.*

class AudioPostFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
    AudioPostActionListener {

    // Set in onCreate only when the catalog is not history, so any code that reads it must run
    // only on non-history paths.
    private lateinit var mViewModel: AudioPostViewModel
    private lateinit var mChatViewModel: ChatViewModel
    private lateinit var mGlideRequests: GlideRequests
    private lateinit var mAdapter: AudioPostAdapter
    private lateinit var mGridLayoutManager: GridLayoutManager
    private lateinit var mProgressAvd: AnimatedVectorDrawableCompat
    private var chatActivity: ChatActivity? = null

    private val mMainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    // Lazy, so it must first be read after onCreate has set catalogId; a read before that would
    // cache the comparison against -1.
    private val mIsAudioPostHistory: Boolean by lazy {
        catalogId == AudioCatalog.HISTORY
    }

    // Empty lists show a mode-specific message in tvInfo, and non-empty lists hide it. Null
    // emissions are ignored.
    private val mAudioPostsObserver by lazy {
        Observer<PagedList<AudioPost>> { posts ->
            posts?.let {
                mAdapter.submitList(posts)

                if (posts.size == 0) {
                    tvInfo.text = getString(
                        if (mIsAudioPostHistory) R.string.audiopost_history_info_none else R.string.audiopost_catalog_info_none
                    )
                    tvInfo.isVisible = true
                } else {
                    tvInfo.isVisible = false
                }
            }
        }
    }

    // Applies a restored scroll position on the first insertion after restore, then clears it so
    // later inserts from paging or refresh do not jump the grid. It is registered only between
    // onStart and onStop.
    private val mAudioPostsAdapterDataObserver by lazy {
        object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                scrollPosition?.let { scrollPos ->
                    mGridLayoutManager.scrollToPosition(scrollPos)
                    scrollPosition = null
                }
            }
        }
    }

    // Observes getRefreshState and drives the bottom progress indicator and the retry button
    // through updateLoadState.
    private val mLoadAudioPostsViewStateObserver by lazy {
        Observer<ViewState<Any>> { state ->
            state?.let {
                updateLoadState(state)
            }
        }
    }

    // Observes getLoadState and only toggles the swipe-refresh spinner.
    private val mLoadNewAudioPostsViewStateObserver by lazy {
        Observer<ViewState<Any>> { state ->
            state?.let {
                srlAudioPostRefresh.isRefreshing = state.isLoading
            }
        }
    }

    // Registered only in history mode.
    private val mSendMessageEventObserver by lazy {
        Observer<Message> { message ->
            message?.let {
                // In history mode, a sent message cancels playback only while the adapter
                // reports an active item.
                if (mIsAudioPostHistory && mAdapter.currentState.isActive()) {
                    mChatViewModel.cancelPlayer()
                }
            }
        }
    }

    // Only states whose requestCode equals this fragment's catalogId reach the adapter, so
    // fragments sharing one player react only to their own playback. States whose state value is 5
    // are also skipped.
    private val mMediaPlayerState by lazy {
        Observer<PlaybackState> { state ->
            state?.let {
                if (state.requestCode == catalogId && state.state != 5) {
                    mAdapter.setState(state)
                }
            }
        }
    }

    // Stays -1 until onCreate reads it from the arguments.
    private var catalogId: Int = -1
    private var scrollPosition: Int? = null
    // Saved and restored with the instance state, so the invalidate in onActivityCreated runs at
    // most once across recreations once it has succeeded.
    private var checkNewPosts = false
    // Holds the last posted restart of the progress animation so hideProgress can cancel it before
    // it runs.
    private var progressRunnable: Runnable? = null

    companion object {

        fun newInstance(catalogId: Int): AudioPostFragment {
            val fragment = AudioPostFragment()
            val args = Bundle()
            // The id is stored after AudioCatalog.toCatalogId converts it, and onCreate reads the
            // stored value back without converting it again.
            args.putInt("catalog_id", AudioCatalog.toCatalogId(catalogId))
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment was created without arguments, so instances must come from
        // newInstance.
        catalogId = arguments!!.getInt("catalog_id", -1)

        // Scoped to the activity, so this fragment shares the player and history with the
        // activity. The per-catalog view model is scoped to the fragment, and its factory passes
        // it the catalogId.
        mChatViewModel = ViewModelProviders.of(activity!!).get(ChatViewModel::class.java)
        if (!mIsAudioPostHistory) {
            mViewModel = ViewModelProviders.of(
                this,
                AudioPostViewModelFactory(activity?.applicationContext as Application, catalogId)
            )
                .get(AudioPostViewModel::class.java)
        }

        // The cast throws unless the host is a ChatActivity. The adapter then takes its audio
        // options and image size from that activity.
        chatActivity = activity as ChatActivity
        mGlideRequests = GlideApp.with(this)
        mAdapter = AudioPostAdapter(
            mGlideRequests, chatActivity!!.getAudioOptions(), chatActivity!!.getAudioImageSize(), this
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_audio_post, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        srlAudioPostRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorAccentSecondary)
        srlAudioPostRefresh.setOnRefreshListener(this)
        // Pull-to-refresh is turned off for history, which keeps onRefresh from touching the
        // uninitialized mViewModel.
        srlAudioPostRefresh.isEnabled = !mIsAudioPostHistory

        // The span count comes from ScreenUtils, based on the screen and a fixed item size.
        mGridLayoutManager = GridLayoutManager(
            context,
            ScreenUtils.getSpanCount(
                context!!, 68
            )
        )
        rvAudioPost.layoutManager = mGridLayoutManager
        rvAudioPost.addItemDecoration(
            SpaceItemDecoration(
                context!!,
                R.dimen.audio_post_padding
            )
        )
        (rvAudioPost.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Change animations are turned off above, so state updates rebind items without a
        // cross-fade.
        rvAudioPost.adapter = mAdapter

        // create can return null; the assertion turns a missing drawable into an immediate crash.
        mProgressAvd = AnimatedVectorDrawableCompat.create(
            context!!,
            R.drawable.avd_audio_post_progress
        )!!

        ivProgress.setImageDrawable(mProgressAvd)
        bRetry.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The restored scroll position waits in scrollPosition until the adapter data observer
        // applies it.
        savedInstanceState?.let {
            scrollPosition = savedInstanceState.getInt("scroll_pos")
            checkNewPosts = savedInstanceState.getBoolean("check_new")
        }

        if (mIsAudioPostHistory) {
            mChatViewModel.paginatedAudioPostsHistory.observe(this, mAudioPostsObserver)
            mChatViewModel.sendMessageEvent.observe(this, mSendMessageEventObserver)
        } else {
            mViewModel.getPosts().observe(this, mAudioPostsObserver)
            mViewModel.getRefreshState().observe(this, mLoadAudioPostsViewStateObserver)
            mViewModel.getLoadState().observe(this, mLoadNewAudioPostsViewStateObserver)
            // New posts are checked only when online and not yet checked. If the device is
            // offline, checkNewPosts stays false, so a later recreation tries again.
            if (chatActivity?.isNetworkAvailable() == true && !checkNewPosts) {
                mViewModel.invalidate()
                checkNewPosts = true
            }
        }
        // Player state is observed in both modes.
        mChatViewModel.getPlayerState().observe(this, mMediaPlayerState)
    }

    override fun onStart() {
        super.onStart()

        mAdapter.registerAdapterDataObserver(mAudioPostsAdapterDataObserver)
    }

    override fun onStop() {
        mAdapter.unregisterAdapterDataObserver(mAudioPostsAdapterDataObserver)

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the first visible adapter position, which the data observer scrolls back to after
        // restore.
        outState.putInt("scroll_pos", mGridLayoutManager.findFirstVisibleItemPosition())
        outState.putBoolean("check_new", checkNewPosts)

        super.onSaveInstanceState(outState)
    }

    // Removes exactly the observers added in onActivityCreated for the same mode, then stops the
    // progress loop before the views go away.
    override fun onDestroyView() {
        if (mIsAudioPostHistory) {
            mChatViewModel.paginatedAudioPostsHistory.removeObserver(mAudioPostsObserver)
            mChatViewModel.sendMessageEvent.removeObserver(mSendMessageEventObserver)
        } else {
            mViewModel.getPosts().removeObserver(mAudioPostsObserver)
            mViewModel.getRefreshState().removeObserver(mLoadAudioPostsViewStateObserver)
            mViewModel.getLoadState().removeObserver(mLoadNewAudioPostsViewStateObserver)
        }
        mChatViewModel.getPlayerState().removeObserver(mMediaPlayerState)

        hideProgress()

        super.onDestroyView()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bRetry -> mViewModel.retry()
        }
    }

    // Cancels playback, then clears adapter and view model state, then stops the activity's
    // playback.
    override fun onRefresh() {
        // Runs only outside history mode, because swipe refresh is disabled there, so mViewModel
        // is always set here.
        mChatViewModel.cancelPlayer()
        mAdapter.clearState()
        mViewModel.clearAll()
        chatActivity?.stopAudioPlayback()
    }

    override fun onPlay(post: AudioPost, position: Int) {
        // catalogId is passed as the request code, which is what lets mMediaPlayerState send the
        // resulting states back to this fragment.
        mChatViewModel.playAudioPost(catalogId, position, post)
        chatActivity?.showAudioPost(post)
    }

    override fun onStopPlayback(post: AudioPost, position: Int) {
        mChatViewModel.stopPlayer()
    }

    override fun onCancelPlayback(post: AudioPost, position: Int) {
        mChatViewModel.cancelPlayer()
    }

    // Loading shows progress and hides retry, an error hides progress and shows retry, and any
    // other state hides both.
    private fun updateLoadState(loadState: ViewState<Any>) {
        if (loadState.isLoading) {
            showProgress()
            bRetry.isVisible = false
        } else if (loadState.isError()) {
            hideProgress()
            bRetry.isVisible = true
        } else {
            hideProgress()
            bRetry.isVisible = false
        }
    }

    // Slides the indicator up from twice its height below its resting place, for example from 96
    // px to 0 for a 48 px view. It takes 250 ms with an overshoot, then loops the vector
    // animation.
    private fun showProgress() {
        // Disable showing progress bar while swipe refresh progress is displayed.
        if (srlAudioPostRefresh.isRefreshing) {
            return
        }

        ivProgress.translationY = (ivProgress.height * 2).toFloat()
        ivProgress.isVisible = true

        val stateAnim =
            ObjectAnimator.ofFloat(ivProgress, "translationY", (ivProgress.height * 2).toFloat(), 0f)
        stateAnim.duration = 250L
        stateAnim.interpolator = OvershootInterpolator()
        stateAnim.start()

        // Restart the progress animation each time it ends.
        mProgressAvd.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable) {
            }

            override fun onAnimationEnd(drawable: Drawable) {
                progressRunnable = Runnable {
                    mProgressAvd.start()
                }
                mMainHandler.post(progressRunnable)
            }
        })
        mProgressAvd.start()
    }

    // When the swipe spinner was showing, it only turns the spinner off and leaves the bottom
    // indicator alone.
    private fun hideProgress() {
        // If shown via swipe refresh, manually swipe to hide it.
        if (srlAudioPostRefresh.isRefreshing) {
            srlAudioPostRefresh.isRefreshing = false
            return
        }

        // Stopping the drawable alone is not enough: the callbacks and any pending posted restart
        // must also go, or the loop would start again.
        mProgressAvd.stop()
        mProgressAvd.clearAnimationCallbacks()

        if (progressRunnable != null) {
            mMainHandler.removeCallbacks(progressRunnable!!)
            progressRunnable = null
        }

        ivProgress.clearAnimation()

        // Slides the indicator down from wherever it is now to twice its height, which mirrors the
        // start offset in showProgress.
        val stateAnim =
            ObjectAnimator.ofFloat(ivProgress, "translationY", ivProgress.translationY, (ivProgress.height * 2).toFloat())
        stateAnim.duration = 250L
        stateAnim.start()
    }
}
