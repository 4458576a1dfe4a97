/*
 * Shows the about screen: the app version, notification info, a set of link rows and the result of
 * a one-time update check. onCreate wires every row to onClick, observes connectivity with the
 * activity itself as observer, and observes the view model's update state. The first connected
 * network state triggers a single update request, and a flag saved across recreation keeps it from
 * repeating. The update state drives a progress indicator and a status text. Row clicks open
 * external targets through VIEW or SENDTO intents and log an analytics event.
 */
package com.calteria.roast.about

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.calteria.roast.AnalyticsManager
import com.calteria.roast.AppData
import com.calteria.roast.LocaleHelper
import com.calteria.roast.R
import com.calteria.roast.api.ApiClient
import com.calteria.roast.common.connectivity.ConnectivityLiveData
import com.calteria.roast.common.connectivity.NetworkState
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.util.DrawableHelper
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity(),
        View.OnClickListener,
        Observer<NetworkState> {

    /* private data */
    private val mAnalyticsManager: AnalyticsManager by lazy { AnalyticsManager(this) }

    // Each emission arrives in onChanged, which updates the API client's connected flag and may
    // start the update check.
    private lateinit var mConnectivityLiveData: ConnectivityLiveData

    // Obtained through ViewModelProviders so the same instance, and any request it has running,
    // survives configuration changes.
    private lateinit var mViewModel: AboutViewModel

    // Lets checkForUpdateOnce call the view model at most once per screen. It is saved under
    // "is_update_checked" so a recreated activity does not check again.
    private var updateChecked = false

    /* activity overrides */

    override fun attachBaseContext(newBase: Context) {
        // The wrap happens before super so the strings this activity loads in onCreate come from
        // the selected language.
        val wrapped = LocaleHelper.wrap(newBase, AppData.getSelectedLanguage())
        super.attachBaseContext(wrapped)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setSupportActionBar(findViewById(R.id.toolbar))
        val ab: ActionBar? = supportActionBar as ActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.title = getString(R.string.about_title)

        // Restoring the flag here means a reconnect after rotation finds it already true, and no
        // second request is made.
        if (savedInstanceState != null) {
            updateChecked = savedInstanceState.getBoolean("is_update_checked", false)
        }

        mConnectivityLiveData = ConnectivityLiveData(this)
        // The activity is both lifecycle owner and observer, so values reach onChanged only while
        // it is at least started.
        mConnectivityLiveData.observe(this, this)

        mViewModel = ViewModelProviders.of(this).get(AboutViewModel::class.java)

        tvAppVersion.text = getString(R.string.about_version, "1.02")
        tvNotificationInfo.text = AppData.getSetting().getNotificationInfo().toString()

        // This one drawable instance is set as the trailing icon of all six rows. If it is null,
        // the rows show no icon.
        val more: Drawable? = DrawableHelper.getDrawable(this, R.drawable.ci_more)

        tvFacebook.setCompoundDrawablesWithIntrinsicBounds(null, null, more, null)
        tvTwitter.setCompoundDrawablesWithIntrinsicBounds(null, null, more, null)
        tvGooglePlus.setCompoundDrawablesWithIntrinsicBounds(null, null, more, null)
        tvTerms.setCompoundDrawablesWithIntrinsicBounds(null, null, more, null)
        tvPrivacy.setCompoundDrawablesWithIntrinsicBounds(null, null, more, null)
        tvContact.setCompoundDrawablesWithIntrinsicBounds(null, null, more, null)

        flUpdate.setOnClickListener(this)
        flFacebook.setOnClickListener(this)
        flTwitter.setOnClickListener(this)
        flGooglePlus.setOnClickListener(this)
        flPrivacy.setOnClickListener(this)
        flTerms.setOnClickListener(this)
        flContact.setOnClickListener(this)

        // Null values are skipped. Because LiveData redelivers its latest value, a recreated
        // activity shows the last loading, error or success state without a new request.
        mViewModel.getUpdateState().observe(this, Observer {
            it?.let { showUpdateStatus(it) }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Passing true only resumes the animation of an indicator that is already visible. A
        // hidden one stays idle.
        showProgress(true)
    }

    override fun onDetachedFromWindow() {
        // Stops the animation on detach but leaves visibility as it is, so showProgress(true) can
        // resume it on the next attach.
        hideProgress(true)
        super.onDetachedFromWindow()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("is_update_checked", updateChecked)
        super.onSaveInstanceState(outState)
    }

    /* event callbacks */

    override fun onClick(v: View) {
        // Each row opens its target first and then logs an event named after it. The update row
        // goes through openSocialLink type 4, so it gets the web fallback.
        when (v.id) {
            R.id.flUpdate -> {
                openSocialLink(4)
                mAnalyticsManager.logEvent("update")
            }
            R.id.flFacebook -> {
                openSocialLink(1)
                mAnalyticsManager.logEvent("facebook")
            }
            R.id.flTwitter -> {
                openSocialLink(2)
                mAnalyticsManager.logEvent("twitter")
            }
            R.id.flGooglePlus -> {
                openSocialLink(3)
                mAnalyticsManager.logEvent("google_plus")
            }
            R.id.flPrivacy -> {
                val url = getString(R.string.url_privacy)
                openUri(url)
                mAnalyticsManager.logEvent("privacy")
            }
            R.id.flTerms -> {
                val url = getString(R.string.url_terms)
                openUri(url)
                mAnalyticsManager.logEvent("terms")
            }
            R.id.flContact -> {
                sendFeedbackEmail()
                mAnalyticsManager.logEvent("contact")
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    // The API client's connected flag follows every state. The update check runs only while
    // connected and not finishing, and checkForUpdateOnce limits it to one call.
    override fun onChanged(state: NetworkState?) {
        state?.let {
            ApiClient.getInstance().setConnected(it.isConnected())

            if (!isFinishing) {
                if (it.isConnected()) {
                    checkForUpdateOnce()
                }
            }
        }
    }

    /* private methods */

    private fun checkForUpdateOnce() {
        if (!updateChecked) {
            mViewModel.checkForUpdate()
            updateChecked = true
        }
    }

    // Loading shows the spinner and hides the text. An error picks its message by code:
    // NO_INTERNET gets the internet message and any other code the generic failure. Success
    // compares the returned version code.
    private fun showUpdateStatus(result: ViewState<Int>) {
        if (result.isLoading) {
            showProgress(false)
            tvUpdateInfo.visibility = View.GONE
        } else if (result.isError()) {
            if (result.errorCode == ErrorCode.NO_INTERNET) {
                tvUpdateInfo.text = getString(R.string.error_internet)
            }else {
                tvUpdateInfo.text = getString(R.string.about_update_failed)
            }
            hideProgress(false)
            tvUpdateInfo.visibility = View.VISIBLE
        } else {
            val versionCode = result.data as Int
            // A version code of 4 or more shows the update-available text. A code of 3 or less
            // shows the unavailable text.
            if (versionCode > 3) {
                tvUpdateInfo.text = getString(R.string.about_update_available)
            } else {
                tvUpdateInfo.text = getString(R.string.about_update_unavailable)
            }
            hideProgress(false)
            tvUpdateInfo.visibility = View.VISIBLE
        }
    }

    // When isOnAttached is true, visibility is left alone and only a visible indicator is
    // animated. When it is false, the indicator is made visible first. In both cases the animation
    // starts only if it is not already running, so repeated calls do not restart it.
    private fun showProgress(isOnAttached: Boolean = false) {
        if (isOnAttached) {
            // a hidden indicator is not animated when the window is attached
            if (ivProgress.visibility == View.GONE) {
                return
            }
        } else {
            ivProgress.visibility = View.VISIBLE
        }
        val drawable: Drawable? = ivProgress.drawable
        (drawable as Animatable).takeUnless { it.isRunning }?.start()
    }

    // This mirrors showProgress. With isOnDetached true, a visible indicator keeps its visibility
    // and only stops animating. With false, it is hidden and then stopped. A call with nothing
    // running stops nothing.
    private fun hideProgress(isOnDetached: Boolean = false) {
        if (isOnDetached) {
            // a hidden indicator was already stopped when it was hidden
            if (ivProgress.visibility == View.GONE) {
                return
            }
        } else {
            ivProgress.visibility = View.GONE
        }
        val drawable: Drawable? = ivProgress.drawable
        (drawable as Animatable).takeIf { it.isRunning }?.stop()
    }

    // Types 1 to 3 open social pages and type 4 opens the app link. Any exception from the first
    // attempt falls back to a web URL for the same type. An unknown type does nothing.
    private fun openSocialLink(type: Int) {
        try {
            when (type) {
                1 -> openUri("fb://page/123456789012345")
                2 -> openUri("twitter://user?screen_name=examplestudio")
                // Restricting the intent to one package makes it fail when that app is missing,
                // which sends control to the web fallback.
                3 -> openUri("https://plus.google.com/+examplestudio", "com.google.android.apps.plus")
                4 -> {
                    val url = getString(R.string.url_app)
                    openUri(url)
                }
            }
        } catch (ex: Exception) {
            // the native app could not be opened, fall back to the web page
            when (type) {
                1 -> openUri("https://www.facebook.com/examplestudio")
                2 -> openUri("https://twitter.com/examplestudio")
                3 -> openUri("https://plus.google.com/+examplestudio")
                4 -> {
                    val url = getString(R.string.url_web)
                    openUri(url)
                }
            }
        }
    }

    private fun openUri(uri: String,
                        packageName: String? = null) {
        // With a null packageName, the intent is left open to any app that can view the URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        packageName?.let { intent.setPackage(it) }
        startActivity(intent)
    }

    private fun sendFeedbackEmail() {
        // A mailto: URI with ACTION_SENDTO limits the choices to email apps.
        val feedbackIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
        }

        val mailId = getString(R.string.about_contact_mail_id)
        // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in one.
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailId))

        startActivity(Intent.createChooser(feedbackIntent,
                getString(R.string.feedback_mail_label)))
    }

    /* companions */
    companion object
}
