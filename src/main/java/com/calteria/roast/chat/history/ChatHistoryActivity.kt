/*
 * Shows the user's chat histories in a list that the search bar can filter, and opens a chat for
 * any contact tapped in the list or picked from the contact screen. Data flows one way: the search
 * bar sends its query to ChatHistoryViewModel, the view model publishes the matching list through
 * chatHistory, and showHistory fills the adapter and switches between the list, an empty-state
 * placeholder and an animated help hint. Network state updates tell ApiClient whether the device
 * is connected and load one ad banner on the first connection. A settings result that asks for a
 * restart, or a successful clear, restarts the app through relaunchApp.
 */
package com.calteria.roast.chat.history

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.calteria.roast.AdsManager
import com.calteria.roast.AnalyticsManager
import com.calteria.roast.AppData
import com.calteria.roast.AutoStartHelper
import com.calteria.roast.LaunchActivity
import com.calteria.roast.LocaleHelper
import com.calteria.roast.R
import com.calteria.roast.SharedPref
import com.calteria.roast.about.AboutActivity
import com.calteria.roast.api.ApiClient
import com.calteria.roast.chat.ChatActivity
import com.calteria.roast.common.connectivity.ConnectivityLiveData
import com.calteria.roast.common.connectivity.NetworkState
import com.calteria.roast.common.glide.GlideApp
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.ui.SearchBar
import com.calteria.roast.common.ui.decoration.DividerItemDecoration
import com.calteria.roast.common.util.DrawableHelper
import com.calteria.roast.contact.Contact
import com.calteria.roast.contact.ContactActivity
import com.calteria.roast.notification.NotificationSetup
import com.calteria.roast.setting.SettingActivity

/**
 * The activity implements every listener it needs itself, so it passes `this` to the adapter,
 * search bar, floating action button and connectivity LiveData.
 */
