/*
 * Runs a one-to-one voice chat screen with a single contact: a message list, a chat bar for search
 * and recording, a swipeable audio catalog and a bar that previews and sends audio posts. onCreate
 * reads the contact from the launch intent or the saved bundle, then wires views, adapters and
 * LiveData observers of a ChatViewModel keyed by the contact's userId. User input arrives through
 * the implemented listener interfaces and is forwarded to the view model, and results come back
 * through the observers, which update adapters, the toolbar and snackbars. Each playback update
 * carries a request code that decides whether the message adapter, the search adapter or the audio
 * bar receives it. Expanded panels, the search query and the message scroll position survive
 * recreation through the saved bundle.
 */
package com.calteria.roast.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.calteria.roast.AdsManager
import com.calteria.roast.AnalyticsManager
import com.calteria.roast.AppData
import com.calteria.roast.LocaleHelper
import com.calteria.roast.R
import com.calteria.roast.api.ApiClient
import com.calteria.roast.chat.audio.AudioCatalog
import com.calteria.roast.chat.audio.AudioPagerAdapter
import com.calteria.roast.chat.audio.AudioPost
import com.calteria.roast.chat.audio.AudioPostActionListener
import com.calteria.roast.chat.audio.AudioPostBar
import com.calteria.roast.chat.audio.search.AudioPostSearchAdapter
import com.calteria.roast.chat.media.PlaybackState
import com.calteria.roast.chat.message.Message
import com.calteria.roast.chat.message.MessageAdapter
import com.calteria.roast.common.connectivity.ConnectivityLiveData
import com.calteria.roast.common.connectivity.NetworkState
import com.calteria.roast.common.gesture.SwipeGestureListener
import com.calteria.roast.common.glide.GlideApp
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.ui.decoration.ItemSpacingDecoration
import com.calteria.roast.common.util.DrawableHelper
import com.calteria.roast.common.util.ScreenUtils
import com.calteria.roast.contact.Contact
import java.io.File

/**
 * Implementing the listener interfaces on the activity itself lets ChatBar, AudioPostBar and both
 * adapters call back here, since the activity is passed as the listener in each setup call in
 * onCreate.
 */
class ChatActivity : AppCompatActivity(), Observer<NetworkState>, ViewPager.OnPageChangeListener, ChatBar.ChatBarListener, AudioPostBar.ActionListener, AudioPostActionListener, MessageAdapter.OnActionListener {

