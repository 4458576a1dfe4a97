/*
 * Shows the user's contacts in a searchable list and returns the tapped contact to the calling
 * screen as a result. The ViewModel publishes a load state and the list items through LiveData:
 * handleState turns the state into the isSyncing flag, the swipe-refresh spinner and a stored sync
 * timestamp, while the item stream refills the adapter. A connectivity observer starts a sync once
 * more than 12 whole hours have passed since the last one, and it loads a banner ad the first time
 * the device is online. Syncs run through syncContacts, which first asks for READ_CONTACTS. A
 * grant then calls back in with force set.
 */
package com.calteria.roast.contact

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.calteria.roast.AdsManager
import com.calteria.roast.AnalyticsManager
import com.calteria.roast.AppData
import com.calteria.roast.LocaleHelper
import com.calteria.roast.R
import com.calteria.roast.SharedPref
import com.calteria.roast.api.ApiClient
import com.calteria.roast.common.connectivity.ConnectivityLiveData
import com.calteria.roast.common.connectivity.NetworkState
import com.calteria.roast.common.glide.GlideApp
import com.calteria.roast.common.glide.GlideRequests
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.ui.SearchBar
import com.calteria.roast.common.ui.decoration.DividerItemDecoration
import com.calteria.roast.common.util.ShareUtils
import com.calteria.roast.intro.auth.AuthUser
import kotlinx.android.synthetic.main.activity_contact.*

class ContactActivity: AppCompatActivity(), Observer<NetworkState?>, SwipeRefreshLayout.OnRefreshListener, SearchBar.ActionListener, ContactAdapter.ActionListener {

    private val mSharedPref: SharedPref by lazy { AppData.sharedPref() }
    private val mUser: AuthUser? by lazy { AppData.getAuthUser() }
    private val mAnalyticsManager: AnalyticsManager by lazy { AnalyticsManager(this) }
    private val mAdsManager: AdsManager by lazy { AdsManager(this) }

    private lateinit var mConnectivityLiveData: ConnectivityLiveData
    private lateinit var mViewModel: ContactViewModel
    private lateinit var mContactAdapter: ContactAdapter
    private lateinit var mGlideRequests: GlideRequests
    // Despite the name, this holds the wall-clock time in milliseconds of the last finished sync.
    // It stays 0 when nothing is stored, so the first check always finds a sync overdue.
    private var lastSyncDuration = 0L
    // Set by a loading state and cleared by the next non-loading state. While it is true,
    // shouldSync blocks another automatic sync.
    private var isSyncing = false

    private var adView: AdView? = null