class ChatHistoryActivity : AppCompatActivity()
    , View.OnClickListener
    , Observer<NetworkState>
    , ChatHistoryAdapter.HistoryActionListener
    , SearchBar.ActionListener {

    // Lazy, so AppData is only read the first time a member uses it.
    private val sharedPref: SharedPref by lazy { AppData.sharedPref() }

    private val analyticsManager: AnalyticsManager by lazy { AnalyticsManager(this) }
    private val adsManager: AdsManager by lazy { AdsManager(this) }

    private lateinit var chatHistoryAdapter: ChatHistoryAdapter

    private lateinit var connectivityLiveData: ConnectivityLiveData
    private lateinit var viewModel: ChatHistoryViewModel

    private lateinit var glideRequests: GlideRequests

    // Stays null until the first connected network state arrives, then keeps one banner for the
    // rest of the activity's life.
    private var adView: AdView? = null

    // Kept so the animation can be cancelled later; null means no animation has been started or
    // the last one was cancelled.
    private var arrowAnimator: ObjectAnimator? = null

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before super so resources for this activity load in the language
        // the app has selected.
        super.attachBaseContext(LocaleHelper.wrap(newBase, AppData.getSelectedLanguage()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chat_history)

        setupToolbar()

        // Setup network state watching
        connectivityLiveData = ConnectivityLiveData(this)
        // With the activity as lifecycle owner, onChanged only runs while the activity is started,
        // and the observer is removed when it is destroyed.
        connectivityLiveData.observe(this, this)

        // Setup view model
        viewModel = ViewModelProviders.of(this).get(ChatHistoryViewModel::class.java)

        glideRequests = GlideApp.with(this)
        chatHistoryAdapter = ChatHistoryAdapter(this, glideRequests, this)

        findViewById<RecyclerView>(R.id.rvChatHistory).apply {
            layoutManager = LinearLayoutManager(this@ChatHistoryActivity)
            addItemDecoration(DividerItemDecoration(
                    this@ChatHistoryActivity, R.drawable.line_item_separator,
                    DividerItemDecoration.VERTICAL))
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = chatHistoryAdapter
        }

        findViewById<SearchBar>(R.id.searchBar).apply {
            setSearchIconPositionFromRight(2)
            setActionListener(this@ChatHistoryActivity)
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)

        viewModel.chatHistory.observe(this, Observer { history ->
            if (history != null)
                showHistory(history)
        })

        // A failed or null clear result is ignored; only a success restarts the app.
        viewModel.clearResults.observe(this, Observer { result ->
            if (result != null && result.isSuccess()) {
                relaunchApp()
            }
        })

        if (!isChangingConfigurations) {
            // Starts the view model's initial query, whose result arrives through the chatHistory
            // observer above; it is skipped while isChangingConfigurations is true.
            viewModel.updateQuery()
        }

        AutoStartHelper.setup(this, sharedPref, supportFragmentManager)

        NotificationSetup.setupChannel(this, sharedPref)

        PlayServicesUtils.checkPlayServices(this)
    }

    override fun onPause() {
        adView?.pause()
        // The visibility of the hint text shows whether the arrow should be animating, so onPause
        // and onResume use it to stop and restart the animation together.
        if (findViewById<TextView>(R.id.tvHelpHint).visibility == View.VISIBLE) {
            stopArrowAnimation()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
        if (findViewById<TextView>(R.id.tvHelpHint).visibility == View.VISIBLE) {
            startArrowAnimation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is the banner created in loadAdBanner; it is still null if the device never
        // reported a connection.
        adView?.destroy()
        AdsManager.getInstance(this).destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_chat_history, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch, including else, falls through to return true, so the menu reports each
        // item as handled whatever super returns.
        when (item.itemId) {
            R.id.action_search -> {
                findViewById<SearchBar>(R.id.searchBar).animateVisibility(true)
                analyticsManager.logEvent("chat_history_search")
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingActivity::class.java)
                // The result comes back to onActivityResult under REQUEST_UPDATE_SETTING and may
                // ask for a restart.
                startActivityForResult(intent, REQUEST_UPDATE_SETTING)
                analyticsManager.logEvent("setting")
            }
            R.id.action_about -> {
                val intent = Intent(this, AboutActivity::class.java)
                startActivity(intent)
                analyticsManager.logEvent("about")
            }
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.fab -> {
                // Start Choose Contact Activity
                startActivityForResult(Intent(this, ContactActivity::class.java), REQUEST_CHOOSE_CONTACT)
                analyticsManager.logEvent("contact")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or other result codes are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CHOOSE_CONTACT -> {
                    val contact = data?.getParcelableExtra<Contact>("contact")
                    if (contact != null) {
                        // A picked contact goes through the same path as tapping a history row, so
                        // a chat opens for it at once.
                        onContactClick(contact)
                    }
                }
                REQUEST_UPDATE_SETTING -> {
                    // A missing intent or a missing extra both give false, so the app only
                    // restarts on an explicit true.
                    val restartApp = data
                            ?.getBooleanExtra("restart_app", false)
                            ?: false
                    if (restartApp) {
                        relaunchApp()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onChanged(networkState: NetworkState?) {
        if (networkState != null) {
            // Set network state to ApiClient
            ApiClient.getInstance().setConnected(networkState.isConnected())

            // Loading is skipped while finishing, and loadAdBanner ignores later calls, so
            // reconnecting never adds a second banner.
            if (!this.isFinishing && networkState.isConnected()) {
                // Load ads banner
                loadAdBanner()
            }
        }
    }

    override fun onQueryChanged(query: String?) {
        // Each text change runs a new query; the filtered list arrives through the chatHistory
        // observer and goes to showHistory.
        viewModel.updateQuery(query)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // The hint is hidden while the search bar is open. When the bar closes, the hint returns
        // only if the placeholder image is showing, which happens only for empty history with no
        // query.
        if (visible) {
            hideHelpHint()
        } else {
            if (findViewById<ImageView>(R.id.ivEmptyPlaceholderImage).visibility == View.VISIBLE) {
                showHelpHint()
            }
        }
    }

    override fun onContactClick(contact: Contact) {
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("contact", contact)
        startActivity(intent)
    }

    // Opens a one-item context dialog; choosing it deletes the history with this id, and the
    // updated list arrives through the chatHistory observer.
    override fun onItemLongClick(historyId: Long) {
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)

            val arrayAdapter = ArrayAdapter<String>(this, R.layout.view_context_menu)
            arrayAdapter.add(getString(R.string.context_menu_delete_chat_history))

            builder.setAdapter(arrayAdapter) { dialog, _ ->
                if (!this.isFinishing) {
                    viewModel.removeChat(historyId)
                    analyticsManager.logEvent("chat_history_delete")

                    dialog.dismiss()
                }
            }

            builder.create().show()
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The title is cleared, and the logo set below is shown as the action bar's custom view
        // instead.
        title = ""

        val context: Context = this

        val logo = ImageView(context)
        logo.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        logo.setImageDrawable(DrawableHelper.getDrawable(context, R.drawable.logo_roast_white))

        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowCustomEnabled(true)
            customView = logo
        }
    }

    private fun showHistory(history: List<ChatHistory>) {
        chatHistoryAdapter.submitList(history)
        // For example, an empty list with the query "bob" shows only the no-result title and hides
        // the hint. An empty list with no query shows the image, title and summary and starts the
        // arrow hint. A non-empty list hides both.
        if (history.isEmpty()) {
            val query = findViewById<SearchBar>(R.id.searchBar).getSearchQuery()
            if (query.isEmpty()) {
                showPlaceholder(
                        getString(R.string.chat_history_info_none_title),
                        getString(R.string.chat_history_info_none_summary))
                showHelpHint()
            } else {
                showPlaceholder(getString(R.string.search_info_no_result, query))
                hideHelpHint()
            }
        } else {
            hidePlaceholder()
            hideHelpHint()
        }
    }

    private fun relaunchApp() {
        val intent = Intent(applicationContext, LaunchActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, the activities above LaunchActivity in the task are
        // cleared and an existing LaunchActivity can receive the intent. System.exit then ends the
        // process, so the app starts again with fresh in-memory state.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        System.exit(0)
    }

    private fun showPlaceholder(title: String, summary: String? = null) {
        // Without a summary, the title gets a different top padding and shows alone. The image's
        // visibility set here is what onVisibilityChanged checks to decide whether to bring the
        // hint back.
        if (summary == null) {
            findViewById<TextView>(R.id.tvEmptyPlaceholderTitle).apply {
                text = title
                setPadding(0,
                        resources.getDimensionPixelSize(R.dimen.placeholder_image_empty_padding),
                        0, 0)
            }
            findViewById<ImageView>(R.id.ivEmptyPlaceholderImage).visibility = View.GONE
            findViewById<TextView>(R.id.tvEmptyPlaceholderTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEmptyPlaceholderSummary).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvEmptyPlaceholderTitle).apply {
                text = title
                setPadding(0,
                        resources.getDimensionPixelSize(R.dimen.placeholder_image_empty_padding_top),
                        0, 0)
            }
            findViewById<TextView>(R.id.tvEmptyPlaceholderSummary).text = summary
            findViewById<ImageView>(R.id.ivEmptyPlaceholderImage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEmptyPlaceholderTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEmptyPlaceholderSummary).visibility = View.VISIBLE
        }
    }

    private fun hidePlaceholder() {
        findViewById<ImageView>(R.id.ivEmptyPlaceholderImage).visibility = View.GONE
        findViewById<TextView>(R.id.tvEmptyPlaceholderTitle).visibility = View.GONE
        findViewById<TextView>(R.id.tvEmptyPlaceholderSummary).visibility = View.GONE
    }



    private fun showHelpHint() {
        findViewById<TextView>(R.id.tvHelpHint).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivHelpHintArrow).visibility = View.VISIBLE
        // Starting the animation is safe to repeat, because startArrowAnimation does nothing while
        // one is already running.
        startArrowAnimation()
    }

    private fun hideHelpHint() {
        findViewById<TextView>(R.id.tvHelpHint).visibility = View.GONE
        findViewById<ImageView>(R.id.ivHelpHintArrow).visibility = View.GONE
        stopArrowAnimation()
    }

    private fun startArrowAnimation() {
        // A new animator is built only when none is running, so repeated calls from onResume and
        // showHistory never stack animations on the arrow.
        if (arrowAnimator == null || !arrowAnimator!!.isRunning) {
            arrowAnimator = ObjectAnimator
                .ofFloat(findViewById<ImageView>(R.id.ivHelpHintArrow), "translationX", 0f, 75f)
                .apply {
                    // The arrow slides 0 to 75 px along X over 1200 ms, then back over another
                    // 1200 ms, and repeats until cancelled.
                    duration = 1200
                    interpolator = LinearOutSlowInInterpolator()
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                    start()
                }
        }
    }

    private fun stopArrowAnimation() {
        // After cancelling, the field is cleared so the next start builds a fresh animator.
        if (arrowAnimator != null && arrowAnimator!!.isRunning) {
            arrowAnimator!!.cancel()
            arrowAnimator = null
        }
    }

    private fun loadAdBanner() {
        // The null check keeps this to one banner, however many connected states arrive.
        if (adView == null) {
            adView = adsManager
                .createAdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_BANNER_AD_UNIT_ID")
                    .also {
                        findViewById<FrameLayout>(R.id.flAdContainer).addView(it)

                        it.loadAd(adsManager.buildAdRequest())
                    }
        }
    }

    companion object {
        /**
         * These codes let onActivityResult tell the contact picker result from the settings
         * result.
         */
        private const val REQUEST_CHOOSE_CONTACT: Int = 101
        private const val REQUEST_UPDATE_SETTING: Int = 201
    }

}