    /**
     * Read on first use; it sets both the Glide override size and which fallback drawable the post
     * options use.
     */
    private val mAudioPostImageResolution: Int by lazy {
        resources.getInteger(R.integer.size_audio_image)
    }
    /**
     * For the error drawable, a resolution of exactly 120 picks the 120 variant and every other
     * value picks the 240 one, so 180 would still get the 240 drawable. override with a single
     * value requests a square of that size. CenterInside runs before RoundedCorners, so the
     * corners are cut on the already scaled image.
     */
    private val mAudioPostRequestOptions: RequestOptions by lazy {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(R.drawable.placeholder_audio_post_loading)
            .error(if (mAudioPostImageResolution == 120) R.drawable.ic_default_catalog_audio_120 else R.drawable.ic_default_catalog_audio_240)
            .transforms(CenterInside(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.audio_post_corner_radius)))
            .override(mAudioPostImageResolution)
    }
    /**
     * Contact thumbnails are fitted and then circle-cropped at the toolbar image size, and the
     * default user placeholder is shown when loading fails.
     */
    private val mContactRequestOptions: RequestOptions by lazy {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .transforms(CenterInside(), CircleCrop())
            .placeholder(R.drawable.placeholder_user_loading)
            .error(R.drawable.placeholder_user_default)
            .override(resources.getDimensionPixelSize(R.dimen.image_size_toolbar_contact))
    }
    /**
     * Only an upward swipe is acted on, and it hides the audio bar; the detector is fed from the
     * bar's touch listener set in onCreate.
     */
    private val mGestureDetector: GestureDetectorCompat by lazy {
        GestureDetectorCompat(this, object : SwipeGestureListener() {
            override fun onSwipeUp() {
                findViewById<AudioPostBar>(R.id.audioBar).hide()
            }
        })
    }
    private val mAnalyticsManager: AnalyticsManager by lazy {
        AnalyticsManager(this)
    }
    /**
     * Scrolls the message list when items arrive. A pending position from pendingScrollPos wins
     * and is used once. Otherwise a single item inserted at position 0 scrolls back to 0, while
     * larger or other inserts leave the scroll alone. Example: after a restore with position 7,
     * the first insert scrolls to 7 and clears it; a later one-item insert at 0 then scrolls to 0.
     */
    private val mMessageAdapterDataObserver: RecyclerView.AdapterDataObserver by lazy {
        object : RecyclerView.AdapterDataObserver() {

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (pendingScrollPos != null) {
                    mMessageLayoutManager.scrollToPosition(pendingScrollPos!!)
                    pendingScrollPos = null
                } else if (itemCount == 1 && positionStart == 0) {
                    findViewById<RecyclerView>(R.id.rvMessages).scrollToPosition(0)
                }
            }
        }
    }
    private val mAdsManager: AdsManager by lazy {
        AdsManager(this)
    }
    /**
     * Its latest value is what isNetworkAvailable reads; the activity is registered as its
     * observer in onCreate.
     */
    private lateinit var mConnectivityLiveData: ConnectivityLiveData
    /**
     * Obtained through a factory built from the contact's userId, so it can only be created after
     * mContact is set.
     */
    private lateinit var mViewModel: ChatViewModel
    private lateinit var mGlideRequests: GlideRequests
    private lateinit var mMessageAdapter: MessageAdapter
    private lateinit var mMessageLayoutManager: LinearLayoutManager
    private lateinit var mSearchResultLayoutManager: LinearLayoutManager
    private lateinit var mContact: Contact
    private lateinit var mSearchResultAdapter: AudioPostSearchAdapter
    /**
     * True while the user action state reports loading; drives the progress bar in the toolbar.
     */
    private var isLoading = false
    /**
     * Whether the catalog pager, its tabs and divider should show. Search focus hides those views
     * without clearing this flag, so losing focus can bring them back.
     */
    private var isAudioCatalogExpanded = false
    private var isSearchResultsExpanded = false
    /**
     * Last query from the chat bar, null until one arrives; it labels analytics in showAudioPost
     * and fills the search hint texts.
     */
    private var searchQuery: String? = null
    /**
     * Position to scroll to on the next insert. Starting at 0 makes the first loaded batch scroll
     * to position 0, and a restored bundle replaces it with the saved first visible position.
     */
    private var pendingScrollPos: Int? = 0

    /**
     * The base context is wrapped with the selected language before super, so every resource this
     * activity reads uses that locale.
     */
    override fun attachBaseContext(context: Context) {
        val languageCode = AppData.getSelectedLanguage()
        super.attachBaseContext(LocaleHelper.wrap(context, languageCode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        mGlideRequests = GlideApp.with(this)
        // A fresh launch takes only the contact from the intent. A recreation restores the contact
        // plus the panel flags, query and scroll position written by onSaveInstanceState.
        if (savedInstanceState == null) {
            mContact = intent.getParcelableExtra<Contact>(ARG_CONTACT)
        } else {
            mContact = savedInstanceState.getParcelable(ARG_CONTACT)!!
            isAudioCatalogExpanded = savedInstanceState.getBoolean(ARG_AUDIO_CATALOG_EXPANDED)
            isSearchResultsExpanded = savedInstanceState.getBoolean(ARG_SEARCH_RESULT_EXPANDED)
            searchQuery = savedInstanceState.getString(ARG_SEARCH_QUERY, null)
            pendingScrollPos = savedInstanceState.getInt(ARG_MESSAGE_LIST_SCROLL_POS)
        }
        // Must come after mContact is set, because the toolbar shows the contact's name, number,
        // image and status.
        setupToolbar()
        mConnectivityLiveData = ConnectivityLiveData(this)
        mConnectivityLiveData.observe(this, this)
        // ViewModelProviders returns the same instance across configuration changes, so the view
        // model's state outlives a rotation of this activity.
        mViewModel = ViewModelProviders.of(this, ChatViewModelFactory(applicationContext as Application, mContact.userId!!))
            .get(ChatViewModel::class.java)
        findViewById<ChatBar>(R.id.chatBar).setup(mAnalyticsManager, this)
        findViewById<AudioPostBar>(R.id.audioBar).setup(mGlideRequests, mAudioPostRequestOptions, mAudioPostImageResolution, this)
        // The listener returns the detector's result, so a touch the detector handles counts as
        // consumed.
        findViewById<AudioPostBar>(R.id.audioBar).setOnTouchListener { _, event ->
            mGestureDetector.onTouchEvent(event)
        }
        mMessageAdapter = MessageAdapter(this, mGlideRequests, this)
        // reverseLayout lays items out from the bottom, putting position 0 at the bottom of the
        // list.
        mMessageLayoutManager = LinearLayoutManager(this).apply {
            reverseLayout = true
            stackFromEnd = true
        }
        // Change animations are turned off on the item animator, so item updates redraw without
        // the change animation.
        findViewById<RecyclerView>(R.id.rvMessages).layoutManager = mMessageLayoutManager
        (findViewById<RecyclerView>(R.id.rvMessages).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(R.id.rvMessages).adapter = mMessageAdapter
        mSearchResultAdapter = AudioPostSearchAdapter(this, mGlideRequests, this)
        mSearchResultLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvSearchResult).layoutManager = mSearchResultLayoutManager
        findViewById<RecyclerView>(R.id.rvSearchResult).addItemDecoration(ItemSpacingDecoration(
            resources.getDimensionPixelSize(R.dimen.audio_post_search_padding), 2))
        findViewById<RecyclerView>(R.id.rvSearchResult).adapter = mSearchResultAdapter
        // Page 1 is selected before the page listener is attached, so this opening selection
        // neither hides the audio bar nor logs a catalog view.
        findViewById<ViewPager>(R.id.vpAudioCatalog).adapter = AudioPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.vpAudioCatalog).setCurrentItem(1, false)
        findViewById<ViewPager>(R.id.vpAudioCatalog).addOnPageChangeListener(this)
        // The pager height is fixed at 36% of the screen height; on a 2000 px tall screen that is
        // 720 px. The params are assigned back so the new height takes effect.
        findViewById<ViewPager>(R.id.vpAudioCatalog).layoutParams.apply {
            height = (ScreenUtils.getScreenHeight(this@ChatActivity) * 0.36).toInt()
        }.also {
            findViewById<ViewPager>(R.id.vpAudioCatalog).layoutParams = it
        }
        setupAudioCatalogTabs()
        // Each page of messages replaces the adapter's list; an empty list shows the summary text
        // and any items hide it.
        mViewModel.paginatedMessages.observe(this, Observer {
            if (it != null) {
                mMessageAdapter.submitList(it)
                findViewById<TextView>(R.id.tvMessageInfoSummary).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            }
        })
        mViewModel.getSearchResults().observe(this, Observer {
            if (it != null) {
                updateSearchResults(it)
            }
        })
        mViewModel.getPlayerState().observe(this, Observer {
            if (it != null) {
                handleChatUpdate(it)
            }
        })
        // A recorder state that asks for a file and carries fileInfo sends that recording to the
        // contact. onRecordingSent only stops the recorder, so recordings are sent from this
        // observer.
        mViewModel.getRecorderStates().observe(this, Observer {
            if (it != null && it.isFileRequest && it.fileInfo != null) {
                mViewModel.sendMessage(mContact, fileInfo = it.fileInfo)
                mAnalyticsManager.logShare("0", "Voice Recording", "audio_recording")
            }
        })
        // Results of block, unblock, mute and unmute requests arrive here and update the contact,
        // menu and toolbar.
        mViewModel.getUserActionState().observe(this, Observer {
            if (it != null) {
                updateContactState(it)
            }
        })
    }

    /**
     * Stores the first visible message position so onCreate can hand it to pendingScrollPos. The
     * contact is saved too, because a recreated activity reads it only from the bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(ARG_AUDIO_CATALOG_EXPANDED, isAudioCatalogExpanded)
        outState.putBoolean(ARG_SEARCH_RESULT_EXPANDED, isSearchResultsExpanded)
        outState.putString(ARG_SEARCH_QUERY, searchQuery)
        outState.putInt(ARG_MESSAGE_LIST_SCROLL_POS, mMessageLayoutManager.findFirstVisibleItemPosition())
        outState.putParcelable(ARG_CONTACT, mContact)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onCreate has restored the flags. It shows the catalog again when it was open and
     * search was not; with search expanded, the catalog stays hidden.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            if (!isSearchResultsExpanded && isAudioCatalogExpanded) {
                onAudioCatalogToggled(true)
            }
        }
    }

    /**
     * The scroll observer is attached only while resumed, so inserts during a pause do not scroll
     * the list and pendingScrollPos waits for the next insert after resume.
     */
    override fun onResume() {
        super.onResume()
        mMessageAdapter.registerAdapterDataObserver(mMessageAdapterDataObserver)
    }

    override fun onPause() {
        mMessageAdapter.unregisterAdapterDataObserver(mMessageAdapterDataObserver)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        return true
    }

    /**
     * Titles follow the contact's current flags; updateContactState calls invalidateOptionsMenu,
     * so this runs again after each change.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_block).title = getString(if (mContact.isBlocked) R.string.action_unblock else R.string.action_block)
        menu.findItem(R.id.action_mute).title = getString(if (mContact.isMuted) R.string.action_unmute else R.string.action_mute)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            // Mute and unmute go to the view model without the connectivity check that blocking
            // uses.
            R.id.action_mute -> {
                if (mContact.isMuted) {
                    mViewModel.unmuteUser(mContact.userId!!)
                    mAnalyticsManager.logEvent("user_unmute")
                } else {
                    mViewModel.muteUser(mContact.userId!!)
                    mAnalyticsManager.logEvent("user_mute")
                }
            }
            // Block and unblock are only requested while connected; offline, the user gets a
            // snackbar and nothing is sent.
            R.id.action_block -> {
                if (isNetworkAvailable()) {
                    if (mContact.isBlocked) {
                        mViewModel.unblockUser(mContact.userId!!)
                        mAnalyticsManager.logEvent("user_unblock")
                    } else {
                        mViewModel.blockUser(mContact.userId!!)
                        mAnalyticsManager.logEvent("user_block")
                    }
                } else {
                    showSnackbar(getString(R.string.error_internet))
                }
            }
            R.id.action_clear -> {
                // A playing message is cancelled first, so audio from a cleared message does not
                // keep playing.
                if (mMessageAdapter.state.isActive()) {
                    mViewModel.cancelPlayer()
                }
                mViewModel.clearChat(mContact.userId!!)
                showSnackbar(getString(R.string.chat_toast_chat_history_cleared))
                mAnalyticsManager.logEvent("chat_history_clear")
            }
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Back goes to the chat bar first: the activity only handles back itself when hideAudioCatalog
     * returns true.
     */
    override fun onBackPressed() {
        if (findViewById<ChatBar>(R.id.chatBar).hideAudioCatalog()) {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_RECORDING -> if (grantResults.isNotEmpty()) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED -> { }
                    PackageManager.PERMISSION_DENIED -> { }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

// Observer<NetworkState>

    override fun onChanged(it: NetworkState?) {
        if (it != null) {
            // Each non-null connectivity change updates the API client and the player's internet flag.
            ApiClient.getInstance().setConnected(it.isConnected())
            mViewModel.setHasInternet(it.isConnected())
            // An interstitial is preloaded on each connected update while the activity is not
            // finishing; onSendPost is where it is shown.
            if (!isFinishing && it.isConnected()) {
                mAdsManager.loadInterstitialAd()
            }
        }
    }

// ViewPager.OnPageChangeListener

    override fun onPageScrollStateChanged(state: Int) { }

    /**
     * Switching catalog pages closes the audio bar, cancels any active playback in the bar and
     * logs the new page's catalog name.
     */
    override fun onPageSelected(position: Int) {
        findViewById<AudioPostBar>(R.id.audioBar).hide()
        if (findViewById<AudioPostBar>(R.id.audioBar).mediaPlayerState.isActive()) {
            mViewModel.cancelPlayer()
        }
        mAnalyticsManager.logCatalogView(AudioCatalog.getCatalogName(position))
    }

    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) { }

    /**
     * The query is kept for analytics and hint texts before the search starts. Active playback
     * from the search results is cancelled because those results are about to be replaced.
     */
    override fun onQueryChanged(query: String?) {
        searchQuery = query
        mViewModel.searchAudioPosts(query)
        if (mSearchResultAdapter.state.isActive()) {
            mViewModel.cancelPlayer()
        }
        findViewById<AudioPostBar>(R.id.audioBar).hide()
    }

    /**
     * Only the flag and the view visibility change when opening; closing also cancels any playback
     * and hides the bar.
     */
    override fun onAudioCatalogToggled(visible: Boolean) {
        if (visible) {
            isAudioCatalogExpanded = true
            findViewById<ViewPager>(R.id.vpAudioCatalog).visibility = View.VISIBLE
            findViewById<TabLayout>(R.id.tlAudioCatalogMenu).visibility = View.VISIBLE
            findViewById<View>(R.id.vDivider).visibility = View.VISIBLE
        } else {
            isAudioCatalogExpanded = false
            findViewById<ViewPager>(R.id.vpAudioCatalog).visibility = View.GONE
            findViewById<TabLayout>(R.id.tlAudioCatalogMenu).visibility = View.GONE
            findViewById<View>(R.id.vDivider).visibility = View.GONE
            mViewModel.cancelPlayer()
            findViewById<AudioPostBar>(R.id.audioBar).hide()
        }
    }

    /**
     * Focusing swaps the catalog for the search list without clearing isAudioCatalogExpanded, so
     * losing focus can put the catalog back. On focus, the hint shows only when there are no
     * results yet.
     */
    override fun onSearchFocusChanged(focused: Boolean) {
        if (focused) {
            isSearchResultsExpanded = true
            findViewById<RecyclerView>(R.id.rvSearchResult).visibility = View.VISIBLE
            if (mSearchResultAdapter.itemCount == 0) {
                findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.VISIBLE
            }
            if (isAudioCatalogExpanded) {
                findViewById<ViewPager>(R.id.vpAudioCatalog).visibility = View.GONE
                findViewById<TabLayout>(R.id.tlAudioCatalogMenu).visibility = View.GONE
                findViewById<View>(R.id.vDivider).visibility = View.GONE
                findViewById<AudioPostBar>(R.id.audioBar).hide()
            }
        } else {
            isSearchResultsExpanded = false
            findViewById<RecyclerView>(R.id.rvSearchResult).visibility = View.GONE
            findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.GONE
            // The hint text is reset so the next focus starts with the instruction rather than the
            // last status.
            findViewById<TextView>(R.id.tvSearchResultHint).text = getString(R.string.chatbar_search_instruction)
            if (isAudioCatalogExpanded) {
                findViewById<ViewPager>(R.id.vpAudioCatalog).visibility = View.VISIBLE
                findViewById<TabLayout>(R.id.tlAudioCatalogMenu).visibility = View.VISIBLE
                findViewById<View>(R.id.vDivider).visibility = View.VISIBLE
            }
            mViewModel.cancelPlayer()
            findViewById<AudioPostBar>(R.id.audioBar).hide()
        }
    }

    /**
     * Tagged with REQUEST_PLAY_AUDIO_POST, so handleChatUpdate sends the resulting states to the
     * search adapter and the audio bar.
     */
    override fun onPlay(post: AudioPost, position: Int) {
        mViewModel.playAudioPost(REQUEST_PLAY_AUDIO_POST, position, post)
        showAudioPost(post, searchQuery)
    }

    override fun onStopPlayback(post: AudioPost, position: Int) {
        mViewModel.stopPlayer()
    }

    override fun onCancelPlayback(post: AudioPost, position: Int) {
        mViewModel.cancelPlayer()
    }

    /**
     * Returns false and asks for RECORD_AUDIO when the permission is missing, leaving the recorder
     * unstarted; true means recording was started.
     */
    override fun canStartRecording(): Boolean {
        return if (checkRecordPermission()) {
            mViewModel.startRecording()
            true
        } else {
            false
        }
    }

    override fun onRecordingCancelled() {
        mViewModel.cancelRecording()
    }

    override fun onRecordingSent() {
        mViewModel.stopRecording()
    }

    /**
     * The interstitial is shown after the send is queued, as long as the activity is not
     * finishing.
     */
    override fun onSendPost(post: AudioPost) {
        findViewById<AudioPostBar>(R.id.audioBar).hide()
        mViewModel.sendMessage(mContact, post)
        mAnalyticsManager.logEvent("message_send")
        mAnalyticsManager.logShare(post.id.toString(), post.title, "audio_post")
        if (!isFinishing) {
            mAdsManager.showInterstitialAd()
        }
    }

// MessageAdapter.OnActionListener

    override fun onMessageRetry(message: Message) {
        // Audio posts can always be resent, but a recorded message is only resent while its file
        // at audioPath still exists. The retry event is logged whenever the device is online, even
        // if the file is missing.
        if (isNetworkAvailable()) {
            if (message.isAudioPost() || File(message.audioPath).exists()) {
                mViewModel.addMessage(message)
            } else {
                showSnackbar(getString(R.string.error_audio_file_not_found))
            }
            mAnalyticsManager.logEvent("message_retry")
        } else {
            showSnackbar(getString(R.string.error_internet))
        }
    }

    override fun onMessageCancelUpload(message: Message) {
        mViewModel.cancelUpload(message)
        mAnalyticsManager.logEvent("message_cancel")
    }

    /**
     * Tagged with REQUEST_PLAY_MESSAGE, so its playback states go to the message adapter.
     */
    override fun onMessageClick(message: Message, position: Int) {
        mViewModel.playMessageAudio(REQUEST_PLAY_MESSAGE, position, message)
        findViewById<AudioPostBar>(R.id.audioBar).hide()
    }

    override fun onMessageStopPlayback(message: Message, position: Int) {
        mViewModel.stopPlayer()
    }

    override fun onMessageCancelPlayback(message: Message, position: Int) {
        mViewModel.cancelPlayer()
    }

    /**
     * Item 0 is always delete. Item 1, resend, exists only for a failed message the user sent, so
     * which equals 1 only in that case. Both building the dialog and handling the click are
     * skipped once the activity is finishing.
     */
    override fun showMessageMenu(message: Message, position: Int) {
        if (!isFinishing) {
            AlertDialog.Builder(this, R.style.CustomAlertDialog).apply {
                val actions = ArrayAdapter<String>(this@ChatActivity, R.layout.view_context_menu).apply {
                    add(getString(R.string.context_menu_delete_message))
                    if (message.isUserSentMessage() && message.isFailed()) {
                        add(getString(R.string.context_menu_resend_message))
                    }
                }
                setAdapter(actions, DialogInterface.OnClickListener { dialog, which ->
                    if (!isFinishing) {
                        when (which) {
                            0 -> {
                                // A playing message is cancelled before the deletion, as with
                                // clearing the chat.
                                if (mMessageAdapter.state.isActive()) {
                                    mViewModel.cancelPlayer()
                                }
                                mViewModel.deleteMessage(message.id)
                            }
                            1 -> onMessageRetry(message)
                        }
                        dialog.dismiss()
                    }
                })
            }.create().show()
        }
    }

    /**
     * The post is bound to the audio bar. A null query logs a catalog selection, and any non-null
     * query logs a search selection with that query. The label depends only on whether searchQuery
     * is null, not on which list the post came from.
     */
    fun showAudioPost(post: AudioPost, query: String? = null) {
        findViewById<AudioPostBar>(R.id.audioBar).bindPost(post)
        if (query == null) {
            mAnalyticsManager.logSelectContent(post.id.toString(), post.title, "audio_catalog")
        } else {
            mAnalyticsManager.logSelectContent(post.id.toString(), post.title, "audio_catalog_search", query)
        }
    }

    /**
     * Only the bar is hidden; the player is not told to stop here.
     */
    fun stopAudioPlayback() {
        findViewById<AudioPostBar>(R.id.audioBar).hide()
    }

    /**
     * Hands out the activity's lazily built options and size so callers load post images the same
     * way.
     */
    fun getAudioOptions(): RequestOptions {
        return mAudioPostRequestOptions
    }

    fun getAudioImageSize(): Int {
        return mAudioPostImageResolution
    }

    /**
     * False until the connectivity LiveData has a value, and false whenever it reports no
     * connection.
     */
    fun isNetworkAvailable(): Boolean {
        val state =  mConnectivityLiveData.getValue()
        return state != null && state.isConnected()
    }

    /**
     * A long snackbar on the root coordinator layout, with its background set to the primary dark
     * color.
     */
    fun showSnackbar(message: String) {
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.clRoot), message, Snackbar.LENGTH_LONG).apply {
            view.setBackgroundColor(ContextCompat.getColor(this@ChatActivity, R.color.colorPrimaryDark))
            show()
        }
    }

    /**
     * The custom toolbar view replaces the title. The contact image is loaded with Glide only when
     * the contact has one; otherwise the default placeholder is set directly.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = "" // remove title from toolbar
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayShowCustomEnabled(true)
            it.setCustomView(R.layout.view_toolbar_chat)
            it.customView.findViewById<TextView>(R.id.tvContactName).text = mContact.contactName
            it.customView.findViewById<TextView>(R.id.tvContactNumber).text = mContact.userNumberNational
            updateToolbarIndicators()
            if (mContact.hasContactImage()) {
                mGlideRequests.load(Uri.parse(mContact.contactThumbnail))
                    .apply(mContactRequestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it.customView.findViewById<ImageView>(R.id.ivContactImage))
            } else {
                it.customView.findViewById<ImageView>(R.id.ivContactImage)
                    .setImageResource(R.drawable.placeholder_user_default)
            }
        }
    }

    /**
     * Blocked wins over muted: a contact both blocked and muted shows only the block icon, and
     * with neither flag the icon is cleared.
     */
    private fun updateToolbarIndicators() {
        supportActionBar?.let {
            it.customView.findViewById<ProgressBar>(R.id.pbProgress).visibility = if (isLoading) View.VISIBLE else View.GONE
            if (mContact.isBlocked) {
                it.customView.findViewById<TextView>(R.id.tvContactName).setCompoundDrawablesWithIntrinsicBounds(
                    null, null, DrawableHelper.getDrawable(this, R.drawable.ci_block_user_light), null)
            } else if (mContact.isMuted) {
                it.customView.findViewById<TextView>(R.id.tvContactName).setCompoundDrawablesWithIntrinsicBounds(
                    null, null, DrawableHelper.getDrawable(this, R.drawable.ci_mute_notification_light), null)
            } else {
                it.customView.findViewById<TextView>(R.id.tvContactName).setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null)
            }
        }
    }

    /**
     * Icons are assigned by tab index after setupWithViewPager has created the tabs. getTabAt
     * returns null past the last tab, so any icons beyond the tab count are skipped.
     */
    private fun setupAudioCatalogTabs() {
        findViewById<TabLayout>(R.id.tlAudioCatalogMenu).setupWithViewPager(findViewById<ViewPager>(R.id.vpAudioCatalog))
        arrayOf(
            DrawableHelper.createStateListDrawable(resources, theme, R.drawable.ic_menu_history_normal, R.drawable.ic_menu_history_pressed),
            DrawableHelper.createStateListDrawable(resources, theme, R.drawable.ic_menu_wishes_normal, R.drawable.ic_menu_wishes_pressed),
            DrawableHelper.createStateListDrawable(resources, theme, R.drawable.ic_menu_animals_normal, R.drawable.ic_menu_animals_pressed),
            DrawableHelper.createStateListDrawable(resources, theme, R.drawable.ic_menu_videos_normal, R.drawable.ic_menu_videos_pressed),
            DrawableHelper.createStateListDrawable(resources, theme, R.drawable.ic_menu_cartoons_normal, R.drawable.ic_menu_cartoons_pressed),
            DrawableHelper.createStateListDrawable(resources, theme, R.drawable.ic_menu_sounds_normal, R.drawable.ic_menu_sounds_pressed)
        ).forEachIndexed { index, drawable ->
            findViewById<TabLayout>(R.id.tlAudioCatalogMenu).getTabAt(index)?.icon = drawable
        }
    }

    /**
     * A loading state sets isLoading, and any finished state, success or error, clears it.
     * Example: data 3 sets isMuted, then the menu is invalidated so the mute item reads unmute,
     * and the toolbar shows the mute icon unless the contact is blocked.
     */
    private fun updateContactState(state: ViewState<Int>) {
        isLoading = if (state.isLoading) true else {
            if (state.isError()) {
                showSnackbar(getString(if (state.errorCode == ErrorCode.NO_INTERNET) R.string.error_internet else R.string.chat_toast_action_failed))
            } else {
                // 1: blocked, 2: unblocked, 3: muted, anything else: unmuted
                when (state.data) {
                    1 -> mContact.isBlocked = true
                    2 -> mContact.isBlocked = false
                    3 -> mContact.isMuted = true
                    else -> mContact.isMuted = false
                }
            }
            false
        }
        invalidateOptionsMenu()
        updateToolbarIndicators()
    }

    /**
     * The hint and list only change while search is expanded, but the chat bar's progress always
     * follows the loading flag. Loading or an error keeps the existing results and shows a hint
     * only over an empty list. Example: query "cat" returning nothing shows the no-result text
     * with "cat", while a null query returning nothing shows the instruction.
     */
    private fun updateSearchResults(state: ViewState<List<AudioPost>>) {
        if (isSearchResultsExpanded) {
            val query = searchQuery ?: ""
            if (state.isLoading) {
                if (mSearchResultAdapter.itemCount == 0) {
                    findViewById<TextView>(R.id.tvSearchResultHint).text = getString(R.string.chatbar_search_in_progress, query)
                    findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.GONE
                }
            } else if (state.isError()) {
                if (mSearchResultAdapter.itemCount == 0) {
                    findViewById<TextView>(R.id.tvSearchResultHint).text = getString(if (state.errorCode == ErrorCode.NO_INTERNET) R.string.error_internet else R.string.error_request)
                    findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.GONE
                }
            } else {
                // A success without data leaves the current items in place. Each arrival of data
                // for a non-empty query is logged as a search.
                state.data?.let {
                    mSearchResultAdapter.setItems(it)
                    mSearchResultLayoutManager.scrollToPosition(0)
                    if (query.isNotEmpty()) {
                        mAnalyticsManager.logSearch(query)
                    }
                }
                if (mSearchResultAdapter.itemCount == 0) {
                    findViewById<TextView>(R.id.tvSearchResultHint).text = if (query.isEmpty()) {
                        getString(R.string.chatbar_search_instruction)
                    } else {
                        getString(R.string.chatbar_search_no_result, query)
                    }
                    findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvSearchResultHint).visibility = View.GONE
                }
            }
        }
        findViewById<ChatBar>(R.id.chatBar).setProgressVisible(state.isLoading)
    }

    /**
     * Routes by request code. Message states go to the message adapter. Audio post states go to
     * the audio bar, and to the search adapter unless the state value is 5. Any other code goes to
     * the bar only. Any state then raises a snackbar for its error code.
     */
    private fun handleChatUpdate(state: PlaybackState) {
        when (state.requestCode) {
            REQUEST_PLAY_MESSAGE -> mMessageAdapter.state = state
            REQUEST_PLAY_AUDIO_POST -> {
                if (state.state != 5) {
                    mSearchResultAdapter.state = state
                }
                findViewById<AudioPostBar>(R.id.audioBar).updateState(state)
            }
            else -> findViewById<AudioPostBar>(R.id.audioBar).updateState(state)
        }
        when (state.errorCode) {
            ErrorCode.NO_INTERNET -> showSnackbar(getString(R.string.error_internet))
            ErrorCode.UNKNOWN_ERROR -> showSnackbar(getString(R.string.chat_toast_action_failed))
            else -> { }
        }
    }

    /**
     * The SDK check keeps checkSelfPermission, an API 23 method, off older devices, where the
     * permission is granted at install; SuppressLint silences the lint warning about that call.
     */
    @SuppressLint("NewApi")
    private fun checkRecordPermission(): Boolean {
        var hasPermission = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSIONS_REQUEST_RECORDING)
            hasPermission = false
        }
        return hasPermission
    }

    /**
     * The two play codes tag playback requests so handleChatUpdate can route states back.
     * ARG_CONTACT is both the intent extra key and the saved-state key.
     */
    companion object {
        private const val PERMISSIONS_REQUEST_RECORDING = 101
        private const val REQUEST_PLAY_MESSAGE = 300
        private const val REQUEST_PLAY_AUDIO_POST = 400
        private const val ARG_CONTACT = "contact"
        private const val ARG_SEARCH_QUERY = "search_query"
        private const val ARG_AUDIO_CATALOG_EXPANDED = "is_audio_catalog_expanded"
        private const val ARG_SEARCH_RESULT_EXPANDED = "is_search_results_expanded"
        private const val ARG_MESSAGE_LIST_SCROLL_POS = "message_list_scroll_pos"
    }
}