    override fun attachBaseContext(context: Context) {
        // Wraps the base context with the chosen language so resources resolve in that locale from
        // the start.
        super.attachBaseContext(LocaleHelper.wrap(context, AppData.getSelectedLanguage()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.wrap(this, AppData.getSelectedLanguage())
        setContentView(R.layout.activity_contact)

        setSupportActionBar(toolbar)
        setTitle(R.string.contact_activity_title)
        (supportActionBar as ActionBar).setDisplayHomeAsUpEnabled(true)

        // On recreation both values come from the bundle, so a sync that was running is still
        // counted. A fresh start reads only the persisted timestamp.
        if (savedInstanceState != null) {
            lastSyncDuration = savedInstanceState.getLong("last_sync_duration")
            isSyncing = savedInstanceState.getBoolean("is_syncing")
        } else {
            lastSyncDuration = mSharedPref.getContactSyncTime()
        }

        // finish() does not stop the rest of onCreate. With no user, syncContacts later skips the
        // update because it reads mUser through let.
        if (mUser == null) {
            finish()
        }

        mConnectivityLiveData = ConnectivityLiveData(this)
        mConnectivityLiveData.observe(this, this)

        mViewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        mGlideRequests = GlideApp.with(this)
        mContactAdapter = ContactAdapter(this, mGlideRequests, this)

        srlAudioPostRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorAccentSecondary)
        srlAudioPostRefresh.setOnRefreshListener(this)
        rvContacts.layoutManager = LinearLayoutManager(this)
        rvContacts.addItemDecoration(DividerItemDecoration(this, R.drawable.line_item_separator, DividerItemDecoration.VERTICAL))
        (rvContacts.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvContacts.adapter = mContactAdapter

        searchBar.setSearchIconPositionFromRight(3)
        searchBar.setActionListener(this)

        mViewModel.getStatus().observe(this, Observer {
            it?.let {
                handleState(it)
            }
        })

        // Each emitted list replaces the adapter contents and scrolls to the top, so new search
        // results start at the first match.
        mViewModel.getAdapterItems().observe(this, Observer {
            it?.let {
                mContactAdapter.setItems(it)
                rvContacts.scrollToPosition(0)
            }
        })

        if (!isChangingConfigurations) {
            mViewModel.setSearchQuery()
        }
    }

    // adView stays null until the first online event, so every lifecycle call uses a safe call.
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Saved so that shouldSync after a rotation compares against the same timestamp and not
        // the persisted one.
        savedInstanceState.putLong("last_sync_duration", lastSyncDuration)
        savedInstanceState.putBoolean("is_syncing", isSyncing)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_invite -> {
                onInviteClick()
            }
            R.id.action_new_contact -> {
                launchAddContact()
                mAnalyticsManager.logEvent("contact_create")
            }
            R.id.action_refresh -> {
                syncContacts(false)
                mAnalyticsManager.logEvent("contact_reload")
            }
            R.id.action_search -> {
                searchBar.animateVisibility(true)
                mAnalyticsManager.logEvent("contact_search")
            }
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
        // Every branch reports the item as handled, including the fallback, whose own result is
        // dropped.
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // 101 matches the request code used in checkContactsPermission. Only one permission is
            // requested, so only the first result is checked. force then skips asking again.
            101 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    syncContacts(true)
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onChanged(t: NetworkState?) {
        t?.let {
            // The API client's connectivity flag is updated before any sync can start.
            ApiClient.getInstance().setConnected(it.isConnected())
            // Skipped while finishing, for example right after the null-user finish in onCreate.
            if (!isFinishing && it.isConnected()) {
                if (shouldSync()) {
                    syncContacts(false)
                }
                loadAd()
            }
        }
    }

    override fun onRefresh() {
        syncContacts(false)
    }

    // No reaction is needed when the search bar shows or hides.
    override fun onVisibilityChanged(visible: Boolean) {}

    override fun onContactClick(contact: Contact) {
        // The caller reads the picked contact back under the key "contact".
        val data = Intent().apply {
            putExtra("contact", contact)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onInviteClick() {
        ShareUtils.shareText(this, getString(R.string.contact_invite_label), getString(R.string.setting_share_content))
        mAnalyticsManager.logEvent("contact_invite")
    }

    override fun onQueryChanged(query: String?) {
        mViewModel.setSearchQuery(query)
    }

    override fun onBackPressed() {
        // A cancelled result lets the caller tell leaving apart from picking; the toolbar's home
        // button also comes through here.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun launchAddContact() {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 2)
        startActivity(intent)
    }

    private fun shouldSync(): Boolean {
        // The millisecond difference is divided by 3,600,000 with integer division, so it counts
        // whole hours. For example, 12.9 hours truncates to 12 and does not sync, while 13 hours
        // does.
        return !isSyncing && (System.currentTimeMillis() - lastSyncDuration) / (1000 * 60 * 60) > 12
    }

    private fun syncContacts(force: Boolean) {
        // Without force, a missing permission triggers a request and returns false. The sync then
        // resumes from onRequestPermissionsResult.
        if (force || checkContactsPermission()) {
            mUser?.let {
                mViewModel.updateContact(it.number)
            }
        }
    }

    // Runs after both success and error, so a failed sync also restarts the 12-hour wait and is
    // persisted.
    private fun onSyncFinished() {
        isSyncing = false
        srlAudioPostRefresh.isRefreshing = false
        lastSyncDuration = System.currentTimeMillis()
        mSharedPref.setContactSyncTime(lastSyncDuration)
    }

    private fun handleState(viewState: ViewState<Any>) {
        // A loading state marks the sync as running and shows the spinner even when the user did
        // not pull to refresh.
        if (viewState.isLoading) {
            isSyncing = true
            srlAudioPostRefresh.isRefreshing = true
        } else if (viewState.isError()) {
            // Each error code maps to its own message, and any other code falls back to a generic
            // one. The sync is then closed the same way as on success.
            when (viewState.errorCode) {
                ErrorCode.NO_INTERNET -> {
                    showError(getString(R.string.error_internet))
                }
                ErrorCode.REQUEST_FAILED -> {
                    showError(getString(R.string.error_request))
                }
                else -> {
                    showError(getString(R.string.error_unknown))
                }
            }
            onSyncFinished()
        } else {
            onSyncFinished()
        }
    }

    // checkSelfPermission on Activity exists only from API 23. The SDK check below guards the
    // call, hence the lint suppression.
    @SuppressLint("NewApi")
    private fun checkContactsPermission(): Boolean {
        // Below API 23, permissions are granted at install, so the check passes without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), 101)
            return false
        } else {
            return true
        }
    }

    private fun showError(message: String) {
        val snackbar = Snackbar.make(clRoot, message, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view

        // Only the background is recoloured. Text and duration keep Snackbar defaults.
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        snackbar.show()
    }

    private fun loadAd() {
        // The ad view is created and loaded once per activity instance, so later connectivity
        // changes do not add more views to the container.
        if (adView == null) {
            adView = mAdsManager.createAdView(this, AdSize.SMART_BANNER, "ca-app-pub-0000000000000000/0000000000")
            flAdContainer.addView(adView)
            adView?.loadAd(mAdsManager.buildAdRequest())
        }
    }

    companion object
}
